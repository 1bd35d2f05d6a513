package eu.evmenia.vision.utility;

import static eu.evmenia.vision.utility.NativeCall.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import device.StubDevice;
import eu.evmenia.vision.launcher.SharedPreferencesProvider;

/** Utility's calls for the native side. */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
    private static final String LAUNCHER = "eu.evmenia.vision.launcher.SharedPreferencesProvider";

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        StubDevice.reset();
    }

    @Test
    public void masterPasswordAndLauncherSettingsComeFromTheLauncherProvider() throws Exception {
        assertEquals("", call("getMasterPass", app));

        SharedPreferencesProvider launcher = Robolectric.buildContentProvider(SharedPreferencesProvider.class).create(LAUNCHER).get();
        assertEquals("", call("getMasterPass", app));
        assertEquals(false, call("showLauncherPref", app, "installer"));
        assertNull(shadowOf(app).getNextStartedActivity());

        store(launcher, "masterPasswordPreference", "s3cret");
        store(launcher, "installer", "1");
        assertEquals("s3cret", call("getMasterPass", app));
        assertEquals(true, call("showLauncherPref", app, "installer"));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("eu.evmenia.vision.launcher", "eu.evmenia.vision.launcher.settings.SettingsActivity"),
                settings.getComponent());
        assertEquals("installer", settings.getStringExtra("ACCESS_LEVEL_EXTRA"));
    }

    @Test
    public void screenCleanerIsStarted() throws Exception {
        assertEquals(true, call("showScreenCleaner", app));
        assertEquals(new ComponentName("eu.evmenia.cleandisplay", "eu.evmenia.cleandisplay.CleanerActivity"),
                shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void windowAndBarsOfCoreActivity() throws Exception {
        CoreActivity activity = Robolectric.buildActivity(CoreActivity.class).setup().get();
        call("showStatusBar", activity, false);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        call("showStatusBar", activity, true);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        call("setStatusBarTextColor", activity, 0);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        call("setStatusBarTextColor", activity, 1);
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        call("moveAppToBack", activity, true);
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        float density = activity.getResources().getDisplayMetrics().density;
        int statusBar = activity.getResources().getDimensionPixelSize(
                activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        assertEquals((int) Math.floor(statusBar / density), call("getSafeAreaTop", activity));
        assertTrue((int) call("getSafeAreaBottom", activity) > 0);
    }

    @Test
    public void fileIsSharedThroughTheFileProviderWhenAnAppTakesIt() throws Exception {
        File file = new File(app.getFilesDir(), "logs/report.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "log".getBytes("UTF-8"));
        call("shareFile", app, file.getPath(), "text/plain");
        assertNull(shadowOf(app).getNextStartedActivity());

        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        installActivity(new ComponentName("com.example.mail", "com.example.mail.Compose"), filter);
        call("shareFile", app, file.getPath(), "text/plain");

        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(app.getPackageName(), uri.getAuthority());
        assertEquals(uri, share.getData());
    }

    @Test
    public void filesAndLogs() throws Exception {
        assertEquals(true, call("fileExists", app, app.getFilesDir().getPath()));
        assertEquals(false, call("fileExists", app, new File(app.getFilesDir(), "none").getPath()));

        StubDevice.set("log", "I/boot: started\n");
        File saved = new File(app.getFilesDir(), "logcat.txt");
        new Utility().saveLogcatToFile(saved.getPath());
        for (int i = 0; i < 100 && (!saved.exists() || saved.length() == 0); i++) {
            Thread.sleep(50);
        }
        assertEquals("I/boot: started\n", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));

        ShadowLog.clear();
        Utility.L_INFO("i");
        Utility.L_WARNING("w");
        Utility.L_ERROR("e");
        Utility.L_DEBUG("d");
        String logged = ShadowLog.getLogsForTag("Utility").stream()
                .filter(log -> log.msg.length() == 1)
                .map(log -> log.type + log.msg).collect(Collectors.joining(","));
        assertEquals(Log.INFO + "i," + Log.WARN + "w," + Log.ERROR + "e," + Log.DEBUG + "d", logged);
    }

    @Test
    public void deviceFacts() throws Exception {
        assertNull(Utility.getProp("ro.product.manufacturer"));
        assertFalse(Utility.isManufacturerDevice());
        assertFalse(Utility.isBrandServerDevice());

        StubDevice.set("props/ro.product.manufacturer", "EVMENIA");
        assertEquals("EVMENIA", Utility.getProp("ro.product.manufacturer"));
        assertTrue(Utility.isManufacturerDevice());
        assertFalse(Utility.isBrandServerDevice());

        StubDevice.serverDevice();
        assertTrue(Utility.isBrandServerDevice());
        assertEquals(Build.VERSION.SDK_INT, new Utility().getOsMajorVersion());
    }

    @Test
    public void appIsShownInTheStoreOrOnTheWeb() throws Exception {
        new Utility().showAppInStore(app, "eu.evmenia.vision");
        assertEquals("market://details?id=eu.evmenia.vision", shadowOf(app).getNextStartedActivity().getDataString());

        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("https");
        installActivity(new ComponentName("com.example.browser", "com.example.browser.Main"), filter);
        shadowOf(app).checkActivities(true);
        new Utility().showAppInStore(app, "eu.evmenia.vision");
        assertEquals("https://play.google.com/store/apps/details?id=eu.evmenia.vision",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    /** Another app's activity that takes the filter's intents. */
    private void installActivity(ComponentName activity, IntentFilter filter) throws Exception {
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    private static void store(SharedPreferencesProvider launcher, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        launcher.insert(Uri.parse("content://" + LAUNCHER + "/string/" + key), values);
    }
}
