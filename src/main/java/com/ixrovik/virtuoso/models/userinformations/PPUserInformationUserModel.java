/*
 * Holder for the profile user's names and phone, with public fields plus getters and setters; the
 * setter parameters drop the s prefix but write the same fields.
 */
package com.ixrovik.virtuoso.models.userinformations;

/**
 * The user part of the user profile.
 */
public class PPUserInformationUserModel {
	public String sFirstName;
	public String sLastName;
	public String sPhone;

	public String getFirstName() {
		return sFirstName;
	}

	public void setFirstName(String firstName) {
		this.sFirstName = firstName;
	}

	public String getLastName() {
		return sLastName;
	}

	public void setLastName(String lastName) {
		this.sLastName = lastName;
	}

	public String getPhone() {
		return sPhone;
	}

	public void setPhone(String phone) {
		this.sPhone = phone;
	}
}
