/*
 * Mutable bean for one device, with a plain getter and setter per private field and no checks,
 * conversion or copying. Fastjson maps it by property name. No field name has a listed prefix
 * before an uppercase letter, so JsonModelParser.jsonKey also leaves every name as it is. Nothing
 * has a default: strings and lists start null, numbers 0 and flags false, and a key missing from
 * the answer leaves that value in place.
 */
package com.ixrovik.virtuoso.models.devices;

import java.util.List;

/**
 * One device of the device list answer, under the answer's own names.
 */
public class PPDeviceModel {
	private String id;
	private int type;
	private int typeCategory;
	private int goalId;
	private int locationId;
	private String desc;
	private String lastDataReceivedDate;
	private String lastMeasureDate;
	/**
	 * The last measurement time as a number, beside its text form in lastMeasureDate; the two are
	 * set separately and nothing here keeps them in step.
	 */
	private long lastMeasureDateMs;
	private boolean connected;
	private boolean newDevice;
	private boolean shared;
	private String proxyId;
	private String deviceDetailURL;
	/**
	 * Finding one attribute, such as deviceListIcon, means scanning this list for its name; the
	 * list is null until set and is stored as passed, not copied.
	 */
	private List<PPDeviceTypeAttributeModel> typeAttributes;
	private List<PPDeviceParameterModel> parameters;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getTypeCategory() {
		return typeCategory;
	}

	public void setTypeCategory(int typeCategory) {
		this.typeCategory = typeCategory;
	}

	public int getGoalId() {
		return goalId;
	}

	public void setGoalId(int goalId) {
		this.goalId = goalId;
	}

	public int getLocationId() {
		return locationId;
	}

	public void setLocationId(int locationId) {
		this.locationId = locationId;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getLastDataReceivedDate() {
		return lastDataReceivedDate;
	}

	public void setLastDataReceivedDate(String lastDataReceivedDate) {
		this.lastDataReceivedDate = lastDataReceivedDate;
	}

	public String getLastMeasureDate() {
		return lastMeasureDate;
	}

	public void setLastMeasureDate(String lastMeasureDate) {
		this.lastMeasureDate = lastMeasureDate;
	}

	public long getLastMeasureDateMs() {
		return lastMeasureDateMs;
	}

	public void setLastMeasureDateMs(long lastMeasureDateMs) {
		this.lastMeasureDateMs = lastMeasureDateMs;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public boolean isNewDevice() {
		return newDevice;
	}

	public void setNewDevice(boolean newDevice) {
		this.newDevice = newDevice;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public String getProxyId() {
		return proxyId;
	}

	public void setProxyId(String proxyId) {
		this.proxyId = proxyId;
	}

	public String getDeviceDetailURL() {
		return deviceDetailURL;
	}

	public void setDeviceDetailURL(String deviceDetailURL) {
		this.deviceDetailURL = deviceDetailURL;
	}

	public List<PPDeviceTypeAttributeModel> getTypeAttributes() {
		return typeAttributes;
	}

	public void setTypeAttributes(List<PPDeviceTypeAttributeModel> typeAttributes) {
		this.typeAttributes = typeAttributes;
	}

	public List<PPDeviceParameterModel> getParameters() {
		return parameters;
	}

	public void setParameters(List<PPDeviceParameterModel> parameters) {
		this.parameters = parameters;
	}
}
