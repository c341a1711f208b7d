/*
 * Bridges Android's USB host service to a native layer: it lists attached devices as delimited
 * text records, gets user permission, opens a connection and hands out its file descriptor. Each
 * public call looks devices up again in the UsbManager device list by name, so the only state kept
 * between calls is the handle. Callers enumerate, check permission (which may only start an
 * asynchronous request), open, read the descriptor, and finally close. When access is granted, raw
 * descriptors are read from a short-lived connection and turned into the same name:value record
 * format.
 */
package com.digitalpersona.uareu.dpfpddusbhost;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DPFPDDUsbHost extends Application {

	private static Map<String, Integer> m5xBcdInfo = new HashMap<String, Integer>();

	/**
	 * Set once when the class loads, by the static initializer below.
	 */
	private static final boolean doLogs;

	private static boolean IsLogEnabled(){
		boolean Response = false;
		try{
			// A missing property passes null to parseInt, which throws, as does a non-numeric
			// value; both land in the empty catch and leave logging off, so only a nonzero integer
			// such as "1" enables it.
			if (Integer.parseInt(System.getProperty("DPTRACE_ON")) != 0) Response = true;
		}
		catch (Exception e){}
		return Response;
	}

	static{
		doLogs = IsLogEnabled();
	}

	private static void DTRACE(String msg){
		if (doLogs){
			Log.w("USBHost", msg);
		}
	}

	public static native int DPFPDDUsbInit(Object obj);

	/**
	 * Matches the device whose name is a suffix of dname, unlike the exact match in
	 * DPFPDDUsbOpenDevice. Returns true if access is already granted. Otherwise it starts the
	 * system permission request, which answers later through the given PendingIntent, and returns
	 * false, so callers must wait for that intent and check again. Throws when no device matches.
	 */
	public static boolean DPFPDDUsbCheckAndRequestPermissions(Object context, Object pi, String dname) throws DPFPDDUsbException 
	{ 
		Context ctx = (Context)context;
		// Get USB manager
		DTRACE("==> DPFPDDUsbCheckAndRequestPermissions(" + dname + ")");
		UsbManager usbman = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);

		HashMap<String, UsbDevice> deviceList = usbman.getDeviceList();
		UsbDevice usbdev = null;
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

		while (deviceIterator.hasNext()) {
			usbdev = deviceIterator.next();
			if (dname.endsWith(usbdev.getDeviceName()) == true){
				if (usbman.hasPermission(usbdev)) {
					DTRACE("<== DPFPDDUsbCheckAndRequestPermissions --> true");
					return true;
				} else {
					usbman.requestPermission(usbdev, (PendingIntent)pi);
					DTRACE("<== DPFPDDUsbCheckAndRequestPermissions --> false");
					return false;
				}
			}
		}
		DTRACE("DPFPDDUsbCheckAndRequestPermissions: Device " + dname + " not found");
		throw new DPFPDDUsbException(96075807);
	}

	/**
	 * Builds one record per usable device as name:value fields, each ending in ';', with numbers
	 * in decimal. Devices whose vendor id, product id or manufacturer name is zero, null or
	 * unreadable are left out, and an exception while building a record drops only that device.
	 */
	public static String[] DPFPDDUsbEnumDevices(Context appContext) throws DPFPDDUsbException 
	{ 
		int VID;
		int PID;
		int REV;
		String Mnf;
		String Manufacturer;
		String Product;
		UsbDeviceConnection usbCon;
		// Get USB manager

		DTRACE("==> DPFPDDUsbEnumDevices(" + appContext.getPackageName() + ")");          
		UsbManager usbman = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);

		HashMap<String, UsbDevice> deviceList = usbman.getDeviceList();
		UsbDevice usbdev = null;
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

		List<String> list = new ArrayList<String>();

		while (deviceIterator.hasNext()) {
			// Get USB device
			usbdev = deviceIterator.next();

			try {
				VID = usbdev.getVendorId();
			} catch (Exception e){
				VID = 0; 
			}

			try {
				PID = usbdev.getProductId();
			} catch (Exception e){
				PID = 0; 
			}        

			try {
				Mnf = usbdev.getManufacturerName();
			} catch (Exception e){
				Mnf = null; 
			}        

			if (VID == 0 || PID == 0 || Mnf == null){
				continue;
			}

			// This manufacturer name under another vendor id is listed with fixed ids, though
			// readable raw descriptors below overwrite them again.
			if (Mnf.equalsIgnoreCase("CROSSMATCH") && VID != 0x080B){
				VID = 0x080B;
				PID = 0x0109;
			}

			try {
				StringBuilder str = new StringBuilder();
				String strFileName = usbdev.getDeviceName();
				String strSerial = null;
				Manufacturer = Mnf;
				Product = usbdev.getProductName();
				byte[] BD = new byte[0];

				// Without permission no connection is opened, so BD stays empty, serial is blank,
				// rev is 0 and the interface part becomes interface_cnt:0;.
				if(usbman.hasPermission(usbdev)) {
					usbCon = usbman.openDevice(usbdev);
				} else {
					usbCon = null;
				}

				if (usbCon != null){
					BD = usbCon.getRawDescriptors();

					strSerial = usbCon.getSerial();

					// The connection is needed only to copy the descriptors and serial, so it is
					// closed at once.
					usbCon.close();

					// Each length test requires both bytes of a field; e.g. 0x34 at [8] and 0x12
					// at [9] give 0x34 + 0x12 * 256 = 4660, written as vid:4660, while a shorter
					// buffer keeps the UsbDevice values.
					REV = 0;

					// Device descriptor: idVendor, idProduct and bcdDevice, little-endian
					if (10 <= BD.length) VID = (0xff & BD[8])+(0xff & BD[9])*256;
					if (12 <= BD.length) PID = (0xff & BD[10])+(0xff & BD[11])*256;
					if (14 <= BD.length) REV = (0xff & BD[12])+(0xff & BD[13])*256;
				}
				else REV = 0;

				str.append("file:").append(strFileName).append(';');
				str.append("vid:").append(VID).append(';');
				str.append("pid:").append(PID).append(';');
				str.append("rev:").append(REV).append(';');
				str.append("serial:");
				if (strSerial != null) str.append(strSerial);
				str.append(';');
				str.append("manufacturer:");
				if (Manufacturer != null) str.append(Manufacturer);
				str.append(';');
				str.append("product:");
				if (Product != null) str.append(Product);
				str.append(';');

				boolean flConfigValDone = false;

				try {
					// getConfiguration(0) throws when no configuration is reported; the flag then
					// lets DescriptorParser2 take configval from the first configuration
					// descriptor in BD, so the field appears at most once.
					str.append("configval:").append(usbdev.getConfiguration(0).getId()).append(';');
					flConfigValDone = true; 
				} catch (Exception e1) {
				}

				str.append(DescriptorParser2(BD, ';', flConfigValDone));
				if (doLogs) DTRACE("Device found: " + str.toString());
				list.add(str.toString());
			} catch (Exception e) {
			}
		}

		String[] res = list.toArray(new String[list.size()]);

		DTRACE("<== DPFPDDUsbEnumDevices()");
		return res;
	}

	private static String DescriptorParser(UsbDevice usbdev, char delimeter)
	{
		String Response;
		UsbInterface usbif;
		UsbEndpoint  usbep;

		StringBuilder str = new StringBuilder();

		int iactive_interfaces = 0;

		for(int i = 0; i < usbdev.getInterfaceCount(); ++i){	int j;
		usbif = usbdev.getInterface(i);

		if (usbif == null) continue; 

		iactive_interfaces++;
		str.append("interface:").append(i).append(delimeter);
		str.append("id:").append(usbif.getId()).append(delimeter);
		str.append("altsettings:").append(usbif.getAlternateSetting()).append(delimeter);
		str.append("class:").append(usbif.getInterfaceClass()).append(delimeter);
		str.append("subcl:").append(usbif.getInterfaceSubclass()).append(delimeter);
		str.append("proto:").append(usbif.getInterfaceProtocol()).append(delimeter);
		str.append("endp_cnt:").append(usbif.getEndpointCount()).append(delimeter);
		for (j = 0; j < usbif.getEndpointCount(); ++j) {
			usbep = usbif.getEndpoint(j);

			if (usbep == null) continue;

			str.append("endp:").append(j).append(delimeter);
			str.append("addr:").append(usbep.getAddress()).append(delimeter);
			str.append("attrs:").append(usbep.getAttributes()).append(delimeter);
			str.append("interval:").append(usbep.getInterval()).append(delimeter);
			str.append("maxpacksize:").append(usbep.getMaxPacketSize()).append(delimeter);
		}
		}

		Response = "interface_cnt:" + iactive_interfaces + delimeter + str.toString();

		return Response; 
	}     

	// Walks the raw descriptors: each starts with bLength at [i] and bDescriptorType at [i+1]
	private static String DescriptorParser2(byte[] BD, char delimeter, boolean flag_config_done)
	{
		// Yields interface_cnt:N; then, per interface descriptor, its running index, id, alternate
		// setting, class, subclass, protocol and endpoint count, each followed by endp groups
		// numbered from 0. An empty BD gives just interface_cnt:0;.
		int interface_cnt = 0;
		int i,s,c,endp_cnt;
		s = 0;
		endp_cnt = 0;

		StringBuilder str = new StringBuilder();	

		// Each step advances by bLength, and the loop runs only while both bLength and
		// bDescriptorType are inside the buffer. A bLength of 0 cannot advance and stops parsing.
		for (i = 0; i + 1 < BD.length; ){
			c = 0xff & BD[i];
			if (c == 0) break;

			// Type 2 is a configuration descriptor, whose byte 5 is bConfigurationValue.
			if (0x02 == (0xff & BD[i+1]) && !flag_config_done){
				str.append("configval:").append(0xff & BD[i + 5]).append(delimeter);
				flag_config_done = true;
			}
			else if (0x04 == (0xff & BD[i+1])){
				// An interface descriptor needs bytes up to offset 7, and a truncated one ends the
				// walk; offset 4 is its endpoint count.
				if (i + 7 < BD.length){
					str.append("interface:").append(interface_cnt++).append(delimeter);
					str.append("id:").append(0xff & BD[i + 2]).append(delimeter);
					str.append("altsettings:").append(0xff & BD[i + 3]).append(delimeter);
					endp_cnt = (0xff & BD[i + 4]);

					str.append("class:").append(0xff & BD[i + 5]).append(delimeter);
					str.append("subcl:").append(0xff & BD[i + 6]).append(delimeter);
					str.append("proto:").append(0xff & BD[i + 7]).append(delimeter);
					str.append("endp_cnt:").append(endp_cnt).append(delimeter);
					// Endpoint numbering restarts for each interface.
					s = 0;
				}
				else break;
			}
			else if (0x05 == (0xff & BD[i+1]) && endp_cnt > 0){
				// Endpoints are read only after an interface that declared some; wMaxPacketSize is
				// little-endian at offsets 4 and 5, e.g. 0x40, 0x00 give 64.
				if (i + 6 < BD.length){
					str.append("endp:").append(s++).append(delimeter);
					str.append("addr:").append(0xff & BD[i + 2]).append(delimeter);
					str.append("attrs:").append(0xff & BD[i + 3]).append(delimeter);
					str.append("interval:").append(0xff & BD[i + 6]).append(delimeter);
					str.append("maxpacksize:").append((0xff & BD[i + 4]) + ((0xff & BD[i + 5])<<8)).append(delimeter);
				}
				else break;
			}
			// c is at least 1 here, so each pass moves forward; a 9-byte descriptor at 0 puts the
			// next at 9.
			i += c;
		}

		// The count is known only after the walk, so the four inserts, each at index 0, go in
		// reverse to build the prefix interface_cnt:N; ahead of the records.
		str.insert(0, delimeter);
		str.insert(0, interface_cnt);
		str.insert(0, ':');
		str.insert(0, "interface_cnt");

		return str.toString(); 

	}     


	/**
	 * Needs an exact name match and permission already granted, e.g. through
	 * DPFPDDUsbCheckAndRequestPermissions; a missing device, missing permission and a failed
	 * openDevice all throw with the same code.
	 */
	public static DPFPDDUsbHandle DPFPDDUsbOpenDevice(Context appContext,String dname) throws DPFPDDUsbException {    
		DTRACE("==> DPFPDDUsbOpenDevice(" + dname + ")");
		UsbDeviceConnection ucon;
		int retStatus = 0;
		DPFPDDUsbHandle handle = new DPFPDDUsbHandle();

		UsbManager usbman = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);

		HashMap<String, UsbDevice> deviceList = usbman.getDeviceList();
		UsbDevice usbdev = null;
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

		while (deviceIterator.hasNext()) {
			usbdev = deviceIterator.next();
			if (dname.equals(usbdev.getDeviceName()) == true){
				DTRACE("Device found");
				if(usbman.hasPermission(usbdev) == true) { 
					retStatus = 1;
				}
				else {
					DTRACE("DPFPDDUsbOpenDevice: Device " + dname + " - no access right");
					throw new DPFPDDUsbException(96075807);
				}
				break;
			}
		}

		// retStatus is still 0 only when no name matched, since the no-permission case has already
		// thrown.
		if (retStatus == 0){
			DTRACE("DPFPDDUsbOpenDevice: Device " + dname + " - no device");
			throw new DPFPDDUsbException(96075807);
		}
		else {
			DTRACE("openDevice()");
			ucon = usbman.openDevice(usbdev);
			if (ucon == null) {
				DTRACE("openDevice() --> null");
				throw new DPFPDDUsbException(96075807);
			}
		}
		DTRACE("<== DPFPDDUsbOpenDevice() --> <handle>");
		// The handle owns this connection until DPFPDDUsbCloseDevice.
		handle.hConn = ucon;
		return handle;
	}

	public static void DPFPDDUsbCloseDevice(DPFPDDUsbHandle hDev) {
		// Clearing hConn makes a repeated close a no-op.
		if (hDev.hConn != null){
			hDev.hConn.close();
			hDev.hConn = null;
		}
	}


	/**
	 * Valid only between open and close; after close hConn is null and this throws
	 * NullPointerException.
	 */
	public static int DPFPDDUsbGetFD(DPFPDDUsbHandle hDev){
		return hDev.hConn.getFileDescriptor();
	}
}
