/*
 * Stand-in for the fingerprint vendor toolkit's template converter. The toolkit is not available in
 * this build: isTOOLKIT_AVAILABLE says so, and a conversion asked for all the same fails.
 */
package com.fgtit.data;

public class ConversionsEx {

    private static final ConversionsEx instance = new ConversionsEx();

    private ConversionsEx() {
    }

    public static boolean isTOOLKIT_AVAILABLE() {
        return false;
    }

    public static ConversionsEx getInstance() {
        return instance;
    }

    public String To_Iso19794_2005(byte[] template) {
        throw new UnsupportedOperationException("The template conversion toolkit is not available");
    }
}
