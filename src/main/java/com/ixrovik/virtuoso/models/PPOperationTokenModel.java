package com.ixrovik.virtuoso.models;

/**
 * A one-use operation token; sValidFrom is the wait in milliseconds before it may be used.
 */
public class PPOperationTokenModel {
	public String sToken;
	public String sValidFrom;

	public String getToken() {
		return sToken;
	}

	public String getValidFrom() {
		return sValidFrom;
	}
}
