/*
 * Checks that codes typed on keyboard-like readers reach the listener set with UsbRelayManager's
 * listenForKeyboardCodes. They come from two sources: Android key events dispatched to the
 * activity, and Linux evdev files named in a proc devices list under a temporary root. setUp
 * points MultiKeyboards at that root before the app starts and registers four Android input
 * devices with ids 5 to 8. tearDown stops listening and clears the property, so no listener or
 * root carries over into the next test. Each code arrives as a kept OK result holding the code and
 * its device.
 */
package com.bravalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;

import cz.obnoto.android.dochazka.ui.AppHarness;
import cz.obnoto.android.dochazka.ui.MainActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Readers typing as keyboards: Android's input devices (Robolectric's InputManager) feed key
 * events to MainActivity; Linux input keyboards are a devices list and evdev files under a
 * temporary root.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardCodesTest {
    /**
     * Name of the device with id 7. It is listed like the other readers, and in the listener test
     * its codes end without any Enter key.
     */
    private static final String JABLOTRON = "JABLOTRON ALARMS a.s. USB RFID Reader";

    /**
     * JUnit makes a fresh folder for each test and removes it afterwards, so each test's proc and
     * dev files start empty.
     */
    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Set before the app starts and cleared in tearDown, so the Linux keyboards are read from
        // this test's own folder.
        System.setProperty(MultiKeyboards.ROOT_PROPERTY, root.getRoot().getPath());
        activity = AppHarness.start();
        InputManager inputManager = (InputManager) activity.getApplicationContext().getSystemService(Context.INPUT_SERVICE);
        // Ids follow array order: 5 is "RFID Reader", 6 "Barcode Scanner", 7 the JABLOTRON
        // constant and 8 "gpio-keys". Descriptors run "d5" to "d8", and all four share vendor id
        // 0x1a86.
        String[] names = {"RFID Reader", "Barcode Scanner", JABLOTRON, "gpio-keys"};
        for (int i = 0; i < names.length; i++) {
            shadowOf(inputManager).addInputDevice(new InputDevice.Builder().setId(5 + i).setName(names[i])
                    .setDescriptor("d" + (5 + i)).setVendorId(0x1a86).build());
        }
    }

    @After
    public void tearDown() throws Exception {
        // Stops a listener a test may have left running, so its callback gets nothing from the
        // next test's keys.
        AppHarness.exec(activity, "UsbRelayManager", "stopListeningForKeyboardCodes", new JSONArray());
        System.clearProperty(MultiKeyboards.ROOT_PROPERTY);
    }

    /** Presses the keys on the device; returns whether the activity handled the last one. */
    private boolean type(int deviceId, int... keyCodes) {
        // Only the result of the last key's ACTION_DOWN is kept. For example, type(5, KEYCODE_3,
        // KEYCODE_ENTER) reports whether the Enter press was consumed; results for key releases
        // are ignored.
        boolean handled = false;
        for (int keyCode : keyCodes) {
            // The constructor arguments are downTime and eventTime 0, then action, key code,
            // repeat count 0, meta state 0, the device id and scan code 0. A repeat count of 0
            // marks a first press, unlike the repeat of 1 sent in the listener test.
            handled = activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, 0, deviceId, 0));
            activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, 0, deviceId, 0));
        }
        return handled;
    }

    /** Writes press and release events (struct input_event) of the Linux key codes to the evdev file. */
    private static void typeLinux(File eventFile, int... keyCodes) throws Exception {
        // The size of struct input_event follows the JVM's architecture. The timestamp takes 16
        // bytes on 64-bit and 8 on 32-bit, then come the u16 type, u16 code and s32 value, giving
        // 24 or 16 bytes in total. Type 1 is EV_KEY, and the timestamp is left zero.
        int size = System.getProperty("os.arch").contains("64") ? 24 : 16;
        // Opens in append mode, so events written earlier stay in the file. With no key codes, the
        // call only creates an empty event file.
        try (FileOutputStream out = new FileOutputStream(eventFile, true)) {
            for (int keyCode : keyCodes) {
                // Writes value 1 (press) and then 0 (release) for each key, giving two events per
                // code.
                for (int value = 1; value >= 0; value--) {
                    ByteBuffer event = ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
                    event.putShort(size - 8, (short) 1).putShort(size - 6, (short) keyCode).putInt(size - 4, value);
                    out.write(event.array());
                }
            }
        }
    }

    /**
     * Takes pairs of a device name and its event handler, such as "USB Reader", "event3". The Phys
     * line uses the pair's array index, which steps by 2. The first device therefore ends in
     * "auto-1.0" and the second in "auto-1.2". Returns the dev/input folder where the caller
     * writes the event files.
     */
    private File linuxKeyboards(String... namesAndEvents) throws Exception {
        StringBuilder devices = new StringBuilder();
        for (int i = 0; i < namesAndEvents.length; i += 2) {
            devices.append("I: Bus=0003 Vendor=ffff Product=0035 Version=0110\nN: Name=\"").append(namesAndEvents[i])
                    .append("\"\nP: Phys=usb-xhci-hcd.0.auto-1.").append(i).append("/input0\nS: Sysfs=/devices/x\n")
                    .append("H: Handlers=sysrq kbd leds ").append(namesAndEvents[i + 1]).append("\nB: EV=120013\n\n");
        }
        File dir = new File(root.getRoot(), "proc/bus/input");
        dir.mkdirs();
        Files.write(new File(dir, "devices").toPath(), devices.toString().getBytes(StandardCharsets.UTF_8));
        // Only the folder is made; event files appear when typeLinux first writes to them.
        new File(root.getRoot(), "dev/input").mkdirs();
        return new File(root.getRoot(), "dev/input");
    }

    /**
     * Each code comes as OK with keepCallback set, so the callback stays open for the codes that
     * follow.
     */
    private static JSONObject code(PluginResult result) throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertTrue(result.getKeepCallback());
        return new JSONObject(result.getMessage());
    }

    @Test
    public void getInputDevicesListsAndroidsDevicesLessTheIgnoredOnes() throws Exception {
        // The message is a JSON array of the Android input devices, read from the first result.
        JSONArray devices = new JSONArray(AppHarness.exec(activity, "UsbRelayManager", "getInputDevices", new JSONArray()).next().getMessage());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < devices.length(); i++) {
            names.add(devices.getJSONObject(i).getString("name"));
        }
        // The order is the order of registration, and "gpio-keys" is left out.
        assertEquals("[RFID Reader, Barcode Scanner, " + JABLOTRON + "]", names.toString());
        assertEquals("d5", devices.getJSONObject(0).getString("descriptor"));
        assertEquals(0x1a86, devices.getJSONObject(0).getInt("vendorId"));
    }

    @Test
    public void codesTypedOnReadersReachTheCallbackWithTheirDevice() throws Exception {
        AppHarness.Calls calls = AppHarness.exec(activity, "UsbRelayManager", "listenForKeyboardCodes", new JSONArray());
        // Neither digit is Enter, so both presses return false and the code stays open.
        assertFalse(type(5, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2));
        // A press with repeat count 1; the expected "123" shows that it adds no second 2.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2, 1, 0, 5, 0)); // auto-repeat
        // Enter ends the code and is consumed, so the last press returns true.
        assertTrue(type(5, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_ENTER));
        JSONObject first = code(calls.next());
        assertEquals("123", first.getString("code"));
        assertEquals("RFID Reader", first.getJSONObject("device").getString("name"));
        assertEquals(5, first.getJSONObject("device").getInt("id"));
        assertTrue(first.getBoolean("wouldBeInterceptedByJavascript"));

        // The keys give "A-5": Shift adds no character of its own, and numpad Enter ends the code
        // like Enter.
        type(6, KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_NUMPAD_5, KeyEvent.KEYCODE_NUMPAD_ENTER);
        JSONObject second = code(calls.next());
        assertEquals("A-5", second.getString("code"));
        assertEquals("d6", second.getJSONObject("device").getString("descriptor"));

        // the Jablotron reader types no Enter: its code is flushed when it stops typing
        assertFalse(type(7, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_7));
        // The code "47" is delivered although no Enter was typed, and neither key press was
        // consumed.
        JSONObject third = code(calls.next());
        assertEquals("47", third.getString("code"));
        assertEquals(JABLOTRON, third.getJSONObject("device").getString("name"));
        assertFalse(third.getBoolean("wouldBeInterceptedByJavascript"));
    }

    @Test
    public void keysOfIgnoredDevicesMakeNoCodeAndUnknownDevicesAnError() throws Exception {
        AppHarness.Calls calls = AppHarness.exec(activity, "UsbRelayManager", "listenForKeyboardCodes", new JSONArray());
        // Device 8 is left out of the listing, so even its Enter yields no result within the 300
        // ms wait.
        assertFalse(type(8, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_ENTER)); // gpio-keys
        assertNull(calls.next(300));
        // Id 99 was never registered in setUp. Its key produces a kept error whose message
        // mentions keyPressed, rather than a code.
        assertFalse(type(99, KeyEvent.KEYCODE_1));
        PluginResult error = calls.next();
        assertEquals(PluginResult.Status.ERROR.ordinal(), error.getStatus());
        assertTrue(error.getKeepCallback());
        assertTrue(error.getMessage(), new JSONObject(error.getMessage()).getString("error").contains("keyPressed"));
        // After that error, the same callback still receives codes from device 5.
        assertTrue(type(5, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_ENTER));
        assertEquals("2", code(calls.next()).getString("code"));
    }

    @Test
    public void codesTypedOnLinuxInputKeyboardsReachTheCallbackWithTheirPort() throws Exception {
        // Three Linux keyboards: "USB Reader" on event3, "Barcode Scanner" on event4 and
        // "gpio-keys" on event0.
        File dev = linuxKeyboards("USB Reader", "event3", "Barcode Scanner", "event4", "gpio-keys", "event0");
        typeLinux(new File(dev, "event4"), 2, 28); // Android reports it: its keys come by the key path
        // The "gpio-keys" keyboard types 1 and Enter, yet no code results from it.
        typeLinux(new File(dev, "event0"), 2, 28);
        typeLinux(new File(dev, "event3"), 42, 2, 30, 53, 79, 96); // shift 1 A / keypad 1, keypad Enter
        // All events were written before listening starts, and the code still arrives, so events
        // already in the file are read.
        AppHarness.Calls calls = AppHarness.exec(activity, "UsbRelayManager", "listenForKeyboardCodes", new JSONArray());
        JSONObject code = code(calls.next());
        assertEquals("1A/1", code.getString("code"));
        // A Linux device is reported by name and by its Phys path as descriptor, with no id.
        assertEquals("{\"name\":\"USB Reader\",\"descriptor\":\"usb-xhci-hcd.0.auto-1.0\"}", code.getJSONObject("device").toString());
        // Only the event3 code arrives; nothing comes from event4 or event0.
        assertNull(calls.next(300));
    }

    @Test
    public void afterStopKeysTakeTheNormalWayAndNotTheCallback() throws Exception {
        File dev = linuxKeyboards("USB Reader", "event3");
        // Creates an empty event3 file before listening starts.
        typeLinux(new File(dev, "event3"));
        AppHarness.Calls calls = AppHarness.exec(activity, "UsbRelayManager", "listenForKeyboardCodes", new JSONArray());
        AppHarness.exec(activity, "UsbRelayManager", "stopListeningForKeyboardCodes", new JSONArray());
        // Robolectric's WebView has no size, so it takes no focus: Enter not handled is the normal way
        assertFalse(type(5, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_ENTER));
        // Linux codes 10 and 28 are typed after the stop and must produce no result within 400 ms.
        typeLinux(new File(dev, "event3"), 10, 28);
        assertNull(calls.next(400));
    }
}
