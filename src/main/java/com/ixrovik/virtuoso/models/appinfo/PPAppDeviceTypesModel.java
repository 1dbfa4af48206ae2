package com.ixrovik.virtuoso.models.appinfo;

/**
 * A device type an app works with, and the reason it gives for wanting it.
 */
public class PPAppDeviceTypesModel {
	public int id = 0;
	public String reason = null;
}
