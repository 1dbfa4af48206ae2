package com.ixrovik.virtuoso.util;

import android.util.Log;

/**
 * Logging of the virtuoso layer, off unless AppConfig turns it on.
 */
public class LogUtil {
	private static boolean enabled = false;

	public static void setEnabled(boolean on) {
		enabled = on;
	}

	public static void debug(String tag, String msg) {
		if (enabled) Log.d(tag, String.valueOf(msg));
	}

	public static void log(String tag, String msg) {
		if (enabled) Log.i(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg) {
		if (enabled) Log.e(tag, String.valueOf(msg));
	}
}
