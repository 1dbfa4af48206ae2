package com.ixrovik.virtuoso.models;

/**
 * One day of the aggregated file list: its date as text and as milliseconds.
 */
public class PPAggregatedFileSummaryModel {
	private String sDate;
	private long dateMs;

	public String getDate() {
		return sDate;
	}

	public long getDateMs() {
		return dateMs;
	}
}
