/*
 * One country entry whose public fields are filled directly and returned as they are by the
 * getters. The states list starts empty, and its getter hands out that same list, so changes made
 * through it alter this entry.
 */
package com.ixrovik.virtuoso.models;

import java.util.ArrayList;

/**
 * One country of the country list, with its currency and states.
 */
public class PPCountryInfoModel {
	public int nId;
	public String sCountryName;
	public String sCountryCode;
	public String sCurrencyCode;
	public ArrayList<PPCountryInfoStatesModel> states = new ArrayList<PPCountryInfoStatesModel>();

	public int getId() {
		return nId;
	}

	public String getCountryName() {
		return sCountryName;
	}

	public String getCountryCode() {
		return sCountryCode;
	}

	public String getCurrencyCode() {
		return sCurrencyCode;
	}

	public ArrayList<PPCountryInfoStatesModel> getCountryInfoStatesModelArrayList() {
		return states;
	}

	public String sCurrencySymbol;

	public String getCurrencySymbol() {
		return sCurrencySymbol;
	}
}
