// Stand-in for com.felhr.usbserial.CH34xSerialDevice (the UsbSerial library, not served by Maven): a CH340/CH341
// USB serial converter on the given interface, raw data in its bulk packets (see UsbSerialDevice).
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public class CH34xSerialDevice extends UsbSerialDevice {
    public CH34xSerialDevice(UsbDevice device, UsbDeviceConnection connection, int interfaceIndex) {
        super(device, connection, interfaceIndex);
    }
}
