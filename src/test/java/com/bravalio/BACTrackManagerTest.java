/*
 * Drives the BACTrackManager plugin through AppHarness against a breathalyzer played with
 * Robolectric's Bluetooth shadows, checking the PluginResults each action sends. setUp prepares a
 * Bluetooth LE device with the serial service and an interceptor that captures each GATT
 * connection the app opens into gatt. Helpers build advertisements and serial frames, feed
 * notifications and step the clocks; send and awaitWrite need gatt, so tests call connect or
 * startConnecting first. Two tests use the SDK client directly to check its disconnect and
 * background behaviour.
 */
package com.bravalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import BACtrackAPI.API.BACtrackAPI;
import BACtrackAPI.API.BACtrackAPICallbacks;
import BACtrackAPI.Constants.BACTrackDeviceType;
import BACtrackAPI.Constants.Services;
import cz.obnoto.android.dochazka.ui.AppHarness;
import cz.obnoto.android.dochazka.ui.MainActivity;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The test plays the breathalyzer through Robolectric's Bluetooth shadows: it advertises, accepts
 * the connection, serves the serial service and answers in the stand-in framing of DeviceAPI.
 * Robolectric reports an active network, so the SDK's key check runs and fails on its .example
 * host, which never resolves; the stored approval (true until a check has answered) then applies.
 * No key is made.
 */
@RunWith(RobolectricTestRunner.class)
public class BACTrackManagerTest {
    /**
     * The tester's hardware address: it is used to look the device up, to signal connection and
     * loss, and is expected back as the reported "id".
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    private MainActivity activity;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private BluetoothGattCharacteristic tx;
    private BluetoothGattCharacteristic rx;
    /**
     * Written by the connection interceptor and read by the polling loops, which may run on
     * different threads.
     */
    private volatile BluetoothGatt gatt;

