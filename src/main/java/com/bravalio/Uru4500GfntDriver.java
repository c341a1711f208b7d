package com.bravalio;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * UsbFingerprintDriver implementation for the DigitalPersona U.are.U 4500 GFNT
 * USB Fingerprint Reader.
 */

public class Uru4500GfntDriver extends UsbFingerprintDriver {

    //*****************************************************************************
    //*****                           CONSTANTS                               *****
    //*****************************************************************************

    private final static int CONTROL_TRANSFER_REQUEST_TYPE_IN = UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR;
    /**
     * Vendor control requests addressed to the device: 0xC0 reads from the device and 0x40 writes
     * to it.
     */
    private final static int CONTROL_TRANSFER_REQUEST_TYPE_OUT = UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR;
    private static final int CONTROL_TRANSFER_REQUEST_ID = 0x04;
    private static final int CONTROL_TRANSFER_TIMEOUT = 5000;
    private static final int USB_BUFFER_SIZE = 0x4000;
    private static final int LIBUSB_REQUEST_TYPE_VENDOR = (0x02 << 5);
    private static final int LIBUSB_ENDPOINT_IN = 0x80;
    private static final int LIBUSB_ENDPOINT_OUT = 0x00;

    // Power
    private static final byte B_HIGH_POWER = (byte)0x80;
    private static final byte B_POWER_ON_SWITCH = (byte)0x07;

    // Mode
    private static final byte MODE_AWAIT_FINGER_ON = (byte)0x10;
    private static final byte MODE_CAPTURE = (byte)0x20;
    private static final byte MODE_AWAIT_FINGER_OFF = (byte)0x12;
    private static final byte MODE_SCANNER_OFF = (byte)0x70;

    // Register
    private static final int REGISTER_HARDWARE_STATUS = 0x07;
    private static final int REGISTER_MODE = 0x4e;
    private static final int REGISTER_SCRAMBLE_DATA_INDEX = 0x33;
    private static final int REGISTER_SCRAMBLE_DATA_KEY = 0x34;

    // Other
    private static final int IMAGE_WIDTH = 384;
    private static final int IMAGE_HEIGHT = 290;
    /**
     * With a width of 384, this is the 64-byte header parsed by UruImage.from plus 110976 bytes,
     * which is 289 lines of 384.
     */
    private static final int URU_IMAGE_DATA_SIZE = 111040;


    //*****************************************************************************
    //*****                           FIELDS                                  *****
    //*****************************************************************************

    private UsbDeviceConnection usbConnection;
    private final Semaphore scanFingerSemaphore = new Semaphore(0);
    private ThreadPoolExecutor workerThreadPool;


    //*****************************************************************************
    //*****                        IMPLEMENTATION                             *****
    //*****************************************************************************

    //
    // Contructors
    //

    public Uru4500GfntDriver(UsbFingerprintManager.FingerprintReaderType readerType, UsbDevice usbDevice, Context context) {
        super(readerType, usbDevice, context);
    }


    //
    // Setup methods
    //

    @Override
    public void setup() throws Exception {
        usbConnection = this.usbManager.openDevice(usbDevice);
        UsbConfiguration usbConfiguration = usbDevice.getConfiguration(0);
        usbConnection.setConfiguration(usbConfiguration);

        UsbInterface usbInterface = usbDevice.getInterface(0);
        usbConnection.claimInterface(usbInterface, true);

        // The reader is power-cycled: switched off, confirmed off, then switched on and confirmed
        // on. Any failed check throws before the worker pool exists or the first permit is
        // released, so no scan can start.
        checkDevicePowerStatus();
        setupWorkerThreadPool();

        // Initialize scan finger handling by releasing the finger acquired lock for the first time
        scanFingerSemaphore.release();
    }

