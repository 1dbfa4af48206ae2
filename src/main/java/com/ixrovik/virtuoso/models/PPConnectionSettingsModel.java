/*
 * Holds a connection setting's name and its list of server information entries; fields are public
 * and also reachable through getter and setter pairs.
 */
package com.ixrovik.virtuoso.models;

import java.util.List;

public class PPConnectionSettingsModel {

	public String sName = null;
	public List<PPServerInformationModel> serverInfoList;
	
	public String getName() {
		return sName;
	}

	public void setName(String strName) {
		this.sName = strName;
	}
	
	public List<PPServerInformationModel> getServerInformation() {
		return serverInfoList;
	}

	public void setServerInformation(List<PPServerInformationModel> lstServerInformation) {
		// Stores the caller's list reference, not a copy, so later changes to that list show here.
		this.serverInfoList = lstServerInformation;
	}
}
