/*
 * Plain holder for one screen row's name, details, icons and product text; each getter returns its
 * public field unchanged, possibly null.
 */
package com.ixrovik.virtuoso.models;

/**
 * One row of a UI screen section.
 */
public class PPUIScreenItemModel {
	public String sName;
	public String sDetails;
	public String sIcons;
	public String sProduct;

	public String getItemName() {
		return sName;
	}

	public String getItemDetails() {
		return sDetails;
	}

	public String getItemIcons() {
		return sIcons;
	}

	public String getItemProduct() {
		return sProduct;
	}
}
