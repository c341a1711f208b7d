/*
 * Stand-in for a reader of the reader SDK (U.are.U): a device listed by ReaderCollection and opened
 * through DPFPDDUsbHost. It has no sensor of its own: Capture returns the images put in front of it
 * as 8-bit binary PGM files in the folder named by the system property "uareu.reader.images", oldest
 * name first, each taken (deleted) once captured. Images are 500 dpi.
 */
package com.digitalpersona.uareu;

import android.content.Context;

import com.digitalpersona.uareu.dpfpddusbhost.DPFPDDUsbException;
import com.digitalpersona.uareu.dpfpddusbhost.DPFPDDUsbHandle;
import com.digitalpersona.uareu.dpfpddusbhost.DPFPDDUsbHost;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Open ignores the priority and treats every open as exclusive, refusing a device file that any
 * Reader holds open. Capture accepts only 500 dpi and ignores its format and processing arguments.
 * Capture checks the folder every 50 ms, or sooner after a notifyAll, until it gets an image.
 * CancelCapture, Close or the deadline end the wait instead with a null image.
 */
public class Reader {

    private static final int RESOLUTION = 500;
    private static final long POLL_MILLIS = 50;
    /** Device files open through any Reader, so an exclusive open is refused while one is open. */
    private static final Set<String> openDevices = new HashSet<>();

    public enum Priority { EXCLUSIVE }

    public enum ReaderStatus { READY, BUSY }

    public enum ImageProcessing { IMG_PROC_DEFAULT }

    public static class Id {
        public int vendor_id;
        public int product_id;
    }

    public static class Description {
        public Id id = new Id();
    }

    public static class Capabilities {
        public int[] resolutions = { RESOLUTION };
    }

    public static class Status {
        public ReaderStatus status;
    }

    /** image is null when the capture was cancelled or timed out. */
    public static class CaptureResult {
        public Fid image;
    }

    private final Context context;
    private final String deviceName;
    private final Description description = new Description();
    private DPFPDDUsbHandle handle;
    private boolean capturing;
    private boolean cancelled;

    Reader(Context context, String deviceName, int vendorId, int productId) {
        this.context = context;
        this.deviceName = deviceName;
        description.id.vendor_id = vendorId;
        description.id.product_id = productId;
    }

    public Description GetDescription() {
        return description;
    }

    public Capabilities GetCapabilities() {
        return new Capabilities();
    }

    public synchronized void Open(Priority priority) throws UareUException {
        synchronized (openDevices) {
            if (handle != null || !openDevices.add(deviceName)) {
                throw new UareUException("Reader " + deviceName + " is already open");
            }
        }
        try {
            handle = DPFPDDUsbHost.DPFPDDUsbOpenDevice(context, deviceName);
        } catch (DPFPDDUsbException e) {
            synchronized (openDevices) {
                openDevices.remove(deviceName);
            }
            throw new UareUException("Cannot open reader " + deviceName, e);
        }
    }

    public synchronized Status GetStatus() throws UareUException {
        checkOpen();
        Status status = new Status();
        status.status = capturing ? ReaderStatus.BUSY : ReaderStatus.READY;
        return status;
    }

    /** Waits for an image up to timeout milliseconds, or without limit when timeout is negative. */
    public CaptureResult Capture(Fid.Format format, ImageProcessing processing, int resolution, int timeout) throws UareUException {
        synchronized (this) {
            checkOpen();
            if (resolution != RESOLUTION) {
                throw new UareUException("Unsupported resolution " + resolution);
            }
            capturing = true;
            cancelled = false;
        }
        long deadline = timeout < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
        CaptureResult result = new CaptureResult();
        try {
            while ((result.image = takeImage()) == null) {
                synchronized (this) {
                    if (cancelled || handle == null || System.currentTimeMillis() >= deadline) {
                        break;
                    }
                    wait(POLL_MILLIS);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new UareUException("Capture interrupted", e);
        } finally {
            synchronized (this) {
                capturing = false;
            }
        }
        return result;
    }

    public synchronized void CancelCapture() throws UareUException {
        checkOpen();
        cancelled = true;
        notifyAll();
    }

    public synchronized void Close() throws UareUException {
        checkOpen();
        DPFPDDUsbHost.DPFPDDUsbCloseDevice(handle);
        handle = null;
        synchronized (openDevices) {
            openDevices.remove(deviceName);
        }
        notifyAll();
    }

    private void checkOpen() throws UareUException {
        if (handle == null) {
            throw new UareUException("Reader " + deviceName + " is not open");
        }
    }

    private Fid takeImage() throws UareUException {
        String folder = System.getProperty("uareu.reader.images");
        File[] files = folder == null ? null : new File(folder).listFiles(File::isFile);
        if (files == null || files.length == 0) {
            return null;
        }
        Arrays.sort(files);
        try {
            byte[] pgm = Files.readAllBytes(files[0].toPath());
            Files.delete(files[0].toPath());
            // "P5", width, height and maximum value, separated by white space, then one byte each
            int[] header = new int[4];
            int pos = 0;
            for (int i = 0; i < 4; i++) {
                while (Character.isWhitespace(pgm[pos])) {
                    pos++;
                }
                int start = pos;
                while (!Character.isWhitespace(pgm[pos])) {
                    pos++;
                }
                String token = new String(pgm, start, pos - start, "US-ASCII");
                header[i] = i == 0 ? ("P5".equals(token) ? 0 : -1) : Integer.parseInt(token);
            }
            int width = header[1], height = header[2];
            if (header[0] != 0 || header[3] != 255 || pgm.length - pos - 1 < width * height) {
                throw new UareUException("Not an 8-bit binary PGM image: " + files[0]);
            }
            return new Fid(width, height, Arrays.copyOfRange(pgm, pos + 1, pos + 1 + width * height), RESOLUTION);
        } catch (IOException | RuntimeException e) {
            throw new UareUException("Cannot read image " + files[0], e);
        }
    }
}
