package com.ixrovik.presencepro.widget.carousel;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The carousel's layout manager: a LinearLayoutManager whose scrolling can be switched off while
 * a video's controls are in use.
 */
public class PPLinearLayoutManager extends LinearLayoutManager {
    private boolean scrollEnabled = true;

    public PPLinearLayoutManager(Context context) {
        super(context);
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    @Override
    public boolean canScrollHorizontally() {
        return scrollEnabled && super.canScrollHorizontally();
    }

    @Override
    public boolean canScrollVertically() {
        return scrollEnabled && super.canScrollVertically();
    }
}
