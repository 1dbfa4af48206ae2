/*
 * Every field, including sKeyExpire, is a public string starting null.
 */
package com.ixrovik.virtuoso.models;

public class PPUserModel {
	public String sResult;
	public String sId; 
	public String sUserName;
	public String sPwd;
	public String sKey;
	public String sKeyExpire;
}
