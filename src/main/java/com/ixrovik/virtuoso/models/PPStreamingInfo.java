/*
 * Streaming connection details; only sVideoPort has a default, 1935, the rest start null or false.
 */
package com.ixrovik.virtuoso.models;

public class PPStreamingInfo {

	public String sSessionId;
	public String sVideoServer;
	public String sVideoPort = "1935";
	public String sWebsocketServer;
	public String sWebsocketPort;
	public boolean bWebsocketServerSsl;
	public boolean bVideoServerSsl;	
}
