/*
 * Each method returns a value only when the input splits into exactly two parts and the tag
 * matches. Otherwise it returns a fixed sentinel, e.g. "RET_INT::42" gives 42 and "RET_BOOL::TRUE"
 * gives false.
 */
package com.lannotix.wificam.core.jni.reply;

// Parses native replies of the form "TYPE::value".
public class ReplyParser {
	public static boolean parseBool (String data) {
		boolean rst = false;
		// A value that itself contains "::" gives three parts. "RET_BOOL::" gives one, because
		// split drops trailing empty strings.
		String[] list = data.split("::");
		if (list.length == 2) {
			if (list[0].equals("RET_BOOL")) {
				rst = list[1].equals("true") ? true : false;
			}
		} else {
			rst = false;
		}

		return rst;
	}

	public static double parseDouble (String data) {
		double val = -1.0;
		String[] list = data.split("::");
		if (list.length == 2) {
			if (list[0].equals("RET_DOUBLE")) {
				// Unparsable text throws NumberFormatException rather than returning -1.0.
				val = Double.parseDouble(list[1]);
			}
		} else {
			val = -1.0;
		}
		return val;
	}

	public static int parseErrorCode (String data) {
		int err = -11111;
		String[] list = data.split("::");
		if (list.length == 2) {
			if (list[0].equals("RET_ERR")) {
				err = Integer.parseInt(list[1]);
			}
		} else {
			err = -11111;
		}
		return err;
	}

	public static int parseInt(String data) {
		int value = -1;
		String[] list = data.split("::");
		if (list.length == 2) {
			if (list[0].equals("RET_INT")) {
				value = Integer.parseInt(list[1]);
			}
		} else {
			value = -1;
		}
		return value;
	}

	public static String parseString(String data) {
		String value = null;
		String[] list = data.split("::");
		if (list.length == 2) {
			if (list[0].equals("RET_STRING")) {
				value = list[1];
			}
		} else {
			value = null;
		}
		return value;
	}
}
