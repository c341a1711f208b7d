package com.digitalpersona.uareu.dpfpddusbhost;

/**
 * Thrown by DPFPDDUsbHost when a USB device cannot be found, opened or used; the message carries
 * the error code.
 */
public class DPFPDDUsbException extends Exception {

	public DPFPDDUsbException(int code) {
		super("USB host error " + code);
	}
}
