package com.solritia.locator_gprs.utils.models;

import android.database.Cursor;

/**
 * Carries one tracker entry tied to a locator: name, phone, admin and control flags, sequence,
 * status, deletion mark, creation time, alarm-notify setting, locator phone, photo and profile
 * ids, and device type. An instance is either created empty and filled through setters, or read
 * from a database Cursor row. The fields other than _id and sequence are kept as strings. The
 * overloaded setters for locator id, status and deleted accept numbers and convert them with
 * String.valueOf, so numeric and text callers end up with the same stored form.
 */
public class TrackerModel {
	private long _id;
	private String C_Tracker_name;
	/**
	 * Kept as text even when the long setter supplies a number, so a locator id of 42 is stored as
	 * "42".
	 */
	private String C_Tracker_locator_id;
	private String C_Tracker_phone;
	private String C_Tracker_admin;
	private String C_Tracker_control_type;
	private int C_Tracker_sequence;
	/**
	 * Status text. setC_Tracker_status(2) stores "2", the same text as SMSTypes.Tracker_Waiting,
	 * so string comparisons with those constants work whichever setter was used.
	 */
	private String C_Tracker_status;
	private String C_Tracker_deleted;
	private String C_Tracker_createtime;
	private String C_Tracker_alarm_notify;
	private String C_Tracker_locator_phone;
	/**
	 * The Cursor constructor does not read the photo and profile ids, so they stay null unless
	 * set.
	 */
	private String C_Tracker_photo_id;
	private String C_Tracker_profile_id;
	private String C_Tracker_device_type;
	
	

	public String getC_Tracker_device_type() {
		return C_Tracker_device_type;
	}

	public void setC_Tracker_device_type(String cTrackerDeviceType) {
		C_Tracker_device_type = cTrackerDeviceType;
	}

	public String getC_Tracker_locator_phone() {
		return C_Tracker_locator_phone;
	}

	public void setC_Tracker_locator_phone(String c_Tracker_locator_phone) {
		C_Tracker_locator_phone = c_Tracker_locator_phone;
	}

	public String getC_Tracker_alarm_notify() {
		return C_Tracker_alarm_notify;
	}

	public void setC_Tracker_alarm_notify(String cTrackerAlarmNotify) {
		C_Tracker_alarm_notify = cTrackerAlarmNotify;
	}

	public String getC_Tracker_photo_id() {
		return C_Tracker_photo_id;
	}

	public void setC_Tracker_photo_id(String cTrackerPhotoId) {
		C_Tracker_photo_id = cTrackerPhotoId;
	}

	public String getC_Tracker_profile_id() {
		return C_Tracker_profile_id;
	}

	public void setC_Tracker_profile_id(String cTrackerProfileId) {
		C_Tracker_profile_id = cTrackerProfileId;
	}

	public long get_id() {
		return _id;
	}

	public void set_id(long id) {
		_id = id;
	}

	public String getC_Tracker_locator_id() {
		return C_Tracker_locator_id;
	}

	public void setC_Tracker_locator_id(String cTrackerLocatorId) {
		C_Tracker_locator_id = cTrackerLocatorId;
	}

	public void setC_Tracker_locator_id(long cTrackerLocatorId) {
		C_Tracker_locator_id = String.valueOf(cTrackerLocatorId);
	}

	/**
	 * Leaves every field at its default: null for the strings and 0 for _id and sequence.
	 */
	public TrackerModel() {

	}

	/**
	 * Maps the cursor's current row by column name. The query must include the short names, such
	 * as name, phone and status, and also the prefixed ones: C_Tracker_alarm_notify,
	 * C_Tracker_locator_phone and C_Tracker_device_type.
	 */
	public TrackerModel(Cursor oneCur) {
		this._id = oneCur.getLong(oneCur
				.getColumnIndex("_id"));
		this.C_Tracker_name = oneCur
				.getString(oneCur.getColumnIndex("name"));
		this.C_Tracker_locator_id = oneCur.getString(oneCur
				.getColumnIndex("locator_id"));
		this.C_Tracker_phone = oneCur
				.getString(oneCur.getColumnIndex("phone"));
		this.C_Tracker_admin = oneCur
				.getString(oneCur.getColumnIndex("admin"));
		this.C_Tracker_control_type = oneCur.getString(oneCur
				.getColumnIndex("control_type"));
		this.C_Tracker_sequence = oneCur.getInt(oneCur
				.getColumnIndex("sequence"));
		this.C_Tracker_status = oneCur.getString(oneCur
				.getColumnIndex("status"));
		this.C_Tracker_deleted = oneCur.getString(oneCur
				.getColumnIndex("deleted"));
		this.C_Tracker_createtime = oneCur.getString(oneCur
				.getColumnIndex("createtime"));
		this.C_Tracker_alarm_notify = oneCur.getString(oneCur
				.getColumnIndex("C_Tracker_alarm_notify"));
		this.C_Tracker_locator_phone = oneCur.getString(oneCur
				.getColumnIndex("C_Tracker_locator_phone"));

		// Replaces a null control type or phone with an empty string, so later string calls on
		// these two fields do not meet null. The other string fields read from the row may still
		// be null.
		if (this.C_Tracker_control_type == null) {
			this.C_Tracker_control_type = "";
		}

		if (this.C_Tracker_phone == null) {
			this.C_Tracker_phone = "";
		}

		if (this.C_Tracker_control_type == null) {
			this.C_Tracker_control_type = "-1";
		}

		// Device type is copied as stored, with no normalisation, so a null column leaves it null.
		this.C_Tracker_device_type = oneCur.getString(oneCur
				.getColumnIndex("C_Tracker_device_type"));

	}

	public String getC_Tracker_name() {
		return C_Tracker_name;
	}

	public void setC_Tracker_name(String cTrackerName) {
		C_Tracker_name = cTrackerName;
	}

	public String getC_Tracker_phone() {
		return C_Tracker_phone;
	}

	public void setC_Tracker_phone(String cTrackerPhone) {
		C_Tracker_phone = cTrackerPhone;
	}

	public String getC_Tracker_admin() {
		return C_Tracker_admin;
	}

	public void setC_Tracker_admin(String cTrackerAdmin) {
		C_Tracker_admin = cTrackerAdmin;
	}

	public String getC_Tracker_control_type() {
		return C_Tracker_control_type;
	}

	public void setC_Tracker_control_type(String cTrackerControlType) {
		C_Tracker_control_type = cTrackerControlType;
	}

	public int getC_Tracker_sequence() {
		return C_Tracker_sequence;
	}

	public void setC_Tracker_sequence(int cTrackerSequence) {
		C_Tracker_sequence = cTrackerSequence;
	}

	public String getC_Tracker_status() {
		return C_Tracker_status;
	}

	public void setC_Tracker_status(String cTrackerStatus) {
		C_Tracker_status = cTrackerStatus;
	}

	public void setC_Tracker_status(int cTrackerStatus) {
		C_Tracker_status = String.valueOf(cTrackerStatus);

	}

	public String getC_Tracker_deleted() {
		return C_Tracker_deleted;
	}

	public void setC_Tracker_deleted(String cTrackerDeleted) {
		C_Tracker_deleted = cTrackerDeleted;
	}

	public void setC_Tracker_deleted(int cTrackerDeleted) {
		C_Tracker_deleted = String.valueOf(cTrackerDeleted);

	}

	public String getC_Tracker_createtime() {
		return C_Tracker_createtime;
	}

	public void setC_Tracker_createtime(String cTrackerCreatetime) {
		C_Tracker_createtime = cTrackerCreatetime;
	}

}
