package com.ixrovik.virtuoso.models.appinfo;

/**
 * One access rule of an app instance: a data category of a device (or of the location when
 * deviceId is empty), whether it is excluded, and what the app may do with it.
 */
public class PPAppAccessesModel {
	public int category = 0;
	public String deviceId = null;
	public boolean excluded = false;
	public boolean trigger = false;
	public boolean read = false;
}
