/*
 * Assembles codes typed by scanner-like input devices from single key events and hands each
 * finished code to registered listeners. keyPressed buffers mapped characters in a shared list
 * guarded by lock. For most devices an ENTER key turns the buffer into a string, and a short-lived
 * daemon thread hands it to the activity's UI thread. One reader, recognised by its device name,
 * is instead flushed by a timer 150 ms after its last character, off the UI thread.
 * processWholeCode offers each code to listeners in registration order until one claims it, and
 * processError passes failures to all listeners.
 */
package com.bravalio;

import android.app.Activity;
import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BarcodeButtonKeyListener {
	public static long MAX_RFID_BARCODE_MILLIS = 200;
	
	public static int PERCENT_DIVERG = 10;
	public static boolean barcodingEnabled = false;
	
	/**
	 * Copy-on-write, so listeners can be added or removed while another thread is iterating during
	 * delivery.
	 */
	private static final List<ButtonTextEnteredListener> listeners = new CopyOnWriteArrayList<ButtonTextEnteredListener>();
	private static final Object lock = new Object();
	/**
	 * Characters of the code being typed, guarded by lock; it is null after clearBuffers, and the
	 * next keyPressed recreates it.
	 */
	private static volatile List<KeyRecord> pressedKeys;
	private static transient InputManager inputManager;
	private static ScheduledThreadPoolExecutor scheduler;
	
	public static void processWholeCode(String wholeCode, KeyEvent evt, boolean inGuiThread){
		// The listener's result means processing is done, so this is a chain: with listeners A and
		// B, if A returns true then B is never called.
		Iterator<ButtonTextEnteredListener> listenerIter = listeners.iterator();
		boolean keepLooking = true;
		// stop at the first listener that reports the processing as done
		while(listenerIter.hasNext() && keepLooking) {
			ButtonTextEnteredListener listener = listenerIter.next();
			keepLooking = !listener.processButtonTextEntered(wholeCode, evt,  null, inGuiThread);			
		}
	}
	
	public static void processError(String error, Throwable t) {
		for(ButtonTextEnteredListener listener : listeners) {
			listener.errorHappened(error, t);
		}
	}
	
	/**
	 * Drops any partly typed code; keyPressed lazily allocates a new list.
	 */
	public static void clearBuffers() {
		synchronized(lock) {
			pressedKeys = null;
		}
	}

	public static void addListener(ButtonTextEnteredListener listener) {
		// Null and duplicates are ignored, so registering the same listener twice still gives it
		// one call per code.
		if(listener!=null && !listeners.contains(listener))
			listeners.add(listener);
    }
	
    public static void removeListener(ButtonTextEnteredListener listener) {
    	listeners.remove(listener);    	
    }
	
    /**
	 * @return true if event was handled
	 */
	public static boolean keyPressed(Context context, KeyEvent evt, final Activity act) {		
		// Returns true only when an ENTER key completed a code. Ordinary characters are buffered
		// but still reported as not handled, and any exception goes to processError and yields
		// false.
		String wholeCode;
		try {
			if(inputManager==null) {
				inputManager = (InputManager)context.getSystemService(Context.INPUT_SERVICE);
			}
			
			// Auto-repeats, events already tracked and cancelled events are skipped, so holding a
			// key does not add its character several times.
			if(evt.getRepeatCount()>0 || evt.isTracking() || evt.isCanceled())
				return false;
			
			InputDevice device = inputManager.getInputDevice(evt.getDeviceId());
			// Devices whose names are in MultiKeyboards.ignoredDevices bypass buffering entirely.
			if (!MultiKeyboards.ignoredDevices.contains(device.getName())){
				wholeCode = null;
				synchronized(lock) {					
					if(pressedKeys==null)
						pressedKeys = new ArrayList<KeyRecord>();
					String pressed = SoftkeyboardUtils.getChar(evt.getKeyCode());
					// Keys for which SoftkeyboardUtils.getChar returns null are not buffered.
					if(pressed!=null) {
						evt.startTracking();
						if("<ENTER>".equals(pressed)) {
							// Example: keys 1, 2, ENTER yield "12". An ENTER on an empty buffer
							// yields "", which is still delivered and returns true.
							wholeCode = pressedKeysToString();
							pressedKeys = new ArrayList<KeyRecord>();
						} else {
							pressedKeys.add(new KeyRecord(pressed, evt.getDeviceId(), evt.getSource()));
							// TODO: Hack for Jablotron Barcode Reader. 
							if (deviceIsJablotronReader(device)) {
								// The scheduler has one thread and is created on first use.
								// Clearing its queue before each schedule leaves at most one
								// pending flush, so with characters 40 ms apart the code is
								// delivered 150 ms after the last one.
								if (scheduler==null)
									scheduler = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);
								// cancel already scheduled barcode processing
								scheduler.getQueue().clear();
								
								// wait for a little while to assess whether another char is entered and only then parse barcode
								// if no other character is entered by the scanner in this time, this enter is the last, so start parsing
								scheduler.schedule(new Runnable() {
									public void run() {
										try {
											String wholeCode;
											// The buffer is swapped under lock, so keys arriving
											// during delivery start a new code.
											synchronized(lock) {
												wholeCode = pressedKeysToString();
												pressedKeys = new ArrayList<KeyRecord>();
											}
											// Empty buffers are skipped, for example when an ENTER
											// already flushed the code before the timer fired.
											if(wholeCode!=null && wholeCode.length()>0) {
												// inGuiThread is false because this runs on the
												// scheduler thread.
												BarcodeButtonKeyListener.processWholeCode(wholeCode, evt, false);
											}
										} catch(Exception e) {
											BarcodeButtonKeyListener.processError("Error when calling BarcodeButtonKeyListener.processWholeCode of jablotron reader: "+evt, e);
										}
									}
								}, 150, TimeUnit.MILLISECONDS);
							}
						}
					}
					
					// Checked after each key: the 101st character without an ENTER discards the
					// buffer, and typing starts afresh.
					if(pressedKeys.size()>100) // crazy high count are not real barcodes, just to free mem
						pressedKeys = new ArrayList<KeyRecord>(); 
				} // synchronized
				
				if(wholeCode!=null) {
					
					final String codeF = wholeCode;
					// Delivery happens outside the lock. A daemon thread waits 20 ms and then
					// posts processWholeCode to act's UI thread with inGuiThread true; as a daemon
					// it does not keep the process alive.
					Thread t = new Thread() {
						public void run() {
							try {
								sleep(20);
								act.runOnUiThread(new Runnable() {
									public void run() {
										try {
											BarcodeButtonKeyListener.processWholeCode(codeF, evt, true);
										}catch(Exception e) {
											BarcodeButtonKeyListener.processError("Error when calling BarcodeButtonKeyListener.processWholeCode on GUI thread of code: "+codeF+", event: "+evt, e);
										}
									}							
								});
							} catch (Exception e) {
								BarcodeButtonKeyListener.processError("Error when scheduling BarcodeButtonKeyListener.processWholeCode on GUI thread of code: "+codeF+", event: "+evt, e);
							}
						}
					};					
					t.setDaemon(true);
					t.start();
					return true;
				}
			}
		} catch(Exception e) {
			BarcodeButtonKeyListener.processError("Error when processing BarcodeButtonKeyListener.keyPressed of event: "+evt, e);
		}		
		
		return false;
	}


	/**
	 * Concatenates buffered characters in typing order; callers hold lock, and pressedKeys must be
	 * non-null.
	 */
	private static String pressedKeysToString() {
		StringBuilder sb = new StringBuilder();
		Iterator<KeyRecord> i = pressedKeys.iterator();
		while(i.hasNext()) {
			KeyRecord rec = i.next();
			sb.append(rec.ch);
		}
		return sb.toString();
	}
	
	/**
	 * True only when the device name contains the fixed reader name; a null device or null name
	 * gives false.
	 */
	private static boolean deviceIsJablotronReader(InputDevice device) {
		if (device == null || device.getName() == null)
			return false;
		return device.getName().contains("JABLOTRON ALARMS a.s. USB RFID Reader");
	}
	
	public static interface ButtonTextEnteredListener {
		/**
		 * 
		 * @param text
		 * @param textUpTillNextScheduledMethod
		 * @param inGuiThread
		 * @return is processing done
		 */
		public boolean processButtonTextEntered(final String text, final KeyEvent evt, final String textUpTillNextScheduledMethod, final boolean inGuiThread);
		
		public void errorHappened(final String error, final Throwable t);
	}
	
	/**
	 * One buffered keystroke; only ch is read in this class, and deviceId and source are stored
	 * alongside it.
	 */
	public static class KeyRecord {
		private String ch;
		private int deviceId;
		private int source;

		public KeyRecord(String ch, int deviceId, int source) {
			this.ch = ch;
			this.deviceId = deviceId;
			this.source = source;
		}
	}
	
	
	
}