    @Before
    public void setUp() {
        activity = AppHarness.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        // Location and Bluetooth connect permissions, with the enabled adapter, LE feature and
        // location set above, let the plugin's precondition checks pass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, "android.permission.BLUETOOTH_CONNECT");
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);

        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("BAC tester");
        BluetoothGattService service = new BluetoothGattService(Services.MOBILE_GENERAL, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        tx = new BluetoothGattCharacteristic(Services.SERIAL_TX, BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        rx = new BluetoothGattCharacteristic(Services.SERIAL_RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // Without this descriptor the app could not enable notifications on rx, and no tester
        // reply would reach it.
        rx.addDescriptor(new BluetoothGattDescriptor(Services.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        // Runs for each new GATT connection, so gatt always holds the latest one.
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            shadowOf(newGatt).addDiscoverableService(service);
            shadowOf(newGatt).allowCharacteristicNotification(rx);
            gatt = newGatt;
        });
    }

    private AppHarness.Calls exec(String action, Object... args) throws Exception {
        return AppHarness.exec(activity, "BACTrackManager", action, new JSONArray(args));
    }

    /**
     * The result's message is the assertion text, so a failed status shows the plugin's own error.
     */
    private static void assertOk(PluginResult result) {
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
    }

    /**
     * Error results carry a JSON object with "message" and optionally "code", which the tests
     * read.
     */
    private static JSONObject error(PluginResult result) throws Exception {
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    private static String errorCode(PluginResult result) throws Exception {
        // optString yields an empty string when no code was sent.
        return error(result).optString("code");
    }

    /** An advertisement of the given service and name as the tester sends it. */
    private ScanResult advertisement(UUID serviceUuid, int rssi) {
        // Advertisements hold 128-bit UUIDs little-endian: writing the low half then the high half
        // in little-endian order reverses all 16 bytes.
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(serviceUuid.getLeastSignificantBits()).putLong(serviceUuid.getMostSignificantBits());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Length byte 17 counts the type byte plus the 16 UUID bytes.
        bytes.write(17);
        bytes.write(0x07); // complete list of 128-bit service UUIDs
        bytes.write(uuid.array(), 0, 16);
        return new ScanResult(device, ScanRecord.parseFromBytes(bytes.toByteArray()), rssi, 0);
    }

    private BluetoothLeScanner scanner() {
        return adapter.getBluetoothLeScanner();
    }

    /** A frame of the stand-in serial framing (see DeviceAPI). */
    private static byte[] frame(int code, int... payload) {
        // Frame layout: fixed first byte, code, payload length, payload, then a check byte that
        // XORs code, length and every payload byte; frame(0x81, 3) is A5 81 01 03 83 and
        // frame(0x01) is A5 01 00 01.
        byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) 0xA5;
        frame[1] = (byte) code;
        frame[2] = (byte) payload.length;
        int check = code ^ payload.length;
        for (int i = 0; i < payload.length; i++) {
            frame[3 + i] = (byte) payload[i];
            check ^= payload[i];
        }
        frame[frame.length - 1] = (byte) check;
        return frame;
    }

    /** The tester notifies the app. */
    private void send(int code, int... payload) {
        // Calls the app's GATT callback directly, as a notification from the tester would arrive.
        rx.setValue(frame(code, payload));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rx);
    }

    private void awaitWrite(byte[] expected) {
        long end = System.currentTimeMillis() + 10000;
        // Waits up to ten seconds of wall time while the app's work runs, then asserts, so a
        // missing write fails showing the last bytes written.
        while (!java.util.Arrays.equals(expected, shadowOf(gatt).getLatestWrittenBytes()) && System.currentTimeMillis() < end) {
            AppHarness.idle(5);
        }
        assertArrayEquals(expected, shadowOf(gatt).getLatestWrittenBytes());
    }

    private void advanceMainClock(long millis) {
        // Runs delayed main-thread tasks, such as timeouts and deferred closes, without waiting in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The tester drops the link without being asked to. */
    private void dropTester() {
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        AppHarness.idle(5);
        // The extra second lets delayed reactions to the loss run before the test checks results.
        advanceMainClock(1000);
    }

    /** Discovers the tester and asks to connect, waiting until the app opens its GATT connection. */
    private AppHarness.Calls startConnecting() throws Exception {
        // The scan result is queued before discovery starts, since connectToTester only accepts a
        // device that discovery has seen.
        shadowOf(scanner()).addScanResult(advertisement(Services.MOBILE_GENERAL, -60));
        assertOk(exec("startTesterDiscovery").next());
        AppHarness.Calls connecting = exec("connectToTester", ADDRESS);
        long end = System.currentTimeMillis() + 10000;
        // The connect result arrives only after notifyConnection, so the Calls are returned unread
        // once the app has opened its GATT connection.
        while (gatt == null && System.currentTimeMillis() < end) {
            AppHarness.idle(5);
        }
        return connecting;
    }

    /** Discovers the tester and connects to it, as the app does. */
    private void connect() throws Exception {
        AppHarness.Calls connecting = startConnecting();
        shadowOf(gatt).notifyConnection(ADDRESS);
        assertOk(connecting.next());
    }

    /** The SDK client used directly, as the plugin does; the names of the callbacks it calls are kept in events. */
    private BACtrackAPI connectDirectly(BACTrackDeviceType type, List<String> events) throws Exception {
        // Each callback the SDK invokes is recorded by name; the proxy answers every call with
        // null.
        BACtrackAPICallbacks callbacks = (BACtrackAPICallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BACtrackAPICallbacks.class}, (proxy, method, args) -> {
                    events.add(method.getName());
                    return null;
                });
        BACtrackAPI api = new BACtrackAPI(activity, callbacks, "key");
        // The device is wrapped with signal strength -60, an empty list and the requested type.
        api.connectToDevice(new BACtrackAPI.BACtrackDevice(device, -60, new ArrayList<>(), type));
        shadowOf(gatt).notifyConnection(ADDRESS);
        AppHarness.idle(5);
        return api;
    }

    /**
     * Even for an unknown type, disconnecting must close the GATT connection and report
     * BACtrackDisconnected once delayed work has run.
     */
    @Test
    public void aTesterOfUnknownTypeDisconnectsCleanly() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        BACtrackAPI api = connectDirectly(BACTrackDeviceType.BACTrackDeviceType_UNKNOWN, events);
        api.disconnect();
        advanceMainClock(1000);
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(events.contains("BACtrackDisconnected"));
    }

