package com.ixrovik.presencepro.interfaces;

/**
 * What the media controls ask of the player they drive about full screen.
 */
public interface IPPMediaControlListener {
    boolean isFullScreen();

    void toggleFullScreen();
}
