package com.ixrovik.virtuoso.models;

/**
 * The activation key a new device of a type uses to join the location, and where the device
 * reaches the server with it (host, uri, port, ssl).
 */
public class PPDeviceActivateModel {
	private String sActivationKey = null;
	private String sHost = null;
	private String sUri = null;
	private String sPort = null;
	private String sSsl = null;

	public String getActivationKey() {
		return sActivationKey;
	}

	public String getHost() {
		return sHost;
	}

	public String getUri() {
		return sUri;
	}

	public String getPort() {
		return sPort;
	}

	public String getSsl() {
		return sSsl;
	}
}
