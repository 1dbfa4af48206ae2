package com.ixrovik.presencepro.recording;

/**
 * Shared state of one recording's muxer: how many tracks it takes and how many have been added.
 * The muxer may start once every track is ready.
 */
public class RecordingState {
    private static final RecordingState instance = new RecordingState();

    private int trackCount = 1;
    private int readyTracks = 0;

    public static RecordingState getInstance() {
        return instance;
    }

    /**
     * Starts a new recording that takes this many tracks, none of them ready yet.
     */
    public synchronized void reset(int tracks) {
        trackCount = tracks;
        readyTracks = 0;
    }

    public synchronized void setTrackReady() {
        readyTracks++;
    }

    public synchronized boolean isReady() {
        return readyTracks >= trackCount;
    }
}
