package com.solritia.locator_gprs.utils.models;

/**
 * A position of this phone: a fix in degrees (GPS or network) or, when there is none, the GSM
 * cell it is camped on (cell id, lac, mcc, mnc) with the coordinates looked up for that cell.
 */
public class GeoPointModel {

	private double lat;
	private double lng;
	private boolean GPS;
	private int cellid;
	private int lac;
	private String MCC = "";
	private String MNC = "";

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public void setGPS(boolean GPS) {
		this.GPS = GPS;
	}

	public int getCellid() {
		return cellid;
	}

	public void setCellid(int cellid) {
		this.cellid = cellid;
	}

	public int getLac() {
		return lac;
	}

	public void setLac(int lac) {
		this.lac = lac;
	}

	public String getMCC() {
		return MCC;
	}

	public void setMCC(String MCC) {
		this.MCC = MCC;
	}

	public String getMNC() {
		return MNC;
	}

	public void setMNC(String MNC) {
		this.MNC = MNC;
	}

}
