/*
 * Receives a request with a string argument and a Handler passed alongside it.
 */
package com.ixrovik.presencepro.interfaces;

import android.os.Handler;

public interface ServiceListener {
    void onRequest(Handler listener, String arg);
}
