/*
 * Stand-in for the reader SDK's (U.are.U) fingerprint image data (FID): one 8-bit grayscale view
 * as the reader stand-in captured it, with the resolution it was captured at.
 */
package com.digitalpersona.uareu;

public class Fid {

    public enum Format { ISO_19794_4_2005 }

    /** One fingerprint image view: rows of width bytes, one grayscale byte per pixel. */
    public static class Fiv {
        private final int width;
        private final int height;
        private final byte[] imageData;

        Fiv(int width, int height, byte[] imageData) {
            this.width = width;
            this.height = height;
            this.imageData = imageData;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public byte[] getImageData() {
            return imageData;
        }
    }

    private final Fiv[] views;
    final int resolution;

    Fid(int width, int height, byte[] imageData, int resolution) {
        this.views = new Fiv[] { new Fiv(width, height, imageData) };
        this.resolution = resolution;
    }

    public Fiv[] getViews() {
        return views.clone();
    }
}
