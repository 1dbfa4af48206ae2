package com.ixrovik.virtuoso.models.rules;

import java.io.Serializable;

/**
 * One parameter of a rule's trigger, state or action: name, value and category (5 = a device id).
 */
public class PPRuleParameterModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String value;
	private int category;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}
}
