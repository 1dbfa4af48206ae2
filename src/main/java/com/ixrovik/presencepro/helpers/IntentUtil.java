package com.ixrovik.presencepro.helpers;

import android.content.Intent;

/**
 * Reads intent extras with a default for missing ones.
 */
public class IntentUtil {

    /**
     * @return the string extra, or an empty <code>String</code> when the intent has none under the key
     */
    public static String getStringExtra(Intent intent, String key) {
        String value = intent.getStringExtra(key);
        return value == null ? "" : value;
    }
}
