package com.ixrovik.virtuoso.models.rules;

import java.io.Serializable;

/** A rule's time window: start and end in minutes of the day, day bits (1 Sunday ... 64 Saturday, 0 every day), include. */
public class PPRuleCalendarModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private int startTime;
	private int endTime;
	private int daysOfWeek;
	private boolean include;

	public int getStartTime() {
		return startTime;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public int getEndTime() {
		return endTime;
	}

	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}

	public int getDaysOfWeek() {
		return daysOfWeek;
	}

	public void setDaysOfWeek(int daysOfWeek) {
		this.daysOfWeek = daysOfWeek;
	}

	public boolean isInclude() {
		return include;
	}

	public void setInclude(boolean include) {
		this.include = include;
	}
}
