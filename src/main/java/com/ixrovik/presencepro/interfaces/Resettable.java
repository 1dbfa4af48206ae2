/*
 * Single-method contract for any object that supports a reset call.
 */
package com.ixrovik.presencepro.interfaces;

public interface Resettable {
    void reset();
}
