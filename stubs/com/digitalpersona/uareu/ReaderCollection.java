/*
 * Stand-in for the reader SDK's (U.are.U) reader collection: GetReaders lists the USB devices that
 * DPFPDDUsbHost.DPFPDDUsbEnumDevices reports, one Reader stand-in each.
 */
package com.digitalpersona.uareu;

import android.content.Context;

import com.digitalpersona.uareu.dpfpddusbhost.DPFPDDUsbException;
import com.digitalpersona.uareu.dpfpddusbhost.DPFPDDUsbHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each GetReaders call rebuilds the list with new Reader objects. A failed enumeration throws
 * before the clear, so the old list is kept.
 */
public class ReaderCollection {

    private final Context context;
    private final List<Reader> readers = new ArrayList<>();

    ReaderCollection(Context context) {
        this.context = context;
    }

    public synchronized void GetReaders() throws UareUException {
        String[] devices;
        try {
            devices = DPFPDDUsbHost.DPFPDDUsbEnumDevices(context);
        } catch (DPFPDDUsbException e) {
            throw new UareUException("Cannot list USB devices", e);
        }
        readers.clear();
        for (String device : devices) {
            // "file:/dev/bus/usb/001/002;vid:1466;pid:10;..." - the first value of each key counts.
            Map<String, String> fields = new HashMap<>();
            for (String field : device.split(";")) {
                int colon = field.indexOf(':');
                if (colon > 0) {
                    fields.putIfAbsent(field.substring(0, colon), field.substring(colon + 1));
                }
            }
            readers.add(new Reader(context, fields.get("file"), Integer.parseInt(fields.get("vid")), Integer.parseInt(fields.get("pid"))));
        }
    }

    public synchronized int size() {
        return readers.size();
    }

    public synchronized Reader get(int index) {
        return readers.get(index);
    }
}
