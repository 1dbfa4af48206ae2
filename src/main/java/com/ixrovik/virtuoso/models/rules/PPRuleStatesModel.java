package com.ixrovik.virtuoso.models.rules;

import java.io.Serializable;
import java.util.List;

/**
 * The states of a rule: a plain list, or "and" groups each holding a list.
 */
public class PPRuleStatesModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<PPRulePropertyModel> state;
	private List<PPRuleAndModel> and;

	public List<PPRulePropertyModel> getState() {
		return state;
	}

	public void setState(List<PPRulePropertyModel> state) {
		this.state = state;
	}

	public List<PPRuleAndModel> getAnd() {
		return and;
	}

	public void setAnd(List<PPRuleAndModel> and) {
		this.and = and;
	}
}
