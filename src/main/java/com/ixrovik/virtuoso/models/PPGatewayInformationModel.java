package com.ixrovik.virtuoso.models;

/**
 * A gateway of the device list that new devices can be added to: its id, description and whether it is connected.
 */
public class PPGatewayInformationModel {
	private String sDeviceId = null;
	private String sDescription = null;
	private boolean bIsConnected = false;

	public String getDeviceId() {
		return sDeviceId;
	}

	public void setDeviceId(String sDeviceId) {
		this.sDeviceId = sDeviceId;
	}

	public String getDescription() {
		return sDescription;
	}

	public void setDescription(String sDescription) {
		this.sDescription = sDescription;
	}

	public boolean getIsConnected() {
		return bIsConnected;
	}

	public void setIsConnected(boolean bIsConnected) {
		this.bIsConnected = bIsConnected;
	}
}
