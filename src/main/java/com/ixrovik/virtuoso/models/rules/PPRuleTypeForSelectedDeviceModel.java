package com.ixrovik.virtuoso.models.rules;

import java.io.Serializable;

/** A phrase picked for a device on the rule screen: device id, phrase id, rule type (1 trigger, 2 state, 3 action). */
public class PPRuleTypeForSelectedDeviceModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String deviceId;
	private int id;
	private int ruleType;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getRuleType() {
		return ruleType;
	}

	public void setRuleType(int ruleType) {
		this.ruleType = ruleType;
	}
}
