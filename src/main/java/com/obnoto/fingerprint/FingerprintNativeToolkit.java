/*
 * Declares native methods for fingerprint image scoring, template enrollment, identification and
 * verification, and gallery maintenance. The static block loads the fingerprintNativeToolkit
 * library once, when the class is initialized, so every method here needs that library to be
 * present.
 */
package com.obnoto.fingerprint;

public class FingerprintNativeToolkit {
    static {
        System.loadLibrary("fingerprintNativeToolkit");
    }

    public native int calculateNfiqScore(byte[] image);
    public native int getMinutiaeCount(byte[] image);

    public native String enroll(byte[] images, int[] imageLengths, int imageCount);
    public native String identify(byte[] probe);
    public native boolean verify(byte[] gallery, byte[] probe);

    public native int addFingerprintToGallery(String template);
    public native int removeFingerprintFromGallery(String template);
    public native int removeMatchingFingerprintsFromGallery(String template);
    public native int clearGallery();

}
