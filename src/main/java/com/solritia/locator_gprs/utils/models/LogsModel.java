/*
 * Carries a locator id, a count and a start date string. Both constructors set startTime to
 * today's date as yyyy/MM/dd, using the default time zone and locale.
 */
package com.solritia.locator_gprs.utils.models;

import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LogsModel {

	private long locatorId;
	private int allCount=0;
	private String startTime="";

	public LogsModel() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		startTime = dateFormat.format(new java.util.Date(Calendar.getInstance().getTime().getTime()));
	}
	
	/**
	 * The cursor is never read, so this behaves exactly like the no-arg constructor, and locatorId
	 * stays 0.
	 */
	public LogsModel(Cursor oneCur) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		startTime = dateFormat.format(new java.util.Date(Calendar.getInstance().getTime().getTime()));
	}

	public long getLocatorId() {
		return locatorId;
	}

	public void setLocatorId(long locatorId) {
		this.locatorId = locatorId;
	}

	public int getAllCount() {
		return allCount;
	}

	public void setAllCount(int allCount) {
		this.allCount = allCount;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

}
