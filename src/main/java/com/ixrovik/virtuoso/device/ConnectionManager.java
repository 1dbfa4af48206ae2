package com.ixrovik.virtuoso.device;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.models.PPConnectionSettingsModel;
import com.ixrovik.virtuoso.models.PPGetServerModel;
import com.ixrovik.virtuoso.models.PPServerInformationModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton for the cloud's connection settings: 102 host information (the servers of each kind;
 * the "deviceio" one is kept for this phone's uploads) and 104 the server assigned for one kind of
 * service (fails with 29 when none is assigned).
 */
public class ConnectionManager extends BaseRequestManager implements ResponseListener {
	private static ConnectionManager instance = null;

	private final List<PPConnectionSettingsModel> connectionSettings = new ArrayList<PPConnectionSettingsModel>();
	private final PPGetServerModel serverModel = new PPGetServerModel();

	/** The deviceio server of the latest host information, as "http(s)://host", and its port. */
	private String hostName = null;
	private String port = null;

	private ConnectionManager() {
		initialize(this);
	}

	public static ConnectionManager getInstance() {
		synchronized (ConnectionManager.class) {
			if (instance == null) {
				instance = new ConnectionManager();
			}
		}
		return instance;
	}

	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		if (reqid == 102) {
			for (PPConnectionSettingsModel setting : connectionSettings) {
				for (PPServerInformationModel server : setting.getServerInformation()) {
					if ("deviceio".equals(server.getType())) {
						hostName = ("true".equalsIgnoreCase(server.getSsl()) ? "https://" : "http://") + server.getHost();
						port = server.getPort();
					}
				}
			}
		}
		dispatchResult(reqid, arg1, arg2, result, tag);
	}

	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		dispatchResult(reqid, arg1, arg2, result, tag);
	}

	/**
	 * Fetches the cloud's connection settings (102) for a device.
	 *
	 * @param name
	 *            Name of one connection setting, or null for all
	 */
	public void requestHostInformation(String tag, String deviceId, String name) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("deviceId", deviceId);
			jsonObj.put("name", name);
			jsonObj.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dispatcher.getRequest(102, jsonObj, connectionSettings);
	}

	/**
	 * Connects this phone as a device: learns the deviceio server it talks to (getHostName, getPort).
	 */
	public void connectDevice(String tag, String deviceId, String name) {
		requestHostInformation(tag, deviceId, name);
	}

	/**
	 * Asks which server serves one kind of service for a device (104).
	 *
	 * @param type
	 *            Kind of server, e.g. "streaming"
	 * @param ssl
	 *            "true" for a secure server
	 */
	public void requestServer(String tag, String type, String deviceId, String ssl, String host, String appName, String appInstance) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("type", type);
			jsonObj.put("deviceId", deviceId);
			jsonObj.put("ssl", ssl);
			jsonObj.put("host", host);
			jsonObj.put("appName", appName);
			jsonObj.put("appInstance", appInstance);
			jsonObj.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dispatcher.getRequest(104, jsonObj, serverModel);
	}

	public List<PPConnectionSettingsModel> getConnectionSettings() {
		return connectionSettings;
	}

	public PPGetServerModel getServerModel() {
		return serverModel;
	}

	public String getHostName() {
		return hostName;
	}

	public String getPort() {
		return port;
	}
}
