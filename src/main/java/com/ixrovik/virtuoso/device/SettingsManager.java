package com.ixrovik.virtuoso.device;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.models.PPUserPropertyModel;
import com.ixrovik.virtuoso.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton for system and user properties: 200 reads one system property (the answer's value is
 * handed on as the message's obj), 201 reads the user's properties, 203 writes one.
 */
public class SettingsManager extends BaseRequestManager implements ResponseListener {

	private static SettingsManager instance = null;

	private String logTag = SettingsManager.class.getSimpleName();

	/** The latest answer to 201; names arrive with the "ppc.api." prefix. */
	private final List<PPUserPropertyModel> userProperties = new ArrayList<PPUserPropertyModel>();

	private SettingsManager() {
		initialize(this);
	}

	public static SettingsManager getInstance() {
		synchronized (SettingsManager.class) {
			if (instance == null) {
				instance = new SettingsManager();
			}
		}
		return instance;
	}

	/** Releases the instance; the next getInstance() makes a fresh one. */
	public static void destroy() {
		synchronized (SettingsManager.class) {
			if (instance != null) {
				instance.release();
				instance = null;
			}
		}
	}

	public void setLogTag(String tag) {
		logTag = tag;
	}

	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		if (reqid == 200) {
			// {"name": ..., "value": ...}: the value goes on as obj (RequestSender keeps it under the name).
			JSONObject json = JSON.parseObject((String) result);
			String value = json.getString("value");
			LogUtil.debug(logTag, "system property " + json.getString("name") + " = " + value);
			result = value;
		}
		dispatchResult(reqid, arg1, arg2, result, tag);
	}

	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		dispatchResult(reqid, arg1, arg2, result, tag);
	}

	/** Asks for one system property (200). */
	public void requestSystemProperty(String tag, String name) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("name", name);
			jsonObj.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dispatcher.getRequest(200, jsonObj);
	}

	/** Asks for all the user's properties (201). */
	public void requestUserProperties(String tag) {
		requestUserProperties(tag, null);
	}

	/** Asks for the user's properties (201), only the named one when name is not null. */
	public void requestUserProperties(String tag, String name) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("name", name);
			jsonObj.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dispatcher.getRequest(201, jsonObj, userProperties);
	}

	/** Writes one user property (203). */
	public void updateUserProperty(String tag, String name, String value) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("name", name);
			jsonObj.put("value", value);
			jsonObj.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dispatcher.putRequest(203, jsonObj);
	}

	public List<PPUserPropertyModel> getUserProperties() {
		return userProperties;
	}

	/** The value of a user property from the latest 201 answer, or null. */
	public String getUserProperty(String name) {
		for (PPUserPropertyModel property : userProperties) {
			if (name.equals(property.sName)) {
				return property.sValue;
			}
		}
		return null;
	}

	/** A fresh list for the caller to add the numeric and duress codes to; no other codes are kept. */
	public List<String> getPinCodes() {
		return new ArrayList<String>();
	}
}
