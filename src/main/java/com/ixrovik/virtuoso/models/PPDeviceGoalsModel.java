/*
 * Holds one goal's id, name, description, category and device usage count in private fields
 * reached only through setter and getter pairs; ints start at 0, strings at null.
 */
package com.ixrovik.virtuoso.models;

public class PPDeviceGoalsModel {
	private int nId = 0;
	private String sName = null;
	private String sDesc = null;
	private String sCategory = null;
	private int nDeviceUsage = 0;
	
	public void setId(int nId) {
		this.nId = nId;
	}
	
	public int getId() {
		return this.nId;
	}
	
	public void setName(String sName) {
		this.sName = sName;
	}
	
	public String getName() {
		return this.sName;
	}
	
	public void setDesc(String sDesc) {
		this.sDesc = sDesc;
	}
	
	public String getDesc() {
		return this.sDesc;
	}
	
	public void setCategory(String sCategory) {
		this.sCategory = sCategory;
	}
	
	public String getCategory() {
		return this.sCategory;
	}
	
	public void setDeviceUsage(int nDeviceUsage) {
		this.nDeviceUsage = nDeviceUsage;
	}
	
	/**
	 * Returns the value stored by setDeviceUsage.
	 */
	public int getsDeviceUsage() {
		return this.nDeviceUsage;
	}
}
