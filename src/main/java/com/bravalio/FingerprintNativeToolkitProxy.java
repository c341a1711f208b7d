/*
 * Lets JavaScript run gallery, matching, enrollment and image-quality calls of a native
 * fingerprint toolkit on images that are named by string ids. execute checks the action name
 * against a fixed set and then runs the matching handler on Cordova's thread pool, so it returns
 * true before any result exists and the answer arrives later through the callback. Each handler
 * looks up scan results by id in UsbFingerprintManager's pool, takes their image bytes and calls
 * the single toolkit instance created in the constructor. Results and failures go back through
 * CameraPreview's static success and error helpers, and any exception a handler throws becomes an
 * error callback.
 */
package com.bravalio;

import android.util.Log;

import com.obnoto.fingerprint.FingerprintNativeToolkit;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expose {@link FingerprintNativeToolkit} to JavaScript. Fingerprint images are referenced by string ids
 * of scan results that must be created prior by other plugin (like {@link UsbFingerprintManager}).
 */
public class FingerprintNativeToolkitProxy extends CordovaPlugin {

    private static final String TAG = "FingerprintToolkit";

    /**
     * Each action string must equal the name JavaScript passes, and it must appear both in
     * RECOGNIZED_ACTIONS and in the switch inside execute for its handler to run.
     */
    private static final String ACTION_ADD_FINGERPRINTS_TO_GALLERY = "addFingerprintsToGallery";
    private static final String ACTION_REMOVE_FINGERPRINTS_FROM_GALLERY = "removeFingerprintsFromGallery";
    private static final String ACTION_REMOVE_MATCHING_FINGERPRINTS_FROM_GALLERY = "removeMatchingFingerprintsFromGallery";
    private static final String ACTION_CLEAR_GALLERY = "clearGallery";
    private static final String ACTION_IDENTIFY = "identify";
    private static final String ACTION_VERIFY = "verify";
    private static final String ACTION_ENROLL = "enroll";
    private static final String ACTION_GET_MINUTIAE_COUNT = "getMinutiaeCount";
    private static final String ACTION_CALCULATE_NFIQ_SCORE = "calculateNfiqScore";

    /**
     * Holds null when toolkit construction failed; every handler then throws NullPointerException
     * on its first toolkit call, and that exception reaches JavaScript as an error callback.
     */
    private final FingerprintNativeToolkit fingerprintNativeToolkit;

    /**
     * Catching Throwable rather than Exception also traps Errors, so a toolkit that cannot be
     * created is only logged and the plugin itself still loads.
     */
    public FingerprintNativeToolkitProxy() {
        FingerprintNativeToolkit fingerprintNativeToolkitLocal = null;
        try {
            fingerprintNativeToolkitLocal = new FingerprintNativeToolkit();
        } catch (Throwable e) {
            Log.e(TAG, "Error on FingerprintNativeToolkit initialization", e);
        }
        this.fingerprintNativeToolkit = fingerprintNativeToolkitLocal;
    }

    /**
     * Gates dispatch: execute returns false for any name not in this set. A name added here but
     * not to the switch would be scheduled, match no case, and never answer its callback.
     */
    private static final Set<String> RECOGNIZED_ACTIONS = new HashSet<String>();