    private void checkDevicePowerStatus() throws Exception {
        // Read the current state of the device
        Uru4500GfntDriver.DevicePoweredOnStatus devicePoweredOnStatus = readDevicePoweredOnStatus();

        // Check if the device is powered on, if it is, power it off
        if(devicePoweredOnStatus.isDevicePoweredOn()) {
            Log.d("UsbFingerprintManager", "Device is powered ON. Powering OFF");

            powerOffUsbDevice(devicePoweredOnStatus.getPowerIndicatorByte());
        }
        // This re-read happens even when no power-off was written, so the power-on below starts
        // from the current register value.
        devicePoweredOnStatus = readDevicePoweredOnStatus();
        if(devicePoweredOnStatus.isDevicePoweredOn()) {
            throw new Exception("Failed to power OFF USB device");
        }

        // Power on the device
        powerOnUsbDevice(devicePoweredOnStatus.getPowerIndicatorByte());
        devicePoweredOnStatus = readDevicePoweredOnStatus();
        if(!devicePoweredOnStatus.isDevicePoweredOn()) {
            throw new Exception("Failed to power ON USB device");
        }
    }

    private DevicePoweredOnStatus readDevicePoweredOnStatus() throws Exception {
        byte powerResponse[] = readFromRegister(REGISTER_HARDWARE_STATUS, 1);
        byte powerIndicatorByte = powerResponse[0];

        // Bit 0x80 set in the hardware status register counts as off, and clear counts as on. For
        // example, 0x87 reads as off and 0x07 as on.
        boolean isPoweredOn = (powerIndicatorByte & B_HIGH_POWER) == 0;

        return new DevicePoweredOnStatus(isPoweredOn, powerIndicatorByte);
    }

    private void powerOnUsbDevice(byte currentPowerByte) throws Exception {
        // Only the low three bits are kept, so 0x80 and bits 3 to 6 are cleared: 0x87 becomes
        // 0x07.
        byte disableHighPower = (byte) (currentPowerByte & B_POWER_ON_SWITCH);
        writeToRegister(REGISTER_HARDWARE_STATUS, new byte[] { disableHighPower });
    }

    private void powerOffUsbDevice(byte currentPowerByte) throws Exception {
        // This sets 0x80 and keeps every other bit: 0x07 becomes 0x87.
        byte enableHighPower = (byte)(currentPowerByte | B_HIGH_POWER);
        writeToRegister(REGISTER_HARDWARE_STATUS, new byte[] { enableHighPower });
    }

