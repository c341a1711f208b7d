/*
 * Drives the CameraPreview plugin under Robolectric. It starts QR scanning and waits until the
 * plugin's camera is previewing, then pushes built NV21 frames into the shadow camera's preview
 * callback. Each decoded code arrives as a separate result on the same kept scan callback, until
 * stopQrScanning releases the camera.
 */
package com.bravalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import cz.obnoto.android.dochazka.ui.AppHarness;
import cz.obnoto.android.dochazka.ui.MainActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {
    /** An NV21 preview frame of the camera's size: the QR code in the luminance plane, grey chroma. */
    private static byte[] frame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a full-size luminance plane followed by chroma at a quarter of the pixels, so a
        // 640x480 preview needs 640*480*3/2 = 460800 bytes.
        byte[] data = new byte[size.width * size.height * 3 / 2];
        // 128 makes the chroma neutral; the loop below overwrites only the luminance bytes.
        Arrays.fill(data, (byte) 128);
        // The code is scaled to the whole preview size; a null text leaves code null, so the frame
        // is plain white.
        BitMatrix code = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules become luminance 0 and all else 255, stored row by row at
                // y*width+x.
                data[y * size.width + x] = (byte) (code != null && code.get(x, y) ? 0 : 255);
            }
        }
        return data;
    }

    @Test
    public void sendsEachScannedCodeUntilScanningStops() throws Exception {
        MainActivity activity = AppHarness.start();
        AppHarness.Calls scans = AppHarness.exec(activity, "CameraPreview", "startQrScanning", new JSONArray());
        Field cameraField = CameraPreview.class.getDeclaredField("camera");
        cameraField.setAccessible(true);
        Camera camera = null;
        // The camera field is filled in asynchronously, so it is polled up to 200 times with 10 ms
        // idles until it is set and previewing.
        for (int i = 0; i < 200 && (camera == null || !shadowOf(camera).isPreviewing()); i++) {
            AppHarness.idle(10);
            camera = (Camera) cameraField.get(AppHarness.plugin(activity, "CameraPreview"));
        }
        assertTrue(shadowOf(camera).isPreviewing());

        shadowOf(camera).invokePreviewCallback(frame(camera, "EMP-0042"));
        PluginResult code = scans.next();
        assertEquals("\"EMP-0042\"", code.getMessage());
        // A kept callback stays open, so later codes can arrive on the same scans.
        assertTrue(code.getKeepCallback());

        Thread.sleep(1500);
        shadowOf(camera).invokePreviewCallback(frame(camera, null));
        // next(1500) gives null when no result comes within that wait.
        assertNull("a frame without a code sends nothing", scans.next(1500));

        PluginResult stopped = AppHarness.exec(activity, "CameraPreview", "stopQrScanning", new JSONArray()).next();
        assertEquals("{\"success\":\"QR scanning stopped\"}", stopped.getMessage());
        // After stop the camera is released, and a frame holding a code produces nothing.
        assertTrue(shadowOf(camera).isReleased());
        shadowOf(camera).invokePreviewCallback(frame(camera, "EMP-0043"));
        assertNull("no codes after stop", scans.next(1500));
    }
}
