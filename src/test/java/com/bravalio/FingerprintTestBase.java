package com.bravalio;

import static org.junit.Assert.assertEquals;

import cz.obnoto.android.dochazka.ui.AppHarness;
import cz.obnoto.android.dochazka.ui.MainActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.machinezoo.fingerprintio.TemplateFormat;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintImageOptions;
import com.machinezoo.sourceafis.FingerprintTemplate;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Base64;

/** Starts the app with a stand-in U.are.U 4500 on the bus; scans go through UsbFingerprintManager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Uru4500Device.Connection.class, Uru4500Device.Request.class })
public abstract class FingerprintTestBase {
    protected MainActivity activity;
    private static int images;

    @Before
    public void startApp() throws Exception {
        System.setProperty("uareu.reader.images", Files.createTempDirectory("reader").toString());
        activity = AppHarness.start();
    }

    /** The action's result, failing unless it is an error; its JSON. */
    protected JSONObject error(String service, String action, Object... args) throws Exception {
        PluginResult result = call(service, action, args);
        assertEquals(result.getMessage(), PluginResult.Status.ERROR.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    protected PluginResult call(String service, String action, Object... args) throws Exception {
        return AppHarness.exec(activity, service, action, new JSONArray(args)).next();
    }

    /** The action's JSON answer, failing unless it is OK. */
    protected JSONObject ok(String service, String action, Object... args) throws Exception {
        PluginResult result = call(service, action, args);
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        return result.getMessage().startsWith("{") ? new JSONObject(result.getMessage()) : null;
    }

    /** Runs the driver action with the options given, if any. */
    protected JSONObject driver(Uru4500Device device, String action, String... options) throws Exception {
        return ok("UsbFingerprintManager", "executeDriverAction", device.usbDevice.getDeviceId(), action,
            new JSONObject(options.length > 0 ? options[0] : "{}"));
    }

    /** Impression n of finger seed: shifted a few pixels, turned a little, with its own noise. */
    protected static byte[] finger(int seed, int n) {
        return Uru4500Device.print(seed, n % 3 * 2 - 2, n % 2 * 3 - 1, (n % 5 - 2) * 0.025, 100 * seed + n);
    }

    protected static String isoId(byte[] image) {
        FingerprintTemplate template = new FingerprintTemplate(new FingerprintImage(Uru4500Device.WIDTH, Uru4500Device.HEIGHT, image, new FingerprintImageOptions().dpi(500)));
        return "fingerprintiso:" + Base64.getEncoder().encodeToString(FingerprintCompatibility.exportTemplates(TemplateFormat.ISO_19794_2_2005, template));
    }

    /** A reader with its driver created and set up for the engine ("fingerjet" or "gfnt_xyt"). */
    protected Uru4500Device reader(String engine) throws Exception {
        Uru4500Device device = new Uru4500Device(true);
        ok("UsbFingerprintManager", "createDriver", String.valueOf(device.usbDevice.getDeviceId()), engine);
        driver(device, "setup");
        return device;
    }

    /** Scans the image: the GFNT driver reads it off the sensor, the SDK's reader from its folder. */
    protected JSONObject scan(Uru4500Device device, byte[] image, String options) throws Exception {
        device.touch(image);
        File pgm = new File(System.getProperty("uareu.reader.images"), String.format("%05d.pgm", images++));
        try (FileOutputStream out = new FileOutputStream(pgm)) {
            out.write(("P5 " + Uru4500Device.WIDTH + " " + Uru4500Device.HEIGHT + " 255\n").getBytes());
            out.write(image);
        }
        JSONObject scan = driver(device, "scanFingerprint", options);
        device.touch(null);
        pgm.delete();
        return scan;
    }

    protected String scan(Uru4500Device device, byte[] image) throws Exception {
        return scan(device, image, "{}").getString("id");
    }
}
