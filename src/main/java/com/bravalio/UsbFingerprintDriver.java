package com.bravalio;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 *
 * Abstract class that defines the common behaviour and shared fields that any UsbFingerprintDriver should implement
 * in order to be able to work with the rest of the library API.
 */
public abstract class UsbFingerprintDriver {

    /**
     * This is set once here; subclasses open their connection through this manager, as
     * Uru4500GfntDriver does in setup.
     */
    protected final UsbManager usbManager;
    protected final UsbFingerprintManager.FingerprintReaderType readerType;
    protected final UsbDevice usbDevice;
    protected final Context context;

    public UsbFingerprintDriver(UsbFingerprintManager.FingerprintReaderType readerType, UsbDevice usbDevice, Context context) {
        this.context = context;
        // The manager is looked up once from the given context. A null context fails at this call
        // with a NullPointerException, before any field but context is set.
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // Move constructor parameters to fields
        this.readerType = readerType;
        // The device is only stored here; its configuration and interfaces are first read when a
        // subclass opens it in setup.
        this.usbDevice = usbDevice;
    }

    /**
     * This returns the device passed to the constructor; the field is final, so it never changes
     * for this instance.
     */
    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public UsbFingerprintManager.FingerprintReaderType getReaderType() {
        return readerType;
    }


    /**
     * This method is in charge of setting-up all resources needed by the driver.
     * Any acquired resources should be released on the teardown method.
     *
     * Any implementation of this method should be assumed that will only be called once in its instance life cycle
     * @throws Exception if there was an error during the setup of the driver, for example a USB Error
     */
    public abstract void setup() throws Exception;


    /**
     * This method is in charge of initiating a fingerprint image scan operation. Any non-recoverable
     * error during this process should be wrapped in this method. From the moment this method gets called
     * until it returns, the fingerprint scanner should be in a state where the scan can take place.
     *
     * Once finger image has been scanned by the scanner hardware, subsequent calls to this method
     * should be blocked until the finger has been removed from the scanning area. The initiated USB
     * communication should be independent of any other scanFingerprint calls until the finger is
     * removed. Once it is, some sort of signaling should be done to unblock any other scanFingerprint calls.
     * This is important to ensure that separate instances of the object will not initiate any communication
     * to the USB device.
     *
     * Every call to scanFingerprint should be mapped to a FingerprintScanResult object
     *
     * @return A FingerprintScanResult object with the fingerprint image scanned with the hardware
     * @throws Exception If there was an error during the scan process
     */
    public abstract UsbFingerprintManager.FingerprintScanResult scanFingerprint() throws Exception;


    /**
     * This method defines all the operations needed to release all resources under the driver that needed
     * to be acquired on the scanFingerprint calls. This method will only be called once on its
     * instance life cycle. After it has been called, the object should not be used anymore.
     *
     * @throws Exception if there was an error during the teardown of the driver, for example a USB Error
     */
    public abstract void teardown() throws Exception;
}
