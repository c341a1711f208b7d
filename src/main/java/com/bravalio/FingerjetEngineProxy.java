/*
 * Exposes a UareU fingerprint engine to a Cordova web layer. execute() accepts eleven named
 * actions and runs each on Cordova's thread pool, where a handler reads its JSON arguments and
 * answers through CameraPreview's success or error callbacks. Scan results are looked up by id in
 * UsbFingerprintManager's pool and turned into ISO 19794-2 2005 FMDs. Those FMDs feed one shared
 * in-memory FingerprintGallery, which is used for identification and duplicate checks. Each
 * enrollment runs on its own FingerjetEnroller thread, kept in activeEnrollers between the
 * enrollInit, enroll and enrollTeardown calls. Fingerprint ids are prefixed Base64 strings that
 * the static helpers convert to and from FMDs.
 */
package com.bravalio;

import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.Quality;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;
import com.fgtit.data.ConversionsEx;
import com.obnoto.fingerprint.FingerprintAttendanceIdType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges Cordova with the UareU fingerprint engine.
 * Runs in Cordova's thread pool, not in UI thread (slow responses are OK)
 */
public class FingerjetEngineProxy extends CordovaPlugin {

    private static final String TAG = "FingerjetEngineProxy";

    private static final String ACTION_ADD_FINGERPRINTS_TO_GALLERY = "addFingerprintsToGallery";
    private static final String ACTION_REMOVE_FINGERPRINTS_FROM_GALLERY = "removeFingerprintsFromGallery";
    private static final String ACTION_REMOVE_MATCHING_FINGERPRINTS_FROM_GALLERY = "removeMatchingFingerprintsFromGallery";
    private static final String ACTION_CLEAR_GALLERY = "clearGallery";
    private static final String ACTION_IDENTIFY = "identify";
    private static final String ACTION_VERIFY = "verify";
    private static final String ACTION_ENROLL_INIT = "enrollInit";
    private static final String ACTION_ENROLL = "enroll";
    private static final String ACTION_ENROLL_TEARDOWN = "enrollTeardown";
    private static final String ACTION_GET_MINUTIAE_COUNT = "getMinutiaeCount";
    private static final String ACTION_CALCULATE_NFIQ_SCORE = "calculateNfiqScore";

    /**
     * execute() checks this set before scheduling anything. It must hold the same names as the
     * switch cases: a name missing here makes execute return false, and a name here without a case
     * is scheduled but sends no callback.
     */
    private static final Set<String> RECOGNIZED_ACTIONS;
    static {
        RECOGNIZED_ACTIONS = new HashSet<>();
        RECOGNIZED_ACTIONS.add(ACTION_ADD_FINGERPRINTS_TO_GALLERY);
        RECOGNIZED_ACTIONS.add(ACTION_REMOVE_FINGERPRINTS_FROM_GALLERY);
        RECOGNIZED_ACTIONS.add(ACTION_REMOVE_MATCHING_FINGERPRINTS_FROM_GALLERY);
        RECOGNIZED_ACTIONS.add(ACTION_CLEAR_GALLERY);
        RECOGNIZED_ACTIONS.add(ACTION_IDENTIFY);
        RECOGNIZED_ACTIONS.add(ACTION_VERIFY);
        RECOGNIZED_ACTIONS.add(ACTION_ENROLL_INIT);
        RECOGNIZED_ACTIONS.add(ACTION_ENROLL);
        RECOGNIZED_ACTIONS.add(ACTION_ENROLL_TEARDOWN);
        RECOGNIZED_ACTIONS.add(ACTION_GET_MINUTIAE_COUNT);
        RECOGNIZED_ACTIONS.add(ACTION_CALCULATE_NFIQ_SCORE);
    }

    /**
     * One gallery per plugin instance, shared by all actions running at the same time. Its public
     * methods are synchronized, so updates and searches never interleave.
     */
    private final FingerprintGallery fingerprintGallery = new FingerprintGallery();
    /**
     * Maps each enroller's UUID to its running thread from enrollInit until enrollTeardown. The
     * map is synchronized, and the handlers also lock it explicitly around their get, put and
     * remove steps.
     */
    private final Map<String, FingerjetEnroller> activeEnrollers = Collections.synchronizedMap(new HashMap<String, FingerjetEnroller>());


