package com.ixrovik.virtuoso.models;

import java.util.ArrayList;

/**
 * The location's call center service: status (0 unavailable, 1 available, 2 pending, 3 ready,
 * 4 cancellation pending, 5 cancelled), alert status, code word, permit id and contacts.
 */
public class PPCallCenterModel {
	private int nStatus = 0;
	private int nAlertStatus = 0;
	private String sCodeword = null;
	private String sPermit = null;
	private ArrayList<PPCallCenterContactsModel> contacts = new ArrayList<PPCallCenterContactsModel>();

	public int getStatus() {
		return nStatus;
	}

	public int getAlertStatus() {
		return nAlertStatus;
	}

	public String getCodeWord() {
		return sCodeword;
	}

	public String getPermitId() {
		return sPermit;
	}

	public ArrayList<PPCallCenterContactsModel> getCallCenterContactsModelArrayList() {
		return contacts;
	}
}
