package com.ixrovik.virtuoso.device;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.models.PPSMSSubscriberModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton for the location's SMS (group text) subscribers: 905 reads them, 906 adds or updates
 * one, 907 removes one by phone number.
 */
public class ServiceManager extends BaseRequestManager implements ResponseListener {

	private static ServiceManager instance = null;

	/** The latest answer to 905. */
	private final ArrayList<PPSMSSubscriberModel> smsSubscribers = new ArrayList<PPSMSSubscriberModel>();

	private ServiceManager() {
		initialize(this);
	}

	public static ServiceManager getInstance() {
		synchronized (ServiceManager.class) {
			if (instance == null) {
				instance = new ServiceManager();
			}
		}
		return instance;
	}

	/** Releases the instance; the next getInstance() makes a fresh one. */
	public static void destroy() {
		synchronized (ServiceManager.class) {
			if (instance != null) {
				instance.release();
				instance = null;
			}
		}
	}

	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		dispatchResult(reqid, arg1, arg2, result, tag);
	}

	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		dispatchResult(reqid, arg1, arg2, result, tag);
	}

	/** Asks for the subscribers (905), only those of the given categories when not null. */
	public void requestSubscribers(String tag, ArrayList<Integer> categories) {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("TAG", tag);
		if (categories != null && !categories.isEmpty()) {
			StringBuilder list = new StringBuilder();
			for (Integer category : categories) {
				if (list.length() > 0) list.append(',');
				list.append(category);
			}
			jsonObj.put("categories", list.toString());
		}
		dispatcher.getRequest(905, jsonObj, smsSubscribers);
	}

	/** Adds or updates the subscriber of {"subscriber": {phone, firstName, lastName, categories}} (906). */
	public void updateSmsSubscriber(String tag, JSONObject subscriberJson) {
		JSONObject jsonObj = new JSONObject();
		jsonObj.putAll(subscriberJson);
		jsonObj.put("TAG", tag);
		dispatcher.putRequest(906, jsonObj);
	}

	/** Removes the subscriber with this phone number (907). */
	public void removeSmsSubscriber(String tag, String phone) {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("phone", phone);
		jsonObj.put("TAG", tag);
		dispatcher.deleteRequest(907, jsonObj);
	}

	public List<PPSMSSubscriberModel> getSmsSubscribers() {
		return smsSubscribers;
	}
}
