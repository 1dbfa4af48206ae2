package com.ixrovik.virtuoso.models;

/**
 * One stored property of a device as a name/value pair.
 */
public class PPDevicePropertyModel {
	private String sName = null;
	private String sValue = null;

	public String getName() {
		return sName;
	}

	public String getValue() {
		return sValue;
	}
}
