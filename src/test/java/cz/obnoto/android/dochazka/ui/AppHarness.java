package cz.obnoto.android.dochazka.ui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts MainActivity as Android would and calls its plugins as Cordova's PluginManager creates
 * them, recording what they send back to JavaScript.
 */
public final class AppHarness {
    private AppHarness() {
    }

    /** create/start/resume, then waits until the start-up task has loaded the launch URL. */
    public static MainActivity start() {
        return startController().get();
    }

    public static ActivityController<MainActivity> startController() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView webView = (WebView) webView(activity).getView();
        long end = System.currentTimeMillis() + 30000;
        while (shadowOf(webView).getLastLoadedUrl() == null && System.currentTimeMillis() < end) {
            idle(10);
        }
        return controller;
    }

    public static CordovaWebView webView(CordovaActivity activity) {
        try {
            java.lang.reflect.Field field = CordovaActivity.class.getDeclaredField("appView");
            field.setAccessible(true);
            return (CordovaWebView) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static CordovaPlugin plugin(CordovaActivity activity, String service) {
        return webView(activity).getPluginManager().getPlugin(service);
    }

    /** Runs the action as PluginManager.exec does, with a callback that records the results. */
    public static Calls exec(CordovaActivity activity, String service, String action, JSONArray args) throws Exception {
        Calls calls = new Calls(webView(activity));
        calls.valid = plugin(activity, service).execute(action, args.toString(), calls);
        return calls;
    }

    /** Lets the main looper run the posted work while background threads go on. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the stand-in device tools of stubs/bin were asked, one call a line. */
    public static List<String> deviceCalls() throws Exception {
        File log = new File(System.getenv("STUBS_DEVICE_DIR"), "calls.log");
        return log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<String>();
    }

    public static class Calls extends CallbackContext {
        public boolean valid;
        private final LinkedBlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        Calls(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
            super.sendPluginResult(pluginResult);
        }

        /** The next result, waiting up to 20 s while the main looper runs. */
        public PluginResult next() throws Exception {
            return next(20000);
        }

        /** The next result within the time, or null. */
        public PluginResult next(long timeoutMillis) throws Exception {
            long end = System.currentTimeMillis() + timeoutMillis;
            do {
                PluginResult result = results.poll(5, TimeUnit.MILLISECONDS);
                if (result != null) {
                    return result;
                }
                idle(5);
            } while (System.currentTimeMillis() < end);
            return null;
        }
    }
}
