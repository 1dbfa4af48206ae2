/*
 * Wraps android.util.Log behind one static switch, so each method writes only while enabled is
 * true. Debug and error messages go through String.format when extra arguments are given.
 */
package com.ixrovik.presencepro.helpers;

import android.util.Log;

import java.util.IllegalFormatException;

public class AppLogger {
    public static boolean enabled = true;
    
    /** Update the logging state to enable or disable logging **/
    public static void setEnabled(boolean bflag){
        enabled = bflag;
    }
    
    public static void logDebug(String strTag, String strMsg,Object... args) {
    	if (enabled) {
    		// A pattern that doesn't match its arguments throws IllegalFormatException; the stack
    		// trace is printed and the message is not logged.
    		try {
    			Log.d(strTag, _set(strMsg, args));
    		} catch (IllegalFormatException e) {
    		    e.printStackTrace();
    		}
    	}
    }
    
    public static void logError(String strTag, String strMsg,Object... args) {
    	if (enabled) {
    		try {
    			Log.e(strTag, _set(strMsg, args));
    		} catch (IllegalFormatException e) {
    		    e.printStackTrace();
    		}
    	}
    }

    public static void logThrowable(String strTag, String strMsg, Throwable thr) {
    	if (enabled) {
    		Log.e(strTag, strMsg, thr);
    	}
    }

    // Formats the message only when arguments are given
    private static String _set(String a, Object... b) {
        // With an empty argument array the text is returned untouched, so a plain message
        // containing "%" is logged as is.
        return (a != null && b.length > 0) ? String.format(a, b) : a;
    }
}
