/*
 * Decodes QR codes from camera preview frames with ZXing, one frame at a time. Each onPreviewFrame
 * stores the newest frame and schedules a decode task on a static executor that runs at most one
 * low-priority daemon thread. The task takes the frame, decodes it, passes any text to the
 * listener, and then, while the listener says scanning is still on, sleeps and registers this
 * object again as the camera's one-shot callback to get the next frame. Scanning therefore goes on
 * only through that re-registration and stops once isQrScanningStillOn returns false.
 */
package com.bravalio;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ObnotoOneShotPreviewCallback implements Camera.PreviewCallback {

    /**
     * Newest frame, handed from the camera callback to the decode thread. The task takes it and
     * sets it to null under the lock, so each frame is decoded at most once.
     */
    private volatile Object imageDataLock = new Object();
    private volatile byte[] imageData;

    /**
     * Static and bounded to 100 tasks, so it is shared by every instance; clearing it in
     * onPreviewFrame also drops tasks queued by other instances.
     */
    private static final LinkedBlockingQueue<Runnable> decodeQueue = new LinkedBlockingQueue<Runnable>(100);
    /**
     * Core size 0 and maximum 1 give at most one decode thread, created on demand. It ends after
     * 10 idle seconds, and a submission the full queue rejects is caught and logged in
     * onPreviewFrame.
     */
    private static final ThreadPoolExecutor decodeExecutor = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, decodeQueue,
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    t.setDaemon(true);
                    t.setPriority(Thread.MIN_PRIORITY);
                    return t;
                }
            });

    private volatile QrCodeScannedListener qrScannedListener;

    /**
     * After a code is reported, the decode thread waits this long before asking for another frame,
     * so the loop reports at most one code per second.
     */
    private static final long SCAN_CODES_MAX_EVERY_MS = 1000L;
    /**
     * The pause before requesting each next frame, which limits decode attempts to at most about
     * five per second.
     */
    private static final long SLEEP_BETWEEN_CODE_SCAN_ATTEMPTS_MS = 200L;

    static {
        decodeExecutor.allowCoreThreadTimeOut(true);
    }

    /**
     * Only QR_CODE is allowed, set through hints in the constructor, and the reader is reset after
     * every decode so that state from one frame does not carry into the next.
     */
    private volatile MultiFormatReader mMultiFormatReader = new MultiFormatReader();

    public ObnotoOneShotPreviewCallback(Context context, QrCodeScannedListener listener) {
        this.qrScannedListener = listener;
        Map<DecodeHintType,Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singleton(BarcodeFormat.QR_CODE));
        mMultiFormatReader.setHints(hints);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            synchronized(imageDataLock){
                imageData = data;
            }

            // Only the latest frame matters; drop frames still waiting to be decoded
            decodeQueue.clear();
            decodeExecutor.execute(new Runnable() {
                public void run() {
                    try {
                        byte[] imageDataCopy;
                        Result rawResult = null;
                        synchronized(imageDataLock){
                            imageDataCopy = imageData;
                            imageData = null;
                        }
                        if(null != imageDataCopy) {
                            // The preview size is read when the task runs, so the frame is taken
                            // to match the camera's current preview size.
                            Camera.Size size = camera.getParameters().getPreviewSize();
                            PlanarYUVLuminanceSource source = buildLuminanceSource(imageDataCopy, size.width, size.height);
                            if(source != null) {
                                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                                try {
                                    // ReaderException means no code was found;
                                    // NullPointerException and ArrayIndexOutOfBoundsException from
                                    // the decoder are treated the same way, leaving rawResult
                                    // null.
                                    rawResult = mMultiFormatReader.decodeWithState(bitmap);
                                } catch (ReaderException re) {
                                    // no code in this frame
                                } catch (NullPointerException npe) {
                                } catch (ArrayIndexOutOfBoundsException aoe) {
                                } finally {
                                    mMultiFormatReader.reset();
                                }
                            }

                            if(null != rawResult && null != qrScannedListener) {
                                qrScannedListener.codeScanned(rawResult.getText());
                                // The sleep blocks the single decode thread, so no other frame is
                                // decoded during it.
                                Thread.sleep(SCAN_CODES_MAX_EVERY_MS);
                            }
                        }
                        // Re-arming happens even when the frame was null or held no code; without
                        // this call the camera would deliver no further frames.
                        if(qrScannedListener != null && qrScannedListener.isQrScanningStillOn()) {
                            Thread.sleep(SLEEP_BETWEEN_CODE_SCAN_ATTEMPTS_MS);
                            camera.setOneShotPreviewCallback(ObnotoOneShotPreviewCallback.this);
                        }
                    } catch (Exception e) {
                        Log.e(getClass().getSimpleName(), "Exception in onPreviewFrame - tpe - run", e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Exception in onPreviewFrame", e);
        }
    }

    private static PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        // The rectangle covers the whole frame, so no cropping happens. Any exception from the
        // constructor yields null, and decoding of that frame is then skipped.
        Rect rect = new Rect(0, 0, width, height);
        PlanarYUVLuminanceSource source = null;
        try{
            source = new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                    rect.width(), rect.height(), false);
        } catch (Exception ex){
        }
        return source;
    }
}
