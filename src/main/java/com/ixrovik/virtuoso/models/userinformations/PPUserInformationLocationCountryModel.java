package com.ixrovik.virtuoso.models.userinformations;

/**
 * The country of a profile location.
 */
public class PPUserInformationLocationCountryModel {
	public int nId;

	public int getId() {
		return nId;
	}
}
