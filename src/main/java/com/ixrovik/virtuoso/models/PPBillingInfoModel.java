package com.ixrovik.virtuoso.models;

/**
 * The location's electricity billing rate: its id and its value per kWh as text.
 */
public class PPBillingInfoModel {
	private int nId = 0;
	private String sValue = null;

	public int getBillingRateId() {
		return nId;
	}

	public String getBillingRateValue() {
		return sValue;
	}
}
