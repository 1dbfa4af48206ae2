/*
 * Reports a boolean visibility change through onVisibilityChanged.
 */
package com.ixrovik.presencepro.interfaces;

public interface VisibilityListener {
    void onVisibilityChanged(boolean active);
}
