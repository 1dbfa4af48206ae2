package com.ixrovik.virtuoso.models;

/**
 * A third-party application a device type is authorized with: its id (the authorization page's
 * path) and its name.
 */
public class PPThirdpartyApplicationsModel {
	public String sId = null;
	public String sName = null;
}
