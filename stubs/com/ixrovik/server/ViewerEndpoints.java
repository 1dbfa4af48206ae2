/*
 * Stand-in for the cloud server, written from the app's callers (the camera viewers: the local
 * viewer's idle countdown, the IP camera viewers' stream and PTZ controller); it is not the real
 * service.
 */
package com.ixrovik.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.server.CloudServer.Account;
import com.ixrovik.server.CloudServer.Call;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * What the viewers need of the stand-in: how long a viewer watches before it is asked to go on
 * (system properties android-free- and android-pro-countdown_timer_total_seconds, 200), IP
 * cameras that come online with their stream (ipc.highVideoUrl) and what they support, and the
 * PTZ moves a viewer sets (171, parameter ipc.ptz), which go on to the IP camera over HTTP
 * (/ptz.cgi at ipc.ipAddress:ipc.port, as ipc.admin).
 */
public final class ViewerEndpoints {

	private ViewerEndpoints() {
	}

	static void install(CloudServer s) {
		s.systemProperties.put("android-free-countdown_timer_total_seconds", "1800");
		s.systemProperties.put("android-pro-countdown_timer_total_seconds", "43200");

		CloudServer.Endpoint updateParameters = s.endpoint(171);
		s.register(171, false, c -> {
			JSONObject answer = updateParameters.answer(c);
			if (answer.getIntValue("resultCode") == CloudServer.OK) {
				forwardPtz(c);
			}
			return answer;
		});
	}

	/**
	 * The IP camera at host:port (a LanCamera) comes online as the device: it reports where it is,
	 * the admin the cloud reaches it as, its stream and what it supports.
	 */
	public static void connectIpCamera(CloudServer s, String deviceId, String host, int port, String admin, String password) {
		synchronized (s) {
			Account owner = DeviceEndpoints.ownerOf(s, deviceId);
			if (owner == null) {
				throw new IllegalArgumentException("no device " + deviceId);
			}
			DeviceEndpoints.findDevice(owner, deviceId).put("connected", true);
			DeviceEndpoints.report(owner, deviceId, "ipc.ipAddress", host);
			DeviceEndpoints.report(owner, deviceId, "ipc.port", String.valueOf(port));
			DeviceEndpoints.report(owner, deviceId, "ipc.admin", admin);
			DeviceEndpoints.report(owner, deviceId, "ipc.adminPassword", password);
			DeviceEndpoints.report(owner, deviceId, "ipc.highVideoUrl", "http://" + host + ":" + port + "/videostream.cgi");
			DeviceEndpoints.report(owner, deviceId, "ipc.ptSupport", "1");
			DeviceEndpoints.report(owner, deviceId, "ipc.zoomSupport", "1");
			DeviceEndpoints.report(owner, deviceId, "ipc.audioSupport", "1");
			DeviceEndpoints.report(owner, deviceId, "ipc.talkSupport", "0");
		}
	}

	/** Each ipc.ptz value of a 171 goes to the device's IP camera; a camera that is not there misses it. */
	private static void forwardPtz(Call c) {
		JSONObject paramsObj = c.params.getJSONObject("paramsObj");
		JSONArray list = paramsObj.getJSONObject("parameters").getJSONArray("param");
		JSONObject device = DeviceEndpoints.findDevice(c.account, c.param("deviceId"));
		for (int i = 0; i < list.size(); i++) {
			JSONObject param = list.getJSONObject(i);
			if (!"ipc.ptz".equals(param.getString("name"))) {
				continue;
			}
			String move = param.containsKey("content") ? param.getString("content") : param.getString("value");
			String host = parameter(device, "ipc.ipAddress");
			String port = parameter(device, "ipc.port");
			if (host == null || port == null) {
				continue;
			}
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL("http://" + host + ":" + port + "/ptz.cgi?move="
						+ URLEncoder.encode(move, "UTF-8")).openConnection();
				String login = parameter(device, "ipc.admin") + ":" + String.valueOf(parameter(device, "ipc.adminPassword"));
				conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)));
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);
				if (conn.getResponseCode() != 200) {
					System.err.println("IP camera " + c.param("deviceId") + " refused " + move + ": " + conn.getResponseCode());
				}
				conn.disconnect();
			} catch (Exception e) {
				System.err.println("IP camera " + c.param("deviceId") + " not reached: " + e);
			}
		}
	}

	private static String parameter(JSONObject device, String name) {
		JSONArray parameters = device.getJSONArray("parameters");
		for (int i = 0; parameters != null && i < parameters.size(); i++) {
			if (name.equals(parameters.getJSONObject(i).getString("name"))) {
				return parameters.getJSONObject(i).getString("value");
			}
		}
		return null;
	}
}
