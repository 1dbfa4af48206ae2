/*
 * Builds its layout in code: a black FrameLayout with one centred PPMediaView that fills it.
 * Playback starts only once the player is prepared, at the requested position. Leaving goes
 * through the view's toggleFullScreen rather than through a finish call here, and onDestroy
 * releases the view's player.
 */
package com.ixrovik.presencepro.views.videos;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ixrovik.presencepro.widget.media.PPMediaView;

/**
 * Plays the video at extra "URI" over the whole screen from the position in extra "SEEK". Back
 * (or the controls' full-screen button) ends it with RESULT_OK, the position reached in "SEEK"
 * and "FULLSCREEN" true.
 */
public class PPVideoFullScreenActivity extends Activity {
    private PPMediaView videoView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Final so the prepared listener can read it; a missing extra gives 0, which starts from
        // the beginning.
        final int seek = getIntent().getIntExtra("SEEK", 0);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        videoView = new PPMediaView(this);
        videoView.fullScreen = true;
        // The orientation is read once at creation and passed to the view.
        videoView.setPortrait(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        videoView.setUri(getIntent().getStringExtra("URI"));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Only a positive position seeks; 0 or a negative value plays from the start.
                if (seek > 0) {
                    mp.seekTo(seek);
                }
                videoView.start();
            }
        });
        root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(root);
    }

    @Override
    public void onBackPressed() {
        // Back does not finish the screen here. It makes the same toggleFullScreen call as the
        // controls' full-screen button, which ends the screen with the result.
        videoView.toggleFullScreen();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy so the view's player is released when the screen goes away.
        videoView.release();
    }
}
