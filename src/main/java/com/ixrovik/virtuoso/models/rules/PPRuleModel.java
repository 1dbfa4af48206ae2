/*
 * Serializable bean for a rule as read back: plain getters and setters with no checks, and lists
 * kept as given and null until set. Its trigger, states and actions use PPRulePropertyModel with
 * full phrase text. PPRuleSaveModel, by contrast, carries only ids and parameters for saving.
 */
package com.ixrovik.virtuoso.models.rules;

import java.io.Serializable;
import java.util.List;

/** A rule of a place (234): id, name, status (1 on, 2 off), time zone, trigger, states, actions, calendars; header flags for the list. */
public class PPRuleModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private int status;
	private String timeZone;
	private PPRulePropertyModel trigger;
	/**
	 * States may arrive as a flat list or as "and" groups, and nothing here fixes which of the two
	 * is set.
	 */
	private PPRuleStatesModel states;
	private List<PPRulePropertyModel> actions;
	private List<PPRuleCalendarModel> calendars;
	/**
	 * These two flags are not rule data; they mark list rows for display and stay false unless a
	 * caller sets them.
	 */
	private boolean conditionHeader;
	private boolean actionHeader;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public PPRulePropertyModel getTrigger() {
		return trigger;
	}

	public void setTrigger(PPRulePropertyModel trigger) {
		this.trigger = trigger;
	}

	public PPRuleStatesModel getStates() {
		return states;
	}

	public void setStates(PPRuleStatesModel states) {
		this.states = states;
	}

	public List<PPRulePropertyModel> getActions() {
		return actions;
	}

	public void setActions(List<PPRulePropertyModel> actions) {
		this.actions = actions;
	}

	public List<PPRuleCalendarModel> getCalendars() {
		return calendars;
	}

	public void setCalendars(List<PPRuleCalendarModel> calendars) {
		this.calendars = calendars;
	}

	public boolean isConditionHeader() {
		return conditionHeader;
	}

	public void setConditionHeader(boolean conditionHeader) {
		this.conditionHeader = conditionHeader;
	}

	public boolean isActionHeader() {
		return actionHeader;
	}

	public void setActionHeader(boolean actionHeader) {
		this.actionHeader = actionHeader;
	}
}
