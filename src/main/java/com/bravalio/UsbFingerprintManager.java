/*
 * Bridges JavaScript calls to USB fingerprint readers on Android as a Cordova plugin.
 * pluginInitialize registers an attach/detach receiver and a USB permission receiver, and starts
 * cleanup of the shared scan-result pool. Attach and detach broadcasts are filtered through
 * FingerprintReaderType.recognize: attached readers are reported once permission is held, and
 * detached ones have their driver disposed. execute hands most actions to Cordova's thread pool,
 * where work for one device id runs inside accessExclusively and reads or writes activeDrivers,
 * driverDisposeCallbacks and driverCreationRequests. A createDriver call goes through
 * DriverCreationRequest: submit either approves at once or asks for permission, and the permission
 * receiver later approves or refuses the stored request.
 */
package com.bravalio;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript reaches this class only through execute and the two listener callbacks. Android
 * reaches it through the two broadcast receivers, which run on the main thread.
 */
@SuppressWarnings("WeakerAccess")
public class UsbFingerprintManager extends CordovaPlugin {

    public static final String TAG = "UsbFingerprintManager";

    /**
     * These strings are matched against the action argument of execute. Any other value makes
     * execute return false.
     */
    private static final String ACTION_GET_USB_DEVICES = "getUsbDevices";
    private static final String ACTION_SET_DEVICE_ATTACHED_LISTENER = "setDeviceAttachedListener";
    private static final String ACTION_SET_DEVICE_DETACHED_LISTENER = "setDeviceDetachedListener";
    private static final String ACTION_CREATE_DRIVER = "createDriver";
    private static final String ACTION_REGISTER_DRIVER_DISPOSED_CALLBACK = "registerDriverDisposedCallback";
    private static final String ACTION_DISPOSE_DRIVER = "disposeDriver";
    private static final String ACTION_EXECUTE_DRIVER_ACTION = "executeDriverAction";

    /**
     * This is the broadcast action of both permission PendingIntents. It is also the only action
     * that deviceUsbPermissionReceiver's filter accepts.
     */
    private static final String ACTION_USB_PERMISSION = "example.timeclock.android.ui.USB_PERMISSION";

    /**
     * These keys are stamped on every permission intent. The receiver drops a broadcast unless the
     * origin equals this class's name, and it uses the context value to pick its branch.
     */
    private static final String USB_PERMISSION_REQUEST_ORIGIN = "usbPermissionRequestOrigin";
    private static final String USB_PERMISSION_REQUEST_CONTEXT = "usbPermissionRequestContext";
    /**
     * Each request path writes its own context value, so one receiver can tell an attach-time
     * request from a createDriver request.
     */
    private static final String REQUEST_CONTEXT_CREATE_DRIVER = "createDriver";
    private static final String REQUEST_CONTEXT_DEVICE_CONNECTED = "usbDeviceConnected";

    /**
     * These hold the latest listener contexts set from JavaScript. A new set call replaces the old
     * context without answering it. While a context is null, its notifications are skipped.
     */
    private CallbackContext deviceAttachedCallbackContext;
    private CallbackContext deviceDetachedCallbackContext;

