package com.digitalpersona.uareu.dpfpddusbhost;

import android.hardware.usb.UsbDeviceConnection;

/**
 * An open USB device as DPFPDDUsbHost hands it out; hConn is null once the device is closed.
 */
public class DPFPDDUsbHandle {
	public UsbDeviceConnection hConn;
}
