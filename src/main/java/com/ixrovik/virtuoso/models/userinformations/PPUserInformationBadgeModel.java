package com.ixrovik.virtuoso.models.userinformations;

/**
 * One badge count of the user, by badge type.
 */
public class PPUserInformationBadgeModel {
	public int nType;
	public int nCount;

	public int getType() {
		return nType;
	}

	public int getCount() {
		return nCount;
	}
}