    static {
        RECOGNIZED_ACTIONS.add(ACTION_ADD_FINGERPRINTS_TO_GALLERY);
        RECOGNIZED_ACTIONS.add(ACTION_REMOVE_FINGERPRINTS_FROM_GALLERY);
        RECOGNIZED_ACTIONS.add(ACTION_REMOVE_MATCHING_FINGERPRINTS_FROM_GALLERY);
        RECOGNIZED_ACTIONS.add(ACTION_CLEAR_GALLERY);
        RECOGNIZED_ACTIONS.add(ACTION_IDENTIFY);
        RECOGNIZED_ACTIONS.add(ACTION_VERIFY);
        RECOGNIZED_ACTIONS.add(ACTION_ENROLL);
        RECOGNIZED_ACTIONS.add(ACTION_GET_MINUTIAE_COUNT);
        RECOGNIZED_ACTIONS.add(ACTION_CALCULATE_NFIQ_SCORE);
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        try {
            if (RECOGNIZED_ACTIONS.contains(action)) {
                // Handlers run off the calling thread, so execute returns true before the handler
                // finishes and the callback is answered later from a pool thread.
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            switch (action) {
                                case ACTION_ADD_FINGERPRINTS_TO_GALLERY: {
                                    addFingerprintsToGallery(args, callbackContext);
                                    break;
                                }
                                case ACTION_REMOVE_FINGERPRINTS_FROM_GALLERY: {
                                    removeFingerprintsFromGallery(args, callbackContext);
                                    break;
                                }
                                case ACTION_REMOVE_MATCHING_FINGERPRINTS_FROM_GALLERY: {
                                    removeMatchingFingerprintsFromGallery(args, callbackContext);
                                    break;
                                }
                                case ACTION_CLEAR_GALLERY: {
                                    clearGallery(args, callbackContext);
                                    break;
                                }
                                case ACTION_IDENTIFY: {
                                    identify(args, callbackContext);
                                    break;
                                }
                                case ACTION_VERIFY: {
                                    verify(args, callbackContext);
                                    break;
                                }
                                case ACTION_ENROLL: {
                                    enroll(args, callbackContext);
                                    break;
                                }
                                case ACTION_GET_MINUTIAE_COUNT: {
                                    getMinutiaeCount(args, callbackContext);
                                    break;
                                }
                                case ACTION_CALCULATE_NFIQ_SCORE: {
                                    calculateNfiqScore(args, callbackContext);
                                    break;
                                }
                            }
                        }
                        catch (Exception e) {
                            // execute has already returned by now, so handler failures, including
                            // a JSONException from malformed args, can only be reported through
                            // the callback and are never thrown to Cordova.
                            CameraPreview.invokeErrorCallback(e, callbackContext);
                        }
                    }
                });
            } else {
                return false;
            }
            return true;
        }
        catch (Exception e)
        {
            // Only failures while scheduling the task land here. JSONException is rethrown to keep
            // the declared contract, while anything else is logged and reported, returning true so
            // JavaScript still gets an answer.
            if (e instanceof JSONException)
            {
                throw (JSONException)e;
            }

            Log.e(TAG, "Failed to execute action: " + action, e);
            CameraPreview.invokeErrorCallback(e, callbackContext);
            return true;
        }
    }

    // The native toolkit returns 1 on success.
    private void addFingerprintsToGallery(JSONArray args, CallbackContext callbackContext) throws Exception {
        // args[0] is a JSON array of ids, added one at a time. The loop stops at the first
        // response other than 1, so ids before it stay in the gallery and the callback gets an
        // error. An empty array succeeds without calling the toolkit.
        JSONArray fingerprintIds = args.getJSONArray(0);
        for(int i = 0; i < fingerprintIds.length(); i++) {
            String fingerprintId = fingerprintIds.getString(i);
            int response = fingerprintNativeToolkit.addFingerprintToGallery(fingerprintId);
            if (response != 1) {
                throw new Exception("Failed to add fingerprint to gallery. Response code: " + response);
            }
        }
        CameraPreview.invokeSuccessCallback(callbackContext);
    }

    private void removeFingerprintsFromGallery(JSONArray args, CallbackContext callbackContext) throws Exception {
        // Same loop as adding: ids are removed in order until one returns something other than 1,
        // so earlier removals are kept when a later one fails.
        JSONArray fingerprintIds = args.getJSONArray(0);
        for(int i = 0; i < fingerprintIds.length(); i++) {
            String fingerprintId = fingerprintIds.getString(i);
            int response = fingerprintNativeToolkit.removeFingerprintFromGallery(fingerprintId);
            if (response != 1) {
                throw new Exception("Failed to remove fingerprint from gallery. Response code: " + response);
            }
        }
        CameraPreview.invokeSuccessCallback(callbackContext);
    }

    private void removeMatchingFingerprintsFromGallery(JSONArray args, CallbackContext callbackContext) throws Exception {
        // Each id is passed on its own to the toolkit's matching-removal call, and a failure stops
        // the loop with earlier removals already done.
        JSONArray fingerprintIds = args.getJSONArray(0);
        for(int i = 0; i < fingerprintIds.length(); i++) {
            String fingerprintId = fingerprintIds.getString(i);
            int response = fingerprintNativeToolkit.removeMatchingFingerprintsFromGallery(fingerprintId);
            if (response != 1) {
                throw new Exception("Failed to remove matching fingerprints from gallery. Response code: " + response);
            }
        }
        CameraPreview.invokeSuccessCallback(callbackContext);
    }

    private void clearGallery(JSONArray args, CallbackContext callbackContext) throws Exception {
        // The args are not read; a single toolkit call empties the gallery, and only a response of
        // exactly 1 counts as success.
        int response = fingerprintNativeToolkit.clearGallery();
        if (response != 1) {
            throw new Exception("Failed to clear gallery. Response code: " + response);
        }
        CameraPreview.invokeSuccessCallback(callbackContext);
    }

    private void identify(JSONArray args, CallbackContext callbackContext) throws Exception {
        // args[0] is one image id. The toolkit returns the id of the gallery entry it matched,
        // which is sent as "fingerprint", and the elapsed milliseconds are logged at debug level.
        long start = System.currentTimeMillis();
        String imageId = args.getString(0);
        UsbFingerprintManager.FingerprintScanResult scanResult = UsbFingerprintManager.FingerprintScanResultPool.get().getFingerprintScanResult(imageId);
        byte[] fingerprintData = scanResult.getImageData();
        String matchedFingerprintId = fingerprintNativeToolkit.identify(fingerprintData);
        JSONObject out = new JSONObject();
        out.put("fingerprint", matchedFingerprintId);
        Log.d(TAG, "Identify android: " + (System.currentTimeMillis() - start));
        CameraPreview.invokeSuccessCallback(out, callbackContext);
    }

    private void verify(JSONArray args, CallbackContext callbackContext) throws Exception {
        // args[0] names the earlier image and args[1] the new one. Their byte arrays go to the
        // toolkit in that order, and the boolean it returns is sent as "matches".
        String imageId = args.getString(0);
        UsbFingerprintManager.FingerprintScanResult scanResult = UsbFingerprintManager.FingerprintScanResultPool.get().getFingerprintScanResult(imageId);
        byte[] oldFingerprintData = scanResult.getImageData();

        imageId = args.getString(1);
        scanResult = UsbFingerprintManager.FingerprintScanResultPool.get().getFingerprintScanResult(imageId);
        byte[] newFingerprintData = scanResult.getImageData();

        boolean matches = fingerprintNativeToolkit.verify(oldFingerprintData, newFingerprintData);
        JSONObject out = new JSONObject();
        out.put("matches", matches);
        CameraPreview.invokeSuccessCallback(out, callbackContext);
    }

    private void enroll(JSONArray args, CallbackContext callbackContext) throws Exception {
        String newFingerprintData;
        // The toolkit takes every image in one buffer plus a parallel length array so it can split
        // the buffer again. For example, ids whose images hold 1000 and 1200 bytes give a
        // 2200-byte buffer, lengths {1000, 1200} and a count of 2. Bytes and lengths are written
        // in the same order to keep each length aligned with its image.
        ByteArrayOutputStream bytesCollectorStream = new ByteArrayOutputStream();
        try {
            JSONArray fingerprintsToEnrole = args.getJSONArray(0);
            int[] fingerprintsLengths = new int[fingerprintsToEnrole.length()];
            for(int i = 0; i < fingerprintsToEnrole.length(); i++) {
                String imageId = fingerprintsToEnrole.getString(i);
                UsbFingerprintManager.FingerprintScanResult scanResult = UsbFingerprintManager.FingerprintScanResultPool.get().getFingerprintScanResult(imageId);
                byte[] currentFingerprintData = scanResult.getImageData();
                bytesCollectorStream.write(currentFingerprintData);
                fingerprintsLengths[i] = currentFingerprintData.length;
            }
            byte[] allFingerprintsContent = bytesCollectorStream.toByteArray();
            newFingerprintData = fingerprintNativeToolkit.enroll(allFingerprintsContent, fingerprintsLengths, fingerprintsToEnrole.length());
        }
        finally {
            try {
                bytesCollectorStream.close();
            } catch (Exception e) {
                Log.e(TAG, "Failed to close stream", e);
            }
        }
        // The string the toolkit returns from enrollment is sent to JavaScript as "fingerprint".
        JSONObject out = new JSONObject();
        out.put("fingerprint", newFingerprintData);
        CameraPreview.invokeSuccessCallback(out, callbackContext);
    }

    private void getMinutiaeCount(JSONArray args, CallbackContext callbackContext) throws Exception {
        String imageId = args.getString(0);
        UsbFingerprintManager.FingerprintScanResult scanResult = UsbFingerprintManager.FingerprintScanResultPool.get().getFingerprintScanResult(imageId);
        byte[] fingerprintData = scanResult.getImageData();
        int minutiaeCount = fingerprintNativeToolkit.getMinutiaeCount(fingerprintData);
        // Negative values are treated as toolkit error codes and sent as an error message, while
        // zero is a valid count and succeeds.
        if (minutiaeCount >= 0) {
            JSONObject out = new JSONObject();
            out.put("minutiaeCount", minutiaeCount);
            CameraPreview.invokeSuccessCallback(out, callbackContext);
        } else {
            CameraPreview.invokeErrorCallback("Failed to get minutiae count. Response code: " + minutiaeCount, callbackContext);
        }
    }

    private void calculateNfiqScore(JSONArray args, CallbackContext callbackContext) throws Exception {
        String imageId = args.getString(0);
        UsbFingerprintManager.FingerprintScanResult scanResult = UsbFingerprintManager.FingerprintScanResultPool.get().getFingerprintScanResult(imageId);
        byte[] fingerprintData = scanResult.getImageData();
        int nfiqScore = fingerprintNativeToolkit.calculateNfiqScore(fingerprintData);
        // As with the minutiae count, a negative value from calculateNfiqScore is reported as an
        // error code and zero or above is returned as "nfiqScore".
        if (nfiqScore >= 0) {
            JSONObject out = new JSONObject();
            out.put("nfiqScore", nfiqScore);
            CameraPreview.invokeSuccessCallback(out, callbackContext);
        } else {
            CameraPreview.invokeErrorCallback("Failed to calculate NFIQ score. Response code: " + nfiqScore, callbackContext);
        }
    }
}
