package com.ixrovik.presencepro.widget.timline;

/**
 * Told when a timeline bar with files is clicked: the bar's centre as a screen x coordinate and
 * the id of the slot's newest file.
 */
public interface VideoBarClickListener {
    void onVideoBarClick(int cords, String sID);
}
