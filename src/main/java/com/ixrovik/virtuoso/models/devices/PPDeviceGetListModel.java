package com.ixrovik.virtuoso.models.devices;

import java.util.List;

/**
 * The device list answer as fastjson reads it: {"devices":[...]}.
 */
public class PPDeviceGetListModel {
	private List<PPDeviceModel> devices;

	public List<PPDeviceModel> getDevices() {
		return devices;
	}

	public void setDevices(List<PPDeviceModel> devices) {
		this.devices = devices;
	}
}
