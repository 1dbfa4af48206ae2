package com.ixrovik.presencepro.streaming.callbacks;

/**
 * Callbacks of a streaming viewer session; the IP camera viewer keeps one with nothing to hear.
 */
public interface ViewerCallback {
}
