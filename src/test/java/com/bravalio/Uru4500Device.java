/*
 * Simulates a fingerprint reader on Robolectric's USB bus. The constructor builds a UsbDevice,
 * stores it in the static bus map by device name and adds it to the UsbManager shadow; the
 * Connection and Request shadows find the device again by that name to answer the driver. Control
 * transfers with request 4 read and write registers, and writing 0x20 to register 0x4e captures
 * the touched image into the bulk stream. touch() queues the two-byte interrupt messages that
 * requestWait hands to the driver, and print() makes the synthetic finger images the tests scan.
 */
package com.bravalio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbRequest;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A stand-in U.are.U 4500 on the USB bus: Connection shadows the USB connection (vendor register
 * reads and writes, the bulk image stream) and Request the interrupt endpoint's requests. A finger put
 * on the sensor is sent as the reader sends it: 289 inverted lines of 384, partly scrambled with the
 * key the driver asks for.
 */
public class Uru4500Device {
    /**
     * Images are WIDTH x HEIGHT bytes, but a capture sends only HEIGHT - 1 = 289 lines.
     */
    public static final int WIDTH = 384, HEIGHT = 290;
    /**
     * Keyed by device name, such as "/dev/bus/usb/001/101", which is also how the shadows find
     * their device.
     */
    static final Map<String, Uru4500Device> bus = new ConcurrentHashMap<>();
    /**
     * Counts devices made in this JVM, so names run 101, 102 and so on and never collide.
     */
    private static int count;

    public final UsbDevice usbDevice;
    /**
     * Two-byte interrupt messages waiting for requestWait, in the order touch() queued them.
     */
    private final LinkedBlockingQueue<Short> irq = new LinkedBlockingQueue<>();
    private volatile byte[] finger;
    /**
     * The status register reads 0x07 until the driver writes it; the mode stays 0, which queues no
     * messages, until register 0x4e is written.
     */
    private byte hardwareStatus = 0x07, mode;
    /**
     * key is drawn fresh at each capture and seed is written by the driver. A read of any register
     * other than 0x07 returns key ^ seed, so xoring that with the same seed gives the key back.
     */
    private int key, seed;
    /**
     * Empty until the first capture, so a bulk read before then returns -1.
     */
    private ByteBuffer stream = ByteBuffer.allocate(0);
    /** Image lines sent before the reader stops sending. */
    public volatile int sentLines = HEIGHT - 1;
    /** Raw descriptors: device, configuration, interface and its two endpoints. */
    public volatile byte[] descriptors = { 18, 1, 0x10, 1, 0, 0, 0, 8, (byte) 0xBA, 5, 10, 0, 1, 1, 1, 2, 0, 1,
        9, 2, 32, 0, 1, 1, 0, (byte) 0xA0, 50, 9, 4, 0, 0, 2, (byte) 255, (byte) 255, (byte) 255, 0,
        7, 5, (byte) 0x81, 3, 64, 0, 5, 7, 5, (byte) 0x82, 2, 64, 0, 0 };

