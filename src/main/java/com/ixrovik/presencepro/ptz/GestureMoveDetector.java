/*
 * Turns touch gestures into RobotMoveListener direction codes: a confirmed single tap sends 0, a
 * double-tap event sends 1, and a fling sends one of the eight movement codes 10 to 80. A fling
 * first picks its dominant axis from the larger of its horizontal and vertical travel. The angle
 * from computeAngle then turns the move into a diagonal when it falls in a 45-degree-wide sector
 * centred on ±45 or ±135 degrees.
 */
package com.ixrovik.presencepro.ptz;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.ixrovik.presencepro.interfaces.RobotMoveListener;

/**
 * Gesture detection class to determine the direction of a move.  Simple
 * and basic, it indicates in general terms what the user wishes to do.
 */
public class GestureMoveDetector
        extends GestureDetector.SimpleOnGestureListener
{
    private RobotMoveListener listener = null;

    public GestureMoveDetector(RobotMoveListener robotMoveRequestListener)
    {
        super();
        listener = robotMoveRequestListener;
    }

    /* ************************************************
     *
     * GESTURE RECOGNITION INTERFACE METHODS:
     *
     ************************************************ */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        listener.onMoveRequested(0, 0);

        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e)
    {
        // The detector calls this for the down, move and up events of a double tap, so code 1 can
        // be sent more than once for one gesture.
        listener.onMoveRequested(1, 0);

        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        // The angle runs from the start point to the end point, while distanceX and distanceY
        // below run from end to start. A positive distanceX therefore means the finger moved left,
        // and a positive distanceY means it moved up.
        float angle = computeAngle(e1, e2);

        float distanceX = e1.getX() - e2.getX();
        // Example: moving 100 px left and 60 px down gives an angle of about 149 degrees, a
        // horizontal fling inside the 112.5 to 157.5 sector, so code 80. Moving 100 px up and 60
        // px left gives about -121 degrees and code 60.
        float distanceY = e1.getY() - e2.getY();

        // Primarily horizontal
        if (Math.abs(distanceX) > Math.abs(distanceY))
        {
            // Left
            if (distanceX > 0)
            {
                // Bottom left
                if(angle > 112.5 && angle < 157.5) listener.onMoveRequested(80, angle);

                // Top left
                else if(angle > -157.5 && angle < -112.5) listener.onMoveRequested(60, angle);

                // Left
                else listener.onMoveRequested(20, angle);
            }

            // Right
            else if (distanceX < 0)
            {
                // Bottom right
                if(angle > 22.5 && angle < 67.5) listener.onMoveRequested(70, angle);

                // Top right
                else if(angle > -67.5 && angle < -22.5) listener.onMoveRequested(50, angle);

                // Right
                else listener.onMoveRequested(10, angle);
            }
        }

        // Primarily Vertical
        else if (Math.abs(distanceX) <= Math.abs(distanceY))
        {
            // Up
            if (distanceY > 0)
            {
                // Top left
                if(angle > -157.5 && angle < -112.5) listener.onMoveRequested(60, angle);

                // Top right
                else if(angle > -67.5 && angle < -22.5) listener.onMoveRequested(50, angle);

                // Up
                else listener.onMoveRequested(40, angle);
            }

            // Down
            else if ( distanceY < 0)
            {
                // Bottom left
                if(angle > 112.5 && angle < 157.5) listener.onMoveRequested(80, angle);

                // Bottom right
                else if(angle > 22.5 && angle < 67.5) listener.onMoveRequested(70, angle);

                // Down
                else listener.onMoveRequested(30, angle);
            }
        }

        // A zero-length fling matches neither inner branch and sends nothing, yet the event is
        // still reported as consumed.
        return true;
    }

    /**
     * Returns the atan2 of the end-minus-start offsets in degrees, from -180 to 180. Because
     * screen y grows downward, 0 points right, 90 down and -90 up.
     */
    private float computeAngle(MotionEvent e1, MotionEvent e2)
    {
        float xDiff = e2.getX() - e1.getX();
        float yDiff = e2.getY() - e1.getY();
        return (float) Math.toDegrees(Math.atan2(yDiff, xDiff));
    }
}
