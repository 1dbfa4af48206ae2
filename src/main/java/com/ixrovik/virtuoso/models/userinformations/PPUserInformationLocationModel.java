/*
 * Plain holder for a profile location, with public fields and getters only; state and country are
 * nested models and stay null until set.
 */
package com.ixrovik.virtuoso.models.userinformations;

/**
 * One location of the user profile, with its address, state and country.
 */
public class PPUserInformationLocationModel {
	public int nId;
	/**
	 * Through JsonModelParser.jsonKey these prefixed names answer to addrStreet1, addrStreet2,
	 * addrCity and zip, and nId answers to id.
	 */
	public String sAddrStreet1;
	public String sAddrStreet2;
	public String sAddrCity;
	public String sZip;
	public PPUserInformationLocationStateModel state;
	public PPUserInformationLocationCountryModel country;

	public int getId() {
		return nId;
	}

	public String getAddress1() {
		return sAddrStreet1;
	}

	public String getAddress2() {
		return sAddrStreet2;
	}

	public String getCity() {
		return sAddrCity;
	}

	public String getZip() {
		return sZip;
	}

	public PPUserInformationLocationStateModel getUserInformationLocationStateModel() {
		return state;
	}

	public PPUserInformationLocationCountryModel getUserInformationLocationCountryModel() {
		return country;
	}
}
