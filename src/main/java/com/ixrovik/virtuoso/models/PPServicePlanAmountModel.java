package com.ixrovik.virtuoso.models;

/**
 * One amount of a plan price: the currency symbol and the value as text.
 */
public class PPServicePlanAmountModel {
	private String sCurrencySymbol = null;
	private String sValue = null;

	public String getCurrencySymbol() {
		return sCurrencySymbol;
	}

	public String getValue() {
		return sValue;
	}
}
