package com.ixrovik.virtuoso.models;

/**
 * One current parameter of a device (a reading or a setting) as a name/value pair.
 */
public class PPDeviceParameterInfoModel {
	private String sName = null;
	private String sValue = null;

	public String getName() {
		return sName;
	}

	public void setName(String sName) {
		this.sName = sName;
	}

	public String getValue() {
		return sValue;
	}

	public void setValue(String sValue) {
		this.sValue = sValue;
	}
}
