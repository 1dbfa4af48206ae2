package com.ixrovik.presencepro.widget.timline;

import android.content.Context;

/**
 * How the slots of a timeline day are laid out: a day row holds this many slot bars across the
 * screen's width.
 */
public class TimeSlotLayout {
    static int slotCount = 1;

    public static void setSlotWidth(int count) {
        slotCount = Math.max(1, count);
    }

    /** The width in pixels of one slot bar. */
    static int getSlotWidth(Context context) {
        return Math.max(1, context.getResources().getDisplayMetrics().widthPixels / slotCount);
    }
}
