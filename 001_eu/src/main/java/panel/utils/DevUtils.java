/*
 * Static helpers for the device panel: one sends the user to the launcher home screen, and two
 * others show or hide the navigation bar through a device-specific "gpio" system service.
 */
package panel.utils;

import android.content.Context;
import android.content.Intent;
import android.os.GpioManager;
import android.util.Log;

public class DevUtils
{
    private static final String GPIO_SERVICE = "gpio";
    private static final String LOG_TAG = "EvmeniaLibrary";

    public static void callHome(Context context)
    {
        // call intent to go to home screen
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK is required when starting an activity from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void showNavigationBar(Context context)
    {
        setNavigationBarVisibility(context, true);
    }

    public static void hideNavigationBar(Context context)
    {
        setNavigationBarVisibility(context, false);
    }

    private static void setNavigationBarVisibility(Context context, boolean visible)
    {
        try {
            GpioManager gpioManager = (GpioManager) context.getSystemService(GPIO_SERVICE);
            // The service takes a disable flag, so the requested visibility is inverted.
            gpioManager.setNavbarDisableOption(!visible);
        } catch (Exception e) {
            // If the service is absent, the null lookup leads to an exception that is caught here,
            // so the bar simply stays as it is.
            e.printStackTrace();
            Log.d(LOG_TAG, "error setting navigation bar visiblity: " + e.getMessage());
        }
    }
}
