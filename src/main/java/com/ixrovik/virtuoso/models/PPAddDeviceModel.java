package com.ixrovik.virtuoso.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A device type (or model) the user can add, with its attributes; a separator row carries only
 * its name.
 */
public class PPAddDeviceModel {
	private int nId = 0;
	private String sName = null;
	private boolean bSeparator = false;
	private String sSeparatorName = null;
	private ArrayList<PPAddDeviceAttributeModel> attributes = new ArrayList<PPAddDeviceAttributeModel>();

	public int getDeviceTypeId() {
		return nId;
	}

	public String getName() {
		return sName;
	}

	public boolean isSeparator() {
		return bSeparator;
	}

	public String getSeparatorName() {
		return sSeparatorName;
	}

	public List<PPAddDeviceAttributeModel> getAttrbuteList() {
		return attributes;
	}

	/**
	 * The value of the first attribute with this name, or null.
	 */
	public String attributeValue(String name) {
		for (PPAddDeviceAttributeModel attribute : attributes) {
			if (name.equals(attribute.getAttrName())) {
				return attribute.getAttrValue();
			}
		}
		return null;
	}
}
