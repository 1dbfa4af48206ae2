package com.ixrovik.virtuoso.models;

/**
 * One state of a country, with its time zone.
 */
public class PPCountryInfoStatesModel {
	public int nId;
	public String sName;
	public String sTimezoneId;

	public int getId() {
		return nId;
	}

	public String getName() {
		return sName;
	}

	public String getTimezoneId() {
		return sTimezoneId;
	}
}
