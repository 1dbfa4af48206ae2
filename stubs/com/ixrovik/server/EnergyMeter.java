/*
 * Stand-in for an energy meter's gateway on the LAN, written from the app's energy meter setup
 * (PPTedDeviceSetupActivity: its search for /stats.xml, the calibrator status and the third-party
 * status); it is not real meter firmware. It answers on port 80 of its own address, which the app's
 * search reaches through its energy meter scan address setting.
 */
package com.ixrovik.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * A gateway of firmware 601 or later, which links itself to the cloud: its pages name the meter
 * (stats.xml), give its gateway id, firmware and first measuring unit (CalibratorStatus.xml), and
 * tell that the cloud link is active (thirdparty.xml).
 */
public class EnergyMeter {
	private final HttpServer http;
	private final String gatewayId, mtuId, firmware;

	private EnergyMeter(String host, String gatewayId, String mtuId, String firmware) throws IOException {
		this.gatewayId = gatewayId;
		this.mtuId = mtuId;
		this.firmware = firmware;
		http = HttpServer.create(new InetSocketAddress(host, 80), 0);
		http.createContext("/", this::handle);
	}

	/** Starts the gateway on port 80 of the host. */
	public static EnergyMeter start(String host, String gatewayId, String mtuId, String firmware) {
		try {
			EnergyMeter meter = new EnergyMeter(host, gatewayId, mtuId, firmware);
			meter.http.start();
			return meter;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String page;
		if (path.equals("/stats.xml")) {
			page = "<SystemOverview><Name>TED Pro Home</Name><GatewayID>" + gatewayId + "</GatewayID></SystemOverview>";
		} else if (path.equals("/api/CalibratorStatus.xml")) {
			page = "<CalibratorStatus><GatewayID>" + gatewayId + "</GatewayID><GWVERSION>" + firmware
					+ "</GWVERSION><MTUID1>" + mtuId + "</MTUID1></CalibratorStatus>";
		} else if (path.equals("/api/thirdparty.xml")) {
			page = "<ThirdParty><Activated>1</Activated></ThirdParty>";
		} else {
			page = null;
		}
		CloudServer.send(exchange, page == null ? 404 : 200, "text/xml; charset=utf-8", page == null ? "Not found" : page);
	}
}
