package com.ixrovik.presencepro.widget.media;

import android.content.Context;
import android.media.MediaPlayer;

import com.ixrovik.presencepro.interfaces.VisibilityListener;

/**
 * A PPMediaView that may be started before it is prepared: it then starts itself as soon as it
 * is, before its prepared listener runs.
 */
public class MediaPlayerView extends PPMediaView {

    public MediaPlayerView(Context context, VisibilityListener scrollControl) {
        super(context, scrollControl);
        setOnPreparedListener(null);
    }

    @Override
    public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener) {
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (targetState == 3) {
                    start();
                }
                if (listener != null) {
                    listener.onPrepared(mp);
                }
            }
        });
    }
}
