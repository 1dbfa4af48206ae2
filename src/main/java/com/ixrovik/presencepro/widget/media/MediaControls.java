/*
 * Control bar built in code and added to a video's parent only when needed. A caller gives it a
 * parent with attachTo and a player with setMediaPlayer, then calls show. show adds the bar as a
 * bottom-aligned child, starts a loop that refreshes the position bar every 500 ms while it shows,
 * and starts the hide timer, which every user action restarts. hide removes the bar from its
 * parent and stops both runnables. It tells the scroll control only when the bar was showing, so
 * repeated hides send one notice.
 */
package com.ixrovik.presencepro.widget.media;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.ixrovik.presencepro.interfaces.VisibilityListener;

/**
 * The bar of controls shown over a playing video: play/pause, a position bar and full screen. It
 * hides itself 3 s after it is shown; while it shows, the scroll control is told to hold still
 * (onVisibilityChanged(false)), and told it may move again once it hides.
 */
public class MediaControls extends LinearLayout {
    /**
     * Milliseconds from the last show or user action until the bar hides itself.
     */
    private static final int HIDE_DELAY = 3000;
    /**
     * Milliseconds between position bar updates while the bar shows.
     */
    private static final int PROGRESS_INTERVAL = 500;

    private final VisibilityListener scrollControl;
    private final ImageButton playButton;
    private final SeekBar seekBar;
    private final ImageButton fullScreenButton;
    private ViewGroup anchor = null;
    private PPMediaView player = null;
    /**
     * Set by show and cleared by hide; it keeps the loop running and pairs each "may move" notice
     * with a show.
     */
    private boolean showing = false;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // The loop ends once showing is false; hide also removes any pending run.
            if (showing) {
                postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public MediaControls(Context context, VisibilityListener scrollControl) {
        super(context);
        this.scrollControl = scrollControl;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.argb(128, 0, 0, 0));

        playButton = new ImageButton(context);
        playButton.setBackgroundColor(Color.TRANSPARENT);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player == null) {
                    return;
                }
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.start();
                }
                updatePlayButton();
                // A tap keeps the bar up for another full delay.
                restartHideTimer();
            }
        });
        addView(playButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        seekBar = new SeekBar(context);
        // The bar's scale is thousandths of the duration: progress 250 on a 60000 ms video means
        // 15000 ms.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags seek, so the progress that updateProgress sets does not loop
                // back into seekTo; an unknown or zero duration does nothing.
                if (fromUser && player != null && player.getDuration() > 0) {
                    // The long product avoids int overflow: a 7,200,000 ms video times 1000
                    // exceeds the int range.
                    player.seekTo((int) ((long) player.getDuration() * progress / 1000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // While the user drags, no hide is pending; onStopTrackingTouch starts the timer
                // again.
                removeCallbacks(hideRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                restartHideTimer();
            }
        });
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        fullScreenButton = new ImageButton(context);
        fullScreenButton.setBackgroundColor(Color.TRANSPARENT);
        fullScreenButton.setImageResource(android.R.drawable.ic_menu_crop);
        fullScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) {
                    // Hiding first detaches the bar and releases the scroll control before the
                    // player switches modes.
                    hide();
                    player.toggleFullScreen();
                }
            }
        });
        addView(fullScreenButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Where the controls go when shown: the bottom of the video's parent. */
    public void attachTo(ViewGroup parent, boolean fullScreen) {
        anchor = parent;
        // In full screen the button shows a close icon, otherwise the crop icon.
        fullScreenButton.setImageResource(fullScreen ? android.R.drawable.ic_menu_close_clear_cancel
                : android.R.drawable.ic_menu_crop);
    }

    public void setMediaPlayer(PPMediaView player) {
        this.player = player;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling the LinearLayout alone would leave its child buttons and bar usable, so each
        // child is set as well.
        super.setEnabled(enabled);
        playButton.setEnabled(enabled);
        seekBar.setEnabled(enabled);
        fullScreenButton.setEnabled(enabled);
    }

    public boolean isShowing() {
        return showing;
    }

    /** Shows the controls as wide as the video (the parent's width when width is 0). */
    public void show(int width) {
        // Without an earlier attachTo, show does nothing.
        if (anchor == null) {
            return;
        }
        // The bar is added only when it has no parent; a show while it is already attached keeps
        // its earlier width and only resets the state and timers.
        if (getParent() == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            anchor.addView(this, params);
        }
        setVisibility(VISIBLE);
        showing = true;
        updatePlayButton();
        // Removing before posting leaves one progress loop running, even when show is called
        // repeatedly.
        removeCallbacks(progressRunnable);
        post(progressRunnable);
        restartHideTimer();
        if (scrollControl != null) {
            // Sent on every show, even when the bar was already showing, while hide sends its
            // notice only once.
            scrollControl.onVisibilityChanged(false);
        }
    }

    public void hide() {
        removeCallbacks(hideRunnable);
        removeCallbacks(progressRunnable);
        // The bar is detached rather than hidden, so the next show adds it again, possibly to
        // another anchor and at a new width.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (showing) {
            showing = false;
            if (scrollControl != null) {
                scrollControl.onVisibilityChanged(true);
            }
        }
    }

    /** A narrow video leaves no room for the position bar. */
    public void adjustForSmallLayout() {
        // Nothing in this class makes the position bar visible again.
        seekBar.setVisibility(GONE);
    }

    private void restartHideTimer() {
        removeCallbacks(hideRunnable);
        // The old callback is removed first so only one hide is ever pending.
        postDelayed(hideRunnable, HIDE_DELAY);
    }

    private void updatePlayButton() {
        boolean playing = player != null && player.isPlaying();
        playButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    private void updateProgress() {
        if (player != null && player.getDuration() > 0) {
            // The position becomes thousandths of the duration, so 15000 of 60000 ms gives 250;
            // the long keeps the product within range.
            seekBar.setProgress((int) ((long) player.getCurrentPosition() * 1000 / player.getDuration()));
        }
    }
}
