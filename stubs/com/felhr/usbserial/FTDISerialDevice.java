// Stand-in for com.felhr.usbserial.FTDISerialDevice (the UsbSerial library, not served by Maven): an FTDI USB serial
// converter on interface 0 (see UsbSerialDevice). FTDI chips begin every IN packet with two modem/line status bytes,
// which are not data and are dropped here.
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.util.Arrays;

public class FTDISerialDevice extends UsbSerialDevice {
    private static final int STATUS_BYTES = 2;

    public FTDISerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection, 0);
    }

    @Override
    protected byte[] payload(byte[] packet) {
        return packet.length <= STATUS_BYTES ? new byte[0] : Arrays.copyOfRange(packet, STATUS_BYTES, packet.length);
    }
}