    /**
     * Background mode must release the connected tester yet keep exactly one scan running and
     * listen for adapter state changes.
     */
    @Test
    public void backgroundModeKeepsScanningWhenTheConnectedTesterIsLetGo() throws Exception {
        BACtrackAPI api = connectDirectly(BACTrackDeviceType.BACTrackDeviceType_MOBILE, new CopyOnWriteArrayList<>());
        api.beginSkynBackgroundMode();
        advanceMainClock(1000);
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(1, shadowOf(scanner()).getScanCallbacks().size());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));
    }

    @Test
    public void discoveryReportsEachAdvertisingTesterOnce() throws Exception {
        AppHarness.Calls discovered = exec("setTesterDiscoveredListener");
        AppHarness.idle(200); // the listener is set on Cordova's thread pool
        shadowOf(scanner()).addScanResult(advertisement(Services.MOBILE_GENERAL, -60));
        assertOk(exec("startTesterDiscovery").next());

        PluginResult found = discovered.next();
        assertOk(found);
        // The listener's callback is kept so more testers can be reported.
        assertTrue(found.getKeepCallback());
        JSONObject tester = new JSONObject(found.getMessage());
        assertEquals(ADDRESS, tester.getString("id"));
        assertEquals(-60, tester.getInt("rssi"));
        assertEquals("BACTrackDeviceType_MOBILE", tester.getString("type"));
        assertEquals("BAC tester", tester.getString("name"));

        // Seen again (closer): not reported a second time.
        shadowOf(scanner()).getScanCallbacks().iterator().next().onScanResult(1, advertisement(Services.MOBILE_GENERAL, -40));
        assertNull(discovered.next(300));

        // Stopping discovery must remove the scan callback; after the listener is removed, a new
        // discovery reports nothing.
        assertOk(exec("stopTesterDiscovery").next());
        assertTrue(shadowOf(scanner()).getScanCallbacks().isEmpty());
        assertOk(exec("removeTesterDiscoveredListener").next());
        assertOk(exec("startTesterDiscovery").next());
        assertNull(discovered.next(300));
    }

    @Test
    public void connectsToADiscoveredTesterAndDisconnects() throws Exception {
        // Before any discovery the address is unknown, so connecting fails at once.
        assertEquals("No device with ID '" + ADDRESS + "' found", error(exec("connectToTester", ADDRESS).next()).getString("message"));
        connect();
        assertTrue(shadowOf(gatt).isConnected());

        AppHarness.Calls disconnecting = exec("disconnectFromTester");
        long end = System.currentTimeMillis() + 10000;
        // Disconnecting proceeds in the background; the result is read only after the connection
        // is closed and delayed tasks have run.
        while (!shadowOf(gatt).isClosed() && System.currentTimeMillis() < end) {
            AppHarness.idle(5);
        }
        advanceMainClock(1000);
        assertOk(disconnecting.next());
    }

    @Test
    public void aTesterThatDoesNotAnswerTimesTheConnectionOut() throws Exception {
        AppHarness.Calls connecting = startConnecting();
        // The tester never signals connection, so nothing arrives until the main clock passes the
        // SDK's connection timeout.
        assertNull(connecting.next(200));
        advanceMainClock(BACtrackAPI.CONNECTION_TIMEOUT_MS);
        assertEquals("BACtrackConnectionTimeout callback invoked", error(connecting.next()).getString("message"));
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void aDeclinedKeyOpensNoConnection() throws Exception {
        // With the stored approval false, connecting must neither answer within 500 ms nor open
        // any GATT connection.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(BACtrackAPI.kAPIKeyPreference, false).commit();
        shadowOf(scanner()).addScanResult(advertisement(Services.MOBILE_GENERAL, -60));
        assertOk(exec("startTesterDiscovery").next());
        AppHarness.Calls connecting = exec("connectToTester", ADDRESS);
        assertNull(connecting.next(500));
        assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());
    }

    @Test
    public void performTestReportsTheStepsAndTheMeasuredValue() throws Exception {
        // Testing before any connection fails with the code testerNotConnected.
        assertEquals("testerNotConnected", errorCode(exec("performTest").next()));
        connect();
        AppHarness.Calls progress = exec("setTestProgressListener");
        AppHarness.idle(200);
        AppHarness.Calls test = exec("performTest");
        assertEquals("{\"step\":\"begin\"}", progress.next().getMessage());
        awaitWrite(frame(0x01));

        // Countdown payload 3 appears as countdown 3; codes 0x82 and 0x83 both report blow, and
        // 0x84 reports analyzing.
        send(0x81, 3);
        assertEquals("{\"step\":\"countdown\",\"countdown\":3}", progress.next().getMessage());
        send(0x82);
        assertEquals("{\"step\":\"blow\"}", progress.next().getMessage());
        send(0x83, 60);
        assertEquals("{\"step\":\"blow\"}", progress.next().getMessage());
        send(0x84);
        assertEquals("{\"step\":\"analyzing\"}", progress.next().getMessage());
        // The payload 0x00 0x32 must come back as measuredValue 0.05 in both the progress event
        // and the test's own result.
        send(0x85, 0x00, 0x32);
        JSONObject finished = new JSONObject(progress.next().getMessage());
        assertEquals("finished", finished.getString("step"));
        assertEquals(0.05, finished.getDouble("measuredValue"), 1e-6);
        PluginResult result = test.next();
        assertOk(result);
        assertEquals(0.05, new JSONObject(result.getMessage()).getDouble("measuredValue"), 1e-6);

        // Once the progress listener is removed, a new test sends it nothing.
        assertOk(exec("removeTestProgressListener").next());
        exec("performTest");
        assertNull(progress.next(300));
    }

    @Test
    public void testerErrorsAndLossRejectTheTest() throws Exception {
        connect();
        AppHarness.Calls test = exec("performTest");
        awaitWrite(frame(0x01));
        // An error notification with payload 4 rejects the running test with code lowBattery.
        send(0x86, 4);
        assertEquals("lowBattery", errorCode(test.next()));

        AppHarness.Calls progress = exec("setTestProgressListener");
        AppHarness.idle(200);
        test = exec("performTest");
        assertEquals("{\"step\":\"begin\"}", progress.next().getMessage());
        // The short idle lets the test get under way, so the drop hits a test in progress.
        AppHarness.idle(50);
        dropTester();
        assertEquals("testerNotConnected", errorCode(test.next()));
    }

    @Test
    public void testerLostListenerHearsOfADroppedTesterUntilRemoved() throws Exception {
        AppHarness.Calls lost = exec("setTesterLostListener");
        // Setting the listener sends nothing until a tester is actually lost.
        assertNull(lost.next(300));
        connect();
        dropTester();
        PluginResult dropped = lost.next();
        assertEquals(PluginResult.Status.OK.ordinal(), dropped.getStatus());
        assertTrue(dropped.getKeepCallback());

        assertOk(exec("removeTesterLostListener").next());
        // Cleared so startConnecting waits for the new connection instead of returning with the
        // closed one.
        gatt = null;
        connect();
        dropTester();
        assertNull(lost.next(500));
    }
}
