package com.bravalio;

import android.app.Activity;
import android.content.Context;
import android.hardware.input.InputManager;
import android.util.Log;
import android.view.InputDevice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Codes typed by keyboard-like readers (barcode, RFID) reach two listeners:
 * <ul>
 * <li>keys of the input devices Android reports, through MainActivity.dispatchKeyEvent and
 * BarcodeButtonKeyListener;</li>
 * <li>keys of the keyboards that the kernel lists in proc/bus/input/devices but Android does not
 * report (e.g. readers hidden from Android so they type into no page), read from their evdev
 * files dev/input/eventN. Paths are under a root folder, "/" unless the system property
 * {@link #ROOT_PROPERTY} names another.</li>
 * </ul>
 */
public class MultiKeyboards {
	public static final String TAG = "MultiKeyboards";
	public static final String ROOT_PROPERTY = "multikeyboards.root";

	/** Names of input devices that are not readers: Android's virtual keyboard and built-in keys. */
	public static final Set<String> ignoredDevices = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			"Virtual", "gpio-keys", "adc-keys", "rk29-keypad", "rk805 pwrkey", "Power Button", "Sleep Button")));

	// struct input_event: struct timeval (two longs), __u16 type, __u16 code, __s32 value
	private static final int EVENT_SIZE = System.getProperty("os.arch", "").contains("64") ? 24 : 16;
	private static final int EV_KEY = 1;
	private static final int KEY_ENTER = 28;
	private static final int KEY_KPENTER = 96;
	private static final long POLL_MILLIS = 50;

	private static BarcodeButtonKeyListener.ButtonTextEnteredListener keyListener;
	private static final List<EventReader> readers = new ArrayList<EventReader>();

	public static synchronized void setListeningEnabled(Activity activity, boolean enabled,
			BarcodeButtonKeyListener.ButtonTextEnteredListener listener, MultiKeyboardListener inputListener) {
		BarcodeButtonKeyListener.removeListener(keyListener);
		keyListener = null;
		for (EventReader reader : readers) {
			reader.stopped = true;
			reader.interrupt();
		}
		readers.clear();

		BarcodeButtonKeyListener.barcodingEnabled = enabled;
		if (!enabled)
			return;
		keyListener = listener;
		BarcodeButtonKeyListener.addListener(listener);
		if (inputListener == null)
			return;

		Set<String> reported = new HashSet<String>();
		InputManager inputManager = (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
		for (int id : inputManager.getInputDeviceIds()) {
			InputDevice device = inputManager.getInputDevice(id);
			if (device != null)
				reported.add(device.getName());
		}
		File root = new File(System.getProperty(ROOT_PROPERTY, "/"));
		File devices = new File(root, "proc/bus/input/devices");
		try (BufferedReader in = new BufferedReader(new FileReader(devices))) {
			String name = null, phys = "", line;
			while ((line = in.readLine()) != null) {
				if (line.startsWith("N: Name="))
					name = line.substring(8).replace("\"", "");
				else if (line.startsWith("P: Phys="))
					phys = line.substring(8).replaceFirst("/input\\d+$", "");
				else if (line.startsWith("H: Handlers=") && name != null && !ignoredDevices.contains(name) && !reported.contains(name)) {
					List<String> handlers = Arrays.asList(line.substring(12).trim().split("\\s+"));
					for (String handler : handlers) {
						if (handler.matches("event\\d+") && handlers.contains("kbd")) {
							EventReader reader = new EventReader(new InputDevice2(name, phys), new File(root, "dev/input/" + handler), inputListener);
							readers.add(reader);
							reader.start();
						}
					}
				} else if (line.trim().isEmpty()) {
					name = null;
					phys = "";
				}
			}
		} catch (IOException e) {
			Log.w(TAG, "No Linux input devices to read: " + devices, e);
		}
	}

	/** @return what the Linux key code types, as SoftkeyboardUtils.getChar does for Android's */
	static String linuxKeyChar(int code) {
		if (code == KEY_ENTER || code == KEY_KPENTER)
			return "<ENTER>";
		String main = "\0\0" + "1234567890-=" + "\0\0" + "QWERTYUIOP[]" + "\0\0" + "ASDFGHJKL;'`" + "\0" + "\\ZXCVBNM,./" + "\0*\0 ";
		char c = '\0';
		if (code >= 0 && code < main.length())
			c = main.charAt(code);
		else if (code >= 71 && code <= 83)
			c = "789-456+1230.".charAt(code - 71);
		else if (code == 98)
			c = '/';
		return c == '\0' ? null : String.valueOf(c);
	}

	private static class EventReader extends Thread {
		private final InputDevice2 device;
		private final File eventFile;
		private final MultiKeyboardListener listener;
		volatile boolean stopped;

		EventReader(InputDevice2 device, File eventFile, MultiKeyboardListener listener) {
			super(TAG + " " + eventFile);
			setDaemon(true);
			this.device = device;
			this.eventFile = eventFile;
			this.listener = listener;
		}

		@Override
		public void run() {
			try (InputStream in = new FileInputStream(eventFile)) {
				byte[] event = new byte[EVENT_SIZE];
				int filled = 0;
				StringBuilder code = new StringBuilder();
				while (!stopped) {
					int n = in.read(event, filled, EVENT_SIZE - filled);
					if (n < 0) {
						// a device file blocks; a plain file ends until more is written
						Thread.sleep(POLL_MILLIS);
						continue;
					}
					filled += n;
					if (filled < EVENT_SIZE)
						continue;
					filled = 0;
					ByteBuffer buffer = ByteBuffer.wrap(event).order(ByteOrder.nativeOrder());
					// key presses only: value 1 (0 is release, 2 autorepeat)
					if (stopped || buffer.getShort(EVENT_SIZE - 8) != EV_KEY || buffer.getInt(EVENT_SIZE - 4) != 1)
						continue;
					String pressed = linuxKeyChar(buffer.getShort(EVENT_SIZE - 6) & 0xffff);
					if ("<ENTER>".equals(pressed)) {
						if (code.length() > 0)
							listener.processTextEntered(code.toString(), device);
						code.setLength(0);
					} else if (pressed != null) {
						code.append(pressed);
						if (code.length() > 100) // crazy high count are not real codes
							code.setLength(0);
					}
				}
			} catch (FileNotFoundException e) {
				Log.w(TAG, "Input device not readable, skipped: " + eventFile, e);
			} catch (InterruptedException e) {
				// stopped
			} catch (IOException e) {
				Log.i(TAG, "Input device gone: " + eventFile, e);
			} catch (Exception e) {
				listener.errorEncountered("Error while reading input device " + device.name + ": " + eventFile, e, true);
			}
		}
	}

	public interface MultiKeyboardListener {
		void processTextEntered(String code, InputDevice2 inputDevice);

		void errorEncountered(String message, Exception e, boolean silent);
	}

	public static class InputDevice2 {
		public final String name;
		/** Phys less its /inputN suffix: the port the device is plugged into */
		public final String physWithoutInputSuffix;

		public InputDevice2(String name, String physWithoutInputSuffix) {
			this.name = name;
			this.physWithoutInputSuffix = physWithoutInputSuffix;
		}
	}
}
