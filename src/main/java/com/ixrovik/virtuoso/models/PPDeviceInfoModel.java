package com.ixrovik.virtuoso.models;

import com.ixrovik.virtuoso.models.devices.PPDeviceParameterModel;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the device list: a device with its state and current parameters, or a section
 * header (bSeparator with its title in sListTitle).
 */
public class PPDeviceInfoModel {
	// "" rather than null on header rows too: the list's readers compare every row's id
	public String sDeviceId = "";
	public int nDeviceType = 0;
	public int nDeviceCategory = 0;
	public int nGoalId = 0;
	public int nLocationId = 0;
	public String sDescription = null;
	public String sLastDataReceivedDate = null;
	public String sLastMeasureDate = null;
	public String sLastDate = null;
	public long lastMeasureDateMs = 0;
	public long lastConnectedDateMs = 0;
	public boolean bConnected = false;
	public boolean bNewDevice = false;
	public boolean bShared = false;
	public String sProxyId = null;
	public String sDeviceListIcon = null;
	public int iRobotType = 0;
	public int nLastLevel = 0;
	public boolean bLocalCamera = false;
	public boolean bSeparator = false;
	public String sListTitle = null;
	public String sDeviceDetailURL = null;
	private List<PPDeviceParameterInfoModel> deviceParameters = new ArrayList<PPDeviceParameterInfoModel>();

	public PPDeviceInfoModel() {
	}

	public PPDeviceInfoModel(String sListTitle, boolean bSeparator) {
		this.sListTitle = sListTitle;
		this.bSeparator = bSeparator;
	}

	public List<PPDeviceParameterInfoModel> getDeviceParameters() {
		return deviceParameters;
	}

	public void addDeviceParameters(List<PPDeviceParameterModel> parameters) {
		for (PPDeviceParameterModel parameter : parameters) {
			PPDeviceParameterInfoModel info = new PPDeviceParameterInfoModel();
			info.setName(parameter.getName());
			info.setValue(parameter.getValue());
			deviceParameters.add(info);
		}
	}

	public String getDeviceDetailURL() {
		return sDeviceDetailURL;
	}
}
