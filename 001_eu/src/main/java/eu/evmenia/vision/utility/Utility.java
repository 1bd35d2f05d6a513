/*
 * Static and instance helpers: logging that first offers each message to a native logger and falls
 * back to logcat, readers for system properties and shell output, JSON file and path helpers, and
 * device checks built on those properties. Preferences are read from another app's content
 * provider through URIs built from a per-type base URL plus the preference key. Window and
 * status-bar changes are posted to the Activity's UI thread. Intent helpers start other apps'
 * activities with NEW_TASK, so a non-Activity context works.
 */
package eu.evmenia.vision.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

import panel.utils.DevUtils;

public class Utility {

    private static final String TAG = "Utility";

    /**
     * Content provider type codes used to build query URIs
     */
    private static final int CODE_BOOLEAN = 1;
    private static final int CODE_INT = 2;
    private static final int CODE_LONG = 3;
    private static final int CODE_STRING = 4;
    /**
     * ACCESS_LEVEL_EXTRA carries the access-level key to the settings activity started by
     * showLauncherPref.
     */
    private static final String PASSWORD_EXTRA = "PASSWORD_EXTRA";
    private static final String ACCESS_LEVEL_EXTRA = "ACCESS_LEVEL_EXTRA";

    private static final String PROVIDER_NAME = "eu.evmenia.vision.launcher.SharedPreferencesProvider";
    private static final String DATA_TYPE_BOOLEAN = "boolean";
    private static final String DATA_TYPE_INT = "int";
    private static final String DATA_TYPE_LONG = "long";
    private static final String DATA_TYPE_STRING = "string";
    private static final String URL_BOOLEAN = "content://" + PROVIDER_NAME + "/" + DATA_TYPE_BOOLEAN;
    private static final String URL_INT = "content://" + PROVIDER_NAME + "/" + DATA_TYPE_INT;
    private static final String URL_LONG = "content://" + PROVIDER_NAME + "/" + DATA_TYPE_LONG;
    private static final String URL_STRING = "content://" + PROVIDER_NAME + "/" + DATA_TYPE_STRING;

    //********************************************************

