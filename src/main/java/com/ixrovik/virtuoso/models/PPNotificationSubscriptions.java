/*
 * One named subscription: push, SMS and email flags, each with an int period.
 */
package com.ixrovik.virtuoso.models;

public class PPNotificationSubscriptions {
	public String sName;
	public boolean isPush;
	public boolean isSms;
	public boolean isEmail;
	public int type;
	public int pushPeriod;
	public int smsPeriod;
	public int emailPeriod;
}
