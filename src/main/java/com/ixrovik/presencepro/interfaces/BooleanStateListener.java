package com.ixrovik.presencepro.interfaces;

/**
 * Listener interface for shared events on any device property.
 */
public interface BooleanStateListener
{
    /**
     * Indicates the active state of a given property on the hosting device.
     *
     * @param isActive True, if the property is active. False, if the property is not active.
     */
    void onStateChanged(boolean isActive);
}
