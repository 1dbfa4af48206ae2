package com.ixrovik.virtuoso.util;

/**
 * Text checks shared by the app.
 */
public class StringUtils {
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** A stored "yyyy-MM-dd HH:mm:ss" time as the phone shows dates and times; other text as it is. */
	public static String formatTime(String time) {
		if (isEmpty(time)) {
			return "";
		}
		try {
			java.util.Date date = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).parse(time);
			return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT).format(date);
		} catch (java.text.ParseException e) {
			return time;
		}
	}

	/** True for a non-empty text of decimal digits only, e.g. "42"; false for null, "", "-1" or "4.2". */
	public static boolean isNumeric(String s) {
		if (isEmpty(s)) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
