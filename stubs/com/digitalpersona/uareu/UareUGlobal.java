/*
 * Stand-in for the reader SDK's (U.are.U) entry point: hands out the engine, importer and quality
 * stand-ins and one reader collection at a time.
 */
package com.digitalpersona.uareu;

import android.content.Context;

public class UareUGlobal {

    private static final Engine engine = new Engine();
    private static final Importer importer = new Importer();
    private static final Quality quality = new Quality();
    private static ReaderCollection readerCollection;

    public static synchronized ReaderCollection GetReaderCollection(Context context) {
        if (readerCollection == null) {
            readerCollection = new ReaderCollection(context.getApplicationContext());
        }
        return readerCollection;
    }

    public static synchronized void DestroyReaderCollection() {
        readerCollection = null;
    }

    public static Engine GetEngine() {
        return engine;
    }

    public static Importer GetImporter() {
        return importer;
    }

    public static Quality GetQuality() {
        return quality;
    }
}
