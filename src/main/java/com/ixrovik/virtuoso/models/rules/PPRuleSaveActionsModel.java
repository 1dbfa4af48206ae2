/*
 * Serializable wrapper that nests the saved action list under the property action; the list is
 * stored as given and is null until set.
 */
package com.ixrovik.virtuoso.models.rules;

import java.io.Serializable;
import java.util.List;

/**
 * The saved actions.
 */
public class PPRuleSaveActionsModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<PPRuleSavePropertyModel> action;

	public List<PPRuleSavePropertyModel> getAction() {
		return action;
	}

	public void setAction(List<PPRuleSavePropertyModel> action) {
		this.action = action;
	}
}
