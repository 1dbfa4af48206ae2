/*
 * Handles flings from a GestureDetector. The fling's start and end points give an offset. The
 * larger axis and its sign pick the direction base, and speed scales that axis's length by the
 * matching screen dimension into 1 to 9. The speed is added to the base before the listener is
 * told.
 */
package com.ixrovik.presencepro.robot;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns a fling on the video into a robot move: the main axis of the fling picks the direction
 * and its length against the screen size the speed (1 to 9).
 */
public class GestureListener extends GestureDetector.SimpleOnGestureListener {
    private final DirectionListener listener;
    private final Point screenSize;

    public GestureListener(DirectionListener listener, Point screenSize) {
        this.listener = listener;
        this.screenSize = screenSize;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Reports the down as handled, so a caller that returns the detector's result keeps
        // getting the moves that make up a fling.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || e2 == null) {
            return false;
        }
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        // Screen y grows downward, so a fling straight up gives -90 and one to the left gives 180.
        int angle = (int) Math.toDegrees(Math.atan2(dy, dx));
        int direction;
        if (Math.abs(dx) > Math.abs(dy)) {
            direction = (dx < 0 ? 10 : 20) + speed(Math.abs(dx), screenSize.x);
        } else if (dy != 0) {
            direction = (dy < 0 ? 30 : 40) + speed(Math.abs(dy), screenSize.y);
        } else {
            return false;
        }
        listener.onDirectionChanged(direction, angle);
        return true;
    }

    private static int speed(float distance, int size) {
        // Example: a 540 px leftward fling on a screen 1080 px wide gives 1 + round(8 × 540 /
        // 1080) = 5, so direction 15; a fling longer than the screen is capped at 9.
        int speed = size > 0 ? 1 + Math.round(8 * distance / size) : 1;
        return Math.max(1, Math.min(9, speed));
    }
}
