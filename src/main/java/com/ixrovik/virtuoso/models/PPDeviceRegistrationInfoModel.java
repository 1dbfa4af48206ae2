package com.ixrovik.virtuoso.models;

/**
 * The answer to a device registration: the token the device authenticates with.
 */
public class PPDeviceRegistrationInfoModel {
	public String sAuthToken = null;
}
