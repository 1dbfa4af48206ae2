package com.ixrovik.virtuoso.models.devices;

import java.util.ArrayList;
import java.util.List;

/**
 * One reading of a device's measurement history: its time and the parameters measured then.
 */
public class PPDeviceMeasurmentHistoryModel {
	private long lTimeMs = 0;
	private String sTimeStamp = null;
	private ArrayList<PPDeviceParameterModel> parameters = new ArrayList<PPDeviceParameterModel>();

	public long getlTimeMs() {
		return lTimeMs;
	}

	public String getsTimeStamp() {
		return sTimeStamp;
	}

	public List<PPDeviceParameterModel> getDeviceParameterModelList() {
		return parameters;
	}
}
