/*
 * Carries one received event record as a mutable bean: its id, kind, coordinates as text, cell
 * identifiers, caller details, and the received date both as text and split into numbers. No
 * method converts or checks a value; each setter stores what it is given and each getter returns
 * it. Fields with initializers start as empty text, zero or "0". The type, lat, lng, imei,
 * callNumber, mcc, mnc, leatek, address and utcTime fields start null, so readers must allow for
 * null there.
 */
package com.solritia.locator_gprs.utils.models;

public class EventsModel {
	private int id;

	private String callerName = "";

	private String anyReturnedNo = "";

	private String phoneId = "";

	/**
	 * Starts at 0 and holds whatever float the caller sets, with no range check.
	 */
	private float acc = 0;

	private String receivedDate = "";

	/**
	 * The year, month and day are kept apart from receivedDate, and nothing here keeps the two
	 * forms in step; each number stays 0 until it is set.
	 */
	private int oneYear = 0;

	private int oneMonth = 0;

	private int oneDay = 0;

	private String type;

	private String lat;

	private String lng;

	private String imei;

	private String callNumber;

	/**
	 * Cell id and lac start as the text "0" rather than null, so code that reads them before any
	 * setter runs still gets a parseable number.
	 */
	private String cellId = "0";

	private String lac = "0";

	private String mcc;

	private String mnc;

	private String leatek;

	private String address;

	private String utcTime;

	public int getOneYear() {
		return oneYear;
	}

	public void setOneYear(int oneYear) {
		this.oneYear = oneYear;
	}

	public int getOneMonth() {
		return oneMonth;
	}

	public void setOneMonth(int oneMonth) {
		this.oneMonth = oneMonth;
	}

	public int getOneDay() {
		return oneDay;
	}

	public void setOneDay(int oneDay) {
		this.oneDay = oneDay;
	}

	public String getReceivedDate() {
		return receivedDate;
	}

	public void setReceivedDate(String receivedDate) {
		this.receivedDate = receivedDate;
	}

	public float getAcc() {
		return acc;
	}

	public void setAcc(float acc) {
		this.acc = acc;
	}

	public String getPhoneId() {
		return phoneId;
	}

	public void setPhoneId(String phoneId) {
		this.phoneId = phoneId;
	}

	public String getAnyReturnedNo() {
		return anyReturnedNo;
	}

	public void setAnyReturnedNo(String anyReturnedNo) {
		this.anyReturnedNo = anyReturnedNo;
	}

	public String getCallerName() {
		return callerName;
	}

	public void setCallerName(String callerName) {
		this.callerName = callerName;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLeatek() {
		return leatek;
	}

	public void setLeatek(String leatek) {
		this.leatek = leatek;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getCallNumber() {
		return callNumber;
	}

	public void setCallNumber(String callNumber) {
		this.callNumber = callNumber;
	}

	public String getCellId() {
		return cellId;
	}

	public void setCellId(String cellId) {
		this.cellId = cellId;
	}

	public String getMcc() {
		return mcc;
	}

	public void setMcc(String mcc) {
		this.mcc = mcc;
	}

	public String getMnc() {
		return mnc;
	}

	public void setMnc(String mnc) {
		this.mnc = mnc;
	}

	public String getLac() {
		return lac;
	}

	public void setLac(String lac) {
		this.lac = lac;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getUtcTime() {
		return utcTime;
	}

	public void setUtcTime(String utcTime) {
		this.utcTime = utcTime;
	}
}
