/*
 * Static helpers that forward debug text to AppLogger under the shared TAG, test an object for
 * null, and check whether every bit of one flag mask is set in another.
 */
package com.ixrovik.presencepro.widget.timline;

import com.ixrovik.presencepro.helpers.AppLogger;

public class Logger {

	public static String TAG = "TangYu";
	private static boolean loggable = false;
	private static boolean verbose = false;
	private static boolean debugEnabled = false;

	public static void log(String log) {

		AppLogger.logDebug(TAG,log);
	}

	public static boolean isNull(Object object) {
		return (object == null);
	}

	public static boolean hasFlag(final int sourceFlag, final int compareFlag) {
		// True only when all bits of compareFlag are present, e.g. 0b110 with 0b010 gives true; a
		// compareFlag of 0 always gives true.
		return ((sourceFlag & compareFlag) == compareFlag);
	}

}
