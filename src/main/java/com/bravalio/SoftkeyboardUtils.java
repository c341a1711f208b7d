package com.bravalio;

import android.view.KeyEvent;

/**
 * Characters that keyboard-like readers (barcode, RFID) type, by Android key code.
 */
public class SoftkeyboardUtils {

	/**
	 * @return the character the key types (letters upper case, as the key's label, since readers
	 * of codes type upper case), "<ENTER>" for the Enter keys, null for keys that type nothing
	 */
	public static String getChar(int keyCode) {
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
			return String.valueOf((char) ('0' + keyCode - KeyEvent.KEYCODE_0));
		if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9)
			return String.valueOf((char) ('0' + keyCode - KeyEvent.KEYCODE_NUMPAD_0));
		if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z)
			return String.valueOf((char) ('A' + keyCode - KeyEvent.KEYCODE_A));
		switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_NUMPAD_ENTER:
				return "<ENTER>";
			case KeyEvent.KEYCODE_SPACE: return " ";
			case KeyEvent.KEYCODE_MINUS:
			case KeyEvent.KEYCODE_NUMPAD_SUBTRACT: return "-";
			case KeyEvent.KEYCODE_PLUS:
			case KeyEvent.KEYCODE_NUMPAD_ADD: return "+";
			case KeyEvent.KEYCODE_STAR:
			case KeyEvent.KEYCODE_NUMPAD_MULTIPLY: return "*";
			case KeyEvent.KEYCODE_SLASH:
			case KeyEvent.KEYCODE_NUMPAD_DIVIDE: return "/";
			case KeyEvent.KEYCODE_PERIOD:
			case KeyEvent.KEYCODE_NUMPAD_DOT: return ".";
			case KeyEvent.KEYCODE_COMMA:
			case KeyEvent.KEYCODE_NUMPAD_COMMA: return ",";
			case KeyEvent.KEYCODE_EQUALS:
			case KeyEvent.KEYCODE_NUMPAD_EQUALS: return "=";
			case KeyEvent.KEYCODE_POUND: return "#";
			case KeyEvent.KEYCODE_AT: return "@";
			case KeyEvent.KEYCODE_SEMICOLON: return ";";
			case KeyEvent.KEYCODE_APOSTROPHE: return "'";
			case KeyEvent.KEYCODE_GRAVE: return "`";
			case KeyEvent.KEYCODE_BACKSLASH: return "\\";
			case KeyEvent.KEYCODE_LEFT_BRACKET: return "[";
			case KeyEvent.KEYCODE_RIGHT_BRACKET: return "]";
			default: return null;
		}
	}
}
