/*
 * Scans for nearby breathalyzer devices over Bluetooth LE, connects to one, and hands its GATT
 * traffic to a device-specific DeviceAPI that matches mBreathalyzerDeviceType. A connection runs
 * in steps: connectToDeviceWithTimeout enqueues a ConnectCommand; on STATE_CONNECTED mGattCallback
 * builds mAPI and enqueues a DiscoverServicesCommand; onServicesDiscovered then enables
 * notifications on the serial RX characteristic and calls onNotificationsReady. Teardown always
 * goes through disconnectDevice on the main thread, which clears the command queue, closes the
 * GATT, polls until the link drops and then reports BACtrackDisconnected. A non-null mBreathalyzer
 * means connected, and most public read and write methods pass through to mAPI only in that state.
 * An API-key check runs in the background at construction, and its stored result decides whether
 * connections are allowed.
 */
package BACtrackAPI.API;

import BACtrackAPI.BLEScanner.BLEScanner;
import BACtrackAPI.C6.C6API;
import BACtrackAPI.Commands.Command;
import BACtrackAPI.Commands.CommandQueue;
import BACtrackAPI.Commands.ConnectCommand;
import BACtrackAPI.Commands.DiscoverServicesCommand;
import BACtrackAPI.Commands.EnableNotificationsCommand;
import BACtrackAPI.Constants.BACTrackDeviceType;
import BACtrackAPI.Constants.BACtrackUnit;
import BACtrackAPI.Constants.Services;
import BACtrackAPI.Exceptions.BluetoothLENotSupportedException;
import BACtrackAPI.Exceptions.BluetoothNotEnabledException;
import BACtrackAPI.Exceptions.LocationServicesNotEnabledException;
import BACtrackAPI.Mobile.MobileAPI;
import BACtrackAPI.MobileV2.MobileV2API;
import BACtrackAPI.Skyn.SkynAPI;
import BACtrackAPI.Skyn.SkynTypes;
import BACtrackAPI.VIO.VioAPI;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as the scanner's result and restart listener and as the listener for every queued command,
 * so scan, command and GATT events all come back through this one object.
 */
public class BACtrackAPI implements BLEScanner.Callbacks, Command.Listener, BLEScanner.RestartCallbacks {

    /**
     * Static, so the value is shared by every instance; setConnectionTimeoutMs writes it, and
     * connectToDevice reads it on each call, so a change only affects later connections. Default
     * is 60 * 1000 = 60000 ms.
     */
    public static long CONNECTION_TIMEOUT_MS = 60 * 1000; // Defaults to 60s

    /**
     * The default below routes each level to android.util.Log under TAG; setLogger swaps in
     * another one for both this class and the scanner.
     */
    public interface BACtrackLogger {
        public void logError(String message);
        public void logInfo(String message);
        public void logWarning(String message);
    }

    /**
     * Result of a scan. Its type is copied into mBreathalyzerDeviceType by
     * connectToDeviceWithTimeout, and that value decides which DeviceAPI subclass is built once
     * the GATT connects.
     */
    public static class BACtrackDevice {
        public final BluetoothDevice device;
        public final int rssi;
        public final ArrayList<UUID> services;
        public final BACTrackDeviceType type;

        public BACtrackDevice(BluetoothDevice device, int rssi, ArrayList<UUID> services, BACTrackDeviceType type) {
            this.device = device;
            this.rssi = rssi;
            this.services = services;
            this.type = type;
        }
    }

    /**
     * Only read by the forwarding wrapper that the BACtrackAPICallbacks constructor builds. Each
     * forward null-checks it at call time, so it may be null or replaced after construction.
     */
    public BACtrackAPICallbacks bacTrackAPICallbacks;
    /**
     * Target of the decoded onSkyn* events in the same wrapper; the constructor that takes
     * BACtrackCallbacks never reads it.
     */
    public BACtrackSkynCallbacks bacTrackSkynCallbacks;
    /**
     * Optional; notified when a disconnect times out in disconnectDevice and when scanFailed runs.
     */
    public BACtrackInternalCallbacks bacTrackInternalCallbacks; // lets a library using the BACtrack API
                                                                //  know of internal events

    // These are set during the BACtrackAPI constructor, so that they can be made final
    private final Context mContext;
    /**
     * Receives every event this class raises: either the wrapper built around bacTrackAPICallbacks
     * or the object the caller passed in.
     */
    private final BACtrackCallbacks mCallbacks;
    private final BluetoothAdapter mBluetoothAdapter;
    private final BLEScanner mScanner;
    /**
     * Serializes GATT operations (connect, service discovery, descriptor writes). It is built with
     * mGattCallback, so GATT events from connections it opens arrive there.
     */
    private final CommandQueue mCommandQueue;

    private DeviceAPI mAPI; // This is created when the device connects, and released when it disconnects
    /**
     * The connected GATT. It is non-null from STATE_CONNECTED until the posted teardown in
     * disconnectDevice runs, and isConnected depends on nothing else.
     */
    private BluetoothGatt mBreathalyzer;

    private static final String TAG = "BACtrackAPI";

    /**
     * Default logger; replaced by setLogger.
     */
    private BACtrackLogger mLogger = new BACtrackLogger(){
        public void logInfo(String msg) { Log.i(TAG,msg); }
        public void logWarning(String msg) { Log.w(TAG,msg); }
        public void logError(String msg) { Log.e(TAG,msg); }
    };

    /**
     * Set from the chosen device before the connect is enqueued, read at STATE_CONNECTED to pick
     * the DeviceAPI and the discovery timeout, and reset to UNKNOWN on teardown. The wrapper's
     * BACtrackConnected and setBreathalyzerDeviceType can also overwrite it.
     */
    private BACTrackDeviceType mBreathalyzerDeviceType = BACTrackDeviceType.BACTrackDeviceType_UNKNOWN;

    /**
     * Length of the short scan in connectToNearestBreathalyzerWithTimeout; after it, scanTimedOut
     * connects to the closest device found or reports none.
     */
    private static final long    SCAN_TIME_MS = 1000;

    /**
     * Constant true, so a per-type timeout is always set on the DiscoverServicesCommand.
     */
    private static final boolean SERVICE_DISCOVERY_SHOULD_TIMEOUT = true;

    // Service discovery timeouts (these don't apply if the above is false)
    private static final long    SERVICE_DISCOVERY_TIMEOUT_DEFAULT = 60000; // "A really long time" for unknown or unspecified devices
    /**
     * Only MOBILE, VIO, C6 and SKYN have their own entries. MOBILEV2 has none and falls to the
     * 60000 ms default, as does UNKNOWN.
     */
    private static final long    SERVICE_DISCOVERY_TIMEOUT_Mobile  = 8000;
    private static final long    SERVICE_DISCOVERY_TIMEOUT_VIO     = 8000;
    private static final long    SERVICE_DISCOVERY_TIMEOUT_C6      = 8000;
    private static final long    SERVICE_DISCOVERY_TIMEOUT_SKYN      = 8000;

    private final static int minSdkForLocationServices = 23;

    /**
     * Set by ScannerRequestsBluetoothReset. While true, STATE_OFF re-enables the adapter and
     * disconnectDevice keeps the state receiver registered; STATE_ON sets it back to false.
     */
    private boolean mRestartingBluetooth = false;
    /**
     * Lets startScan register mBluetoothStateReceiver only once; disconnectDevice sets it back to
     * false when it unregisters.
     */
    private boolean mBluetoothStateReceiverRegistered = false;

