/*
 * Stand-in for the work of the native library fingerprintNativeToolkit; stubs/native/fingerprintNativeToolkit.c
 * forwards each native method of FingerprintNativeToolkit to the static method of the same name here.
 * Images are the reader's raw frames: 8-bit grayscale, 384 pixels (one U.are.U 4500 line) wide, 500 dpi.
 * Minutiae extraction and matching are SourceAFIS'; a pair matches at a similarity of 40 or more
 * (false match rate 1e-4). Templates are fingerprint ids "fingerprintiso:" + Base64 of an
 * ISO 19794-2:2005 record. The gallery is one per process, like the library's. Codes: 1 done,
 * -1 the image or template is not one this library reads.
 */
package com.obnoto.fingerprint;

import com.machinezoo.fingerprintio.TemplateFormat;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintImageOptions;
import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;

import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class NativeToolkitEngine {

    private static final int IMAGE_WIDTH = 384;
    private static final double MATCH_THRESHOLD = 40;
    private static final int ERROR = -1;

    private static final Map<String, FingerprintTemplate> gallery = new LinkedHashMap<>();

    private NativeToolkitEngine() {
    }

    static int calculateNfiqScore(byte[] image) {
        int minutiae = getMinutiaeCount(image);
        // NFIQ style, 1 best to 5 worst: 40 or more minutiae score 1, one step worse per 10 fewer.
        return minutiae < 0 ? minutiae : Math.max(1, 5 - minutiae / 10);
    }

    static int getMinutiaeCount(byte[] image) {
        FingerprintTemplate template = extract(image);
        // Byte 27 of an ISO 19794-2:2005 record is the minutiae count of its first view.
        return template == null ? ERROR : FingerprintCompatibility.exportTemplates(TemplateFormat.ISO_19794_2_2005, template)[27] & 0xff;
    }

    /**
     * images holds count frames one after another, lengths[i] bytes each. Returns the template of the
     * frame that matches the others best; all frames must be of one finger.
     */
    static String enroll(byte[] images, int[] lengths, int count) {
        FingerprintTemplate[] templates = new FingerprintTemplate[count];
        for (int i = 0, offset = 0; i < count; offset += lengths[i++]) {
            templates[i] = extract(Arrays.copyOfRange(images, offset, offset + lengths[i]));
            if (templates[i] == null) {
                throw new IllegalArgumentException("Scan " + i + " is not an image of the reader");
            }
        }
        if (count == 0) {
            throw new IllegalArgumentException("No scan to enroll");
        }
        int best = 0;
        double bestScore = -1;
        for (int i = 0; i < count; i++) {
            FingerprintMatcher matcher = new FingerprintMatcher(templates[i]);
            double score = 0;
            for (int j = 0; j < count; j++) {
                score += i == j ? 0 : matcher.match(templates[j]);
            }
            if (score > bestScore) {
                best = i;
                bestScore = score;
            }
        }
        FingerprintMatcher matcher = new FingerprintMatcher(templates[best]);
        for (FingerprintTemplate template : templates) {
            if (matcher.match(template) < MATCH_THRESHOLD) {
                throw new IllegalArgumentException("The scans are not of one finger");
            }
        }
        return FingerprintAttendanceIdType.FINGERPRINT_ISO.addPrefix(
            Base64.getEncoder().encodeToString(FingerprintCompatibility.exportTemplates(TemplateFormat.ISO_19794_2_2005, templates[best])));
    }

    /** The gallery template that matches the image best, or null if none does. */
    static synchronized String identify(byte[] probe) {
        FingerprintTemplate template = extract(probe);
        if (template == null) {
            throw new IllegalArgumentException("Not an image of the reader");
        }
        FingerprintMatcher matcher = new FingerprintMatcher(template);
        String found = null;
        double bestScore = MATCH_THRESHOLD;
        for (Map.Entry<String, FingerprintTemplate> entry : gallery.entrySet()) {
            double score = matcher.match(entry.getValue());
            if (score >= bestScore) {
                found = entry.getKey();
                bestScore = score;
            }
        }
        return found;
    }

    static boolean verify(byte[] gallery, byte[] probe) {
        FingerprintTemplate first = extract(gallery);
        FingerprintTemplate second = extract(probe);
        if (first == null || second == null) {
            throw new IllegalArgumentException("Not an image of the reader");
        }
        return new FingerprintMatcher(first).match(second) >= MATCH_THRESHOLD;
    }

    /** Adding a template already there changes nothing. */
    static synchronized int addFingerprintToGallery(String template) {
        FingerprintTemplate parsed = parse(template);
        if (parsed == null) {
            return ERROR;
        }
        gallery.putIfAbsent(template, parsed);
        return 1;
    }

    /** Removes the template itself; one not in the gallery is already gone. */
    static synchronized int removeFingerprintFromGallery(String template) {
        if (parse(template) == null) {
            return ERROR;
        }
        gallery.remove(template);
        return 1;
    }

    /** Removes every gallery template matching the given one, whatever its text. */
    static synchronized int removeMatchingFingerprintsFromGallery(String template) {
        FingerprintTemplate parsed = parse(template);
        if (parsed == null) {
            return ERROR;
        }
        FingerprintMatcher matcher = new FingerprintMatcher(parsed);
        for (Iterator<FingerprintTemplate> iterator = gallery.values().iterator(); iterator.hasNext(); ) {
            if (matcher.match(iterator.next()) >= MATCH_THRESHOLD) {
                iterator.remove();
            }
        }
        return 1;
    }

    static synchronized int clearGallery() {
        gallery.clear();
        return 1;
    }

    private static FingerprintTemplate extract(byte[] image) {
        if (image == null || image.length == 0 || image.length % IMAGE_WIDTH != 0) {
            return null;
        }
        return new FingerprintTemplate(new FingerprintImage(IMAGE_WIDTH, image.length / IMAGE_WIDTH, image,
            new FingerprintImageOptions().dpi(500)));
    }

    private static FingerprintTemplate parse(String template) {
        if (!FingerprintAttendanceIdType.FINGERPRINT_ISO.matches(template)) {
            return null;
        }
        try {
            return FingerprintCompatibility.importTemplate(Base64.getDecoder().decode(FingerprintAttendanceIdType.FINGERPRINT_ISO.removePrefix(template)));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
