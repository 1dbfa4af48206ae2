/*
 * Draws one timeline slot as a bar along a baseline, one slot width wide and by default 40 dp
 * tall. The bar's height grows with the slot's file count up to five, and it is blue while any of
 * those files is unviewed, otherwise grey. A click on a bar with files passes the bar's screen
 * centre and the slot's label to the listener, which the timeline can use to scroll that bar to
 * its centre.
 */
package com.ixrovik.presencepro.widget.timline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.ixrovik.virtuoso.models.PPDeviceFileDetailsModel;

/**
 * One slot of a timeline day drawn as a bar: its height grows with the slot's files (full at five),
 * blue while one of them is not viewed, grey otherwise. A click on a bar with files reports the
 * bar and the slot's newest file to the click listener.
 */
public class PPVideoGroupBarView extends View {
    private static final int FULL_COUNT = 5;

    private TimeSlot slot = null;
    private int position = 0;
    private int parentPosition = 0;
    private VideoBarClickListener clickListener = null;
    private final Paint barPaint = new Paint();
    private final Paint linePaint = new Paint();

    public PPVideoGroupBarView(Context context) {
        super(context);
        linePaint.setColor(Color.LTGRAY);
        // Empty slots ignore clicks; label is the newest file's id only once the slot has been
        // refreshed.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null && slot != null && slot.getFiles().size() > 0) {
                    int[] location = new int[2];
                    getLocationOnScreen(location);
                    clickListener.onVideoBarClick(location[0] + getWidth() / 2, slot.label);
                }
            }
        });
    }

    public void setVideoGroupModel(TimeSlot slot) {
        this.slot = slot;
        invalidate();
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setParentPosition(int parentPosition) {
        this.parentPosition = parentPosition;
    }

    public void setVideoBarClickListener(VideoBarClickListener listener) {
        clickListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 40 dp in pixels, e.g. 120 at density 3; resolveSize lets an exact or smaller height from
        // the parent win.
        int height = (int) (40 * getResources().getDisplayMetrics().density);
        // One slot width each, so slotCount bars span the screen's width.
        setMeasuredDimension(TimeSlotLayout.getSlotWidth(getContext()), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The baseline is drawn even when there is no bar.
        canvas.drawLine(0, height - 1, width, height - 1, linePaint);
        if (slot == null || slot.getFiles().isEmpty()) {
            return;
        }
        boolean hasNew = false;
        for (PPDeviceFileDetailsModel file : slot.getFiles()) {
            hasNew |= !file.isViewed;
        }
        barPaint.setColor(hasNew ? Color.rgb(33, 150, 243) : Color.GRAY);
        int count = Math.min(slot.getFiles().size(), FULL_COUNT);
        // E.g. three files at height 100 put the top at 40; six or more files fill the whole
        // height.
        float top = height - height * count / (float) FULL_COUNT;
        canvas.drawRect(1, top, width - 1, height, barPaint);
    }
}
