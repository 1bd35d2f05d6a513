package eu.evmenia.vision.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.StubDevice;

/** Requests of other apps to the bound InterAppComService. */
@RunWith(RobolectricTestRunner.class)
public class InterAppComServiceTest {
    private static final String COMUNICATION =
            "{\"connect\": {\"username\": \"\", \"password\": \"\"}, \"global\": {\"host\": \"panel\", \"port\": 1883, \"logging\": true}}";

    private final Application app = RuntimeEnvironment.getApplication();
    private Messenger service;

    @Before
    public void bind() throws Exception {
        Intent intent = new Intent().setClassName(app.getPackageName(), InterAppComService.class.getName());
        ServiceInfo info = app.getPackageManager().resolveService(intent, 0).serviceInfo;
        assertTrue(info.exported);
        service = new Messenger(Robolectric.buildService(InterAppComService.class, intent).create().get().onBind(intent));
    }

    @After
    public void tearDown() {
        StubDevice.reset();
    }

    @Test
    public void deviceInfoListsDevicesWhoseApiUserIsEnabled() throws Exception {
        writeDevices();
        JSONObject reply = request(1);

        JSONObject devices = reply.getJSONObject("devices");
        assertFalse(devices.has("2"));
        JSONObject device = devices.getJSONObject("1");
        assertEquals("panel1.local", device.getString("hostname"));
        assertEquals("Panel", device.getString("name"));
        assertEquals("api", device.getJSONObject("connect").getString("username"));
        assertEquals("4321", device.getJSONObject("connect").getString("password"));
        assertEquals("", device.getJSONObject("global").getString("host"));
        assertFalse(device.getJSONObject("global").getBoolean("logging"));
        assertEquals(1883, device.getJSONObject("global").getInt("port"));
        assertEquals(-1, reply.getJSONObject("error").getInt("code"));
        assertEquals(1, reply.getInt("request_code"));
    }

    @Test
    public void comunicationConfigListsEachDevice() throws Exception {
        writeDevices();
        JSONObject comunications = request(2).getJSONObject("comunications");

        assertEquals("Panel", comunications.getJSONObject("1").getJSONObject("device").getString("name"));
        assertEquals(1883, comunications.getJSONObject("2").getJSONObject("comunication").getJSONObject("global").getInt("port"));
    }

    @Test
    public void errorsAreReported() throws Exception {
        JSONObject missing = request(1);
        assertEquals(0, missing.getJSONObject("devices").length());
        assertEquals(3, missing.getJSONObject("error").getInt("code"));
        assertTrue(missing.getJSONObject("error").getString("description").startsWith("File not found:"));

        JSONObject unknown = request(7);
        assertEquals("Unknown request code", unknown.getJSONObject("error").getString("description"));
        assertEquals(7, unknown.getInt("request_code"));

        write("devices.json", "[]");
        assertEquals(1, request(1).getJSONObject("error").getInt("code"));
    }

    @Test
    public void brandServerDeviceServesItselfWithTheApiUserOfItsConfig() throws Exception {
        StubDevice.serverDevice();
        write("0/comunication.json", COMUNICATION);
        StubDevice.set("config/vision/database/users/objects_list/90", "{\"enabled\": true, \"username\": \"srv\", \"pin\": \"9876\"}");

        JSONObject device = request(1).getJSONObject("devices").getJSONObject("0");
        assertEquals("127.0.0.1", device.getString("ipaddress"));
        assertEquals(8883, device.getJSONObject("global").getInt("port"));
        assertEquals("srv", device.getJSONObject("connect").getString("username"));
        JSONObject comunication = request(2).getJSONObject("comunications").getJSONObject("0");
        assertEquals("127.0.0.1", comunication.getJSONObject("device").getString("ipaddress"));

        StubDevice.set("config/vision/database/users/objects_list/90", "{\"enabled\": false}");
        assertEquals(5, request(1).getJSONObject("error").getInt("code"));
    }

    private void writeDevices() throws Exception {
        write("devices.json", "{\"devices\": {"
                + "\"1\": {\"hostname\": \"panel1.local\", \"lookup_type\": 1, \"serial\": \"S1\", \"name\": \"Panel\"},"
                + "\"2\": {\"hostname\": \"panel2.local\", \"lookup_type\": 1, \"serial\": \"S2\", \"name\": \"Other\"}}}");
        write("1/database_persistent.json",
                "{\"users\": {\"objects_list\": {\"90\": {\"enabled\": true, \"username\": \"api\", \"pin\": \"4321\"}}}}");
        write("2/database_persistent.json", "{\"users\": {\"objects_list\": {\"90\": {\"enabled\": false}}}}");
        write("1/comunication.json", COMUNICATION);
        write("2/comunication.json", COMUNICATION);
    }

    private void write(String name, String content) throws Exception {
        File file = new File(app.getFilesDir(), "settings/conf/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
    }

    /** Sends a request as another app does and gives the JSON of the reply. */
    private JSONObject request(int what) throws Exception {
        final Message[] replies = new Message[1];
        Message msg = Message.obtain(null, what);
        msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message reply) {
                replies[0] = Message.obtain(reply);
            }
        });
        service.send(msg);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(replies[0]);
        assertEquals(2, replies[0].what);
        return new JSONObject(((Bundle) replies[0].obj).getString("reply"));
    }
}
