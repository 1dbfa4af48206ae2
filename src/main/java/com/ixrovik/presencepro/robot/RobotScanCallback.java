package com.ixrovik.presencepro.robot;

import java.util.List;

/**
 * Receives what a KubiController's robot search finds and how the controller's state changes.
 */
public interface RobotScanCallback {
    void robotScanComplete(KubiController manager, List<RobotDevice> devices);

    void robotManagerStatusChanged(KubiController manager, int oldStatus, int newStatus);

    void robotManagerFailed(KubiController manager, int reason);

    void robotDeviceFound(KubiController manager, RobotDevice device);
}