    /**
     * Devices that FingerprintReaderType.recognize rejects are ignored on both the attach and the
     * detach path.
     */
    private final BroadcastReceiver deviceAttachedDetachedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                Log.d(TAG, "Device attached: " + usbDeviceToString(usbDevice));
                onUsbDeviceAttached(usbDevice);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                Log.d(TAG, "Device detached: " + usbDeviceToString(usbDevice));
                onUsbDeviceDetached(usbDevice);
            }
        }

        // Attach only reports the device; it never creates a driver. If permission is already
        // held, the listener hears at once. Otherwise the listener hears only after the permission
        // receiver's usbDeviceConnected branch sees a grant, and a refusal just logs.
        private void onUsbDeviceAttached(final UsbDevice usbDevice) {
            FingerprintReaderType readerType = FingerprintReaderType.recognize(usbDevice);
            if (readerType == null) {
                return;
            } else {
                UsbManager usbManager = (UsbManager) cordova.getActivity().getSystemService(Context.USB_SERVICE);
                if (!usbManager.hasPermission(usbDevice)) {
                    Log.d(TAG, "Permission REQUESTED [" + REQUEST_CONTEXT_DEVICE_CONNECTED + "] for: " + usbDeviceToString(usbDevice));
                    Intent permissionsIntent = new Intent(ACTION_USB_PERMISSION);
                    permissionsIntent.putExtra(USB_PERMISSION_REQUEST_ORIGIN, UsbFingerprintManager.class.getName());
                    permissionsIntent.putExtra(USB_PERMISSION_REQUEST_CONTEXT, REQUEST_CONTEXT_DEVICE_CONNECTED);
                    // Limiting the broadcast to this package lets the not-exported permission
                    // receiver get it.
                    permissionsIntent.setPackage(cordova.getActivity().getPackageName());
                    // Extras are not part of intent matching, so with FLAG_UPDATE_CURRENT requests of
                    // one request code share a PendingIntent. Request code 1 keeps this one apart
                    // from createDriver's (0), so neither overwrites the other's context extra.
                    usbManager.requestPermission(
                        usbDevice,
                        PendingIntent.getBroadcast(cordova.getActivity().getApplication(), 1, permissionsIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                    );
                } else {
                    notifyUsbDeviceAttached(usbDevice);
                }
            }
        }

        // Detach runs disposeDevice under the device's lock, which removes any driver, answers a
        // registered dispose callback and refuses a waiting creation request. Any exception,
        // including a teardown error that disposeDevice rethrows, ends up only in the log here.
        private void onUsbDeviceDetached(final UsbDevice usbDevice) {
            try {
                FingerprintReaderType readerType = FingerprintReaderType.recognize(usbDevice);
                if (readerType == null) {
                    return;
                } else {
                    // The device id, written as a decimal string, keys every per-device map and
                    // lock, the same form JavaScript passes as args[0]. For example, id 1002
                    // becomes "1002".
                    final String deviceId = String.valueOf(usbDevice.getDeviceId());
                    try {
                        accessExclusively(deviceId, new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                disposeDevice(deviceId);
                                return null;
                            }
                        });
                    } finally {
                        // The listener is notified even when no driver existed for the device, or
                        // its teardown failed.
                        notifyUsbDeviceDetached(usbDevice);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error while disposing USB device: " + usbDeviceToString(usbDevice), e);
            }
        }
    };

    /**
     * This receiver handles the answers to both permission paths. Broadcasts with another action,
     * or with an origin other than this class's name, are logged and ignored.
     */
    private final BroadcastReceiver deviceUsbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (!ACTION_USB_PERMISSION.equals(action)) {
                    Log.w(TAG, "Invoked DeviceUsbPermissionReceiver with unknown action: " + action);
                } else {
                    String requestOrigin = intent.getStringExtra(USB_PERMISSION_REQUEST_ORIGIN);
                    if (!UsbFingerprintManager.class.getName().equals(requestOrigin)) {
                        Log.w(TAG, "Invoked DeviceUsbPermissionReceiver with wrong origin: " + requestOrigin);
                    } else {
                        final UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        String requestContext = intent.getStringExtra(USB_PERMISSION_REQUEST_CONTEXT);
                        // A switch on a null String throws NullPointerException, so a broadcast
                        // without a context extra lands in the outer catch and is only logged.
                        switch (requestContext) {
                            case REQUEST_CONTEXT_DEVICE_CONNECTED:
                                // On this path a grant only notifies the attach listener; no
                                // driver is created.
                                if (isUsbPermissionGranted(intent, usbDevice)) {
                                    Log.d(TAG, "Permission GRANTED for: " + usbDeviceToString(usbDevice));
                                    notifyUsbDeviceAttached(usbDevice);
                                } else {
                                    Log.w(TAG, "Permission REJECTED for: " + usbDeviceToString(usbDevice));
                                }
                                break;
                            // Taking the device lock here makes this branch wait until
                            // requestPermission, which holds the same lock, has stored the
                            // request. Because remove takes the request out, a repeated broadcast
                            // for the same device finds nothing and sends no second reply.
                            case REQUEST_CONTEXT_CREATE_DRIVER:
                                final String deviceId = String.valueOf(usbDevice.getDeviceId());
                                accessExclusively(deviceId, new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        DriverCreationRequest request = driverCreationRequests.remove(deviceId);
                                        if (request != null) {
                                            if (isUsbPermissionGranted(intent, usbDevice)) {
                                                Log.d(TAG, "Permission GRANTED for: " + usbDeviceToString(usbDevice));
                                                request.approve();
                                            } else {
                                                request.refuse("Permission to use USB device was NOT granted");
                                            }
                                        }
                                        return null;
                                    }
                                });
                                break;
                            default:
                                Log.w(TAG, "Unknown request cotext: " + requestContext);
                        }
                    }
                }
            } catch (Exception e) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                Log.e(TAG, "Error while activating USB device: " + usbDeviceToString(device), e);
            }
        }
    };

    /**
     * Both the grant flag in the broadcast and UsbManager.hasPermission must agree. A null device,
     * or a missing flag (read as false), counts as refused.
     */
    private boolean isUsbPermissionGranted(Intent intent, UsbDevice usbDevice) {
        if (usbDevice == null || !intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            return false;
        }
        UsbManager usbManager = (UsbManager) cordova.getActivity().getSystemService(Context.USB_SERVICE);
        return usbManager.hasPermission(usbDevice);
    }

    /**
     * This map holds one monitor per device id. getLock creates each one on first use, and no code
     * here removes them. The ConcurrentHashMap lets getLock do its first lookup without holding
     * the map's monitor.
     */
    private final Map<String, Object> driverAccessLocks = new ConcurrentHashMap<>();

    /**
     * approve adds drivers here and disposeDevice removes them. Every read and write shown happens
     * inside accessExclusively for the id concerned.
     */
    private final Map<String, UsbFingerprintDriver> activeDrivers = new HashMap<>();

    /**
     * Each device id has at most one dispose callback. disposeDevice answers it with success and
     * removes it.
     */
    private final Map<String, CallbackContext> driverDisposeCallbacks = new HashMap<>();

    /**
     * These requests wait for a permission broadcast, with at most one per device id. Each leaves
     * the map through the permission receiver, a newer request for the same id, or disposeDevice.
     */
    private final Map<String, DriverCreationRequest> driverCreationRequests = new HashMap<>();

    /**
     * One instance carries a single createDriver call until it is answered. submit answers it
     * directly, or the answer comes later from the permission receiver, a replacing request or
     * disposeDevice.
     */
    private class DriverCreationRequest {

        private final String deviceId;

        /**
         * This is null when args[1] is missing or unknown. createUsbFingerprintDriver then takes
         * its non-FINGERJET branch.
         */
        private final FingerprintEngineType engineType;

        private final CallbackContext callbackContext;

        public DriverCreationRequest(String deviceId, FingerprintEngineType engineType, CallbackContext callbackContext) {
            this.deviceId = deviceId;
            this.engineType = engineType;
            this.callbackContext = callbackContext;
        }

        /**
         * This runs under the device lock held by createDriver. A non-numeric id
         * (NumberFormatException), a device that is not connected, or a device that is not a known
         * reader all become an error reply. Otherwise it approves at once if permission is held,
         * or asks for permission and leaves the reply to the permission receiver.
         */
        public void submit() {
            try {
                UsbDevice usbDevice = findUsbDevice(Integer.parseInt(deviceId));
                if (FingerprintReaderType.recognize(usbDevice) == null) {
                    throw new Exception("USB device " + usbDeviceToString(usbDevice) + " not recognized as fingerprint reader");
                } else {
                    UsbManager usbManager = (UsbManager) cordova.getActivity().getSystemService(Context.USB_SERVICE);
                    if (usbManager.hasPermission(usbDevice)) {
                        approve();
                    } else {
                        requestPermission(usbDevice, usbManager);
                    }
                }
            } catch (Exception e) {
                CameraPreview.invokeErrorCallback("Failed to create device driver", e, callbackContext);
            }
        }

        /**
         * This runs with the device lock held, called from submit or from the permission receiver.
         * It rejects a second driver for an id that already has one. It looks the device up again,
         * so a reader unplugged while permission was pending gives an error instead of a driver.
         */
        public void approve() {
            try {
                if (activeDrivers.containsKey(deviceId)) {
                    throw new IllegalStateException("Driver already exists for device " + deviceId);
                } else {
                    UsbDevice usbDevice = findUsbDevice(Integer.parseInt(deviceId));
                    UsbFingerprintDriver driver =
                        FingerprintReaderType.recognize(usbDevice).createUsbFingerprintDriver(usbDevice,
                            engineType, cordova.getActivity().getApplicationContext());
                    // The driver is registered before the OK reply, so actions that JavaScript
                    // sends after the reply can find it.
                    activeDrivers.put(deviceId, driver);

                    Log.d(TAG, "Driver CREATED for: " + usbDeviceToString(usbDevice));

                    PluginResult result;
                    try {
                        result = new PluginResult(PluginResult.Status.OK);
                    } catch (Exception e) {
                        result = new PluginResult(
                            PluginResult.Status.ERROR,
                            "Error while creating plugin result: " + e.toString()
                        );
                    }
                    callbackContext.sendPluginResult(result);
                }
            } catch (Exception e) {
                CameraPreview.invokeErrorCallback("Failed to create device driver", e, callbackContext);
            }
        }

        /**
         * Android answers later with an ACTION_USB_PERMISSION broadcast, which
         * deviceUsbPermissionReceiver handles in its createDriver branch.
         */
        private void requestPermission(UsbDevice usbDevice, UsbManager usbManager) {
            Intent permissionsIntent = new Intent(ACTION_USB_PERMISSION);
            permissionsIntent.putExtra(USB_PERMISSION_REQUEST_ORIGIN, UsbFingerprintManager.class.getName());
            permissionsIntent.putExtra(USB_PERMISSION_REQUEST_CONTEXT, REQUEST_CONTEXT_CREATE_DRIVER);
            permissionsIntent.setPackage(cordova.getActivity().getPackageName());
            // Request code 0, apart from the attach path's 1, so an attach cannot overwrite the
            // context extra of this request.
            usbManager.requestPermission(
                usbDevice,
                PendingIntent.getBroadcast(cordova.getActivity().getApplication(), 0, permissionsIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            );
            // The request is stored only after asking for permission, and this runs under the
            // device lock. The receiver takes that same lock before looking up the request, so it
            // waits until the request is stored. Only one pending request per device id is kept;
            // an earlier one is replaced and answered with an error.
            DriverCreationRequest replaced = driverCreationRequests.put(deviceId, this);
            if (replaced != null) {
                replaced.refuse("Driver creation request replaced");
            }

            Log.d(TAG, "Permission REQUESTED [" + REQUEST_CONTEXT_CREATE_DRIVER + "] for: " + usbDeviceToString(usbDevice));
        }

        /**
         * This only sends the error reply. Every caller shown has already removed or replaced the
         * map entry before calling it.
         */
        public void refuse(String reason) {
            CameraPreview.invokeErrorCallback(reason, callbackContext);
        }
    }

    /**
     * This registers both receivers and starts pool cleanup; onDestroy undoes all three.
     */
    @Override
    public void pluginInitialize() {
        super.pluginInitialize();
        Log.d(TAG, "Initialize");
        Log.d(TAG, "Registering broadcast receivers");
        IntentFilter deviceFilter = new IntentFilter();
        deviceFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        deviceFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From API 33 the exported flag is passed explicitly. The attach/detach receiver is
        // exported. The permission receiver is not, on any API level, because its broadcast comes
        // from this app's own PendingIntent; below API 33 ContextCompat guards it with the
        // signature permission <package>.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION of the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            cordova.getActivity().registerReceiver(deviceAttachedDetachedReceiver, deviceFilter, Context.RECEIVER_EXPORTED);
        } else {
            cordova.getActivity().registerReceiver(deviceAttachedDetachedReceiver, deviceFilter);
        }
        ContextCompat.registerReceiver(cordova.getActivity(), deviceUsbPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION), ContextCompat.RECEIVER_NOT_EXPORTED);
        // The pool is a process-wide singleton. If its cleanup thread is already running, this
        // call does nothing.
        FingerprintScanResultPool.get().startPeriodicExpiredResultsRemoval();
    }

    /**
     * The device goes out as JSON with keepCallback set, so the same JavaScript listener stays
     * open for later events. Failures here are logged and not rethrown to the receiver.
     */
    private void notifyUsbDeviceAttached(UsbDevice usbDevice) {
        try {
            if (deviceAttachedCallbackContext != null) {
                JSONObject jsonDevice = usbDeviceToJsonObject(usbDevice);
                PluginResult result = new PluginResult(PluginResult.Status.OK, jsonDevice);
                result.setKeepCallback(true);
                Log.d(TAG, "Notify USB device attached: " + usbDeviceToString(usbDevice));
                deviceAttachedCallbackContext.sendPluginResult(result);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while notifying listener about connected USB device: " + usbDeviceToString(usbDevice), e);
        }
    }

    /**
     * This mirrors notifyUsbDeviceAttached for the detach listener. It is also reached when
     * disposing the device failed.
     */
    private void notifyUsbDeviceDetached(UsbDevice usbDevice) {
        try {
            if (deviceDetachedCallbackContext != null) {
                JSONObject jsonDevice = usbDeviceToJsonObject(usbDevice);
                PluginResult result = new PluginResult(PluginResult.Status.OK, jsonDevice);
                result.setKeepCallback(true);
                Log.d(TAG, "Notify USB device detached: " + usbDeviceToString(usbDevice));
                deviceDetachedCallbackContext.sendPluginResult(result);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while notifying listener about disconnected USB device: " + usbDeviceToString(usbDevice), e);
        }
    }

    /**
     * Receivers are unregistered in the same pair that pluginInitialize registered.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy - unregistering broadcast receivers");
        cordova.getActivity().unregisterReceiver(deviceAttachedDetachedReceiver);
        cordova.getActivity().unregisterReceiver(deviceUsbPermissionReceiver);

        // Because the pool is shared, this stops cleanup for the whole process. A later
        // startPeriodicExpiredResultsRemoval creates a new thread.
        FingerprintScanResultPool.get().stopPeriodicExpiredResultsRemoval();
    }

    /**
     * execute returns false only for unknown action names. Five actions return at once and reply
     * later from the thread pool through callbackContext; the two listener setters send nothing. A
     * JSONException is rethrown to Cordova. Any other exception is sent as an error reply, and the
     * action still counts as handled.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        try {
            if (ACTION_GET_USB_DEVICES.equals(action)) {
                getUsbDevices(callbackContext);
            } else if (ACTION_SET_DEVICE_ATTACHED_LISTENER.equals(action)) {
                setDeviceAttachedListener(callbackContext);
            } else if (ACTION_SET_DEVICE_DETACHED_LISTENER.equals(action)) {
                setDeviceDetachedListener(callbackContext);
            } else if (ACTION_CREATE_DRIVER.equals(action)) {
                createDriver(args, callbackContext);
            } else if (ACTION_REGISTER_DRIVER_DISPOSED_CALLBACK.equals(action)) {
                registerDriverDisposedCallback(args, callbackContext);
            } else if (ACTION_DISPOSE_DRIVER.equals(action)) {
                disposeDriver(args, callbackContext);
            } else if (ACTION_EXECUTE_DRIVER_ACTION.equals(action)) {
                executeDriverAction(args, callbackContext);
            } else {
                return false;
            }
            return true;
        } catch (Exception e) {
            if (e instanceof JSONException) {
                throw (JSONException) e;
            } else {
                Log.e(TAG, "Failed to execute action: " + action, e);
                CameraPreview.invokeErrorCallback(e, callbackContext);
                return true;
            }
        }
    }

    /**
     * Every attached USB device is listed, not only recognized readers, in the shape built by
     * usbDeviceToJsonObject. With nothing attached, the reply is an empty array.
     */
    private void getUsbDevices(final CallbackContext callbackContext) throws Exception {
        Log.d(TAG, "EXECUTE: getUsbDevices");
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray jsonDeviceList = new JSONArray();
                    UsbManager usbManager = (UsbManager) cordova.getActivity().getSystemService(Context.USB_SERVICE);
                    for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
                        jsonDeviceList.put(usbDeviceToJsonObject(usbDevice));
                    }

                    PluginResult result;
                    try {
                        result = new PluginResult(PluginResult.Status.OK, jsonDeviceList);
                    } catch (Exception e) {
                        result = new PluginResult(
                            PluginResult.Status.ERROR,
                            "Error while creating plugin result: " + e.toString()
                        );
                    }
                    callbackContext.sendPluginResult(result);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to get USB devices", e);
                    CameraPreview.invokeErrorCallback(e, callbackContext);
                }
            }
        });
    }

    /**
     * No result is sent now. The context stays open and is answered, with keepCallback, each time
     * notifyUsbDeviceAttached runs.
     */
    private void setDeviceAttachedListener(CallbackContext callbackContext) throws Exception {
        Log.d(TAG, "EXECUTE: setDeviceAttachedListener");
        deviceAttachedCallbackContext = callbackContext;
    }

    /**
     * This works like setDeviceAttachedListener, but for notifyUsbDeviceDetached.
     */
    private void setDeviceDetachedListener(CallbackContext callbackContext) throws Exception {
        Log.d(TAG, "EXECUTE: setDeviceDetachedListener");
        deviceDetachedCallbackContext = callbackContext;
    }

    /**
     * args[0] is the device id string and args[1] an optional engine id. Everything runs on a pool
     * thread. A missing args[0] throws before any lock is taken and becomes an error reply.
     */
    private void createDriver(JSONArray args, final CallbackContext callbackContext) {
        Log.d(TAG, "EXECUTE: createDriver");
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String deviceId = args.getString(0);
                    accessExclusively(deviceId, new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            // optString gives "" when args[1] is absent. recognize("") is null, so
                            // the driver is built with the non-FINGERJET class. "fingerjet"
                            // selects the FINGERJET class.
                            String engineTypeValue = args.optString(1);
                            DriverCreationRequest request =
                                new DriverCreationRequest(
                                    deviceId, FingerprintEngineType.recognize(engineTypeValue), callbackContext
                                );
                            request.submit();
                            return null;
                        }
                    });
                } catch (final Exception e) {
                    Log.e(TAG, "Failed to create driver", e);
                    CameraPreview.invokeErrorCallback(e, callbackContext);
                }
            }
        });
    }

    /**
     * Registration succeeds only while a driver exists for the id and no callback is registered
     * yet; otherwise the caller gets an error. On success nothing is sent now. The context is
     * answered with success when disposeDevice later runs for that id, through disposeDriver or
     * detach.
     */
    private void registerDriverDisposedCallback(JSONArray args, final CallbackContext callbackContext) {
        Log.d(TAG, "EXECUTE: registerDriverDisposedCallback");
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String deviceId = args.getString(0);
                    accessExclusively(deviceId, new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            UsbFingerprintDriver driver = activeDrivers.get(deviceId);
                            if (driver == null) {
                                throw new Exception("Driver not initialized for device id: " + deviceId);
                            } else if (driverDisposeCallbacks.containsKey(deviceId)) {
                                throw new Exception("Dispose callback was already registered for device id: " + deviceId);
                            } else {
                                driverDisposeCallbacks.put(deviceId, callbackContext);
                                return null;
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "Failed to register driver disposed callback", e);
                    CameraPreview.invokeErrorCallback(e, callbackContext);
                }
            }
        });
    }

    /**
     * This searches the current device list linearly for the numeric id. It throws rather than
     * returning null, so a caller either gets a connected device or an error.
     */
    private UsbDevice findUsbDevice(int deviceId) throws Exception {
        UsbManager usbManager = (UsbManager) cordova.getActivity().getSystemService(Context.USB_SERVICE);
        Iterator<UsbDevice> deviceIterator = usbManager.getDeviceList().values().iterator();
        UsbDevice usbDevice = null;
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            if (device.getDeviceId() == deviceId) {
                usbDevice = device;
                break;
            }
        }
        if (usbDevice == null) {
            throw new Exception("USB device with ID " + deviceId + " not connected");
        }
        return usbDevice;
    }

    /**
     * The reply is OK even when the id had no driver, because disposeDevice then finds nothing to
     * remove. A teardown error rethrown by disposeDevice skips the OK and becomes an error reply.
     */
    private void disposeDriver(JSONArray args, final CallbackContext callbackContext) {
        Log.d(TAG, "EXECUTE: disposeDriver");
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String deviceId = args.getString(0);
                    accessExclusively(deviceId, new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            disposeDevice(deviceId);
                            return null;
                        }
                    });

                    PluginResult result;
                    try {
                        result = new PluginResult(PluginResult.Status.OK);
                    } catch (Exception e) {
                        result = new PluginResult(
                            PluginResult.Status.ERROR,
                            "Error while creating plugin result: " + e.toString()
                        );
                    }
                    callbackContext.sendPluginResult(result);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to dispose driver", e);
                    CameraPreview.invokeErrorCallback(e, callbackContext);
                }
            }
        });
    }

    /**
     * Callers hold the device's lock. For an id with a driver and a registered dispose callback,
     * the driver is removed and torn down, then the callback gets success; the request step finds
     * nothing. For an unknown id, all three steps find nothing and no reply is sent.
     */
    private void disposeDevice(String deviceId) throws Exception {
        // The entry is removed before teardown, so a throwing teardown still leaves the driver
        // unregistered. Its error is thrown only after the callback and request steps below.
        UsbFingerprintDriver driver = activeDrivers.remove(deviceId);
        Exception teardownError = null;
        if (driver != null) {
            try {
                driver.teardown();
                Log.d(TAG, "Driver DISPOSED for device id: " + deviceId);
            } catch (Exception e) {
                teardownError = e;
            }
        }

        // The dispose callback gets success even when teardown threw.
        CallbackContext disposeCallback = driverDisposeCallbacks.remove(deviceId);
        if (disposeCallback != null) {
            CameraPreview.invokeSuccessCallback(disposeCallback);
            Log.d(TAG, "Dispose callback called for device id: " + deviceId);
        }

        // A createDriver call still waiting for permission gets an error reply here. This also
        // takes it out of the map, so a later grant broadcast finds nothing.
        DriverCreationRequest creationRequest = driverCreationRequests.remove(deviceId);
        if (creationRequest != null) {
            creationRequest.refuse("Driver disposed");
            Log.d(TAG, "Driver creation request CANCELLED for device id: " + deviceId);
        }

        if (teardownError != null) {
            throw teardownError;
        }
    }

    /**
     * args holds [deviceId, actionId, options?]. The first read of args[1] only feeds the log
     * line; the pool thread reads it again and reports a missing value as an error.
     */
    private void executeDriverAction(JSONArray args, final CallbackContext callbackContext) {
        String action;
        try {
            action = args.getString(1);
        } catch (Exception e) {
            Log.e(TAG, "Error while retrieving driver action", e);
            action = null;
        }
        Log.d(TAG, "EXECUTE: executeDriverAction: " + action);
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                String actionId = null;
                try {
                    final String deviceId = args.getString(0);
                    actionId = args.getString(1);

                    // Only the driver lookup runs under the device lock. The action itself runs
                    // after the lock is released.
                    UsbFingerprintDriver driver = accessExclusively(deviceId, new Callable<UsbFingerprintDriver>() {
                        @Override
                        public UsbFingerprintDriver call() throws Exception {
                            return activeDrivers.get(deviceId);
                        }
                    });

                    if (driver == null) {
                        throw new Exception("Failed to execute driver action '" + actionId + "' Driver not initialized for device id: " + deviceId);
                    } else {
                        FingerprintDriverAction driverAction = FingerprintDriverAction.recognize(actionId);
                        if (driverAction == null) {
                            throw new Exception("Unrecognized action: " + actionId);
                        } else {
                            DriverActionInvocationContext invocationContext = new DriverActionInvocationContext();
                            invocationContext.setDriver(driver);
                            invocationContext.setCallbackContext(callbackContext);
                            // optJSONObject returns null when args[2] is absent or not an object.
                            // fromJson then returns the defaults: FINGERJET, with no image data.
                            invocationContext.setOptions(DriverActionOptions.fromJson(args.optJSONObject(2)));
                            // On success, the action sends its own reply through the invocation
                            // context's callback. A thrown exception is reported by the catch
                            // below.
                            driverAction.execute(invocationContext);
                            Log.d(TAG, "Driver action " + driverAction + " EXECUTED on: " + usbDeviceToString(driver.getUsbDevice()));
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to execute action '" + actionId + "' on driver", e);
                    CameraPreview.invokeErrorCallback(e, callbackContext);
                }
            }
        });
    }

    /**
     * The action runs while holding the id's monitor, and its value is returned. An exception
     * passes out after the monitor is released. Java monitors are reentrant, so a nested call for
     * the same id on the same thread does not block.
     */
    private <T> T accessExclusively(String deviceId, Callable<T> action) throws Exception {
        synchronized (getLock(deviceId)) {
            return action.call();
        }
    }

    // Lazily creates one lock object per device id (double-checked)
    private Object getLock(String deviceId) {
        Object result = driverAccessLocks.get(deviceId);
        if (result == null) {
            // The second lookup, made under the map's monitor, means two threads racing on a new
            // id end up sharing one lock object.
            synchronized (driverAccessLocks) {
                result = driverAccessLocks.get(deviceId);
                if (result == null) {
                    result = new Object();
                    driverAccessLocks.put(deviceId, result);
                }
            }
        }
        return result;
    }

    /**
     * This bundle is handed to FingerprintDriverAction.execute. It holds the driver to act on, the
     * JavaScript callback the action answers, and the parsed options.
     */
    public static class DriverActionInvocationContext {

        private UsbFingerprintDriver driver;

        private CallbackContext callbackContext;

        private DriverActionOptions options;

        public UsbFingerprintDriver getDriver() {
            return driver;
        }

        public void setDriver(UsbFingerprintDriver driver) {
            this.driver = driver;
        }

        public CallbackContext getCallbackContext() {
            return callbackContext;
        }

        public void setCallbackContext(CallbackContext callbackContext) {
            this.callbackContext = callbackContext;
        }

        public DriverActionOptions getOptions() {
            return options;
        }

        public void setOptions(DriverActionOptions options) {
            this.options = options;
        }
    }

    /**
     * Without options, actions use FINGERJET and leave image data out.
     */
    @SuppressWarnings("unused")
    public static class DriverActionOptions {

        private FingerprintEngineType engineType = FingerprintEngineType.FINGERJET;

        private boolean includeImageData = false;

        public FingerprintEngineType getEngineType() {
            return engineType;
        }

        public void setEngineType(FingerprintEngineType engineType) {
            this.engineType = engineType;
        }

        public boolean isIncludeImageData() {
            return includeImageData;
        }

        public void setIncludeImageData(boolean includeImageData) {
            this.includeImageData = includeImageData;
        }

        /**
         * A null json gives the defaults. An unknown or missing engineType falls back to
         * FINGERJET; for example, {"engineType":"x"} yields FINGERJET. A missing includeImageData
         * reads as false.
         */
        public static DriverActionOptions fromJson(JSONObject json) {
            DriverActionOptions options = new DriverActionOptions();
            if (json != null) {
                options.engineType = FingerprintEngineType.recognize(json.optString("engineType"));
                if (options.engineType == null) {
                    options.engineType = FingerprintEngineType.FINGERJET;
                }
                options.includeImageData = json.optBoolean("includeImageData");
            }
            return options;
        }
    }

    /**
     * Each constant maps one action id from JavaScript to a driver call and replies with success
     * once the call returns. Exceptions propagate to executeDriverAction, which sends the error
     * reply.
     */
    public enum FingerprintDriverAction {

        SETUP {
            @Override
            public String getId() {
                return "setup";
            }

            @Override
            public void execute(DriverActionInvocationContext context) throws Exception {
                context.getDriver().setup();
                CameraPreview.invokeSuccessCallback(context.getCallbackContext());
            }
        },

        SCAN_FINGERPRINT {
            @Override
            public String getId() {
                return "scanFingerprint";
            }

            @Override
            public void execute(DriverActionInvocationContext context) throws Exception {
                // The result is pooled under its random id before the reply, so it can be fetched
                // by id until a cleanup pass finds it older than SCAN_RESULT_TTL, or until clear
                // runs.
                FingerprintScanResult result = context.getDriver().scanFingerprint();

                FingerprintScanResultPool.get().addScan(result);

                CameraPreview.invokeSuccessCallback(
                    result.toJsonObject(context.getOptions()),
                    context.getCallbackContext()
                );
            }
        },

        TEARDOWN {
            @Override
            public String getId() {
                return "teardown";
            }

            @Override
            public void execute(DriverActionInvocationContext context) throws Exception {
                // This tears the driver down but leaves it in activeDrivers. Only disposeDevice
                // removes entries.
                context.getDriver().teardown();
                CameraPreview.invokeSuccessCallback(context.getCallbackContext());
            }
        };

        /**
         * Matching is exact and case-sensitive on getId. A null or unknown id yields null, which
         * executeDriverAction reports as unrecognized.
         */
        public static FingerprintDriverAction recognize(String id) {
            for (FingerprintDriverAction value : FingerprintDriverAction.values()) {
                if (value.getId().equals(id)) {
                    return value;
                }
            }
            return null;
        }

        public abstract String getId();

        public abstract void execute(DriverActionInvocationContext context) throws Exception;
    }

    public enum FingerprintEngineType {

        GFNT_XYT {
            @Override
            public String getId() {
                return "gfnt_xyt";
            }
        },

        FINGERJET {
            @Override
            public String getId() {
                return "fingerjet";
            }
        };

        /**
         * Matching is exact and case-sensitive. An empty or unknown id yields null, and callers
         * treat null differently: fromJson substitutes FINGERJET, while createUsbFingerprintDriver
         * picks its other branch.
         */
        public static FingerprintEngineType recognize(String id) {
            for (FingerprintEngineType value : FingerprintEngineType.values()) {
                if (value.getId().equals(id)) {
                    return value;
                }
            }
            return null;
        }

        public abstract String getId();
    }

    /**
     * The three constants share vendor and product ids and getName, and differ only in product
     * name, so the device's product name decides which constant it maps to. Each constant builds
     * the FINGERJET driver class when that engine is preferred, and the other class for any other
     * value, including null.
     */
    @SuppressWarnings("unused")
    public enum FingerprintReaderType {

        URU_4500 {
            @Override
            public String getName() {
                return "URU_4500";
            }

            @Override
            public String getProductName() {
                return "U.are.U\u00ae 4500 Fingerprint Reader";
            }

            @Override
            public int getProductId() {
                return 0x000A;
            }

            @Override
            public int getVendorId() {
                return 0x05BA;
            }

            @Override
            public UsbFingerprintDriver createUsbFingerprintDriver(UsbDevice usbDevice, FingerprintEngineType preferredEngine, Context context) {
                // For example, preferredEngine FINGERJET gives the first class, while GFNT_XYT or
                // null gives the second.
                return FingerprintEngineType.FINGERJET == preferredEngine ?
                    new Uru4500FingerjetDriver(this, usbDevice, context) : new Uru4500GfntDriver(this, usbDevice, context);
            }
        },

        URU_4500_BrandedAsBiokey200 {
            @Override
            public String getName() {
                return "URU_4500";
            }

            @Override
            public String getProductName() {
                return "Biokey 200 Fingerprint Scanner";
            }

            @Override
            public int getProductId() {
                return 0x000A;
            }

            @Override
            public int getVendorId() {
                return 0x05BA;
            }

            @Override
            public UsbFingerprintDriver createUsbFingerprintDriver(UsbDevice usbDevice, FingerprintEngineType preferredEngine, Context context) {
                return FingerprintEngineType.FINGERJET == preferredEngine ?
                    new Uru4500FingerjetDriver(this, usbDevice, context) : new Uru4500GfntDriver(this, usbDevice, context);
            }
        },

        URU_4500_BrandedAsBiokey200_v2 {
            @Override
            public String getName() {
                return "URU_4500";
            }

            @Override
            public String getProductName() {
                return "Biokey 200 A&T Sensor";
            }

            @Override
            public int getProductId() {
                return 0x000A;
            }

            @Override
            public int getVendorId() {
                return 0x05BA;
            }

            @Override
            public UsbFingerprintDriver createUsbFingerprintDriver(UsbDevice usbDevice, FingerprintEngineType preferredEngine, Context context) {
                return FingerprintEngineType.FINGERJET == preferredEngine ?
                    new Uru4500FingerjetDriver(this, usbDevice, context) : new Uru4500GfntDriver(this, usbDevice, context);
            }
        },

        ;

        /**
         * Constants are checked in declaration order, and the first full match wins. Name
         * comparison ignores case. A device whose product name is null matches none of these
         * constants, because each returns a non-null name and equalsIgnoreCase(null) is false. A
         * constant returning a null name would accept any device name.
         */
        public static FingerprintReaderType recognize(UsbDevice device) {
            for (FingerprintReaderType value : FingerprintReaderType.values()) {
                boolean vendorIdMatches = value.getVendorId() == device.getVendorId();
                boolean productIdMatches = value.getProductId() == device.getProductId();
                boolean productNameMatches = value.getProductName() == null ||
                    value.getProductName().equalsIgnoreCase(device.getProductName());
                if (vendorIdMatches && productIdMatches && productNameMatches) {
                    return value;
                }
            }
            return null;
        }

        public abstract String getName();

        public abstract String getProductName();

        public abstract int getProductId();

        public abstract int getVendorId();

        public abstract UsbFingerprintDriver createUsbFingerprintDriver(UsbDevice usbDevice, FingerprintEngineType preferredEngine, Context context);
    }

    /**
     * One captured image is stored as imageWidth times imageHeight grayscale bytes, one per pixel,
     * row by row. A random UUID id and the creation time let the pool look it up and expire it.
     */
    public static class FingerprintScanResult {

        private final String id;

        private final Timestamp timestamp;

        private int imageWidth;

        private int imageHeight;

        private byte[] imageData;

        public FingerprintScanResult() {
            this.id = UUID.randomUUID().toString();
            this.timestamp = new Timestamp(System.currentTimeMillis());
        }

        public String getId() {
            return id;
        }

        public Timestamp getTimestamp() {
            return timestamp;
        }

        public int getImageWidth() {
            return imageWidth;
        }

        public void setImageWidth(int imageWidth) {
            this.imageWidth = imageWidth;
        }

        public int getImageHeight() {
            return imageHeight;
        }

        public void setImageHeight(int imageHeight) {
            this.imageHeight = imageHeight;
        }

        public byte[] getImageData() {
            return imageData;
        }

        public void setImageData(byte[] imageData) {
            this.imageData = imageData;
        }

        /**
         * Raw bytes go out as a JSON array of numbers. Java bytes are signed, so a gray level of
         * 200 appears as -56.
         */
        public JSONObject toJsonObject() throws Exception {
            JSONObject jsonScanResult = new JSONObject();
            jsonScanResult.put("id", id);
            jsonScanResult.put("imageWidth", imageWidth);
            jsonScanResult.put("imageHeight", imageHeight);
            jsonScanResult.put("imageData", new JSONArray(imageData));
            return jsonScanResult;
        }

        /**
         * Image data is added only when actionOptions is null or includeImageData is true, as a
         * PNG data URL; otherwise only the id and size are sent. For example, 2 by 1 pixels with
         * bytes 0x10 and 0xF0 become the pixels 0xFF101010 and 0xFFF0F0F0.
         */
        public JSONObject toJsonObject(DriverActionOptions actionOptions) throws Exception {
            JSONObject jsonScanResult = new JSONObject();
            jsonScanResult.put("id", id);
            jsonScanResult.put("imageWidth", imageWidth);
            jsonScanResult.put("imageHeight", imageHeight);
            if (actionOptions == null || actionOptions.isIncludeImageData()) {
                // imageData must hold at least width times height bytes; a shorter array throws
                // ArrayIndexOutOfBoundsException in the loop below.
                int[] pixels = new int[imageWidth * imageHeight];
                // Each grayscale byte becomes an opaque ARGB pixel
                for (int h = 0, i = 0; h < imageHeight; ++h) {
                    for (int w = 0; w < imageWidth; ++w, i++) {
                        // Masking with 0xFF turns a signed byte into 0..255 before it is copied
                        // into the red, green and blue channels. For example, (byte) 0xF0, which
                        // is -16, becomes 240.
                        pixels[i] = 0xFF000000 | (imageData[i] & 0x00FF) << 16 | (imageData[i] & 0x00FF) << 8 | (imageData[i] & 0x00FF);
                    }
                }
                Bitmap bitmap = Bitmap.createBitmap(pixels, imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                jsonScanResult.put("imageData",
                    "data:image/png;base64," + Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP));
            }
            return jsonScanResult;
        }
    }

    /**
     * This store is process-wide and reached through get(). SCAN_FINGERPRINT adds results, callers
     * read them by id, and expiry runs on the store's own HandlerThread.
     */
    @SuppressWarnings("WeakerAccess")
    public static class FingerprintScanResultPool {

        /**
         * Cleanup runs every 600000 ms (10 minutes) and removes results older than 180000 ms (3
         * minutes). While cleanup runs, a result survives between 3 and about 13 minutes: a pass
         * at age 180000 ms exactly keeps it, and the next pass comes 10 minutes later.
         */
        private static final int EXPIRED_RESULTS_REMOVAL_PERIOD = 600000;

        private static final int SCAN_RESULT_TTL = 180000;

        private static FingerprintScanResultPool instance = null;

        /**
         * Besides the synchronized wrapper, the code locks on the map itself. removeExpiredResults
         * needs that lock for iterating, and addScan needs it for its check-then-put.
         */
        private final Map<String, FingerprintScanResult> fingerprintScanResults = Collections.synchronizedMap(new HashMap<String, FingerprintScanResult>());

        private HandlerThread removeExpiredThread;

        private FingerprintScanResultPool() {
        }

        public void addScan(FingerprintScanResult scanResult) {
            if (scanResult != null) {
                synchronized (fingerprintScanResults) {
                    // When an id is already present, the first result is kept and the new one is
                    // ignored.
                    if (!fingerprintScanResults.containsKey(scanResult.getId())) {
                        fingerprintScanResults.put(scanResult.getId(), scanResult);
                    }
                }
            }
        }

        /**
         * A null or unknown id gives null.
         */
        public FingerprintScanResult getFingerprintScanResult(String scanResultId) {
            FingerprintScanResult result = null;
            if (scanResultId != null) {
                synchronized (fingerprintScanResults) {
                    result = fingerprintScanResults.get(scanResultId);
                }

            }
            return result;
        }

        public void removeExpiredResults() {
            Timestamp now = new Timestamp(System.currentTimeMillis());
            synchronized (fingerprintScanResults) {
                Iterator<Map.Entry<String, FingerprintScanResult>> iterator = fingerprintScanResults.entrySet().iterator();
                while (iterator.hasNext()) {
                    FingerprintScanResult result = iterator.next().getValue();
                    // The test uses > rather than >=, so a result exactly SCAN_RESULT_TTL old
                    // survives this pass.
                    if (now.getTime() - result.getTimestamp().getTime() > SCAN_RESULT_TTL) {
                        iterator.remove();
                    }
                }
            }
        }

        public void clear() {
            synchronized (fingerprintScanResults) {
                fingerprintScanResults.clear();
            }
        }

        public static FingerprintScanResultPool get() {
            if (instance == null) {
                synchronized (FingerprintScanResultPool.class) {
                    if (instance == null) {
                        instance = new FingerprintScanResultPool();
                    }
                }
            }
            return instance;
        }

        /**
         * This method and stopPeriodicExpiredResultsRemoval both synchronize on the pool, so only
         * one of them changes removeExpiredThread at a time. While a thread exists, this call does
         * nothing. The first pass runs one period after the looper is ready, not right away.
         */
        public synchronized void startPeriodicExpiredResultsRemoval() {
            if (removeExpiredThread == null) {
                removeExpiredThread = new HandlerThread(String.valueOf(getClass()) + " - periodic expired scan results removal") {
                    private Handler handler;

                    // Each pass reschedules the next one, so the chain continues until the looper
                    // quits.
                    private final Runnable removeExpiredResultsRunnable = new Runnable() {
                        @Override
                        public void run() {
                            FingerprintScanResultPool.this.removeExpiredResults();
                            scheduleExpiredResultsRemoval();
                        }
                    };

                    @Override
                    protected void onLooperPrepared() {
                        // The Handler can only be built once the thread's looper exists, which is
                        // why scheduling starts in onLooperPrepared rather than before start().
                        handler = new Handler(getLooper());
                        scheduleExpiredResultsRemoval();
                    }

                    private void scheduleExpiredResultsRemoval() {
                        this.handler.postDelayed(removeExpiredResultsRunnable, EXPIRED_RESULTS_REMOVAL_PERIOD);
                    }
                };
                removeExpiredThread.start();
            }
        }

        /**
         * quit stops the looper, and the pending delayed pass goes with its queue. Clearing the
         * field afterwards lets a later start create a new thread.
         */
        public synchronized void stopPeriodicExpiredResultsRemoval() {
            if (removeExpiredThread != null) {
                removeExpiredThread.quit();
            }
            removeExpiredThread = null;
        }
    }

    /**
     * A null device gives null, which string concatenation in the log calls prints as "null". An
     * unrecognized device prints as, for example, "[type: unknown, deviceId: 1002, vendorId: ...,
     * productId: ..., productName: ...]".
     */
    private static String usbDeviceToString(UsbDevice usbDevice) {
        if (usbDevice == null) {
            return null;
        } else {
            FingerprintReaderType readerType = FingerprintReaderType.recognize(usbDevice);
            return "[type: " + (readerType == null ? "unknown" : readerType.getName()) + ", " +
                "deviceId: " + usbDevice.getDeviceId() + ", " +
                "vendorId: " + usbDevice.getVendorId() + ", " +
                "productId: " + usbDevice.getProductId() + ", " +
                "productName: " + usbDevice.getProductName() +
                "]";
        }
    }

    /**
     * JSONObject.put with a null value removes the key, so a device without a product name has no
     * productName field in the result.
     */
    private static JSONObject usbDeviceToJsonObject(UsbDevice usbDevice) throws JSONException {
        JSONObject jsonDevice = new JSONObject();
        jsonDevice.put("deviceId", usbDevice.getDeviceId());
        jsonDevice.put("vendorId", usbDevice.getVendorId());
        jsonDevice.put("productId", usbDevice.getProductId());
        jsonDevice.put("productName", usbDevice.getProductName());
        return jsonDevice;
    }
}