    private void setupWorkerThreadPool() {
        // Setup a worker thread pool to handle the task of releasing the ScanFingerLock
        // for now we only need to handle one task at a time, so we use a 1 thread pool
        LinkedBlockingQueue<Runnable> workerThreadQueue = new LinkedBlockingQueue<>(1);
        // One thread plus a queue of one means at most one release task runs and one waits. A
        // further execute while both are taken is rejected by the default handler with
        // RejectedExecutionException.
        workerThreadPool = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, workerThreadQueue);
        // The idle worker ends after 10 seconds, so no thread lingers between scans.
        workerThreadPool.allowCoreThreadTimeOut(true);
    }


    //
    // Scan fingerprint methods
    //

    @Override
    public UsbFingerprintManager.FingerprintScanResult scanFingerprint() throws Exception {
        try {
            // Lock the ScanFinger until the current finger is released from the scanner
            debugLog("Waiting for ScanFingerSemaphore");
            // The semaphore starts at 0, so this blocks until setup or the previous scan's release
            // task hands out a permit.
            scanFingerSemaphore.acquire();
            // Any extra permits are dropped, so each release lets exactly one scan through.
            scanFingerSemaphore.drainPermits();
            debugLog("Acquired ScanFingerSemaphore");

            // Enable the await finger mode to detect when user places a finger on the scanner
            enableAwaitFingerMode();
            debugLog("enabled await finger mode");

            // Wait for the IRQ_FINGER_ON IRQ code
            IrqAwaitTask fingerDetectedTask = new IrqAwaitTask(usbDevice, usbConnection, IrqResponseType.IRQ_DATA_FINGER_ON);
            // This blocks with no timeout until the interrupt endpoint reports finger-on. An
            // unrecognised code or IRQ_DATA_DEATH throws, and the finally block still submits the
            // release task.
            fingerDetectedTask.waitForIrqCode();

            // Capture the fingerprint image
            return captureFinger();
        }finally {
            // Release the ScanFinger lock after all operations are done
            releaseScanFingerLock();
        }
    }

    private void enableAwaitFingerMode() throws Exception {
        writeToRegister(REGISTER_MODE, new byte[] { MODE_AWAIT_FINGER_ON });
    }

    private UsbFingerprintManager.FingerprintScanResult captureFinger() throws Exception {
        debugLog("captureFinger called");
        // Enable the capture mode
        enableCaptureMode();
        debugLog("capture mode enabled");

        // Read the image from USB
        UruImage uruImage = captureUruImage();
        debugLog("uru image captured");
        // The key can only be fetched after the image is read, because the exchange sends the
        // image's keyNumber.
        int encryptionKey = getEncryptionKey(uruImage);
        // Decrypt the image data
        uruImage.decode(encryptionKey);
        // Inversion runs after decoding, since decoding works on the raw bytes.
        uruImage.invert();

        // Disable await finger mode after successful capture
        disableAwaitFingerMode();
        debugLog("await finger mode disabled");

        // Generate the fingerprint scan result with the raw image data
        UsbFingerprintManager.FingerprintScanResult fingerprintScanResult = new UsbFingerprintManager.FingerprintScanResult();
        fingerprintScanResult.setImageWidth(IMAGE_WIDTH);
        fingerprintScanResult.setImageHeight(IMAGE_HEIGHT);
        fingerprintScanResult.setImageData(uruImage.getImageData());

        return fingerprintScanResult;
    }

    private void enableCaptureMode() throws Exception {
        writeToRegister(REGISTER_MODE, new byte[] { MODE_CAPTURE });
    }

    private UruImage captureUruImage() throws Exception {
        byte[] usbBuffer = new byte[USB_BUFFER_SIZE];
        ByteBuffer dataBuffer = ByteBuffer.allocate(URU_IMAGE_DATA_SIZE);

        UsbInterface usbInterface = usbDevice.getInterface(0);
        UsbEndpoint dataEndpoint = usbInterface.getEndpoint(1);

        // Read bytes from the data endpoint until we get all URU_IMAGE_DATA_SIZE bytes
        while (dataBuffer.position() < URU_IMAGE_DATA_SIZE) {
            int receivedBytes = usbConnection.bulkTransfer(dataEndpoint, usbBuffer, USB_BUFFER_SIZE, CONTROL_TRANSFER_TIMEOUT);
            if(receivedBytes > 0) {
                // A chunk that would overflow the buffer discards everything gathered so far, so
                // the image is always assembled from one uninterrupted run of reads.
                if (dataBuffer.position() + receivedBytes > dataBuffer.capacity()) {
                    // There is not enough capacity in our buffer to handle this read,
                    // so the data buffer is reset and the reading starts over
                    ((Buffer) dataBuffer).clear();
                }else{
                    // Put the usbBuffer in the dataBuffer
                    dataBuffer.put(usbBuffer, 0, receivedBytes);
                }
            } else if (receivedBytes < 0) {
                throw new Exception("Bulk transfer returned error code: " + receivedBytes);
            }
        }

        ((Buffer) dataBuffer).flip();

        // After flip, the limit equals the bytes read, so parsing starts at the header.
        return UruImage.from(dataBuffer);
    }

    private int getEncryptionKey(UruImage image) throws Exception {
        SecureRandom random = new SecureRandom();
        // The seed is in 0..1023 and is XORed back out of the device reply. For example, with seed
        // 5 and reply 0x12345678, the key is 0x1234567D.
        int scrambleSeed = random.nextInt(1024);
        byte[] scrambleSeedData = createScrambleDataSeed(image.keyNumber, scrambleSeed);

        writeToRegister(REGISTER_SCRAMBLE_DATA_INDEX, scrambleSeedData);

        int scrambledData = getScrambleDataKey();

        return scrambleSeed ^ scrambledData;
    }

    private byte[] createScrambleDataSeed(byte keyNumber, int seed) {
        // Five bytes: the key number, then the seed as a little-endian int. For example, seed 300
        // (0x12C) gives key number, 0x2C, 0x01, 0x00, 0x00.
        ByteBuffer keyDataBuffer = ByteBuffer.allocate(5);
        keyDataBuffer.order(ByteOrder.LITTLE_ENDIAN);
        keyDataBuffer.put(keyNumber);
        keyDataBuffer.putInt(seed);
        return keyDataBuffer.array();
    }

    private int getScrambleDataKey() throws Exception {
        byte scrambleDataKey[] = readFromRegister(REGISTER_SCRAMBLE_DATA_KEY, 4);
        // The four register bytes are read little-endian, matching the order the seed was written
        // in.
        return ByteBuffer.wrap(scrambleDataKey).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private void releaseScanFingerLock() {
        // Finger lock cannot be released on this thread, because we need to
        // asynchronously await the response from the IRQ endpoint of the USB device
        // indicating that the finger was removed from the reader.
        // If we would wait for the IRQ code in this thread, we would increase the time
        // of the method as the user could take some time to remove the finger and would have
        // blocked this thread.

        if(workerThreadPool != null && !workerThreadPool.isTerminated()) {
            // With no pool, nothing releases a permit again, so later scanFingerprint calls stay
            // blocked in acquire.
            debugLog("Submiting ScanFingerRelease to threadPool");
            workerThreadPool.execute(new ScanFingerReleaseTask());
        }
    }


    //
    // Teardown methods
    //

    @Override
    public void teardown() throws Exception {
        // Drain any available permits so no further scan can acquire the lock
        scanFingerSemaphore.drainPermits();

        // The pool goes first and the USB connection last, because the two mode writes need the
        // connection still open.
        disposeWorkerThreadPool();
        try {
            disableAwaitFingerMode();
            turnScannerOff();
        } finally {
            closeUsbDevice();
        }
    }

    private void disposeWorkerThreadPool() {
        if(workerThreadPool != null) {
            // This interrupts the running release task, whose finally block still releases a
            // permit.
            workerThreadPool.shutdownNow();
        }
        workerThreadPool = null;
    }

    private void disableAwaitFingerMode() throws Exception {
        writeToRegister(REGISTER_MODE, new byte[] { MODE_AWAIT_FINGER_OFF });
    }

    private void turnScannerOff() throws Exception {
        writeToRegister(REGISTER_MODE, new byte[] { MODE_SCANNER_OFF });
    }

    private void closeUsbDevice() {
        // Release the interface
        UsbInterface usbInterface = usbDevice.getInterface(0);
        usbConnection.releaseInterface(usbInterface);

        // Close the usb connection
        usbConnection.close();
        usbConnection = null;
    }

    //
    // Private methods
    //

    /**
     * Reads data from a register of the Fingerprint Reader through the control endpoint.
     * @param register Register to read from, sent as the value of the control transfer
     * @param length Length of the operation
     * @throws Exception If the control transfer returns a negative result code or if the expected amount of bytes isn't received
     */
    private byte[] readFromRegister(int register, int length) throws Exception {
        byte[] returnData = new byte[length];
        // A short read throws, so callers may index every byte of the returned array.
        int result = usbConnection.controlTransfer(
                CONTROL_TRANSFER_REQUEST_TYPE_IN, // requestType
                CONTROL_TRANSFER_REQUEST_ID, // request
                register, // value (register)
                0, // index
                returnData, // buffer
                length, // length
                CONTROL_TRANSFER_TIMEOUT); // timeout ms
        if (result < 0) {
            throw new Exception("Control transfer returned error code: " + result);
        } else if(result < length) {
            throw new Exception("Unexpected return data length. Expected " + length + " but got " + result);
        }
        return returnData;
    }

    /**
     * Writes data to a register of the Fingerprint Reader through the control endpoint.
     * @param register Register to write to, sent as the value of the control transfer
     * @param data The data to be written to the control endpoint
     * @return Amount of bytes written
     * @throws Exception If the control transfer returns a negative result code or if the expected amount of bytes isn't written
     */
    private int writeToRegister(int register, byte [] data) throws Exception {
        // The timeout is 0 here, whereas reads use CONTROL_TRANSFER_TIMEOUT.
        int result = usbConnection.controlTransfer(
                CONTROL_TRANSFER_REQUEST_TYPE_OUT, // requestType
                CONTROL_TRANSFER_REQUEST_ID, // request
                register, // value (register)
                0, // index
                data, // buffer
                data.length, // length
                0); // timeout ms
        if (result < 0) {
            throw new Exception("Control transfer returned error code: " + result);
        } else if(result < data.length) {
            throw new Exception("Unexpected return data length. Expected " + data.length + " but got " + result);
        }
        return result;
    }

    private void debugLog(String message) {
        Log.d("UsbFingerprintManager", "Uru4500GfntDriver: " + message);
    }


    //
    // Helper classes
    //

    /**
     * Holds the current state of the powered on status and the reading byte for the device.
     */
    private static class DevicePoweredOnStatus {
        private final boolean devicePoweredOn;
        private final byte powerIndicatorByte;

        public DevicePoweredOnStatus(boolean devicePoweredOn, byte powerIndicatorByte) {
            this.devicePoweredOn = devicePoweredOn;
            this.powerIndicatorByte = powerIndicatorByte;
        }

        public boolean isDevicePoweredOn() {
            return devicePoweredOn;
        }

        public byte getPowerIndicatorByte() {
            return powerIndicatorByte;
        }
    }

    /**
     * Header layout, little-endian: 2+2+2+1+9+30+18 = 64 bytes, followed by numLines * width image
     * bytes.
     */
    private static class UruImage {
        private static final boolean PRINT_DEBUG_LOGS = false;

        private short unknown00;
        public short width;
        public short numLines;
        public byte keyNumber;
        private byte unknown07[] = new byte[9];
        public byte flagsNumLines[] = new byte[30];
        private byte unknown2E[] = new byte[18];
        public byte imageData[];

        public byte[] getImageData() {
            return imageData;
        }

        public void decode(int encryptionKey) throws Exception {
            debugLog("decode called");

            int key = encryptionKey;
            int block = 0;

            final byte BLOCK_FLAG_NOT_PRESENT = (byte)0x01;
            final byte BLOCK_FLAG_ENCRYPTED = (byte)0x02;
            final byte BLOCK_FLAG_NO_KEY_UPDATE = (byte)0x04;

            // Decode block by block
            for (int i = 0; i < 30 && block < numLines; i += 2) {
                byte blockFlag = flagsNumLines[i];
                // This local shadows the field. The byte is read unsigned, so a block may have up
                // to 255 lines.
                int numLines = flagsNumLines[i + 1] & 0xFF;

                debugLog("Decoding block " + Integer.toString(i) + " of " + Integer.toString(numLines) + " lines with flag " + Integer.toString(blockFlag));

                // With both flag bits set, or only NO_KEY_UPDATE, the block is left as it is and
                // the key does not advance.
                switch (blockFlag & (BLOCK_FLAG_ENCRYPTED | BLOCK_FLAG_NO_KEY_UPDATE)) {
                    case 0:
                        // no encryption, update key
                        debugLog("Update key");
                        // An unencrypted block still advances the key once per byte, keeping it in
                        // step for later blocks. Example: 2 lines of 384 give 768 steps.
                        for (int j = 0; j < numLines * width; ++j)
                            key = updateKey(key);
                        break;
                    case BLOCK_FLAG_ENCRYPTED:
                        // encrypted
                        debugLog("Block encrypted");
                        int blockStart = block * width;
                        int blockLength = numLines * width;
                        // decodeBlock touches bytes up to start + length - 1, or byte start when
                        // length is 0, hence max(length, 1).
                        if (blockStart < 0 || blockLength < 0 || blockStart + Math.max(blockLength, 1) > imageData.length) {
                            throw new Exception("Image block out of range: start " + blockStart + ", length " + blockLength);
                        }
                        key = decodeBlock(key, blockStart, blockLength);
                        break;
                    default:
                        debugLog("Default");
                        break;
                }
                // Blocks flagged NOT_PRESENT still move through the flag table but occupy no image
                // lines.
                if ((blockFlag & BLOCK_FLAG_NOT_PRESENT) == 0)
                    block += numLines;
            }
        }

        /**
         * Each output byte is the next input byte XOR a keystream byte, so the block moves one
         * byte toward its start and its last byte is zeroed. The key advances max(length, 1)
         * times.
         */
        private int decodeBlock(int key, int startingByte, int length) {
            int i = 0;
            while (i < length - 1) {
                // The keystream byte gathers eight fixed key bits, bit 4 into bit 0 through bit 29
                // into bit 7.
                int keystream =
                        ((key >>> 4 ) & 1) << 0 |
                                ((key >>> 8 ) & 1) << 1 |
                                ((key >>> 11) & 1) << 2 |
                                ((key >>> 14) & 1) << 3 |
                                ((key >>> 18) & 1) << 4 |
                                ((key >>> 21) & 1) << 5 |
                                ((key >>> 24) & 1) << 6 |
                                ((key >>> 29) & 1) << 7;
                key = updateKey(key);
                this.imageData[startingByte + i] = (byte)(this.imageData[startingByte + i + 1] ^ keystream);
                i++;
            }

            debugLog("startingByte + i:" + String.valueOf(startingByte+i));
            debugLog("Length of image.data:" + String.valueOf(this.imageData.length));

            this.imageData[startingByte + i] = (byte)0;

            return updateKey(key);
        }

        /**
         * One shift-register step: the new top bit is the parity of the key bits selected by the
         * mask, and the rest is key >>> 1.
         */
        private int updateKey(int key)
        {
            int v;
            v = key & 0x9248144d;
            // After the five folds, bit 31 holds the XOR of all 32 bits of v.
            v ^= v << 16;
            v ^= v <<  8;
            v ^= v <<  4;
            v ^= v <<  2;
            v ^= v <<  1;
            v &= 0x80000000;
            return v | (key >>> 1);
        }

        public void invert() {
            for(int i = 0; i < width * numLines; i ++) {
                // For a byte, -1 - x equals ~x: 0 becomes 0xFF and 0x7F becomes 0x80. The spare
                // last line is left untouched.
                imageData[i] = (byte) (-1 - imageData[i]);
            }
        }

        public static UruImage from(ByteBuffer buffer) throws Exception {
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            UruImage image = new UruImage();
            image.unknown00 = buffer.getShort();
            debugLog("unknown_00: " + String.valueOf(image.unknown00));
            image.width = buffer.getShort();
            debugLog("width: " + String.valueOf(image.width));
            image.numLines = buffer.getShort();
            debugLog("numLines: " + String.valueOf(image.numLines));
            image.keyNumber = buffer.get();
            debugLog("key_number: " + String.valueOf(image.keyNumber));

            buffer.get(image.unknown07, 0, 9);
            buffer.get(image.flagsNumLines, 0, 30);
            buffer.get(image.unknown2E, 0, 18);

            // width and numLines are shorts, so their product always fits in an int.
            if (image.width < 0 || image.numLines < 0 || image.numLines * image.width > buffer.remaining()) {
                throw new Exception("Invalid image dimensions: width " + image.width + ", lines " + image.numLines);
            }

            // One line more than numLines is allocated and stays zero. For example, 289 lines of
            // 384 give 290 * 384 = IMAGE_WIDTH * IMAGE_HEIGHT.
            int imageDataSize = (image.numLines + 1) * image.width;
            image.imageData = new byte[imageDataSize];
            buffer.get(image.imageData, 0, image.numLines * image.width);
            debugLog("image data ommited out for brevity");

            return image;
        }

        private static void debugLog(String message) {
            if(PRINT_DEBUG_LOGS) {
                Log.d("UsbFingerprintManager", "UruImage: " + message);
            }
        }
    }

    private enum IrqResponseType {
        IRQ_DATA_SCAN_PWR_ON {
            @Override
            public short getCode() {
                return 0x56AA;
            }
        },
        IRQ_DATA_FINGER_ON {
            @Override
            public short getCode() {
                return 0x0101;
            }
        },
        IRQ_DATA_FINGER_OFF {
            @Override
            public short getCode() {
                return 0x0200;
            }
        },
        IRQ_DATA_DEATH {
            @Override
            public short getCode() {
                return 0x0800;
            }
        };

        public abstract short getCode();

        /**
         * This returns null for any code outside the enum, and callers treat null as unrecognised.
         */
        public static IrqResponseType recognize(short code) {
            for (IrqResponseType responseType : IrqResponseType.values()) {
                if (responseType.getCode() == code) {
                    return responseType;
                }
            }
            return null;
        }
    }

    /**
     * This waits on interrupt endpoint 0 until one given code arrives. The image itself comes from
     * bulk endpoint 1.
     */
    private class IrqAwaitTask {
        private static final int IRQ_LENGTH = 64;

        private final ByteBuffer irqBuffer = ByteBuffer.allocate(IRQ_LENGTH);
        private final UsbDevice usbDevice;
        private final UsbDeviceConnection usbConnection;
        private final IrqResponseType codeToAwait;
        private UsbRequest irqUsbRequest = null;

        public IrqAwaitTask(UsbDevice device, UsbDeviceConnection connection, IrqResponseType irqCode) {
            this.usbDevice = device;
            this.usbConnection = connection;
            this.codeToAwait = irqCode;
        }

        /**
         * The request is closed even when the wait throws.
         */
        public void waitForIrqCode() throws Exception {
            try {
                setupUsbRequest();
                executeIrqReaderLoop();
            }finally {
                disposeUsbRequest();
            }
        }

        private void setupUsbRequest() {
            UsbInterface usbInterface = usbDevice.getInterface(0);
            UsbEndpoint irqEndpoint = usbInterface.getEndpoint(0);

            // Setup the usb request to read from the IRQ endpoint and sync with the usb connection
            irqUsbRequest = new UsbRequest();
            irqUsbRequest.initialize(usbConnection, irqEndpoint);
        }

        private void executeIrqReaderLoop() throws Exception {
            IrqResponseType response;
            do {
                // Read the response
                response = readFromIrqEndpoint();
                if (response != codeToAwait) {
                    // If the IRQ code read is different from the one set to be awaited, issue other IRQ read request
                    debugLog("Read IRQ code different from requested one, issuing another IRQ read");
                    // Other codes, and reads that returned null, are retried after 100 ms with no
                    // overall limit.
                    Thread.sleep(100);
                }
            } while (response != codeToAwait);

            debugLog("Requested IRQ code has been read");
        }

        /**
         * Request to read from the IRQ endpoint. The read response will be written to the irqBuffer
         * @throws Exception If received an unrecognized IRQ response or if the UsbRequest returned a null result
         */
        private IrqResponseType readFromIrqEndpoint() throws Exception {
            debugLog("read from IRQ endpoint");
            if (irqUsbRequest.queue(irqBuffer, IRQ_LENGTH)) {
                // Wait for request to complete
                debugLog("got something in IRQ endpoint queue, waiting for request");
                // requestWait returns whichever request on this connection completes first. A
                // different one leads to a null return and another read.
                UsbRequest response = usbConnection.requestWait();
                if (response == null) {
                    throw new Exception("Null response for IRQ request");
                } else if (response.equals(irqUsbRequest)) {
                    debugLog("done waiting for IRQ request, gonna process it");
                    // Request been completed
                    short code = irqBuffer.getShort(0);
                    IrqResponseType irqResponseType = IrqResponseType.recognize(code);
                    if (irqResponseType == null) {
                        // Unrecognized IRQ response
                        throw new Exception("Unrecognized IRQ response: " + code);
                    }else if (IrqResponseType.IRQ_DATA_DEATH == irqResponseType){
                        throw new Exception("IRQ data death");
                    } else {
                        return irqResponseType;
                    }
                } else {
                    debugLog("FATAL ERROR THIS SHOULD NEVER BE CALLED");
                }
            } else {
                debugLog("nothing in IRQ endpoint queue");
            }
            return null;
        }

        private void disposeUsbRequest() {
            if(irqUsbRequest != null) {
                irqUsbRequest.close();
                irqUsbRequest = null;
            }
        }
    }

    /**
     * This runs on the worker thread after each scan and holds back the next scan until finger-off
     * is seen.
     */
    private class ScanFingerReleaseTask implements Runnable {
        @Override
        public void run() {
            try{
                // Wait for the FINGER_OFF IRQ code to be triggered
                debugLog("Waiting for IRQ FINGER OFF");
                IrqAwaitTask fingerNotPressedTask = new IrqAwaitTask(Uru4500GfntDriver.this.usbDevice, Uru4500GfntDriver.this.usbConnection, IrqResponseType.IRQ_DATA_FINGER_OFF);
                fingerNotPressedTask.waitForIrqCode();
                debugLog("Received IRQ FINGER OFF");
            }catch (Exception e) {
                Log.e("UsbFingerprintManager", "Error while awaiting IRQ FINGER OFF", e);
            }finally {
                // The permit is released even after a failed wait, so a USB error does not block
                // later scans forever.
                debugLog("Releasing scan finger lock");
                // Release the ScanFinger lock so the next scanFingerprint request isn't blocked
                scanFingerSemaphore.release();
            }
        }
    }
}
