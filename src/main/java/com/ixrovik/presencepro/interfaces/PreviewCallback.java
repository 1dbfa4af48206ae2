/*
 * Receives each preview frame as a raw byte array.
 */
package com.ixrovik.presencepro.interfaces;

public interface PreviewCallback {
    void onFrame(byte[] frame);
}
