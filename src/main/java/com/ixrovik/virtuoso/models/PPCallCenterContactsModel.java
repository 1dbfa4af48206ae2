/*
 * Holds one call-center contact's first name, last name and phone as plain text; each field starts
 * null and is changed only by its setter.
 */
package com.ixrovik.virtuoso.models;

/**
 * One contact the call center calls on an alert.
 */
public class PPCallCenterContactsModel {
	private String sFirstName = null;
	private String sLastName = null;
	private String sPhone = null;

	public String getFirstName() {
		return sFirstName;
	}

	public void setFirstName(String sFirstName) {
		this.sFirstName = sFirstName;
	}

	public String getLastName() {
		return sLastName;
	}

	public void setLastName(String sLastName) {
		this.sLastName = sLastName;
	}

	public String getPhone() {
		return sPhone;
	}

	public void setPhone(String sPhone) {
		this.sPhone = sPhone;
	}
}
