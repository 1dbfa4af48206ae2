package com.ixrovik.presencepro.bluetooth;

/**
 * Told what the robot mount under the camera does, and asked which camera looks out of it.
 */
public interface CameraStateListener {
    void onRobotMoving();

    void onRobotStopped();

    void onRemoteCommand();

    /**
     * True when the front camera is the one in use, so up and down are mirrored.
     */
    boolean isFrontCamera();
}