    /**
     * String getMasterPass(Context ctx)
     * @param ctx -> Cotnext
     * @return master pass str -> OK / empty -> fail
     */
    private String getMasterPass(Context ctx){

        // Any failure yields the empty string, the same result as a missing row. This includes a
        // null client when no provider matches the URI, a query error, or a missing value column.
        try {
            String key = "masterPasswordPreference";

            Cursor result;
            result = ctx.getContentResolver()
                    .acquireContentProviderClient(createContentProviderUri(CODE_STRING))
                    .query(createQueryUri(key, CODE_STRING), null, null, null, null);
            // A null or empty cursor means the key is not stored; the cursor is closed before
            // returning.
            if (result == null || !result.moveToFirst()) {
                if (result != null) {
                    result.close();
                }
                return "";
            }

            // Only the first row's value column is read.
            String mp = result.getString(result.getColumnIndexOrThrow("value"));
            result.close();
            return mp;

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * boolean showLauncherPref(Context ctx, String type)
     * @param ctx -> Cotnext
     * @param type -> access level key
     * @return true -> settings opened, false -> fail
     */
    private boolean showLauncherPref(Context ctx, String type){
        // type is used twice: as the preference key looked up in the provider and as the
        // access-level extra for the settings screen. Settings open only if the provider returns a
        // row for that key that has a value column; otherwise false is returned.
        try {
            Cursor result;

            result = ctx.getContentResolver()
                    .acquireContentProviderClient(createContentProviderUri(CODE_STRING))
                    .query(createQueryUri(type, CODE_STRING), null, null, null, null);

            if (result == null || !result.moveToFirst()) {
                if (result != null) {
                    result.close();
                }
                return false;
            }

            result.getString(result.getColumnIndexOrThrow("value"));
            result.close();

            Intent intent = new Intent();
            intent.setComponent(new ComponentName("eu.evmenia.vision.launcher", "eu.evmenia.vision.launcher.settings.SettingsActivity"));
            intent.putExtra(ACCESS_LEVEL_EXTRA, type);
            // NEW_TASK with CLEAR_TASK clears any existing task of the settings activity, so the
            // screen starts fresh with the new access level.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ctx.startActivity(intent);
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * boolean showScreenCleaner(Context context)
     * @param context -> Cotnext
     * @return false -> fail, true -> ok
     */
    private boolean showScreenCleaner(Context context){
        // Returns false when startActivity throws, for example ActivityNotFoundException when the
        // cleaner app is not installed.
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName("eu.evmenia.cleandisplay", "eu.evmenia.cleandisplay.CleanerActivity"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /*
     * HELPER FUNCTIONS
     */

    private Uri createQueryUri(String key, int typeCode) {

        // Example: ("masterPasswordPreference", CODE_STRING) gives URL_STRING +
        // "/masterPasswordPreference". The key is appended as is, and an unknown code throws
        // IllegalStateException.
        switch (typeCode) {
            case CODE_BOOLEAN:
                return Uri.parse(URL_BOOLEAN + "/" + key);
            case CODE_INT:
                return Uri.parse(URL_INT + "/" + key);
            case CODE_LONG:
                return Uri.parse(URL_LONG + "/" + key);
            case CODE_STRING:
                return Uri.parse(URL_STRING + "/" + key);
            default:
                throw new IllegalStateException("Not Supported Type : " + typeCode);
        }

    }

    /**
     * Returns the per-type base URL without a key; callers use it only to acquire the provider
     * client, then query with createQueryUri.
     */
    private Uri createContentProviderUri(int typeCode) {
        switch (typeCode) {
            case CODE_BOOLEAN:
                return Uri.parse(URL_BOOLEAN);
            case CODE_INT:
                return Uri.parse(URL_INT);
            case CODE_LONG:
                return Uri.parse(URL_LONG);
            case CODE_STRING:
                return Uri.parse(URL_STRING);
            default:
                throw new IllegalStateException("Not Supported Type : " + typeCode);
        }
    }

    /* moveAppToBack(Activity activity, boolean nonRoot)
     * Move activity to back
     */
    private void moveAppToBack(Activity activity, boolean nonRoot){
        try{
            // With nonRoot false, moveTaskToBack acts only when this activity is the root of its
            // task; its boolean result is not used.
            activity.moveTaskToBack(nonRoot);
        }catch(Exception e){
            Log.e(e.getClass().getName(), e.getMessage(), e.getCause());
        }
    }

    /*
    * callHome(Context ctx)
    * Move Home activity to front
    */
    private void callHome(Context ctx){
        try{
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            // NEW_TASK lets this start from any Context, not just an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        }catch(Exception e){
            Log.e(e.getClass().getName(), e.getMessage(), e.getCause());
        }
    }

    /**
     * void showNavigationBar(Context ctx, boolean show)
     * @param ctx -> Cotnext
     * @param show -> true show nav bar / false hide it
     */

    private void showNavigationBar(Context ctx, boolean show){
        if(show){
            DevUtils.showNavigationBar(ctx);	
        }else{
            DevUtils.hideNavigationBar(ctx);
        }
    }
	
	//*********************************************************
    //*********************************************************

    /*
     * getSafeAreaTop(Context ctx)
     * @param ctx -> Call context
     * determine screen top safe area
     */
    private int getSafeAreaTop(Context ctx){
        try{
            Resources resources = ctx.getResources();
            // getIdentifier returns 0 when the platform dimen is absent, which maps to a result of
            // 0 here.
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                // Pixels are converted to dp and floored, e.g. 75 px at density 2.625 gives 28.57,
                // returned as 28.
                float height = resources.getDimensionPixelSize(resourceId) / resources.getDisplayMetrics().density;
                return (int)Math.floor(height);
            }
            return 0;
        }catch(Exception e){
            Log.e(e.getClass().getName(), e.getMessage(), e.getCause());
            return 0;
        }
    }

    /*
     * getSafeAreaBottom(Context ctx)
     * @param ctx -> Call context
     * determine screen Bottom safe area
     */
    private int getSafeAreaBottom(Context ctx){
        try{
            Resources resources = ctx.getResources();
            // Same px-to-dp conversion as getSafeAreaTop, applied to the navigation bar height; a
            // device without this dimen gets 0.
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                float height = resources.getDimensionPixelSize(resourceId) / resources.getDisplayMetrics().density;
                return (int)Math.floor(height);
            }
            return 0;
        }catch(Exception e){
            Log.e(e.getClass().getName(), e.getMessage(), e.getCause());
            return 0;
        }
    }

    /*
     * shareFile(Context ctx, String path, String fileType)
     * @param ctx -> Call context
     * @parm path -> path of the file
     * @param fileType -> mime file type eg: text/plain
     * share provided file using provided apps
     */
    private void shareFile(Context ctx, String path, String fileType){
        try {
            File requestFile = new File(path);

            Intent intent = new Intent(Intent.ACTION_SEND);
            // setFlags replaces any earlier flags, then NEW_TASK and the read grant are added so
            // the receiving app may open the content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The FileProvider authority is the package name, so a provider declared under that
            // authority must cover this path; otherwise getUriForFile throws and the error is only
            // logged.
            Uri shareUri = FileProvider.getUriForFile(ctx, ctx.getPackageName(), requestFile);
            intent.setDataAndType(shareUri, fileType);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, shareUri);

            // When no installed app handles ACTION_SEND for this type, nothing is started and no
            // error is reported.
            if (intent.resolveActivity(ctx.getPackageManager()) != null) {
                ctx.startActivity(intent);
            }
        }catch(Exception e){
            Log.e(e.getClass().getName(), e.getMessage(), e.getCause());
        }

    }


    /**
     * fileExists(Context ctx, String path)
     * @param: ctx -> Call Activity cotnext
     * @param: path -> Path to check
     * Check for existing file or dir on device
     */
    private boolean fileExists(Context ctx, String path){
        // True for files and directories alike; any exception, such as one from a null path, gives
        // false.
        try{
            File file = new File(path);
            if(file.exists()){
                return true;
            }
            return false;
        }catch(Exception e){
            Log.e(e.getClass().getName(), e.getMessage(), e.getCause());
            return false;
        }
    }

    /**
     *
     * void showStatusBar(Activity activity, boolean show)
     * @param activity -> next Activity
     * @param show -> true show status bar / false hide it
     * description: hide/show phone status bar
     */
    private void showStatusBar(final Activity activity, final boolean show){
        // Window flags and system UI visibility are changed on the UI thread, so this may be
        // called from any thread, but the change happens after this method returns.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = activity.getWindow().getDecorView();

                WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();

                // Showing keeps the existing visibility bits and adds immersive and
                // layout-fullscreen flags, so content is laid out behind transparent status and
                // navigation bars.
                if(show){
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    layoutParams.flags |= (WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    int uiOptions = activity.getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
                    view.setSystemUiVisibility(uiOptions);

                    activity.getWindow().setAttributes(layoutParams);

                    activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
                    activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);
                }else{
                    // With the same value as both flag and mask, setFlags sets only
                    // FLAG_FULLSCREEN and leaves the other window flags as they are.
                    int uiOptions =  WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    activity.getWindow().setFlags(uiOptions, uiOptions);
                }
            }
        });
    }

