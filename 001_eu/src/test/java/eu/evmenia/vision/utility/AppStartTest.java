package eu.evmenia.vision.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import device.StubDevice;

/** The launcher start and the boot autostart. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        StubDevice.reset();
    }

    @Test
    public void launcherIntentStartsCoreActivityAndBackgroundAutostartMovesItBack() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(CoreActivity.class.getName(), launch.getComponent().getClassName());
        CoreActivity activity = Robolectric.buildActivity(CoreActivity.class, launch).setup().get();
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // BCReceiver's SINGLE_TOP intent reaches a running activity through onNewIntent
        ActivityController<CoreActivity> running = Robolectric.buildActivity(CoreActivity.class, launch).setup();
        running.newIntent(new Intent(launch).putExtra(CoreActivity.AUTOSTART_KEY, CoreActivity.AUTOSTART_KEY_FOREGROUND));
        assertFalse(shadowOf(running.get()).isTaskMovedToBack());
        running.newIntent(new Intent(launch).putExtra(CoreActivity.AUTOSTART_KEY, CoreActivity.AUTOSTART_KEY_BACKGROUND));
        assertTrue(shadowOf(running.get()).isTaskMovedToBack());

        Intent background = new Intent(launch).putExtra(CoreActivity.AUTOSTART_KEY, CoreActivity.AUTOSTART_KEY_BACKGROUND);
        assertTrue(shadowOf(Robolectric.buildActivity(CoreActivity.class, background).setup().get()).isTaskMovedToBack());
    }

    @Test
    public void bootStartsCoreActivityAsTheUserPrefSays() throws Exception {
        boot(null);
        boot("{\"autostart\": 2}");
        boot("{\"autostart\": \"1\"}");
        boot("{\"autostart\": 0}");

        List<String> modes = startedAutostartModes(2);
        assertTrue(modes.contains(CoreActivity.AUTOSTART_KEY_BACKGROUND));
        assertTrue(modes.contains(CoreActivity.AUTOSTART_KEY_FOREGROUND));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void brandServerDeviceAutostartsInBackgroundWithoutUserPref() throws Exception {
        StubDevice.serverDevice();
        boot(null);
        assertEquals(CoreActivity.AUTOSTART_KEY_BACKGROUND, startedAutostartModes(1).get(0));
    }

    private void boot(String userPref) throws IOException {
        File conf = new File(app.getFilesDir(), "settings/conf");
        conf.mkdirs();
        File file = new File(conf, "user_pref.json");
        if (userPref == null) {
            file.delete();
        } else {
            Files.write(file.toPath(), userPref.getBytes("UTF-8"));
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits out BCReceiver's 5 s delay, then gives the AUTOSTART_KEY of each started CoreActivity. */
    private List<String> startedAutostartModes(int count) throws InterruptedException {
        List<String> modes = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 8000;
        while (modes.size() < count && System.currentTimeMillis() < deadline) {
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started == null) {
                Thread.sleep(100);
                continue;
            }
            assertEquals(CoreActivity.class.getName(), started.getComponent().getClassName());
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            modes.add(started.getStringExtra(CoreActivity.AUTOSTART_KEY));
        }
        assertEquals(count, modes.size());
        Thread.sleep(300);
        return modes;
    }
}
