package com.ixrovik.presencepro.views.videos;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal bar showing the share of video storage in use, 0 to 100.
 */
public class PPVideoProgressBar extends ProgressBar {

    public PPVideoProgressBar(Context context) {
        this(context, null);
    }

    public PPVideoProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setMax(100);
    }
}
