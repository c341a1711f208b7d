// Stand-in for com.felhr.usbserial.UsbSerialInterface (the UsbSerial library, not served by Maven):
// the line constants and callbacks UsbRelayManager uses.
package com.felhr.usbserial;

public interface UsbSerialInterface {
    int DATA_BITS_8 = 8;
    int STOP_BITS_1 = 1;

    boolean open();

    void write(byte[] data);

    void read(UsbReadCallback callback);

    void close();

    void setBaudRate(int baudRate);

    void setDataBits(int dataBits);

    void setStopBits(int stopBits);

    void setParity(int parity);

    void getCTS(UsbCTSCallback callback);

    void getDSR(UsbDSRCallback callback);

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }

    interface UsbCTSCallback {
        void onCTSChanged(boolean state);
    }

    interface UsbDSRCallback {
        void onDSRChanged(boolean state);
    }
}
