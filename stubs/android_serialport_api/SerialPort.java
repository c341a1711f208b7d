// Stand-in for android_serialport_api.SerialPort (a JNI serial-port library, not served by Maven): the port is its
// device file, opened once for reading and writing so both streams share one file position, as a terminal device
// has none. Reading waits for more bytes at the end of the file instead of ending, as a serial line never ends, so a
// plain file can stand for the line: bytes appended to it arrive, bytes written land after those read. A device file
// that does not exist fails to open, as the real open does, and nothing is created.
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class SerialPort {
    private static final long POLL_MILLIS = 20;

    private RandomAccessFile file;
    private InputStream inputStream;
    private OutputStream outputStream;
    private int baudRate;
    private int flags;
    private int mode;

    /**
     * Opens the device file; baudRate and the two further line options are kept, a device file takes no settings.
     */
    public void OpenDevice(File device, int baudRate, int flags, int mode) throws IOException {
        close();
        if (!device.exists()) {
            throw new FileNotFoundException(device + " (No such file or directory)");
        }
        this.file = new RandomAccessFile(device, "rw");
        this.baudRate = baudRate;
        this.flags = flags;
        this.mode = mode;
        FileInputStream in = new FileInputStream(file.getFD());
        this.inputStream = new InputStream() {
            private volatile boolean closed;

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                while (true) {
                    if (closed) {
                        throw new IOException("Serial port closed");
                    }
                    int count = in.read(b, off, len);
                    if (count > 0 || len == 0) {
                        return count;
                    }
                    try {
                        Thread.sleep(POLL_MILLIS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Interrupted while waiting for serial data", e);
                    }
                }
            }

            @Override
            public void close() throws IOException {
                closed = true;
                in.close();
            }
        };
        this.outputStream = new FileOutputStream(file.getFD());
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void close() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException ignored) {
                // already closed through a stream
            }
            file = null;
        }
    }
}
