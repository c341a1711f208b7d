/*
 * Stand-in for the reader SDK's (U.are.U) matching engine. Feature extraction and matching are done
 * by SourceAFIS; its similarity score is turned into the SDK's dissimilarity score (0 is best,
 * Integer.MAX_VALUE * FMR), so a threshold of 21474 keeps pairs matching at a false match rate of 1e-5.
 */
package com.digitalpersona.uareu;

import com.machinezoo.fingerprintio.TemplateFormat;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintImageOptions;
import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;

import java.util.ArrayList;
import java.util.List;

public class Engine {

    /** Scans of one finger that an enrollment takes. */
    private static final int ENROLLMENT_SCANS = 4;

    /** Scans of an enrollment must match each other at a false match rate of 1e-5. */
    private static final int ENROLLMENT_THRESHOLD = Integer.MAX_VALUE / 100000;

    /** A gallery FMD that Identify found under the threshold; fmd_index is its index in the gallery. */
    public static class Candidate {
        public int fmd_index;
    }

    /** One scan handed to CreateEnrollmentFmd; fmd null ends the enrollment. */
    public static class PreEnrollmentFmd {
        public Fmd fmd;
        public int view_index;
    }

    /** CreateEnrollmentFmd calls GetFmd for each scan it needs, on its own thread. */
    public interface EnrollmentCallback {
        PreEnrollmentFmd GetFmd(Fmd.Format format);
    }

    Engine() {
    }

    public Fmd CreateFmd(Fid fid, Fmd.Format format) throws UareUException {
        Fid.Fiv view = fid.getViews()[0];
        FingerprintTemplate template;
        try {
            template = new FingerprintTemplate(new FingerprintImage(view.getWidth(), view.getHeight(), view.getImageData(),
                new FingerprintImageOptions().dpi(fid.resolution)));
        } catch (RuntimeException e) {
            throw new UareUException("Cannot extract features from the image", e);
        }
        return new Fmd(FingerprintCompatibility.exportTemplates(TemplateFormat.ISO_19794_2_2005, template), format);
    }

    /** Dissimilarity of two FMDs: 0 for identical prints, Integer.MAX_VALUE for unrelated ones. */
    public int Compare(Fmd fmd1, int view1, Fmd fmd2, int view2) throws UareUException {
        return dissimilarity(new FingerprintMatcher(fmd1.template).match(fmd2.template));
    }

    /**
     * The gallery FMDs scoring at or under the threshold, best first, at most candidateCount of them.
     */
    public Candidate[] Identify(Fmd fmd, int view, Fmd[] fmds, int threshold, int candidateCount) throws UareUException {
        FingerprintMatcher matcher = new FingerprintMatcher(fmd.template);
        List<int[]> found = new ArrayList<>();
        for (int i = 0; i < fmds.length; i++) {
            int score = dissimilarity(matcher.match(fmds[i].template));
            if (score <= threshold) {
                found.add(new int[] { score, i });
            }
        }
        found.sort((a, b) -> Integer.compare(a[0], b[0]));
        Candidate[] candidates = new Candidate[Math.min(candidateCount, found.size())];
        for (int i = 0; i < candidates.length; i++) {
            candidates[i] = new Candidate();
            candidates[i].fmd_index = found.get(i)[1];
        }
        return candidates;
    }

    /**
     * Asks the callback for scans until it holds ENROLLMENT_SCANS of one finger: a scan that does not
     * match every scan kept before it is dropped. Returns the kept scan that matches the others best.
     */
    public Fmd CreateEnrollmentFmd(Fmd.Format format, EnrollmentCallback callback) throws UareUException {
        List<Fmd> scans = new ArrayList<>();
        while (scans.size() < ENROLLMENT_SCANS) {
            PreEnrollmentFmd scan = callback.GetFmd(format);
            if (scan == null || scan.fmd == null) {
                throw new UareUException("Enrollment ended without a scan");
            }
            boolean sameFinger = true;
            for (Fmd kept : scans) {
                sameFinger &= Compare(kept, 0, scan.fmd, scan.view_index) <= ENROLLMENT_THRESHOLD;
            }
            if (sameFinger) {
                scans.add(scan.fmd);
            }
        }
        Fmd best = null;
        double bestScore = -1;
        for (Fmd scan : scans) {
            FingerprintMatcher matcher = new FingerprintMatcher(scan.template);
            double score = 0;
            for (Fmd other : scans) {
                score += other == scan ? 0 : matcher.match(other.template);
            }
            if (score > bestScore) {
                best = scan;
                bestScore = score;
            }
        }
        return new Fmd(best.getData(), format);
    }

    /** SourceAFIS similarity s is a false match rate of 10^(-s/10). */
    private static int dissimilarity(double similarity) {
        return (int) (Integer.MAX_VALUE * Math.pow(10, -similarity / 10));
    }
}
