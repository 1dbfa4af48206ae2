package com.ixrovik.presencepro.interfaces;

/**
 * Simple listener interface for handling movement requests for a Robotic control.
 */
public interface RobotMoveListener
{
    /**
     * Callback to be called when a move request is initiated.  The direction is one of
     * 0 (stop), 1 (reset), 10, 20, 30, 40, 50, 60, 70 or 80.
     *
     * @param direction The direction code of the requested move.
     * @param angle     The angle of the gesture in degrees.
     */
    void onMoveRequested(int direction, float angle);
}
