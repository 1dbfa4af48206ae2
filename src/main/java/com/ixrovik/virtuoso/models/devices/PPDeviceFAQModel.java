package com.ixrovik.virtuoso.models.devices;

/**
 * One question and answer of a device's FAQ; the expanded flag is the list row's state.
 */
public class PPDeviceFAQModel {
	private String sQuestion = null;
	private String sAnswer = null;
	private boolean bExpand = false;

	public String getQuestion() {
		return sQuestion;
	}

	public String getAnswer() {
		return sAnswer;
	}

	public boolean isExpand() {
		return bExpand;
	}

	public void setExpand(boolean bExpand) {
		this.bExpand = bExpand;
	}
}
