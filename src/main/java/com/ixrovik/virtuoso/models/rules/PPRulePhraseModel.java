/*
 * Serializable bean for one phrase offered when building a rule, with plain getters and setters
 * and its parameters list kept as given. PPRulePropertyModel's constructor copies desc, past and
 * display from a phrase, but not id, name or ruleText, so a caller sets those itself.
 */
package com.ixrovik.virtuoso.models.rules;

import java.io.Serializable;
import java.util.List;

/** A phrase a rule is built from: id, name, desc and past text with $parameters, display type, parameters, and its screen text. */
public class PPRulePhraseModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String desc;
	private String past;
	private int display;
	private List<PPRulePhraseParameterModel> parameters;
	/**
	 * Kept apart from desc and past; nothing here builds it from them.
	 */
	private String ruleText;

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

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getPast() {
		return past;
	}

	public void setPast(String past) {
		this.past = past;
	}

	public int getDisplay() {
		return display;
	}

	public void setDisplay(int display) {
		this.display = display;
	}

	public List<PPRulePhraseParameterModel> getParameters() {
		return parameters;
	}

	public void setParameters(List<PPRulePhraseParameterModel> parameters) {
		this.parameters = parameters;
	}

	public String getRuleText() {
		return ruleText;
	}

	public void setRuleText(String ruleText) {
		this.ruleText = ruleText;
	}
}
