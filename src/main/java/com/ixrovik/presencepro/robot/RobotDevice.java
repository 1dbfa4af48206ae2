package com.ixrovik.presencepro.robot;

import android.bluetooth.BluetoothDevice;

/**
 * One Bluetooth LE device a robot search found, with its advertised name and signal strength.
 */
public class RobotDevice {
    private final BluetoothDevice device;
    private final String name;
    private final int rssi;

    public RobotDevice(BluetoothDevice device, String name, int rssi) {
        this.device = device;
        this.name = name;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The advertised name, or "" when the device gave none. */
    public String getName() {
        return name == null ? "" : name;
    }

    public int getRssi() {
        return rssi;
    }
}
