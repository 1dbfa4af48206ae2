/*
 * Serializable bean for one picker entry: plain getters and setters over the device's identity,
 * its display and sequence numbers, and three phrase lists. The lists are kept as given, not
 * copied, and start null. A caller reading triggers, states or actions must allow for null when
 * the answer left them out.
 */
package com.ixrovik.virtuoso.models.rules;

import java.io.Serializable;
import java.util.List;

/** A device-picker entry of the rule screen (a device, or "event"/"schedule") with its trigger, state and action phrases. */
public class PPRuleDevicePhrasesModel implements Serializable {
	/**
	 * Fixed at 1, so serialized entries still read back after fields are added; changing it makes
	 * older serialized data fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	private String deviceId;
	private String deviceName;
	private String deviceIcon;
	private int deviceType;
	private int deviceCategoryType;
	private int display;
	private int sequence;
	/**
	 * Each phrase's id is the value a saved rule refers to through PPRuleSavePropertyModel's id.
	 */
	private List<PPRulePhraseModel> triggers;
	private List<PPRulePhraseModel> states;
	private List<PPRulePhraseModel> actions;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceIcon() {
		return deviceIcon;
	}

	public void setDeviceIcon(String deviceIcon) {
		this.deviceIcon = deviceIcon;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public int getDeviceCategoryType() {
		return deviceCategoryType;
	}

	public void setDeviceCategoryType(int deviceCategoryType) {
		this.deviceCategoryType = deviceCategoryType;
	}

	public int getDisplay() {
		return display;
	}

	public void setDisplay(int display) {
		this.display = display;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public List<PPRulePhraseModel> getTriggers() {
		return triggers;
	}

	public void setTriggers(List<PPRulePhraseModel> triggers) {
		this.triggers = triggers;
	}

	public List<PPRulePhraseModel> getStates() {
		return states;
	}

	public void setStates(List<PPRulePhraseModel> states) {
		this.states = states;
	}

	public List<PPRulePhraseModel> getActions() {
		return actions;
	}

	public void setActions(List<PPRulePhraseModel> actions) {
		this.actions = actions;
	}
}