    /*
     * NOTE: we support execution of each action in a parallel thread.
     * It may cause problems in some cases.
     * TODO: prove multi-threading is OK or, better, define custom thread allocation rules
     *
     * NOTE: returning `false` indicates there are no appropriate handler for the action
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        boolean result;
        try {
            // Only recognized actions are scheduled. The method returns before the handler runs,
            // so the answer reaches JS later through the callback context.
            if (RECOGNIZED_ACTIONS.contains(action)) {
                Log.d(TAG, "Execute action " + action);
                // Run all actions in a thread pool that is managed by Cordova
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            switch (action) {
                                case ACTION_ADD_FINGERPRINTS_TO_GALLERY:
                                    addFingerprintsToGallery(args, callbackContext);
                                    break;
                                case ACTION_REMOVE_FINGERPRINTS_FROM_GALLERY:
                                    removeFingerprintsFromGallery(args, callbackContext);
                                    break;
                                case ACTION_REMOVE_MATCHING_FINGERPRINTS_FROM_GALLERY:
                                    removeMatchingFingerprintsFromGallery(args, callbackContext);
                                    break;
                                case ACTION_CLEAR_GALLERY:
                                    clearGallery(args, callbackContext);
                                    break;
                                case ACTION_IDENTIFY:
                                    identify(args, callbackContext);
                                    break;
                                case ACTION_VERIFY:
                                    verify(args, callbackContext);
                                    break;
                                case ACTION_ENROLL_INIT:
                                    enrollInit(args, callbackContext);
                                    break;
                                case ACTION_ENROLL:
                                    enroll(args, callbackContext);
                                    break;
                                case ACTION_ENROLL_TEARDOWN:
                                    enrollTeardown(args, callbackContext);
                                    break;
                                case ACTION_GET_MINUTIAE_COUNT:
                                    getMinutiaeCount(args, callbackContext);
                                    break;
                                case ACTION_CALCULATE_NFIQ_SCORE:
                                    calculateNfiqScore(args, callbackContext);
                                    break;
                            }
                        } catch (Exception ex) {
                            // Any failure in a handler, including reading its JSON arguments, goes
                            // back to JS as an error callback instead of escaping into the thread
                            // pool.
                            CameraPreview.invokeErrorCallback(ex, callbackContext);
                        }
                    }
                });
                result = true;
            } else {
                result = false;
            }
        } catch (Exception ex) {
            // A JSONException is rethrown so that Cordova handles it itself. Other failures while
            // scheduling, such as the pool refusing the task, are reported through the callback.
            if (ex instanceof JSONException) {
                throw (JSONException)ex;
            }
            Log.e(TAG, "Failed to execute action: " + action, ex);
            CameraPreview.invokeErrorCallback(ex, callbackContext);
            // NOTE: we must return `true` in failure cases to avoid Cordova's 'action not found' error
            result = true;
        }
        return result;
    }

    private void addFingerprintsToGallery(JSONArray args, CallbackContext callbackContext) throws Exception {
        // args[0] is a JSON array of id strings. Only FINGERPRINT and FINGERPRINT_ISO ids are
        // added and other types are skipped. An id already present, or one that converts to null
        // without the toolkit, leaves the gallery unchanged without failing the call.
        JSONArray fingerprintsJson = args.getJSONArray(0);
        for (int i = 0; i < fingerprintsJson.length(); i++) {
            String fingerprintId = fingerprintsJson.getString(i);
            FingerprintAttendanceIdType fingerprintType = FingerprintAttendanceIdType.recognize(fingerprintId);
            if (FingerprintAttendanceIdType.FINGERPRINT == fingerprintType || FingerprintAttendanceIdType.FINGERPRINT_ISO == fingerprintType) {
                fingerprintGallery.addFingerprint(fingerprintId);
            }
        }
        CameraPreview.invokeSuccessCallback(callbackContext);
    }

    private void removeFingerprintsFromGallery(JSONArray args, CallbackContext callbackContext) throws Exception {
        // Removal uses exact string equality, so ids not in the gallery are ignored and the call
        // still succeeds.
        JSONArray fingerprintsJson = args.getJSONArray(0);
        for (int i = 0; i < fingerprintsJson.length(); i++) {
            String fingerprintId = fingerprintsJson.getString(i);
            fingerprintGallery.removeFingerprint(fingerprintId);
        }
        CameraPreview.invokeSuccessCallback(callbackContext);
    }

    private void removeMatchingFingerprintsFromGallery(JSONArray args, CallbackContext callbackContext) throws Exception {
        // Each id is turned into an FMD, and every gallery entry the engine scores within the
        // threshold is removed, whatever id string that entry was stored under. An unsupported id
        // type throws partway through the loop, and removals already done for earlier ids remain.
        JSONArray fingerprintsJson = args.getJSONArray(0);
        for (int i = 0; i < fingerprintsJson.length(); i++) {
            String fingerprintId = fingerprintsJson.getString(i);
            fingerprintGallery.removeMatchingFingerprints(fingerprintId);
        }
        CameraPreview.invokeSuccessCallback(callbackContext);
    }

    private void clearGallery(JSONArray args, CallbackContext callbackContext) throws Exception {
        // clear() reports whether there was anything to clear; the value is only logged.
        Log.d(TAG, "CLEAR GALLERY : " + fingerprintGallery.clear());
        CameraPreview.invokeSuccessCallback(callbackContext);
    }

    private void identify(JSONArray args, CallbackContext callbackContext) throws Exception {
        long startTime = System.currentTimeMillis();
        // args[0] is a scan result id. The "fingerprint" field is the gallery id of the best
        // match. When the gallery is empty or nothing is within the threshold it is null, and
        // org.json's put with a null value leaves the key out.
        String scanResultId = args.getString(0);
        Fmd fmd = fingerprintScanResultToFmd(scanResultId);
        String fingerprint = fingerprintGallery.identify(fmd);

        JSONObject result = new JSONObject();
        result.put("fingerprint", fingerprint);

        Log.d(TAG, "IDENTIFY '" + scanResultId + "' : in " + (System.currentTimeMillis() - startTime) + " found match");
        CameraPreview.invokeSuccessCallback(result, callbackContext);
    }

    private void verify(JSONArray args, CallbackContext callbackContext) throws Exception {
        Fmd fmd1 = fingerprintScanResultToFmd(args.getString(0));
        Fmd fmd2 = fingerprintScanResultToFmd(args.getString(1));
        // Compares view 0 of each FMD. A score at or below the gallery threshold counts as a
        // match, the same cut-off the gallery uses to identify prints.
        boolean matches = UareUGlobal.GetEngine().Compare(fmd1, 0, fmd2, 0) <= FingerprintGallery.FALSE_POSITIVE_IDENTIFICATION_TRESHOLD;

        JSONObject result = new JSONObject();
        result.put("matches", matches);

        CameraPreview.invokeSuccessCallback(result, callbackContext);
    }

    private void enrollInit(JSONArray args, CallbackContext callbackContext) throws Exception {
        // Each call starts a new thread under a random UUID. JS must pass that id to enroll and
        // finally to enrollTeardown, since only teardown removes it from activeEnrollers.
        FingerjetEnroller enroller = new FingerjetEnroller();
        synchronized (activeEnrollers) {
            activeEnrollers.put(enroller.getEnrollerId(), enroller);
        }
        enroller.start(); // NOTE: we do it after we put enroller to activeEnrollers map
        Log.d(TAG, "Crated and started new Enroller '" + enroller.getEnrollerId() + "'");

        JSONObject result = new JSONObject();
        result.put("enrollId", enroller.getEnrollerId());

        CameraPreview.invokeSuccessCallback(result, callbackContext);
    }

    private void enroll(JSONArray args, CallbackContext callbackContext) throws Exception {
        // args[0] is the id returned by enrollInit and args[1] a scan result id from the USB
        // manager's pool.
        String enrollerId = args.getString(0);
        String scanResultId = args.getString(1);
        if (enrollerId == null || scanResultId == null) {
            throw new Exception("Enroller id and scan result id cannot be NULL");
        }

        Log.d(TAG, "Searching for Enroller '" + enrollerId + "'");
        FingerjetEnroller enroller;
        synchronized (activeEnrollers) {
            enroller = activeEnrollers.get(enrollerId);
        }
        if (enroller == null) {
            throw new Exception("Enroller with id " + enrollerId + " was not found.");
        }

        Log.d(TAG, "About to submit scan result '" + scanResultId + "' to Enroller '" + enroller.getEnrollerId() + "'");
        // Blocks for up to about one second while the enroller thread works; see
        // FingerjetEnroller.enrollFingerprint.
        EnrollResult enrollResult = enroller.enrollFingerprint(scanResultId);
        Log.d(TAG, "Received enroll result from Enroller '" + enroller.getEnrollerId() + "'");

        JSONObject result = new JSONObject();
        if (enrollResult.isFinished()) {
            Fmd enrollFmd = enrollResult.getFmd();
            // The gallery first searches for a matching finger and refuses to add a duplicate,
            // which turns a finished enrollment into an error. The enroller stays registered until
            // teardown.
            boolean fingerprintAdded = fingerprintGallery.enrollFingerprint(enrollFmd);
            Log.d(TAG, "Enroller '" + enroller.getEnrollerId() + "' is finished. Added fingerprint to gallery: " + fingerprintAdded);
            if (!fingerprintAdded) {
                throw new Exception("Fingerprint is already enrolled");
            }

            // The returned id is the same FINGERPRINT_ISO string the gallery stored for this FMD,
            // so JS can later pass it to the add and remove actions.
            String enrolledFingerprintId = fmdToFingerprintId(enrollFmd);
            result.put("finished", true);
            result.put("fingerprint", enrolledFingerprintId);
            result.put("format", enrollFmd.getFormat().toString());
        } else {
            Log.d(TAG, "Enroller '" + enroller.getEnrollerId() + "' needs another scan");
            result.put("finished", false);
            result.put("requiresAnotherScan", true);
        }

        CameraPreview.invokeSuccessCallback(result, callbackContext);
    }

    private void enrollTeardown(JSONArray args, CallbackContext callbackContext) throws Exception {
        // Disposing interrupts the enroller's thread. An unknown id is only logged and the call
        // still succeeds, so tearing down twice does not fail.
        String enrollerId = args.getString(0);
        Log.d(TAG, "About to teardown Enroller '" + enrollerId + "'");
        if (enrollerId != null) {
            synchronized (activeEnrollers) {
                FingerjetEnroller enroller = activeEnrollers.get(enrollerId);
                if (enroller != null) {
                    enroller.dispose();
                    activeEnrollers.remove(enrollerId);
                    Log.d(TAG, "Enroller '" + enroller.getEnrollerId() + "' was disposed");
                } else {
                    Log.d(TAG, "Enroller could not be disposed: was not found");
                }
            }
        }

        CameraPreview.invokeSuccessCallback(callbackContext);
    }

    // Counts the minutiae in view 0 of the FMD made from the scan result given in args[0].
    private void getMinutiaeCount(JSONArray args, CallbackContext callbackContext) throws Exception {
        JSONObject result = new JSONObject();
        final int minutiaeCount = fingerprintScanResultToFmd(args.getString(0)).getViews()[0].getMinutiaCnt();
        result.put("minutiaeCount", minutiaeCount);

        CameraPreview.invokeSuccessCallback(result, callbackContext);
    }

    private void calculateNfiqScore(JSONArray args, CallbackContext callbackContext) throws Exception {
        long startTime = System.currentTimeMillis();
        String scanResultId = args.getString(0);
        // Works on the raw captured image, not on an FMD. The cast expects a Uru4500 scan result;
        // any other type raises ClassCastException, which is reported as an error callback.
        Uru4500FingerjetDriver.Uru4500ProprietaryScanResult scanResult = (Uru4500FingerjetDriver.Uru4500ProprietaryScanResult) UsbFingerprintManager.FingerprintScanResultPool.get().getFingerprintScanResult(Objects.requireNonNull(scanResultId));
        Objects.requireNonNull(scanResult, "No fingerprint scan result was found for scan id: " + scanResultId);
        Quality quality = UareUGlobal.GetQuality();
        Log.d(TAG, "NFIQ - scan result withdrawal '" + scanResultId + "' in " + (System.currentTimeMillis() - startTime));

        long nfiqStartTime = System.currentTimeMillis();
        // Computes the NIST NFIQ score of image view 0 and returns the integer unchanged.
        int nfiqScore = quality.NfiqFid(scanResult.getCaptureResult().image, 0, Quality.QualityAlgorithm.QUALITY_NFIQ_NIST);
        Log.d(TAG, "NFIQ - calculate '" + scanResultId + "' : " + nfiqScore + " in " + (System.currentTimeMillis() - nfiqStartTime));

        JSONObject result = new JSONObject();
        result.put("nfiqScore", nfiqScore);
        CameraPreview.invokeSuccessCallback(result, callbackContext);
    }


    /*
     * Static utility methods
     */


