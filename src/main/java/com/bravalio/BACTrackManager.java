/*
 * Bridges Cordova JavaScript actions to the BACtrack breathalyzer SDK: execute maps each action
 * name to a private method, and that method runs its work on Cordova's thread pool. Listener
 * actions store a CallbackContext that stays open and later receives repeated results for
 * discovered testers, a lost tester or test progress. Every other action becomes the single
 * currentPluginCall, guarded by uniquePluginCallLock, and a newer action rejects the one still
 * pending. A call is answered either in its worker task or later from an SDK callback (connected,
 * disconnected, results, error, timeout). The SDK object is created lazily and then shared, and
 * discoveredDevices links the ids reported while scanning to devices for connectToTester.
 */
package com.bravalio;

import BACtrackAPI.API.BACtrackAPI;
import BACtrackAPI.API.BACtrackAPICallbacks;
import BACtrackAPI.Constants.BACTrackDeviceType;
import BACtrackAPI.Constants.BACtrackUnit;
import BACtrackAPI.Exceptions.BluetoothLENotSupportedException;
import BACtrackAPI.Exceptions.BluetoothNotEnabledException;
import BACtrackAPI.Exceptions.LocationServicesNotEnabledException;

import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * For the plugin's lifetime this holds one SDK instance, three listener callbacks and at most one
 * pending action.
 */
public class BACTrackManager extends CordovaPlugin {

    public static final String TAG = "BACtrackManager";

    /**
     * Passed to the BACtrackAPI constructor; the SDK answers through BACtrackAPIKeyAuthorized or
     * BACtrackAPIKeyDeclined, and both of those only log.
     */
    private static final String BAC_TRACK_API_KEY = "YOUR_BACTRACK_API_KEY";

    /**
     * These strings must match the action names the JavaScript side passes to exec, because
     * execute compares them with equals.
     */
    private static final String ACTION_SET_TESTER_DISCOVERED_LISTENER = "setTesterDiscoveredListener";
    private static final String ACTION_REMOVE_TESTER_DISCOVERED_LISTENER = "removeTesterDiscoveredListener";
    private static final String ACTION_SET_TESTER_LOST_LISTENER = "setTesterLostListener";
    private static final String ACTION_REMOVE_TESTER_LOST_LISTENER = "removeTesterLostListener";
    private static final String ACTION_START_TESTER_DISCOVERY = "startTesterDiscovery";
    private static final String ACTION_STOP_TESTER_DISCOVERY = "stopTesterDiscovery";
    private static final String ACTION_CONNECT_TO_TESTER = "connectToTester";
    private static final String ACTION_DISCONNECT_FROM_TESTER = "disconnectFromTester";
    private static final String ACTION_SET_TEST_PROGRESS_LISTENER = "setTestProgressListener";
    private static final String ACTION_REMOVE_TEST_PROGRESS_LISTENER = "removeTestProgressListener";
    private static final String ACTION_PERFORM_TEST = "performTest";

    /**
     * Error code attached to a BACTrackException when a test is requested without a connected
     * tester, or when the tester drops while it was not asked to disconnect.
     */
    private static final String ERROR_CODE_TESTER_NOT_CONNECTED = "testerNotConnected";

    /**
     * Listener actions stay outside the single-pending-call scheme: they register long-lived
     * callbacks, so they must neither cancel a pending scan, connect or test nor be cancelled by
     * one.
     */
    private static final Set<String> ACTIONS_TO_SKIP_UNIQUE_CALL_HANDLING_FOR = new HashSet<>();
    static {
        ACTIONS_TO_SKIP_UNIQUE_CALL_HANDLING_FOR.add(ACTION_SET_TESTER_DISCOVERED_LISTENER);
        ACTIONS_TO_SKIP_UNIQUE_CALL_HANDLING_FOR.add(ACTION_REMOVE_TESTER_DISCOVERED_LISTENER);
        ACTIONS_TO_SKIP_UNIQUE_CALL_HANDLING_FOR.add(ACTION_SET_TESTER_LOST_LISTENER);
        ACTIONS_TO_SKIP_UNIQUE_CALL_HANDLING_FOR.add(ACTION_REMOVE_TESTER_LOST_LISTENER);
        ACTIONS_TO_SKIP_UNIQUE_CALL_HANDLING_FOR.add(ACTION_SET_TEST_PROGRESS_LISTENER);
        ACTIONS_TO_SKIP_UNIQUE_CALL_HANDLING_FOR.add(ACTION_REMOVE_TEST_PROGRESS_LISTENER);
    }

