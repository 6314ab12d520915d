/*
 * Holds one security-log row for a locator: the day split into date, month and year strings, start
 * and end times, sender and receiver phones, an SMS time in milliseconds, and display values such
 * as width, margin, title and batch. It is built either from the current clock, which fills only
 * the three day fields, or from a database Cursor row, which fills the stored columns by name.
 * Everything else is set afterwards through the setters. No method derives one field from another,
 * so callers keep the fields consistent.
 */
package com.solritia.locator_gprs.utils.models;

import android.database.Cursor;

import java.util.Calendar;

public class SecurityLogModel {
	// C_SecurityLogs_locator_id
	private long locatorId;
	private long _id;
	private String date;// C_SecurityLogs_date
	private String month;// C_SecurityLogs_month
	private String year;// C_SecurityLogs_year
	private String starttime;
	private String endTime;
	private String sender_phone;
	private String receiver_phone;
	/**
	 * These layout values are never read from the cursor. They start at 0 until a caller sets
	 * them.
	 */
	private int myDisplayWidth = 0;
	private int startMargin = 0;
	private String title;
	private int batch;
	/**
	 * Neither constructor fills this, so it stays null until setStartingSMSModel is called.
	 */
	private SMSLogsModel startingSMSModel;
	private long C_SecurityLogs_sms_time_millis = 0;
	public SMSLogsModel getStartingSMSModel() {
		return startingSMSModel;
	}

	public void setStartingSMSModel(SMSLogsModel startingSMSModel) {
		this.startingSMSModel = startingSMSModel;
	}

	public long getC_SecurityLogs_sms_time_millis() {
		return C_SecurityLogs_sms_time_millis;
	}

	public void setC_SecurityLogs_sms_time_millis(long cSecurityLogsSmsTimeMillis) {
		C_SecurityLogs_sms_time_millis = cSecurityLogsSmsTimeMillis;
	}

	public int getStartMargin() {
		return startMargin;
	}

	public void setStartMargin(int startMargin) {
		this.startMargin = startMargin;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getMyDisplayWidth() {
		return myDisplayWidth;
	}

	public void setMyDisplayWidth(int myDisplayWidth) {
		this.myDisplayWidth = myDisplayWidth;
	}

	public String getDate() {
		return date;
	}

	public long get_id() {
		return _id;
	}

	public void set_id(long id) {
		this._id = id;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getMonth() {
		return month;
	}

	public void setMonth(String month) {
		this.month = month;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public long getLocatorId() {
		return locatorId;
	}

	public void setLocatorId(long locatorId) {
		this.locatorId = locatorId;
	}

	public int getBatch() {
		return batch;
	}

	public void setBatch(int batch) {
		this.batch = batch;
	}

	public String getStarttime() {
		return starttime;
	}

	public void setStarttime(String starttime) {
		this.starttime = starttime;
	}

	/**
	 * Stamps the current local day through Calendar. Calendar.MONTH counts from 0, so in March the
	 * month string is "2", not "3". The values are not zero-padded, so the fifth day of a month
	 * gives "5".
	 */
	public SecurityLogModel() {
		Calendar myCal = Calendar.getInstance();
		this.setDate(String.valueOf(myCal.get(Calendar.DATE)));
		this.setMonth(String.valueOf(myCal.get(Calendar.MONTH)));
		this.setYear(String.valueOf(myCal.get(Calendar.YEAR)));
	}

	/**
	 * Reads the cursor's current row, so the caller must have positioned the cursor first. Columns
	 * are looked up by name, so the query must select _id, date, month, year, locator_id,
	 * starttime, endTime and sms_time_millis. Phones, title, batch and the layout fields keep
	 * their defaults.
	 */
	public SecurityLogModel(Cursor oneCur) {
		this._id = oneCur.getLong(oneCur
				.getColumnIndex("_id"));
		this.date = oneCur
				.getString(oneCur.getColumnIndex("date"));
		this.month = oneCur
				.getString(oneCur.getColumnIndex("month"));
		this.year = oneCur
				.getString(oneCur.getColumnIndex("year"));
		this.locatorId = oneCur
				.getLong(oneCur
						.getColumnIndex("locator_id"));

		this.starttime = oneCur.getString(oneCur
				.getColumnIndex("starttime"));

		this.endTime = oneCur.getString(oneCur
				.getColumnIndex("endTime"));

		this.C_SecurityLogs_sms_time_millis = oneCur.getLong(oneCur
				.getColumnIndex("sms_time_millis"));

	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getSender_phone() {
		return sender_phone;
	}

	public void setSender_phone(String sender_phone) {
		this.sender_phone = sender_phone;
	}

	public String getReceiver_phone() {
		return receiver_phone;
	}

	public void setReceiver_phone(String receiver_phone) {
		this.receiver_phone = receiver_phone;
	}

}
