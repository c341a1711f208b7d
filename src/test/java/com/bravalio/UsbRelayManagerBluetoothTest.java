/*
 * Robolectric tests drive the UsbRelayManager Cordova plugin through AppHarness for the Bluetooth
 * temperature meter actions. They cover discovery, the request to switch Bluetooth on, connecting
 * and notifications, and pausing and resuming the scan as the adapter changes state. Each test
 * sends actions with exec and reads the plugin's answers in order from the returned
 * AppHarness.Calls. Shadow adapter, LE scanner and GATT objects play the Bluetooth side. The
 * scanned helper waits for the plugin's LE scan to register before feeding it devices, so it must
 * follow the action that starts the scan.
 */
package com.bravalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import cz.obnoto.android.dochazka.ui.AppHarness;
import cz.obnoto.android.dochazka.ui.MainActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class UsbRelayManagerBluetoothTest {
    private static final String SERVICE = "UsbRelayManager";
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private MainActivity activity;

    @Before
    public void setUp() {
        // LE support and an enabled adapter are set before AppHarness.start, so the activity
        // starts in that state; the switched-off test turns the adapter off afterwards.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
        activity = AppHarness.start();
    }

    @Test
    public void discoveryListsTheNamedMetersFoundInTheTimeGiven() throws Exception {
        // A duration of 0 ms is refused with a message containing "positive".
        assertTrue(exec("discoverBluetoothTemperatureMeters", new JSONArray().put(0)).next().getMessage().contains("positive"));

        AppHarness.Calls discovery = exec("discoverBluetoothTemperatureMeters", new JSONArray().put(1000));
        // Only the device named "Bluetooth IR" is expected in the result; "Phone" and the unnamed
        // device are left out.
        scanned(device("AA:BB:CC:DD:EE:01", "Bluetooth IR"), device("AA:BB:CC:DD:EE:02", "Phone"), device("AA:BB:CC:DD:EE:03", null));
        // Advances the main looper by the 1000 ms discovery window so the result is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        JSONArray meters = new JSONArray(discovery.next().getMessage());
        assertEquals(1, meters.length());
        assertEquals("AA:BB:CC:DD:EE:01", meters.getJSONObject(0).getString("macAddress"));
        assertEquals("Bluetooth IR", meters.getJSONObject(0).getString("name"));
    }

    @Test
    public void bluetoothSwitchedOffAsksToEnableIt() throws Exception {
        shadowOf(adapter).setEnabled(false);
        AppHarness.Calls discovery = exec("discoverBluetoothTemperatureMeters", new JSONArray().put(1000));
        ShadowActivity.IntentForResult request = null;
        // Polls for up to 5 s of wall time, idling the app 10 ms at a time, because the enable
        // request may be started after the exec call has returned.
        for (long end = System.currentTimeMillis() + 5000; request == null && System.currentTimeMillis() < end; ) {
            AppHarness.idle(10);
            request = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // Cancelling the request is expected to end the discovery call with an ERROR result saying
        // "Denied by user".
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        PluginResult denied = discovery.next();
        assertEquals(PluginResult.Status.ERROR.ordinal(), denied.getStatus());
        assertTrue(denied.getMessage().contains("Denied by user"));
    }

    @Test
    public void measurementConnectsNotifiesAndReportsTemperaturesAndErrors() throws Exception {
        AppHarness.Calls temperatures = exec("listenForBodyTemperatureMeasurements", new JSONArray());
        // The address is given in lower case, yet the meter is later reported as
        // "AA:BB:CC:DD:EE:01".
        assertEquals(PluginResult.Status.OK.ordinal(), exec("activateBluetoothTemperatureMeasurement",
                new JSONArray().put(new JSONArray().put("aa:bb:cc:dd:ee:01"))).next().getStatus());
        BluetoothDevice meter = device("AA:BB:CC:DD:EE:01", "Wireless IR");
        // The connection is looked up on the meter, whose address was activated, even though the
        // other device carries the name that discovery lists.
        scanned(device("AA:BB:CC:DD:EE:09", "Bluetooth IR"), meter);
        BluetoothGatt gatt = shadowOf(meter).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), 0);
        BluetoothGattCharacteristic readings = new BluetoothGattCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattDescriptor config = new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE);
        readings.addDescriptor(config);
        service.addCharacteristic(readings);
        // The service, its notifying characteristic and the 00002902 client configuration
        // descriptor must be in place before the connection change, so service discovery after
        // connecting finds them.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(readings);
        // Reporting the connection is expected to lead to notifications being enabled, which is
        // checked through the bytes written to the descriptor.
        shadowOf(meter).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(connected());

        // The test expects this frame to be reported as the text "T body = 38.4 C," with the
        // meter's address as descriptor.
        readings.setValue(new byte[]{(byte) 0xfe, (byte) 0xfd, 0x1a, 0, 1, (byte) 0x80, 0x0d, 0x0a});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, readings);
        JSONObject measurement = new JSONObject(temperatures.next().getMessage());
        assertEquals("T body = 38.4 C,", measurement.getString("temperature"));
        assertEquals("AA:BB:CC:DD:EE:01", measurement.getJSONObject("device").getString("descriptor"));
        // This frame is expected to come back on the same temperatures call as an ERROR result
        // whose JSON code is "lowBattery".
        readings.setValue(new byte[]{(byte) 0xfe, (byte) 0xfd, 0x1a, (byte) 0x86, 0, 0, 0x0d, 0x0a});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, readings);
        PluginResult error = temperatures.next();
        assertEquals(PluginResult.Status.ERROR.ordinal(), error.getStatus());
        assertEquals("lowBattery", new JSONObject(error.getMessage()).getString("code"));

        // Deactivation is expected to close the GATT connection and clear the connected state.
        assertEquals(PluginResult.Status.OK.ordinal(), exec("deactivateBluetoothTemperatureMeasurement", new JSONArray()).next().getStatus());
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(connected());
    }

    @Test
    public void bluetoothSwitchedOffDuringTheMeasurementScanPausesItAndOnAgainResumesIt() throws Exception {
        exec("activateBluetoothTemperatureMeasurement", new JSONArray().put(new JSONArray().put("aa:bb:cc:dd:ee:01"))).next();
        // With no devices, this only waits until the plugin's scan has registered its callback.
        scanned();
        shadowOf(adapter).setBleScanAlwaysAvailable(false); // no LE scanner while Bluetooth is off
        switchBluetooth(false);
        switchBluetooth(true);
        // The meter is fed to the scan running after Bluetooth came back; exactly one GATT
        // connection to it is expected.
        BluetoothDevice meter = device("AA:BB:CC:DD:EE:01", "Wireless IR");
        scanned(meter);
        assertEquals(1, shadowOf(meter).getBluetoothGatts().size());
    }

    private void switchBluetooth(boolean on) {
        // Sets the shadow adapter state and sends the matching ACTION_STATE_CHANGED broadcast with
        // STATE_ON or STATE_OFF, then lets the app idle 10 ms to handle it.
        shadowOf(adapter).setEnabled(on);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        AppHarness.idle(10);
    }

    private AppHarness.Calls exec(String action, JSONArray args) throws Exception {
        // The returned Calls yields, one by one, the results the plugin sends for this call.
        return AppHarness.exec(activity, SERVICE, action, args);
    }

    private boolean connected() throws Exception {
        // Asks isTemperatureMeterConnected and reads the boolean "connected" from the JSON of the
        // first result.
        return new JSONObject(exec("isTemperatureMeterConnected", new JSONArray()).next().getMessage()).getBoolean("connected");
    }

    private static BluetoothDevice device(String address, String name) {
        // A null name stays null, which gives the discovery test its unnamed device.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** Waits for the app's scan, then hands it the devices as scan results. */
    private void scanned(BluetoothDevice... devices) {
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // Waits up to 5 s of wall time, in 10 ms idles, for at least one scan callback; after the
        // timeout it goes on with whatever is registered.
        for (long end = System.currentTimeMillis() + 5000; scanner.getScanCallbacks().isEmpty() && System.currentTimeMillis() < end; ) {
            AppHarness.idle(10);
        }
        // Iterates over a copy, so a callback that stops the scan while handling a result cannot
        // change the list being walked.
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
            for (BluetoothDevice device : devices) {
                // Each device goes to each registered callback as a match with RSSI -50, no scan
                // record and timestamp 0.
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
            }
        }
        // Gives the app 10 ms to act on the results before the caller checks them.
        AppHarness.idle(10);
    }
}
