/*
 * Stand-in for the reader SDK's (U.are.U) image quality module. Plain: no NIST NFIQ here; the score
 * (1 best to 5 worst, as NFIQ) is banded from the number of minutiae SourceAFIS finds in the view.
 */
package com.digitalpersona.uareu;

public class Quality {

    public enum QualityAlgorithm { QUALITY_NFIQ_NIST }

    Quality() {
    }

    public int NfiqFid(Fid fid, int view, QualityAlgorithm algorithm) throws UareUException {
        int minutiae = UareUGlobal.GetEngine().CreateFmd(fid, Fmd.Format.ISO_19794_2_2005).getViews()[0].getMinutiaCnt();
        // 40 or more minutiae score 1, then one step worse for every 10 fewer, 5 under 10.
        return Math.max(1, 5 - minutiae / 10);
    }
}
