package com.ixrovik.virtuoso.models;

/**
 * The user's totals: devices, files and rules.
 */
public class PPUserTotalsModel {
	public int nDevices;
	public int nFiles;
	public int nRules;

	public int getDevicesTotal() {
		return nDevices;
	}

	public int getFilesTotal() {
		return nFiles;
	}

	public int getRulesTotal() {
		return nRules;
	}
}
