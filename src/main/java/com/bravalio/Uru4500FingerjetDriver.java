/*
 * Drives a USB fingerprint reader through the uareu library on behalf of UsbFingerprintManager.
 * setup finds the reader whose vendor and product ids match readerType, opens it exclusively and
 * records its first supported resolution; scanFingerprint captures an ISO 19794-4 image at that
 * resolution; teardown cancels, closes and releases the library's reader collection. The
 * initialized flag ties these together: it is set only at the end of a successful setup, cleared
 * by teardown, and scanFingerprint refuses to run without it.
 */
package com.bravalio;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.digitalpersona.uareu.Fid;
import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.ReaderCollection;
import com.digitalpersona.uareu.UareUGlobal;

public class Uru4500FingerjetDriver extends UsbFingerprintDriver {
    public static final String ERROR_CODE_READER_OPEN_FAILED = "readerOpenFailed";

    /**
     * Keeps the library's raw capture result next to the generic width, height and pixel data, so
     * callers that know this driver can reach the full capture.
     */
    public static class Uru4500ProprietaryScanResult extends UsbFingerprintManager.FingerprintScanResult {
        private Reader.CaptureResult captureResult;

        public Reader.CaptureResult getCaptureResult() {
            return captureResult;
        }

        public void setCaptureResult(Reader.CaptureResult captureResult) {
            this.captureResult = captureResult;
        }
    }

    /**
     * Carries a string code alongside a message or cause, exposed through CameraPreview.HasCode;
     * setup uses it with ERROR_CODE_READER_OPEN_FAILED when opening fails.
     */
    public static class Uru4500FingerjetDriverException extends Exception implements CameraPreview.HasCode {
        private final String code;

        public Uru4500FingerjetDriverException(String code) {
            this.code = code;
        }

        public Uru4500FingerjetDriverException(String message, String code) {
            super(message);
            this.code = code;
        }

        public Uru4500FingerjetDriverException(Exception e, String code) {
            super(e);
            this.code = code;
        }

        @Override
        public String getCode() {
            return code;
        }
    }

    private Reader fingerprintReader;
    private boolean initialized = false;
    private int resolution;

    public Uru4500FingerjetDriver(UsbFingerprintManager.FingerprintReaderType readerType, UsbDevice device, Context context) {
        super(readerType, device, context);
    }

    @Override
    public void setup() throws Exception {
        ReaderCollection readers = UareUGlobal.GetReaderCollection(context);
        readers.GetReaders();
        // The first reader whose vendor and product ids both match is taken and the search stops
        // there.
        for (int i = 0; i < readers.size(); i++) {
            Reader reader = readers.get(i);
            Reader.Id identifier = reader.GetDescription().id;

            if (identifier.vendor_id == readerType.getVendorId() && identifier.product_id == readerType.getProductId()) {
                fingerprintReader = reader;
                break;
            }
        }

        // The collection is destroyed before throwing, so a failed search does not keep it held.
        if (fingerprintReader == null) {
            UareUGlobal.DestroyReaderCollection();
            throw new Exception("Fingerprint reader not found");
        }

        try {
            fingerprintReader.Open(Reader.Priority.EXCLUSIVE);
        } catch (Exception e) {
            throw new Uru4500FingerjetDriverException(e, ERROR_CODE_READER_OPEN_FAILED);
        }

        // Only the first listed resolution is kept, and every later capture passes it.
        resolution = fingerprintReader.GetCapabilities().resolutions[0];
        verifyReaderIsInReadyState();

        initialized = true;
    }

    private void verifyReaderIsInReadyState() throws Exception {
        Reader.Status status = fingerprintReader.GetStatus();

        if (status.status != Reader.ReaderStatus.READY) {
            throw new Exception("Reader is not in ready state. State: " + status.status);
        }
    }

    /**
     * Loops until a capture returns an image; each attempt first checks that the reader is ready
     * and throws if not, so a reader leaving the ready state ends the scan. Width, height and data
     * come from the image's first view.
     */
    @Override
    public Uru4500ProprietaryScanResult scanFingerprint() throws Exception {
        if (!initialized) {
            throw new IllegalStateException("Driver needs to be initialized first");
        }

        Reader.CaptureResult captureResult = null;
        do {
            if (captureResult != null && captureResult.image != null) {
                throw new Exception("Failed to scan fingerprint");
            }

            verifyReaderIsInReadyState();
            captureResult = fingerprintReader.Capture(Fid.Format.ISO_19794_4_2005, Reader.ImageProcessing.IMG_PROC_DEFAULT, resolution, -1);
        } while (captureResult == null || captureResult.image == null);
        Fid.Fiv fiv = captureResult.image.getViews()[0];
        Uru4500ProprietaryScanResult result = new Uru4500ProprietaryScanResult();

        result.setImageWidth(fiv.getWidth());
        result.setImageHeight(fiv.getHeight());
        result.setImageData(fiv.getImageData());
        result.setCaptureResult(captureResult);

        return result;
    }

    @Override
    public void teardown() throws Exception {
        if (fingerprintReader != null) {
            // A failing cancel is ignored so Close still runs and the reader and collection are
            // released.
            try {
                fingerprintReader.CancelCapture();
            } catch (Exception ignored) {}
            fingerprintReader.Close();

            fingerprintReader = null;
            UareUGlobal.DestroyReaderCollection();
        }

        // Cleared even when no reader was open, so scanFingerprint always needs a fresh setup
        // after teardown.
        initialized = false;
    }
}
