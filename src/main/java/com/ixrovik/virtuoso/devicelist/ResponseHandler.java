package com.ixrovik.virtuoso.devicelist;

import com.alibaba.fastjson.JSONObject;

/**
 * Fills the caller's containers (models, lists) from a server answer.
 */
public interface ResponseHandler {
	/**
	 * @return true when the answer was read into the containers
	 */
	boolean handleResponse(JSONObject jso, Object[] obj);
}
