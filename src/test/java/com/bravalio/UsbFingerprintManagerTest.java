/*
 * Runs the UsbFingerprintManager plugin against simulated readers. The tests cover device listing,
 * attach and detach broadcasts, driver creation under USB permission, scans through both drivers,
 * and the error answers. Each test plugs fresh Uru4500Device instances into the UsbManager shadow;
 * reader() creates and sets up a driver, and scan() touches the sensor and runs scanFingerprint.
 * Images are checked by looking a scan's id up in FingerprintScanResultPool and comparing its
 * bytes with the printed finger.
 */
package com.bravalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import cz.obnoto.android.dochazka.ui.AppHarness;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

public class UsbFingerprintManagerTest extends FingerprintTestBase {
    private static final String PLUGIN = "UsbFingerprintManager";

    /**
     * The ids 1466 and 10 are the device's 0x05BA vendor and 0x000A product ids.
     */
    private String json(Uru4500Device device) {
        return "{\"deviceId\":" + device.usbDevice.getDeviceId() + ",\"vendorId\":1466,\"productId\":10,\"productName\":\"U.are.U® 4500 Fingerprint Reader\"}";
    }

    @Test
    public void listsTheUsbDevices() throws Exception {
        // A device without permission is still listed.
        Uru4500Device device = new Uru4500Device(false);
        assertEquals("[" + json(device) + "]", call(PLUGIN, "getUsbDevices").getMessage());
    }

