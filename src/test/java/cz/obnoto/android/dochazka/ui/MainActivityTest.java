/*
 * Tests MainActivity under Robolectric through AppHarness in three ways. The first is a plain
 * start that loads the launch URL and registers the plugin services. The second is a start as
 * device owner with root, which runs device commands, pins the task and reports package versions.
 * The third uses a web view whose first loads fail and are retried on the main looper. The static
 * fields and the fixed clock that these starts set are reset after each test, so a later test
 * begins from the defaults the first test asserts.
 */
package cz.obnoto.android.dochazka.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.bravalio.CameraPreview;

import org.apache.cordova.PluginEntry;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void tearDown() {
        // The device-owner test fixes Joda's clock; this puts it back on the system clock.
        DateTimeUtils.setCurrentMillisSystem();
        MainActivity.isRoot = null;
        MainActivity.CAN_PIN_APPLICATION = false;
    }

    @Test
    public void startsAndLoadsTheLaunchUrlWithEveryPlugin() {
        // AppHarness.start waits up to 30 s of real time for the web view to report a loaded URL.
        MainActivity activity = AppHarness.start();
        assertEquals("https://localhost/index.html", shadowOf((WebView) AppHarness.webView(activity).getView()).getLastLoadedUrl());
        TreeSet<String> services = new TreeSet<>();
        for (PluginEntry entry : AppHarness.webView(activity).getPluginManager().getPluginEntries()) {
            services.add(entry.service);
            // Each registered service must give a plugin instance; the assertion message names the
            // service that did not.
            assertNotNull(entry.service, AppHarness.plugin(activity, entry.service));
        }
        // containsAll lets the app register more services than these; on failure the message
        // prints the sorted set that was found.
        assertTrue(services.toString(), services.containsAll(new TreeSet<>(java.util.Arrays.asList("BACTrackManager",
                "CameraPreview", "DeviceSettingsManager", "FileManager", "FingerjetEngineProxy",
                "FingerprintNativeToolkitProxy", "Kiosk", "RockchipLedManager", "UsbFingerprintManager", "UsbRelayManager"))));
        // Without the device-admin feature and a device owner, start-up leaves pinning off and
        // isRoot unset.
        assertFalse("not device owner: no pinning, no root probe", MainActivity.CAN_PIN_APPLICATION);
        assertEquals(null, MainActivity.isRoot);
        // The message prints the whole result when the prefix does not match.
        assertTrue(MainActivity.GMS_PROVIDER_INSTALLED_RESULT, MainActivity.GMS_PROVIDER_INSTALLED_RESULT.startsWith("ERROR(gpsnav)"));
    }

    @Test
    public void startUpTaskPreparesTheKioskAsDeviceOwnerWithRoot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device-admin feature together with this app's AdminReceiver as device owner is the
        // set-up under which start-up turns pinning on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_DEVICE_ADMIN, true);
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setDeviceOwner(new ComponentName(app, AdminReceiver.class));
        // These three packages and versions come back by name in the diagnostics checked at the
        // end.
        install(app, "com.google.android.webview", "127.0.6533.64");
        install(app, "com.android.webview", "119.0.1");
        install(app, "com.android.chrome", "120.1");
        // Sets a different captive portal server first, so the expected call that sets it to
        // clients3.google.com must come from the start-up.
        CameraPreview.executeCommand("settings put global captive_portal_server portal.example.cn");
        // Fixes the clock before start so what start-up reads from it is known; tearDown undoes
        // this.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2021, 6, 1, 12, 0).getMillis());

        MainActivity activity = AppHarness.start();

        assertTrue(MainActivity.isRoot);
        assertTrue(MainActivity.CAN_PIN_APPLICATION);
        // The expected logcat call embeds the app's own uid, so it is read from the package
        // manager instead of being hard-coded.
        int uid = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).uid;
        // Waits for the call expected last, then checks the rest with containsAll, so the order of
        // the calls is not tested.
        List<String> calls = awaitDeviceCall("settings put global wifi_watchdog_on 0");
        assertTrue(calls.toString(), calls.containsAll(java.util.Arrays.asList(
                "logcat -P " + uid + " 1000 ~!", "logcat -G 2M", "date 0101000022.00",
                "settings put global captive_portal_server clients3.google.com",
                "settings put global captive_portal_https_server https://clients3.google.com",
                "settings put global captive_portal_detection_enabled 0",
                "settings put global captive_portal_mode 0")));
        assertFalse("nothing is bundled, nothing installs", calls.toString().contains("pm install"));
        // Locked lock-task mode shows that start-up pinned the activity.
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED,
                ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getLockTaskModeState());

        // next() waits up to 20 s for the first result and returns null if none comes, which would
        // fail here with a NullPointerException; the result's message is parsed as the JSON
        // diagnostics.
        JSONObject diagnostics = new JSONObject(AppHarness.exec(activity, "UsbRelayManager", "getUnrecognizedScanCount", new JSONArray()).next().getMessage());
        assertEquals("true", diagnostics.getString("canPinApplication"));
        assertEquals("127.0.6533.64", diagnostics.getString("webviewGoogleVersion"));
        assertEquals("119.0.1", diagnostics.getString("webviewAndroidVersion"));
        assertEquals("120.1", diagnostics.getString("chromeVersion"));
    }

    /** Its first two page loads fail, as with a web view that is not ready yet. */
    public static class SlowWebViewActivity extends MainActivity {
        /**
         * Counts every loadUrl call, the failing ones included.
         */
        int loads;

        @Override
        public void loadUrl(String url) {
            // The first two calls throw before reaching super, so only the third loads a page.
            if (++loads <= 2) {
                throw new IllegalStateException("web view not ready");
            }
            super.loadUrl(url);
        }
    }

    @Test
    public void aFailedPageLoadIsRetriedTwoSecondsLaterWithoutHoldingTheMainThread() {
        // Uses setup() directly, since AppHarness.start would wait for a loaded URL that only the
        // third attempt gives.
        SlowWebViewActivity activity = Robolectric.buildActivity(SlowWebViewActivity.class).setup().get();
        long end = System.currentTimeMillis() + 20000;
        // Idling runs only main-looper work that is due now, so the 2 s retry stays queued while
        // this waits for the first attempt.
        while (activity.loads == 0 && System.currentTimeMillis() < end) {
            AppHarness.idle(10);
        }
        assertEquals("the main thread is free between attempts", 1, activity.loads);
        // idleFor moves the paused looper clock on 2 s, which runs the second attempt (it fails
        // again); the next 2 s run the third, which loads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, activity.loads);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("https://localhost/index.html", shadowOf((WebView) AppHarness.webView(activity).getView()).getLastLoadedUrl());
    }

    /**
     * Registers a package with only a name and version name, which is all the diagnostics read.
     */
    private static void install(Application app, String packageName, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Polls calls.log every 20 ms while idling the main looper, for up to 20 s. It returns the
     * list even if the call never came, so the caller's assertion shows what was called.
     */
    private static List<String> awaitDeviceCall(String call) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!AppHarness.deviceCalls().contains(call) && System.currentTimeMillis() < end) {
            AppHarness.idle(20);
        }
        return AppHarness.deviceCalls();
    }
}
