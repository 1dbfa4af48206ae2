package com.ixrovik.virtuoso.models;

/**
 * The server the cloud assigns for one kind of service (e.g. "streaming").
 */
public class PPGetServerModel {
	public String sType;
	public String sHost;
	public String sPort;
	public String sSsl;

	public String getType() {
		return sType;
	}

	public String getHost() {
		return sHost;
	}

	public String getPort() {
		return sPort;
	}

	public String getSsl() {
		return sSsl;
	}
}
