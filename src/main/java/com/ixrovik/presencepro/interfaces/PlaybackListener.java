/*
 * Playback callbacks for readiness, pause, stop, seek and completion, plus string errors and
 * progress events.
 */
package com.ixrovik.presencepro.interfaces;

public interface PlaybackListener {
    void onReady();

    void onError(String error);

    void onEvent(String msg, String errorCode, int progress);

    void onPause();

    void onStop();

    void onComplete();

    void onSeek();
}
