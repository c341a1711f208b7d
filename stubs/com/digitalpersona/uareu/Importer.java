/*
 * Stand-in for the reader SDK's (U.are.U) FMD importer: reads an ISO 19794-2:2005 record through
 * SourceAFIS. Only that format is known, so no conversion is ever made.
 */
package com.digitalpersona.uareu;

public class Importer {

    Importer() {
    }

    public Fmd ImportFmd(byte[] data, Fmd.Format format, Fmd.Format targetFormat) throws UareUException {
        return new Fmd(data, targetFormat);
    }
}
