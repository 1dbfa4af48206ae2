/*
 * Stand-in for the devices the app adds, written from the app's add flows (pairing through a
 * gateway that lets devices join, devices that activate with a key the app got from the server,
 * devices that come online once set up); it is not real device firmware. It works on the server
 * stand-in's device store (DeviceEndpoints).
 */
package com.ixrovik.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.server.CloudServer.Account;

/**
 * What the devices themselves do while the app adds them: a gateway or sensor comes online, a
 * sensor joins a gateway whose permitJoining parameter is "true", and a camera or energy meter
 * activates with the key of a device activation (159), which it may read from the QR code the
 * app shows (ssid=...&pw=...&cloud=...&key=KEY&loc=...). Each joins as a new device.
 */
public final class NewDevices {

	private NewDevices() {
	}

	/** The device connects to the server. */
	public static JSONObject comeOnline(CloudServer s, String deviceId) {
		synchronized (s) {
			JSONObject device = device(s, deviceId);
			device.put("connected", true);
			return device;
		}
	}

	/** A sensor of the type joins the gateway, which must let devices join right now. */
	public static JSONObject join(CloudServer s, String gatewayId, int type, String deviceId, String desc) {
		synchronized (s) {
			JSONObject gateway = device(s, gatewayId);
			if (!gateway.getBooleanValue("connected") || !"true".equals(parameter(gateway, "permitJoining"))) {
				throw new IllegalStateException("gateway " + gatewayId + " does not let devices join");
			}
			Account owner = DeviceEndpoints.ownerOf(s, gatewayId);
			JSONObject device = DeviceEndpoints.addDevice(owner, deviceId, type, desc, true);
			device.put("newDevice", true);
			device.put("proxyId", gatewayId);
			device.put("locationId", gateway.get("locationId"));
			return device;
		}
	}

	/** The device activates with the key: it joins the key's location as a device of the key's type. */
	public static JSONObject activate(CloudServer s, String activationKey, String deviceId, String desc) {
		synchronized (s) {
			for (Account account : s.accounts.values()) {
				JSONObject activation = DeviceEndpoints.findActivation(account, activationKey);
				if (activation == null) continue;
				account.list("activations").remove(activation);
				JSONObject device = DeviceEndpoints.addDevice(account, deviceId, activation.getIntValue("deviceType"), desc, true);
				device.put("newDevice", true);
				if (activation.getString("locationId") != null) device.put("locationId", activation.getIntValue("locationId"));
				return device;
			}
			throw new IllegalArgumentException("no activation " + activationKey);
		}
	}

	/** The camera reads the app's QR code and activates with the key in it. */
	public static JSONObject activateFromQrCode(CloudServer s, String qrText, String deviceId, String desc) {
		for (String pair : qrText.split("&")) {
			if (pair.startsWith("key=")) return activate(s, pair.substring(4), deviceId, desc);
		}
		throw new IllegalArgumentException("no key in " + qrText);
	}

	private static JSONObject device(CloudServer s, String deviceId) {
		Account owner = DeviceEndpoints.ownerOf(s, deviceId);
		if (owner == null) throw new IllegalArgumentException("no device " + deviceId);
		return DeviceEndpoints.findDevice(owner, deviceId);
	}

	private static String parameter(JSONObject device, String name) {
		JSONArray parameters = device.getJSONArray("parameters");
		for (int i = 0; parameters != null && i < parameters.size(); i++) {
			if (name.equals(parameters.getJSONObject(i).getString("name"))) return parameters.getJSONObject(i).getString("value");
		}
		return null;
	}
}
