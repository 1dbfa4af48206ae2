package com.ixrovik.presencepro.views.camera;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.interfaces.RequestCallback;

/**
 * Plays a camera's stream URL with Android's MediaPlayer on a surface it adds as the second child
 * of the screen's video container (R.id.surfaceview). The screen hears onLoadedItem once the
 * stream is opened, onEmpty when it plays, onLoaded when it ends, onFailed on a player error and
 * onEmptyFor when there is no URL to play.
 */
public class CameraPlayer implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = CameraPlayer.class.getSimpleName();

    private final Activity activity;
    private final RequestCallback callback;
    private MediaPlayer mediaPlayer = null;
    private SurfaceView surfaceView = null;

    public CameraPlayer(Activity activity, RequestCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Puts the video surface in the screen and makes the player.
     */
    public void prepare() {
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.surfaceview);
        surfaceView = new SurfaceView(activity);
        surfaceView.getHolder().addCallback(this);
        container.addView(surfaceView, Math.min(1, container.getChildCount()),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build());
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    /**
     * Opens the stream and starts it once it is ready.
     */
    public void play(String url) {
        if (mediaPlayer == null) {
            prepare();
        }
        if (url == null || url.isEmpty()) {
            callback.onEmptyFor(activity.getString(R.string.communication_error));
            return;
        }
        try {
            mediaPlayer.setDataSource(url);
            callback.onLoadedItem(url);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            AppLogger.logError(TAG, "Cannot open the stream: " + e);
            callback.onFailed(String.valueOf(e.getMessage()));
        }
    }

    /**
     * Stops the player and takes its surface out of the screen.
     */
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (surfaceView != null && surfaceView.getParent() != null) {
            ((ViewGroup) surfaceView.getParent()).removeView(surfaceView);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        callback.onEmpty();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        callback.onLoaded();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AppLogger.logError(TAG, "Player error " + what + "/" + extra);
        callback.onFailed(what + "/" + extra);
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
        }
    }
}
