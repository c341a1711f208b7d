// Stand-in for com.google.android.things.pio.UartDevice (Android Things, see PeripheralManager): a UART over its device
// file, opened once for reading and writing (one shared file position, so a plain file can stand for the line: bytes
// appended to it are read, bytes written land after them). Line settings are kept. A registered callback is posted to
// its handler whenever bytes wait to be read.
package com.google.android.things.pio;

import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.Semaphore;

public class UartDevice {
    public static final int PARITY_NONE = 0;

    private static final long POLL_MILLIS = 20;

    private final String name;
    private final RandomAccessFile file;
    private int baudrate;
    private int dataSize = 8;
    private int parity = PARITY_NONE;
    private int stopBits = 1;
    private int hardwareFlowControl;
    private volatile Thread watcher;

    UartDevice(String name, File device) throws IOException {
        this.name = name;
        this.file = new RandomAccessFile(device, "rw");
    }

    public void setBaudrate(int baudrate) {
        this.baudrate = baudrate;
    }

    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }

    public void setParity(int parity) {
        this.parity = parity;
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }

    public void setHardwareFlowControl(int hardwareFlowControl) {
        this.hardwareFlowControl = hardwareFlowControl;
    }

    /**
     * Reads the bytes waiting, at most length; 0 when none wait.
     */
    public synchronized int read(byte[] buffer, int length) throws IOException {
        int count = file.read(buffer, 0, Math.min(length, buffer.length));
        return Math.max(count, 0);
    }

    public synchronized int write(byte[] buffer, int length) throws IOException {
        file.write(buffer, 0, length);
        return length;
    }

    private synchronized boolean dataWaiting() throws IOException {
        return file.getChannel().size() > file.getFilePointer();
    }

    public void registerUartDeviceCallback(Handler handler, UartDeviceCallback callback) {
        Thread thread = new Thread(() -> {
            Semaphore handled = new Semaphore(0);
            boolean[] keep = {true};
            try {
                while (watcher == Thread.currentThread() && keep[0]) {
                    if (dataWaiting()) {
                        handler.post(() -> {
                            keep[0] = callback.onUartDeviceDataAvailable(this);
                            handled.release();
                        });
                        handled.acquire();
                    } else {
                        Thread.sleep(POLL_MILLIS);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the device was closed or the watcher stopped
            }
        }, "UartDevice-" + name);
        thread.setDaemon(true);
        watcher = thread;
        thread.start();
    }

    /**
     * Stops the callback watcher and releases the device file.
     */
    public void close() throws IOException {
        watcher = null;
        file.close();
    }

    @Override
    public String toString() {
        return "UartDevice " + name;
    }
}
