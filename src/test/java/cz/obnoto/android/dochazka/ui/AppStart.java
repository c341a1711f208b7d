package cz.obnoto.android.dochazka.ui;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, and prints the launch URL that the web view
 * loaded and the plugin services Cordova registered: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        MainActivity activity = AppHarness.start();
        System.out.println("Loaded: " + shadowOf((WebView) AppHarness.webView(activity).getView()).getLastLoadedUrl());
        for (PluginEntry entry : AppHarness.webView(activity).getPluginManager().getPluginEntries()) {
            System.out.println("Plugin: " + entry.service + " (" + entry.pluginClass + ")");
        }
    }
}
