package android.os;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * Thin wrapper around the IGpioService binder. Each GPIO call catches RemoteException, logs it and
 * returns a default value instead of throwing.
 */
public class GpioManager {
    private static final String TAG = "GpioManager";
    private IGpioService mGpioService = null;
	private final Context mContext;
    public static final String ACTION_NAVBAR_STATE     ="android.os.navi.bar.state";
    public static final String EXTRA_NAVBAR_DISABLE       ="disable";
    public static final String ACTION_DISABLE_NAVBAR     ="android.os.disable.navi.bar";
	
	public GpioManager(Context context, IGpioService service) {
		mContext = context;
		mGpioService = service;
		// A null service is accepted here. The only effect is that the ready message is not
		// logged.
		if (mGpioService != null) {
			Log.i(TAG, "The GpioManager object is ready.");
		}
	}

	 /**
     *  Sets the IO Pin Mode 
     *
     *  @param gpio     The actual IO pin number
     *  @param mode     The IO Pin mode
     */
	public boolean GpioSetMode(int gpio, int mode)
    {
		// A failed remote call also returns false, so callers cannot tell a refused mode change
		// from a lost service.
		boolean success = false;
        try {
            success = mGpioService.Gpio_set_mode(gpio, mode);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in GpioManager.Gpio_set_mode:", e);
        }
		return success;
    }
	
	 /**
     *  Gets the current IO Pin Mode 
     *
     *  @param gpio     The IO pin number
     *  @return int     The IO Pin Mode
     */
	public int GpioGetMode(int gpio)
    {
		// On RemoteException this returns 0, which looks the same as a real mode of 0.
		int mode = 0;
        try {
            mode = mGpioService.Gpio_get_mode(gpio);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in GpioManager.Gpio_get_mode:", e);
        }
		return mode;
    }
	
	 /**
     *  Sets the IO Pin Value
     *
     *  @param gpio     The actual IO pin number
     *  @param value    The value to set
     */
	public boolean GpioSetValue(int gpio, int value)
    {
		boolean success = false;
		try {
            success = mGpioService.Gpio_set_value(gpio, value);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in GpioManager.Gpio_set_value:", e);
        }
		return success;
    }

    public int GpioGetValue(int gpio)
    {
		// On RemoteException this returns 0, which looks the same as a pin reading low.
		int value = 0;
		
        try {
            value = mGpioService.Gpio_get_value(gpio);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in GpioManager.Gpio_get_value:", e);
        }

		return value;
    }

    public boolean getNavbarDisableOption() {

        // get sticky navbar state intent
        IntentFilter filter=new IntentFilter();
        filter.addAction(ACTION_NAVBAR_STATE );
        // A null receiver registers nothing. The call only returns the current sticky intent for
        // this action, or null if it has never been broadcast.
        Intent statusIntent = mContext.registerReceiver(null, filter);

        if (statusIntent != null) {
            // A missing extra defaults to 0. Only the exact value 1 means the navbar is disabled.
            int disable = statusIntent.getIntExtra(EXTRA_NAVBAR_DISABLE ,0);
            return disable == 1;
        }
        return false;
    }

    public void setNavbarDisableOption(boolean disable) {
        Intent intent = new Intent(ACTION_DISABLE_NAVBAR);
        // Sent as int 1/0 so that getNavbarDisableOption can read it with the same key.
        intent.putExtra(EXTRA_NAVBAR_DISABLE, disable ? 1 : 0);
        mContext.sendBroadcast(intent);
    }

}