    /**
     * Every read and write of currentPluginCall happens inside a synchronized block on this lock,
     * so the workers and SDK callbacks see one consistent pending call.
     */
    private final Object uniquePluginCallLock = new Object();
    /**
     * The one action still waiting for an answer, or null; resolve and reject both clear it, so
     * each call is settled at most once.
     */
    private PluginCall currentPluginCall;

    /**
     * Stays null until the first action that calls initializeBacTrackApi, and is reused after
     * that.
     */
    private BACtrackAPI bacTrackApi;

    /**
     * Non-null means JavaScript registered a listener; results go to it with keepCallback so its
     * callback can fire many times.
     */
    private CallbackContext testerDiscoveredCallback;
    private CallbackContext testerLostCallback;
    private CallbackContext testProgressCallback;
    /**
     * Keyed by Bluetooth address, the same string sent as "id" to the discovered listener, so
     * connectToTester can find the device from the id that JavaScript hands back; the SDK's found
     * callback fills it and stopTesterDiscovery clears it.
     */
    private final Map<String, BACtrackAPI.BACtrackDevice> discoveredDevices = new ConcurrentHashMap<>();

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // A non-listener action registers as the current call first and so rejects whatever was
        // pending. For example, a pending startTesterDiscovery is rejected with "Action
        // startTesterDiscovery cancelled by another action: connectToTester".
        try {
            if (
                !ACTIONS_TO_SKIP_UNIQUE_CALL_HANDLING_FOR.contains(action) &&
                !setCurrentPluginCall(new PluginCall(action, args, callbackContext))
            ) {
                return true;
            }

            // Each handler only schedules work on the thread pool and returns, so the JavaScript
            // callback is answered later through the stored context.
            if (ACTION_SET_TESTER_DISCOVERED_LISTENER.equals(action)) {
                setTesterDiscoveredListener(args, callbackContext);
            } else if (ACTION_REMOVE_TESTER_DISCOVERED_LISTENER.equals(action)) {
                removeTesterDiscoveredListener(args, callbackContext);
            } else if (ACTION_SET_TESTER_LOST_LISTENER.equals(action)) {
                setTesterLostListener(args, callbackContext);
            } else if (ACTION_REMOVE_TESTER_LOST_LISTENER.equals(action)) {
                removeTesterLostListener(args, callbackContext);
            } else if (ACTION_START_TESTER_DISCOVERY.equals(action)) {
                startTesterDiscovery(args);
            } else if (ACTION_STOP_TESTER_DISCOVERY.equals(action)) {
                stopTesterDiscovery(args);
            } else if (ACTION_CONNECT_TO_TESTER.equals(action)) {
                connectToTester(args);
            } else if (ACTION_DISCONNECT_FROM_TESTER.equals(action)) {
                disconnectFromTester(args);
            } else if (ACTION_SET_TEST_PROGRESS_LISTENER.equals(action)) {
                setTestProgressListener(args, callbackContext);
            } else if (ACTION_REMOVE_TEST_PROGRESS_LISTENER.equals(action)) {
                removeTestProgressListener(args, callbackContext);
            } else if (ACTION_PERFORM_TEST.equals(action)) {
                performTest(args);
            } else {
                // Returning false tells Cordova that the action name is not handled by this
                // plugin.
                return false;
            }

            return true;
        } catch (Exception error) {
            if (error instanceof JSONException) {
                throw (JSONException) error;
            }
            Log.e(TAG, "Failed to execute action: " + action, error);
            CameraPreview.invokeErrorCallback(error, callbackContext);
        }
        return true;
    }

    /**
     * Stores the context and sends no reply, so the callback stays open to carry each later
     * discovered tester.
     */
    private void setTesterDiscoveredListener(JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Set tester discovered listener");

                    // Replaces any earlier listener without answering it, so only the newest
                    // registration gets events.
                    testerDiscoveredCallback = callbackContext;
                } catch (Exception error) {
                    Log.e(TAG, "Failed to set tester discovered listener", error);
                    CameraPreview.invokeErrorCallback(error, callbackContext);
                }
            }
        });
    }

    /**
     * Answers only this remove call; the previously stored listener context gets no final result.
     */
    private void removeTesterDiscoveredListener(JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Remove tester discovered listener");

                    // Once this is null, notifyTesterDiscovered skips sending but the device is
                    // still added to discoveredDevices.
                    testerDiscoveredCallback = null;
                    CameraPreview.invokeSuccessCallback(callbackContext);
                } catch (Exception error) {
                    Log.e(TAG, "Failed to remove tester discovered listener", error);
                    CameraPreview.invokeErrorCallback(error, callbackContext);
                }
            }
        });
    }

    /**
     * Works like the discovered listener: the context is kept unanswered and fed by
     * notifyTesterLost.
     */
    private void setTesterLostListener(JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Set tester lost listener");

                    testerLostCallback = callbackContext;
                } catch (Exception error) {
                    Log.e(TAG, "Failed to set tester lost listener", error);
                    CameraPreview.invokeErrorCallback(error, callbackContext);
                }
            }
        });
    }

    /**
     * Clears the lost listener and answers this remove call; later unexpected disconnects then go
     * unreported apart from the rejected pending call.
     */
    private void removeTesterLostListener(JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Remove tester discovered listener");

                    testerLostCallback = null;
                    CameraPreview.invokeSuccessCallback(callbackContext);
                } catch (Exception error) {
                    Log.e(TAG, "Failed to remove tester lost listener", error);
                    CameraPreview.invokeErrorCallback(error, callbackContext);
                }
            }
        });
    }

    /**
     * Resolves as soon as the scan has been started. The devices it finds arrive through
     * BACtrackFoundBreathalyzer and the discovered listener, not through this call.
     */
    private void startTesterDiscovery(JSONArray args) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Start tester discovery");

                    initializeBacTrackApi();
                    bacTrackApi.startBreathalyzerScan(0L);
                    // A later action may have replaced this call; that one is not answered here
                    if (matchesCurrentPluginCall(ACTION_START_TESTER_DISCOVERY)) {
                        resolveCurrentPluginCall();
                    }
                } catch (Exception error) {
                    Log.e(TAG, "Failed to start tester discovery process", error);
                    // A failure, such as Bluetooth not enabled from initializeBacTrackApi, rejects
                    // the call pending at this moment and clears it.
                    rejectCurrentPluginCall(error);
                }
            }
        });
    }

    /**
     * Stops scanning and forgets every device found so far.
     */
    private void stopTesterDiscovery(JSONArray args) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Stop tester discovery");

                    initializeBacTrackApi();
                    bacTrackApi.stopScan();

                    // After this clear, connectToTester accepts only ids reported by a later scan.
                    discoveredDevices.clear();
                    if (matchesCurrentPluginCall(ACTION_STOP_TESTER_DISCOVERY)) {
                        resolveCurrentPluginCall();
                    }
                } catch (Exception error) {
                    Log.e(TAG, "Failed to stop tester discovery process", error);
                    rejectCurrentPluginCall(error);
                }
            }
        });
    }

    /**
     * Not answered on success: the call stays pending until BACtrackConnected resolves it, or
     * until a timeout, error or unexpected disconnect rejects it.
     */
    private void connectToTester(JSONArray args) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Connect to tester");

                    // A missing first argument makes getString throw a JSONException, which the
                    // catch below turns into a rejection.
                    String testerId = args.getString(0);
                    BACtrackAPI.BACtrackDevice device = discoveredDevices.get(testerId);
                    // An id that was never discovered, or was discarded by stopTesterDiscovery,
                    // fails here before the SDK is touched.
                    if (device == null) {
                        throw new IllegalArgumentException("No device with ID " + "'" + testerId + "'" + " found");
                    }

                    initializeBacTrackApi();
                    bacTrackApi.connectToDevice(device);
                } catch (Exception error) {
                    Log.e(TAG, "Failed to connect to tester", error);
                    rejectCurrentPluginCall(error);
                }
            }
        });
    }

    /**
     * When a tester is connected, this call is answered later by BACtrackDisconnected. Otherwise
     * it is resolved at once.
     */
    private void disconnectFromTester(JSONArray args) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Disconnect from tester");

                    initializeBacTrackApi();
                    // The isConnected check decides whether an SDK callback will answer this call
                    // or this task must answer it itself.
                    if (bacTrackApi.isConnected()) {
                        bacTrackApi.disconnect();
                    } else {
                        // client is not connected, nothing to do
                        if (matchesCurrentPluginCall(ACTION_DISCONNECT_FROM_TESTER)) {
                            resolveCurrentPluginCall();
                        }
                    }
                } catch (Exception error) {
                    Log.e(TAG, "Failed to connect to tester", error);
                    rejectCurrentPluginCall(error);
                }
            }
        });
    }

    /**
     * Keeps the context open; performTest and the SDK countdown, blow, analyzing and results
     * callbacks send progress to it.
     */
    private void setTestProgressListener(JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Set test progress listener");

                    testProgressCallback = callbackContext;
                } catch (Exception error) {
                    Log.e(TAG, "Failed to set test progress listener", error);
                    CameraPreview.invokeErrorCallback(error, callbackContext);
                }
            }
        });
    }

    /**
     * After removal, progress events are dropped, but performTest is still resolved with the
     * measured value.
     */
    private void removeTestProgressListener(JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Remove test progress listener");

                    testProgressCallback = null;
                    CameraPreview.invokeSuccessCallback(callbackContext);
                } catch (Exception error) {
                    Log.e(TAG, "Failed to remove test progress listener", error);
                    CameraPreview.invokeErrorCallback(error, callbackContext);
                }
            }
        });
    }

    /**
     * Starts a test only with a connected tester. The call stays pending until BACtrackResults
     * resolves it or an error, disconnect or newer action rejects it.
     */
    private void performTest(JSONArray args) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Perform test");

                    // The guard runs before initialization, so an SDK that was never created
                    // counts as not connected and fails with the testerNotConnected code.
                    if (bacTrackApi == null || !bacTrackApi.isConnected()) {
                        throw new BACTrackException("No connected tester", ERROR_CODE_TESTER_NOT_CONNECTED);
                    }

                    // Please note: progress of test is notified using test progress listener
                    notifyTestProgressListener(TestProgressStep.BEGIN);

                    // Past the guard above, bacTrackApi is already set, so this returns without
                    // creating anything.
                    initializeBacTrackApi();
                    bacTrackApi.startCountdown();
                } catch (Exception error) {
                    Log.e(TAG, "Failed to perform test", error);
                    rejectCurrentPluginCall(error);
                }
            }
        });
    }

    /**
     * Synchronized on the plugin so that concurrent pool tasks create only one SDK object. If the
     * constructor throws, bacTrackApi stays null and the next action tries again.
     */
    private synchronized void initializeBacTrackApi() throws Exception {
        if (bacTrackApi == null) {
            try {
                BACtrackAPICallbacks callbacks = new BACtrackAPICallbacks() {
                    @Override
                    public void BACtrackAPIKeyDeclined(String message) {
                        Log.e(TAG, "BACtrackAPIKeyDeclined: " + message);
                    }

                    @Override
                    public void BACtrackAPIKeyAuthorized() {
                        Log.d(TAG, "BACtrackAPIKeyAuthorized");
                    }

                    @Override
                    public void BACtrackConnected(BACTrackDeviceType bacTrackDeviceType) {
                        Log.d(TAG, "BACtrackConnected: " + bacTrackDeviceType);

                        // Resolves the pending call without checking its action; this is how a
                        // pending connectToTester gets its answer.
                        resolveCurrentPluginCall();
                    }

                    @Override
                    public void BACtrackDidConnect(String message) {
                        Log.d(TAG, "BACtrackDidConnect: " + message);
                    }

                    @Override
                    public void BACtrackDisconnected() {
                        Log.d(TAG, "BACtrackDisconnected");

                        // A disconnect is expected only while disconnectFromTester is pending
                        if (matchesCurrentPluginCall(ACTION_DISCONNECT_FROM_TESTER)) {
                            resolveCurrentPluginCall();
                        } else {
                            rejectCurrentPluginCall(new BACTrackException("BACtrackDisconnected callback invoked", ERROR_CODE_TESTER_NOT_CONNECTED));
                            notifyTesterLost();
                        }
                    }

                    @Override
                    public void BACtrackConnectionTimeout() {
                        Log.d(TAG, "BACtrackConnectionTimeout");

                        // Rejects whatever is pending, which ends a connectToTester that got no
                        // connection.
                        rejectCurrentPluginCall(new Exception("BACtrackConnectionTimeout callback invoked"));
                    }

                    @Override
                    public void BACtrackFoundBreathalyzer(BACtrackAPI.BACtrackDevice bacTrackDevice) {
                        Log.d(TAG, "BACtrackFoundBreathalyzer: " + testerToString(bacTrackDevice) + ", is connected: " + bacTrackApi.isConnected());

                        // A tester reported again overwrites its entry under the same address, and
                        // the listener is notified again on each report.
                        discoveredDevices.put(bacTrackDevice.device.getAddress(), bacTrackDevice);
                        notifyTesterDiscovered(bacTrackDevice);
                    }

                    @Override
                    public void BACtrackCountdown(int countdown) {
                        Log.d(TAG, "BACtrackCountdown: " + countdown);

                        try {
                            // Sends, for example, {"step":"countdown","countdown":3} for a
                            // countdown value of 3.
                            JSONObject progressInfo = new JSONObject();
                            progressInfo.put("step", TestProgressStep.COUNTDOWN.toPojoString());
                            progressInfo.put("countdown", countdown);

                            notifyTestProgressListener(progressInfo);
                        } catch (JSONException error) {
                            Log.e(TAG, "Error while notifying progress listener", error);
                        }
                    }

                    @Override
                    public void BACtrackStart() {
                        Log.d(TAG, "BACtrackStart");

                        // Both the start callback and each blow callback send the same "blow"
                        // step. The percentage is only logged and is not forwarded.
                        notifyTestProgressListener(TestProgressStep.BLOW);
                    }

                    @Override
                    public void BACtrackBlow(float percentageCompleted) {
                        Log.d(TAG, "BACtrackBlow: " + percentageCompleted);

                        notifyTestProgressListener(TestProgressStep.BLOW);
                    }

                    @Override
                    public void BACtrackAnalyzing() {
                        Log.d(TAG, "BACtrackAnalyzing");

                        // Sends the step string "analyzing".
                        notifyTestProgressListener(TestProgressStep.ALAZYZING);
                    }

                    @Override
                    public void BACtrackResults(float result) {
                        Log.d(TAG, "BACtrackResults: " + result);

                        // Results are accepted only while performTest is pending
                        if (matchesCurrentPluginCall(ACTION_PERFORM_TEST)) {
                            try {
                                JSONObject progressInfo = new JSONObject();
                                progressInfo.put("step", TestProgressStep.FINISHED.toPojoString());
                                progressInfo.put("measuredValue", result);
                                notifyTestProgressListener(progressInfo);

                                JSONObject performTestResult = new JSONObject();
                                performTestResult.put("measuredValue", result);
                                resolveCurrentPluginCall(performTestResult);
                            } catch (JSONException error) {
                                rejectCurrentPluginCall(error);
                            }
                        } else {
                            rejectCurrentPluginCall(new Exception("BACtrackResults callback invoked"));
                        }
                    }

                    @Override
                    public void BACtrackFirmwareVersion(String versionString) {
                        Log.d(TAG, "BACtrackFirmwareVersion: " + versionString);
                    }

                    @Override
                    public void BACtrackSerial(String serialNumber) {
                        Log.d(TAG, "BACtrackSerial: " + serialNumber);
                    }

                    @Override
                    public void BACtrackUseCount(int useCount) {
                        Log.d(TAG, "BACtrackUseCount: " + useCount);
                    }

                    @Override
                    public void BACtrackBatteryLevel(int percentage) {
                        Log.d(TAG, "BACtrackBatteryLevel: " + percentage);
                    }

                    @Override
                    public void BACtrackUnits(BACtrackUnit bacTrackUnit) {
                        Log.d(TAG, "BACtrackUnits: " + bacTrackUnit);
                    }

                    @Override
                    public void BACtrackBatteryVoltage(float voltage) {
                        Log.d(TAG, "BACtrackBatteryVoltage: " + voltage);
                    }

                    @Override
                    public void BACtrackError(int errorCode) {
                        Log.e(TAG, "BACTrack error: " + errorCode);

                        // Maps the SDK number to a string code for JavaScript; for example 2
                        // becomes "badBlowing" and any unlisted number becomes "unknownError".
                        BACTrackErrorType errorType = BACTrackErrorType.recognize(errorCode);
                        rejectCurrentPluginCall(new BACTrackException("BACtrackError callback invoked: " + errorCode, errorType.getStringCode()));
                    }
                };

                // The application context, the callbacks above and the key are handed to the SDK.
                // The logger then routes SDK messages to Logcat under this plugin's TAG.
                bacTrackApi = new BACtrackAPI(cordova.getContext(), callbacks, BAC_TRACK_API_KEY);
                bacTrackApi.setLogger(new BACtrackAPI.BACtrackLogger() {
                    @Override
                    public void logInfo(String msg) {
                        Log.i(TAG, msg);
                    }

                    @Override
                    public void logWarning(String msg) {
                        Log.w(TAG, msg);
                    }

                    @Override
                    public void logError(String msg) {
                        Log.e(TAG, msg);
                    }
                });
            } catch (BluetoothLENotSupportedException error) {
                throw new Exception("Bluetooth LE not supported", error);
            } catch (BluetoothNotEnabledException error) {
                throw new Exception("Bluetooth not enabled", error);
            } catch (LocationServicesNotEnabledException error) {
                throw new Exception("Location services not enabled", error);
            }
        }
    }

    /**
     * Tells the tester lost listener, kept open like the discovered listener, that the tester
     * dropped without being asked to disconnect.
     */
    private void notifyTesterLost() {
        // The OK result carries no payload; its arrival alone signals the loss, and keepCallback
        // lets the same listener hear later losses.
        if (testerLostCallback != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
            pluginResult.setKeepCallback(true);
            testerLostCallback.sendPluginResult(pluginResult);
        }
    }

    /**
     * Sends each discovered tester as JSON on the kept-open listener. JSON or send failures are
     * only logged, so the SDK callback that reported the tester returns normally.
     */
    private void notifyTesterDiscovered(BACtrackAPI.BACtrackDevice bacTrackDevice) {
        try {
            if (testerDiscoveredCallback != null) {
                JSONObject testerInfo = testerToJsonObject(bacTrackDevice);
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, testerInfo);
                pluginResult.setKeepCallback(true);

                Log.d(TAG, "Notify tester discovered: " + testerToString(bacTrackDevice));
                testerDiscoveredCallback.sendPluginResult(pluginResult);
            }
        } catch (Exception exception) {
            Log.e(TAG, "Error while notifying listener about discovered tester: " + testerToString(bacTrackDevice), exception);
        }
    }

    private JSONObject testerToJsonObject(BACtrackAPI.BACtrackDevice bacTrackDevice) throws JSONException {
        JSONObject testerInfo = new JSONObject();
        // The id is the Bluetooth address, which is the key in discoveredDevices, so it is the
        // value JavaScript must pass to connectToTester.
        testerInfo.put("id", bacTrackDevice.device.getAddress());
        testerInfo.put("rssi", bacTrackDevice.rssi);
        testerInfo.put("type", bacTrackDevice.type);

        // Reading a device name needs BLUETOOTH_CONNECT from Android 12 on, where it exists. Without
        // that grant the placeholder text is sent and getName is not called.
        testerInfo.put("name", "Insufficient permissions to display device name");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(cordova.getContext(), "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED) {
            testerInfo.put("name", bacTrackDevice.device.getName());
        }

        return testerInfo;
    }

    /**
     * Builds text for log lines only and applies the same name-permission rule as
     * testerToJsonObject.
     */
    private String testerToString(BACtrackAPI.BACtrackDevice bacTrackDevice) {
        String testerName = "Insufficient permissions to display device name";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(cordova.getContext(), "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED) {
            testerName = bacTrackDevice.device.getName();
        }
        return "BACtrackDevice [rssi: " + bacTrackDevice.rssi + ", type: " + bacTrackDevice.type + ", address: " + bacTrackDevice.device.getAddress() + ", name" + testerName + "]";
    }

    /**
     * Wraps a bare step as {"step": ...}; for example BLOW gives {"step":"blow"}. Failures are
     * logged and never reach the test call.
     */
    private void notifyTestProgressListener(TestProgressStep progressStep) {
        try {
            JSONObject progressInfo = new JSONObject();
            progressInfo.put("step", progressStep.toPojoString());

            notifyTestProgressListener(progressInfo);
        } catch (Exception exception) {
            Log.e(TAG, "Error while notifying test progress listener", exception);
        }
    }

    private void notifyTestProgressListener(JSONObject progressInfo) {
        // With no listener registered, progress is dropped silently.
        if (testProgressCallback != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, progressInfo);
            pluginResult.setKeepCallback(true);

            testProgressCallback.sendPluginResult(pluginResult);
        }
    }

    /**
     * Under the lock this rejects the previous call, then installs the new one.
     * rejectCurrentPluginCall takes the same lock again, which works because Java monitors are
     * reentrant. This method returns true on every path.
     */
    private boolean setCurrentPluginCall(PluginCall pluginCall) {
        synchronized (uniquePluginCallLock) {
            // a pending call is rejected in favour of the new one
            if (currentPluginCall != null) {
                rejectCurrentPluginCall(
                    new Exception(
                        "Action " + currentPluginCall.action + " cancelled by another action: " + pluginCall.action
                    )
                );
            }
            currentPluginCall = pluginCall;
            return true;
        }
    }

    private void resolveCurrentPluginCall() {
        resolveCurrentPluginCall(null);
    }

    /**
     * Null data sends a plain success, and an object is sent as the result. Clearing even when
     * nothing is pending makes a second settle a no-op.
     */
    private void resolveCurrentPluginCall(JSONObject resolveData) {
        synchronized (uniquePluginCallLock) {
            if (currentPluginCall != null) {
                currentPluginCall.resolve(resolveData);
            }
            currentPluginCall = null;
        }
    }

    /**
     * Like resolve, this clears the field afterward, so any callback that fires later finds no
     * call to answer.
     */
    private void rejectCurrentPluginCall(Exception error) {
        synchronized (uniquePluginCallLock) {
            if (currentPluginCall != null) {
                currentPluginCall.reject(error);
            }
            currentPluginCall = null;
        }
    }

    /**
     * Workers and SDK callbacks use this to answer only when the pending call is still of the
     * expected action, not one that has replaced it.
     */
    private boolean matchesCurrentPluginCall(String action) {
        synchronized (uniquePluginCallLock) {
            return currentPluginCall != null && currentPluginCall.action.equals(action);
        }
    }

    /**
     * toPojoString gives the value sent in the "step" field of progress objects.
     */
    private enum TestProgressStep {
        BEGIN {
            @Override
            public String toPojoString() {
                return "begin";
            }
        },
        COUNTDOWN {
            @Override
            public String toPojoString() {
                return "countdown";
            }
        },
        BLOW {
            @Override
            public String toPojoString() {
                return "blow";
            }
        },
        ALAZYZING {
            @Override
            public String toPojoString() {
                return "analyzing";
            }
        },
        FINISHED {
            @Override
            public String toPojoString() {
                return "finished";
            }
        };

        public abstract String toPojoString();
    }

    /**
     * Bundles an action name with the context to answer; resolve and reject each send exactly one
     * result through CameraPreview.
     */
    private class PluginCall {
        private final String action;
        private final JSONArray args;
        private final CallbackContext callbackContext;

        public PluginCall(String action, JSONArray args, CallbackContext callbackContext) {
            this.action = action;
            this.args = args;
            this.callbackContext = callbackContext;
        }

        public void resolve(JSONObject resolveData) {
            if (resolveData != null) {
                CameraPreview.invokeSuccessCallback(resolveData, callbackContext);
            } else {
                CameraPreview.invokeSuccessCallback(callbackContext);
            }
        }

        public void reject(Exception error) {
            CameraPreview.invokeErrorCallback(error, callbackContext);
        }
    }

    /**
     * Links the SDK's integer error codes 1 to 11 to string codes sent with rejections, with
     * UNKNOWN_ERROR (-1) as the fallback.
     */
    private enum BACTrackErrorType {
        NO_BLOW_DETECTED {
            @Override
            public String getStringCode() {
                return "noBlowDetected";
            }

            @Override
            public int getIntCode() {
                return 1;
            }
        },
        BAD_BLOWING {
            @Override
            public String getStringCode() {
                return "badBlowing";
            }

            @Override
            public int getIntCode() {
                return 2;
            }
        },
        OUTSIDE_OF_ALLOWED_TEMPERATURE {
            @Override
            public String getStringCode() {
                return "outsideOfAllowedTemperature";
            }

            @Override
            public int getIntCode() {
                return 3;
            }
        },
        LOW_BATTERY {
            @Override
            public String getStringCode() {
                return "lowBattery";
            }

            @Override
            public int getIntCode() {
                return 4;
            }
        },
        CALIBRATION_FAILED {
            @Override
            public String getStringCode() {
                return "calibrationFailed";
            }

            @Override
            public int getIntCode() {
                return 5;
            }
        },
        NOT_CALIBRATED {
            @Override
            public String getStringCode() {
                return "notCalibrated";
            }

            @Override
            public int getIntCode() {
                return 6;
            }
        },
        COMMUNICATION_ERROR {
            @Override
            public String getStringCode() {
                return "communicationError";
            }

            @Override
            public int getIntCode() {
                return 7;
            }
        },
        INFLOW_ERROR {
            @Override
            public String getStringCode() {
                return "inflowError";
            }

            @Override
            public int getIntCode() {
                return 8;
            }
        },
        SOLENOID_ERROR {
            @Override
            public String getStringCode() {
                return "solenoidError";
            }

            @Override
            public int getIntCode() {
                return 9;
            }
        },
        SENSOR_ERROR {
            @Override
            public String getStringCode() {
                return "sensorError";
            }

            @Override
            public int getIntCode() {
                return 10;
            }
        },
        MEASURABLE_LIMIT_EXCEEDED {
            @Override
            public String getStringCode() {
                return "measurableLimitExceeded";
            }

            @Override
            public int getIntCode() {
                return 11;
            }
        },
        UNKNOWN_ERROR {
            @Override
            public String getStringCode() {
                return "unknownError";
            }

            @Override
            public int getIntCode() {
                return -1;
            }
        };

        /**
         * Scans every constant in order; for example 7 gives COMMUNICATION_ERROR, while 42 matches
         * nothing and gives UNKNOWN_ERROR.
         */
        public static BACTrackErrorType recognize(int errorCode) {
            for (BACTrackErrorType errorType : values()) {
                if (errorType.getIntCode() == errorCode) {
                    return errorType;
                }
            }
            return UNKNOWN_ERROR;
        }

        public abstract String getStringCode();

        public abstract int getIntCode();
    }

    /**
     * Carries a string code that CameraPreview can read through HasCode.getCode; the one-argument
     * constructor leaves that code null.
     */
    private class BACTrackException extends Exception implements CameraPreview.HasCode {
        private final String code;

        public BACTrackException(String detailMessage) {
            this(detailMessage, null);
        }

        public BACTrackException(String detailMessage, String code) {
            super(detailMessage);
            this.code = code;
        }

        @Override
        public String getCode() {
            return code;
        }
    }
}
