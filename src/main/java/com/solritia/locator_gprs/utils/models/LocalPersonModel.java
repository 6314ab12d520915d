/*
 * Holds one stored contact row with an id, a name, a phone and a start value, built either empty
 * or from a database Cursor row.
 */
package com.solritia.locator_gprs.utils.models;

import android.database.Cursor;

public class LocalPersonModel {

	private long _id;

	private String C_LocalPerson_name;

	private String C_LocalPerson_phone;

	private int C_LocalPerson_starting_date = 0;

	/**
	 * Reads the cursor's current row without moving it, so the caller must position the cursor
	 * first; the start value comes from the column C_LocalPerson_start_date, not from a column
	 * named after the field.
	 */
	public LocalPersonModel(Cursor oneCur) {
		_id = oneCur.getLong(oneCur.getColumnIndex("_id"));
		C_LocalPerson_name = oneCur.getString(oneCur
				.getColumnIndex("C_LocalPerson_name"));
		C_LocalPerson_phone = oneCur.getString(oneCur
				.getColumnIndex("C_LocalPerson_phone"));
		C_LocalPerson_starting_date = oneCur.getInt(oneCur
				.getColumnIndex("C_LocalPerson_start_date"));

	}

	public int getC_LocalPerson_startingDate() {
		return C_LocalPerson_starting_date;
	}

	public void setC_LocalPerson_startingDate(int cLocalPersonStartingDate) {
		C_LocalPerson_starting_date = cLocalPersonStartingDate;
	}

	/**
	 * Leaves the name and phone null and both numbers at 0, to be filled through the setters.
	 */
	public LocalPersonModel() {
	}

	public long get_id() {
		return _id;
	}

	public void set_id(long id) {
		this._id = id;
	}

	public String getC_LocalPerson_phone() {
		return C_LocalPerson_phone;
	}

	public void setC_LocalPerson_phone(String cLocalPersonPhone) {
		C_LocalPerson_phone = cLocalPersonPhone;
	}

	public String getC_LocalPerson_name() {
		return C_LocalPerson_name;
	}

	public void setC_LocalPerson_name(String cLocalPersonName) {
		C_LocalPerson_name = cLocalPersonName;
	}

}
