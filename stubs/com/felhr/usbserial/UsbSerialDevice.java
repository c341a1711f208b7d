// Stand-in for com.felhr.usbserial.UsbSerialDevice (the UsbSerial library, not served by Maven): a USB serial
// converter over Android's USB host API. open() claims the interface and finds its bulk endpoints; read() starts a
// thread that reads the IN endpoint with UsbRequest.queue/requestWait, one max-size packet per request, and hands each
// packet's data to the callback; write() is a bulk transfer out. Line settings are kept, not sent to the chip.
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;

public abstract class UsbSerialDevice implements UsbSerialInterface {
    private static final int WRITE_TIMEOUT = 5000;

    protected final UsbDevice device;
    protected final UsbDeviceConnection connection;
    private final int interfaceIndex;

    private UsbInterface usbInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private volatile UsbRequest request;
    private volatile boolean opened;

    protected int baudRate = 9600;
    protected int dataBits = DATA_BITS_8;
    protected int stopBits = STOP_BITS_1;
    protected int parity = 0;
    protected UsbCTSCallback ctsCallback;
    protected UsbDSRCallback dsrCallback;

    protected UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection, int interfaceIndex) {
        this.device = device;
        this.connection = connection;
        this.interfaceIndex = interfaceIndex;
    }

    @Override
    public boolean open() {
        if (connection == null || interfaceIndex < 0 || interfaceIndex >= device.getInterfaceCount()) {
            return false;
        }
        usbInterface = device.getInterface(interfaceIndex);
        if (!connection.claimInterface(usbInterface, true)) {
            return false;
        }
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    inEndpoint = endpoint;
                } else {
                    outEndpoint = endpoint;
                }
            }
        }
        opened = inEndpoint != null && outEndpoint != null;
        return opened;
    }

    @Override
    public void write(byte[] data) {
        if (opened && data != null) {
            connection.bulkTransfer(outEndpoint, data, data.length, WRITE_TIMEOUT);
        }
    }

    @Override
    public void read(UsbReadCallback callback) {
        if (!opened || request != null) {
            return;
        }
        UsbRequest usbRequest = new UsbRequest();
        if (!usbRequest.initialize(connection, inEndpoint)) {
            return;
        }
        request = usbRequest;
        Thread reader = new Thread(() -> readLoop(usbRequest, callback), getClass().getSimpleName() + "-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void readLoop(UsbRequest usbRequest, UsbReadCallback callback) {
        ByteBuffer buffer = ByteBuffer.allocate(inEndpoint.getMaxPacketSize());
        while (opened && request == usbRequest) {
            try {
                buffer.clear();
                if (!usbRequest.queue(buffer) || connection.requestWait() != usbRequest || !opened) {
                    break;
                }
            } catch (RuntimeException e) {
                // the request was closed under the waiting thread
                break;
            }
            byte[] data = payload(Arrays.copyOf(buffer.array(), buffer.position()));
            if (data.length > 0 && callback != null) {
                callback.onReceivedData(data);
            }
        }
    }

    /**
     * The data of one packet read from the IN endpoint; chips that prefix packets with status bytes strip them.
     */
    protected byte[] payload(byte[] packet) {
        return packet;
    }

    @Override
    public void close() {
        opened = false;
        UsbRequest usbRequest = request;
        request = null;
        if (usbRequest != null) {
            usbRequest.close();
        }
        if (usbInterface != null) {
            connection.releaseInterface(usbInterface);
        }
        connection.close();
    }

    @Override
    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    @Override
    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    @Override
    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }

    @Override
    public void setParity(int parity) {
        this.parity = parity;
    }

    @Override
    public void getCTS(UsbCTSCallback callback) {
        this.ctsCallback = callback;
    }

    @Override
    public void getDSR(UsbDSRCallback callback) {
        this.dsrCallback = callback;
    }
}