    @Test
    public void tellsTheListenersOfReadersPluggedInAndOut() throws Exception {
        // Both listeners stay registered, so each plug event arrives as a further result of these
        // calls.
        AppHarness.Calls attached = AppHarness.exec(activity, PLUGIN, "setDeviceAttachedListener", new JSONArray());
        AppHarness.Calls detached = AppHarness.exec(activity, PLUGIN, "setDeviceDetachedListener", new JSONArray());
        Uru4500Device device = new Uru4500Device(true);
        // The test sends the attach broadcast itself after plugging the device into the shadow.
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device.usbDevice));
        PluginResult result = attached.next();
        assertEquals(json(device), result.getMessage());
        assertTrue(result.getKeepCallback());
        String id = String.valueOf(device.usbDevice.getDeviceId());
        ok(PLUGIN, "createDriver", id, "fingerjet");
        // Registered after the driver exists, with the device id as a string.
        AppHarness.Calls disposed = AppHarness.exec(activity, PLUGIN, "registerDriverDisposedCallback", new JSONArray().put(id));
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device.usbDevice));
        assertEquals(json(device), detached.next().getMessage());
        // Unplugging the reader disposes of its driver.
        assertEquals(PluginResult.Status.OK.ordinal(), disposed.next().getStatus());
    }

    @Test
    public void theFingerjetDriverScansThroughTheReaderSdk() throws Exception {
        Uru4500Device device = reader("fingerjet");
        // Finger seed 1 with no shift, no turn and grain seed 1.
        byte[] print = Uru4500Device.print(1, 0, 0, 0, 1);
        JSONObject scan = scan(device, print, "{\"includeImageData\":true}");
        assertEquals(384, scan.getInt("imageWidth"));
        // The image width is 384, and imageData is a PNG data URL.
        assertTrue(scan.getString("imageData").startsWith("data:image/png;base64,iVBORw0KGgo"));
        Uru4500FingerjetDriver.Uru4500ProprietaryScanResult result = (Uru4500FingerjetDriver.Uru4500ProprietaryScanResult)
            UsbFingerprintManager.FingerprintScanResultPool.get().getFingerprintScanResult(scan.getString("id"));
        // The SDK driver reads the PGM file that scan() wrote, so its image matches the printed
        // bytes exactly.
        assertArrayEquals(print, result.getImageData());
        driver(device, "teardown");
    }

    @Test
    public void theGfntDriverDecodesTheImageOnTheSensor() throws Exception {
        // An empty engine name gives the driver that decodes the sensor's stream, as the test name
        // and its result show.
        Uru4500Device device = reader("");
        byte[] print = Uru4500Device.print(1, 0, 0, 0, 1);
        String id = scan(device, print);
        byte[] expected = print.clone();
        // The reader sends 289 lines and loses the last byte of each scrambled block.
        Arrays.fill(expected, 289 * 384, 290 * 384, (byte) 0);
        // Bytes 258 * 384 - 1 and 289 * 384 - 1, the last of each scrambled block, come back as
        // 255.
        expected[258 * 384 - 1] = expected[289 * 384 - 1] = (byte) 255;
        assertArrayEquals(expected, UsbFingerprintManager.FingerprintScanResultPool.get().getFingerprintScanResult(id).getImageData());
        driver(device, "teardown");
    }

    @Test
    public void aReaderThatStopsSendingTheImageFailsTheScan() throws Exception {
        Uru4500Device device = reader("");
        // The reader stops after 100 lines, so the driver's bulk read for the rest gets -1.
        device.sentLines = 100;
        // The finger is put down directly, and no PGM file is written for this scan.
        device.touch(Uru4500Device.print(1, 0, 0, 0, 1));
        assertEquals("Bulk transfer returned error code: -1",
            error(PLUGIN, "executeDriverAction", device.usbDevice.getDeviceId(), "scanFingerprint", new JSONObject()).getString("error"));
    }

    @Test
    public void theReaderSdkFindsAReaderWhoseDescriptorsArePaddedWithZeros() throws Exception {
        Uru4500Device device = new Uru4500Device(true);
        // Two zero bytes are appended to the descriptors, and setup must still succeed.
        device.descriptors = Arrays.copyOf(device.descriptors, device.descriptors.length + 2);
        ok(PLUGIN, "createDriver", String.valueOf(device.usbDevice.getDeviceId()), "fingerjet");
        driver(device, "setup");
    }

    @Test
    public void createsTheDriverOnlyWhenTheUserGrantsPermission() throws Exception {
        Uru4500Device device = new Uru4500Device(false);
        String id = String.valueOf(device.usbDevice.getDeviceId());
        // Sent with no engine argument; no result comes within 500 ms while permission is pending.
        AppHarness.Calls refused = AppHarness.exec(activity, PLUGIN, "createDriver", new JSONArray().put(id));
        assertEquals(null, refused.next(500));
        answerPermission(device, false);
        assertEquals("Permission to use USB device was NOT granted", new JSONObject(refused.next().getMessage()).getString("error"));
        AppHarness.Calls granted = AppHarness.exec(activity, PLUGIN, "createDriver", new JSONArray().put(id));
        assertEquals(null, granted.next(500));
        answerPermission(device, true);
        // After the grant, the same pending call completes with OK.
        assertEquals(PluginResult.Status.OK.ordinal(), granted.next().getStatus());
        driver(device, "setup");
        driver(device, "teardown");
    }

    /** What Android does when the user answers the permission dialog. */
    private void answerPermission(Uru4500Device device, boolean granted) throws Exception {
        // Sets the shadow's permission first, so the plugin sees the same answer whether it reads
        // the extra or asks UsbManager.
        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device.usbDevice, granted);
        // FLAG_NO_CREATE fetches the PendingIntent the plugin created for its permission request
        // instead of making a new one.
        PendingIntent request = PendingIntent.getBroadcast(activity.getApplication(), 0,
            new Intent("example.timeclock.android.ui.USB_PERMISSION").setPackage(activity.getPackageName()), PendingIntent.FLAG_NO_CREATE);
        // The fill-in intent carries the device and the grant flag, as Android's answer does.
        request.send(activity, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device.usbDevice).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    @Test
    public void disposingTheDriverCallsTheDisposedCallback() throws Exception {
        Uru4500Device device = reader("fingerjet");
        String id = String.valueOf(device.usbDevice.getDeviceId());
        AppHarness.Calls disposed = AppHarness.exec(activity, PLUGIN, "registerDriverDisposedCallback", new JSONArray().put(id));
        // Nothing arrives before the driver is disposed.
        assertEquals(null, disposed.next(200));
        ok(PLUGIN, "disposeDriver", id);
        assertEquals(PluginResult.Status.OK.ordinal(), disposed.next().getStatus());
        // After disposal, the driver's actions fail with a message naming the device id.
        assertEquals("Failed to execute driver action 'setup' Driver not initialized for device id: " + id,
            error(PLUGIN, "executeDriverAction", id, "setup").getString("error"));
    }

    @Test
    public void anUnknownDeviceIdIsAnError() throws Exception {
        new Uru4500Device(true);
        // 999 is not the id of any plugged device; the cause is given in stack.
        JSONObject error = error(PLUGIN, "createDriver", "999", "fingerjet");
        assertEquals("Failed to create device driver", error.getString("error"));
        assertTrue(error.getString("stack").startsWith("USB device with ID 999 not connected"));
    }

    @Test
    public void aReaderTheSdkCannotOpenFailsWithItsCode() throws Exception {
        Uru4500Device device = new Uru4500Device(true);
        String id = String.valueOf(device.usbDevice.getDeviceId());
        ok(PLUGIN, "createDriver", id, "fingerjet");
        // Permission is revoked after the driver is created, so setup fails with the code
        // readerOpenFailed.
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).revokePermission(device.usbDevice, activity.getPackageName());
        assertEquals("readerOpenFailed", error(PLUGIN, "executeDriverAction", id, "setup").getString("code"));
    }
}
