package com.ixrovik.virtuoso.models;

/**
 * One device shared with or by a friend.
 */
public class PPSharedDeviceModel {
	public String sDeviceId;
	public String sDesc;
	public int nType;
	/** Set by the user the device is shared with, who muted it. */
	public boolean bMute;

	public String getDeviceID() {
		return sDeviceId;
	}

	public boolean isMute() {
		return bMute;
	}
}
