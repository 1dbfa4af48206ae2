/*
 * Serializable bean for the rule sent on save, nested inside PPRuleSaveRequestModel. Unlike
 * PPRuleModel, it carries phrase ids and name/value parameters only, with no display text.
 */
package com.ixrovik.virtuoso.models.rules;

import java.io.Serializable;
import java.util.List;

/**
 * A rule as it is saved: name, status, time zone, trigger, states, calendar and actions.
 */
public class PPRuleSaveModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private int status;
	private String timeZone;
	private PPRuleSavePropertyModel trigger;
	/**
	 * The type only allows "and" groups here, while PPRuleStatesModel, when read back, may also
	 * hold a flat list.
	 */
	private PPRuleSaveStatesAndModel states;
	/**
	 * The property is calendar, singular, where PPRuleModel uses calendars, so the two models name
	 * it differently.
	 */
	private List<PPRuleCalendarModel> calendar;
	private PPRuleSaveActionsModel actions;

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

	public PPRuleSavePropertyModel getTrigger() {
		return trigger;
	}

	public void setTrigger(PPRuleSavePropertyModel trigger) {
		this.trigger = trigger;
	}

	public PPRuleSaveStatesAndModel getStates() {
		return states;
	}

	public void setStates(PPRuleSaveStatesAndModel states) {
		this.states = states;
	}

	public List<PPRuleCalendarModel> getCalendar() {
		return calendar;
	}

	public void setCalendar(List<PPRuleCalendarModel> calendar) {
		this.calendar = calendar;
	}

	public PPRuleSaveActionsModel getActions() {
		return actions;
	}

	public void setActions(PPRuleSaveActionsModel actions) {
		this.actions = actions;
	}
}
