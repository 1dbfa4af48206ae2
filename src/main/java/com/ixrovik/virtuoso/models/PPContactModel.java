/*
 * Contact record implementing Serializable; every string field starts empty rather than null, and
 * the flags start false.
 */
package com.ixrovik.virtuoso.models;

import java.io.Serializable;

public class PPContactModel implements Serializable {
	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 7382351359868556981L;
	public String sName = "";
	public String sFirstName = "";
	public String sLastName = "";
	public String sEmail = "";
	public String sPhone = "";
	public String sContactId = "";
	public boolean bChecked = false;
	
	public boolean bIsSeperator = false;
	public boolean bIsLast = false;
	public int seperatorType = 1;
}
