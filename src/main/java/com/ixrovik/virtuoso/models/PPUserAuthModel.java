/*
 * Holds app id, app name, user name and two boolean flags.
 */
package com.ixrovik.virtuoso.models;

public class PPUserAuthModel {
	
	public String sAppId;
	public String sAppName;
	public String sUserName;
	public boolean bActive;
	public boolean bAutoRefresh;
}