    /** Plugs a new reader in, with or without the app's permission to use it. */
    public Uru4500Device(boolean permitted) {
        // The first device made is "/dev/bus/usb/001/101".
        String name = "/dev/bus/usb/001/" + (100 + ++count);
        UsbInterface usbInterface = new UsbInterface(0, 0, null, 255, 255, 255);
        // Attribute 3 makes 0x81 an interrupt IN endpoint, and attribute 2 makes 0x82 a bulk IN
        // endpoint.
        usbInterface.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x81, 3, 64, 5), new UsbEndpoint(0x82, 2, 64, 0) });
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0xA0, 50);
        configuration.setInterfaces(new UsbInterface[] { usbInterface });
        // Vendor 0x05BA and product 0x000A appear as 1466 and 10 in the JSON the manager test
        // expects.
        usbDevice = new UsbDevice.Builder(name, 0x05BA, 0x000A, 0, 0, 0, "DigitalPersona, Inc.",
            "U.are.U\u00ae 4500 Fingerprint Reader", "1.01", new UsbConfiguration[] { configuration }, null,
            false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                @Override
                public String getSerial(String packageName) {
                    // The serial is the name's last three characters, such as "101".
                    return name.substring(name.length() - 3);
                }
            });
        bus.put(name, this);
        // permitted decides whether the UsbManager shadow reports that the app may use the device.
        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE))
            .addOrUpdateUsbDevice(usbDevice, permitted);
    }

    /** image: WIDTH x HEIGHT grayscale, null lifts the finger. */
    public synchronized void touch(byte[] image) {
        // The image is kept even when no message is queued; each write of register 0x4e calls
        // touch(finger) again, so a finger already present raises the message for the new mode.
        finger = image;
        // Only two cases queue a message: a finger put down in mode 0x10 queues 0x0101, and a
        // finger lifted in mode 0x12 queues 0x0200.
        if (image != null && mode == 0x10) {
            irq.add((short) 0x0101);
        } else if (image == null && mode == 0x12) {
            irq.add((short) 0x0200);
        }
    }

    /**
     * Request type 0xC0 is a vendor read from the device. A read of register 0x07 returns the
     * status byte, and a read of any other register returns four little-endian bytes of key ^
     * seed. Writes set the status (0x07), the seed (0x33) or the mode (0x4e). Every call reports
     * the full length as transferred.
     */
    private synchronized int control(int requestType, int register, byte[] data, int length) {
        ByteBuffer buffer = ByteBuffer.wrap(data, 0, length).order(ByteOrder.LITTLE_ENDIAN);
        if (requestType == 0xC0) {
            if (register == 0x07) {
                buffer.put(hardwareStatus);
            } else {
                buffer.putInt(key ^ seed);
            }
        } else if (register == 0x07) {
            hardwareStatus = data[0];
        } else if (register == 0x33) {
            // The seed is the little-endian int in bytes 1 to 4; byte 0 is ignored.
            seed = buffer.getInt(1);
        } else if (register == 0x4e) {
            mode = data[0];
            // The capture runs before touch(finger), so the stream is ready before any message for
            // the new mode is queued.
            if (mode == 0x20) {
                capture();
            }
            touch(finger);
        }
        return length;
    }

    /** A 64-byte header, then lines 0-129 plain and 130-257 and 258-288 scrambled, each byte inverted. */
    private void capture() {
        key = new Random().nextInt();
        // A 64-byte header plus 384 * 289 image bytes makes 111040 bytes.
        byte[] frame = new byte[64 + WIDTH * (HEIGHT - 1)];
        ByteBuffer header = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        // The header stores the width at offset 2 and the line count 289 at offset 4, both
        // little-endian.
        header.putShort(2, (short) WIDTH).putShort(4, (short) (HEIGHT - 1));
        header.put(16, new byte[] { 0, (byte) 130, 2, (byte) 128, 2, 31 });
        for (int i = 0; i < WIDTH * (HEIGHT - 1); i++) {
            // Only the first 289 lines of the finger are copied, each byte inverted.
            frame[64 + i] = (byte) ~finger[i];
        }
        // Steps the key stream once for each of the 130 * 384 = 49920 plain bytes, so the
        // scrambled block starts at the state it would reach there.
        int k = key;
        for (int i = 0; i < WIDTH * 130; i++) {
            k = next(k);
        }
        k = scramble(frame, 64 + WIDTH * 130, WIDTH * 128, k);
        scramble(frame, 64 + WIDTH * 258, WIDTH * 31, k);
        // The stream is cut to 64 + 384 * sentLines bytes. With sentLines = 100 it ends after
        // 38464 bytes, and later bulk reads get -1.
        stream = ByteBuffer.wrap(frame, 0, 64 + WIDTH * sentLines);
    }

    /** Byte i + 1 carries byte i under the key stream, as the driver's decoding expects. */
    private static int scramble(byte[] frame, int start, int length, int k) {
        // Shifts the block one byte right, so its first byte stays as it was and its last byte is
        // lost. With key bits b0 and b1, [a, b, c] becomes [a, a^b0, b^b1].
        for (int i = length - 2; i >= 0; i--) {
            frame[start + i + 1] = frame[start + i];
        }
        for (int i = 0; i < length - 1; i++) {
            // Eight fixed bits of the state form one mask byte, and the state steps once for each
            // byte.
            int bits = (k >>> 4 & 1) | (k >>> 8 & 1) << 1 | (k >>> 11 & 1) << 2 | (k >>> 14 & 1) << 3
                | (k >>> 18 & 1) << 4 | (k >>> 21 & 1) << 5 | (k >>> 24 & 1) << 6 | (k >>> 29 & 1) << 7;
            frame[start + i + 1] ^= bits;
            k = next(k);
        }
        // Takes one more step after the block, which is the state the next block starts from.
        return next(k);
    }

    private static int next(int k) {
        // Shifts the state right by one and puts the parity of k & 0x9248144d into the top bit, a
        // linear feedback shift register.
        return (Integer.bitCount(k & 0x9248144d) & 1) << 31 | k >>> 1;
    }

    /** A made-up finger: ridges 9 pixels apart, ringed round the middle and twisted round 40 points. */
    public static byte[] print(int seed, double dx, double dy, double angle, int noise) {
        // seed alone fixes the 40 points, so every call with the same seed draws the same finger;
        // noise seeds only the grain.
        Random random = new Random(seed);
        double[][] points = new double[40][];
        for (int i = 0; i < points.length; i++) {
            // Points fall within x 20 to 364 and y 20 to 270, each with a sign of +1 or -1.
            points[i] = new double[] { 20 + random.nextDouble() * 344, 20 + random.nextDouble() * 250, random.nextBoolean() ? 1 : -1 };
        }
        Random grain = new Random(noise);
        byte[] image = new byte[WIDTH * HEIGHT];
        for (int y = 0, i = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++, i++) {
                // Shifts the pixel by (dx, dy), then turns it by angle radians about the centre
                // (192, 145).
                double cx = x - dx - 192, cy = y - dy - 145;
                double u = Math.cos(angle) * cx + Math.sin(angle) * cy + 192, v = Math.cos(angle) * cy - Math.sin(angle) * cx + 145;
                // The rings advance one full ridge cycle for every 9 pixels of distance from the
                // centre.
                double phase = 2 * Math.PI / 9 * Math.hypot(u - 192, v - 145);
                for (double[] p : points) {
                    // Each point adds its signed angle around it, which bends the rings into a
                    // twist there.
                    phase += p[2] * Math.atan2(v - p[1], u - p[0]);
                }
                // The gray level is 128 + 100 cos(phase) plus Gaussian grain with sigma 20,
                // clamped to 0 to 255.
                image[i] = (byte) Math.max(0, Math.min(255, 128 + 100 * Math.cos(phase) + grain.nextGaussian() * 20));
            }
        }
        return image;
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @RealObject
        private UsbDeviceConnection real;
        /**
         * Set by Request.queue and returned by requestWait.
         */
        private volatile UsbRequest queued;

        private Uru4500Device device() {
            // Reads the connection's private mDevice field by reflection to find this connection's
            // device in bus.
            return bus.get(ReflectionHelpers.<UsbDevice>getField(real, "mDevice").getDeviceName());
        }

        @Implementation
        protected byte[] getRawDescriptors() {
            return device().descriptors;
        }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            // Only request 4 reaches the registers, with value as the register number; any other
            // request returns -1.
            return request == 4 ? device().control(requestType, value, buffer, length) : -1;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            Uru4500Device device = device();
            // Locks on the device, since capture replaces the stream under that same lock during
            // control().
            synchronized (device) {
                int sent = Math.min(length, device.stream.remaining());
                device.stream.get(buffer, 0, sent);
                // With nothing to send, the read times out.
                return sent > 0 ? sent : -1;
            }
        }

        /** The interrupt request gets the next message, two bytes big-endian; null when interrupted. */
        @Implementation
        protected UsbRequest requestWait() {
            try {
                // Waits up to 60 seconds. On timeout the null message fails to unbox in putShort,
                // and that NullPointerException is caught with interruption to return null.
                Short message = device().irq.poll(60, TimeUnit.SECONDS);
                Request.shadow(queued).buffer.putShort(0, message);
                return queued;
            } catch (InterruptedException | NullPointerException e) {
                return null;
            }
        }
    }

    @Implements(UsbRequest.class)
    public static class Request extends ShadowUsbRequest {
        @RealObject
        private UsbRequest real;
        private Connection connection;
        private ByteBuffer buffer;

        static Request shadow(UsbRequest request) {
            return Shadow.extract(request);
        }

        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            // Keeps the connection's shadow so that queue() can tell it which request is waiting.
            this.connection = Shadow.extract(connection);
            return true;
        }

        @Implementation
        protected boolean queue(ByteBuffer buffer, int length) {
            // Stores the driver's buffer for requestWait to fill and registers this request as the
            // one that requestWait returns; initialize must have run first.
            this.buffer = buffer;
            connection.queued = real;
            return true;
        }
    }
}