    /**
     * Converts Fingerprint ScanResult to ISO-2005 format FMD
     *
     * @see UareUGlobal#GetEngine()
     * @see Fmd
     */
    private static Fmd fingerprintScanResultToFmd(String scanResultId) throws Exception {
        // A null id fails at once with NullPointerException, and a scan result the pool does not
        // return fails with the message below. The FMD is built in ISO 19794-2 2005, the only
        // format the gallery and importer use here.
        Uru4500FingerjetDriver.Uru4500ProprietaryScanResult scanResult = (Uru4500FingerjetDriver.Uru4500ProprietaryScanResult) UsbFingerprintManager.FingerprintScanResultPool.get().getFingerprintScanResult(Objects.requireNonNull(scanResultId));
        Objects.requireNonNull(scanResult, "No fingerprint scan result was found for scan id: " + scanResultId);
        return UareUGlobal.GetEngine().CreateFmd(scanResult.getCaptureResult().image, Fmd.Format.ISO_19794_2_2005);
    }

    /**
     * Converts ISO-2005 format FMD to fingerprint id string
     */
    private static String fmdToFingerprintId(Fmd fmd) {
        Objects.requireNonNull(fmd);
        // fingerprintIdToFmd strips this prefix and Base64-decodes it back to the same FMD bytes.
        // Ids built here therefore work as gallery keys and round-trip.
        return FingerprintAttendanceIdType.FINGERPRINT_ISO.addPrefix(serializeToIsoHash(fmd));
    }

