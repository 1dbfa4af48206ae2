package com.ixrovik.virtuoso.models.userinformations;

/**
 * The state of a profile location, with its time zone.
 */
public class PPUserInformationLocationStateModel {
	public int nId;
	public String sName;
	public String sTimezone;

	public int getId() {
		return nId;
	}

	public String getName() {
		return sName;
	}

	public String getTimezone() {
		return sTimezone;
	}
}
