package com.ixrovik.virtuoso.models;

/**
 * The installation instructions for a device goal; empty when there are none.
 */
public class PPDeviceInstallationModel {
	private String sInstallationDetail = "";

	public String getInstallationDetail() {
		return sInstallationDetail;
	}
}
