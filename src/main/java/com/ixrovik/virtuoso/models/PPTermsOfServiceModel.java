package com.ixrovik.virtuoso.models;

/**
 * One terms-of-service entry; sTos is the version the user signed, "" when none.
 */
public class PPTermsOfServiceModel {
	public String sTos;
}
