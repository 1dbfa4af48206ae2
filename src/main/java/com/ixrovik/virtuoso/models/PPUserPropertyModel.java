package com.ixrovik.virtuoso.models;

/** One user property as the server answers it: name (with its "ppc.api." prefix) and value. */
public class PPUserPropertyModel {
	public String sName;
	public String sValue;
}
