/*
 * Serializable holder of one list of states that must all hold together; the list is stored and
 * returned as given, not copied.
 */
package com.ixrovik.virtuoso.models.rules;

import java.io.Serializable;
import java.util.List;

/**
 * One "and" group of a rule's states.
 */
public class PPRuleAndModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<PPRulePropertyModel> state;

	public List<PPRulePropertyModel> getState() {
		return state;
	}

	public void setState(List<PPRulePropertyModel> state) {
		this.state = state;
	}
}
