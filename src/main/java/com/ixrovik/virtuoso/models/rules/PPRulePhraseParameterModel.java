/*
 * Serializable bean for one parameter a phrase asks for, with plain getters and setters and no
 * checks that tie value to the bounds or to the values list.
 */
package com.ixrovik.virtuoso.models.rules;

import java.io.Serializable;
import java.util.List;

/** A phrase parameter: name, category (1 number, 5 device, 13 value list, 15 choice), desc, value, bounds as text, values. */
public class PPRulePhraseParameterModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private int category;
	private String desc;
	private String value;
	/**
	 * The bounds are text, so comparing against them needs parsing, for example
	 * Integer.parseInt("10"), which throws NumberFormatException on non-numeric text or null.
	 */
	private String minValue;
	private String maxValue;
	/**
	 * Null unless set; each entry's id is what goes into value.
	 */
	private List<PPRulePhraseValuesModel> values;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getMinValue() {
		return minValue;
	}

	public void setMinValue(String minValue) {
		this.minValue = minValue;
	}

	public String getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(String maxValue) {
		this.maxValue = maxValue;
	}

	public List<PPRulePhraseValuesModel> getValues() {
		return values;
	}

	public void setValues(List<PPRulePhraseValuesModel> values) {
		this.values = values;
	}
}
