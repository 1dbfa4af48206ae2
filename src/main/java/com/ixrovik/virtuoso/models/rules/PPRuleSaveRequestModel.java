package com.ixrovik.virtuoso.models.rules;

import java.io.Serializable;

/**
 * The body of a rule create (231) or update (232): {"rule": ...}.
 */
public class PPRuleSaveRequestModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private PPRuleSaveModel rule;

	public PPRuleSaveModel getRule() {
		return rule;
	}

	public void setRule(PPRuleSaveModel rule) {
		this.rule = rule;
	}
}
