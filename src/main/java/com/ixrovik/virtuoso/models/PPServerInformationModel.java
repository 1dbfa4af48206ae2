package com.ixrovik.virtuoso.models;

/**
 * One server of a connection setting: its kind ("deviceio", "streaming", ...), host, port and
 * whether it speaks SSL ("true"/"false").
 */
public class PPServerInformationModel {
	private String sType;
	private String sHost;
	private String sPort;
	private String sSsl;

	public String getType() { return sType; }
	public String getHost() { return sHost; }
	public String getPort() { return sPort; }
	public String getSsl() { return sSsl; }
}