    /**
     *
     * void setStatusBarTextColor(Activity ac, int color)
     * @param ac -> next Activity
     * @param color -> 1 for light text on dark background, otherwise dark text on light background
     * description: set phone status bar text color
     */
    private void setStatusBarTextColor(final Activity ac, final int color){
        ac.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = ac.getWindow();
                int oldFlags = window.getDecorView().getSystemUiVisibility();
                int newFlags;
                // A value of 1 clears SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, giving light icons; any
                // other value, e.g. 0, sets it for dark icons. The other visibility bits are kept
                // because the old flags are read first.
                if (color == 1) {
                    newFlags = oldFlags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; // remove
                } else {
                    newFlags = oldFlags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; // add
                }
                window.getDecorView().setSystemUiVisibility(newFlags);
            }
        });
    }


    /**
     *
     * void saveLogcatToFile(String fname)
     * @param fname -> file path to save logs
     *
     * description: save logs to file
     */
    public void saveLogcatToFile(String fname)
    {
        try {
            // exec splits the command on whitespace, so a path containing spaces becomes extra
            // arguments. The process is not awaited, and logcat keeps writing to the file after
            // this returns.
            String cmd = "logcat -f " + fname;
            Runtime.getRuntime().exec(cmd);
        }catch (Exception e){
            L_ERROR(e.getMessage() + " " + e.getCause());
        }

    }

    //********************************************************
    /**
     * Logging
     */
    public static void L_INFO(String log)
    {
        // Each level function offers the message to the native logger first and writes to logcat
        // only when that returns false; the levels passed are 2 error, 3 warning, 4 info and 5
        // debug.
        if(!L_LOG(log,4)){
            Log.i(TAG,log);
        }
    }
    public static void L_WARNING(String log)
    {
        if(!L_LOG(log,3)){
            Log.w(TAG,log);
        }
    }

    public static void L_ERROR(String log)
    {
        if(!L_LOG(log,2)){
            Log.e(TAG,log);
        }
    }

    public static void L_DEBUG(String log)
    {
        if(!L_LOG(log,5)){
            Log.d(TAG,log);
        }
    }

    private static boolean L_LOG(String log, int err_level){
        try{

            // File, method and line come from element 4 of a fresh stack trace, counted from the
            // innermost frame, so the frame reported depends on how deep the call into L_LOG is.
            String fname = Thread.currentThread().getStackTrace()[4].getFileName();
            String fmethod = Thread.currentThread().getStackTrace()[4].getMethodName();
            int fline = Thread.currentThread().getStackTrace()[4].getLineNumber();
            try{
                if(classlogsLog(log,err_level, fname, fmethod, fline)){
                    return true;
                }
                return false;

            } catch( java.lang.UnsatisfiedLinkError error){
                Log.w(TAG,"CATCHED UnsatisfiedLinkError error, fallback to standard logcat output");
                return false;
            }

        }catch (Exception e){
            // Other failures, such as a stack shorter than five frames, also return false and fall
            // back to logcat.
            Log.e(TAG,e.getMessage() + " " + e.getCause());
            return false;
        }
    }

    //********************************************************
    public static String getProp(String param){

        String result = null;
        Process p=null;
        BufferedReader reader=null;
        try {
            // waitFor runs before reading, and only the first output line is returned; no output
            // gives null, as does any failure.
            p = Runtime.getRuntime().exec("getprop " + param);
            p.waitFor();

            reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

            result = reader.readLine();
        } catch (Exception e) {
            Log.e(e.getClass().getName(), e.getMessage(), e.getCause());
        }finally{
            // Each stream is closed in its own try, so one failure does not skip the rest before
            // destroy.
            try{
                if(reader != null)
                    reader.close();
            }catch(Exception e){}

            if(p != null){
                try{
                    p.getErrorStream().close();
                }catch(Exception e){}
                try{
                    p.getInputStream().close();
                }catch(Exception e){}
                try{
                    p.getOutputStream().close();
                }catch(Exception e){}
                p.destroy();
            }
        }
        return result;
    }

    /**
     * String executeShell(String command)
     * @param command -> shell command to run
     * @return everything the command printed / null -> fail
     */
    public static String executeShell(String command){
        Process p=null;
        try {
            // Output is fully read before waitFor, so the command does not stall on a full output
            // pipe. Each line, the last included, ends with "\n", e.g. lines "a" and "b" yield
            // "a\nb\n".
            p = Runtime.getRuntime().exec(command);
            String result = readAll(new BufferedReader(new InputStreamReader(p.getInputStream())));
            p.waitFor();
            return result;
        } catch (Exception e) {
            Log.e(e.getClass().getName(), e.getMessage(), e.getCause());
            return null;
        }finally{
            // destroy() also closes the process streams
            if(p != null)
                p.destroy();
        }
    }

    /**
     * JSONObject fileToJson(String path)
     * @param path -> path of a JSON file
     * @return file content as JSONObject / null -> file does not exist; content that is not a JSON object throws
     */
    public static JSONObject fileToJson(String path) throws Exception {
        // The existence check comes before the reader is opened, so a missing file never reaches
        // FileReader.
        File file = new File(path);
        if(!file.exists()){
            return null;
        }
        return new JSONObject(readAll(new BufferedReader(new FileReader(file))));
    }

    /**
     * Empty input gives an empty string; the reader is closed once the last line has been read.
     */
    private static String readAll(BufferedReader reader) throws IOException {
        StringBuilder result = new StringBuilder();
        String line = reader.readLine();
        while (line != null) {
            result.append(line).append("\n");
            line = reader.readLine();
        }
        reader.close();
        return result.toString();
    }

    /**
     * JSONObject jsonObjectFromPath(JSONObject root, String path)
     * @param root -> JSON object to search
     * @param path -> '/' separated keys, eg: users/objects_list/90
     * @return nested object / null -> a step is missing
     */
    public static JSONObject jsonObjectFromPath(JSONObject root, String path){
        // Example: "users/objects_list/90" walks root, then users, then objects_list, then "90",
        // each as an object key. A key that is absent or holds a non-object value, e.g. an array,
        // makes optJSONObject return null and ends the walk. A null root returns null, and split
        // drops trailing empty keys, so "a/b/" behaves like "a/b".
        JSONObject node = root;
        for(String key : path.split("/")){
            if(node == null){
                return null;
            }
            node = node.optJSONObject(key);
        }
        return node;
    }

    public static boolean isManufacturerDevice(){
        try{
            // A null from getProp makes equals throw, which the catch turns into false; the
            // comparison is exact and case-sensitive.
            String manufacturer = getProp("ro.product.manufacturer");
            if(manufacturer.equals("EVMENIA")){
                return true;
            }
            return false;
        }catch(Exception e){
            Log.e(e.getClass().getName(), e.getMessage(), e.getCause());
            return false;
        }
    }

    public static boolean isBrandServerDevice(){
        try{
            // The manufacturer is checked first, so the mode property is read only on matching
            // devices; a null property again ends in the catch with false.
            if(isManufacturerDevice()){
                String param = "persist.service.vision_mode";
                // True only when the manufacturer is "EVMENIA" and this property equals exactly
                // "server".
                if( getProp(param).equals("server")){
                    return true;
                }else{
                    return false;
                }
            }else{
                return false;
            }
        }catch(Exception e){
            L_ERROR(e.getMessage()+","+e.getCause());
            return false;
        }

    }

    //********************************************************
    public void showAppInStore(Context ctx, String app){
        try{
            // The market: scheme is tried first; if no app handles it, ActivityNotFoundException
            // switches to the store's https page. That second start has no catch, so its failure
            // reaches the caller.
            Intent i = new Intent (Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse("market://details?id="+app));
            ctx.startActivity(i);
        }
        catch (ActivityNotFoundException anfe) {
            Intent j = new Intent (Intent.ACTION_VIEW);
            j.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            j.setData(Uri.parse("https://play.google.com/store/apps/details?id="+app));
            ctx.startActivity(j);
        }
    }

    public int getOsMajorVersion(){
        // Returns the API level, e.g. 33, not a release number.
        return Build.VERSION.SDK_INT;
    }

    /**
     * Implemented in native code; true means the message was handled there and logcat is skipped.
     * A call made before its library is loaded throws UnsatisfiedLinkError, which L_LOG handles.
     */
    private static native boolean classlogsLog(final String log, final int err_level, final String className, final String classMethod, final int lineNumber);
}
