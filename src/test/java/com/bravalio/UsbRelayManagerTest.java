/*
 * Robolectric tests drive the serial side of the UsbRelayManager plugin through AppHarness. They
 * cover built-in serial ports emulated by temp files, USB converters and readers found at start or
 * on attach, relay frames, unrecognised-data counts and a USB thermometer. Input is injected by
 * appending to a port file or by writing incoming data to a shadow UsbDeviceConnection. Output is
 * read back from the same file, after the input, or from the connection's outgoing stream. Devices
 * attached after start need the permission answer played by answerPermission before line can find
 * their controller. Codes, measurements and status changes arrive in order on the Calls of the
 * matching listen action.
 */
package com.bravalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.felhr.usbserial.UsbSerialDevice;

import cz.obnoto.android.dochazka.ui.AppHarness;
import cz.obnoto.android.dochazka.ui.MainActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsbRelayManagerTest {
    private static final String SERVICE = "UsbRelayManager";
    /** Dahua 125 kHz reader: prefix, one skipped byte, card 0x0012d687 = 1234567, padding. */
    private static final byte[] DAHUA_CARD = bytes(0xa6, 3, 3, 0xfe, 0x40, 1, 0, 0, 0x12, 0xd6, 0x87, 0, 0, 0);
    /**
     * The 14 bytes the app is expected to write back after a DAHUA-style frame, on a file port and
     * on a USB line alike.
     */
    private static final byte[] DAHUA_ACK = bytes(0xa6, 0, 0, 0, 0, 0x23, 0, 0, 0, 0xc8, 0, 0, 0, 0x4d);
    /**
     * Frame expected on the relay port when powerRs485Relay switches the relay on.
     */
    private static final byte[] RELAY_OPEN = bytes(1, 6, 0, 1, 1, 0, 0xd9, 0x9a);
    /**
     * Two bytes put in front of the data on the ft232r, papouch and rfid lines; the ch340, dallas,
     * unnamed and k3pro lines get raw data.
     */
    private static final byte[] FTDI_STATUS = bytes(0x01, 0x60);

    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    /**
     * Counts the devices built by usb, so each fake device gets its own path.
     */
    private int deviceCount;

    @Test
    public void builtinSerialPortsParseFramesAckAndTakeRelayFrames() throws Exception {
        // Each built-in port is a temp file: data appended to it is the input, and the app's
        // writes are expected to land after that input in the same file.
        MainActivity a = AppHarness.start();
        AppHarness.Calls codes = AppHarness.exec(a, SERVICE, "listenForKeyboardCodes", new JSONArray());
        File dahua = port(a, "USB-DONGLE");
        File partizan = port(a, "Q896S-RS485");
        File sibo = port(a, "Q896S-RS232");
        File rockchip = port(a, "rk3288");

        // The input is 14 bytes, so the acknowledgement is expected at bytes 14 to 28.
        append(dahua, DAHUA_CARD);
        // Card 1234567 is reported zero-padded to ten digits as "0001234567"; devicesubid is the
        // frame's first six bytes in hex.
        JSONObject code = code(codes, "0001234567");
        assertEquals("builtinRS485CardReader-DAHUA", code.getJSONObject("device").getString("id"));
        assertEquals("a60303fe4001", code.getJSONObject("device").getString("devicesubid"));
        assertArrayEquals(DAHUA_ACK, Arrays.copyOfRange(await(dahua, 28), 14, 28));
        // Pauses before the next frame on the same port, as noise does, so the reader's buffer
        // timeout passes first.
        Thread.sleep(250);
        // Differs from DAHUA_CARD at byte 5 (0xf0) and carries ASCII '1','2','3'; the test expects
        // code "123" from the ASR1101M-Keyboard subtype.
        append(dahua, bytes(0xa6, 3, 3, 0xfe, 0x40, 0xf0, '1', '2', '3', 0, 0, 0, 0, 0));
        assertEquals("ASR1101M-Keyboard", code(codes, "123").getJSONObject("device").getString("devicesubid"));
        // The file now holds input, ack and a second input of 14 bytes each, so the new
        // acknowledgement is at 42 to 56.
        assertArrayEquals(DAHUA_ACK, Arrays.copyOfRange(await(dahua, 56), 42, 56));
        // A 10-byte frame padded with zeros to 20 bytes.
        append(partizan, Arrays.copyOf(bytes(0xcc, 0xff, 0xff, 0x10, 0x32, 0x0d, 1, 0, 3, 0xe8), 20));
        assertEquals("Partizan PAR R7", code(codes, "0001000").getJSONObject("device").getString("devicesubid"));
        // A text line ending in CR LF comes out as the code without the line ending.
        append(sibo, "1234567890\r\n".getBytes(StandardCharsets.US_ASCII));
        assertEquals("RS232", code(codes, "1234567890").getJSONObject("device").getString("devicesubid"));
        // Six bytes whose middle three equal the card bytes of DAHUA_CARD, reported as the same
        // ten-digit code.
        append(rockchip, bytes(1, 0, 0x12, 0xd6, 0x87, 0xab));
        assertEquals("builtinRS485CardReader-CHINA_DISCO_ROCKCHIP", code(codes, "0001234567").getJSONObject("device").getString("id"));
        Thread.sleep(250);
        // Two bytes the DAHUA port does not recognise raise its unrecognised count to "1".
        append(dahua, bytes(1, 2));
        assertEquals("1", await(() -> scanCounts(a).optString("Builtin RS485 - DAHUA"), "1"));

        // The same path with the same parser is refused as already active.
        assertTrue(AppHarness.exec(a, SERVICE, "activateBuiltinSerialPort", new JSONArray().put(dahua.getPath()).put(9600)
                .put("USB-DONGLE")).next().getMessage().contains("is already active"));
        // On that active path, an unknown parser name is reported as unrecognised rather than as
        // already active.
        assertTrue(AppHarness.exec(a, SERVICE, "activateBuiltinSerialPort", new JSONArray().put(dahua.getPath()).put(9600)
                .put("DAHUA")).next().getMessage().contains("Unrecognized parser type: DAHUA"));

        // The relay frame goes to the RS232 port: 12 bytes of input, then RELAY_OPEN at 12 to 20.
        UsbRelayManager.powerRs485Relay("relay", true);
        assertArrayEquals(RELAY_OPEN, Arrays.copyOfRange(Files.readAllBytes(sibo.toPath()), 12, 20));
        assertEquals(PluginResult.Status.OK.ordinal(), AppHarness.exec(a, SERVICE, "deactivateAllBuiltinSerialPorts", new JSONArray()).next().getStatus());
        // With every built-in port deactivated, switching the relay off writes nothing, so the
        // file stays at 20 bytes.
        UsbRelayManager.powerRs485Relay("relay", false);
        assertEquals(20, sibo.length());
        // Deactivation also drops the port's unrecognised count.
        assertFalse(scanCounts(a).has("Builtin RS485 - DAHUA"));
        File missing = new File(dahua.getPath() + "2");
        // A path that does not exist is refused with "No such file", and the file is not created.
        PluginResult refused = AppHarness.exec(a, SERVICE, "activateBuiltinSerialPort",
                new JSONArray().put(missing.getPath()).put(9600).put("USB-DONGLE")).next();
        assertEquals(PluginResult.Status.ERROR.ordinal(), refused.getStatus());
        assertTrue(refused.getMessage(), refused.getMessage().contains("No such file"));
        assertFalse(missing.exists());
    }

    @Test
    public void usbConvertersFoundAtStartAndOnAttachPassCodesAndRelayFrames() throws Exception {
        // Both converters are registered with permission before the activity starts, so they are
        // expected to be picked up at startup without an attach broadcast.
        UsbDevice ch340 = usb(6790, 29987, "USB2.0-Serial", 14);
        UsbDevice ft232r = usb(1027, 24577, "FT232R USB UART", 16);
        shadowOf(usbManager).addOrUpdateUsbDevice(ch340, true);
        shadowOf(usbManager).addOrUpdateUsbDevice(ft232r, true);
        MainActivity a = AppHarness.start();
        AppHarness.Calls codes = AppHarness.exec(a, SERVICE, "listenForKeyboardCodes", new JSONArray());

        UsbDeviceConnection ch340Line = line(a, ch340);
        shadowOf(ch340Line).writeIncomingData(DAHUA_CARD);
        assertEquals("RS485-card-reader", code(codes, "0001234567").getJSONObject("device").getString("name"));
        assertArrayEquals(DAHUA_ACK, sent(ch340Line, 14));
        UsbDeviceConnection ft232rLine = line(a, ft232r);
        shadowOf(ft232rLine).writeIncomingData(concat(FTDI_STATUS, DAHUA_CARD));
        // The device is named from its product string, and its descriptor is the serial "SN24577"
        // that usb gives it.
        JSONObject device = code(codes, "0001234567").getJSONObject("device");
        assertEquals("Premium KU2-232D USB-RS485 converter", device.getString("name"));
        assertEquals("SN24577", device.getString("descriptor"));
        assertArrayEquals(DAHUA_ACK, sent(ft232rLine, 14));

        // All three relay calls are expected on the ch340 line only: RELAY_OPEN, then 4-byte
        // frames for powerUp and powerDown.
        UsbRelayManager.powerRs485Relay("relay", true);
        assertArrayEquals(RELAY_OPEN, sent(ch340Line, 8));
        UsbRelayManager.powerUp("relay", true);
        assertArrayEquals(bytes(0xa0, 1, 1, 0xa2), sent(ch340Line, 4));
        UsbRelayManager.powerDown("relay", true);
        assertArrayEquals(bytes(0xa0, 1, 0, 0xa1), sent(ch340Line, 4));
        assertEquals("relay frames go to the CH340 only", 0, shadowOf(ft232rLine).getOutgoingDataStream().available());

        // Has the same vendor and product IDs as ft232r; only the product name differs, and the
        // reported name differs with it.
        UsbDevice papouch = attach(usb(1027, 24577, "Papouch SB485L", 16));
        answerPermission(papouch, true);
        shadowOf(line(a, papouch)).writeIncomingData(concat(FTDI_STATUS, DAHUA_CARD));
        assertEquals("Papouch SB485L reader", code(codes, "0001234567").getJSONObject("device").getString("name"));
    }

    @Test
    public void comAndDallasReadersOnAttachReportCodesCountNoiseAndDeactivateOnDetach() throws Exception {
        MainActivity a = AppHarness.start();
        AppHarness.Calls codes = AppHarness.exec(a, SERVICE, "listenForKeyboardCodes", new JSONArray());

        // Attached after start, so the device is activated once the permission answer is played.
        UsbDevice rfid = attach(usb(1027, 24597, "FT230X Basic UART", 14));
        answerPermission(rfid, true);
        UsbDeviceConnection rfidLine = line(a, rfid);
        // Twelve bytes that are not a code raise the RFID reader's count to "1" before the real
        // frame is sent.
        noise(a, rfidLine, concat(FTDI_STATUS, bytes(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1)), "USB-COM RFID reader");
        // a chunk starting with a byte of 0x80 or more; the code is in the high digits of bytes 5 to 10
        shadowOf(rfidLine).writeIncomingData(concat(FTDI_STATUS, bytes(0x82, 0, 0, 0, 0, 0, 0, 0, 0x10, 0x20, 0xc0, 0)));
        assertEquals("usb-com", code(codes, "300").getJSONObject("device").getString("descriptor"));

        UsbDevice dallas = attach(usb(4292, 60000, "CP2104 USB to UART", 4));
        answerPermission(dallas, true);
        UsbDeviceConnection dallasLine = line(a, dallas);
        noise(a, dallasLine, bytes(1, 2, 3, 4), "USB-COM DALLAS reader ACS-line RD3");
        // A four-byte frame the test expects as code "135452295" with descriptor "dallas-com".
        shadowOf(dallasLine).writeIncomingData(bytes(0x81, 0x2d, 0x68, 0x7a));
        assertEquals("dallas-com", code(codes, "135452295").getJSONObject("device").getString("descriptor"));

        // A refused permission arrives as a result on the keyboard-codes call containing
        // "Permission REJECTED".
        answerPermission(attach(usb(6790, 29987, "USB2.0-Serial", 14)), false);
        assertTrue(codes.next().getMessage().contains("Permission REJECTED"));

        // Detaching the RFID reader is expected to drop its count, keep the Dallas reader's count
        // and record a deactivation time.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, rfid));
        AppHarness.idle(10);
        JSONObject counts = scanCounts(a);
        assertFalse(counts.has("USB-COM RFID reader"));
        assertTrue(counts.has("USB-COM DALLAS reader ACS-line RD3"));
        // canPinApplication is reported as the string "false".
        assertEquals("false", counts.getString("canPinApplication"));
        assertFalse(counts.getString("lastUsbDeactivateEventTimes").isEmpty());
    }

    @Test
    public void permissionAnswerActivatesTheRequestedTypeEvenWhenTheDeviceNameIsUnreadable() throws Exception {
        MainActivity a = AppHarness.start();
        AppHarness.Calls codes = AppHarness.exec(a, SERVICE, "listenForKeyboardCodes", new JSONArray());
        // Permission is asked for a named device. The answer then carries another device with the
        // same IDs, a new path and no product name, and it is still expected to be activated as
        // the RS485 reader.
        attach(usb(6790, 29987, "USB2.0-Serial", 14));
        UsbDevice unnamed = usb(6790, 29987, null, 14);
        answerPermission(unnamed, true);
        shadowOf(line(a, unnamed)).writeIncomingData(DAHUA_CARD);
        assertEquals("RS485-card-reader", code(codes, "0001234567").getJSONObject("device").getString("name"));
    }

    @Test
    public void k3proThermometerReportsMeasurementsAndConnectionOnAttachAndDetach() throws Exception {
        MainActivity a = AppHarness.start();
        // Kept to read the plugin's private listener field.
        UsbRelayManager plugin = (UsbRelayManager) AppHarness.plugin(a, SERVICE);
        AppHarness.Calls temperatures = AppHarness.exec(a, SERVICE, "listenForBodyTemperatureMeasurements", new JSONArray());
        AppHarness.Calls status = AppHarness.exec(a, SERVICE, "listenForTemperatureMeterConnectionStatusChanges", new JSONArray());
        // Waits until the status listener is stored, so the connection changes below have a
        // listener to reach.
        await(() -> ReflectionHelpers.<Object>getField(plugin, "btTempMeterConnectionStatusChangeListener") != null, true);
        assertFalse(connected(a));

        // Sixteen text bytes plus 8 trailing bytes make 24; the inbound endpoint's packet size is
        // set to this length.
        byte[] frame = concat("T body = 36.5 C,".getBytes(StandardCharsets.US_ASCII), bytes(10, 85, 0xaa, 7, 4, 106, 1, 117));
        // Has the same IDs as the ch340 converter; here the product name "USB Serial" sets it
        // apart.
        UsbDevice k3pro = attach(usb(6790, 29987, "USB Serial", frame.length));
        answerPermission(k3pro, true);
        // Granting permission is expected to report connected true on the status call.
        assertTrue(new JSONObject(status.next().getMessage()).getBoolean("connected"));
        assertTrue(connected(a));
        shadowOf(line(a, k3pro)).writeIncomingData(frame);
        JSONObject measurement = new JSONObject(temperatures.next().getMessage());
        assertEquals("T body = 36.5 C,", measurement.getString("temperature"));
        assertEquals("K3Pro-Thermometer", measurement.getJSONObject("device").getString("name"));

        // Detach is expected to report connected false on the status call and to clear
        // isTemperatureMeterConnected.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, k3pro));
        assertFalse(new JSONObject(status.next().getMessage()).getBoolean("connected"));
        assertFalse(connected(a));
    }

    private File port(MainActivity a, String parser) throws Exception {
        // The temp file takes "tty" as prefix and the parser name as suffix, and is activated at
        // 115200 baud; on failure the assertion shows the plugin's message.
        File file = File.createTempFile("tty", parser);
        PluginResult result = AppHarness.exec(a, SERVICE, "activateBuiltinSerialPort",
                new JSONArray().put(file.getPath()).put(115200).put(parser)).next();
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        return file;
    }

    private static JSONObject code(AppHarness.Calls codes, String expected) throws Exception {
        // The next result on the codes call must exist, and its JSON code must equal expected; on
        // a mismatch the whole message is shown.
        PluginResult result = codes.next();
        assertNotNull("no code", result);
        JSONObject json = new JSONObject(result.getMessage());
        assertEquals(result.getMessage(), expected, json.getString("code"));
        return json;
    }

    /** Data the reader does not recognise counts up; the reader's buffer then times out. */
    private static void noise(MainActivity a, UsbDeviceConnection line, byte[] data, String device) throws Exception {
        // Waits for the count to read "1", then sleeps 250 ms so the buffer timeout passes before
        // the caller sends more.
        shadowOf(line).writeIncomingData(data);
        assertEquals("1", await(() -> scanCounts(a).optString(device), "1"));
        Thread.sleep(250);
    }

    private static JSONObject scanCounts(MainActivity a) throws Exception {
        // Counts come back as strings keyed by device name, next to other keys such as
        // canPinApplication and lastUsbDeactivateEventTimes.
        return new JSONObject(AppHarness.exec(a, SERVICE, "getUnrecognizedScanCount", new JSONArray()).next().getMessage());
    }

    private static boolean connected(MainActivity a) throws Exception {
        return new JSONObject(AppHarness.exec(a, SERVICE, "isTemperatureMeterConnected", new JSONArray()).next().getMessage())
                .getBoolean("connected");
    }

    private UsbDevice usb(int vendorId, int productId, String product, int packetSize) {
        // One vendor-specific (class 255) interface with a bulk IN endpoint 0x81 of the given
        // packet size and a bulk OUT endpoint 0x02 of 64 bytes.
        UsbInterface usbInterface = new UsbInterface(0, 0, null, 255, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, packetSize, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        // The path ends in the running count, so the third device built is /dev/bus/usb/001/003;
        // the serial "SN" + productId, such as "SN24577", goes both to the builder and through the
        // reader stub.
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + (++deviceCount), vendorId, productId, 255, 0, 0, null, product,
                "1.00", new UsbConfiguration[]{configuration}, "SN" + productId, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN" + productId;
                    }
                });
    }

    private UsbDevice attach(UsbDevice device) {
        // Registered without permission, so the app has to ask for it.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        AppHarness.idle(10);
        return device;
    }

    /** Plays the system's answer: the app's permission PendingIntent, filled in with the device and the grant. */
    private void answerPermission(UsbDevice device, boolean granted) throws Exception {
        // FLAG_NO_CREATE returns only an existing matching PendingIntent, so a non-null result
        // shows the app asked for permission.
        PendingIntent request = PendingIntent.getBroadcast(app, 0, new Intent("cz.obnoto.android.dochazka.ui.USB_PERMISSION"),
                PendingIntent.FLAG_NO_CREATE);
        assertNotNull("permission requested", request);
        if (granted) {
            // Granted in the manager before the answer is sent, so permission checks made while
            // handling it succeed.
            usbManager.grantPermission(device);
        }
        // The fill-in intent supplies the device and the grant flag to the app's receiver.
        request.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        AppHarness.idle(10);
    }

    /** The connection the active controller of this device opened, through its serial device. */
    private static UsbDeviceConnection line(MainActivity a, UsbDevice device) throws Exception {
        // Reads the plugin's private activeDevices list and picks the UsbDeviceController whose
        // device equals the given one.
        List<?> controllers = ReflectionHelpers.getField(AppHarness.plugin(a, SERVICE), "activeDevices");
        for (Object controller : controllers) {
            if (controller instanceof UsbRelayManager.UsbDeviceController
                    && ((UsbRelayManager.UsbDeviceController) controller).getUsbDevice().equals(device)) {
                // The controller's first field of a UsbSerialDevice type holds the serial device;
                // its private connection field is the shadow connection the test writes to and
                // reads from.
                for (Field field : controller.getClass().getDeclaredFields()) {
                    if (UsbSerialDevice.class.isAssignableFrom(field.getType())) {
                        field.setAccessible(true);
                        Field connection = UsbSerialDevice.class.getDeclaredField("connection");
                        connection.setAccessible(true);
                        return (UsbDeviceConnection) connection.get(field.get(controller));
                    }
                }
            }
        }
        // No active controller matches the device, for example before the permission answer.
        throw new AssertionError("device not active: " + device.getProductName());
    }

    /** What the app wrote to the device: up to count bytes within 5 s. */
    private static byte[] sent(UsbDeviceConnection line, int count) throws Exception {
        // Takes in whatever has arrived until count bytes or 5 s; a short result is returned as it
        // is, so assertArrayEquals fails on the length instead of waiting.
        InputStream in = shadowOf(line).getOutgoingDataStream();
        byte[] data = new byte[count];
        int read = 0;
        for (long end = System.currentTimeMillis() + 5000; read < count && System.currentTimeMillis() < end; ) {
            if (in.available() > 0) {
                read += in.read(data, read, count - read);
            } else {
                Thread.sleep(10);
            }
        }
        return Arrays.copyOf(data, read);
    }

    private static void append(File file, byte[] data) throws Exception {
        Files.write(file.toPath(), data, StandardOpenOption.APPEND);
    }

    private static byte[] await(File file, int length) throws Exception {
        // Waits up to 5 s for the file to reach length, then returns the whole file with the input
        // included.
        await(() -> file.length() >= length, true);
        return Files.readAllBytes(file.toPath());
    }

    private interface Probe<T> {
        T get() throws Exception;
    }

    private static <T> T await(Probe<T> probe, T expected) throws Exception {
        // Probes once, then keeps probing for up to 5 s with 20 ms idles until the value equals
        // expected; the last value is returned even on timeout, so the caller's assertion shows
        // it, and expected must not be null.
        T value = probe.get();
        for (long end = System.currentTimeMillis() + 5000; !expected.equals(value) && System.currentTimeMillis() < end; value = probe.get()) {
            AppHarness.idle(20);
        }
        return value;
    }

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Keeps the low 8 bits, so 0xfe becomes -2.
            result[i] = (byte) values[i];
        }
        return result;
    }

    private static byte[] concat(byte[] first, byte[] second) {
        // Copies first with room for second, then appends second; 2 + 14 bytes give 16.
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
