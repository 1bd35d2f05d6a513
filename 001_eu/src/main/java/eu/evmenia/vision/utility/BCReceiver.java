/*
 * Runs once the device finishes booting: it reads the autostart setting from a JSON preference
 * file in the app's files directory and, if the setting asks for it, launches CoreActivity after a
 * delay in background or foreground mode. If the file cannot be read or parsed, a device that
 * Utility.isBrandServerDevice reports as a server device is still started in background mode. The
 * launch runs on its own thread, so onReceive returns without waiting.
 */
package eu.evmenia.vision.utility;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.json.JSONObject;

public class   BCReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();
        if(action != null && action.equals(Intent.ACTION_BOOT_COMPLETED)){
            int type = 0;

            try{
                // Resolves to <files dir>/settings/conf/user_pref.json; a missing file makes
                // FileReader throw, which lands in the catch below.
                String path = context.getFilesDir() + "/settings/conf";
                File file = new File(path, "user_pref.json");

                FileReader reader = new FileReader(file);
                BufferedReader bReader = new BufferedReader(reader);
                StringBuilder stringBuilder = new StringBuilder();
                String line = bReader.readLine();

                while (line != null) {
                    stringBuilder.append(line).append("\n");
                    line = bReader.readLine();
                }
                bReader.close();
                String jsonString = stringBuilder.toString();
                JSONObject jsonObject = new JSONObject(jsonString);

                // Going through toString accepts the value stored as a number or as a string, e.g.
                // 2 or "2"; a missing key or a non-numeric value throws into the catch.
                type = Integer.parseInt(jsonObject.get("autostart").toString());

                if(type  >0){
                    autostart(context, type);
                }
            }catch(Exception e){
                Log.e(e.getClass().getName(), e.getMessage(), e.getCause());
                // Every failure in the try, whether I/O, JSON or number parsing, falls back to a
                // background start, but only on a server device.
                if(Utility.isBrandServerDevice())
                    autostart(context, 2);
            }
        }
    }

    private void autostart(final Context context, final int type){
        new Thread(new Runnable(){
            @Override
            public void run() {
                try{
                    Thread.sleep(5000);
                    Intent startIntent = new Intent(Intent.ACTION_MAIN);
                    startIntent.setComponent(new ComponentName(context.getPackageName(), CoreActivity.class.getName()));
                    startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // NEW_TASK is required because the receiver's Context is not an Activity;
                    // SINGLE_TOP with CLEAR_TOP lets an existing CoreActivity in the task receive
                    // this intent instead of a second instance being created.
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // Type 2 means background; any other positive value, e.g. 1 or 3, gets the
                    // foreground key.
                    if(type == 2){
                        startIntent.putExtra(CoreActivity.AUTOSTART_KEY, CoreActivity.AUTOSTART_KEY_BACKGROUND);
                    }else{
                        startIntent.putExtra(CoreActivity.AUTOSTART_KEY, CoreActivity.AUTOSTART_KEY_FOREGROUND);
                    }

                    context.startActivity(startIntent);
                }catch(InterruptedException e){
                    Log.e(e.getClass().getName(), e.getMessage());
                }
            }
        }).start();
    }
}
