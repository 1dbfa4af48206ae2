package com.ixrovik.virtuoso.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a mode change: the devices the new mode starts and stops sharing.
 */
public class PPSceneChangeResultModel {
	public ArrayList<PPSceneChangeModel> sharedDevices = new ArrayList<PPSceneChangeModel>();
	public ArrayList<PPSceneChangeModel> stopSharingDevices = new ArrayList<PPSceneChangeModel>();

	public List<PPSceneChangeModel> getSharedDevices() {
		return sharedDevices;
	}

	public List<PPSceneChangeModel> getStopSharingDevices() {
		return stopSharingDevices;
	}
}
