package device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.GpioManager;
import android.os.IGpioService;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a device that has the "gpio" system service: a Context whose
 * getSystemService("gpio") gives the project's GpioManager over a stand-in IGpioService that keeps
 * each pin's mode and value. Its stand-in SystemUI answers android.os.disable.navi.bar with the
 * sticky android.os.navi.bar.state that carries the same "disable" value.
 */
public class GpioDevice extends ContextWrapper {
    private final GpioManager gpioManager = new GpioManager(this, new Pins());

    public GpioDevice(Context base) {
        super(base);
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intent state = new Intent(GpioManager.ACTION_NAVBAR_STATE);
                state.putExtra(GpioManager.EXTRA_NAVBAR_DISABLE,
                        intent.getIntExtra(GpioManager.EXTRA_NAVBAR_DISABLE, 0));
                sendStickyBroadcast(state);
            }
        }, new IntentFilter(GpioManager.ACTION_DISABLE_NAVBAR), Context.RECEIVER_EXPORTED);
    }

    @Override
    public Object getSystemService(String name) {
        return "gpio".equals(name) ? gpioManager : super.getSystemService(name);
    }

    /** The gpio service: each pin's mode and value, 0 until set. */
    private static class Pins implements IGpioService {
        private final Map<Integer, Integer> modes = new HashMap<>();
        private final Map<Integer, Integer> values = new HashMap<>();

        @Override
        public boolean Gpio_set_mode(int gpio, int mode) {
            modes.put(gpio, mode);
            return true;
        }

        @Override
        public int Gpio_get_mode(int gpio) {
            return modes.getOrDefault(gpio, 0);
        }

        @Override
        public boolean Gpio_set_value(int gpio, int value) {
            values.put(gpio, value);
            return true;
        }

        @Override
        public int Gpio_get_value(int gpio) {
            return values.getOrDefault(gpio, 0);
        }
    }
}
