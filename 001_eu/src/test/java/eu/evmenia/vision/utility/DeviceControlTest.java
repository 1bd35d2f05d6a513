package eu.evmenia.vision.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.GpioManager;
import android.os.IGpioService;
import android.os.Looper;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import device.GpioDevice;
import panel.utils.DevUtils;

/** The navigation bar, GPIO pins and the home screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void navigationBarIsHiddenAndShownThroughTheGpioService() throws Exception {
        GpioDevice device = new GpioDevice(app);
        GpioManager gpio = (GpioManager) device.getSystemService("gpio");
        assertFalse(gpio.getNavbarDisableOption());

        DevUtils.hideNavigationBar(device);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gpio.getNavbarDisableOption());
        DevUtils.showNavigationBar(device);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(gpio.getNavbarDisableOption());

        NativeCall.call("showNavigationBar", device, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gpio.getNavbarDisableOption());
        NativeCall.call("showNavigationBar", device, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(gpio.getNavbarDisableOption());
    }

    @Test
    public void withoutGpioServiceTheErrorIsOnlyLogged() {
        DevUtils.hideNavigationBar(app);
        assertTrue(ShadowLog.getLogsForTag("ExampleLib").get(0).msg.startsWith("error setting navigation bar"));
    }

    @Test
    public void pinsKeepTheirModeAndValue() {
        GpioManager gpio = (GpioManager) new GpioDevice(app).getSystemService("gpio");
        assertTrue(gpio.GpioSetMode(3, 1));
        assertTrue(gpio.GpioSetValue(3, 1));
        assertTrue(gpio.GpioSetMode(4, 2));
        assertEquals(1, gpio.GpioGetMode(3));
        assertEquals(1, gpio.GpioGetValue(3));
        assertEquals(2, gpio.GpioGetMode(4));
        assertEquals(0, gpio.GpioGetValue(4));
    }

    @Test
    public void lostGpioServiceGivesFalseAndZero() {
        IGpioService lost = new IGpioService() {
            @Override
            public boolean Gpio_set_mode(int gpio, int mode) throws RemoteException {
                throw new RemoteException();
            }

            @Override
            public int Gpio_get_mode(int gpio) throws RemoteException {
                throw new RemoteException();
            }

            @Override
            public boolean Gpio_set_value(int gpio, int value) throws RemoteException {
                throw new RemoteException();
            }

            @Override
            public int Gpio_get_value(int gpio) throws RemoteException {
                throw new RemoteException();
            }
        };
        GpioManager gpio = new GpioManager(app, lost);
        assertFalse(gpio.GpioSetMode(3, 1));
        assertFalse(gpio.GpioSetValue(3, 1));
        assertEquals(0, gpio.GpioGetMode(3));
        assertEquals(0, gpio.GpioGetValue(3));
    }

    @Test
    public void callHomeStartsTheHomeScreen() throws Exception {
        DevUtils.callHome(app);
        NativeCall.call("callHome", app);
        for (int i = 0; i < 2; i++) {
            Intent home = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_MAIN, home.getAction());
            assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
            assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
    }
}
