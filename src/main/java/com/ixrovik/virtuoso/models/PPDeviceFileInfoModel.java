package com.ixrovik.virtuoso.models;

import java.util.List;

/**
 * One page of the user's files: the temp key that file URLs are built with and the files.
 */
public class PPDeviceFileInfoModel {
	public String sTempKey;
	public List<PPDeviceFileDetailsModel> fileList;
}
