package com.ixrovik.virtuoso.device;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.models.PPServicePlanModel;

import java.util.ArrayList;

/**
 * Lazily created singleton that asks for the service plans with the user's subscriptions (238) and
 * cancels a subscription (242), and hands the answers on to the registered handlers.
 */
public class MonitorService extends BaseRequestManager implements ResponseListener {
	private static MonitorService instance = null;

	private ArrayList<PPServicePlanModel> servicePlans = new ArrayList<PPServicePlanModel>();

	private MonitorService() {
		initialize(this);
	}

	public static MonitorService getInstance() {
		synchronized (MonitorService.class) {
			if (instance == null) {
				instance = new MonitorService();
			}
		}
		return instance;
	}

	/** Releases the instance; the next getInstance() makes a fresh one. */
	public static void destroy() {
		synchronized (MonitorService.class) {
			if (instance != null) {
				instance.release();
				instance = null;
			}
		}
	}

	/** The plans of the last subscriptions answer, each with its prices and the user's subscriptions to it. */
	public ArrayList<PPServicePlanModel> getServicePlans() {
		return servicePlans;
	}

	/** 2 when the user subscribes to Pro Security, else 1 for Pro Video, else 0 (free). */
	public int getSubscriptionState() {
		int state = 0;
		for (PPServicePlanModel plan : servicePlans) {
			if (plan.getSubscriptionList() == null || plan.getSubscriptionList().isEmpty())
				continue;
			if ("Pro Security".equals(plan.getServiceName()))
				return 2;
			if ("Pro Video".equals(plan.getServiceName()))
				state = 1;
		}
		return state;
	}

	/** The number of the user's subscriptions over all plans. */
	public int getSubscriptionCount() {
		int count = 0;
		for (PPServicePlanModel plan : servicePlans) {
			if (plan.getSubscriptionList() != null)
				count += plan.getSubscriptionList().size();
		}
		return count;
	}

	/** The id of the user's first subscription to the named plan, 0 when there is none. */
	public int getSubscriptionId(String serviceName) {
		for (PPServicePlanModel plan : servicePlans) {
			if (serviceName.equals(plan.getServiceName()) && plan.getSubscriptionList() != null && !plan.getSubscriptionList().isEmpty())
				return plan.getSubscriptionList().get(0).getId();
		}
		return 0;
	}

	/** The service plans and the user's subscriptions (238). */
	public void requestSoftwareSubscriptions(String tag) {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("TAG", tag);
		dispatcher.getRequest(238, jsonObj, servicePlans);
	}

	/** Cancels one of the user's subscriptions (242). */
	public void cancelSubscription(String tag, String subscriptionId) {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("TAG", tag);
		jsonObj.put("subscriptionId", subscriptionId);
		dispatcher.deleteRequest(242, jsonObj);
	}

	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		dispatchResult(reqid, arg1, arg2, result, tag);
	}

	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		dispatchResult(reqid, arg1, arg2, result, tag);
	}
}
