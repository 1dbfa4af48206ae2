package com.ixrovik.presencepro.robot;

/**
 * Told of each move a gesture asks the robot mount for: the direction code RobotController's
 * moveByDirection takes (10-19 left, 20-29 right, 30-39 up, 40-49 down; the last digit is the
 * speed) and the gesture's angle in degrees.
 */
public interface DirectionListener {
    void onDirectionChanged(int direction, int angle);
}
