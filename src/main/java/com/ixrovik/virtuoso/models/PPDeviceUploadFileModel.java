/*
 * Public-field holder for an upload result, with used and total file space as long values.
 */
package com.ixrovik.virtuoso.models;

public class PPDeviceUploadFileModel {
	public int resultCode;
	public String sStatus;	
	public int fileAction;
	public int fileRef;
	public boolean thumbnail;	
	public long usedFilesSpace;
	public long totalFilesSpace;	
	public int fragments;
	public boolean twitterShare;
}
