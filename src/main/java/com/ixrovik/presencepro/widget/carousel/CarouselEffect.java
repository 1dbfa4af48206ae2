package com.ixrovik.presencepro.widget.carousel;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Scroll listener that shrinks the carousel's items the further they are from its centre: an item
 * on the centre is at full size, one an item's width or more away at 80%.
 */
public class CarouselEffect extends RecyclerView.OnScrollListener {
    private static final float MIN_SCALE = 0.8f;

    private final int center;
    private final PPLinearLayoutManager layoutManager;

    public CarouselEffect(Context context, int center, PPLinearLayoutManager layoutManager, RecyclerView recyclerView) {
        this.center = center;
        this.layoutManager = layoutManager;
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                applyScale();
            }
        });
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        applyScale();
    }

    private void applyScale() {
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            if (child == null || child.getWidth() == 0) {
                continue;
            }
            float distance = Math.abs((child.getLeft() + child.getRight()) / 2f - center);
            float scale = 1f - (1f - MIN_SCALE) * Math.min(1f, distance / child.getWidth());
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }
}
