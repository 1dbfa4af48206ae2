package com.ixrovik.virtuoso.device;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.models.PPAggregatedListFileModel;
import com.ixrovik.virtuoso.models.PPDeviceFileInfoModel;

/**
 * Lazily created singleton that asks for the user's files (lists, pages, aggregates), updates
 * their attributes and deletes them. The models it holds are filled in place by the answers.
 */
public class DataUploader extends BaseRequestManager implements ResponseListener {
	private static DataUploader instance = null;

	private PPDeviceFileInfoModel fileInfo = new PPDeviceFileInfoModel();
	private PPDeviceFileInfoModel lastNFileInfo = new PPDeviceFileInfoModel();
	private PPDeviceFileInfoModel oldestFileInfo = new PPDeviceFileInfoModel();
	private PPAggregatedListFileModel aggregatedFileInfo = new PPAggregatedListFileModel();

	private DataUploader()
	{
		initialize(this);
	}

	public static DataUploader getInstance()
	{
		synchronized (DataUploader.class)
		{
			if (instance == null)
			{
				instance = new DataUploader();
			}
		}
		return instance;
	}

	//-------------------------------------------------------------------------
	// 							public methods
	//-------------------------------------------------------------------------

	/** The files of the last list or page (211). */
	public PPDeviceFileInfoModel getFileInfo()
	{
		return fileInfo;
	}

	/** The files that continue the list (229). */
	public PPDeviceFileInfoModel getLastNFileInfo()
	{
		return lastNFileInfo;
	}

	/** The oldest files (226). */
	public PPDeviceFileInfoModel getOldestFileInfo()
	{
		return oldestFileInfo;
	}

	public PPAggregatedListFileModel getAggregatedFileInfo()
	{
		return aggregatedFileInfo;
	}

	/** The number of files in getFileInfo(), 0 before any list has come. */
	public int getFileCount()
	{
		return fileInfo.fileList == null ? 0 : fileInfo.fileList.size();
	}

	//-------------------------------------------------------------------------
	// 							Server Calls
	//-------------------------------------------------------------------------

	/** A page of files sorted by the given field (211). */
	public void requestFileList(String tag, int pageSize, int pageOffset, String sortCollection, String sortBy, String sortOrder)
	{
		requestFriendFileList(tag, pageSize, pageOffset, null, sortCollection, sortBy, sortOrder);
	}

	/** A page of the files another user shares with this one; a null userId asks for this user's own (211). */
	public void requestFriendFileList(String tag, int pageSize, int pageOffset, String userId, String sortCollection, String sortBy, String sortOrder)
	{
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("TAG", tag);
		jsonObj.put("pageSize", pageSize);
		jsonObj.put("pageOffset", pageOffset);
		jsonObj.put("userId", userId);
		jsonObj.put("sortCollection", sortCollection);
		jsonObj.put("sortBy", sortBy);
		jsonObj.put("sortOrder", sortOrder);
		dispatcher.getRequest(211, jsonObj, fileInfo);
	}

	/**
	 * Up to rowCount files created between startDate and endDate (null for no bound), newest first.
	 * The first call of a list fills getFileInfo() (211); later ones fill getLastNFileInfo() (229).
	 */
	public void requestFiles(String tag, String rowCount, String startDate, String endDate, String deviceId, String type, String favourite, boolean first)
	{
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("TAG", tag);
		jsonObj.put("rowCount", rowCount);
		jsonObj.put("startDate", startDate);
		jsonObj.put("endDate", endDate);
		jsonObj.put("deviceId", deviceId);
		jsonObj.put("type", type);
		jsonObj.put("favourite", favourite);
		if (first)
			dispatcher.getRequest(211, jsonObj, fileInfo);
		else
			dispatcher.getRequest(229, jsonObj, lastNFileInfo);
	}

	/** The oldest files, sorted ascending by the given field (226). */
	public void requestFiles(String tag, String sortCollection, String sortBy)
	{
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("TAG", tag);
		jsonObj.put("sortCollection", sortCollection);
		jsonObj.put("sortBy", sortBy);
		dispatcher.getRequest(226, jsonObj, oldestFileInfo);
	}

	/** The file count, storage use and a summary a day from startDate to endDate (217). */
	public void requestAggregatedFiles(String tag, String aggregation, String favourite, String offset, String startDate, String endDate)
	{
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("TAG", tag);
		jsonObj.put("aggregation", aggregation);
		jsonObj.put("favourite", favourite);
		jsonObj.put("offset", offset);
		jsonObj.put("startDate", startDate);
		jsonObj.put("endDate", endDate);
		dispatcher.getRequest(217, jsonObj, aggregatedFileInfo);
	}

	/** Sets a file's favourite mark (action 5) or viewed mark (any other action) (215). */
	public void setFavourite(String tag, boolean value, String fileId, int action)
	{
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("TAG", tag);
		jsonObj.put("fileId", fileId);
		jsonObj.put(action == 5 ? "favourite" : "viewed", value);
		dispatcher.putRequest(215, jsonObj);
	}

	/** Deletes a file (216). */
	public void deleteFile(String tag, String fileId)
	{
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("TAG", tag);
		jsonObj.put("fileId", fileId);
		dispatcher.deleteRequest(216, jsonObj);
	}

	//-------------------------------------------------------------------------
	// 							Response handling
	//-------------------------------------------------------------------------

	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		dispatchResult(reqid, arg1, arg2, result, tag);
	}

	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		dispatchResult(reqid, arg1, arg2, result, tag);
	}
}