    /**
     * Serializes ISO-2005 format FMD to Base64 ISO hash (format of 'FINGERPRINT_ISO' fingerprint IDs)
     */
    private static String serializeToIsoHash(Fmd fmd) {
        Objects.requireNonNull(fmd);
        // NO_WRAP puts no line breaks in the output, so the same bytes always give the same
        // single-line string for id comparisons.
        return Base64.encodeToString(fmd.getData(), Base64.NO_WRAP);
    }

    /**
     * Deserializes {@link Fmd} object from fingerprint Id (this ID can be returned by {@link FingerjetEngineProxy#fmdToFingerprintId(Fmd)})
     *
     * @param fingerprintId can be any of supported fingerprint ID formats
     * @return <code>null</code> if the conversion toolkit is not available
     * @throws IllegalArgumentException    in case when the type of <code>fingerprintId</code>
     *                                     is not supported
     * @throws NullPointerException        when <code>fingerprintId</code> is <code>null</code>
     * @throws com.digitalpersona.uareu.UareUException if deserialization is not possible
     */
    private static Fmd fingerprintIdToFmd(String fingerprintId) throws IllegalArgumentException, UareUException {
        Objects.requireNonNull(fingerprintId);

        FingerprintAttendanceIdType idType = FingerprintAttendanceIdType.recognize(fingerprintId);
        // Only the two fingerprint id types can be decoded; any other recognized type throws
        // IllegalArgumentException.
        if (FingerprintAttendanceIdType.FINGERPRINT == idType || FingerprintAttendanceIdType.FINGERPRINT_ISO == idType) {
            String isoHash = idType.removePrefix(fingerprintId);
            // A plain FINGERPRINT id holds non-ISO template bytes in Base64 that need the
            // conversion toolkit. Without the toolkit the method returns null, which gallery
            // callers treat as "skip".
            if (FingerprintAttendanceIdType.FINGERPRINT == idType) {
                if (!ConversionsEx.isTOOLKIT_AVAILABLE()) {
                    return null;
                }
                byte[] rawBytes = Base64.decode(isoHash, Base64.NO_WRAP);
                // The converter's text output is then treated as an ISO hash, so whitespace is
                // removed before the Base64 decode in deserializeFromIsoHash.
                isoHash = ConversionsEx.getInstance().To_Iso19794_2005(rawBytes).replaceAll("\\s", "");
            }
            return deserializeFromIsoHash(isoHash);
        } else {
            throw new IllegalArgumentException("Unsupported fingerprint ID type: " + idType);
        }
    }

