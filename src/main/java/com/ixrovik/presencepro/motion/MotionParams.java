/*
 * Holds the recording and frame settings that MotionDetector extends and reads: the max record
 * time in seconds, whether that limit is lifted, whether recording is armed, and the overlay frame
 * size.
 */
package com.ixrovik.presencepro.motion;

import android.graphics.Point;

import com.ixrovik.presencepro.helpers.AppLogger;

public abstract class MotionParams
{
    public int maxRecordTime                = 0;
    public int framesPerSecond              = 0;
    public boolean recordLimitDisabled      = false;
    /**
     * Volatile so a value written on one thread is seen by the frame and timer threads; the
     * detector clears it after each recording.
     */
    public volatile boolean recordingEnabled= false;
    public Point frameSize = null;

    public void setMaxRecordTime(int nRecordMax) {
        AppLogger.logError("PPMotionParam", "Max recording time being changed to: " + nRecordMax);
        this.maxRecordTime = nRecordMax;
    }

    public void setFramesPerSecond(int nFramePerSecond) {
        this.framesPerSecond = nFramePerSecond;
    }

    public void setRecordLimitDisabled(boolean bDoNotRecordMax) {
        this.recordLimitDisabled = bDoNotRecordMax;
    }

    public void setRecordingEnabled(boolean bRecordingEnabled) {
        this.recordingEnabled = bRecordingEnabled;
    }

    public boolean isRecordingEnabled() {
        return this.recordingEnabled;
    }

    public void setFrameSize(Point size) {
        this.frameSize = size;
    }
}
