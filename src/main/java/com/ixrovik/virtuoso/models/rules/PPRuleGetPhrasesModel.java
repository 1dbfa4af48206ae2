/*
 * Serializable bean holding a place's three phrase lists, shaped like the per-device lists in
 * PPRuleDevicePhrasesModel; each setter stores the list as given, and each list is null until set.
 */
package com.ixrovik.virtuoso.models.rules;

import java.io.Serializable;
import java.util.List;

/**
 * The rule phrases of a place (230): trigger, state and action phrases.
 */
public class PPRuleGetPhrasesModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<PPRulePhraseModel> triggers;
	private List<PPRulePhraseModel> states;
	private List<PPRulePhraseModel> actions;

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
