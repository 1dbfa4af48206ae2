package com.ixrovik.virtuoso.models.devices;

/**
 * One parameter of a device (a measurement or a setting) as a name/value pair.
 */
public class PPDeviceParameterModel {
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
