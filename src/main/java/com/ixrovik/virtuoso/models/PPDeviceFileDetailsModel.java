/*
 * Public-field holder for one device file's details plus lists of related device and user info;
 * every field but isSelected keeps the Java default.
 */
package com.ixrovik.virtuoso.models;

import java.util.List;

public class PPDeviceFileDetailsModel {
	public String sId;
	public String sCreationDate;
	public String sType;
	public String sName;
	public int size;
	public boolean isIncomplete;
	public int shared;
	public boolean isLocalFavourite;
	public String duration;
	public boolean isViewed;
	public boolean isPublicAccess;
	public long creationTime;
	public boolean isFavourite;
	public boolean isThumbnail;
	public int rotate;
	
	public boolean isSelected = false;
	
	/**
	 * Both lists stay null until assigned.
	 */
	public List<PPDeviceInfoModel> deviceInfoList;
	public List<PPUserInfoModel> userInfoList;
}