    /**
     * Deserializes ISO-2005 format FMD from Base64 ISO hash (format of 'FINGERPRINT_ISO' fingerprint IDs)
     */
    private static Fmd deserializeFromIsoHash(String isoHash) throws UareUException {
        Objects.requireNonNull(isoHash);
        byte[] rawBytes = Base64.decode(isoHash, Base64.NO_WRAP);
        // Source and target formats are the same, so the bytes are imported without any format
        // conversion.
        return UareUGlobal.GetImporter().ImportFmd(rawBytes, Fmd.Format.ISO_19794_2_2005, Fmd.Format.ISO_19794_2_2005);
    }


    /**
     * Utility class for keeping collection of fingerprints (and comparing them)
     */
    public static class FingerprintGallery {

        /**
         * Number of FMDs passed to each engine Identify call; identifyCandidates splits the
         * gallery into chunks of this size.
         */
        private static final int CANDIDATE_CHUNK_SIZE = 175;
        /**
         * Highest engine comparison score that still counts as a match, shared by identify,
         * removal of matches and verify. Lowering it makes all three stricter.
         */
        public static final int FALSE_POSITIVE_IDENTIFICATION_TRESHOLD = 21474;

        /**
         * Parallel lists: fingerprints.get(i) is the id of fmds.get(i). Every change below edits
         * both lists at the same index to keep them aligned, and duplicates are blocked by id
         * string only.
         */
        private final List<String> fingerprints = new ArrayList<>();
        private final List<Fmd> fmds = new ArrayList<>();

        /**
         * Returns false for an id already present or one whose FMD converts to null. Conversion
         * exceptions propagate to the caller.
         */
        public synchronized boolean addFingerprint(String fingerprintId) throws Exception {
            Objects.requireNonNull(fingerprintId);
            if (!fingerprints.contains(fingerprintId)) {
                Fmd fmd = fingerprintIdToFmd(fingerprintId);

                // NOTE: fmd can be null in case when Toolkit functionality is not available
                if (fmd != null) {
                    fmds.add(fmd);
                    fingerprints.add(fingerprintId);
                    return true;
                }
            }
            return false;
        }

        /**
         * The id is derived from the FMD bytes, so byte-identical templates are deduplicated by
         * string. A new scan of an already stored finger is caught only by enrollFingerprint's
         * identify check.
         */
        public synchronized boolean addFingerprint(Fmd fmd) {
            Objects.requireNonNull(fmd);
            String fingerprintId = fmdToFingerprintId(fmd);
            if (!fingerprints.contains(fingerprintId)) {
                fingerprints.add(fingerprintId);
                fmds.add(fmd);
                return true;
            }
            return false;
        }

        /**
         * indexOf finds the first equal id; because the add methods reject duplicates, there is at
         * most one.
         */
        public synchronized boolean removeFingerprint(String fingerprintId) {
            Objects.requireNonNull(fingerprintId);
            final int idx = fingerprints.indexOf(fingerprintId);
            if (idx >= 0) {
                fingerprints.remove(idx);
                fmds.remove(idx);
                return true;
            } else {
                return false;
            }
        }

