package com.ixrovik.virtuoso.models;

/**
 * A device row of the dashboard (RemoteControlFragment); the dashboard declares a list of them and fills none.
 */
public class PPRemoteControlDeviceViewModel {
}
