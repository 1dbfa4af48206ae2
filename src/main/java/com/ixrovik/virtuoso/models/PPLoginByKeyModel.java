package com.ixrovik.virtuoso.models;

/**
 *  *使用key登录 返回给用户的数据
 *  {"tempKey": "<TEMP_KEY>", "expire": 1408033993720}  
 */
public class PPLoginByKeyModel {
	public String sTempKey;
	/**
	 * This is a String, though the sample response sends expire as a number.
	 */
	public String sExpire;
}
