package com.ixrovik.virtuoso.models.appinfo;

import java.util.ArrayList;
import java.util.List;

/**
 * An app (bot) running for the user: its bundle, instance id, status, accesses and device types.
 */
public class PPAppInstanceModel {
	public int appInstanceId = 0;
	public String bundle = null;
	public int status = 0;
	public ArrayList<PPAppAccessesModel> models = null;
	public List<PPAppDeviceTypesModel> deviceTypeModels = null;
}