        /**
         * Asks for as many candidates as the gallery holds, so every entry the engine scores
         * within the threshold comes back, not just the best one.
         */
        public synchronized boolean removeMatchingFingerprints(String fingerprintId) throws Exception {
            Objects.requireNonNull(fingerprintId);
            if (!fmds.isEmpty()) {
                Fmd fmd = fingerprintIdToFmd(fingerprintId);
                if (fmd != null) {
                    List<Integer> candidateIndeces = identifyCandidates(fmd, fmds.size());
                    // Remove from the highest index down so earlier removals don't shift later ones
                    List<Integer> sortedIndeces = new ArrayList<>(candidateIndeces);
                    Collections.sort(sortedIndeces, Collections.<Integer>reverseOrder());
                    for (Integer candidateIdx : sortedIndeces) {
                        // intValue() selects List.remove(int), which removes by position; passing
                        // the Integer would call remove(Object) and remove nothing.
                        fingerprints.remove(candidateIdx.intValue());
                        fmds.remove(candidateIdx.intValue());
                    }
                    return !candidateIndeces.isEmpty();
                }
            }
            return false;
        }

        /**
         * Returns true only if the gallery held entries before clearing.
         */
        public synchronized boolean clear() {
            boolean result = !fingerprints.isEmpty();
            fingerprints.clear();
            fmds.clear();
            return result;
        }

        /**
         * Identify and add run under one hold of the reentrant gallery lock, so no other thread
         * can add the same finger between the check and the add.
         */
        public synchronized boolean enrollFingerprint(Fmd fmd) throws Exception {
            if (identify(fmd) == null) {
                return addFingerprint(fmd);
            } else {
                return false;
            }
        }

        /**
         * Requests a single candidate. Returns the id at the winning index, or null if the gallery
         * is empty or nothing is within the threshold.
         */
        public synchronized String identify(Fmd fmd) throws Exception {
            Objects.requireNonNull(fmd);
            if (!fmds.isEmpty()) {
                List<Integer> candidateIndeces = identifyCandidates(fmd, 1);
                if (!candidateIndeces.isEmpty()) {
                    return fingerprints.get(candidateIndeces.get(0));
                }
            }
            return null;
        }

        /**
         * Reads fmds without locking it itself, so callers must hold the gallery lock; every
         * caller shown is synchronized. candidatesCount caps how many gallery indices come back,
         * best first as the engine ranks them.
         */
        private List<Integer> identifyCandidates(Fmd fmd, int candidatesCount) throws Exception {
            Engine engine = UareUGlobal.GetEngine();

            // NOTE: candidates from all chunks are collected first and then narrowed down by a second identification
            List<Pair<Fmd, Integer>> candidates = new ArrayList<>();
            // NOTE: the gallery is processed in chunks of CANDIDATE_CHUNK_SIZE fingerprints

            for (int chunkIdx = 0, chunksCount = (int) Math.ceil((double) fmds.size() / CANDIDATE_CHUNK_SIZE);
                 chunkIdx < chunksCount; chunkIdx++) {

                // Example: 400 FMDs give ceil(400 / 175) = 3 chunks covering indices 0-174,
                // 175-349 and 350-399, with toIdx cutting the last chunk off at 400.
                int fromIdx = chunkIdx * CANDIDATE_CHUNK_SIZE;
                int toIdx = Math.min(fmds.size(), fromIdx + CANDIDATE_CHUNK_SIZE);
                List<Fmd> chunkFmds = fmds.subList(fromIdx, toIdx);
                Fmd[] candidateFmds = chunkFmds.toArray(new Fmd[chunkFmds.size()]);
                // Each chunk returns no more than candidatesCount candidates and never more than
                // the chunk holds. Each candidate's fmd_index is relative to the chunk array.
                Engine.Candidate[] engineCandidates = engine.Identify(fmd, 0, candidateFmds, FALSE_POSITIVE_IDENTIFICATION_TRESHOLD, Math.min(candidatesCount, chunkFmds.size()));

                for (Engine.Candidate engineCandidate : engineCandidates) {
                    Fmd foundFmd = candidateFmds[engineCandidate.fmd_index];
                    // Shifts back to a gallery index: fmd_index 10 in chunk 2 (fromIdx 350)
                    // becomes gallery index 360.
                    int fmdIdx = engineCandidate.fmd_index + fromIdx;
                    candidates.add(new Pair<>(foundFmd, fmdIdx));
                }
            }

            List<Integer> result = Collections.emptyList();
            // A single candidate across all chunks needs no second ranking.
            if (candidates.size() == 1) {
                result = Collections.singletonList(candidates.get(0).second);
            } else if (candidates.size() > 1) {
                // With several chunk winners, one more Identify over only those FMDs ranks them
                // across chunks. For example, identify over 3 chunks can collect 3 candidates and
                // keeps the single best one.
                Fmd[] listOfFmds = new Fmd[candidates.size()];
                for (int i = 0; i < candidates.size(); i++) {
                    listOfFmds[i] = candidates.get(i).first;
                }
                Engine.Candidate[] engineCandidates = engine.Identify(fmd, 0, listOfFmds, FALSE_POSITIVE_IDENTIFICATION_TRESHOLD, Math.min(candidatesCount, candidates.size()));

                result = new ArrayList<>(candidatesCount);
                for (int i = 0; i < engineCandidates.length; i++) {
                    // fmd_index now indexes the candidates list, so the gallery index stored in
                    // each pair is used instead.
                    result.add(candidates.get(engineCandidates[i].fmd_index).second);
                }
            }
            return result;
        }

