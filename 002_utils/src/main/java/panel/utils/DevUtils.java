package panel.utils;

import android.content.Context;
import android.content.Intent;
import android.os.GpioManager;
import android.util.Log;

public class DevUtils {
    private static final String GPIO_SERVICE = "gpio";
    private static final String LOG_TAG = "ExampleLib";

    /**
     * Call the home screen.
     *
     * @param context it's the context where the action is done.
     */
    public static void callHome(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Needed when the context is not an Activity, such as an application context; without it
        // startActivity throws.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Show navigation bar.
     *
     * @param context it's the context where the action is done.
     */
    public static void showNavigationBar(Context context) {
        setNavigationBarVisibility(context, true);
    }

    /**
     * Hide navigation bar.
     *
     * @param context it's the context where the action is done.
     */
    public static void hideNavigationBar(Context context) {
        setNavigationBarVisibility(context, false);
    }

    // The navigation bar is toggled through the device's GPIO system service.
    private static void setNavigationBarVisibility(Context context, boolean isVisible) {
        // Any failure, including a null from a missing service, is only logged; callers get no
        // signal that the bar did not change.
        try {
            final GpioManager gpio = (GpioManager) context.getSystemService(GPIO_SERVICE);
            // The service takes a disable flag, so visibility is inverted: showing the bar passes
            // false.
            gpio.setNavbarDisableOption(!isVisible);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOG_TAG, "error setting navigation bar visiblity: "+e.getMessage());
        }
    }
}
