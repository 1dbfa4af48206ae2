package com.ixrovik.virtuoso.models;

/**
 * One of the user's subscriptions to a plan: its id, its start time in ms as text and how it is
 * paid (1 through the Apple store).
 */
public class PPServicePlanSubscriptionModel {
	private int nId = 0;
	private String sStartDateMs = null;
	private int nPaymentType = 0;

	public int getId() {
		return nId;
	}

	public String getStartDateMs() {
		return sStartDateMs;
	}

	public int getPaymentType() {
		return nPaymentType;
	}
}
