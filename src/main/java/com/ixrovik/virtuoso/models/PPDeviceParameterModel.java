/*
 * Holds one device's id and its current name/value parameters; no method of the class assigns
 * either field.
 */
package com.ixrovik.virtuoso.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The current parameters of one device.
 */
public class PPDeviceParameterModel {
	private String sDeviceId = null;
	private ArrayList<PPDeviceParameterInfoModel> parameters = new ArrayList<PPDeviceParameterInfoModel>();

	public String getDeviceId() {
		return sDeviceId;
	}

	/**
	 * Returns the list itself, not a copy, so a caller's changes alter this model.
	 */
	public List<PPDeviceParameterInfoModel> getDeviceParametersInfoModel() {
		return parameters;
	}
}
