/*
 * Exercises the FingerprintNativeToolkitProxy plugin with the same helpers as the Fingerjet tests.
 * Tests switch between readers set up for the gfnt_xyt and fingerjet drivers, so gallery, verify
 * and scoring actions run with both. Here enroll takes all scans of a finger in one array and
 * returns one id, which the test then adds to the gallery itself. Failure codes of the toolkit
 * come back as error results that carry the code.
 */
package com.bravalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Base64;

/** The toolkit's gallery is one per process: each test starts by clearing it. */
public class FingerprintNativeToolkitProxyTest extends FingerprintTestBase {
    private static final String PLUGIN = "FingerprintNativeToolkitProxy";

    /** A reader whose driver is "gfnt_xyt" or "fingerjet", and an empty gallery. */
    private Uru4500Device readerAndEmptyGallery(String engine) throws Exception {
        // Clearing before opening the reader stops entries from an earlier test answering identify
        // here.
        ok(PLUGIN, "clearGallery");
        return reader(engine);
    }

    private JSONObject identify(Uru4500Device device, byte[] image) throws Exception {
        return ok(PLUGIN, "identify", scan(device, image));
    }

    @Test
    public void enrollsScansOfOneFinger() throws Exception {
        Uru4500Device device = readerAndEmptyGallery("gfnt_xyt");
        // Three impressions of finger 1 go into one enroll call.
        JSONArray scans = new JSONArray().put(scan(device, finger(1, 0))).put(scan(device, finger(1, 1))).put(scan(device, finger(1, 2)));
        String enrolled = ok(PLUGIN, "enroll", scans).getString("fingerprint");
        ok(PLUGIN, "addFingerprintsToGallery", new JSONArray().put(enrolled));
        // Once its id is added, a fourth impression of finger 1 identifies as the enrolled id.
        assertEquals(enrolled, identify(device, finger(1, 3)).getString("fingerprint"));
        // Adding a scan of finger 2 mixes two fingers, and enroll refuses the set.
        scans.put(scan(device, finger(2, 0)));
        assertEquals("The scans are not of one finger", error(PLUGIN, "enroll", scans).getString("error"));
    }

    @Test
    public void identifiesTheFingerInTheGallery() throws Exception {
        Uru4500Device device = readerAndEmptyGallery("fingerjet");
        String first = isoId(finger(1, 0));
        ok(PLUGIN, "addFingerprintsToGallery", new JSONArray().put(first).put(isoId(finger(2, 0))));
        assertEquals(first, identify(device, finger(1, 1)).getString("fingerprint"));
        // Finger 3 was never added, so the key is missing.
        assertFalse(identify(device, finger(3, 1)).has("fingerprint"));
    }

    @Test
    public void removesTheFingerprintsGiven() throws Exception {
        Uru4500Device device = readerAndEmptyGallery("gfnt_xyt");
        String first = isoId(finger(1, 0));
        ok(PLUGIN, "addFingerprintsToGallery", new JSONArray().put(first));
        ok(PLUGIN, "removeFingerprintsFromGallery", new JSONArray().put(first));
        assertFalse(identify(device, finger(1, 1)).has("fingerprint"));
    }

    @Test
    public void removesEveryFingerprintMatchingTheOnesGiven() throws Exception {
        Uru4500Device device = readerAndEmptyGallery("fingerjet");
        String second = isoId(finger(2, 0));
        ok(PLUGIN, "addFingerprintsToGallery", new JSONArray().put(isoId(finger(1, 0))).put(isoId(finger(1, 2))).put(second));
        // One impression of finger 1 removes both stored impressions of it, leaving finger 2's.
        ok(PLUGIN, "removeMatchingFingerprintsFromGallery", new JSONArray().put(isoId(finger(1, 3))));
        assertFalse(identify(device, finger(1, 1)).has("fingerprint"));
        assertEquals(second, identify(device, finger(2, 1)).getString("fingerprint"));
    }

    @Test
    public void clearsTheGallery() throws Exception {
        Uru4500Device device = readerAndEmptyGallery("gfnt_xyt");
        ok(PLUGIN, "addFingerprintsToGallery", new JSONArray().put(isoId(finger(1, 0))));
        ok(PLUGIN, "clearGallery");
        assertFalse(identify(device, finger(1, 1)).has("fingerprint"));
    }

    @Test
    public void verifiesTwoScans() throws Exception {
        Uru4500Device device = readerAndEmptyGallery("gfnt_xyt");
        String scan = scan(device, finger(1, 0));
        assertTrue(ok(PLUGIN, "verify", scan, scan(device, finger(1, 1))).getBoolean("matches"));
        assertFalse(ok(PLUGIN, "verify", scan, scan(device, finger(2, 0))).getBoolean("matches"));
    }

    @Test
    public void countsTheMinutiaeAndScoresTheQuality() throws Exception {
        Uru4500Device device = readerAndEmptyGallery("fingerjet");
        byte[] print = finger(1, 0);
        String scan = scan(device, print);
        // As in the Fingerjet test, the expected count is byte 27 of the record decoded from the
        // id after its first 15 characters.
        int minutiae = Base64.getDecoder().decode(isoId(print).substring(15))[27];
        assertEquals(minutiae, ok(PLUGIN, "getMinutiaeCount", scan).getInt("minutiaeCount"));
        // On the 1 to 5 NFIQ scale the synthetic print gets 2; the featureless grey frame below
        // gets the worst, 5.
        assertEquals(2, ok(PLUGIN, "calculateNfiqScore", scan).getInt("nfiqScore"));
        byte[] blank = new byte[Uru4500Device.WIDTH * Uru4500Device.HEIGHT];
        Arrays.fill(blank, (byte) 128);
        assertEquals(5, ok(PLUGIN, "calculateNfiqScore", scan(device, blank)).getInt("nfiqScore"));
    }

    @Test
    public void aFailureCodeOfTheToolkitIsAnError() throws Exception {
        // Only the cleared gallery matters here; the reader is not used.
        readerAndEmptyGallery("fingerjet");
        // The toolkit answers -1 for this entry, and each gallery action reports its own message
        // with that code, where the Fingerjet proxy leaves such an entry out.
        assertEquals("Failed to add fingerprint to gallery. Response code: -1",
            error(PLUGIN, "addFingerprintsToGallery", new JSONArray().put("fingerprint:AAAA")).getString("error"));
        assertEquals("Failed to remove fingerprint from gallery. Response code: -1",
            error(PLUGIN, "removeFingerprintsFromGallery", new JSONArray().put("fingerprint:AAAA")).getString("error"));
        assertEquals("Failed to remove matching fingerprints from gallery. Response code: -1",
            error(PLUGIN, "removeMatchingFingerprintsFromGallery", new JSONArray().put("fingerprint:AAAA")).getString("error"));
    }
}