        /**
         * Extracts the Base64 ISO hash from a fingerprint ID
         */
        private String getFingerprintHash(String fingerprintId) throws IllegalArgumentException {
            FingerprintAttendanceIdType idType = FingerprintAttendanceIdType.recognize(fingerprintId);
            if (FingerprintAttendanceIdType.FINGERPRINT == idType || FingerprintAttendanceIdType.FINGERPRINT_ISO == idType) {
                String isoHash = idType.removePrefix(fingerprintId);
                if (FingerprintAttendanceIdType.FINGERPRINT == idType) {
                    byte[] rawBytes = Base64.decode(isoHash, Base64.NO_WRAP);
                    isoHash = ConversionsEx.getInstance().To_Iso19794_2005(rawBytes).replaceAll("\\s", "");
                }
                return isoHash;
            } else {
                throw new IllegalArgumentException("Unsupported fingerprint ID type: " + idType);
            }
        }

    }


    /*
     * NOTE: we create separate thread for enrollment because UareUGlobal.GetEngine().CreateEnrollmentFmd()
     * blocks until the enroll FMD is created.
     * So we launch our own thread and scan results are delivered to the engine through the EnrollmentCallback.
     */

    public static class FingerjetEnroller extends Thread {
        /**
         * Carries scan ids from enrollFingerprint callers to the engine callback on this thread.
         * The queue is unbounded, so offer never blocks.
         */
        private final LinkedBlockingQueue<String> scanResultQueue = new LinkedBlockingQueue<>();
        /**
         * Starts with no permits and gets one release when run() ends, with or without an error.
         * Acquiring it tells a caller that enrollFmd or enrollError is ready.
         */
        private final Semaphore completionSemaphore = new Semaphore(0);

        // set before completionSemaphore is incremented
        private Fmd enrollFmd;
        /**
         * Holds the scan callback's failure, or else the engine's, and is rethrown to the enroll
         * caller once the semaphore is released.
         */
        private Exception enrollError;

        /**
         * Set by dispose(). It is checked before and after the wait so calls on a torn-down
         * enroller fail.
         */
        private final AtomicBoolean disposed = new AtomicBoolean(false);
        private final String enrollerId;

        private FingerjetEnroller() {
            // A random UUID string, used as the key in activeEnrollers and returned to JS as
            // enrollId.
            this.enrollerId = UUID.randomUUID().toString();
        }

        public String getEnrollerId() {
            return enrollerId;
        }

        /**
         * Each call queues one scan and then waits for the enrollment to complete. A timeout does
         * not drop the scan, because the callback still takes it from the queue. It only means the
         * engine has not produced a result yet, so the caller is asked for another scan.
         */
        public EnrollResult enrollFingerprint(String scanResultId) throws Exception {
            checkIfNotDisposed();
            Log.d(TAG, "FingerjetEnroller '" + getEnrollerId() + "' submiting scan result '" + scanResultId + "' to queue");
            scanResultQueue.offer(scanResultId);
            // NOTE: wait at most 1 second for the enrollment thread; a timeout means another scan is required
            Log.d(TAG, "FingerjetEnroller '" + getEnrollerId() + "' waiting for main thread");
            // Example: while the engine needs more scans, the callback takes this one and then
            // blocks waiting for the next. tryAcquire therefore times out after one second, and
            // the call whose scan completes enrollment gets the permit.
            final boolean completionSemaphoreAcquired = completionSemaphore.tryAcquire(1, TimeUnit.SECONDS);
            Log.d(TAG, "FingerjetEnroller '" + getEnrollerId() + "' done waiting for main thread. Thread finished: " + completionSemaphoreAcquired);

            // Checked again because dispose() may have run during the wait.
            checkIfNotDisposed();
            // NOTE: completion of enrollmentThread is a signal that fmd is ready or error has been detected
            if (completionSemaphoreAcquired) {
                // The single permit is used up by this call, so only this caller receives the
                // finished FMD or the error.
                if (enrollError != null) {
                    throw enrollError;
                } else {
                    EnrollResult enrollResult = new EnrollResult();
                    enrollResult.setFinished(true);
                    enrollResult.setFmd(enrollFmd);
                    return enrollResult;
                }
            } else {
                // NOTE: unfinished enrollResult signalizes that another scan is required
                EnrollResult enrollResult = new EnrollResult();
                enrollResult.setFinished(false);
                enrollResult.setRequiresAnotherScan(true);
                return enrollResult;
            }
        }

