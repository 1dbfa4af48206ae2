package com.ixrovik.virtuoso.models.rules;

import java.io.Serializable;

/**
 * One value a phrase parameter may take: the id that is stored and the name that is shown.
 */
public class PPRulePhraseValuesModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
