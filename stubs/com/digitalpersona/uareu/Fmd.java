/*
 * Stand-in for the reader SDK's (U.are.U) fingerprint minutiae data (FMD): an ISO 19794-2:2005
 * record together with the SourceAFIS template imported from it, which the Engine stand-in matches.
 */
package com.digitalpersona.uareu;

import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintTemplate;

public class Fmd {

    public enum Format { ISO_19794_2_2005 }

    /** One finger view of the record. */
    public static class Fmv {
        private final int minutiaCnt;

        Fmv(int minutiaCnt) {
            this.minutiaCnt = minutiaCnt;
        }

        public int getMinutiaCnt() {
            return minutiaCnt;
        }
    }

    private final byte[] data;
    private final Format format;
    final FingerprintTemplate template;

    Fmd(byte[] data, Format format) throws UareUException {
        try {
            this.template = FingerprintCompatibility.importTemplate(data);
        } catch (RuntimeException e) {
            throw new UareUException("Not a valid " + format + " record", e);
        }
        this.data = data.clone();
        this.format = format;
    }

    public byte[] getData() {
        return data.clone();
    }

    public Format getFormat() {
        return format;
    }

    public Fmv[] getViews() {
        // Record header: 24 bytes, view count at byte 22. Each view: 4-byte header with the
        // minutiae count last, 6 bytes per minutia, then extended data of a 2-byte length.
        Fmv[] views = new Fmv[data[22] & 0xff];
        for (int i = 0, offset = 24; i < views.length; i++) {
            int count = data[offset + 3] & 0xff;
            views[i] = new Fmv(count);
            offset += 4 + 6 * count;
            offset += 2 + ((data[offset] & 0xff) << 8 | (data[offset + 1] & 0xff));
        }
        return views;
    }
}
