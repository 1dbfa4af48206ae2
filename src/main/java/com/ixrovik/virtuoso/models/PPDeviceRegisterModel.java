/*
 * sDeviceId starts null and bExist starts false until filled in.
 */
package com.ixrovik.virtuoso.models;

/**
 * 用户注册设备更新成功之后返回来的数据对象
 */
public class PPDeviceRegisterModel {
	public String sDeviceId = null;
	public boolean bExist = false;
}
