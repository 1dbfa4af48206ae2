package com.ixrovik.virtuoso.models;

import java.util.ArrayList;
import java.util.List;

/**
 * One section of the dashboard's UI screens, with its items.
 */
public class PPUIScreenModel {
	public String sSectionName;
	public String sOrganizationId;
	public ArrayList<PPUIScreenItemModel> items = new ArrayList<PPUIScreenItemModel>();

	public List<PPUIScreenItemModel> getUIScreenItemModel() {
		return items;
	}
}
