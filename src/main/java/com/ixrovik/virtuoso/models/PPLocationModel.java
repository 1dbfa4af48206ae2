/*
 * Public string fields for a location record with user, location and address details; all start
 * null, and even counts and flags are strings.
 */
package com.ixrovik.virtuoso.models;

public class PPLocationModel {
	public String sUserName;
	public String sFirstName;
	public String sLastName;
	public String sPerimssion;
	public String sLocationName;
	public String sLocationSize;
	public String sNumOfoccupants;
	public String sEmailVerified;
	public String sInitSetup;
	public String sAddStreet1;
	public String sAddStreet2;
	public String sAddCity;
	public String sAddState;
	public String sAddCountry;
	public String sAddZipcode;
	public String sTimeZone;
	public String sDemoFlag;
}
