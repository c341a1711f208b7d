package com.bravalio;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

import android_serialport_api.SerialPort;

import com.felhr.usbserial.CH34xSerialDevice;
import com.felhr.usbserial.CP2102SerialDevice;
import com.felhr.usbserial.FTDISerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.google.android.things.pio.UartDevice;

import cz.obnoto.android.dochazka.ui.MainActivity;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// USB relay and USB-RS485 converter (CH340): VID = 1A86, PID = 7523

public class UsbRelayManager extends CordovaPlugin {

    public static final String TAG = "UsbRelayManager";
    /**
     * Bluetooth code logs under this tag, the plain tag prefixed with "BT-", so its lines can be
     * filtered apart from the USB and serial lines.
     */
    private static final String BT_TAG = "BT-" + TAG;
    /**
     * Extra key put on the permission intent in requestUsbDeviceActivation; the permission
     * receiver drops any broadcast whose value here is not this class's fully qualified name.
     */
    private static final String USB_PERMISSION_REQUEST_ORIGIN = "usbPermissionRequestOrigin";
    /**
     * Extra key carrying the KnownUsbDevice constant name, so that the receiver can rebuild the
     * device type with valueOf once the system permission dialog returns, without recognizing the
     * device a second time.
     */
    private static final String KNOWN_USB_DEVICE_TYPE = "knownUsbDeviceType";
    /**
     * The action strings below are compared in execute against the action name sent from
     * JavaScript, and each one selects a single handler method; renaming one breaks the JavaScript
     * side that calls it.
     */
    private static final String ACTION_GET_UNRECOGNIZED_SCAN_COUNT = "getUnrecognizedScanCount";
    private static final String ACTION_GET_INPUT_DEVICES = "getInputDevices";
    private static final String ACTION_LISTEN_FOR_KEYBOARD_CODES = "listenForKeyboardCodes";
    private static final String ACTION_STOP_LISTENING_FOR_KEYBOARD_CODES = "stopListeningForKeyboardCodes";
    private static final String ACTION_DISCOVER_BLUETOOTH_TEMPERATURE_METERS = "discoverBluetoothTemperatureMeters";
    private static final String ACTION_ACTIVATE_BLUETOOTH_TEMPERATURE_MEASUREMENT = "activateBluetoothTemperatureMeasurement";
    private static final String ACTION_DEACTIVATE_BLUETOOTH_TEMPERATURE_MEASUREMENT = "deactivateBluetoothTemperatureMeasurement";
    private static final String ACTION_LISTEN_FOR_BODY_TEMPERATURE_MEASUREMENTS = "listenForBodyTemperatureMeasurements";
    private static final String ACTION_STOP_LISTENING_FOR_BODY_TEMPERATURE_MEASUREMENTS = "stopListeningForBodyTemperatureMeasurements";
    private static final String ACTION_IS_TEMPERATURE_METER_CONNECTED = "isTemperatureMeterConnected";
    private static final String ACTION_LISTEN_FOR_TEMPERATURE_METER_CONNECTION_STATUS_CHANGES = "listenForTemperatureMeterConnectionStatusChanges";
    private static final String ACTION_STOP_LISTENING_FOR_TEMPERATURE_METER_CONNECTION_STATUS_CHANGES = "stopListeningForTemperatureMeterConnectionStatusChanges";
    private static final String ACTION_ACTIVATE_BUILTIN_SERIAL_PORT = "activateBuiltinSerialPort";
    private static final String ACTION_DEACTIVATE_ALL_BUILTIN_SERIAL_PORTS = "deactivateAllBuiltinSerialPorts";

    /**
     * One custom broadcast action serves both the PendingIntent built in
     * requestUsbDeviceActivation and the IntentFilter of deviceUsbPermissionReceiver; the two must
     * stay equal or permission results never reach the receiver.
     */
    private static final String ACTION_USB_PERMISSION = "cz.obnoto.android.dochazka.ui.USB_PERMISSION";

    /**
     * These codes key bluetoothActivationRequests and come back through onActivityResult. validate
     * only accepts values above zero, and two requests pending under the same code would overwrite
     * each other in the map.
     */
    private static final int REQUEST_CODE_ACTIVATE_BLUETOOTH_FOR_DEVICE_PAIRING = 6559984;
    private static final int REQUEST_CODE_ACTIVATE_BLUETOOTH_FOR_TEMP_MEASUREMENT = 2445887;

    /**
     * Ring buffer of the 20 most recent detach timestamps: once full, each add evicts the oldest
     * entry. Writers in deactivateUsbDevice and the reader in getUnrecognizedScanCount both
     * synchronize on this object.
     */
    private static final CircularFifoQueue<String> LAST_USB_DEACTIVATE_EVENT_TIMES = new CircularFifoQueue<>(20);
    /**
     * Pending Bluetooth enable requests keyed by request code. issue puts a request here when it
     * shows the system dialog, and approve or refuse removes it, so a code is present only while
     * its dialog is unanswered.
     */
    private static final Map<Integer, BluetoothActivationRequest> bluetoothActivationRequests = new HashMap<>();

    /**
     * Static so that the static nested thermometer controllers can reach it.
     * listenForTemperatureMeasurements sets it and stopListeningForTemperatureMeasurements clears
     * it; while it is null, measured temperatures are silently dropped.
     */
    private static CallbackContext temperatureMeasurementCallbackContext;

    /**
     * Command bytes that powerUp and powerDown write to each device in usbRelays.
     */
    private static final byte[] openPinCheckCode = {(byte) 0xA0, 0x01, 0x01, (byte) 0xA2};   //turn_on CH340 control command
    private static final byte[] closePinCheckCode = {(byte) 0xA0, 0x01, 0x00, (byte) 0xA1};  //turn_off

    /**
     * Command bytes that powerRs485Relay writes to every writer in activeBuiltinSerialPorts; the
     * prefix parser recognizes their echo as hex text and ignores it.
     */
    private static final byte[] rs485RelayOpen = {0x01, 0x06, 0x00, 0x01, 0x01, 0x00, (byte) 0xD9, (byte) 0x9A};   //relay open command
    private static final byte[] rs485RelayClose = {0x01, 0x06, 0x00, 0x01, 0x02, 0x00, (byte) 0xD9, (byte) 0x6A};  //relay close

    /**
     * Holds the CH34x devices opened by RS485ConverterController: activation adds the device and
     * closeConverter removes it. powerUp and powerDown iterate over this set.
     */
    @Deprecated
    private static final Set<CH34xSerialDevice> usbRelays = new HashSet<>();

    /**
     * Set of all serial port writers associated with all active BuiltinSerialPortControllers and also with
     * RS485ConverterControllers
     */
    @Deprecated
    private static final Set<Rs485PortDataWriter> activeBuiltinSerialPorts = new HashSet<>();

    // ===================================================
    private interface Rs485PortDataWriter {
        /**
         * Sends raw bytes to one open port. The implementations wrap either the output stream of a
         * file-based SerialPort or a USB serial device, so the relay methods need not know which
         * kind of port they write to.
         */
        void write(byte[] data) throws IOException;
        /**
         * Pushes buffered bytes out. The USB-backed implementation leaves this empty because its
         * write hands the data straight to the device.
         */
        void flush() throws IOException;
    }
    // ===================================================

