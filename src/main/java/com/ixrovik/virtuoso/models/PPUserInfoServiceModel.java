/*
 * Pairs a user service name with its amount, both kept as strings.
 */
package com.ixrovik.virtuoso.models;

public class PPUserInfoServiceModel {
	public String sUserServiceName;
	public String sUserServiceAmount;
}
