/*
 * Plain holder of one pending row's six values, with a getter and a setter for each and no logic
 * or checks of its own.
 */
package com.solritia.locator_gprs.utils.models;

/**
 * One row of T_TMP_SMSLogs: a stored SMS log whose address lookup waits for the network.
 */
public class TmpSMSLogModel {

	private long smsTimeMillis;
	/**
	 * The two strings start empty and the four numbers start at zero, so a model filled in field
	 * by field returns "" rather than null for any text it was never given.
	 */
	private String data = "";
	private String fromAddress = "";
	private int alertType;
	private long smsLogId;
	private long locatorId;

	public long getSmsTimeMillis() {
		return smsTimeMillis;
	}

	public void setSmsTimeMillis(long smsTimeMillis) {
		this.smsTimeMillis = smsTimeMillis;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public int getAlertType() {
		return alertType;
	}

	public void setAlertType(int alertType) {
		this.alertType = alertType;
	}

	public long getSmsLogId() {
		return smsLogId;
	}

	public void setSmsLogId(long smsLogId) {
		this.smsLogId = smsLogId;
	}

	public long getLocatorId() {
		return locatorId;
	}

	public void setLocatorId(long locatorId) {
		this.locatorId = locatorId;
	}

}
