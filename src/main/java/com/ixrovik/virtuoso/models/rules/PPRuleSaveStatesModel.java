/*
 * Serializable wrapper for one saved group under the property state, the save-side match of
 * PPRuleAndModel; the list is kept as given.
 */
package com.ixrovik.virtuoso.models.rules;

import java.io.Serializable;
import java.util.List;

/**
 * One saved "and" group of states.
 */
public class PPRuleSaveStatesModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<PPRuleSavePropertyModel> state;

	public List<PPRuleSavePropertyModel> getState() {
		return state;
	}

	public void setState(List<PPRuleSavePropertyModel> state) {
		this.state = state;
	}
}
