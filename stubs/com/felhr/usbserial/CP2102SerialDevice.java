// Stand-in for com.felhr.usbserial.CP2102SerialDevice (the UsbSerial library, not served by Maven): a Silicon Labs
// CP210x USB serial converter on interface 0, raw data in its bulk packets (see UsbSerialDevice).
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public class CP2102SerialDevice extends UsbSerialDevice {
    public CP2102SerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection, 0);
    }
}
