/*
 * Delivers a single string through onText.
 */
package com.ixrovik.presencepro.interfaces;

public interface TextCallback {
    void onText(String text);
}
