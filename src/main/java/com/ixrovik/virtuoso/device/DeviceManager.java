/*
 * Builds JSON bodies for the subscription and push-registration requests and sends them through
 * the inherited dispatcher, passing every success and failure on unchanged through dispatchResult.
 * Only the 176 read fills state in this class, the list that getNotificationSubscriptions returns.
 * The push token and platform are read from PreferenceStore at call time, so they must be stored
 * before registering.
 */
package com.ixrovik.virtuoso.device;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.AppConfig;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.models.PPNotificationSubscriptions;
import com.ixrovik.virtuoso.util.PreferenceStore;

import java.util.ArrayList;

/**
 * Singleton for this phone's notifications: the user's notification subscriptions (176 read, 177
 * update) and the app's push registration (178 register, 179 delete).
 */
public class DeviceManager extends BaseRequestManager implements ResponseListener {

	private static DeviceManager instance = null;

	/** The latest answer to 176. */
	private final ArrayList<PPNotificationSubscriptions> notificationSubscriptions = new ArrayList<PPNotificationSubscriptions>();

	private DeviceManager() {
		initialize(this);
	}

	public static DeviceManager getInstance() {
		synchronized (DeviceManager.class) {
			if (instance == null) {
				instance = new DeviceManager();
			}
		}
		return instance;
	}

	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		dispatchResult(reqid, arg1, arg2, result, tag);
	}

	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		dispatchResult(reqid, arg1, arg2, result, tag);
	}

	public void requestNotificationSubscriptions(String tag) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The list is the object the answer goes into, the same one getNotificationSubscriptions
		// returns.
		dispatcher.getRequest(176, jsonObj, notificationSubscriptions);
	}

	public ArrayList<PPNotificationSubscriptions> getNotificationSubscriptions() {
		// Returns the live list rather than a copy.
		return notificationSubscriptions;
	}

	/** Sends the caller's subscription body as is, with the tag added. */
	public void updateNotificationSubscriptions(String tag, JSONObject subscription) {
		try {
			// This changes the caller's own object, so it keeps the "TAG" key after the call and
			// sends it again if reused.
			subscription.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dispatcher.putRequest(177, subscription);
	}

	/** Registers this phone's push token for the signed-in user. */
	public void putAppNotificationRegistration(String tag) {
		PreferenceStore prefs = AppConfig.getInstance().getPrefs();
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("token", prefs.getPushToken());
			jsonObj.put("platform", prefs.getPushPlatform());
			jsonObj.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Registration is a POST, and removal is the DELETE of 179 with the same stored token.
		dispatcher.postRequest(178, jsonObj);
	}

	/** Removes this phone's push registration. */
	public void deleteAppNotificationRegistration(String tag) {
		JSONObject jsonObj = new JSONObject();
		try {
			// The token is read at the time of removal, so the call sends whatever token is stored
			// then.
			jsonObj.put("token", AppConfig.getInstance().getPrefs().getPushToken());
			jsonObj.put("TAG", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dispatcher.deleteRequest(179, jsonObj);
	}
}
