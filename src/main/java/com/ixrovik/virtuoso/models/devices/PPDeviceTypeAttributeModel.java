package com.ixrovik.virtuoso.models.devices;

/**
 * One attribute of a device's type, such as deviceListIcon, as a name/value pair.
 */
public class PPDeviceTypeAttributeModel {
	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
