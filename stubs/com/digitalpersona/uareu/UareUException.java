/*
 * Stand-in for the reader SDK's (U.are.U) exception: what the engine, importer and reader
 * stand-ins throw when they cannot do what was asked.
 */
package com.digitalpersona.uareu;

public class UareUException extends Exception {

    public UareUException(String message) {
        super(message);
    }

    public UareUException(String message, Throwable cause) {
        super(message, cause);
    }
}
