package com.ixrovik.virtuoso.models;

/**
 * One attribute of an addable device type (defaultDescription, deviceListIcon, myplaceStoreUrl,
 * category, maxSlaves, ...) as a name/value pair.
 */
public class PPAddDeviceAttributeModel {
	private String sName = null;
	private String sValue = null;

	public String getAttrName() {
		return sName;
	}

	public String getAttrValue() {
		return sValue;
	}
}
