package com.ixrovik.virtuoso.models;

import java.util.ArrayList;

/**
 * One price of a service plan: its pass type (1 seven days, 3 a month, 4 a year), the store ids it
 * is sold under and its amounts.
 */
public class PPServicePlanPriceModel {
	private int nType = 0;
	private String sAppleStoreId = null;
	private String sPaypalId = null;
	private ArrayList<PPServicePlanAmountModel> amounts = null;

	public int getType() {
		return nType;
	}

	public String getAppleStoreId() {
		return sAppleStoreId;
	}

	public String getPaypalId() {
		return sPaypalId;
	}

	public ArrayList<PPServicePlanAmountModel> getamountModelArrayList() {
		return amounts;
	}
}
