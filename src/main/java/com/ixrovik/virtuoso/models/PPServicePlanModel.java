package com.ixrovik.virtuoso.models;

import java.util.ArrayList;

/**
 * A service plan (Pro Video, Pro Security): its id and name, its prices and the user's
 * subscriptions to it.
 */
public class PPServicePlanModel {
	private int nServicePlanId = 0;
	private String sServiceName = null;
	private ArrayList<PPServicePlanPriceModel> prices = null;
	private ArrayList<PPServicePlanSubscriptionModel> subscriptions = null;

	public int getServicePlanId() {
		return nServicePlanId;
	}

	public String getServiceName() {
		return sServiceName;
	}

	public ArrayList<PPServicePlanPriceModel> getPriceList() {
		return prices;
	}

	public ArrayList<PPServicePlanSubscriptionModel> getSubscriptionList() {
		return subscriptions;
	}
}
