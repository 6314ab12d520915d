/*
 * Plain holder with a getter and a setter for each of its four values and no checks or logic; the
 * strings start empty and the timestamp starts at zero until it is set.
 */
package com.solritia.locator_gprs.utils.models;

/**
 * A device message fetched from the server: its server id, time, sender and text.
 */
public class SMSReceiverModel {

	/**
	 * The empty defaults mean a model whose setters were never called returns "" rather than null.
	 */
	private String smsMessageId = "";
	private long smsTimestamp;
	private String fromAddress = "";
	private String message = "";

	public String getSmsMessageId() {
		return smsMessageId;
	}

	public void setSmsMessageId(String smsMessageId) {
		this.smsMessageId = smsMessageId;
	}

	public long getSmsTimestamp() {
		return smsTimestamp;
	}

	public void setSmsTimestamp(long smsTimestamp) {
		this.smsTimestamp = smsTimestamp;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