    private volatile CallbackContext keyboardCodesCallbackContext; // do not confuse this with the ones in UsbDeviceControllers
    /**
     * An attach is not activated directly: it goes through requestUsbDeviceActivation, which
     * ignores unrecognized devices and asks for permission first when needed. A detach goes to
     * deactivateUsbDevice, which matches by device id.
     */
    private final BroadcastReceiver deviceAttachedDetachedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The device may be null if the extra is absent; usbDeviceToString then returns null,
            // so the log line just shows "null".
            final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                Log.d(TAG, "Device attached: " + usbDeviceToString(device));
                requestUsbDeviceActivation(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                Log.d(TAG, "Device detached: " + usbDeviceToString(device));
                deactivateUsbDevice(device);
            }
        }
    };

    /**
     * Completes the permission round trip that requestUsbDeviceActivation starts. The broadcast
     * passes three checks (action, origin, device type) before the grant flag decides between
     * activation and an error sent to JavaScript. Every failure inside, including a bad type name,
     * is caught and only logged.
     */
    private final BroadcastReceiver deviceUsbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = null;
            try {
                String action = intent.getAction();

                // Returns early on a foreign action, so this receiver only handles the USB
                // permission action.
                if (!ACTION_USB_PERMISSION.equals(action)) {
                    Log.w(TAG, "Invoked DeviceUsbPermissionReceiver with unknown action: " + action);
                    return;
                }

                String intentOrigin = intent.getStringExtra(USB_PERMISSION_REQUEST_ORIGIN);
                // Compares with the class name stored at request time; intents without this origin
                // are logged and ignored.
                if (!UsbRelayManager.class.getName().equals(intentOrigin)) {
                    Log.w(TAG, "Invoked DeviceUsbPermissionReceiver with wrong origin: " + intentOrigin);
                    return;
                }

                String knownUsbDeviceTypeName = intent.getStringExtra(KNOWN_USB_DEVICE_TYPE);
                // Without the type name the controller class cannot be chosen, so the broadcast is
                // dropped.
                if (knownUsbDeviceTypeName == null) {
                    Log.w(TAG, "Ivoked DeviceUsbPermissionReceiver without 'device type' extra");
                    return;
                }

                // valueOf throws IllegalArgumentException for a name that is not a constant; the
                // outer catch logs it together with the still-null device.
                KnownUsbDevice knownUsbDeviceType = KnownUsbDevice.valueOf(knownUsbDeviceTypeName);
                device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                // Defaults to false, so a broadcast lacking the grant extra counts as a rejection.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    Log.d(TAG, "Permission GRANTED for: " + usbDeviceToString(device));
                    activateUsbDevice(device, knownUsbDeviceType);
                } else {
                    Log.w(TAG, "Permission REJECTED for: " + usbDeviceToString(device));
                    String errorMsg = "Permission REJECTED to use: " + usbDeviceToString(device);
                    // The rejection goes to the keyboard codes callback, the same channel the
                    // scanned codes use, so a JavaScript listener learns about it without a
                    // separate subscription.
                    CameraPreview.propagateErrorToJavaScript(errorMsg, null, keyboardCodesCallbackContext);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error while activating USB device: " + usbDeviceToString(device), e);
            }
        }
    };

    /**
     * Passed to MultiKeyboards in listenForKeyboardCodes. For each entered code it looks up the
     * InputDevice that produced the key event and forwards the code, the device description and
     * the interception flag to the current keyboard codes callback.
     */
    private BarcodeButtonKeyListener.ButtonTextEnteredListener barcodeKeyListener = new BarcodeButtonKeyListener.ButtonTextEnteredListener() {
        @Override
        public boolean processButtonTextEntered(String code, KeyEvent keyEvent, String packageName, boolean wouldBeInterceptedByJavascript) {
            try {
                // With no JavaScript listener the code is dropped, yet the method still returns
                // true; false is returned only when the catch block runs.
                if (keyboardCodesCallbackContext != null) {
                    int deviceId = keyEvent.getDeviceId();

                    // The key event carries only a numeric device id, which InputManager turns
                    // into an InputDevice for createJsonFromInputDevice. Any exception on the way,
                    // such as a missing device, ends up in the catch block.
                    InputManager inputManager = (InputManager) cordova.getActivity().getApplicationContext().getSystemService(Context.INPUT_SERVICE);
                    InputDevice device = inputManager.getInputDevice(deviceId);
                    JSONObject deviceJson = createJsonFromInputDevice(device);

                    JSONObject resultJson = new JSONObject();
                    resultJson.put("code", code);
                    resultJson.put("device", deviceJson);
                    resultJson.put("wouldBeInterceptedByJavascript", wouldBeInterceptedByJavascript);

                    PluginResult result = new PluginResult(PluginResult.Status.OK, resultJson);
                    // Keeping the callback lets the same JavaScript callback receive every later
                    // code; without this flag Cordova would release it after the first result.
                    result.setKeepCallback(true);

                    keyboardCodesCallbackContext.sendPluginResult(result);
                }

                return true;
            } catch (Exception e) {
                // Routes the failure through errorHappened, which both logs it and forwards it to
                // the keyboard codes callback.
                this.errorHappened("Error while executing JS command for barcodeKeyListener.processButtonTextEntered", e);
                return false;
            }
        }

        @Override
        public void errorHappened(String errMsg, Throwable e) {
            Log.e(TAG, "Error while barcode key listening: " + errMsg, e);
            CameraPreview.propagateErrorToJavaScript(errMsg, e, keyboardCodesCallbackContext);
        }
    };

    /**
     * Second listener registered with MultiKeyboards. It receives devices described as
     * InputDevice2, which createJsonFromInputDevice2 turns into name and descriptor fields; unlike
     * barcodeKeyListener it adds no interception flag.
     */
    private MultiKeyboards.MultiKeyboardListener multiKeyboardListener = new MultiKeyboards.MultiKeyboardListener() {
        @Override
        public void processTextEntered(String code, MultiKeyboards.InputDevice2 inputDevice) {
            try {
                JSONObject deviceJson = createJsonFromInputDevice2(inputDevice);

                JSONObject resultJson = new JSONObject();
                resultJson.put("code", code);
                resultJson.put("device", deviceJson);

                PluginResult result = new PluginResult(PluginResult.Status.OK, resultJson);
                result.setKeepCallback(true);

                // The result is built before this check, so JSON errors are reported even when
                // nobody listens; sending only happens while a callback is registered.
                if (keyboardCodesCallbackContext != null) {
                    keyboardCodesCallbackContext.sendPluginResult(result);
                }
            } catch (Exception e) {
                // Passes silent as true, but errorEncountered ignores the flag and always logs and
                // forwards the error.
                this.errorEncountered("Error while executing JS command for multiKeyboardListener.processButtonTextEntered", e, true);
            }
        }

        @Override
        public void errorEncountered(String errMsg, Exception e, boolean silent) {
            Log.e(TAG, "Error while barcode key listening: " + errMsg, e);
            CameraPreview.propagateErrorToJavaScript(errMsg, e, keyboardCodesCallbackContext);
        }
    };

    /**
     * One attempt to make sure the Bluetooth adapter is on before a Bluetooth action runs. issue
     * either refuses at once when LE is unsupported, approves at once when the adapter is on, or
     * shows the system enable dialog and parks itself in bluetoothActivationRequests until
     * onActivityResult calls approve or refuse.
     */
    private class BluetoothActivationRequest {
        private final BluetoothActivationRequestConfiguration configuration;

        public BluetoothActivationRequest(BluetoothActivationRequestConfiguration configuration) {
            this.configuration = Objects.requireNonNull(configuration);
        }

        public synchronized void issue() {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A null default adapter means the device has no Bluetooth at all; the feature check
            // additionally rejects hardware without LE. Either case calls the denied action with
            // an explanatory exception.
            if (bluetoothAdapter == null || !cordova.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                this.refuse(new Exception("Bluetooth LE is not supported on this device"));
                return;
            }

            if (!bluetoothAdapter.isEnabled()) {
                // The configured code identifies this request when the dialog result returns,
                // which is why build insists on a positive value.
                int requestCode = configuration.getRequestCode();

                Intent bluetoothActivationIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Makes Cordova route the dialog result to this plugin's onActivityResult; without
                // it the request would stay in the map forever.
                cordova.setActivityResultCallback(UsbRelayManager.this);
                cordova.getActivity().startActivityForResult(bluetoothActivationIntent, requestCode);
                // Stored under its code so onActivityResult can find it. A second request issued
                // with the same code while the first dialog is open replaces the first, which then
                // never completes.
                bluetoothActivationRequests.put(requestCode, this);
            } else {
                // The adapter is already on, so the approved action runs synchronously on the
                // calling thread, which in the shown callers is a Cordova thread pool worker.
                this.approve();
            }
        }

        /**
         * Synchronized like issue and refuse, so completion cannot interleave with issue on the
         * same request object.
         */
        public synchronized void approve() {
            // the request is handled, so a later #onActivityResult must not react to it again
            bluetoothActivationRequests.remove(configuration.getRequestCode());

            notifyRequestApprovedListener();
        }

        /**
         * Any exception thrown by the approved action is logged here, so it cannot escape into
         * onActivityResult or issue.
         */
        private void notifyRequestApprovedListener() {
            try {
                Runnable requestApprovedAction = configuration.getRequestApprovedAction();
                if (requestApprovedAction != null) {
                    requestApprovedAction.run();
                }
            } catch (Exception e) {
                Log.e(BT_TAG, "Failed to notify bluetooth activation request approved listener", e);
            }
        }

        /**
         * Same removal as approve, then the denied action receives the reason, for example the
         * unsupported-LE exception or "Denied by user".
         */
        public synchronized void refuse(Exception e) {
            // the request is handled, so a later #onActivityResult must not react to it again
            bluetoothActivationRequests.remove(configuration.getRequestCode());

            invokeRequestDeniedAction(e);
        }

        /**
         * Exceptions from the denied action are only logged, matching
         * notifyRequestApprovedListener.
         */
        private void invokeRequestDeniedAction(Exception e) {
            try {
                Consumer<Exception> requestDeniedAction = configuration.getRequestDeniedAction();
                if (requestDeniedAction != null) {
                    requestDeniedAction.accept(e);
                }
            } catch (Exception ex) {
                Log.e(BT_TAG, "Failed to notify bluetooth activation denied listener", ex);
            }
        }
    }

    /**
     * Ignores request codes absent from bluetoothActivationRequests, such as results meant for
     * other plugins or requests already handled. RESULT_OK approves; any other result code,
     * including a cancelled dialog, refuses with "Denied by user".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        BluetoothActivationRequest bluetoothActivationRequest = bluetoothActivationRequests.get(requestCode);
        if (bluetoothActivationRequest != null) {
            if (resultCode == Activity.RESULT_OK) {
                bluetoothActivationRequest.approve();
            } else {
                bluetoothActivationRequest.refuse(new Exception("Denied by user"));
            }
        }
    }

    /**
     * Fluent builder used by the Bluetooth actions: set the code and the two actions, then build,
     * which validates before creating the request.
     */
    private class BluetoothActivationRequestBuilder {
        private final BluetoothActivationRequestConfiguration configuration = new BluetoothActivationRequestConfiguration();

        public BluetoothActivationRequestBuilder() {
        }

        public BluetoothActivationRequestBuilder withRequestCode(int requestCode) {
            this.configuration.setRequestCode(requestCode);
            return this;
        }

        public BluetoothActivationRequestBuilder withApprovedAction(Runnable requestApprovedAction) {
            this.configuration.setRequestApprovedAction(requestApprovedAction);
            return this;
        }

        public BluetoothActivationRequestBuilder withDeniedAction(Consumer<Exception> requestDeniedAction) {
            this.configuration.setRequestDeniedAction(requestDeniedAction);
            return this;
        }

        /**
         * Throws IllegalStateException when no positive request code was set; the default of -1
         * fails this check. The configuration object is passed on as is, not copied.
         */
        public BluetoothActivationRequest build() {
            this.configuration.validate();
            return new BluetoothActivationRequest(configuration);
        }
    }

    /**
     * Plain holder for the request settings. A requestCode of -1 means not set; null actions are
     * allowed and simply skipped when the request completes.
     */
    private static class BluetoothActivationRequestConfiguration {
        private int requestCode = -1;
        private Runnable requestApprovedAction = null;
        private Consumer<Exception> requestDeniedAction = null;

        public BluetoothActivationRequestConfiguration() {
        }

        public int getRequestCode() {
            return requestCode;
        }

        public void setRequestCode(int requestCode) {
            this.requestCode = requestCode;
        }

        public Runnable getRequestApprovedAction() {
            return requestApprovedAction;
        }

        public void setRequestApprovedAction(Runnable requestApprovedAction) {
            this.requestApprovedAction = requestApprovedAction;
        }

        public Consumer<Exception> getRequestDeniedAction() {
            return requestDeniedAction;
        }

        public void setRequestDeniedAction(Consumer<Exception> requestDeniedAction) {
            this.requestDeniedAction = requestDeniedAction;
        }

        /**
         * Only the request code is checked; a request without actions still removes itself from
         * the map on completion and does nothing else.
         */
        public void validate() throws IllegalStateException {
            if (requestCode <= 0) {
                throw new IllegalStateException("Request code needs to be positive integer");
            }
        }
    }

    /**
     * Table of supported USB devices. recognize picks a constant by vendor id, product id and
     * optionally the product name, and createDeviceController builds the matching controller
     * class. The order of the constants matters because recognize returns the first match.
     */
    public enum KnownUsbDevice {
        /**
         * 6790 and 29987 are the decimal forms of the vendor and product ids named in the class
         * comment. K3PRO_THERMOMETER uses the same pair, so only the product name tells these two
         * types apart.
         */
        RS485_CONVERTER {
            @Override
            public String getName() {
                return "USB-RS485-converter";
            }

            @Override
            public int getVendorId() {
                return 6790;
            }

            @Override
            public int getProductId() {
                return 29987;
            }

            @Override
            public String getProductName() {
                // Must equal the reported product name exactly, since recognize compares with
                // equals and no case folding.
                return "USB2.0-Serial";
            }

            @Override
            public UsbDeviceController createDeviceController(Context context, UsbDevice usbDevice) {
                return new RS485ConverterController(context, usbDevice);
            }
        },
        /**
         * Its product name is null, so any device with this vendor and product id matches,
         * whatever name it reports.
         */
        COM_RFID_READER {
            @Override
            public String getName() {
                return "USB-COM RFID reader";
            }

            @Override
            public int getVendorId() {
                return 1027;
            }

            @Override
            public int getProductId() {
                return 24597;
            }

            @Override
            public String getProductName() {
                return null;
            }

            @Override
            public UsbDeviceController createDeviceController(Context context, UsbDevice usbDevice) {
                return new ComRfidReaderController(context, usbDevice);
            }
        },
        /**
         * Also matched on ids alone, because getProductName returns null below.
         */
        COM_DALLAS_READER_ACS_LINE_RD3 {
            @Override
            public String getName() {
                return "USB-COM DALLAS reader ACS-line RD3";
            }

            @Override
            public int getVendorId() {
                return 4292;
            }

            @Override
            public int getProductId() {
                return 60000;
            }

            @Override
            public String getProductName() {
                return null;
            }

            @Override
            public UsbDeviceController createDeviceController(Context context, UsbDevice usbDevice) {
                return new ComDallasAcsRd3Controller(context, usbDevice);
            }
        },
        /**
         * Shares both ids with RS485_CONVERTER. A device reporting "USB2.0-Serial" becomes
         * RS485_CONVERTER, one reporting "USB Serial" becomes this type, and a device with the
         * same ids but any other name matches neither.
         */
        K3PRO_THERMOMETER {
            @Override
            public String getName() {
                return "USB-K3ProThermometer";
            }

            @Override
            public int getVendorId() {
                return 6790;
            }

            @Override
            public int getProductId() {
                return 29987;
            }

            @Override
            public String getProductName() {
                return "USB Serial";
            }

            @Override
            public UsbDeviceController createDeviceController(Context context, UsbDevice usbDevice) {
                return new K3ProThermometerController(context, usbDevice);
            }
        },
        // vid: 1027, pid: 24577, productName: Papouch SB485L
        SB485L_PAPOUCH_CONVERTER {
            // The two converter types that follow share ids 1027 and 24577, the decimal forms of
            // the hex ids noted in the comment. Their product names select the type, and both
            // build the same controller class with different display names.
            @Override
            public String getName() {
                return "USB-SB485L-converter";
            }

            @Override
            public int getVendorId() {
                return 1027;
            }

            @Override
            public int getProductId() {
                return 24577;
            }

            @Override
            public String getProductName() {
                return "Papouch SB485L";
            }

            @Override
            public UsbDeviceController createDeviceController(Context context, UsbDevice usbDevice) {
                // The third argument becomes the "name" field of the controller's JSON, so
                // JavaScript can tell the two converter models apart.
                return new SB485PapouchConverterController(context, usbDevice, "Papouch SB485L reader");
            }
        },
        // USB-RS485 cable with the FT232RL USB UART chip (FTDI)
        // - vid: '0x0403'; pid: '0x6001'; productName: 'FT232R USB UART'
        RS485_USB_CONVERTER_PREMIUM {
            @Override
            public String getName() {
                return "USB-SB485L-converter";
            }

            @Override
            public int getVendorId() {
                return 1027;
            }

            @Override
            public int getProductId() {
                return 24577;
            }

            @Override
            public String getProductName() {
                return "FT232R USB UART";
            }

            @Override
            public UsbDeviceController createDeviceController(Context context, UsbDevice usbDevice) {
                // Same controller class as above; only the display name passed here differs.
                return new SB485PapouchConverterController(context, usbDevice, "Premium KU2-232D USB-RS485 converter");
            }
        };

        public abstract String getName();
        public abstract int getVendorId();
        public abstract int getProductId();
        public abstract String getProductName();

        /**
         * Creates the controller without opening anything; activateUsbDevice calls activate on it
         * afterwards, once permission is granted.
         */
        public abstract UsbDeviceController createDeviceController(Context context, UsbDevice usbDevice);

        /**
         * Walks the constants in declaration order and returns the first one whose vendor id,
         * product id and product name all fit, or null when none does. Callers must handle null:
         * requestUsbDeviceActivation ignores such devices and usbDeviceToString prints "unknown".
         */
        public static KnownUsbDevice recognize(UsbDevice usbDevice) {
            for (KnownUsbDevice deviceType : KnownUsbDevice.values()) {
                boolean vidMatches = deviceType.getVendorId() == usbDevice.getVendorId();
                boolean pidMatches = deviceType.getProductId() == usbDevice.getProductId();
                // A null product name on the type acts as a wildcard. Otherwise equals is called
                // on the expected name, so a device that reports a null name can only match a
                // wildcard type.
                boolean productNameMatches = deviceType.getProductName() == null || deviceType.getProductName().equals(usbDevice.getProductName());

                if (vidMatches && pidMatches && productNameMatches) {
                    return deviceType;
                }
            }

            return null;
        }
    }

    /**
     * Mutable outcome of one parseMessage call: success, an optional reply to write back to the
     * port, the buffered hex text as message, and the error when parsing threw. The readers write
     * back the response when it is not null and report the error when it is set.
     */
    public static class SerialPortParserResult {
        private boolean success = false;
        /**
         * Null means nothing needs to be written back for this chunk.
         */
        private byte[] response;
        private String message;
        private Exception error;

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public byte[] getResponse() {
            return response;
        }

        public void setResponse(byte[] response) {
            this.response = response;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public Exception getError() {
            return error;
        }

        public void setError(Exception error) {
            this.error = error;
        }
    }

    /**
     * Implementations keep state between calls, since a code may arrive split over several chunks,
     * so each controller creates its own parser instance.
     */
    public interface SerialPortMessageParser {
        SerialPortParserResult parseMessage(byte[] message);
    }

    /**
     * Maps the parser identifier sent from JavaScript to a parser factory. Three types build the
     * prefix-based parser and CHINA_DISCO_ROCKCHIP builds the suffix-slicing one. Each anonymous
     * subclass connects the parser hooks to the owning controller's callback and unrecognized
     * counter.
     */
    public enum SerialPortParserType {
        DAHUA(new HashSet<>(Arrays.asList("USB-DONGLE"))) {
            @Override
            public SerialPortMessageParser createMessageParser(DeviceController controller) {
                // onMessageRecognized sends the code with the controller JSON plus a devicesubid
                // field, and onMessageUnrecognized only increments the controller's unrecognized
                // scan count.
                return new SerialPortParserDahuaAttendanceId() {
                    @Override
                    protected void onMessageRecognized(String code, String subId) {
                        try {
                            // The callback field is read again for every message, so a context
                            // replaced later by updateKeyboardCodesListenerForActiveDevices takes
                            // effect on a parser that already exists.
                            if (controller.codeScanCallbackContext != null) {
                                JSONObject deviceJson = controller.toJson();
                                deviceJson.put("devicesubid", subId);

                                JSONObject resultJson = new JSONObject();
                                resultJson.put("code", code);
                                resultJson.put("device", deviceJson);
                                // Codes from serial readers never go through keyboard
                                // interception, hence the fixed false.
                                resultJson.put("wouldBeInterceptedByJavascript", false);

                                PluginResult result = new PluginResult(PluginResult.Status.OK, resultJson);
                                result.setKeepCallback(true);

                                controller.codeScanCallbackContext.sendPluginResult(result);
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "Error while publishing scanned code to JS");
                            CameraPreview.propagateErrorToJavaScript("Error while publishing scanned code to JS", ex, controller.codeScanCallbackContext);
                        }
                    }

                    @Override
                    protected void onMessageUnrecognized(String message) {
                        controller.incrementUnrecognizedScanCount();
                    }
                };
            }
        },
        /**
         * Uses the parser that takes the code from fixed positions near the end of the buffer. Its
         * subId is null, so devicesubid is stored as null, which org.json removes from the object.
         */
        CHINA_DISCO_ROCKCHIP(new HashSet<>(Arrays.asList("rk3288"))) {
            @Override
            public SerialPortMessageParser createMessageParser(DeviceController controller) {
                return new SerialPortParserChinaDiscoRockchipAttendanceId() {
                    @Override
                    protected void onMessageRecognized(String code, String subId) {
                        try {
                            if (controller.codeScanCallbackContext != null) {
                                JSONObject deviceJson = controller.toJson();
                                deviceJson.put("devicesubid", subId);

                                JSONObject resultJson = new JSONObject();
                                resultJson.put("code", code);
                                resultJson.put("device", deviceJson);
                                resultJson.put("wouldBeInterceptedByJavascript", false);

                                PluginResult result = new PluginResult(PluginResult.Status.OK, resultJson);
                                result.setKeepCallback(true);

                                controller.codeScanCallbackContext.sendPluginResult(result);
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "Error while publishing scanned code to JS");
                            CameraPreview.propagateErrorToJavaScript("Error while publishing scanned code to JS", ex, controller.codeScanCallbackContext);
                        }
                    }

                    @Override
                    protected void onMessageUnrecognized(String message) {
                        controller.incrementUnrecognizedScanCount();
                    }
                };
            }

            @Override
            public String toString() {
                return "Disco Rockchip";
            }
        },
        /**
         * Same parser as the first type under a different identifier. Because
         * findBuiltinSerialPortControllerAmongActiveDevices allows one controller per type, the
         * separate types are what let the RS485 and RS232 built-in ports run side by side.
         */
        SIBO_BUILTIN_RS485(new HashSet<>(Arrays.asList("Q896S-RS485"))) {
            @Override
            public SerialPortMessageParser createMessageParser(DeviceController controller) {
                return new SerialPortParserDahuaAttendanceId() {
                    @Override
                    protected void onMessageRecognized(String code, String subId) {
                        try {
                            if (controller.codeScanCallbackContext != null) {
                                JSONObject deviceJson = controller.toJson();
                                deviceJson.put("devicesubid", subId);

                                JSONObject resultJson = new JSONObject();
                                resultJson.put("code", code);
                                resultJson.put("device", deviceJson);
                                resultJson.put("wouldBeInterceptedByJavascript", false);

                                PluginResult result = new PluginResult(PluginResult.Status.OK, resultJson);
                                result.setKeepCallback(true);

                                controller.codeScanCallbackContext.sendPluginResult(result);
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "Error while publishing scanned code to JS");
                            CameraPreview.propagateErrorToJavaScript("Error while publishing scanned code to JS", ex, controller.codeScanCallbackContext);
                        }
                    }

                    @Override
                    protected void onMessageUnrecognized(String message) {
                        controller.incrementUnrecognizedScanCount();
                    }
                };
            }
        },
        /**
         * Also uses the prefix-based parser; its last-but-one branch handles the ten-digit ASCII
         * lines this port produces.
         */
        SIBO_BUILTIN_RS232(new HashSet<>(Arrays.asList("Q896S-RS232"))) {
            @Override
            public SerialPortMessageParser createMessageParser(DeviceController controller) {
                return new SerialPortParserDahuaAttendanceId() {
                    @Override
                    protected void onMessageRecognized(String code, String subId) {
                        try {
                            if (controller.codeScanCallbackContext != null) {
                                JSONObject deviceJson = controller.toJson();
                                deviceJson.put("devicesubid", subId);

                                JSONObject resultJson = new JSONObject();
                                resultJson.put("code", code);
                                resultJson.put("device", deviceJson);
                                resultJson.put("wouldBeInterceptedByJavascript", false);

                                PluginResult result = new PluginResult(PluginResult.Status.OK, resultJson);
                                result.setKeepCallback(true);

                                controller.codeScanCallbackContext.sendPluginResult(result);
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "Error while publishing scanned code to JS");
                            CameraPreview.propagateErrorToJavaScript("Error while publishing scanned code to JS", ex, controller.codeScanCallbackContext);
                        }
                    }

                    @Override
                    protected void onMessageUnrecognized(String message) {
                        controller.incrementUnrecognizedScanCount();
                    }
                };
            }
        };

        /**
         * Identifier strings accepted from JavaScript for this type. They are matched exactly and
         * case-sensitively by Set.contains.
         */
        private final Set<String> identifiers;

        SerialPortParserType(Set<String> identifiers) {
            this.identifiers = identifiers;
        }

        public abstract SerialPortMessageParser createMessageParser(DeviceController controller);

        /**
         * Returns the first type whose identifier set contains the string, and throws
         * IllegalArgumentException otherwise; activateBuiltinSerialPort reports that exception to
         * JavaScript through its error callback.
         */
        public static SerialPortParserType recognize(String identifier) {
            for (SerialPortParserType type : SerialPortParserType.values()) {
                if (type.identifiers.contains(identifier)) {
                    return type;
                }
            }

            throw new IllegalArgumentException("Unrecognized parser type: " + identifier);
        }
    }

    /**
     * Common base of every active device. It holds the callback that scanned codes go to and a
     * counter of unrecognized scans, and it leaves activation, deactivation and the JSON
     * description to subclasses.
     */
    public static abstract class DeviceController {
        /**
         * While null, recognized codes are dropped; activateUsbDevice, activateBuiltinSerialPort
         * and updateKeyboardCodesListenerForActiveDevices set it.
         */
        protected CallbackContext codeScanCallbackContext;

        /** count of all scanned codes which were unrecognized */
        protected BigInteger unrecognizedScanCount = BigInteger.ZERO;

        public abstract void activate() throws Exception;
        public abstract void deactivate();

        public void setCodeScanCallbackContext(CallbackContext codeScanCallbackContext) {
            this.codeScanCallbackContext = codeScanCallbackContext;
        }

        public BigInteger getUnrecognizedScanCount() {
            return unrecognizedScanCount;
        }

        /**
         * BigInteger cannot overflow, so the count keeps growing for the life of the controller;
         * the add creates a new value object that replaces the field.
         */
        protected void incrementUnrecognizedScanCount() {
            try {
                unrecognizedScanCount = unrecognizedScanCount.add(BigInteger.ONE);
            } catch (Exception e) {
                Log.e(TAG, "Error while incrementing unrecognized scan count", e);
                String errorMsg = "Error while incrementing unrecognized scan count";
                CameraPreview.propagateErrorToJavaScript(errorMsg, e, codeScanCallbackContext);
            }
        }

        public abstract JSONObject toJson() throws JSONException;
    }

    /**
     * Base for controllers of a permitted UsbDevice. The public activate resolves the UsbManager
     * from the context and hands it to the subclass, and toJson supplies the id fields that
     * subclasses extend.
     */
    public static abstract class UsbDeviceController extends DeviceController {

        protected final Context context;
        protected final UsbDevice usbDevice;

        public UsbDeviceController(Context context, UsbDevice usbDevice) {
            this.context = context;
            this.usbDevice = usbDevice;
        }

        public UsbDevice getUsbDevice() {
            return usbDevice;
        }

        @Override
        public void activate() throws Exception {
            // The subclass activate opens the device through this manager, so it must run after
            // permission has been granted.
            this.activate((UsbManager) context.getSystemService(Context.USB_SERVICE));
        }

        protected abstract void activate(UsbManager usbManager) throws Exception;

        @Override
        public JSONObject toJson() throws JSONException {
            JSONObject result = new JSONObject();
            result.put("id", usbDevice.getDeviceId());
            result.put("vendorId", usbDevice.getVendorId());
            result.put("productId", usbDevice.getProductId());

            return result;
        }

        @Override
        public String toString() {
            return usbDeviceToString(usbDevice);
        }
    }

    /**
     * Controller for a serial port opened by file path. activate opens the port, starts a
     * ReaderThread that feeds the parser and writes replies back, and registers a writer in
     * activeBuiltinSerialPorts so relay commands also reach this port. deactivate undoes all
     * three.
     */
    public static class BuiltInSerialPortController extends DeviceController {

        private final String filePath;
        private final int baudRate;
        private final SerialPortParserType parserType;

        private SerialPort serialPort;
        private ReaderThread readerThread;
        private SerialPortMessageParser messageParser;

        private Rs485PortDataWriter serialPortWriter;

        /**
         * Only the path, baud rate and parser type are stored; the context argument is not kept.
         */
        public BuiltInSerialPortController(String filePath, int baudRate, SerialPortParserType parserType, Context context) {
            this.filePath = filePath;
            this.baudRate = baudRate;
            this.parserType = parserType;
        }

        public SerialPortParserType getParserType() {
            return parserType;
        }

        @Override
        public void activate() throws Exception {
            // The null check makes a repeated activate a no-op while the port is open; a fresh
            // port is opened only after deactivate has cleared the field.
            if (serialPort == null) {
                // The parser is created before the reader thread starts, because the thread calls
                // messageParser on its first chunk.
                messageParser = parserType.createMessageParser(this);
                serialPort = new SerialPort();
                serialPort.OpenDevice(new File(filePath), baudRate, 0, 0);

                // Started only after OpenDevice has returned, because run reads from serialPort
                // straight away.
                readerThread = new ReaderThread();
                readerThread.start();

                // Wraps this port's output stream and is registered in the static set, so
                // powerRs485Relay can write relay commands through it.
                this.serialPortWriter = new Rs485PortDataWriter() {
                    @Override
                    public void write(byte[] data) throws IOException {
                        serialPort.getOutputStream().write(data);
                    }

                    @Override
                    public void flush() throws IOException {
                        serialPort.getOutputStream().flush();
                    }
                };

                activeBuiltinSerialPorts.add(this.serialPortWriter);
            }
        }

        @Override
        public JSONObject toJson() throws JSONException {
            JSONObject deviceJson = new JSONObject();
            deviceJson.put("id", "builtinRS485CardReader-" + parserType.name());
            deviceJson.put("name", "Builtin-RS485-card-reader-" + parserType.name());
            deviceJson.put("descriptor", "Builtin-RS485-card-reader-" + parserType.name());

            return deviceJson;
        }

        @Override
        public String toString() {
            return "Builtin RS485 - " + parserType.name();
        }

        /**
         * Each stream is closed in its own try, so a failure on one does not stop the other from
         * closing. The reader thread is not interrupted here: any exception in its loop ends it,
         * including the NullPointerException it gets once serialPort is set to null.
         */
        @Override
        public void deactivate() {
            if (serialPort != null) {
                try {
                    serialPort.getOutputStream().close();
                } catch (Exception e) {
                    Log.e(TAG, "Error while closing serial port output stream", e);
                }
                try {
                    serialPort.getInputStream().close();
                } catch (Exception e) {
                    Log.e(TAG, "Error while closing serial port input stream", e);
                }

                serialPort.close();
                messageParser = null;

                // the writer of a closed port must no longer be used by the relay commands
                activeBuiltinSerialPorts.remove(serialPortWriter);

                serialPort = null;
                serialPortWriter = null;
            }
        }

        /**
         * Reads up to 1024 bytes at a time, hands exactly the bytes read to the parser, writes
         * back any reply the parser produced and reports parser errors to JavaScript. Any
         * exception ends the loop and with it the thread.
         */
        private class ReaderThread extends Thread {
            @Override
            public void run() {
                while (!this.isInterrupted()) {
                    try {
                        // A new array for every read, so the message copy below never shares
                        // memory with a buffer that a later read overwrites.
                        byte[] buffer = new byte[1024];
                        int size = serialPort.getInputStream().read(buffer);
                        // Reads returning zero or a negative count, such as an end of stream, are
                        // skipped and the loop reads again.
                        if (size > 0) {
                            byte[] message = new byte[size];
                            System.arraycopy(buffer, 0, message, 0, size);

                            SerialPortParserResult parserResult = messageParser.parseMessage(message);
                            // Replies such as the acknowledgement bytes of the prefix parser are
                            // flushed at once, so the reader gets them before its next
                            // transmission.
                            if (parserResult.getResponse() != null) {
                                serialPort.getOutputStream().write(parserResult.getResponse());
                                serialPort.getOutputStream().flush();
                            }

                            if (parserResult.getError() != null) {
                                String errMsg = "Error while parsing RS485 message: " + parserResult.getMessage();
                                CameraPreview.propagateErrorToJavaScript(errMsg, parserResult.getError(), codeScanCallbackContext);
                            }
                        }
                    } catch (Exception e) {
                        // Every other exception is logged before the loop ends, so a failing port
                        // leaves one log entry and then the thread stops.
                        if (!(e instanceof InterruptedException)) {
                            Log.e(TAG, "Error while reading from builtin RS485", e);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Controller for the CH34x converter, which serves as both card reader input and relay output.
     * Incoming chunks go to a prefix-based parser, the device is registered in usbRelays for
     * powerUp and powerDown, and a writer is registered in activeBuiltinSerialPorts for
     * powerRs485Relay.
     */
    public static class RS485ConverterController extends UsbDeviceController {
        private CH34xSerialDevice usbRelayOrUsbRS485converter = null;
        private SerialPortMessageParser messageParser;

        private Rs485PortDataWriter serialPortWriter;

        public RS485ConverterController(Context context, UsbDevice usbDevice) {
            super(context, usbDevice);
        }

        @Override
        public void activate(UsbManager usbManager) throws Exception {
            // Closing first releases a device and registrations left from an earlier activate, so
            // a repeated activate does not leave stale entries in the static sets.
            closeConverter();

            // Each activation gets a fresh parser, so no half-received buffer from before
            // survives.
            this.messageParser = SerialPortParserType.DAHUA.createMessageParser(RS485ConverterController.this);

            Log.i(TAG, "[USB-RS485-orRelay-converter] Activating controller");

            UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
            usbRelayOrUsbRS485converter = new CH34xSerialDevice(usbDevice, connection, 0);
            // Unlike the thermometer controller, no line settings are changed after open.
            usbRelayOrUsbRS485converter.open();


            Log.i(TAG, "RS485ConverterController: detected device = RS485 Converter or USB relay");

            // Runs on the serial library's reader, outside the Cordova threads. The reply is
            // written straight back through the same device.
            usbRelayOrUsbRS485converter.read(new UsbSerialInterface.UsbReadCallback() {
                @Override
                public void onReceivedData(byte[] message) {
                    SerialPortParserResult parserResult = messageParser.parseMessage(message);
                    if (parserResult.getResponse() != null) {
                        usbRelayOrUsbRS485converter.write(parserResult.getResponse());
                    }

                    if (parserResult.getError() != null) {
                        String errMsg = "Error while parsing RS485 message: " + parserResult.getMessage();
                        CameraPreview.propagateErrorToJavaScript(errMsg, parserResult.getError(), codeScanCallbackContext);
                    }
                }
            });

            // The CTS and DSR callbacks here only log the new line state.
            usbRelayOrUsbRS485converter.getCTS(new UsbSerialInterface.UsbCTSCallback() {
                @Override
                public void onCTSChanged(boolean b) {
                    Log.d(TAG, "[USB-RS485-converter] CTS callback called with value: " + b + ". WTF IS IT FOR ?");
                }
            });

            usbRelayOrUsbRS485converter.getDSR(new UsbSerialInterface.UsbDSRCallback() {
                @Override
                public void onDSRChanged(boolean b) {
                    Log.d(TAG, "[USB-RS485-converter] DSR callback called with value: " + b + ". WTF IS IT FOR ?");
                }
            });


            // From here on, powerUp and powerDown also write to this device.
            UsbRelayManager.usbRelays.add(usbRelayOrUsbRS485converter);

            // Lets powerRs485Relay send its command through this USB device the same way as
            // through a built-in port.
            this.serialPortWriter = new Rs485PortDataWriter() {
                @Override
                public void write(byte[] data) throws IOException {
                    RS485ConverterController.this.usbRelayOrUsbRS485converter.write(data);
                }

                @Override
                public void flush() throws IOException {
                    // nothing to flush for the USB serial device
                }
            };

            UsbRelayManager.activeBuiltinSerialPorts.add(this.serialPortWriter);
        }

        @Override
        public void deactivate() {
            closeConverter();
            messageParser = null;
        }

        /**
         * Both registrations are removed even if close throws, and the fields are cleared in every
         * case, so this method can be called again safely on a controller that is already closed.
         */
        private void closeConverter() {
            if (usbRelayOrUsbRS485converter != null) {
                try {
                    usbRelayOrUsbRS485converter.close();
                } catch (Exception e) {
                    Log.e(TAG, "Error while closing USB-RS485-converter", e);
                }
                UsbRelayManager.usbRelays.remove(usbRelayOrUsbRS485converter);
                UsbRelayManager.activeBuiltinSerialPorts.remove(serialPortWriter);
            }
            usbRelayOrUsbRS485converter = null;
            serialPortWriter = null;
        }

        @Override
        public JSONObject toJson() throws JSONException {
            JSONObject result = super.toJson();
            result.put("name", "RS485-card-reader");
            result.put("descriptor", "RS485-card-reader");

            return result;
        }
    }

    /**
     * Controller for the FTDI-based converters. It reads through a prefix-based parser and writes
     * its replies back, like RS485ConverterController, but it is added to neither usbRelays nor
     * activeBuiltinSerialPorts, so the static relay methods do not write to it.
     */
    public static class SB485PapouchConverterController extends UsbDeviceController {
        private FTDISerialDevice device = null;
        private SerialPortMessageParser messageParser;

        private final String deviceName;
        private final String serialNumber;

        public SB485PapouchConverterController(Context context, UsbDevice usbDevice, String deviceName) {
            super(context, usbDevice);
            this.deviceName = deviceName;
            // The serial number is read once at construction and becomes the "descriptor" field of
            // the JSON.
            this.serialNumber = usbDevice.getSerialNumber();
        }

        @Override
        public void activate(UsbManager usbManager) throws Exception {
            closeConverter();

            // A fresh parser per activation, bound to this controller's callback and counter.
            this.messageParser = SerialPortParserType.DAHUA.createMessageParser(SB485PapouchConverterController.this);

            Log.d(TAG, "[SB485PapouchConverter] Activating controller");

            UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
            device = new FTDISerialDevice(usbDevice, connection);
            device.open();

            Log.i(TAG, "SB485PapouchConverter: detected device");

            device.read(new UsbSerialInterface.UsbReadCallback() {
                @Override
                public void onReceivedData(byte[] message) {
                    SerialPortParserResult parserResult = messageParser.parseMessage(message);
                    if (parserResult.getResponse() != null) {
                        device.write(parserResult.getResponse());
                    }

                    if (parserResult.getError() != null) {
                        String errMsg = "Error while parsing RS485 message: " + parserResult.getMessage();
                        CameraPreview.propagateErrorToJavaScript(errMsg, parserResult.getError(), codeScanCallbackContext);
                    }
                }
            });

            device.getCTS(new UsbSerialInterface.UsbCTSCallback() {
                @Override
                public void onCTSChanged(boolean b) {
                    Log.d(TAG, "[SB485PapouchConverter] CTS callback called with value: " + b + ". WTF IS IT FOR ?");
                }
            });

            device.getDSR(new UsbSerialInterface.UsbDSRCallback() {
                @Override
                public void onDSRChanged(boolean b) {
                    Log.d(TAG, "[SB485PapouchConverter] DSR callback called with value: " + b + ". WTF IS IT FOR ?");
                }
            });
        }

        @Override
        public void deactivate() {
            closeConverter();
            messageParser = null;
        }

        /**
         * The field is cleared even when close throws, so a later activate opens the device from
         * scratch.
         */
        private void closeConverter() {
            if (device != null) {
                try {
                    device.close();
                } catch (Exception e) {
                    Log.e(TAG, "Error while closing USB-RS485-converter", e);
                }
            }
            device = null;
        }

        @Override
        public JSONObject toJson() throws JSONException {
            JSONObject deviceJson = super.toJson();
            deviceJson.put("name", deviceName);
            // Unlike the other USB controllers, the descriptor here is the device's own serial
            // number, which distinguishes two converters of the same model.
            deviceJson.put("descriptor", serialNumber);

            return deviceJson;
        }
    }

    /**
     * Controller for the USB thermometer. Text chunks from the device are joined into a buffer
     * until a chunk marks the end of a reading, and the whole text is then sent to the static
     * temperatureMeasurementCallbackContext. Its activation and deactivation also raise connection
     * status events in activateUsbDevice and deactivateDeviceController.
     */
    public static class K3ProThermometerController extends UsbDeviceController {
        private CH34xSerialDevice device = null;

        public K3ProThermometerController(Context context, UsbDevice usbDevice) {
            super(context, usbDevice);
        }

        @Override
        public void activate(UsbManager usbManager) throws Exception {
            closeConverter();

            Log.d(TAG, "[K3ProThermometerController] Activating controller");

            UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
            device = new CH34xSerialDevice(usbDevice, connection, 0);
            device.open();

            // The line parameters are set explicitly after open: 115200 baud, 8 data bits, 1 stop
            // bit and parity 0.
            device.setBaudRate(115200);
            device.setDataBits(CH34xSerialDevice.DATA_BITS_8);
            device.setStopBits(CH34xSerialDevice.STOP_BITS_1);
            device.setParity(0);


            Log.i(TAG, "K3ProThermometerController: detected device = RS485 Converter or USB relay");

            device.read(new UsbSerialInterface.UsbReadCallback() {

                // The end marker of a binary-terminated reading. Only its first five bytes are
                // compared, against the five bytes that start eight from the end of the chunk.
                private final byte[] SUFFIX = new byte[]{10, 85, -86, 7, 4, 106, 1, 117};

                // The buffer state lives in this callback object and belongs to one activation; a
                // new activate creates a new callback with an empty buffer.
                private long lastWriteTime = -1;
                private StringBuffer buffer = new StringBuffer();

                @Override
                public void onReceivedData(byte[] message) {
                    String toAppend = null;

                    try {
                        long now = System.currentTimeMillis();
                        // A new buffer starts on the first chunk, after a gap of more than 300 ms,
                        // or once more than 1000 characters are buffered. Example: chunks at 0 ms
                        // and 250 ms are joined, while a chunk at 600 ms starts a new reading.
                        if ((now - lastWriteTime) > 300 || (lastWriteTime < 0) || buffer.length() > 1000) {
                            buffer = new StringBuffer();
                        }
                        // The time is stored before decoding, so a chunk that later throws still
                        // counts as activity for the gap check.
                        lastWriteTime = System.currentTimeMillis();

                        // US-ASCII decodes each byte to exactly one char, so string lengths match
                        // byte counts; that is why the suffix can be cut by character count below.
                        toAppend = new String(message, "US-ASCII");

                        boolean isComplete = false;
                        // Only the current chunk is examined, not the whole buffer, so the marker
                        // must arrive within a single chunk of at least eight bytes.
                        if (message.length >= SUFFIX.length
                                && message[message.length - 8] == SUFFIX[0]
                                && message[message.length - 7] == SUFFIX[1]
                                && message[message.length - 6] == SUFFIX[2]
                                && message[message.length - 5] == SUFFIX[3]
                                && message[message.length - 4] == SUFFIX[4]) {
                            // message has ended with the suffix
                            isComplete = true;
                            // Drops the eight marker characters from the chunk's text before it is
                            // appended, so the marker never reaches JavaScript.
                            toAppend = toAppend.substring(0, toAppend.length() - SUFFIX.length);
                        } else if (toAppend.endsWith("cfg.mode = 0\r\n") || toAppend.endsWith("cfg.mode = 1\r\n")) {
                            // message can also be complete with these ending values
                            isComplete = true;
                        }

                        // The chunk is appended after completeness is decided, so the final chunk
                        // is included in the text that is sent.
                        buffer.append(toAppend);


                        Log.d(TAG, buffer.toString());
                        Log.d(TAG, "================================");

                        if (isComplete) {
                            String textToSend = buffer.toString();

                            Log.e(TAG, "[K3ProThermometerController] READ DEC: \n" + textToSend);

                            // Cleared before the callback is invoked, so the next chunk starts a
                            // new reading even if sending fails.
                            buffer = new StringBuffer();

                            onTemperatureMeasured(textToSend);
                        }
                    } catch (Exception e) {
                        // The message carries both the buffered text and the current chunk's text;
                        // toAppend is still null if decoding itself failed.
                        String errorMsg = "K3ProThermometerController error: " + buffer + ", line: " + toAppend;
                        CameraPreview.propagateErrorToJavaScript(errorMsg, e, temperatureMeasurementCallbackContext);

                        Log.e(TAG, errorMsg, e);
                    }
                }
            });

            device.getCTS(new UsbSerialInterface.UsbCTSCallback() {
                @Override
                public void onCTSChanged(boolean b) {
                    Log.d(TAG, "[K3ProThermometerController] CTS callback called with value: " + b + ". WTF IS IT FOR ?");
                }
            });

            device.getDSR(new UsbSerialInterface.UsbDSRCallback() {
                @Override
                public void onDSRChanged(boolean b) {
                    Log.d(TAG, "[K3ProThermometerController] DSR callback called with value: " + b + ". WTF IS IT FOR ?");
                }
            });
        }

        /**
         * Sends the raw reading text under "temperature" together with this controller's JSON.
         * With no listener registered the reading is dropped without an error.
         */
        private void onTemperatureMeasured(String translatedMessage) {

            try {
                if (temperatureMeasurementCallbackContext != null) {
                    JSONObject deviceJson = toJson();

                    JSONObject resultJson = new JSONObject();
                    resultJson.put("temperature", translatedMessage);
                    resultJson.put("device", deviceJson);

                    PluginResult result = new PluginResult(PluginResult.Status.OK, resultJson);
                    result.setKeepCallback(true);

                    temperatureMeasurementCallbackContext.sendPluginResult(result);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Error while publishing measured body temperature to JS");
                CameraPreview.propagateErrorToJavaScript("Error while publishing measured body temperature to JS", ex, temperatureMeasurementCallbackContext);
            }
        }

        @Override
        public void deactivate() {
            closeConverter();
        }

        private void closeConverter() {
            if (device != null) {
                try {
                    device.close();
                } catch (Exception e) {
                    Log.e(TAG, "Error while closing K3ProThermometerController", e);
                }
            }
            device = null;
        }

        @Override
        public JSONObject toJson() throws JSONException {
            JSONObject result = super.toJson();
            result.put("name", "K3Pro-Thermometer");
            result.put("descriptor", "K3Pro-Thermometer");

            return result;
        }
    }

    /**
     * Controller for the FTDI RFID reader. Each chunk is converted to hex text and buffered; once
     * more than 22 hex characters are present, six of them are read as a number and sent as a
     * decimal code through rfidCodeScannedListener. The reply path of the parsers is not used.
     */
    public static class ComRfidReaderController extends UsbDeviceController {
        private FTDISerialDevice comRfidReader = null;

        public ComRfidReaderController(Context context, UsbDevice usbDevice) {
            super(context, usbDevice);
        }

        @Override
        public void activate(UsbManager usbManager) throws Exception {
            closeReader();

            UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
            comRfidReader = new FTDISerialDevice(usbDevice, connection);
            comRfidReader.open();

            comRfidReader.read(new UsbSerialInterface.UsbReadCallback() {

                private long lastWriteTime = -1;
                private StringBuffer buffer = new StringBuffer();

                @Override
                public void onReceivedData(byte[] message) {
                    try {
                        long now = System.currentTimeMillis();
                        // A new buffer starts on the first chunk, after a gap of more than 200 ms,
                        // or once more than 32 characters are buffered.
                        if ((now - lastWriteTime) > 200 || (lastWriteTime < 0) || buffer.length() > 32) {
                            buffer = new StringBuffer();
                        }

                        // BigInteger with signum 1 reads the bytes as one unsigned number, and
                        // toString(16) drops leading zeros. Example: the bytes 0x0A 0xFF give
                        // "aff", not "0aff", so every position picked below depends on that
                        // shortening.
                        BigInteger messageBigInt = new BigInteger(1, message);
                        String hex = messageBigInt.toString(16);
                        for (char ch : hex.toCharArray()) {
                            buffer.append(ch);
                        }
                        lastWriteTime = System.currentTimeMillis();

                        // Takes the characters at indexes 10, 12, 14, 16, 18 and 20, which is six
                        // hex digits. Example: if they read "00012c", the code sent is "300".
                        if (buffer.length() > 22) {
                            String hextext = "" + buffer.charAt(10) + buffer.charAt(12) + buffer.charAt(14) + buffer.charAt(16) + buffer.charAt(18) + buffer.charAt(20);
                            BigInteger number = new BigInteger(hextext, 16);
                            String decimal = number.toString(10);

                            // Cleared before the listener is called, so the next chunk starts a
                            // new code even if sending throws.
                            buffer = new StringBuffer();

                            if (rfidCodeScannedListener != null) {
                                // The key event and package arguments are null because the code
                                // does not come from a keyboard; the listener ignores them.
                                rfidCodeScannedListener.processButtonTextEntered(decimal, null, null, false);
                            }
                        } else {
                            // Increments for every chunk that leaves the buffer at 22 characters
                            // or fewer, including the first part of a code that arrives in several
                            // chunks.
                            incrementUnrecognizedScanCount();
                        }
                    } catch (Exception e) {
                        if (rfidCodeScannedListener != null) {
                            rfidCodeScannedListener.errorHappened("Err while onReceivedData, " + buffer, e);

                        }
                        Log.e(TAG, "COM-USB rfid reader error: " + buffer, e);
                    }
                }
            });
        }

        @Override
        public void deactivate() {
            closeReader();
        }

        private void closeReader() {
            if (comRfidReader != null) {
                try {
                    comRfidReader.close();
                } catch (Exception e) {
                    Log.e(TAG, "Error while closing comRfidReader", e);
                }
            }
            comRfidReader = null;
        }

        @Override
        public JSONObject toJson() throws JSONException {
            JSONObject result = super.toJson();
            result.put("name", "USB-COM port reader");
            result.put("descriptor", "usb-com");

            return result;
        }

        /**
         * Publishes codes for this reader with a fixed name and descriptor instead of toJson, so
         * the JSON sent carries no id or vendor fields. It returns false only when sending fails.
         */
        private final BarcodeButtonKeyListener.ButtonTextEnteredListener rfidCodeScannedListener = new BarcodeButtonKeyListener.ButtonTextEnteredListener() {
            @Override
            public boolean processButtonTextEntered(String code, KeyEvent keyEvent, String packageName, boolean wouldBeInterceptedByJavascript) {
                try {
                    if (codeScanCallbackContext != null) {
                        JSONObject deviceJson = new JSONObject();
                        deviceJson.put("name", "USB-COM port reader");
                        deviceJson.put("descriptor", "usb-com");

                        JSONObject resultJson = new JSONObject();
                        resultJson.put("code", code);
                        resultJson.put("device", deviceJson);
                        resultJson.put("wouldBeInterceptedByJavascript", wouldBeInterceptedByJavascript);

                        PluginResult result = new PluginResult(PluginResult.Status.OK, resultJson);
                        result.setKeepCallback(true);

                        codeScanCallbackContext.sendPluginResult(result);
                    }

                    return true;
                } catch (Exception ex) {
                    Log.e(TAG, "Error while publishing scanned code to JS");
                    CameraPreview.propagateErrorToJavaScript("Error while publishing scanned code to JS", ex, codeScanCallbackContext);
                    return false;
                }
            }

            @Override
            public void errorHappened(String errMsg, Throwable throwable) {
                Log.e(TAG, "Error while RFID key listening: " + errMsg, throwable);

                CameraPreview.propagateErrorToJavaScript(errMsg, throwable, codeScanCallbackContext);
            }
        };
    }

    /**
     * Controller for the CP2102 reader. Chunks are converted to hex text with every 'a' digit
     * removed; a chunk whose hex ends in 'a' completes the code, and the buffered hex is sent as a
     * decimal number through dallasCodeScannedListener.
     */
    public static class ComDallasAcsRd3Controller extends UsbDeviceController {
        private CP2102SerialDevice comDallasReader = null;

        public ComDallasAcsRd3Controller(Context context, UsbDevice usbDevice) {
            super(context, usbDevice);
        }

        @Override
        public void activate(UsbManager usbManager) throws Exception {
            closeReader();

            UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
            comDallasReader = new CP2102SerialDevice(usbDevice, connection);
            comDallasReader.open();

            comDallasReader.read(new UsbSerialInterface.UsbReadCallback() {


                private StringBuffer buffer = new StringBuffer();
                private long lastWriteTime = -1;

                @Override
                public void onReceivedData(byte[] bytes) {
                    try {
                        long now = System.currentTimeMillis();
                        // A new buffer starts on the first chunk, after a gap of more than 200 ms,
                        // or once more than 18 characters are buffered.
                        if ((now - lastWriteTime) > 200 || (lastWriteTime < 0) || buffer.length() > (3 * 6)) {
                            buffer = new StringBuffer();
                        }

                        BigInteger messageBigInt = new BigInteger(1, bytes);
                        String hex = messageBigInt.toString(16);

                        // After the loop, ch holds the last hex digit of this chunk; that digit
                        // alone decides whether the code is complete.
                        char ch = 'X';
                        for (char curCh : hex.toCharArray()) {
                            ch = curCh;

                            // Every 'a' digit is dropped, not only the final one. Example: a chunk
                            // with hex "12a" adds "12" and ends in 'a', so the code sent is 18.
                            if (ch != 'a') {
                                buffer.append(ch);
                            }
                        }

                        lastWriteTime = System.currentTimeMillis();

                        if (ch == 'a') {
                            // Parses everything buffered since the reset. An empty buffer, as with
                            // a chunk whose hex is just "a", makes BigInteger throw, and the catch
                            // block reports it through errorHappened.
                            String decimal = new BigInteger(buffer.toString(), 16).toString(10);
                            buffer = new StringBuffer();

                            if (dallasCodeScannedListener != null) {
                                dallasCodeScannedListener.processButtonTextEntered(decimal, null, null, false);
                            }
                        } else {
                            // Any chunk whose hex does not end in 'a' counts as unrecognized,
                            // including leading parts of a code split over several chunks.
                            incrementUnrecognizedScanCount();
                        }
                    } catch (Exception e) {
                        if (dallasCodeScannedListener != null) {
                            dallasCodeScannedListener.errorHappened("Err while onReceivedData, " + buffer, e);
                        }
                        Log.e(TAG, "ACS-line RD3 DALLAS error: " + buffer, e);
                    }
                }
            });
        }

        @Override
        public void deactivate() {
            closeReader();
        }

        private void closeReader() {
            if (comDallasReader != null) {
                try {
                    comDallasReader.close();
                } catch (Exception e) {
                    Log.e(TAG, "Error while closing comDallasReader", e);
                }
            }
            comDallasReader = null;
        }

        @Override
        public JSONObject toJson() throws JSONException {
            JSONObject result = super.toJson();
            result.put("name", "DALLAS-COM port reader");
            result.put("descriptor", "dallas-com");

            return result;
        }

        /**
         * Same publishing pattern as the RFID listener, with this reader's fixed name and
         * descriptor.
         */
        private final BarcodeButtonKeyListener.ButtonTextEnteredListener dallasCodeScannedListener = new BarcodeButtonKeyListener.ButtonTextEnteredListener() {
            @Override
            public boolean processButtonTextEntered(String code, KeyEvent keyEvent, String packageName, boolean wouldBeInterceptedByJavascript) {
                try {
                    if (codeScanCallbackContext != null) {
                        JSONObject deviceJson = new JSONObject();
                        deviceJson.put("name", "DALLAS-COM port reader");
                        deviceJson.put("descriptor", "dallas-com");

                        JSONObject resultJson = new JSONObject();
                        resultJson.put("code", code);
                        resultJson.put("device", deviceJson);
                        resultJson.put("wouldBeInterceptedByJavascript", wouldBeInterceptedByJavascript);

                        PluginResult result = new PluginResult(PluginResult.Status.OK, resultJson);
                        result.setKeepCallback(true);

                        codeScanCallbackContext.sendPluginResult(result);
                    }

                    return true;
                } catch (Exception ex) {
                    Log.e(TAG, "Error while publishing scanned code to JS");
                    CameraPreview.propagateErrorToJavaScript("Error while publishing scanned code to JS", ex, codeScanCallbackContext);
                    return false;
                }
            }

            @Override
            public void errorHappened(String errMsg, Throwable throwable) {
                Log.e(TAG, "Error while DALLAS key listening: " + errMsg, throwable);
                CameraPreview.propagateErrorToJavaScript(errMsg, throwable, codeScanCallbackContext);
            }
        };
    }

    @Override
    public void pluginInitialize() {
        // Order matters: the receivers are registered before activateKnownUsbDevices so that
        // permission results for the requests it makes have a receiver, and the Bluetooth
        // controller is created before its state receiver because that receiver dereferences it.
        super.pluginInitialize();

        Log.d(TAG, "Initialize");

        Log.d(TAG, "Registering broadcast receivers");
        IntentFilter deviceAttachedDetachedFilter = new IntentFilter();
        deviceAttachedDetachedFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        deviceAttachedDetachedFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Attach and detach are system broadcasts, so the plain registration is enough to receive
        // them.
        cordova.getActivity().registerReceiver(deviceAttachedDetachedReceiver, deviceAttachedDetachedFilter);


        // Not exported, so only the app's own permission PendingIntent, which the system fills in
        // with the device and the grant, reaches this receiver. Below API 33 ContextCompat guards
        // it with the signature permission <package>.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION,
        // declared in the manifest.
        ContextCompat.registerReceiver(cordova.getActivity(), deviceUsbPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION), ContextCompat.RECEIVER_NOT_EXPORTED);


        // Devices already plugged in when the plugin starts produce no attach broadcast, so they
        // are run through the same request path here.
        activateKnownUsbDevices();

        btTempMeasurementController = new BluetoothTemperatureMeasurementController(cordova.getContext());

        // Bluetooth on and off transitions drive resume and pause of an active temperature
        // controller.
        cordova.getActivity().registerReceiver(bluetoothStateChangedListener, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Reads up to 20 bytes once, logs each byte and the UTF-8 text, and returns true whether or
     * not the read succeeded.
     */
    private static boolean readUartDevice(UartDevice uartDevice) {

        byte[] buffer = new byte[20];
        try {
            int count = uartDevice.read(buffer, buffer.length);
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    Log.e("UartExample", String.format("[%d] %d\n", i, buffer[i]));
                }

                String msg = new String(buffer, 0, count, StandardCharsets.UTF_8);
                Log.e("UartExample", "msg - " + msg);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Each listed device gets the same treatment as an attach broadcast; unrecognized devices are
     * only logged.
     */
    private void activateKnownUsbDevices() {
        UsbManager usbManager = (UsbManager) cordova.getActivity().getSystemService(Context.USB_SERVICE);
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            Log.d(TAG, "Discovered USB device " + usbDeviceToString(usbDevice));
            requestUsbDeviceActivation(usbDevice);
        }
    }

    /**
     * Unrecognized devices are ignored. Without permission, a broadcast PendingIntent is built
     * with the origin and type extras, and the system adds the device and the grant flag when it
     * delivers the result to deviceUsbPermissionReceiver. Request code 0 with FLAG_UPDATE_CURRENT
     * reuses one PendingIntent and replaces its extras with those of the latest request.
     */
    private void requestUsbDeviceActivation(UsbDevice device) {
        KnownUsbDevice deviceType = KnownUsbDevice.recognize(device);
        if (deviceType != null) {
            UsbManager usbManager = (UsbManager) cordova.getActivity().getSystemService(Context.USB_SERVICE);
            if (!usbManager.hasPermission(device)) {
                Log.d(TAG, "Permission REQUESTED for: " + usbDeviceToString(device));

                Intent intent = new Intent(ACTION_USB_PERMISSION);
                intent.putExtra(USB_PERMISSION_REQUEST_ORIGIN, UsbRelayManager.class.getName());
                intent.putExtra(KNOWN_USB_DEVICE_TYPE, deviceType.name());
                PendingIntent pendingIntent = PendingIntent.getBroadcast(cordova.getActivity().getApplication(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                usbManager.requestPermission(device, pendingIntent);
            } else {
                // Permission is already held, so activation runs synchronously on the calling
                // thread.
                activateUsbDevice(device, deviceType);
            }
        }
    }

    /**
     * Builds the controller for the type, gives it the current keyboard callback, activates it and
     * only then tracks it in activeDevices, so a controller whose activation throws is never
     * tracked. Activating the thermometer type also sends a connected event to the status
     * listener.
     */
    private void activateUsbDevice(UsbDevice usbDevice, KnownUsbDevice deviceType) {
        try {
            Log.d(TAG, "Activating USB device: " + usbDeviceToString(usbDevice));

            if (deviceType == null) {
                Log.w(TAG, "Attempted to activate unknown device " + usbDeviceToString(usbDevice) + ". Parameter 'deviceType' cannot be null");
                return;
            }

            UsbDeviceController deviceController = deviceType.createDeviceController(cordova.getContext(), usbDevice);
            // The callback is set before activation because data can arrive as soon as the read
            // callback is installed.
            deviceController.setCodeScanCallbackContext(keyboardCodesCallbackContext);
            deviceController.activate();

            activeDevices.add(deviceController);

            Log.d(TAG, "Device ACTIVATED: " + usbDeviceToString(usbDevice));

            // USB thermometers report their status through the same listener the Bluetooth
            // controller uses, so JavaScript sees one combined stream of connection events.
            if (KnownUsbDevice.K3PRO_THERMOMETER.equals(deviceType)) {
                if (btTempMeterConnectionStatusChangeListener != null) {
                    TemperatureMeterConnectionStatusChangeEvent event = new TemperatureMeterConnectionStatusChangeEvent(true);
                    btTempMeterConnectionStatusChangeListener.onConnectionStatusChanged(event);
                }
            }
        } catch (Exception e) {
            String errorMsg = "Failed to activate USB device: " + usbDeviceToString(usbDevice);
            Log.e(TAG, errorMsg, e);
            CameraPreview.propagateErrorToJavaScript(errorMsg, e, keyboardCodesCallbackContext);
        }
    }

    private void deactivateActiveDevices() {
        // iterate over a copy, deactivateDeviceController removes the controller from activeDevices
        for (DeviceController controller : new ArrayList<>(this.activeDevices)) {
            deactivateDeviceController(controller);
        }
    }

    /**
     * Matches the detached device by getDeviceId and takes the first match. A timestamp is
     * recorded whether or not a controller was found, so the diagnostics also show detaches of
     * untracked devices.
     */
    private void deactivateUsbDevice(UsbDevice usbDevice) {
        try {
            Log.d(TAG, "Deactivating USB device: " + usbDeviceToString(usbDevice));

            UsbDeviceController deviceToRemove = null;
            for (DeviceController candidate : this.activeDevices) {
                if (!(candidate instanceof UsbDeviceController)) {
                    continue;
                }

                UsbDeviceController usbDeviceController = (UsbDeviceController) candidate;
                if (usbDeviceController.getUsbDevice().getDeviceId() == usbDevice.getDeviceId()) {
                    deviceToRemove = usbDeviceController;
                    break;
                }
            }

            if (deviceToRemove != null) {
                deactivateDeviceController(deviceToRemove);
            } else {
                Log.w(TAG, "USB device: " + usbDeviceToString(usbDevice) + " was not found among active usb devices");
            }

            synchronized (LAST_USB_DEACTIVATE_EVENT_TIMES) {
                // Joda's DateTime.toString gives an ISO 8601 timestamp in the default time zone.
                LAST_USB_DEACTIVATE_EVENT_TIMES.add(new DateTime().toString());
            }
        } catch (Exception e) {
            String errMsg = "Err while deactivating usb device " + usbDeviceToString(usbDevice);
            Log.e(TAG, errMsg, e);
            CameraPreview.propagateErrorToJavaScript(errMsg, e, keyboardCodesCallbackContext);
        }
    }

    /**
     * Deactivates first, then stops tracking the controller, then sends a disconnected event if
     * the device is recognized as the thermometer type and a status listener exists. It is called
     * for both USB and built-in controllers.
     */
    private void deactivateDeviceController(DeviceController deviceController) {
        deviceController.deactivate();
        this.activeDevices.remove(deviceController);
        Log.d(TAG, "Device DEACTIVATED: " + deviceController);

        if (deviceController instanceof UsbDeviceController) {
            // The type is recognized again from the stored UsbDevice, because controllers do not
            // keep their KnownUsbDevice.
            KnownUsbDevice deviceType = KnownUsbDevice.recognize(((UsbDeviceController) deviceController).getUsbDevice());
            if (KnownUsbDevice.K3PRO_THERMOMETER.equals(deviceType) && btTempMeterConnectionStatusChangeListener != null) {
                TemperatureMeterConnectionStatusChangeEvent event = new TemperatureMeterConnectionStatusChangeEvent(false);
                btTempMeterConnectionStatusChangeListener.onConnectionStatusChanged(event);
            }
        }
    }

    @Override
    public void onDestroy() {
        try {
            Log.d(TAG, "onDestroy - unregistering broadcast receivers");

            // The three receivers are unregistered in order inside one try, so an exception skips
            // the remaining ones; active devices are still deactivated because that call sits
            // after the try.
            cordova.getActivity().unregisterReceiver(deviceAttachedDetachedReceiver);
            cordova.getActivity().unregisterReceiver(deviceUsbPermissionReceiver);
            cordova.getActivity().unregisterReceiver(bluetoothStateChangedListener);

            btTempMeasurementController.deactivate();
        } catch (Exception e) {
            Log.e(TAG, "Error in onDestroy", e);
        }

        Log.d(TAG, "onDestroy - deactivating active usb devices");
        deactivateActiveDevices();
    }

    /**
     * CopyOnWriteArrayList lets thread pool tasks iterate over a snapshot while receivers add or
     * remove controllers, without ConcurrentModificationException.
     */
    private final List<DeviceController> activeDevices = new CopyOnWriteArrayList<>();

    /**
     * Dispatches the action name to a handler. An unknown action returns false, which Cordova
     * reports as an invalid action. A JSONException is rethrown; any other exception goes to the
     * error callback and the action counts as handled. Most handlers answer later from the thread
     * pool, while the two listen and stop pairs without a pool only store or clear a callback.
     */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {

        try {
            if (ACTION_ACTIVATE_BUILTIN_SERIAL_PORT.equals(action)) {
                activateBuiltinSerialPort(data, callbackContext);
            } else if (ACTION_DEACTIVATE_ALL_BUILTIN_SERIAL_PORTS.equals(action)) {
                deactivateAllBuiltinSerialPorts(data, callbackContext);
            } else if (ACTION_GET_INPUT_DEVICES.equals(action)) {
                getInputDevices(data, callbackContext);
            } else if (ACTION_LISTEN_FOR_KEYBOARD_CODES.equals(action)) {
                listenForKeyboardCodes(data, callbackContext);
            } else if (ACTION_STOP_LISTENING_FOR_KEYBOARD_CODES.equals(action)) {
                stopListeningForKeyboardCodes(data, callbackContext);
            } else if (ACTION_GET_UNRECOGNIZED_SCAN_COUNT.equals(action)) {
                getUnrecognizedScanCount(data, callbackContext);
            } else if (ACTION_DISCOVER_BLUETOOTH_TEMPERATURE_METERS.equals(action)) {
                discoverBluetoothTemperatureMeters(data, callbackContext);
            } else if (ACTION_ACTIVATE_BLUETOOTH_TEMPERATURE_MEASUREMENT.equals(action)) {
                activateBluetoothTemperatureMeasurement(data, callbackContext);
            } else if (ACTION_DEACTIVATE_BLUETOOTH_TEMPERATURE_MEASUREMENT.equals(action)) {
                deactivateBluetoothTemperatureMeasurement(data, callbackContext);
            } else if (ACTION_LISTEN_FOR_BODY_TEMPERATURE_MEASUREMENTS.equals(action)) {
                listenForTemperatureMeasurements(data, callbackContext);
            } else if (ACTION_STOP_LISTENING_FOR_BODY_TEMPERATURE_MEASUREMENTS.equals(action)) {
                stopListeningForTemperatureMeasurements(data, callbackContext);
            } else if (ACTION_IS_TEMPERATURE_METER_CONNECTED.equals(action)) {
                isTemperatureMeterConnected(data, callbackContext);
            } else if (ACTION_LISTEN_FOR_TEMPERATURE_METER_CONNECTION_STATUS_CHANGES.equals(action)) {
                listenForTemperatureMeterConnectionStatusChanges(data, callbackContext);
            } else if (ACTION_STOP_LISTENING_FOR_TEMPERATURE_METER_CONNECTION_STATUS_CHANGES.equals(action)) {
                stopListeningForTemperatureMeterConnectionStatusChanges(data, callbackContext);
            } else {
                return false;
            }

            return true;
        } catch (Exception e) {
            Log.e(TAG, "JSONException while executing JS command", e);
            if (e instanceof JSONException) {
                throw (JSONException) e;
            } else {
                CameraPreview.invokeErrorCallback(e, callbackContext);
                return true;
            }
        }
    }

    /**
     * Activates builtin serial port.
     * The data should be in the format:
     *      - array of 3 elements
     *      - filePath
     *      - baudRate
     *      - parserType identifier: Possible values are 'USB-DONGLE', 'rk3288', 'Q896S-RS485' or 'Q896S-RS232'
     */
    private void activateBuiltinSerialPort(JSONArray data, CallbackContext callbackContext) {
        // Runs on the thread pool, so opening the port does not block the Cordova thread; argument
        // errors, an unknown parser identifier and open failures all reach the error callback.
        Log.d(TAG, "EXECUTE: " + ACTION_ACTIVATE_BUILTIN_SERIAL_PORT);
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String filePath = data.getString(0);
                    int baudRate = data.getInt(1);
                    // Index 2 must hold one of the identifiers of SerialPortParserType, or
                    // recognize throws.
                    SerialPortParserType parserType = SerialPortParserType.recognize(data.getString(2));

                    // Only one controller per parser type may be active; a second request with the
                    // same type fails even for a different file path.
                    BuiltInSerialPortController existingController = findBuiltinSerialPortControllerAmongActiveDevices(parserType);
                    if (existingController != null) {
                        throw new Exception("Built-in serial port controller [" + existingController.toString() + "] is already active");
                    }

                    BuiltInSerialPortController controller = new BuiltInSerialPortController(filePath, baudRate, parserType, cordova.getContext());
                    controller.setCodeScanCallbackContext(keyboardCodesCallbackContext);
                    // Activated before being tracked, so a port that fails to open never appears
                    // in activeDevices.
                    controller.activate();

                    activeDevices.add(controller);

                    Log.d(TAG, "Builtin serial port controller activated");
                    CameraPreview.invokeSuccessCallback("Builtin serial port controller activated", callbackContext);
                } catch (Exception e) {
                    CameraPreview.invokeErrorCallback(e, callbackContext);
                }
            }
        });
    }

    /**
     * Deactivates all active builtin serial ports.
     */
    private void deactivateAllBuiltinSerialPorts(JSONArray data, CallbackContext callbackContext) {
        Log.d(TAG, "EXECUTE: " + ACTION_DEACTIVATE_ALL_BUILTIN_SERIAL_PORTS);
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The list is built from a snapshot first, so deactivateDeviceController can
                    // remove entries from activeDevices during the loop.
                    List<BuiltInSerialPortController> controllers = findAllBuiltinSerialPortControllersAmongActiveDevices();
                    for (BuiltInSerialPortController controller : controllers) {
                        deactivateDeviceController(controller);
                    }

                    Log.d(TAG, "All Builtin serial port controllers deactivated");
                    CameraPreview.invokeSuccessCallback("All Builtin serial port controllers deactivated", callbackContext);
                } catch (Exception e) {
                    CameraPreview.invokeErrorCallback(e, callbackContext);
                }
            }
        });
    }

    /**
     * Returns the first active built-in controller with the given parser type, or null when there
     * is none.
     */
    private BuiltInSerialPortController findBuiltinSerialPortControllerAmongActiveDevices(SerialPortParserType parserType) {
        List<BuiltInSerialPortController> controllers = findAllBuiltinSerialPortControllersAmongActiveDevices();
        for (BuiltInSerialPortController controller : controllers) {
            if (parserType.equals(controller.getParserType())) {
                return controller;
            }
        }

        return null;
    }

    /**
     * Collects only the built-in serial controllers, skipping the USB ones.
     */
    private List<BuiltInSerialPortController> findAllBuiltinSerialPortControllersAmongActiveDevices() {
        List<BuiltInSerialPortController> result = new ArrayList<>();
        for (DeviceController controller : this.activeDevices) {
            if (controller instanceof BuiltInSerialPortController) {
                result.add((BuiltInSerialPortController) controller);
            }
        }

        return result;
    }

    /**
     * Lists the system input devices, except names in MultiKeyboards.ignoredDevices, followed by
     * every active controller's JSON, so JavaScript sees keyboards and serial readers in one
     * array.
     */
    private void getInputDevices(JSONArray data, CallbackContext callbackContext) throws Exception {
        Log.d(TAG, "EXECUTE: " + ACTION_GET_INPUT_DEVICES);
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray resultJson = new JSONArray();

                    InputManager inputManager = (InputManager) (cordova.getActivity().getApplicationContext().getSystemService(Context.INPUT_SERVICE));
                    int[] inputDeviceIds = inputManager.getInputDeviceIds();
                    for (int deviceId : inputDeviceIds) {
                        InputDevice device = inputManager.getInputDevice(deviceId);
                        if (MultiKeyboards.ignoredDevices.contains(device.getName())) {
                            continue;
                        }
                        JSONObject deviceJson = createJsonFromInputDevice(device);
                        resultJson.put(deviceJson);
                    }

                    for (DeviceController controller : activeDevices) {
                        JSONObject deviceJson = controller.toJson();
                        resultJson.put(deviceJson);
                    }

                    // Falls back to an error result carrying the exception text if building the OK
                    // result throws.
                    PluginResult result = null;
                    try {
                        result = new PluginResult(PluginResult.Status.OK, resultJson);
                    } catch (Exception e) {
                        result = new PluginResult(PluginResult.Status.ERROR, "Error while creating plugin result: " + e.toString());
                    }

                    callbackContext.sendPluginResult(result);
                } catch (Exception e) {
                    CameraPreview.invokeErrorCallback(e, callbackContext);
                }
            }
        });
    }

    /**
     * Replaces any earlier listener with this callback and pushes it to every active controller.
     * No immediate result is sent; codes arrive later on this callback, kept open by
     * setKeepCallback.
     */
    private void listenForKeyboardCodes(JSONArray data, CallbackContext callbackContext) throws Exception {
        Log.d(TAG, "EXECUTE: " + ACTION_LISTEN_FOR_KEYBOARD_CODES);
        this.keyboardCodesCallbackContext = callbackContext;
        this.updateKeyboardCodesListenerForActiveDevices();

        MultiKeyboards.setListeningEnabled(cordova.getActivity(), true,
                this.barcodeKeyListener,
                this.multiKeyboardListener);
    }

    /**
     * Clearing the field and pushing null to the controllers makes every source drop its codes
     * until the next listen call.
     */
    private void stopListeningForKeyboardCodes(JSONArray data, CallbackContext callbackContext) throws Exception {
        Log.d(TAG, "EXECUTE: " + ACTION_STOP_LISTENING_FOR_KEYBOARD_CODES);
        this.keyboardCodesCallbackContext = null;
        this.updateKeyboardCodesListenerForActiveDevices();

        MultiKeyboards.setListeningEnabled(cordova.getActivity(), false, null, null);
    }

    /**
     * Controllers activated later receive the callback in activateUsbDevice or
     * activateBuiltinSerialPort instead.
     */
    private void updateKeyboardCodesListenerForActiveDevices() {
        for (DeviceController controller : this.activeDevices) {
            Log.d(TAG, "Updating code scan callback [" + this.keyboardCodesCallbackContext + "] for device: " + controller);
            controller.setCodeScanCallbackContext(this.keyboardCodesCallbackContext);
        }
    }

    /**
     * Returns diagnostic information: unrecognized scan counts of active devices, browser and webview versions,
     * global settings and times of the last USB device deactivations.
     */
    private void getUnrecognizedScanCount(JSONArray data, CallbackContext callbackContext) throws Exception {
        // Keys the unrecognized counts by device name: the KnownUsbDevice name for USB controllers
        // and toString for the others. Two controllers with the same name share one key, and the
        // later one overwrites the earlier. The counts are sent as strings.
        Log.d(TAG, "EXECUTE: " + ACTION_GET_UNRECOGNIZED_SCAN_COUNT);
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = new JSONObject();
                    for (DeviceController controller : activeDevices) {
                        String deviceName = controller.toString();
                        if (controller instanceof UsbDeviceController) {
                            deviceName = KnownUsbDevice.recognize(((UsbDeviceController) controller).getUsbDevice()).getName();
                        }

                        result.put(deviceName, controller.getUnrecognizedScanCount().toString());
                    }
                    result.put("firefoxVersion", MainActivity.LOCAL_FIREFOX_VERSION);
                    result.put("chromeVersion", MainActivity.LOCAL_CHROME_VERSION);
                    result.put("firefoxUpdateError", MainActivity.ERROR_ON_FIREFOX_UPDATE);
                    result.put("canPinApplication", MainActivity.CAN_PIN_APPLICATION + "");
                    result.put("localGlobalSettings", MainActivity.LOCAL_GLOBAL_SETTINGS);
                    result.put("webviewAndroidVersion", MainActivity.LOCAL_WEBVIEWANDROID_VERSION);
                    result.put("webviewGoogleVersion", MainActivity.LOCAL_WEBVIEWGOOGLE_VERSION);
                    result.put("gmsProviderInstalledResult", MainActivity.GMS_PROVIDER_INSTALLED_RESULT);
                    String lastUsbDeactivateEventTimesStr = "";
                    // CircularFifoQueue is not thread-safe, so the iteration holds the same lock
                    // as the add in deactivateUsbDevice.
                    synchronized (LAST_USB_DEACTIVATE_EVENT_TIMES) {
                        for (String dateTime : LAST_USB_DEACTIVATE_EVENT_TIMES) {
                            // Each entry is followed by ", ", including the last one; an empty
                            // queue gives an empty string.
                            lastUsbDeactivateEventTimesStr += dateTime + ", ";
                        }
                    }
                    result.put("lastUsbDeactivateEventTimes", lastUsbDeactivateEventTimesStr);

                    PluginResult pluginResult;
                    try {
                        pluginResult = new PluginResult(PluginResult.Status.OK, result);
                    } catch (Exception e) {
                        pluginResult = new PluginResult(PluginResult.Status.ERROR, "Error while creating plugin result: " + e.toString());
                    }

                    callbackContext.sendPluginResult(pluginResult);
                } catch (Exception e) {
                    CameraPreview.invokeErrorCallback(e, callbackContext);
                }
            }
        });
    }

    /**
     * Lower-case names; discoverBluetoothTemperatureMeters lower-cases each device name before the
     * lookup, so matching ignores case.
     */
    private static final Set<String> RECOGNIZED_BLE_TEMPERATURE_METER_NAMES;
    static {
        Set<String> recognizedNames = new HashSet<>();
        recognizedNames.add("bluetooth ir");
        recognizedNames.add("wireless ir");
        recognizedNames.add("bluetooth bp");

        RECOGNIZED_BLE_TEMPERATURE_METER_NAMES = Collections.unmodifiableSet(recognizedNames);
    }

    /**
     * Takes a positive timeout in milliseconds from index 0, makes sure Bluetooth is on, then
     * scans for that whole time without stopping at the first match, collecting every device whose
     * name is in the recognized set. The success callback receives the collected list once, from
     * the discovery stopped listener.
     */
    private void discoverBluetoothTemperatureMeters(JSONArray data, CallbackContext callbackContext) {
        Log.d(BT_TAG, "discoverBluetoothTemperatureMeters");

        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    int timeout = data.getInt(0);
                    if (timeout <= 0) {
                        throw new IllegalArgumentException("Timeout must be a positive integer");
                    }

                    new BluetoothActivationRequestBuilder()
                            .withRequestCode(REQUEST_CODE_ACTIVATE_BLUETOOTH_FOR_DEVICE_PAIRING)
                            .withApprovedAction(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // A set, so a device reported repeatedly during the scan
                                        // is listed once.
                                        Set<BluetoothDevice> discoveredDevices = new HashSet<>();
                                        BleDeviceDiscoveryOperation.newBuilder(cordova.getContext())
                                                .withDeviceFilter(new Predicate<BluetoothDevice>() {
                                                    @Override
                                                    public boolean test(BluetoothDevice device) {
                                                        // Devices without a name give null, which the set
                                                        // does not contain, so they are filtered out.
                                                        String deviceName = device.getName() != null ? device.getName().toLowerCase() : null;
                                                        return RECOGNIZED_BLE_TEMPERATURE_METER_NAMES.contains(deviceName);
                                                    }
                                                })
                                                .withDeviceDiscoveredListener(new Consumer<BluetoothDevice>() {
                                                    @Override
                                                    public void accept(BluetoothDevice device) {
                                                        discoveredDevices.add(device);
                                                    }
                                                })
                                                .withDiscoveryStoppedListener(new Consumer<BleDeviceDiscoveryStopReason>() {
                                                    @Override
                                                    public void accept(BleDeviceDiscoveryStopReason stopReason) {
                                                        try {
                                                            // Only ERROR turns into an error callback; a timeout
                                                            // or an interruption returns the devices collected
                                                            // so far, possibly none.
                                                            if (BleDeviceDiscoveryStopReason.ERROR == stopReason) {
                                                                throw new Exception("Device discovery failed");
                                                            }

                                                            JSONArray result = new JSONArray();
                                                            for (BluetoothDevice device : discoveredDevices) {
                                                                JSONObject deviceJson = new JSONObject();
                                                                deviceJson.put("name", device.getName());
                                                                deviceJson.put("macAddress", device.getAddress());
                                                                deviceJson.put("type", device.getType());

                                                                result.put(deviceJson);
                                                            }

                                                            // Each device in the result carries its name, MAC
                                                            // address and numeric type.
                                                            CameraPreview.invokeSuccessCallback(result, callbackContext);
                                                        } catch (Exception e) {
                                                            CameraPreview.invokeErrorCallback(e, callbackContext);
                                                        }
                                                    }
                                                })
                                                .withTimeout(timeout)
                                                .stopOnFirstMatchingDevice(false)
                                                .build()
                                                .start();
                                    } catch (Exception e) {
                                        CameraPreview.invokeErrorCallback(e, callbackContext);
                                    }
                                }
                            })
                            .withDeniedAction(new Consumer<Exception>() {
                                @Override
                                public void accept(Exception e) {
                                    CameraPreview.invokeErrorCallback(e, callbackContext);
                                }
                            })
                            .build()
                            .issue();
                } catch (Exception e) {
                    CameraPreview.invokeErrorCallback(e, callbackContext);
                }
            }
        });
    }

    /**
     * Requires a non-empty array of MAC addresses at index 0. After Bluetooth is on, the
     * controller adds them to its target set and starts its scan and connect cycle; success is
     * reported as soon as the cycle starts, before any device is connected.
     */
    private void activateBluetoothTemperatureMeasurement(JSONArray data, CallbackContext callbackContext) {
        Log.d(BT_TAG, "activateBluetoothTemperatureMeasurement");

        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Set<String> macAddresses = new HashSet<>();

                    JSONArray macAddressesArray = data.getJSONArray(0);
                    if (macAddressesArray != null) {
                        // Collected into a set, so repeated addresses in the array are merged.
                        for (int i = 0; i < macAddressesArray.length(); i++) {
                            macAddresses.add(macAddressesArray.getString(i));
                        }
                    }
                    if (macAddresses.isEmpty()) {
                        throw new IllegalArgumentException("No MAC addresses of devices to connect to specified");
                    }

                    new BluetoothActivationRequestBuilder()
                            .withRequestCode(REQUEST_CODE_ACTIVATE_BLUETOOTH_FOR_TEMP_MEASUREMENT)
                            .withApprovedAction(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        btTempMeasurementController.activate(macAddresses);
                                        CameraPreview.invokeSuccessCallback("ok", callbackContext);
                                    } catch (Exception e) {
                                        CameraPreview.invokeErrorCallback(e, callbackContext);
                                    }
                                }
                            })
                            .withDeniedAction(new Consumer<Exception>() {
                                @Override
                                public void accept(Exception e) {
                                    CameraPreview.invokeErrorCallback(e, callbackContext);
                                }
                            })
                            .build()
                            .issue();
                } catch (Exception e) {
                    CameraPreview.invokeErrorCallback(e, callbackContext);
                }
            }
        });
    }

    private void deactivateBluetoothTemperatureMeasurement(JSONArray data, CallbackContext callbackContext) {
        Log.d(BT_TAG, "deactivateBluetoothTemperatureMeasurement");

        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Clears the target addresses and stops the cycle; the state receiver then
                    // leaves the controller alone until the next activate.
                    btTempMeasurementController.deactivate();
                    CameraPreview.invokeSuccessCallback("ok", callbackContext);
                } catch (Exception e) {
                    CameraPreview.invokeErrorCallback(e, callbackContext);
                }
            }
        });
    }

    private void listenForTemperatureMeasurements(JSONArray data, CallbackContext callbackContext) throws Exception {
        Log.d(BT_TAG, "EXECUTE: listenForTemperatureMeasurements");
        // Replaces the static callback used by both the USB and the Bluetooth thermometer paths.
        // No result is sent now; readings arrive on this callback later.
        temperatureMeasurementCallbackContext = callbackContext;
    }

    private void stopListeningForTemperatureMeasurements(JSONArray data, CallbackContext callbackContext) {
        Log.d(BT_TAG, "EXECUTE: stopListeningForTemperatureMeasurements");
        // While the field is null, both thermometer paths drop their readings.
        temperatureMeasurementCallbackContext = null;
    }

    private interface TemperatureMeterConnectionStatusChangeListener {
        void onConnectionStatusChanged(TemperatureMeterConnectionStatusChangeEvent event);
    }

    /**
     * Immutable event carrying only the new connected flag.
     */
    private static class TemperatureMeterConnectionStatusChangeEvent {
        private final boolean isConnected;

        public TemperatureMeterConnectionStatusChangeEvent(boolean isConnected) {
            this.isConnected = isConnected;
        }

        public boolean isConnected() {
            return isConnected;
        }
    }

    /**
     * Reports connected when any active USB controller is recognized as the thermometer type, and
     * otherwise falls back to the Bluetooth controller's connected flag.
     */
    private void isTemperatureMeterConnected(JSONArray data, CallbackContext callbackContext) throws Exception {
        Log.d(BT_TAG, "EXECUTE: isTempertureMeterConnected");
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // an USB connected K3Pro thermometer is considered "connected"
                    boolean connected = false;
                    for (DeviceController controller : activeDevices) {
                        if (!(controller instanceof UsbDeviceController)) {
                            continue;
                        }
                        KnownUsbDevice deviceType = KnownUsbDevice.recognize(((UsbDeviceController) controller).getUsbDevice());
                        // Overwritten for each USB controller until one matches, at which point
                        // the loop stops with true.
                        connected = KnownUsbDevice.K3PRO_THERMOMETER.equals(deviceType);
                        if (connected) {
                            break;
                        }
                    }

                    if (!connected) {
                        if (btTempMeasurementController != null) {
                            connected = btTempMeasurementController.isConnected();
                        }
                    }

                    JSONObject resultJson = new JSONObject();
                    resultJson.put("connected", connected);

                    CameraPreview.invokeSuccessCallback(resultJson, callbackContext);
                } catch (Exception e) {
                    CameraPreview.invokeErrorCallback(e, callbackContext);
                }
            }
        });
    }

    /**
     * Allows one status listener at a time; a second call fails until the stop action runs. The
     * listener is registered with the Bluetooth controller and is also called directly by the USB
     * thermometer paths, each event being sent with a kept callback.
     */
    private void listenForTemperatureMeterConnectionStatusChanges(JSONArray data, CallbackContext callbackContext) {
        Log.d(BT_TAG, "EXECUTE: " + ACTION_LISTEN_FOR_TEMPERATURE_METER_CONNECTION_STATUS_CHANGES);
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (btTempMeterConnectionStatusChangeListener != null) {
                        throw new IllegalStateException("Already listening for temperature meter connection status changes");
                    }

                    btTempMeterConnectionStatusChangeListener = new TemperatureMeterConnectionStatusChangeListener() {
                        @Override
                        public void onConnectionStatusChanged(TemperatureMeterConnectionStatusChangeEvent event) {
                            try {
                                JSONObject resultJson = new JSONObject();
                                resultJson.put("connected", event.isConnected());

                                PluginResult result = new PluginResult(PluginResult.Status.OK, resultJson);
                                result.setKeepCallback(true);

                                // Kept so that every later status change reaches the same
                                // JavaScript callback.
                                callbackContext.sendPluginResult(result);
                            } catch (Exception e) {
                                Log.e(BT_TAG, "Failed to report temperature meter connection status change event to JS", e);
                            }
                        }
                    };

                    // The returned runnable removes exactly this listener; it is stored for
                    // stopListeningForTemperatureMeterConnectionStatusChanges.
                    unregisterTemperatureMeterConnectionStatusChangeListener = btTempMeasurementController.addConnectionStatusChangeListener(btTempMeterConnectionStatusChangeListener);
                } catch (Exception e) {
                    CameraPreview.invokeErrorCallback(e, callbackContext);
                }
            }
        });
    }

    private void stopListeningForTemperatureMeterConnectionStatusChanges(JSONArray data, CallbackContext callbackContext) {
        Log.d(BT_TAG, "EXECUTE: " + ACTION_STOP_LISTENING_FOR_TEMPERATURE_METER_CONNECTION_STATUS_CHANGES);
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Null when no listener was registered, so a stop without a listen still
                    // succeeds.
                    if (unregisterTemperatureMeterConnectionStatusChangeListener != null) {
                        unregisterTemperatureMeterConnectionStatusChangeListener.run();
                    }

                    btTempMeterConnectionStatusChangeListener = null;
                    unregisterTemperatureMeterConnectionStatusChangeListener = null;

                    CameraPreview.invokeSuccessCallback("ok", callbackContext);
                } catch (Exception e) {
                    CameraPreview.invokeErrorCallback(e, callbackContext);
                }
            }
        });
    }

    /**
     * Only reacts while the controller is active: ON resumes the scan and connect cycle and OFF
     * pauses it. The intermediate turning-on and turning-off states are ignored.
     */
    private final BroadcastReceiver bluetoothStateChangedListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(BT_TAG, "BT ACTION: " + action);

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                if (btTempMeasurementController.isActive()) {
                    // ERROR is the default, so a broadcast without the extra matches neither
                    // branch.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (BluetoothAdapter.STATE_ON == state) {
                        Log.d(BT_TAG, "BT STATE ON!");
                        btTempMeasurementController.resume();
                    } else if (BluetoothAdapter.STATE_OFF == state) {
                        Log.d(BT_TAG, "BT STATE OFF!");
                        btTempMeasurementController.pause();
                    }
                }
            }
        }
    };

    /**
     * Created in pluginInitialize; the state receiver and the Bluetooth actions assume it is set.
     */
    private BluetoothTemperatureMeasurementController btTempMeasurementController;
    private TemperatureMeterConnectionStatusChangeListener btTempMeterConnectionStatusChangeListener = null;
    private Runnable unregisterTemperatureMeterConnectionStatusChangeListener = null;

    /**
     * Runs a cycle for Bluetooth thermometers: scan up to 15 s for a target MAC address, stop at
     * the first match, connect over GATT, find the notify characteristic and enable it, and after
     * any failure, timeout or disconnect wait 15 s and scan again. active records that measurement
     * is wanted, running that the cycle is live, and connected that notifications are set up. The
     * state receiver toggles running while active stays set.
     */
    private static class BluetoothTemperatureMeasurementController {

        /**
         * Both values are in milliseconds: the delay before a new scan and the length of one scan,
         * 15000 each.
         */
        private static final int BLUETOOTH_LE_SCAN_INTERVAL = 1000 * 15;
        private static final int BLUETOOTH_LE_SCAN_TIMEOUT = 1000 * 15;

        private final Context context;
        private BleDeviceDiscoveryOperation discoveryOperation = null;
        private final Handler handler;
        private BluetoothGatt bluetoothGatt = null;

        /**
         * Lower-cased at insert, and the scan filter lower-cases the scanned address too, so
         * matching ignores case. The CopyOnWriteArraySet lets scan callback threads read it while
         * activate or deactivate change it.
         */
        private final Set<String> macAddressesOfDevicesToConnectTo = new CopyOnWriteArraySet<>();
        private boolean active = false;
        private boolean running = false;
        private boolean connected = false;
        private final List<TemperatureMeterConnectionStatusChangeListener> connectionStatusChangeListeners = new CopyOnWriteArrayList<>();

        public BluetoothTemperatureMeasurementController(Context context) {
            this.context = Objects.requireNonNull(context);
            // Delays are posted on the main looper, so rescans run on the main thread.
            this.handler = new Handler(Looper.getMainLooper());
        }

        public synchronized boolean isActive() {
            return active;
        }

        public synchronized boolean isRunning() {
            return running;
        }

        public synchronized boolean isConnected() {
            return connected;
        }

        /**
         * Notifies only on a real change, since XOR is true only when the values differ. Example:
         * false to true notifies, true to true does not.
         */
        private void setConnected(boolean connected) {
            boolean oldValue = this.connected;
            this.connected = connected;

            if (connected ^ oldValue) {
                invokeConnectionStatusChangeListeners();
            }
        }

        /**
         * Registering the same listener twice throws; the returned runnable is the only way to
         * remove it.
         */
        public Runnable addConnectionStatusChangeListener(TemperatureMeterConnectionStatusChangeListener listener) {
            if (this.connectionStatusChangeListeners.contains(listener)) {
                throw new IllegalArgumentException("Attempting to register same listener more than once");
            }

            this.connectionStatusChangeListeners.add(listener);
            return new Runnable() {
                @Override
                public void run() {
                    connectionStatusChangeListeners.remove(listener);
                }
            };
        }

        /**
         * The event is built once from the current flag; a listener that throws is logged, and the
         * listeners after it still run.
         */
        private void invokeConnectionStatusChangeListeners() {
            TemperatureMeterConnectionStatusChangeEvent event = new TemperatureMeterConnectionStatusChangeEvent(this.connected);
            for (TemperatureMeterConnectionStatusChangeListener listener : connectionStatusChangeListeners) {
                try {
                    listener.onConnectionStatusChanged(event);
                } catch (Exception e) {
                    Log.e(BT_TAG, "Error while invoking connection status change listener", e);
                }
            }
        }

        /**
         * Activates the controller.
         * @param macAddresses Set of MAC addresses of devices to connect to.
         */
        public synchronized void activate(Set<String> macAddresses) {
            // Addresses are added to the existing set, not replacing it; only deactivate clears
            // it. Null entries are skipped and the rest are lower-cased before active is set and
            // the cycle resumes.
            Log.i(BT_TAG, this.getClass().getSimpleName() + ": activate");

            Objects.requireNonNull(macAddresses);
            if (macAddresses.isEmpty()) {
                throw new IllegalArgumentException("No MAC addresses of deviced to connect to specified");
            }

            for (String macAddress : macAddresses) {
                if (macAddress != null) {
                    this.macAddressesOfDevicesToConnectTo.add(macAddress.toLowerCase());
                }
            }

            this.active = true;
            this.resume();
        }

        /**
         * startBleScan runs before running is set, and both happen under the controller lock. A
         * scan callback that reaches executeIfRunning waits for that lock and then sees running as
         * true.
         */
        public synchronized void resume() {
            Log.i(BT_TAG, this.getClass().getSimpleName() + ": resume");

            if (!this.running) {
                this.startBleScan();
                this.running = true;
            }
        }

        /**
         * Builds a new discovery operation for each scan. A matching device leads to a connect
         * attempt, and a scan that stops on TIMEOUT or ERROR schedules the next scan.
         * ENOUGH_DEVICES_DISCOVERED schedules nothing because a connect follows, and INTERRUPTED,
         * raised when pause stops the scan, schedules nothing either.
         */
        private void startBleScan() {
            Log.i(BT_TAG, this.getClass().getSimpleName() + ": startBleScan");

            this.discoveryOperation = BleDeviceDiscoveryOperation.newBuilder(this.context)
                    .withDeviceFilter(new Predicate<BluetoothDevice>() {
                        @Override
                        public boolean test(BluetoothDevice bluetoothDevice) {
                            // The scanned address is lower-cased to match the lower-cased set.
                            return macAddressesOfDevicesToConnectTo.contains(bluetoothDevice.getAddress().toLowerCase());
                        }
                    })
                    .withDeviceDiscoveredListener(new Consumer<BluetoothDevice>() {
                        @Override
                        public void accept(BluetoothDevice device) {
                            // Guards against callbacks that arrive after pause: they then do
                            // nothing.
                            executeIfRunning(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        connectToTemperatureMeter(device);
                                    } catch (Exception e) {
                                        Log.e(BT_TAG, "Failed to connect to BT temperature meter", e);
                                        // A failed connect attempt falls back to a new scan after
                                        // the interval.
                                        scheduleBleScan();
                                    }
                                }
                            });
                        }
                    })
                    .withDiscoveryStoppedListener(new Consumer<BleDeviceDiscoveryStopReason>() {
                        @Override
                        public void accept(BleDeviceDiscoveryStopReason stopReason) {
                            executeIfRunning(new Runnable() {
                                @Override
                                public void run() {
                                    // The reference is cleared so stopBleScan does not stop an
                                    // operation that has already ended.
                                    discoveryOperation = null;

                                    if (BleDeviceDiscoveryStopReason.TIMEOUT == stopReason || BleDeviceDiscoveryStopReason.ERROR == stopReason) {
                                        scheduleBleScan();
                                    }
                                }
                            });
                        }
                    })
                    .withTimeout(BLUETOOTH_LE_SCAN_TIMEOUT)
                    .stopOnFirstMatchingDevice(true)
                    .build();

            this.discoveryOperation.start();
        }

        /**
         * Reposts the same runnable instance, so disposeInternals can cancel any pending rescan
         * with removeCallbacks.
         */
        private void scheduleBleScan() {
            Log.i(BT_TAG, this.getClass().getSimpleName() + ": scheduleBleScan");

            this.handler.postDelayed(this.bleScanInvocationCall, BLUETOOTH_LE_SCAN_INTERVAL);
        }

        /**
         * Kept as a single field, not created per post, because removeCallbacks matches by
         * instance.
         */
        private final Runnable bleScanInvocationCall = new Runnable() {
            @Override
            public void run() {
                executeIfRunning(new Runnable() {
                    @Override
                    public void run() {
                        startBleScan();
                    }
                });
            }
        };

        /**
         * autoConnect is false and the LE transport is forced. The returned handle is kept so
         * disposeInternals can close it.
         */
        private void connectToTemperatureMeter(BluetoothDevice device) {
            Log.i(BT_TAG, this.getClass().getSimpleName() + ": connectToTemperatureMeter");

            this.bluetoothGatt = device.connectGatt(this.context, false, this.gattCallback, BluetoothDevice.TRANSPORT_LE);
        }

        /**
         * GATT callbacks arrive on a Bluetooth binder thread. Every failure path calls
         * resetController, which does nothing unless the cycle is still running.
         */
        private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Service discovery starts right after connecting; the characteristics are only
                // usable after onServicesDiscovered.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.d(BT_TAG, "BleGatt.onConnectionStateChange: connected to GATT server");
                    boolean discoveryStarted = gatt.discoverServices();

                    if (discoveryStarted) {
                        Log.d(BT_TAG, "BleGatt.onConnectionStateChange: service discovery started");
                    } else {
                        Log.e(BT_TAG, "BleGatt.onConnectionStateChange: Attempt to start service discovery FAILED");
                        resetController();
                        return;
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A disconnect at any stage closes the handle and schedules a new scan through
                    // resetController.
                    Log.d(BT_TAG, "BleGatt.onConnectionStateChange: disconnected from GATT server");
                    resetController();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // Any non-success status resets the cycle.
                boolean success = status == BluetoothGatt.GATT_SUCCESS;
                Log.d(BT_TAG, "BleGatt.onServicesDiscovered: success: " + success);

                if (!success) {
                    Log.e(BT_TAG, "BleGatt.onServicesDiscovered: non success status: " + status);
                    resetController();
                    return;
                }

                if (gatt == null) {
                    Log.e(BT_TAG, "BleGatt.onServicesDiscovered:  mBluetoothGatt is null");
                    resetController();
                    return;
                }

                for (BluetoothGattService service : gatt.getServices()) {
                    Log.d(BT_TAG, "BleGatt.onConnectionStateChange: discovered gatt service: " + service.getUuid().toString());

                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        // UUID.toString gives lower-case text, which matches the lower-case
                        // constants compared here.
                        if (READ_CHARACTERISTICS_UUID.equals(characteristic.getUuid().toString())) {
                            readCharacteristic = characteristic;
                        }
                        if (WRITE_CHARACTERISTICS_UUID.equals(characteristic.getUuid().toString())) {
                            writeCharacteristic = characteristic;
                        }

                        if (readCharacteristic != null && writeCharacteristic != null) {
                            break;
                        }
                    }

                    if (readCharacteristic != null && writeCharacteristic != null) {
                        break;
                    }
                }

                // Only the read characteristic is required; the write characteristic may stay
                // null.
                if (readCharacteristic == null) {
                    Log.e(BT_TAG, "BleGatt.onConnectionStateChange: read characteristics with UUID " + READ_CHARACTERISTICS_UUID + " not found");
                    resetController();
                    return;
                }

                Log.d(BT_TAG, "BleGatt.onConnectionStateChange: read characteristics with UUID " + READ_CHARACTERISTICS_UUID + " found");

                // Enabling the characteristic only allows local delivery of notifications; the
                // descriptor writes below ask the device to send them.
                boolean notificationsEnabled = gatt.setCharacteristicNotification(readCharacteristic, true);
                if (notificationsEnabled) {
                    Log.d(BT_TAG, "BleGatt.onConnectionStateChange: notifications for characteristics with UUID " + READ_CHARACTERISTICS_UUID + " enabled");
                } else {
                    Log.e(BT_TAG, "BleGatt.onConnectionStateChange: failed to enable notifications of characteristics with UUID " + READ_CHARACTERISTICS_UUID);
                    resetController();
                    return;
                }

                for (BluetoothGattDescriptor descriptor : readCharacteristic.getDescriptors()){
                    // Each descriptor of the read characteristic is set to the enable-notification
                    // value and written; the results are only logged.
                    boolean valueSet = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    Log.d(BT_TAG, "BT: setting ENABLE_NOTIFICATION_VALUE on descriptor " + descriptor.getUuid().toString() + " success: " + valueSet);
                    boolean writeStarted = gatt.writeDescriptor(descriptor);
                    Log.d(BT_TAG, "BT: write descriptor " + descriptor.getUuid().toString() + " initiated: " + writeStarted);
                }

                // Connected becomes true only while the cycle is running, so a pause during
                // discovery leaves it false.
                executeIfRunning(() -> setConnected(true));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                boolean success = status == BluetoothGatt.GATT_SUCCESS;
                Log.d(BT_TAG, "BleGatt.onCharacteristicsRead: success: " + success + ", characteristics: " + characteristic.getUuid());
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                boolean success = status == BluetoothGatt.GATT_SUCCESS;
                Log.d(BT_TAG, "BleGatt.onCharacteristicsWrite: success: " + success + ", characteristics: " + characteristic.getUuid());
            }

            // Each notification is parsed into a temperature string and sent. Any exception,
            // including a protocol or measurement error from parseTemperature, goes to the
            // temperature callback as an error.
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                Log.i(BT_TAG, "BleGatt.onCharacteristicChanged: characteristics: " + characteristic.getUuid());

                try {
                    byte[] data = characteristic.getValue();
                    String bodyTemperature = parseTemperature(data);
                    Log.d(BT_TAG, "Parsed temperature: " + bodyTemperature);

                    notifyTemperatureMeasured(gatt, bodyTemperature);
                } catch (Exception e) {
                    Log.e(BT_TAG, "BleGatt.onConnectionStateChange: failed to parse measured temperature", e);
                    CameraPreview.invokeErrorCallback(e, true,  temperatureMeasurementCallbackContext);
                }
            }

            // Characteristic UUIDs are compared as lower-case strings.
            private final String READ_CHARACTERISTICS_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";
            private final String WRITE_CHARACTERISTICS_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";
            private BluetoothGattCharacteristic readCharacteristic, writeCharacteristic;

            // Accepts only 8-byte frames. Bytes 0 and 1 and bytes 6 and 7 must hold the fixed
            // prefix and suffix values, byte 3 is a status code, bytes 4 and 5 hold the value and
            // byte 2 holds the unit. Each status listed below throws a
            // TemperatureMeasurementException with its error code, and any other status value
            // yields a reading.
            private String parseTemperature(byte[] data) throws TemperatureMeasurementException {
                if (data.length != 8) {
                    throw new TemperatureMeasurementException("Unexpected data length = " + dataToString(data), TemperatureMeasurementErrorCode.PROTOCOL_ERROR);
                }

                // The mask turns Java's signed bytes into 0 to 255, so they compare correctly with
                // the hex constants.
                int prefix0 = 0x00FF & data[0];
                int prefix1 = 0x00FF & data[1];
                int suffix0 = 0x00FF & data[6];
                int suffix1 = 0x00FF & data[7];
                boolean validPrefixValue = prefix0 == 0xFE && prefix1 == 0xFD;
                // The suffix bytes 0x0D 0x0A are a carriage return followed by a line feed.
                boolean validSuffixValue = suffix0 == 0x000D && suffix1 == 0x000A;
                if (!validPrefixValue || !validSuffixValue) {
                    throw new TemperatureMeasurementException("Unexpected data prefix/suffix = " + dataToString(data), TemperatureMeasurementErrorCode.PROTOCOL_ERROR);
                }

                // Also masked, so a status byte of 0x81 is not read as a negative number.
                int command = 0xFF & data[3];
                if (command == 0x81) {
                    throw new TemperatureMeasurementException("Measured too high temperature. Value may not make sense = " + calculateTemperature(data), TemperatureMeasurementErrorCode.TOO_HIGH_MEASURED_TEMPERATURE);
                } else if (command == 0x82) {
                    throw new TemperatureMeasurementException("Measured too low temperature. Value may not make sense = " + calculateTemperature(data), TemperatureMeasurementErrorCode.TOO_LOW_MEASURED_TEMPERATURE);
                } else if (command == 0x83) {
                    throw new TemperatureMeasurementException("Ambient temperature too high. Data: " + dataToString(data) + ", " + calculateTemperature(data), TemperatureMeasurementErrorCode.TOO_HIGH_AMBIENT_TEMPERATURE);
                } else if (command == 0x84) {
                    throw new TemperatureMeasurementException("Ambient temperature too low. Data: " + dataToString(data) + ", " + calculateTemperature(data), TemperatureMeasurementErrorCode.TOO_LOW_AMBIENT_TEMPERATURE);
                } else if (command == 0x85) {
                    throw new TemperatureMeasurementException("Hardware error: " + dataToString(data), TemperatureMeasurementErrorCode.HARDWARE_ERROR);
                } else if (command == 0x86) {
                    throw new TemperatureMeasurementException("Low battery: " + dataToString(data), TemperatureMeasurementErrorCode.LOW_BATTERY);
                } else if (command == 0x87) {
                    throw new TemperatureMeasurementException("Measuring Temperature Excessively High: " + dataToString(data) + ", " + calculateTemperature(data), TemperatureMeasurementErrorCode.TOO_HIGH_MEASURED_TEMPERATURE);
                } else if (command == 0x88) {
                    throw new TemperatureMeasurementException("Measuring Temperature Excessively Low: " + dataToString(data) + ", " + calculateTemperature(data), TemperatureMeasurementErrorCode.TOO_LOW_MEASURED_TEMPERATURE);
                }

                // Byte 2 equal to 0x1A means Celsius; any other value is labelled " F".
                boolean isCelsius = (0x00FF & data[2]) == 0x1A;
                return calculateTemperature(data) + (isCelsius ? " C" : " F");
            }

            // Two lower-case hex digits per byte; for a negative byte Formatter adds 256 first, so
            // 0xFE prints as "fe".
            private String dataToString(byte[] data) {
                StringBuilder resultBuilder = new StringBuilder();
                for (byte b : data) {
                    resultBuilder.append(String.format("%02x", b));
                }
                return resultBuilder.toString();
            }

            // Reads bytes 4 and 5 as a big-endian unsigned 16-bit number in tenths. Example: 0x01
            // and 0x6F give 256 + 111 = 367, which is 36.7.
            private double calculateTemperature(byte[] data) {
                return (((256.0 * (0xFF & data[4])) + (0xFF & data[5])) / 10.0);
            }

            // Sends the reading wrapped as "T body = <value>," together with the device name and
            // MAC address; while no listener is registered the reading is dropped.
            private void notifyTemperatureMeasured(BluetoothGatt gatt, String translatedMessage) throws JSONException {
                if (temperatureMeasurementCallbackContext != null) {
                    JSONObject deviceJson = new JSONObject();
                    deviceJson.put("name", gatt.getDevice().getName());
                    deviceJson.put("descriptor", gatt.getDevice().getAddress());

                    String temperature  = "T body = " + translatedMessage + ",";

                    JSONObject resultJson = new JSONObject();
                    resultJson.put("temperature", temperature);
                    resultJson.put("device", deviceJson);

                    PluginResult result = new PluginResult(PluginResult.Status.OK, resultJson);
                    result.setKeepCallback(true);

                    temperatureMeasurementCallbackContext.sendPluginResult(result);
                }
            }
        };

        /**
         * Only acts while running: it closes the connection and schedules a new scan, so a reset
         * arriving after pause leaves everything stopped.
         */
        private void resetController() {
            Log.i(BT_TAG, this.getClass().getSimpleName() + ": resetController");

            this.executeIfRunning(new Runnable() {
                @Override
                public void run() {
                    disposeInternals();
                    scheduleBleScan();
                }
            });
        }

        /**
         * Clearing the addresses and active means a later Bluetooth ON broadcast does not restart
         * the cycle.
         */
        public synchronized void deactivate() {
            Log.i(BT_TAG, this.getClass().getSimpleName() + ": deactivate");

            this.macAddressesOfDevicesToConnectTo.clear();
            this.active = false;
            this.pause();
        }

        /**
         * active is left set, so a later Bluetooth ON broadcast resumes the cycle with the same
         * addresses.
         */
        public synchronized void pause() {
            Log.i(BT_TAG, this.getClass().getSimpleName() + ": pause");

            if (this.running) {
                this.disposeInternals();
                this.running = false;
            }
        }

        /**
         * Closes the GATT handle, sends a disconnected event if one was connected, stops a running
         * scan and cancels any pending rescan, leaving nothing that could restart the cycle.
         */
        private void disposeInternals() {
            if (this.bluetoothGatt != null) {
                this.bluetoothGatt.close();
                this.bluetoothGatt = null;
            }

            this.setConnected(false);
            // Stopping raises INTERRUPTED; its listener runs within this same lock, since monitors
            // are reentrant, and running is still true at that point, so it clears
            // discoveryOperation without scheduling a rescan.
            this.stopBleScan();
            this.handler.removeCallbacks(this.bleScanInvocationCall);
        }

        private void stopBleScan() {
            Log.i(BT_TAG, this.getClass().getSimpleName() + ": stopBleScan");

            if (this.discoveryOperation != null) {
                this.discoveryOperation.stop();
                this.discoveryOperation = null;
            }
        }

        /**
         * Synchronized on the controller, so a callback cannot see running change halfway. Calls
         * from the controller's own synchronized methods re-enter the lock on the same thread.
         */
        private synchronized void executeIfRunning(Runnable runnable) {
            if (!this.running) {
                return;
            }

            runnable.run();
        }
    }

    /**
     * Fluent builder for one discovery run; the context is only used to get a main looper handler.
     */
    private static class BleDeviceDiscoveryOperationBuilder {
        private final BleDeviceDiscoveryOperationConfiguration configuration = new BleDeviceDiscoveryOperationConfiguration();
        private final Context context;

        public BleDeviceDiscoveryOperationBuilder(Context context) {
            this.context = Objects.requireNonNull(context);
        }

        public BleDeviceDiscoveryOperationBuilder withDeviceFilter(Predicate<BluetoothDevice> deviceFilter) {
            this.configuration.setDeviceFilter(deviceFilter);
            return this;
        }

        public BleDeviceDiscoveryOperationBuilder withDeviceDiscoveredListener(Consumer<BluetoothDevice> deviceDiscoveredListener) {
            this.configuration.setDeviceDiscoveredListener(deviceDiscoveredListener);
            return this;
        }

        public BleDeviceDiscoveryOperationBuilder withDiscoveryStoppedListener(Consumer<BleDeviceDiscoveryStopReason> discoveryStoppedListener) {
            this.configuration.setDiscoveryStoppedListener(discoveryStoppedListener);
            return this;
        }

        public BleDeviceDiscoveryOperationBuilder stopOnFirstMatchingDevice(boolean stopOnFirstMatchingDevice) {
            this.configuration.setStopOnFirstMatchingDevice(stopOnFirstMatchingDevice);
            return this;
        }

        public BleDeviceDiscoveryOperationBuilder withTimeout(int timeout) {
            this.configuration.setTimeout(timeout);
            return this;
        }

        /**
         * validate has an empty body, so any configuration builds, including one with no filter or
         * no listeners.
         */
        public BleDeviceDiscoveryOperation build() {
            this.configuration.validate();
            return new BleDeviceDiscoveryOperation(this.context, this.configuration);
        }
    }

    /**
     * Defaults: no filter, so every device matches; no listeners; scanning goes on after a match;
     * and the timeout is 10000 ms.
     */
    private static class BleDeviceDiscoveryOperationConfiguration {
        private Predicate<BluetoothDevice> deviceFilter;
        private Consumer<BluetoothDevice> deviceDiscoveredListener;
        private Consumer<BleDeviceDiscoveryStopReason> discoveryStoppedListener;
        private boolean stopOnFirstMatchingDevice = false;
        private int timeout = 10000;

        public BleDeviceDiscoveryOperationConfiguration() {
        }

        public Predicate<BluetoothDevice> getDeviceFilter() {
            return deviceFilter;
        }

        public void setDeviceFilter(Predicate<BluetoothDevice> deviceFilter) {
            this.deviceFilter = deviceFilter;
        }

        public Consumer<BluetoothDevice> getDeviceDiscoveredListener() {
            return deviceDiscoveredListener;
        }

        public void setDeviceDiscoveredListener(Consumer<BluetoothDevice> deviceDiscoveredListener) {
            this.deviceDiscoveredListener = deviceDiscoveredListener;
        }

        public Consumer<BleDeviceDiscoveryStopReason> getDiscoveryStoppedListener() {
            return discoveryStoppedListener;
        }

        public void setDiscoveryStoppedListener(Consumer<BleDeviceDiscoveryStopReason> discoveryStoppedListener) {
            this.discoveryStoppedListener = discoveryStoppedListener;
        }

        public boolean isStopOnFirstMatchingDevice() {
            return stopOnFirstMatchingDevice;
        }

        public void setStopOnFirstMatchingDevice(boolean stopOnFirstMatchingDevice) {
            this.stopOnFirstMatchingDevice = stopOnFirstMatchingDevice;
        }

        public int getTimeout() {
            return timeout;
        }

        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }

        public void validate() throws IllegalStateException {
        }
    }

    private enum BleDeviceDiscoveryStopReason {
        /**
         * TIMEOUT comes from the delayed timeout task, ENOUGH_DEVICES_DISCOVERED from the first
         * match when stopOnFirstMatchingDevice is set, and INTERRUPTED from the public stop.
         */
        TIMEOUT, ENOUGH_DEVICES_DISCOVERED, INTERRUPTED, ERROR
    }

    /**
     * Discovers bluetooth LE devices by matching predicate. Stops either on timeout or when enough devices are found.
     * In order to run this operation, bluetooth needs to be turned on.
     */
    private static class BleDeviceDiscoveryOperation {

        /**
         * Guards every callback through runIfActive; it is set after the scan starts and cleared
         * in stop.
         */
        private boolean active = false;
        private final BleDeviceDiscoveryOperationConfiguration config;
        private final Handler handler;

        public BleDeviceDiscoveryOperation(Context context, BleDeviceDiscoveryOperationConfiguration config) {
            Objects.requireNonNull(context);

            this.handler = new Handler(context.getMainLooper());

            this.config = Objects.requireNonNull(config);
        }

        /**
         * A second start while active is ignored. The scan and the timeout start before active is
         * set, but under the same lock, so early scan results wait in runIfActive and then see the
         * operation as active.
         */
        public synchronized void start() {
            if (this.active) {
                // discovery is already active
                return;
            }

            Log.i(BT_TAG, this.getClass().getSimpleName() + ": start");

            this.startBleScan();
            this.scheduleBleScanTimeout();

            this.active = true;
        }

        /**
         * Starts an unfiltered scan with default settings; filtering happens in
         * processBleScanResult.
         */
        private void startBleScan() {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothLeScanner leScanner = bluetoothAdapter.getBluetoothLeScanner();
            leScanner.startScan(bleScanCallback);
        }

        private void scheduleBleScanTimeout() {
            // The delay is the configured timeout in milliseconds, posted on the main looper.
            handler.postDelayed(bleScanTimeoutCall, this.config.getTimeout());
        }

        /**
         * Scan results arriving after stop are dropped by runIfActive.
         */
        private final ScanCallback bleScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                runIfActive(new Runnable() {
                    @Override
                    public void run() {
                        processBleScanResult(result);
                    }
                });
            }
        };

        /**
         * A null filter matches every device. A matching device is passed on first, and only then
         * is the scan stopped when stopOnFirstMatchingDevice is set.
         */
        private void processBleScanResult(ScanResult result) {
            BluetoothDevice bluetoothDevice = result.getDevice();

            Predicate<BluetoothDevice> deviceFilter = config.getDeviceFilter();
            if (deviceFilter == null || deviceFilter.test(bluetoothDevice)) {
                Log.i(BT_TAG, "Discovered matching ble device " + deviceToString(bluetoothDevice));
                notifyDeviceDiscoveredListener(bluetoothDevice);

                if (this.config.isStopOnFirstMatchingDevice()) {
                    // Runs inside runIfActive, so the lock is already held while the private stop
                    // changes the state.
                    stop(BleDeviceDiscoveryStopReason.ENOUGH_DEVICES_DISCOVERED);
                }
            } else {
                Log.d(BT_TAG, "Discovered non-matching ble device  " + deviceToString(bluetoothDevice));
            }
        }

        /**
         * A failing listener is logged, so scanning continues.
         */
        private void notifyDeviceDiscoveredListener(BluetoothDevice device) {
            try {
                Consumer<BluetoothDevice> deviceDiscoveredListener = config.getDeviceDiscoveredListener();
                if (deviceDiscoveredListener != null) {
                    deviceDiscoveredListener.accept(device);
                }
            } catch (Exception e) {
                Log.e(BT_TAG, "Failed to notify device discovery listener about device " + deviceToString(device), e);
            }
        }

        /**
         * A failing stopped listener is logged and does not affect the state, which stop has
         * already cleared.
         */
        private void notifyDiscoveryStopped(BleDeviceDiscoveryStopReason discoveryStopReason) {
            try {
                Consumer<BleDeviceDiscoveryStopReason> discoveryStoppedListener = config.getDiscoveryStoppedListener();
                if (discoveryStoppedListener != null) {
                    discoveryStoppedListener.accept(discoveryStopReason);
                }
            } catch (Exception e) {
                Log.e(BT_TAG, "Failed to notify discovery stopped listener", e);
            }
        }

        private final Runnable bleScanTimeoutCall = new Runnable() {
            @Override
            public void run() {
                runIfActive(new Runnable() {
                    @Override
                    public void run() {
                        stop(BleDeviceDiscoveryStopReason.TIMEOUT);
                    }
                });
            }
        };

        /**
         * No-op when inactive. Together with the runIfActive guards, this means each start
         * produces at most one stop notification.
         */
        public synchronized void stop() {
            if (!this.active) {
                // discovery is not active
                return;
            }

            this.stop(BleDeviceDiscoveryStopReason.INTERRUPTED);
        }

        /**
         * The timeout and scan are torn down and active is cleared before the listener runs, so
         * the listener sees a finished operation.
         */
        private void stop(BleDeviceDiscoveryStopReason stopReason) {
            Log.i(BT_TAG, this.getClass().getSimpleName() + ": stop. Reason: " + stopReason);

            this.cancelBleScanTimeout();
            this.stopBleScan();
            this.active = false;

            this.notifyDiscoveryStopped(stopReason);
        }

        private void cancelBleScanTimeout() {
            handler.removeCallbacks(bleScanTimeoutCall);
        }

        private void stopBleScan() {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothLeScanner leScanner = bluetoothAdapter.getBluetoothLeScanner();
            // null once Bluetooth is off, and the system has then ended the scan already
            if (leScanner != null) {
                leScanner.stopScan(bleScanCallback);
            }
        }

        /**
         * Synchronized on the operation, so a callback cannot run halfway through start or stop.
         */
        private synchronized void runIfActive(Runnable runnable) {
            if (this.active) {
                runnable.run();
            }
        }

        /**
         * Name and class may be null, and they are then printed as "null".
         */
        private String deviceToString(BluetoothDevice device) {
            return "[name: " + device.getName() + ", MAC: " + device.getAddress() + ", type: " + device.getType() + ", class: " + device.getBluetoothClass() + "]";
        }

        public static BleDeviceDiscoveryOperationBuilder newBuilder(Context context) {
            return new BleDeviceDiscoveryOperationBuilder(context);
        }
    }

    /**
     * Returns null for a null device; otherwise the recognized type name, or "unknown", followed
     * by the ids and product name.
     */
    private static String usbDeviceToString(UsbDevice usbDevice) {
        if (usbDevice == null) {
            return null;
        }

        KnownUsbDevice deviceType = KnownUsbDevice.recognize(usbDevice);

        return "[type: " + (deviceType != null ? deviceType.getName() : "unknown")
                + ", deviceId: " + usbDevice.getDeviceId()
                + ", vendorId: " + usbDevice.getVendorId()
                + ", productId: " + usbDevice.getProductId()
                + ", productName: " + usbDevice.getProductName()
                    + "]";
    }

    /**
     * Fields sent to JavaScript for a system input device; the same keys as the controllers' id,
     * name and descriptor fields let JavaScript treat both kinds alike.
     */
    private static JSONObject createJsonFromInputDevice(InputDevice device) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("id", device.getId());
        result.put("vendorId", device.getVendorId());
        result.put("productId", device.getProductId());
        result.put("name", device.getName());
        result.put("descriptor", device.getDescriptor());
        result.put("keyboardType", device.getKeyboardType());

        return result;
    }

    /**
     * Only name and descriptor are available for InputDevice2 devices.
     */
    private static JSONObject createJsonFromInputDevice2(MultiKeyboards.InputDevice2 device) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("name", device.name);
        result.put("descriptor", device.physWithoutInputSuffix);

        return result;
    }

    /**
     * Unchecked exception carrying a TemperatureMeasurementErrorCode. getCode exposes the code's
     * string id through CameraPreview.HasCode.
     */
    private static class TemperatureMeasurementException extends RuntimeException implements CameraPreview.HasCode {
        private final TemperatureMeasurementErrorCode code;

        /**
         * Without a message, only the code identifies the failure.
         */
        public TemperatureMeasurementException(TemperatureMeasurementErrorCode errorCode) {
            this.code = errorCode;
        }

        public TemperatureMeasurementException(String message, TemperatureMeasurementErrorCode errorCode) {
            super(message);
            this.code = errorCode;
        }

        public TemperatureMeasurementErrorCode getErrorCode() {
            return code;
        }

        @Override
        public String getCode() {
            return code.getId();
        }
    }

    /**
     * Each code maps to a fixed camelCase id; requireNonNull rejects a missing id when the enum
     * class loads.
     */
    private enum TemperatureMeasurementErrorCode {
        TOO_HIGH_MEASURED_TEMPERATURE("tooHighMeasuredTemperature"),
        TOO_LOW_MEASURED_TEMPERATURE("tooLowMeasuredTemperature"),
        TOO_HIGH_AMBIENT_TEMPERATURE("tooHighAmbientTemperature"),
        TOO_LOW_AMBIENT_TEMPERATURE("tooLowAmbientTemperature"),
        HARDWARE_ERROR("hardwareError"),
        PROTOCOL_ERROR("protocolError"),
        LOW_BATTERY("lowBattery"),
        UNKNOWN_ERROR("unknownError");

        private final String id;

        private TemperatureMeasurementErrorCode(String id) {
            this.id = Objects.requireNonNull(id);
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Writes the open or close command to every registered writer, whether it wraps a built-in
     * port or a USB converter. An error on one writer is logged and the loop moves on to the next.
     */
    public static void powerRs485Relay(final String deviceName, final boolean open) {
        for (Rs485PortDataWriter writer : activeBuiltinSerialPorts) {
            try {
                writer.write(open ? rs485RelayOpen : rs485RelayClose);
                writer.flush();
            } catch (Exception e) {
                Log.e(TAG, "[USB-RS485-converter] Error in Built-In serial port sending RelayOpen message: " + writer, e);
            }
        }
    }

    /**
     * Writes openPinCheckCode to each device in usbRelays; a failing device is logged and the
     * others still get the command.
     */
    public static void powerUp(final String deviceName, final boolean open) throws Exception {
        for (CH34xSerialDevice usbRelay : usbRelays) {
            if (usbRelay != null) {
                try {
                    Log.i(TAG, "[USB-RS485-converter] USB relay powerUp");
                    usbRelay.write(openPinCheckCode);
                } catch (Exception e) {
                    Log.e(TAG, "[USB-RS485-converter] Error in USB relay powerUp " + usbRelay, e);
                }
            }
        }
    }

    /**
     * Writes closePinCheckCode to every registered USB relay. Errors are logged per relay.
     */
    public static void powerDown(final String deviceName, final boolean open) throws Exception {
        for (CH34xSerialDevice usbRelay : usbRelays) {
            if (usbRelay != null) {
                try {
                    Log.i(TAG, "[USB-RS485-converter] USB relay powerDown");
                    usbRelay.write(closePinCheckCode);
                } catch (Exception e) {
                    Log.e(TAG, "[USB-RS485-converter] Error in USB relay powerDown " + usbRelay, e);
                }
            }
        }
    }

    /**
     * Stateful parser that joins chunks arriving less than 200 ms apart as hex text and checks the
     * branches in order: a card prefix with at least 27 characters, a keyboard prefix with at
     * least 28, a third prefix with at least 40, the relay command echo, a 24-character ASCII
     * digit line, and otherwise unrecognized. The card and keyboard branches also set the
     * acknowledgement reply.
     */
    public static abstract class SerialPortParserDahuaAttendanceId implements SerialPortMessageParser {
        /**
         * Prefix strings are compared against the shortened hex text that the BigInteger
         * conversion produces.
         */
        private static final String Partizan_Par_R7_Prefix = "ccffff10320d01";

        private static final String DAHUA_125kHzReaderPrefix = "a60303fe4001";
        private static final String DAHUA_13MHzReaderPrefix = "a6000c014001";
        private static final String DAHUA_DHI_ASR1101M_KeyboardInputReaderPrefix = "a60303fe40f0";
        private static final String DAHUA_DHI_ASR1101A_KeyboardInputReaderPrefix = "a6000c0100f0";

        private static final Set<String> EXPECTED_DAHUA_SENTENCE_PREFIXES = new HashSet<>();
        /**
         * The minimum count of hex characters for a card sentence, which also bounds the
         * substrings taken from it.
         */
        private static final int EXPECTED_SENTENCE_LENGTH = 27;

        /**
         * Reply written back to the port after a card or keyboard sentence.
         */
        private static final byte[] DAHUA_RESPONSE_ACCEPTED = {(byte) 0xA6, 0x00, 0x00, 0x00, 0x00, 0x23, 0x00, 0x00, 0x00, (byte) 0xC8, 0x00, 0x00, 0x00, 0x4D};

        private StringBuffer buffer = new StringBuffer();
        private long lastWriteTime = -1;

        /**
         * Counts calls for the log lines only.
         */
        private int scanNumber = 0;

        @Override
        public SerialPortParserResult parseMessage(byte[] message) {
            SerialPortParserResult result = new SerialPortParserResult();

            try {
                Log.d(TAG, "-------------------------------------------------- " + (++scanNumber));
                Log.d(TAG, "[RS485] Received data length: " + message.length);

                long now = System.currentTimeMillis();
                // A new buffer starts on the first chunk, after a gap of more than 200 ms, or once
                // more than 32 hex characters are buffered.
                if ((now - lastWriteTime) > 200 || (lastWriteTime < 0) || buffer.length() > 32) {
                    buffer = new StringBuffer();
                    Log.d(TAG, "[RS485] Created new buffer");
                } else {
                    Log.d(TAG, "[RS485] Did NOT create new buffer");
                }

                // Leading zeros of each chunk are dropped: a chunk starting with byte 0x05 adds
                // "5…", not "05…". The prefixes and substring positions below depend on that form.
                BigInteger messageBigInt = new BigInteger(1, message);
                String hex = messageBigInt.toString(16);
                buffer.append(hex);
                lastWriteTime = System.currentTimeMillis();

                String sentence = buffer.toString();
                result.setMessage(sentence);

                // a sentence is valid only when it is long enough and starts with a known Dahua prefix
                boolean valid = sentence.length() >= EXPECTED_SENTENCE_LENGTH;
                // Set only when the sentence starts with one of the two card prefixes in
                // EXPECTED_DAHUA_SENTENCE_PREFIXES.
                boolean isDahuaEvent = false;
                if (valid) {
                    for (String dahuaEventStart : EXPECTED_DAHUA_SENTENCE_PREFIXES) {
                        if (sentence.startsWith(dahuaEventStart)) {
                            isDahuaEvent = true;
                            break;
                        }
                    }
                    // Length alone is not enough: valid ends up true only for a long enough
                    // sentence with a card prefix.
                    valid = isDahuaEvent;
                }

                Log.d(TAG, "[RS485] Parsed sentence: " + sentence + ", is valid: " + valid);
                if (valid) {
                    if (isDahuaEvent) {
                        result.setResponse(DAHUA_RESPONSE_ACCEPTED);
                    }

                    // Each card prefix is 12 characters long, so the sub-device id is the matched
                    // prefix itself.
                    String pcSubDevId = sentence.substring(0, 12);
                    // Takes the 8 hex digits at indexes 14 to 21 and pads the decimal value to 10
                    // digits. Example: "0012d687" gives 1234567, sent as "0001234567".
                    String hextext = sentence.substring(14, EXPECTED_SENTENCE_LENGTH - 5);
                    long number = Long.parseLong(hextext, 16);
                    String decimal = String.format("%010d", number);

                    this.onMessageRecognized(decimal, pcSubDevId);
                } else if ((sentence.startsWith(DAHUA_DHI_ASR1101M_KeyboardInputReaderPrefix) || sentence.startsWith(DAHUA_DHI_ASR1101A_KeyboardInputReaderPrefix))
                        && sentence.length() >= 28) {
                    // The length check of at least 28 characters guarantees that keyboardInput has at least
                    // 16 characters, so the indexes up to 11 used below are in range.
                    String keyboardInput = sentence.substring(12);
                    // Keyboard input is logged at warning level, which makes it visible in
                    // filtered logs.
                    Log.w(TAG, "DA keyboard: " + keyboardInput);

                    // the keyboard sends ASCII digits (hex 3X); the position of the last '3' gives the digit count
                    int digitCount;
                    // The index of the last '3' is searched from 10 down to 0, in steps of two,
                    // since each key is a hex pair starting with '3'.
                    if (keyboardInput.charAt(10) == '3') {
                        digitCount = 6;
                    } else if (keyboardInput.charAt(8) == '3') {
                        digitCount = 5;
                    } else if (keyboardInput.charAt(6) == '3') {
                        digitCount = 4;
                    } else if (keyboardInput.charAt(4) == '3') {
                        digitCount = 3;
                    } else if (keyboardInput.charAt(2) == '3') {
                        digitCount = 2;
                    } else if (keyboardInput.charAt(0) == '3') {
                        digitCount = 1;
                    } else {
                        throw new Exception("Unexpected ASR1101M string: " + keyboardInput);
                    }

                    // Digits sit at the odd positions of the "3X" hex pairs. Example: keyboardInput =
                    // "313233000000..." has its last '3' at index 4, so digitCount is 3. The six
                    // characters read here are "123000", and they are cut to "123".
                    String total = new String(new char[]{
                            keyboardInput.charAt(1),
                            keyboardInput.charAt(3),
                            keyboardInput.charAt(5),
                            keyboardInput.charAt(7),
                            keyboardInput.charAt(9),
                            keyboardInput.charAt(11),
                    });
                    // Keeps only as many digits as were typed.
                    total = total.substring(0, digitCount);
                    result.setResponse(DAHUA_RESPONSE_ACCEPTED);

                    // The sub-device id names the keyboard model by the prefix that matched.
                    this.onMessageRecognized(total, sentence.startsWith(DAHUA_DHI_ASR1101M_KeyboardInputReaderPrefix) ? "ASR1101M-Keyboard" : "ASR1101A-Keyboard");
                } else if (sentence.startsWith(Partizan_Par_R7_Prefix) && sentence.length() >= 40) {
                    // Six hex digits at indexes 14 to 19 give the number, padded to 7 digits.
                    // Example: "0004d2" gives 1234, sent as "0001234"; this branch sets no reply.
                    String hextext = sentence.substring(14, 14 + 6);
                    long number = Long.parseLong(hextext, 16);
                    String decimal = String.format("%07d", number);
                    this.onMessageRecognized(decimal, "Partizan PAR R7");
                } else if (sentence.contains("10600010100d99a") || sentence.contains("10600010200d96a")) {
                    // echo of the RS485 relay open/close commands; ignored
                } else if (sentence.length() == 24 && sentence.startsWith("3") && sentence.endsWith("0d0a")) {
                    // SIBO RS232: ten ASCII digits followed by CR LF
                    String total = new String(new char[] {
                            sentence.charAt(1),
                            sentence.charAt(3),
                            sentence.charAt(5),
                            sentence.charAt(7),
                            sentence.charAt(9),
                            sentence.charAt(11),
                            sentence.charAt(13),
                            sentence.charAt(15),
                            sentence.charAt(17),
                            sentence.charAt(19)
                    });
                    // The digits are the odd-position characters of the ten "3X" pairs. Example:
                    // "31323334353637383930" followed by "0d0a" gives "1234567890"; no reply is
                    // sent.
                    this.onMessageRecognized(total, "RS232");
                } else {
                    // The buffer is kept, so a following chunk within 200 ms is appended and the
                    // combined text is checked again.
                    Log.w(TAG, "[RS485] UnexpectedBufferLength or prefix: " + buffer);

                    this.onMessageUnrecognized(buffer.toString());
                }

                // Success also covers unrecognized input; only an exception, such as a bad
                // keyboard string, sets success to false and attaches the error for the caller to
                // report.
                result.setSuccess(true);
            } catch (Exception e) {
                Log.e(TAG, "[RS485] Error: " + buffer, e);

                result.setSuccess(false);
                result.setError(e);
            }

            return result;
        }

        /**
         * Empty hooks; the SerialPortParserType subclasses override them to publish codes and
         * count unrecognized input.
         */
        protected void onMessageRecognized(String code, String pcSubDevId) {

        }

        protected void onMessageUnrecognized(String messageBufferContent) {

        }

        static {
            // Only the two card prefixes go into this set; the keyboard and other prefixes are
            // tested in their own branches.
            EXPECTED_DAHUA_SENTENCE_PREFIXES.add(DAHUA_125kHzReaderPrefix);
            EXPECTED_DAHUA_SENTENCE_PREFIXES.add(DAHUA_13MHzReaderPrefix);
        }
    }

    /**
     * Takes the code from fixed positions near the end of the buffered hex text, without checking
     * any prefix or length. The buffering is the same as in the prefix-based parser, and every
     * chunk that parses counts as recognized.
     */
    public static abstract class SerialPortParserChinaDiscoRockchipAttendanceId implements SerialPortMessageParser {

        private StringBuffer buffer = new StringBuffer();
        private long lastWriteTime = -1;

        private int scanNumber = 0;

        @Override
        public SerialPortParserResult parseMessage(byte[] message) {
            SerialPortParserResult result = new SerialPortParserResult();

            try {
                Log.d(TAG, "-------------------------------------------------- " + (++scanNumber));
                Log.d(TAG, "[RS485-DiscoRockchip] Received data length: " + message.length);

                long now = System.currentTimeMillis();
                // Same reset rules as the prefix-based parser: first chunk, a gap over 200 ms, or
                // more than 32 buffered characters.
                if ((now - lastWriteTime) > 200 || (lastWriteTime < 0) || buffer.length() > 32) {
                    buffer = new StringBuffer();
                    Log.d(TAG, "[RS485-DiscoRockchip] Created new buffer");
                } else {
                    Log.d(TAG, "[RS485-DiscoRockchip] Did NOT create new buffer");
                }

                BigInteger messageBigInt = new BigInteger(1, message);
                String hex = messageBigInt.toString(16);
                buffer.append(hex);
                lastWriteTime = System.currentTimeMillis();

                String sentence = buffer.toString();
                result.setMessage(sentence);

                Log.d(TAG, "[RS485-DiscoRockchip] Parsed sentence: " + sentence + ", is valid: true");

                // Takes the 8 hex digits before the last two characters. Example: a buffer ending
                // in "0012d6870a" gives 1234567, sent as "0001234567". Fewer than 10 characters
                // make substring throw, and the result then reports failure.
                String hextext = sentence.substring(sentence.length() - 10, sentence.length() - 2);
                long number = Long.parseLong(hextext, 16);
                String decimal = String.format("%010d", number);

                // No sub-device id exists for this format, so null is passed on.
                this.onMessageRecognized(decimal, null);

                result.setSuccess(true);
            } catch (Exception e) {
                Log.e(TAG, "[RS485-DiscoRockchip] Error: " + buffer, e);

                result.setSuccess(false);
                result.setError(e);
            }

            return result;
        }

        /**
         * Empty hooks, overridden by the CHINA_DISCO_ROCKCHIP type; parseMessage calls only
         * onMessageRecognized.
         */
        protected void onMessageRecognized(String code, String pcSubDevId) {

        }

        protected void onMessageUnrecognized(String messageBufferContent) {

        }
    }
}