    /**
     * SharedPreferences key that holds the last key-check result across launches; isAPIKeyApproved
     * falls back to it.
     */
    public static final String kAPIKeyPreference = "BACTRACK_API_USE_APPROVED";
    /**
     * Null until this instance's background key check gets an HTTP response; after that it takes
     * priority over the stored preference.
     */
    private Boolean mAPIApproved;

    /**
     * Non-null while connect-to-nearest polling is wanted. stopScan nulls it, and a failed
     * connection attempt restarts the polling timer only if it is still set.
     */
    private Handler mConnectToNearestHandler;

    /**
     * Timer to implement the connectToNearestBreathalyzerIndefinite method by stopping the scan
     *  when the desired device is found, then attempting to connect
     */
    private void startConnectToNearestTimer() {
        // The first check runs 1000 ms after the scan starts; each later check runs 1000 ms after
        // the previous one until a device is found or the scan ends.
        mConnectToNearestHandler.postDelayed(new Runnable(){
            @Override
            public void run() {
                // A scan stopped by stopScan, by a timeout or by a connect ends the polling here.
                // That is also why the repost below is never reached after stopScan has nulled the
                // handler.
                if (!mScanner.isScanning()) {
                    // The scan is no longer running, so stop polling
                    return;
                }

                // The check simply asks the scanner for its best result so far; the scan goes on
                // until something is found.
                BACtrackDevice nearest = mScanner.getClosestDevice();
                if (nearest != null) {
                    try {
                        mLogger.logInfo("ConnectToNearest stopping scan...");
                        // The scan is stopped before connecting. A stop error is only logged and
                        // the connection is still tried; connectToDeviceWithTimeout also calls
                        // stopScan.
                        mScanner.stopScan();
                    }
                    catch (BLEScanner.ScanException e) {
                        mLogger.logError("ConnectToNearest error: " + e.getMessage());
                        e.printStackTrace();
                    }

                    // After this call the Runnable does not repost itself, so polling ends here.
                    // It resumes only if the attempt fails with no mBreathalyzer set.
                    connectToDevice(nearest);
                }
                else {
                    // No device found yet, check back in a second
                    mConnectToNearestHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }


    /**
     * Registered by startScan and unregistered by disconnectDevice (except during a restart), so
     * adapter state is only watched after a scan has begun.
     */
    private final BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other broadcasts are ignored, and states other than ON and OFF fall through the
            // switch with no action.
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    // Marks the end of a restart cycle, so the next STATE_OFF is treated as a
                    // plain disable.
                    case BluetoothAdapter.STATE_ON:
                        mLogger.logInfo(mRestartingBluetooth
                                ? "Bluetooth adaptor restarted successfully!"
                                : "Bluetooth adaptor enabled!");
                        mRestartingBluetooth = false;
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        // With the adapter off, the GATT can no longer be used, so the connection
                        // is torn down first. That teardown is posted to the main thread and keeps
                        // the receiver registered while mRestartingBluetooth is true, so STATE_ON
                        // still arrives.
                        disconnectDevice();
                        if (mRestartingBluetooth) {
                            mLogger.logInfo("Bluetooth adaptor disabled (mRestartingBluetooth=true). Enabling again...");
                            // Completes the off/on cycle that ScannerRequestsBluetoothReset
                            // started with disable().
                            mBluetoothAdapter.enable();
                        }
                        else {
                            mLogger.logInfo("Bluetooth adaptor disabled (mRestartingBluetooth=false");
                        }
                        break;
                }
            }
        }
    };

