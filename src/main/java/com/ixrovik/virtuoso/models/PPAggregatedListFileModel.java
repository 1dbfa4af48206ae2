package com.ixrovik.virtuoso.models;

import java.util.List;

/**
 * The aggregated file list: file count, the start date, the storage used and allowed in bytes,
 * and one summary a day (null when there is nothing aggregated).
 */
public class PPAggregatedListFileModel {
	private int fileCount;
	private String sStartDate;
	private long startDateMs;
	private long usedFileSpace;
	private long totalFileSpace;
	private List<PPAggregatedFileSummaryModel> summaryList;

	public int getFileCount() {
		return fileCount;
	}

	public String getStartDate() {
		return sStartDate;
	}

	public long getStartDateMs() {
		return startDateMs;
	}

	public long getUsedFileSpace() {
		return usedFileSpace;
	}

	public long getTotalFileSpace() {
		return totalFileSpace;
	}

	public List<PPAggregatedFileSummaryModel> getSummaryModelList() {
		return summaryList;
	}
}
