/*
 * Contract for a view that shows an RTSP preview in a supplied FrameLayout, selects presets up to
 * getMaxPreset, and exposes speed, zoom level, mute, enabled state and a status string.
 */
package com.ixrovik.presencepro.interfaces;

import android.widget.FrameLayout;

public interface PtzView {
    String[] getPresetNames();

    int getMaxPreset();

    void showPreview(String rtspURL, final int maxPreset, String tmpFilePath, FrameLayout previewLayout);

    void reset();

    void start();

    void stop();

    void setPreset(int preset);

    int getSpeed();

    void setMuted(boolean muted);

    void setSpeed(final int newDuration);

    void setEnabledState(boolean b);

    int getCurrentPreset();

    int getZoomLevel();

    String getStatus();
}