    // Forward GATT updates to the API of the connected device
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback(){

        // The newState of the previous call, stored at the end of onConnectionStateChange; it is
        // only read in the status 133 log.
        private int lastState;

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications on the serial RX characteristic, switched on in onServicesDiscovered,
            // reach the device API through this path.
            mAPI.onCharacteristicChanged(gatt, characteristic);

            super.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mAPI.onCharacteristicRead(gatt, characteristic, status);

            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed write is logged with device address, UUID and status, and is still passed
            // on so the device API can react to it.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mLogger.logError(String.format("Write to device %s, characteristic %s failed with status %s",
                        gatt.getDevice().getAddress(), characteristic.getUuid(), status));
            }

            // The device API gets every write result, failed ones included.
            mAPI.onCharacteristicWrite(gatt, characteristic, status);

            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            // CONNECTING and DISCONNECTING are only logged; the work happens on CONNECTED and
            // DISCONNECTED.
            if (newState == BluetoothProfile.STATE_CONNECTING) {
                mLogger.logInfo("onConnectionStateChange: STATE_CONNECTING, status: " + Integer.toString(status));
            }
            else if (newState == BluetoothProfile.STATE_CONNECTED) {

                // Save the connected device

                mBreathalyzer = gatt;

                // mBreathalyzer is set before the device API is built, because each constructor
                // below receives it. From here on isConnected returns true.
                mLogger.logInfo("onConnectionStateChange: STATE_CONNECTED, status: " + Integer.toString(status));

                // Create the managed API using this device
                //  Depending on the connected device, # of buttons may vary
                mAPI = null;
                // The type set in connectToDeviceWithTimeout picks both the DeviceAPI class and
                // the name passed to BACtrackDidConnect. For an unknown type mAPI stays null and
                // onConnectionFailed is raised, yet discovery is still queued;
                // onServicesDiscovered then skips its setup because mAPI is null.
                if (mBreathalyzerDeviceType == BACTrackDeviceType.BACTrackDeviceType_MOBILE) {
                    mAPI = new MobileAPI(mContext, mCommandQueue, BACtrackAPI.this, mBreathalyzer, mCallbacks);
                    mCallbacks.BACtrackDidConnect("SmartBreathalyzer");
                }
                else if (mBreathalyzerDeviceType == BACTrackDeviceType.BACTrackDeviceType_VIO) {
                    mAPI = new VioAPI(mContext, mCommandQueue, BACtrackAPI.this, mBreathalyzer, mCallbacks);
                    mCallbacks.BACtrackDidConnect("bacTrack");
                }
                else if (mBreathalyzerDeviceType == BACTrackDeviceType.BACTrackDeviceType_C6) {
                    mAPI = new C6API(mContext, mCommandQueue, BACtrackAPI.this, mBreathalyzer, mCallbacks);
                    mCallbacks.BACtrackDidConnect("C_Family");
                }
                else if (mBreathalyzerDeviceType == BACTrackDeviceType.BACTrackDeviceType_MOBILEV2) {
                    mAPI = new MobileV2API(mContext, mCommandQueue, BACtrackAPI.this, mBreathalyzer, mCallbacks);
                    mCallbacks.BACtrackDidConnect("SmartBreathalyzerV2");
                }
                else if (mBreathalyzerDeviceType == BACTrackDeviceType.BACTrackDeviceType_SKYN) {
                    mAPI = new SkynAPI(mContext, mCommandQueue, BACtrackAPI.this, mBreathalyzer, mCallbacks);
                    mCallbacks.BACtrackDidConnect("Skyn");
                }
                else {
                    mLogger.logError("Connected to unsupported device, status: " + Integer.toString(status));
                    mCallbacks.onConnectionFailed();
                }


                // Discovery runs as a queued command with this object as listener, so a failure
                // goes to commandFailed and a timeout goes to commandTimedOut, which disconnects.
                Command discoverServicesCommand = new DiscoverServicesCommand(BACtrackAPI.this, gatt);
                if (SERVICE_DISCOVERY_SHOULD_TIMEOUT) {
                    // Set the service discovery timeout for the connected device type
                    long timeout;

                    // For example, a MOBILE device gets 8000 ms, while a MOBILEV2 device falls to
                    // the else branch and gets 60000 ms.
                    if      (mBreathalyzerDeviceType == BACTrackDeviceType.BACTrackDeviceType_MOBILE)    { timeout = SERVICE_DISCOVERY_TIMEOUT_Mobile; }
                    else if (mBreathalyzerDeviceType == BACTrackDeviceType.BACTrackDeviceType_VIO)       { timeout = SERVICE_DISCOVERY_TIMEOUT_VIO; }
                    else if (mBreathalyzerDeviceType == BACTrackDeviceType.BACTrackDeviceType_C6)        { timeout = SERVICE_DISCOVERY_TIMEOUT_C6; }
                    else if (mBreathalyzerDeviceType == BACTrackDeviceType.BACTrackDeviceType_SKYN)      { timeout = SERVICE_DISCOVERY_TIMEOUT_SKYN; }
                    else         { timeout = SERVICE_DISCOVERY_TIMEOUT_DEFAULT; }

                    discoverServicesCommand.setTimeoutMs(timeout);
                }

                // Queued rather than called directly, so discovery waits for any command already
                // running on the queue.
                mCommandQueue.enqueue(discoverServicesCommand);
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mLogger.logInfo("onConnectionStateChange: STATE_DISCONNECTED, status: " + Integer.toString(status));

                // Only logged, together with the state from the previous callback; the disconnect
                // is then handled like any other.
                if (status == 133) {
                    mLogger.logInfo("Caught status 133. lastState is " + lastState);
                }

                // The state has moved to disconnected. If this gatt is the one we have set as mBreathalyzer,
                //  we should clear it. Otherwise, we should close it.
                if (mBreathalyzer == null) {
                    // It's already been cleared, so we should close it
                    mLogger.logInfo("STATE_DISCONNECTED but no mBreathalyzer");
                    // Nothing is connected, so this GATT belongs to an attempt that never reached
                    // STATE_CONNECTED and is released here.
                    gatt.close();

                    // It was perhaps a failed connection attempt, so restart the scanning process
                    try {
                        // Resumes the earlier scan so that another device can be tried. The
                        // polling timer restarts only when connect-to-nearest is still active,
                        // meaning its handler was not cleared by stopScan.
                        mScanner.resumeScan();
                        if (mConnectToNearestHandler != null){
                            // continue the timer that will be aware of new devices
                            startConnectToNearestTimer();
                        }
                    }
                    catch (BLEScanner.StartException | BLEScanner.ScanException e) {
                        e.printStackTrace();
                        mLogger.logError("onConnectionStateChange 133 handler: " + e.getMessage());
                        // If the scan cannot resume, the caller is told the connection failed
                        // instead of being left waiting.
                        mCallbacks.onConnectionFailed();
                    }
                }
                else {
                    // mBreathalyzer is already set, if it's this one we can clear it.

                    if (gatt != mBreathalyzer) {
                        // A stale attempt: it is closed and the connected device is kept
                        mLogger.logWarning("STATE_DISCONNECTED gatt is different from mBreathalyzer");
                        // A callback from a different GATT must not tear down the live connection,
                        // so only that GATT is closed.
                        gatt.close();
                    }
                    else {
                        // The connected device dropped, so the full teardown runs, which ends in
                        // BACtrackDisconnected.
                        disconnectDevice();
                    }
                }
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                mLogger.logInfo("onConnectionStateChange: STATE_DISCONNECTING, status: " + Integer.toString(status));
            }

            // lastState is updated after all handling, so the status 133 log shows the state from
            // before this callback.
            super.onConnectionStateChange(gatt, status, newState);

            lastState = newState;
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // This also delivers the result of the descriptor write queued by
            // EnableNotificationsCommand in onServicesDiscovered.
            mAPI.onDescriptorWrite(gatt, descriptor, status);

            super.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only a supported device type has an mAPI, so an unknown device gets no notification
            // setup and no onNotificationsReady.
            if (mAPI != null) {
                // The device API sees the discovery result first; the serial RX setup below uses
                // the service, characteristic and descriptor UUIDs it supplies.
                mAPI.onServicesDiscovered(gatt, status);

                // Set up notifications for serial RX
                BluetoothGattService serialService = mBreathalyzer.getService(mAPI.getSerialServiceUuid());
                // Each failed step logs and returns before onNotificationsReady, so the device API
                // is never told the channel is ready.
                if (serialService == null) {
                    mLogger.logError("Cannot set up notifications for serial RX: serialService is null");
                    return;
                }

                BluetoothGattCharacteristic serialRxChar = serialService.getCharacteristic(mAPI.getSerialRxCharacteristicUuid());
                if (serialRxChar == null) {
                    mLogger.logError("Cannot set up notifications for serial RX: serialRxChar is null");
                    return;
                }

                // This only enables notifications on the Android side; the remote device sends
                // them only after the configuration descriptor below is written.
                if (!mBreathalyzer.setCharacteristicNotification(serialRxChar, true)) {
                    mLogger.logError("Cannot set up notifications for serial RX: setCharacteristicNotification for serialRxChar failed");
                    return;
                }

                BluetoothGattDescriptor serialRxConf = serialRxChar.getDescriptor(mAPI.getNotificationDescriptorUuid());
                // With no configuration descriptor, the write is skipped but setup still counts as
                // ready.
                if (serialRxConf != null) {
                    serialRxConf.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    Command descriptorWriteCommand = new EnableNotificationsCommand(BACtrackAPI.this, mBreathalyzer, serialRxConf);
                    // The write goes through the queue so it does not overlap other GATT
                    // operations. onNotificationsReady below runs right after enqueueing, before
                    // the write has finished.
                    mCommandQueue.enqueue(descriptorWriteCommand);
                }

                Log.d(TAG, "=== Notifications for serial RX set up successfully.");
                mAPI.onNotificationsReady();
            }

            super.onServicesDiscovered(gatt, status);
        }
    };


    /**
     * Create a new API.
     * @param context - The context using the API
     * @throws BluetoothLENotSupportedException - If BLE is not supported on this device.
     * @throws BluetoothNotEnabledException - If Bluetooth is not enabled on this device.
     * @throws LocationServicesNotEnabledException - If locations services are not enabled on this
     *                                               device, or location permission is not granted.
     */
    public BACtrackAPI (Context context, BACtrackAPICallbacks apiCallbacks, String apiKey)
            throws BluetoothLENotSupportedException, BluetoothNotEnabledException, LocationServicesNotEnabledException {



        // This constructor takes BACtrackAPICallbacks and builds its own mCallbacks wrapper that
        // passes events on to bacTrackAPICallbacks and bacTrackSkynCallbacks.
        mContext = context;
        this.bacTrackAPICallbacks = apiCallbacks;

        // Create internal BACtrackCallbacks to redirect BACtrackAPI calls to BACtrackAPICallback

        mCallbacks = new BACtrackCallbacks() {
            // Every forward reads the public field at call time and does nothing while it is null,
            // so callers may set or swap the field after construction.
            @Override
            public void BACtrackAPIKeyAuthorized() {
                if (bacTrackAPICallbacks != null) {
                    bacTrackAPICallbacks.BACtrackAPIKeyAuthorized();
                }
            }

            @Override
            public void BACtrackAPIKeyDeclined(String errMsg) {
                if (bacTrackAPICallbacks != null) {
                    bacTrackAPICallbacks.BACtrackAPIKeyDeclined(errMsg);
                }
            }

            @Override
            public void BACtrackAnalyzing() {
                if (bacTrackAPICallbacks != null) {
                    bacTrackAPICallbacks.BACtrackAnalyzing();
                }
            }

            @Override
            public void BACtrackBatteryLevel(int percentage) {
                if (bacTrackAPICallbacks != null) {
                    bacTrackAPICallbacks.BACtrackBatteryLevel(percentage);
                }
            }

            @Override
            public void BACtrackBatteryVoltage(byte voltage) {
                if(bacTrackAPICallbacks != null) {
                    // The unsigned byte is scaled before forwarding; 0xff masking makes negative
                    // bytes count from 128 to 255. For example, byte 100 gives 100 * 0.01 *
                    // 1.1999998 + 3 ≈ 4.2, and byte -1 becomes 255 and gives about 6.06.
                    bacTrackAPICallbacks.BACtrackBatteryVoltage((voltage & 0xff) * 0.01f * 1.1999998f + 3f);
                }
            }

            @Override
            public void BACtrackBlow(float percentageCompleted) {
                if (bacTrackAPICallbacks != null) {
                    bacTrackAPICallbacks.BACtrackBlow(percentageCompleted);
                }
            }

            @Override
            public void BACtrackConnected(BACTrackDeviceType deviceType) {
                // The type is stored before forwarding, so getBreathalyzerDeviceType reflects
                // whatever type was last reported here.
                mBreathalyzerDeviceType = deviceType;
                if (bacTrackAPICallbacks != null) {
                    bacTrackAPICallbacks.BACtrackConnected(deviceType);
                }
            }

            @Override
            public void BACtrackConnectionTimeout() {
                if (bacTrackAPICallbacks != null) {
                    bacTrackAPICallbacks.BACtrackConnectionTimeout();
                }
            }

            @Override
            public void BACtrackCountdown(int countdownValue) {
                if (bacTrackAPICallbacks != null) {
                    bacTrackAPICallbacks.BACtrackCountdown(countdownValue);
                }
            }

            @Override
            public void BACtrackDidConnect(String deviceName) {
                if (bacTrackAPICallbacks != null) {
                    bacTrackAPICallbacks.BACtrackDidConnect(deviceName);
                }
            }

            @Override
            public void BACtrackDisconnected() {
                if (bacTrackAPICallbacks != null) {
                    bacTrackAPICallbacks.BACtrackDisconnected();
                }
            }

            @Override
            public void BACtrackError(int errorValue) {
                if (bacTrackAPICallbacks != null) {
                    bacTrackAPICallbacks.BACtrackError(errorValue);
                }
            }

            @Override
            public void BACtrackFirmwareVersion(String versionString) {
                if (bacTrackAPICallbacks != null) {
                    bacTrackAPICallbacks.BACtrackFirmwareVersion(versionString);
                }
            }

            @Override
            public void BACtrackFoundBreathalyzer(BACtrackDevice device) {
                if (bacTrackAPICallbacks != null) {
                    bacTrackAPICallbacks.BACtrackFoundBreathalyzer(device);
                }
            }

            @Override
            public void BACtrackResults(float bac) {
                if (bacTrackAPICallbacks != null) {
                    bacTrackAPICallbacks.BACtrackResults(bac);
                }
            }

            @Override
            public void BACtrackSerial(String serialNumber) {
                if (bacTrackAPICallbacks != null) {
                    bacTrackAPICallbacks.BACtrackSerial(serialNumber);
                }
            }

            @Override
            public void BACtrackStart() {
                if (bacTrackAPICallbacks != null) {
                    bacTrackAPICallbacks.BACtrackStart();
                }
            }

            @Override
            public void BACtrackUnits(BACtrackUnit units) {
                if (bacTrackAPICallbacks != null) {
                    bacTrackAPICallbacks.BACtrackUnits(units);
                }
            }

            @Override
            public void BACtrackUseCount(int useCount) {
                if (bacTrackAPICallbacks != null) {
                    bacTrackAPICallbacks.BACtrackUseCount(useCount);
                }
            }

            // Empty in this wrapper, so with this constructor onNoDeviceFound and
            // onConnectionFailed are not passed on to bacTrackAPICallbacks.
            @Override
            public void onNoDeviceFound() {
            }

            @Override
            public void onConnectionFailed() {
            }

            //MARK:- SKYN Things
            //MARK: Skyn Communication
            @Override
            public void onSkynByte(byte b) {
            }

            // The raw byte, bytes, payload, ack and finished events are dropped here; only the
            // decoded events below reach bacTrackSkynCallbacks.
            @Override
            public void onSkynBytes(byte[] commandBytes) {
            }

            @Override
            public void onSkynPayload(byte[] payload) {
            }

            @Override
            public void onSkynAck() {
            }

            @Override
            public void onSkynFinished() {
            }

            // The onSkyn* forwards do nothing while bacTrackSkynCallbacks is null, so Skyn events
            // are lost until a caller sets it.
            @Override
            public void onSkynCode(int code) {
                if (bacTrackSkynCallbacks != null) {
                    bacTrackSkynCallbacks.onSkynCode(code);
                }
            }

            @Override
            public void onSkynData(byte[] data) {
                if (bacTrackSkynCallbacks != null) {
                    bacTrackSkynCallbacks.onSkynData(data);
                }
            }

            @Override
            public void onSkynTimestamp(long timestamp) {
                if (bacTrackSkynCallbacks != null) {
                    bacTrackSkynCallbacks.onSkynTimestamp(timestamp);
                }
            }

            @Override
            public void onSkynEvent(SkynTypes.Event event) {
                if (bacTrackSkynCallbacks != null) {
                    bacTrackSkynCallbacks.onSkynEvent(event);
                }
            }

            @Override
            public void onSkynDuration(long duration) {
                if (bacTrackSkynCallbacks != null) {
                    bacTrackSkynCallbacks.onSkynDuration(duration);
                }
            }

            @Override
            public void onSkynFlag(boolean flag) {
                if (bacTrackSkynCallbacks != null) {
                    bacTrackSkynCallbacks.onSkynFlag(flag);
                }
            }

            // MARK: - Skyn State Machine
            @Override
            public void onSkynReady() {
                if (bacTrackSkynCallbacks != null) {
                    bacTrackSkynCallbacks.onSkynReady();
                }
            }

            @Override
            public void onSkynCount(long count, int fetchSteps) {
                if (bacTrackSkynCallbacks != null) {
                    bacTrackSkynCallbacks.onSkynCount(count, fetchSteps);
                }
            }

            // Has no @Override annotation but forwards like the others.
            public void onSkynStatus(SkynTypes.Status status) {
                if (bacTrackSkynCallbacks != null) {
                    bacTrackSkynCallbacks.onSkynStatus(status);
                }
            }

            @Override
            public void onSkynRecord(SkynTypes.Record record) {
                if (bacTrackSkynCallbacks != null) {
                    bacTrackSkynCallbacks.onSkynRecord(record);
                }
            }


        };

        // Make sure Bluetooth is available on this device
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // The three checks run in order: BLE feature, adapter enabled, then location. Each
            // throws before the scanner and queue exist, so a failed check yields no instance.
            throw new BluetoothLENotSupportedException("Bluetooth Low Energy is not available on this device.");
        }

        // Create a BluetoothManager to start getting the BluetoothAdapter
        final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // On a device with BLE but Bluetooth switched off, construction fails here with
        // BluetoothNotEnabledException.
        if (!mBluetoothAdapter.isEnabled()) {
            throw new BluetoothNotEnabledException("Bluetooth is not currently enabled on this device. Please enable Bluetooth first.");
        }

        // Requires both a location mode other than off and ACCESS_COARSE_LOCATION; see
        // isLocationServiceAvailable.
        if (!isLocationServiceAvailable(mContext)) {
            throw new LocationServicesNotEnabledException("Location services must be enabled and usage approved by the user for the BACTrackAPI to identify a BACTrack device.");
        }

        // This object is passed as both the scan-result listener and the restart listener, so
        // ScannerRequestsBluetoothReset and scanTimedOut both arrive here.
        mScanner = new BLEScanner(mBluetoothAdapter, this, this);
        mScanner.setLogger(mLogger);
        // The queue needs mGattCallback so GATT connections opened by its commands report their
        // events to it.
        mCommandQueue = new CommandQueue(mGattCallback);

        // The check runs in the background and does not block. A connect made before it finishes
        // uses the stored preference, which defaults to approved.
        updateAPIApprovalStatus(apiKey);

        Log.d(TAG, "BACtrackAPI created successfully.");
    }

    /**
     * Variant that uses the caller's BACtrackCallbacks directly. The public callback fields are
     * not consulted, and onNoDeviceFound and onConnectionFailed do reach the caller.
     */
    public BACtrackAPI (Context context, BACtrackCallbacks callbacks, String apiKey)
            throws BluetoothLENotSupportedException, BluetoothNotEnabledException, LocationServicesNotEnabledException {
        mContext = context;
        mCallbacks = callbacks;

        // Make sure Bluetooth is available on this device
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new BluetoothLENotSupportedException("Bluetooth Low Energy is not available on this device.");
        }

        // Create a BluetoothManager to start getting the BluetoothAdapter
        final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (!mBluetoothAdapter.isEnabled()) {
            throw new BluetoothNotEnabledException("Bluetooth is not currently enabled on this device. Please enable Bluetooth first.");
        }

        if (!isLocationServiceAvailable(mContext)) {
            // Same checks as the other constructor; only the wording of this message differs.
            throw new LocationServicesNotEnabledException("Location services must be enabled for the BACTrackAPI to identify a BACTrack device.");
        }

        mScanner = new BLEScanner(mBluetoothAdapter, this, this);
        mScanner.setLogger(mLogger);
        mCommandQueue = new CommandQueue(mGattCallback);

        updateAPIApprovalStatus(apiKey);

        Log.d(TAG, "BACtrackAPI created successfully.");
    }

    /**
     * Posts the whole teardown to the main looper, so GATT binder threads and the broadcast
     * receiver can call it. Work queued earlier on the main thread, such as the scan posted by
     * beginSkynBackgroundMode, runs in order after it.
     */
    private void disconnectDevice() {
        // Need to do this on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable(){

            public void run() {
                // The queue is cleared first, so no pending command runs against the GATT that is
                // about to close.
                mCommandQueue.clear();
                // With nothing connected, only mAPI is reset and the receiver unregistered; no
                // BACtrackDisconnected is raised from here.
                if (mBreathalyzer != null) {
                    try {
                        mScanner.stopScan();
                    } catch (BLEScanner.ScanException e) {
                        e.printStackTrace();
                    }
                    // Let the device API clean up before disconnecting (none for an unknown type)
                    if (mAPI != null) {
                        // The device API cleans up while the GATT is still open.
                        mAPI.cleanUp();
                    }

                    mLogger.logInfo("Disconnected from " + mBreathalyzer.getDevice().getAddress() + " (" + mBreathalyzer.getDevice().getName() + ")");

                    // The address is copied before mBreathalyzer is cleared, because the poll
                    // below runs after that and needs it.
                    final String address = mBreathalyzer.getDevice().getAddress();

                    // From here isConnected returns false, even though the link may still show as
                    // connected until the poll below confirms it.
                    mBreathalyzer.close();
                    mBreathalyzer = null;
                    mBreathalyzerDeviceType = BACTrackDeviceType.BACTrackDeviceType_UNKNOWN;

                    // Poll once a second until the device no longer shows as connected, giving up
                    //  after the countdown runs out
                    final int countdown[] = {10}; // 10 seconds
                    // A one-element array lets the Runnable count down a captured final. Trace:
                    // checks run at 1 s, 2 s, ... 10 s while the count drops from 10 to 0, and if
                    // the link is still up at 11 s the disconnect counts as timed out.
                    final Handler handler = new Handler(Looper.getMainLooper());

                    handler.postDelayed(new Runnable(){
                        @Override
                        public void run() {
                            // Take a look at the connected device list and see if the UUID we
                            //  recorded is still present. If not, post a callback that we have
                            //  disconnected

                            BluetoothManager bm = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                            // Asks the system for devices still connected over GATT; a match on
                            // the saved address means the link has not dropped yet.
                            List<BluetoothDevice> connectedForGatt = bm.getConnectedDevices(BluetoothProfile.GATT);
                            boolean stillHasPeripheral = false;
                            for (int n = 0; n < connectedForGatt.size(); n++) {
                                if (connectedForGatt.get(n).getAddress().equals(address)) {
                                    stillHasPeripheral = true;
                                }
                            }

                            // Gone: the disconnect is logged and BACtrackDisconnected below is
                            // raised.
                            if (!stillHasPeripheral) {
                                mLogger.logInfo("UUID " + address + " has disconnected");
                            }
                            else if (countdown[0] > 0){
                                mLogger.logInfo("Still waiting for " + address + " to disconnect (countdown: " + countdown[0] + ")...");
                                countdown[0]--;
                                // Reposting and returning skips the disconnected callback until a
                                // later check ends the wait.
                                handler.postDelayed(this, 1000);
                                return;
                            }
                            else {
                                mLogger.logInfo("Disconnect for " + address + " has timed out.");

                                // Notify the internal callbacks, if any
                                if (bacTrackInternalCallbacks != null) {
                                    // On timeout the internal listener hears about it first, and
                                    // BACtrackDisconnected is still raised afterward.
                                    bacTrackInternalCallbacks.onDisconnectTimedOut();
                                }
                            }

                            // Raised once per teardown of a connected device, whether the link
                            // dropped or the wait timed out.
                            mCallbacks.BACtrackDisconnected();
                        }
                    }, 1000);
                }
                // Cleared after the teardown above is posted, so Skyn calls and pass-through
                // methods fail or return false from here on.
                mAPI = null;

                try {
                    // Throws IllegalArgumentException when the receiver is not registered, for
                    // example when no scan was started or it was already unregistered. It is
                    // caught so teardown still completes. During a Bluetooth restart it stays
                    // registered, so STATE_ON still clears mRestartingBluetooth.
                    if (!mRestartingBluetooth) {
                        // Keeping the receiver registered during a restart lets STATE_ON arrive
                        // and end the restart.
                        mContext.unregisterReceiver(mBluetoothStateReceiver);
                        mBluetoothStateReceiverRegistered = false;
                    }

                } catch (IllegalArgumentException e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The in-memory result takes priority. Without it the stored preference is used, and it
     * defaults to true, so a fresh install with no network or no finished check still allows
     * connections.
     */
    private boolean isAPIKeyApproved() {
        if (mAPIApproved == null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            return sp.getBoolean(kAPIKeyPreference, true); // Defaults to true if not yet verified
        }
        else {
            return mAPIApproved;
        }
    }

    /**
     * Static method. Call this and ensure the result is true before creating a new BACtrackAPI, to
     *  ensure that it will not throw an Exception
     * @param context   - The context calling this method
     * @return          - True if and only if locations services are available to the current device
     */
    public static boolean isLocationServiceAvailable(Context context){
        // Returns false when LOCATION_MODE is off, when ACCESS_COARSE_LOCATION is not granted, or
        // when the setting cannot be read (the exception is caught and printed).
        boolean locationServicesAvailable = false;
        final int secureLocationMode;
        try {
            secureLocationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            locationServicesAvailable = (secureLocationMode != Settings.Secure.LOCATION_MODE_OFF) &&
                    // Location mode must permit use of app in addition to existing
                    (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return locationServicesAvailable;
    }

    /**
     * Executes a network request on a background thread to verify whether or not the API key
     *  is approved for use.
     */
    private void updateAPIApprovalStatus(final String apiKey) {

        // This function will only execute if there is an active network connection
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the check is skipped, mAPIApproved stays null, and the stored
        // preference decides.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return;
        }

        // The request runs on a separate thread because network calls are not allowed on the main
        // thread; the result is written to shared fields from that thread.
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {

            try {
                // The key is sent as a query parameter on a plain GET; the response body is never
                // read, only the status code.
                String query = "https://developer.vendor.example/verify/?api_token=" + apiKey;
                URL url = new URL(query);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("Accept-Charset", "UTF-8");
                connection.setRequestMethod("GET");
                connection.connect();

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);

                // 401 === Bad API Key
                if (connection.getResponseCode() == 401) {
                    // Only 401 counts as declined; any other response, such as 200 or 500, marks
                    // the key approved. Exceptions such as a failed connection leave both the
                    // field and the preference unchanged.
                    mAPIApproved = false;
                    // commit() writes synchronously, which is fine here because this already runs
                    // on the background thread.
                    sp.edit().putBoolean(kAPIKeyPreference, false).commit();
                } else {
                    mAPIApproved = true;
                    sp.edit().putBoolean(kAPIKeyPreference, true).commit();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Receives a callback from BLEScanner that its scan application registration failed. The
     *  Bluetooth adaptor is then restarted.
     */
    @Override
    public void ScannerRequestsBluetoothReset() {
        // Only starts the cycle: it sets the flag, then disables the adapter.
        // mBluetoothStateReceiver tears down the connection on STATE_OFF, re-enables the adapter
        // and clears the flag on STATE_ON, but only while it is registered by an earlier
        // startScan.
        mLogger.logWarning("Scan application registration failed. Attempting to restart Bluetooth adaptor.");

        // Now we need to power-down and power-up the BLE
        mRestartingBluetooth = true;

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.disable(); // See mBluetoothStateReceiver to see what happens next
    }

    /**
     * Disconnects any connected breathalyzer and starts an indefinite low-power scan for synced
     *  Skyn devices.
     */
    public void beginSkynBackgroundMode() {
        // Runs only with a current connection; otherwise the scan is simply started.
        if (mBreathalyzer != null) {
            // disconnect() is asynchronous, so the teardown is posted here rather than left to
            // STATE_DISCONNECTED, and the scan below is posted behind it so the teardown does not
            // stop it.
            mBreathalyzer.disconnect();
            disconnectDevice();
        }

        // A low-power scan with no timeout, filtered to the SKYN_SYNC_SERIAL service only.
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .build();

        List<UUID> scanClasses = new ArrayList<>();
        scanClasses.add(Services.SKYN_SYNC_SERIAL);

        List<ScanFilter> filters = new ArrayList<>();
        for (UUID service : scanClasses) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(service)).build());
        }

        // Posting places the scan behind the teardown posted by disconnectDevice. That teardown
        // stops the scan and unregisters the receiver, so running first would undo this scan;
        // startScan then registers the receiver again. Timeout 0 means the scan does not end by
        // itself.
        new Handler(Looper.getMainLooper()).post(() -> startScan(filters, scanSettings, 0));
    }

    /**
     * Command.Listener - reports a failed connection if one of the initialization commands
     *  (connect or service discovery) fails
     * @param command   - The command that failed to complete properly
     */
    @Override
    public void commandFailed(Command command) {
        // Only the two setup commands count as a failed connection; failures of other commands,
        // such as the notification descriptor write, are ignored here.
        if (command instanceof ConnectCommand || command instanceof DiscoverServicesCommand) {
            mCallbacks.onConnectionFailed();
        }
    }

    @Override
    public void commandComplete(Command command) {
    }

    @Override
    public void commandCancelled(Command command) {
    }

    public void commandTimedOut(Command command) {
        if (command instanceof ConnectCommand) {
            mCallbacks.BACtrackConnectionTimeout();
        }
        else if (command instanceof DiscoverServicesCommand) {
            if (mBreathalyzer != null) {
                // Disconnect here will propagate a BACtrackDisconnected
                mLogger.logInfo("Services not discovered within time-out, disconnecting.");
                mBreathalyzer.disconnect();
            }
        }
    }

    /**
     * Connect to the given Breathalyzer using the default connection timeout.
     * @param device - The device to which the app should connect
     */
    public void connectToDevice(BACtrackDevice device) {

        // Uses the static timeout as it stands at this call.
        Log.d(TAG, "connect to Device now!" + device);

        connectToDeviceWithTimeout(device, CONNECTION_TIMEOUT_MS);
    }

    /**
     * Connect to the given Breathalyzer, stopping any running scan first.
     * @param device - The device to which the app should connect
     */
    public void connectToDeviceWithTimeout(BACtrackDevice device, long timeoutMs) {

        // The scan is stopped first, so a key rejection or an existing connection still ends
        // scanning.
        mLogger.logInfo("Connecting to device " + device.device.getAddress() + " (" + device.device.getName() + ") with timeout " + timeoutMs);

        try {
            mScanner.stopScan();
        }
        catch (BLEScanner.ScanException e) {
            e.printStackTrace();
        }

        // A declined key raises BACtrackAPIKeyDeclined and connects nothing; the device is still
        // chosen and the scan is still stopped.
        if (!isAPIKeyApproved()) {
            mLogger.logError("FATAL ERROR: BacTrack API use not approved.");
            mCallbacks.BACtrackAPIKeyDeclined("Verification of the included BACtrack API Key has failed. Please provide a valid BACtrack API key and restart the app.");
        }
        else if (!isConnected()) {

            // Must be set before the connect is queued, because STATE_CONNECTED reads it to choose
            // the DeviceAPI and the discovery timeout.
            mBreathalyzerDeviceType = device.type;

            Command connectCommand = new ConnectCommand(mContext, this, mBluetoothAdapter, device.device);
            connectCommand.setTimeoutMs(timeoutMs);
            mCommandQueue.enqueue(connectCommand);
        }
        else {
            // isConnected only turns true at STATE_CONNECTED, so this guard does not catch an
            // attempt that is still pending.
            mLogger.logWarning("connectToDeviceWithTimeout: There is a device already connected! Disconnect first");
        }
    }

    /**
     * Continues to scan indefinitely until a BACtrack is found. Then stops when found.
     */
    public void connectToNearestBreathalyzer() {
        // Starts a scan with no timeout plus the one-second polling timer; the timer connects to
        // the first closest device it sees.
        Log.d(TAG, "connectToNearestBreathalyzer() requested");
        if (!isConnected()) {
            startScanAndConnectToNearestBreathalyzerIndefinite();
        }
        else {
            mLogger.logWarning("connectToNearestBreathalyzer: Already connected! Doing nothing.");
        }
    }

    /**
     * Scans briefly prior to connecting to the nearest available BACtrack.
     */
    public void connectToNearestBreathalyzerWithTimeout() {
        Log.d(TAG, "connectToNearestBreathalyzerWithTimeout() requested");
        if (!isConnected()) {
            // Both the 1000 ms scan timeout, through scanTimedOut, and the polling timer can lead
            // to connectToDevice here.
            startBreathalyzerScan(SCAN_TIME_MS);
            mConnectToNearestHandler = new Handler(Looper.getMainLooper());
            startConnectToNearestTimer();
        }
        else {
            mLogger.logWarning("connectToNearestBreathalyzerWithTimeout: Already connected! Doing nothing.");
        }
    }

    /**
     * Precondition: the connected device must be of type SKYN, because mAPI is cast to SkynAPI,
     * and the cast throws ClassCastException for any other DeviceAPI.
     */
    public void discardFetchedSkynRecords() {
        if (!isConnected() || mAPI == null) {
            mLogger.logError("Skyn Discard Fetched Records call failed");
            return;
        }

        SkynAPI api = (SkynAPI) mAPI;
        api.discardFetchedRecords();
    }

    /**
     * Stopping the scan does not clear mConnectToNearestHandler, but the polling timer ends on its
     * own once it sees no scan running.
     */
    public void disconnect(){
        if (mScanner.isScanning()) {
            mLogger.logInfo("Disconnect from breathalyzer called, scan in progress. Stopping...");
            try {
                mScanner.stopScan();
            } catch (BLEScanner.ScanException e) {
                mLogger.logError("disconnect: " + e.getMessage());
                e.printStackTrace();
            }
        }

        if(isConnected()){
            Log.d(TAG, "disconnect from breathalyzer called");
            // Pending commands are dropped before disconnecting. The rest of the teardown happens
            // later, when STATE_DISCONNECTED calls disconnectDevice.
            mCommandQueue.clear();
            mBreathalyzer.disconnect();
        } else {
            Log.d(TAG, "disconnect called but no breathalyzer is connected. Doing nothing.");
        }

    }

    /**
     * Same precondition as discardFetchedSkynRecords: only valid for a SKYN connection, because of
     * the cast.
     */
    public void fetchSkynRecords() {
        if (!isConnected() || mAPI == null) {
            mLogger.logError("Skyn Fetch Records call failed");
            return;
        }

        SkynAPI api = (SkynAPI) mAPI;
        api.fetchRecords();
    }

    // For use by the scanner
    @Override
    public void foundDevice(BACtrackDevice device) {
        // Every scan result goes straight on to BACtrackFoundBreathalyzer, with no filtering or
        // de-duplication here.
        mLogger.logInfo("foundDevice: " + device.device.getAddress() + " (" + device.device.getName() + ")");
        mCallbacks.BACtrackFoundBreathalyzer(device);
    }

    /**
     * This and the other pass-through methods return false without contacting the device when
     * nothing is connected or mAPI is null; otherwise they return what the device API returns.
     */
    public boolean getBreathalyzerBatteryVoltage(){
        if(isConnected() && mAPI != null) {
            return mAPI.readBatteryVoltage();
        }
        return false;

    }

    public boolean getBreathalyzerCalibrationResults(){
        if(isConnected() && mAPI != null) {
            return mAPI.readCalibrationResults();
        }
        return false;
    }

    /**
     * Returns the type set before connecting, so during a pending attempt it already shows the
     * target's type; after teardown it shows UNKNOWN.
     */
    public BACTrackDeviceType getBreathalyzerDeviceType(){
        return mBreathalyzerDeviceType;
    }

    public boolean getBreathalyzerProtectionBit(){
        if(isConnected() && mAPI != null) {
            return mAPI.readProtectionBit();
        }
        return false;
    }

    public boolean getBreathalyzerTransmitPower(){
        if(isConnected() && mAPI != null) {
            return mAPI.readTransmitPower();
        }
        return false;
    }

    public boolean getFirmwareVersion(){
        if(isConnected() && mAPI != null) {
            return mAPI.readFirmwareVersion();
        }
        return false;
    }

    public boolean getSerialNumber(){
        if(isConnected() && mAPI != null) {
            return mAPI.readSerialNumber();
        }
        return false;
    }

    public boolean getUseCount(){
        if(isConnected() && mAPI != null) {
            return mAPI.readUseCount();
        }
        return false;
    }

    /**
     * Requires a SKYN connection, because mAPI is cast to SkynAPI.
     */
    public void initiateSkynPairing() {
        if (!isConnected() || mAPI == null) {
            mLogger.logError("initateSkynPairing failed");
            return;
        }

        // SKYN: Start pairing
        SkynAPI api = (SkynAPI) mAPI;
        api.startPairing();
    }

    public boolean isBluetoothEnabled(){
        if(mBluetoothAdapter != null) {
            return mBluetoothAdapter.isEnabled();
        }
        return false;
    }

    /**
     * False while a ConnectCommand is still pending, and false again as soon as the posted
     * teardown in disconnectDevice runs.
     */
    public boolean isConnected(){
        return (mBreathalyzer != null);
    }

    /**
     * Attempts to pulse the first onboard LED.
     * @param   loop    Passed on to the connected device
     * @return  True if the request was posted successfully. False if not connected or the
     *          device rejected the request.
     */
    public boolean pulseLedOne(boolean loop) throws UnsupportedOperationException{
        // Declares UnsupportedOperationException but does not catch it, unlike turnOnLedOne, so a
        // device API that throws passes the exception to the caller.
        if(isConnected() && mAPI != null) {
            return mAPI.pulseLedOne(loop);
        }
        return false;
    }

    public boolean pulseLedTwo(boolean loop){

        if(isConnected() && mAPI != null) {
            return mAPI.pulseLedTwo(loop);
        }
        return false;
    }

    public boolean readUnitsFromDevice(){
        if(isConnected() && mAPI != null) {
            return mAPI.readUnits();
        }
        return false;
    }

    public boolean resetBACTimeout(){
        if(isConnected() && mAPI != null) {
            return mAPI.resetBacTimeout();
        }
        return false;
    }

    /**
     * Called by the scanner when a scan fails; reports the error.
     * @param errorCode
     */
    @Override
    public void scanFailed(int errorCode){
        mLogger.logWarning("Scan failed: " + errorCode);

        // A failed scan is reported like an empty one through onNoDeviceFound; with the
        // BACtrackAPICallbacks constructor, that event goes no further.
        mCallbacks.onNoDeviceFound();

        // Notify the internal callbacks, if any
        if (bacTrackInternalCallbacks != null) {
            bacTrackInternalCallbacks.onScanFailed(errorCode);
        }
    }

    /**
     * Initiate an indefinite scan for SKYN devices, for the purpose of pairing a new Skyn.
     */
    public void scanForSkynPairing() {
        // Unlike scanForSkynTest, this starts even while a device is connected. It scans with no
        // timeout, filtered to the SKYN_SERIAL service.
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                .build();

        List<UUID> scanClasses = new ArrayList<>();
        scanClasses.add(Services.SKYN_SERIAL);

        List<ScanFilter> filters = new ArrayList<>();
        for (UUID service : scanClasses) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(service)).build());
        }

        startScan(filters, scanSettings, 0);
    }

    public void scanForSkynTest() {
        // Does nothing while connected; otherwise it scans exactly as scanForSkynPairing does.
        if (mBreathalyzer != null) {
            return;
        }

        ScanSettings scanSettings = new ScanSettings.Builder()
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                .build();

        List<UUID> scanClasses = new ArrayList<>();
        scanClasses.add(Services.SKYN_SERIAL);

        List<ScanFilter> filters = new ArrayList<>();
        for (UUID service : scanClasses) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(service)).build());
        }

        startScan(filters, scanSettings, 0);
    }

    @Override
    public void scanTimedOut() {
        mLogger.logInfo("Scan timed out");

        // Runs after a timed scan: it connects to the closest device found, or reports
        // onNoDeviceFound when the scan found nothing.
        BACtrackDevice nearest = mScanner.getClosestDevice();
        if (nearest == null) {
            mCallbacks.onNoDeviceFound();
        }
        else {
            connectToDevice(nearest);
        }
    }

    /**
     * Overrides the type used at the next STATE_CONNECTED; connectToDeviceWithTimeout overwrites
     * it again with the device's own type.
     */
    public void setBreathalyzerDeviceType(BACTrackDeviceType deviceType){
        mBreathalyzerDeviceType = deviceType;
    }

    /**
     * Sets the amount of time waited for a successful connection
     * @param milliseconds the time waited in milliseconds before connection times out
     */
    public void setConnectionTimeoutMs(long milliseconds) {
        // Writes the static field, so it changes the timeout for every instance, and only for
        // connectToDevice calls made after this.
        CONNECTION_TIMEOUT_MS = milliseconds;
    }

    public boolean setLedOneIntensity(int intensity){
        if(isConnected() && mAPI != null) {
            return mAPI.setLedOneIntensity(intensity);
        }
        return false;
    }

    public boolean setLedTwoIntensity(int intensity){
        if(isConnected() && mAPI != null) {
            return mAPI.setLedTwoIntensity(intensity);
        }
        return false;
    }

    public void setLogger(BACtrackLogger logger) {
        mLogger = logger;
        // The scanner gets the same logger, so scan logs and connection logs go to one place.
        mScanner.setLogger(logger);
    }

    /**
     * Requires a SKYN connection, because mAPI is cast to SkynAPI.
     */
    public void skynStartSync() {
        if (!isConnected() || mAPI == null) {
            mLogger.logError("Skyn Start Sync call failed");
            return;
        }

        SkynAPI api = (SkynAPI) mAPI;
        api.startSync();
    }

    /**
     * Attempts to start scanning for nearby BACTrack devices
     */
    public void startBreathalyzerScan(long timeMs) {

        // Aggressive matching, low latency and reporting on a single advertisement make matches
        // show up quickly.
        ScanSettings scanSettings =
                new ScanSettings.Builder()
                        .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                        .build();

        List<UUID> scanClasses = new ArrayList<>();
        // Filters on the MOBILE, MOBILEV2, C6 and VIO services; SKYN devices are not matched,
        // because they have their own scan methods.
        scanClasses.add(Services.MOBILE_GENERAL);
        scanClasses.add(Services.MOBILEV2_BREATH);
        scanClasses.add(Services.C6_GENERAL);
        scanClasses.add(Services.VIO_SERIAL);

        List<ScanFilter> filters = new ArrayList<>();
        for (UUID service : scanClasses) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(service)).build());
        }

        // A timeMs of 0 passes through as the no-timeout case described for startScan.
        startScan(filters, scanSettings, timeMs);
    }

    public boolean startCountdown(){

        if(isConnected() && mAPI != null) {
            return mAPI.startCountdown();
        }
        return false;
    }

    /**
     * Starts the scan. After the scan time completes, the scanTimedOut callback will run and
     *  connect to the nearest device found, if any.
     * @param filters       - Set of scan filters
     * @param scanSettings  - Scan settings
     * @param timeoutMs     - Timeout, in milliseconds. 0 if indefinite scan (until connect or stopScan())
     */
    public void startScan(List<ScanFilter> filters, ScanSettings scanSettings, long timeoutMs) {

        // The adapter-state receiver is registered by a scan start unless it already is, and
        // unregistered in disconnectDevice.
        if (!mBluetoothStateReceiverRegistered) {
            // Registered before the scan starts, so adapter state changes are caught for the whole
            // scan.
            mContext.registerReceiver(mBluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            mBluetoothStateReceiverRegistered = true;
        }

        BluetoothManager bm = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // Devices already connected over GATT are only logged; the scan starts anyway.
        List<BluetoothDevice> connectedForGatt = bm.getConnectedDevices(BluetoothProfile.GATT);
        if (connectedForGatt.size() > 0) {
            mLogger.logWarning("startScan called but devices already connected:");
            for (int n = 0; n < connectedForGatt.size(); n++) {
                BluetoothDevice connected = connectedForGatt.get(n);
                mLogger.logWarning("Connected device " + n + ".) " + connected.getAddress() + "(" + connected.getName() + ")");
            }
        }

        // Already a scan in progress, shut it down so that we can start up again
        if (mScanner.isScanning()) {
            // The old scan is stopped before starting again, so the new filters and settings
            // replace the old ones.
            mLogger.logInfo("Scan already in progress. Stopping scan (scan restart)...");
            try {
                mScanner.stopScan();
            } catch (BLEScanner.ScanException e) {
                mLogger.logWarning("startScan: Unable to stop existing scan: " + e.getMessage());
                e.printStackTrace();
            }
        }

        try {
            // A start failure is only logged, with no callback, so the caller has no sign that no
            // scan is running.
            mScanner.startScan(filters, scanSettings, timeoutMs);
        } catch (BLEScanner.StartException e) {
            mLogger.logWarning("startScan: Unable to start: " + e.getMessage());
            e.printStackTrace();
        } catch (BLEScanner.ScanException e) {
            mLogger.logError("startScan: Unable to start: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void startScanAndConnectToNearestBreathalyzerIndefinite() {
        // Timeout 0 makes the scan run until something stops it; the polling timer then connects
        // to the first closest device found.
        startBreathalyzerScan(0);

        mConnectToNearestHandler = new Handler(Looper.getMainLooper());
        startConnectToNearestTimer();
    }

    public ArrayList<BACtrackDevice> stopScan() {
        try {
            // Nulling the handler first means a later failed connection does not restart polling,
            // and a pending timer run ends because the scan has stopped.
            mConnectToNearestHandler = null;
            mScanner.stopScan();
        }
        catch (BLEScanner.ScanException e) {
            mLogger.logError("stopScan: Unable to stop: " + e.getMessage());
            e.printStackTrace();
        }

        // Returns the scanner's found list even if stopping failed.
        return mScanner.getFoundDevices();
    }

    public BACtrackDevice stopScanAndGetClosestBreathalyzer(){
        stopScan();
        // Reads the closest device after stopping, so no further results can change it; the result
        // is null when none was found.
        return mScanner.getClosestDevice();
    }

    /**
     * Attempts to turn the first onboard LED on.
     * @param     onOff - True to turn on, false to turn off
     * @return    True if the request was posted successfully. False if not connected, or if the
     *            current device does not support this operation.
     */
    public boolean turnOnLedOne(boolean onOff) throws UnsupportedOperationException{
        if(isConnected() && mAPI != null) {
            try {
                // The one pass-through that catches UnsupportedOperationException, turning an
                // unsupported device into a plain false return.
                return mAPI.turnOnLedOne(onOff);
            }
            catch (UnsupportedOperationException exception) {
                return false;
            }
        }
        return false;
    }

    public boolean turnOnLedTwo(boolean onOff) {
        if(isConnected() && mAPI != null) {
            // Does not catch UnsupportedOperationException, unlike turnOnLedOne.
            return mAPI.turnOnLedTwo(onOff);
        }
        return false;
    }

    /**
     * Writes the BAC units to the Breathalyzer.
     * @param units The units to set to the Breathalyzer.
     * @return true if the units were written, false otherwise
     */
    public boolean writeUnitsToDevice(BACtrackUnit units){
        if(isConnected() && mAPI != null) {
            // Returns whatever the device API reports for the write, or false when no device is
            // connected.
            return mAPI.writeUnits(units);
        }
        return false;
    }
}
