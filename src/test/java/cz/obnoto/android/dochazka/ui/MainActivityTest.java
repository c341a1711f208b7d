package cz.obnoto.android.dochazka.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAndLoadsTheLaunchUrlWithEveryPlugin() {
        MainActivity activity = AppHarness.start();
        assertEquals("https://localhost/index.html", shadowOf((WebView) AppHarness.webView(activity).getView()).getLastLoadedUrl());
        TreeSet<String> services = new TreeSet<>();
        for (PluginEntry entry : AppHarness.webView(activity).getPluginManager().getPluginEntries()) {
            services.add(entry.service);
            assertNotNull(entry.service, AppHarness.plugin(activity, entry.service));
        }
        assertEquals("[BACTrackManager, CameraPreview, DeviceSettingsManager, FileManager, FingerjetEngineProxy, "
                + "FingerprintNativeToolkitProxy, Kiosk, RockchipLedManager, UsbFingerprintManager, UsbRelayManager]",
                services.toString());
    }
}
