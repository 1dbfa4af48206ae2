package com.ixrovik.virtuoso.models;

/**
 * One received push message as kept in the notification history; messages order by their
 * "yyyy-MM-dd HH:mm:ss" time, oldest first.
 */
public class PPNotificationMessage implements Comparable<PPNotificationMessage> {
	private String sMessage;
	private String sDate;
	private String sTime;

	public String getMessage() {
		return sMessage;
	}

	public void setMessage(String message) {
		sMessage = message;
	}

	public String getDate() {
		return sDate;
	}

	public void setDate(String date) {
		sDate = date;
	}

	public String getTime() {
		return sTime;
	}

	public void setTime(String time) {
		sTime = time;
	}

	@Override
	public int compareTo(PPNotificationMessage other) {
		String lhs = (sTime == null) ? "" : sTime;
		String rhs = (other.sTime == null) ? "" : other.sTime;
		return lhs.compareTo(rhs);
	}
}