        private void checkIfNotDisposed() throws Exception {
            if (disposed.get()) {
                throw new Exception("Enroller is alrady disposed");
            }
        }

        @Override
        public void run() {
            try {
                Log.d(TAG, "FingerjetEnroller '" + getEnrollerId() + "' starting thread");
                long startTime = System.currentTimeMillis();
                Engine engine = UareUGlobal.GetEngine();
                Log.d(TAG, "FingerjetEnroller '" + getEnrollerId() + "' main thread: got engine in " + (System.currentTimeMillis() - startTime));
                enrollFmd = engine.CreateEnrollmentFmd(Fmd.Format.ISO_19794_2_2005, new Engine.EnrollmentCallback() {
                    @Override
                    public Engine.PreEnrollmentFmd GetFmd(Fmd.Format format) {
                        try {
                            Log.d(TAG, "FingerjetEnroller '" + getEnrollerId() + "' callback: waiting for scan result");
                            // take() blocks until enrollFingerprint offers an id. dispose()
                            // interrupts the thread, which makes take() throw
                            // InterruptedException; the exception is caught below and stored.
                            String scanResultId = scanResultQueue.take();
                            Log.d(TAG, "FingerjetEnroller '" + getEnrollerId() + "' callback: received scan result '" + scanResultId + "'");
                            Engine.PreEnrollmentFmd result = new Engine.PreEnrollmentFmd();

                            long fmdStartTime = System.currentTimeMillis();
                            result.fmd = fingerprintScanResultToFmd(scanResultId);
                            // View 0 of the new FMD is offered to the engine, the same view that
                            // verify and identify compare.
                            result.view_index = 0;
                            Log.d(TAG, "FingerjetEnroller '" + getEnrollerId() + "' callback: crated FMD from scan result '" + scanResultId + "' in " + (System.currentTimeMillis() - fmdStartTime));
                            return result;
                        } catch (Exception ex) {
                            Log.e(TAG, "Error while generating enrollment FMD", ex);
                            // Stored here because GetFmd declares no checked exceptions, so the
                            // failure cannot be thrown from the callback.
                            enrollError = ex;
                            return null;
                        }
                    }
                });
                Log.d(TAG, "FingerjetEnroller '" + getEnrollerId() + "' main thread: received enroll FMD");
                // A null result without an exception is turned into an error, so a caller never
                // gets a finished result with a null FMD.
                if (enrollFmd == null) {
                    throw new Exception("NULL enroll FMD");
                }
            } catch (Exception e) {
                // NOTE: the error is reported to the caller once completionSemaphore is released;
                // interruptions are not logged as enroll errors
                if (!(e instanceof InterruptedException)) {
                    Log.e(TAG, "Error while enrolling fingerprint", e);
                }
                // An error of the scan callback is the cause, so it is kept over the engine's.
                if (enrollError == null) {
                    enrollError = e;
                }
            }
            Log.d(TAG, "FingerjetEnroller '" + getEnrollerId() + "' main thread: releasing semaphore");
            // Released on every path, including errors and interruption, so a pending or later
            // enrollFingerprint call finds the permit instead of timing out.
            completionSemaphore.release();
        }

        /**
         * Marks the enroller disposed and interrupts the thread. Removing the enroller from the
         * active map is left to the caller.
         */
        public void dispose() {
            // The flag is set before the interrupt, so an enrollFingerprint call returning from
            // its wait sees it and throws. The interrupt unblocks the callback's wait on the
            // queue.
            disposed.set(true);
            Log.d(TAG, "FingerjetEnroller '" + getEnrollerId() + "' about to interrupt main thread");
            interrupt();
            Log.d(TAG, "FingerjetEnroller '" + getEnrollerId() + "' main thread interrupted");
        }
    }

    /**
     * Value returned by FingerjetEnroller.enrollFingerprint. It is either finished with an FMD, or
     * unfinished with requiresAnotherScan set to true; enrollFingerprint produces no other
     * combination.
     */
    public static class EnrollResult {
        private boolean finished;
        private boolean requiresAnotherScan;
        private Fmd fmd;

        public boolean isFinished() {
            return finished;
        }

        public void setFinished(boolean finished) {
            this.finished = finished;
        }

        public boolean isRequiresAnotherScan() {
            return requiresAnotherScan;
        }

        public void setRequiresAnotherScan(boolean requiresAnotherScan) {
            this.requiresAnotherScan = requiresAnotherScan;
        }

        public Fmd getFmd() {
            return fmd;
        }

        public void setFmd(Fmd fmd) {
            this.fmd = fmd;
        }
    }


}
