/*
 * Runs the FingerjetEngineProxy plugin against a reader set up for the fingerjet driver, using
 * FingerprintTestBase helpers to build finger images, scan them and call actions. finger with the
 * same first argument gives impressions expected to match each other; a different first argument
 * gives one that must not. Gallery tests store ids from isoId and then identify a new impression:
 * a match returns that id under "fingerprint", a miss leaves the key out. Enrollment is
 * incremental, with one enroller fed scans until it stops asking for more.
 */
package com.bravalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Base64;

public class FingerjetEngineProxyTest extends FingerprintTestBase {
    private static final String PLUGIN = "FingerjetEngineProxy";
    private Uru4500Device device;

    @Before
    public void setUpReader() throws Exception {
        device = reader("fingerjet");
    }

    private JSONObject identify(byte[] image) throws Exception {
        // Scans the image on the reader and returns the JSON of the OK result.
        return ok(PLUGIN, "identify", scan(device, image));
    }

    @Test
    public void identifiesTheFingerInTheGallery() throws Exception {
        String first = isoId(finger(1, 0));
        // A fingerprint: id needs the vendor's converter, which is not there: it is left out.
        ok(PLUGIN, "addFingerprintsToGallery", new JSONArray().put("fingerprint:AAAA").put(first).put(isoId(finger(2, 0))));
        assertEquals(first, identify(finger(1, 1)).getString("fingerprint"));
        // Finger 3 was never added, so nothing matches.
        assertFalse(identify(finger(3, 1)).has("fingerprint"));
    }

    @Test
    public void removesTheFingerprintsGiven() throws Exception {
        String first = isoId(finger(1, 0));
        ok(PLUGIN, "addFingerprintsToGallery", new JSONArray().put(first));
        ok(PLUGIN, "removeFingerprintsFromGallery", new JSONArray().put(first));
        assertFalse(identify(finger(1, 1)).has("fingerprint"));
    }

    @Test
    public void removesEveryFingerprintMatchingTheOnesGiven() throws Exception {
        String second = isoId(finger(2, 0));
        ok(PLUGIN, "addFingerprintsToGallery", new JSONArray().put(isoId(finger(1, 0))).put(isoId(finger(1, 2))).put(second));
        // One impression of finger 1 removes both stored impressions of it; finger 2's entry
        // stays.
        ok(PLUGIN, "removeMatchingFingerprintsFromGallery", new JSONArray().put(isoId(finger(1, 3))));
        assertFalse(identify(finger(1, 1)).has("fingerprint"));
        assertEquals(second, identify(finger(2, 1)).getString("fingerprint"));
    }

    @Test
    public void clearsTheGallery() throws Exception {
        ok(PLUGIN, "addFingerprintsToGallery", new JSONArray().put(isoId(finger(1, 0))));
        ok(PLUGIN, "clearGallery");
        assertFalse(identify(finger(1, 1)).has("fingerprint"));
    }

    @Test
    public void verifiesTwoScans() throws Exception {
        String scan = scan(device, finger(1, 0));
        assertTrue(ok(PLUGIN, "verify", scan, scan(device, finger(1, 1))).getBoolean("matches"));
        assertFalse(ok(PLUGIN, "verify", scan, scan(device, finger(2, 0))).getBoolean("matches"));
    }

    /** Scans until the enroller is done; its last answer. */
    private PluginResult enroll(int seed) throws Exception {
        // Each enrollment has its own id, passed to every enroll call and to the teardown.
        String enroller = ok(PLUGIN, "enrollInit").getString("enrollId");
        PluginResult result;
        int n = 0;
        do {
            result = call(PLUGIN, "enroll", enroller, scan(device, finger(seed, n)));
            // The post-increment tests the count before raising it, so at most 12 scans are made
            // before this fails.
            assertTrue(n++ < 12);
        } while (result.getStatus() == PluginResult.Status.OK.ordinal() && new JSONObject(result.getMessage()).optBoolean("requiresAnotherScan"));
        // The enroller must have asked for at least four scans.
        assertTrue(n >= 4);
        ok(PLUGIN, "enrollTeardown", enroller);
        return result;
    }

    @Test
    public void enrollsAFingerOnce() throws Exception {
        JSONObject enrolled = new JSONObject(enroll(1).getMessage());
        assertTrue(enrolled.getBoolean("finished"));
        // The id from the finished enrollment is what a later impression of the same finger
        // identifies as.
        assertEquals(enrolled.getString("fingerprint"), identify(finger(1, 5)).getString("fingerprint"));
        // A second enrollment of the same finger ends with an error field instead of finished.
        assertEquals("Fingerprint is already enrolled", new JSONObject(enroll(1).getMessage()).getString("error"));
    }

    @Test
    public void countsTheMinutiaeOfTheScan() throws Exception {
        byte[] print = finger(1, 0);
        // Byte 27 of an ISO 19794-2:2005 record is the minutiae count of its first view.
        int minutiae = Base64.getDecoder().decode(isoId(print).substring(15))[27];
        assertEquals(minutiae, ok(PLUGIN, "getMinutiaeCount", scan(device, print)).getInt("minutiaeCount"));
    }

    @Test
    public void scoresTheQualityOfTheScan() throws Exception {
        // NFIQ grades from 1, best, to 5, worst; the synthetic print scores 2.
        assertEquals(2, ok(PLUGIN, "calculateNfiqScore", scan(device, finger(1, 0))).getInt("nfiqScore"));
        // A uniform grey frame has no ridges and gets the worst score.
        byte[] blank = new byte[Uru4500Device.WIDTH * Uru4500Device.HEIGHT];
        Arrays.fill(blank, (byte) 128);
        assertEquals(5, ok(PLUGIN, "calculateNfiqScore", scan(device, blank)).getInt("nfiqScore"));
    }
}
