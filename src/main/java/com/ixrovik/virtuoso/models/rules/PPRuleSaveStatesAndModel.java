/*
 * Serializable wrapper whose one property, and, holds the saved state groups; the list is kept as
 * given and is null until set.
 */
package com.ixrovik.virtuoso.models.rules;

import java.io.Serializable;
import java.util.List;

/**
 * The saved states: a list of "and" groups.
 */
public class PPRuleSaveStatesAndModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<PPRuleSaveStatesModel> and;

	public List<PPRuleSaveStatesModel> getAnd() {
		return and;
	}

	public void setAnd(List<PPRuleSaveStatesModel> and) {
		this.and = and;
	}
}
