package com.ixrovik.virtuoso.models.devices;

/**
 * A firmware upgrade job: the device, its current and target firmware, and the job status
 * (0 finished, 1 available, 2 approved, 3 declined, 4 started).
 */
public class PPFirmwareJobModel {
	private PPDeviceModel device = null;
	private String sCurrentFirmware = null;
	private String sFirmware = null;
	private int nStatus = 0;

	public PPDeviceModel getDevice() {
		return device;
	}

	public String getCurrentFirmware() {
		return sCurrentFirmware;
	}

	public String getFirmware() {
		return sFirmware;
	}

	public int getStatus() {
		return nStatus;
	}
}
