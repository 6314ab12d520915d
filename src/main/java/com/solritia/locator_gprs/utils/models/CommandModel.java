/*
 * Holds the settings and identities that make up one command, as a mutable bean of string fields
 * with getters and setters. A new instance stamps itself with the current day, month and year when
 * it is constructed. Several fields start from fixed text defaults rather than null, so a caller
 * that reads a field it never set gets either that default or null, depending on the field. The
 * overloaded setters for the locator id and the security mode accept numbers and store their
 * decimal text, so every value reads back as a String except the type and the adding flag.
 */
package com.solritia.locator_gprs.utils.models;

import java.util.Calendar;

public class CommandModel {
	/**
	 * Stays -1 until setType is called, and getType returns it unchanged; it is one of only two
	 * non-String fields.
	 */
	protected int type = -1;

	/**
	 * Day of the month as text, filled by the constructor from the clock and never refreshed
	 * afterwards.
	 */
	protected String date;

	/**
	 * Zero-based month text taken straight from Calendar.MONTH, so any day in March is stored as
	 * "2", not "3".
	 */
	protected String month;

	/**
	 * Full year as text, for example "2024", also set once in the constructor.
	 */
	protected String year;

	protected String locatorId;

	protected String securityMode;

	protected String distance;

	protected String receiverNumber;

	protected String gSensor;

	protected String trackInterval;

	protected String battery;

	protected String phoneNumber;

	protected String activation;

	/**
	 * From here the fields have text defaults: quickLocation starts as "0", adminPhone as "-1",
	 * and the privilege, tracker and gateway fields as empty strings, whereas the other String
	 * fields start null.
	 */
	protected String quickLocation = "0";

	protected String adminPhone = "-1";

	protected String adminPrivilege = "";

	protected String trackerPhone1 = "";

	protected String trackerPrivilege1 = "";

	protected String trackerPhone2 = "";

	protected String trackerPrivilege2 = "";

	protected String trackerPhone3 = "";

	protected String trackerPrivilege3 = "";

	protected String trackerPhone4 = "";

	protected String trackerPrivilege4 = "";

	protected String gateWayPhone = "";

	protected String locatorName;

	protected String locatorPhone;

	protected String shakeFlag;

	protected String removePhone;

	protected String agentPhone;

	protected String agentPrivilege;

	protected String onePhone;

	protected String onePrivilege;

	protected String permission;

	protected String alarmDelayTime;

	/**
	 * Starts false; its getter is named getAddingLocator rather than the usual isX form for a
	 * boolean.
	 */
	protected boolean addingLocator = false;

	protected String resetSecurity;

	public boolean getAddingLocator() {
		return addingLocator;
	}

	public void setAddingLocator(boolean addingLocator) {
		this.addingLocator = addingLocator;
	}

	public String getResetSecurity() {
		return resetSecurity;
	}

	public void setResetSecurity(String resetSecurity) {
		this.resetSecurity = resetSecurity;
	}

	public String getAlarmDelayTime() {
		return alarmDelayTime;
	}

	public void setAlarmDelayTime(String alarmDelayTime) {
		this.alarmDelayTime = alarmDelayTime;
	}

	public String getPermission() {
		return permission;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}

	public String getOnePhone() {
		return onePhone;
	}

	public void setOnePhone(String onePhone) {
		this.onePhone = onePhone;
	}

	public String getOnePrivilege() {
		return onePrivilege;
	}

	public void setOnePrivilege(String onePrivilege) {
		this.onePrivilege = onePrivilege;
	}

	public String getLocatorPhone() {
		return locatorPhone;
	}

	public void setLocatorPhone(String locatorPhone) {
		this.locatorPhone = locatorPhone;
	}

	public String getLocatorName() {
		return locatorName;
	}

	public void setLocatorName(String locatorName) {
		this.locatorName = locatorName;
	}

	public String getRemovePhone() {
		return removePhone;
	}

	public void setRemovePhone(String removePhone) {
		this.removePhone = removePhone;
	}

	public String getAgentPhone() {
		return agentPhone;
	}

	public void setAgentPhone(String agentPhone) {
		this.agentPhone = agentPhone;
	}

	public String getAgentPrivilege() {
		return agentPrivilege;
	}

	public void setAgentPrivilege(String agentPrivilege) {
		this.agentPrivilege = agentPrivilege;
	}

	public String getShakeFlag() {
		return shakeFlag;
	}

	public void setShakeFlag(String shakeFlag) {
		this.shakeFlag = shakeFlag;
	}

	public String getQuickLocation() {
		return quickLocation;
	}

	public void setQuickLocation(String quickLocation) {
		this.quickLocation = quickLocation;
	}

	public String getAdminPhone() {
		return adminPhone;
	}

	public void setAdminPhone(String adminPhone) {
		this.adminPhone = adminPhone;
	}

	public String getAdminPrivilege() {
		return adminPrivilege;
	}

	public void setAdminPrivilege(String adminPrivilege) {
		this.adminPrivilege = adminPrivilege;
	}

	public String getTrackerPhone1() {
		return trackerPhone1;
	}

	public void setTrackerPhone1(String trackerPhone1) {
		this.trackerPhone1 = trackerPhone1;
	}

	public String getTrackerPrivilege1() {
		return trackerPrivilege1;
	}

	public void setTrackerPrivilege1(String trackerPrivilege1) {
		this.trackerPrivilege1 = trackerPrivilege1;
	}

	public String getTrackerPhone2() {
		return trackerPhone2;
	}

	public void setTrackerPhone2(String trackerPhone2) {
		this.trackerPhone2 = trackerPhone2;
	}

	public String getTrackerPrivilege2() {
		return trackerPrivilege2;
	}

	public void setTrackerPrivilege2(String trackerPrivilege2) {
		this.trackerPrivilege2 = trackerPrivilege2;
	}

	public String getTrackerPhone3() {
		return trackerPhone3;
	}

	public void setTrackerPhone3(String trackerPhone3) {
		this.trackerPhone3 = trackerPhone3;
	}

	public String getTrackerPrivilege3() {
		return trackerPrivilege3;
	}

	public void setTrackerPrivilege3(String trackerPrivilege3) {
		this.trackerPrivilege3 = trackerPrivilege3;
	}

	public String getTrackerPhone4() {
		return trackerPhone4;
	}

	public void setTrackerPhone4(String trackerPhone4) {
		this.trackerPhone4 = trackerPhone4;
	}

	public String getTrackerPrivilege4() {
		return trackerPrivilege4;
	}

	public void setTrackerPrivilege4(String trackerPrivilege4) {
		this.trackerPrivilege4 = trackerPrivilege4;
	}

	public String getGateWayPhone() {
		return gateWayPhone;
	}

	public void setGateWayPhone(String gateWayPhone) {
		this.gateWayPhone = gateWayPhone;
	}

	public String getLocatorId() {
		return locatorId;
	}

	public void setLocatorId(String locatorId) {
		this.locatorId = locatorId;
	}

	/**
	 * Stores the decimal text of the number, so setLocatorId(42L) makes getLocatorId return "42";
	 * the String overload stores its argument as given.
	 */
	public void setLocatorId(long locatorId) {
		this.locatorId = String.valueOf(locatorId);
	}

	public String getDate() {
		return date;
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

	public String getSecurityMode() {
		return securityMode;
	}

	public void setSecurityMode(String securityMode) {
		this.securityMode = securityMode;
	}

	/**
	 * Same conversion as the long locator id setter: setSecurityMode(1) stores "1", so
	 * getSecurityMode always returns text.
	 */
	public void setSecurityMode(int securityMode) {
		this.securityMode = String.valueOf(securityMode);
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	/**
	 * Reads the clock once, in the device's default time zone; an instance kept past midnight
	 * still carries the earlier day, month and year.
	 */
	public CommandModel() {
		Calendar myCal = Calendar.getInstance();

		setDate(String.valueOf(myCal.get(Calendar.DATE)));
		setMonth(String.valueOf(myCal.get(Calendar.MONTH)));
		setYear(String.valueOf(myCal.get(Calendar.YEAR)));
		// Sets the gateway phone to the empty string, the same value its field initializer already
		// gives.
		setGateWayPhone("");
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getReceiverNumber() {
		return receiverNumber;
	}

	public void setReceiverNumber(String receiverNumber) {
		this.receiverNumber = receiverNumber;
	}

	/**
	 * The accessor names keep the field's lower-case g, so callers must use getgSensor and
	 * setgSensor exactly as spelled.
	 */
	public String getgSensor() {
		return gSensor;
	}

	public void setgSensor(String gSensor) {
		this.gSensor = gSensor;
	}

	public String getTrackInterval() {
		return trackInterval;
	}

	public void setTrackInterval(String trackInterval) {
		this.trackInterval = trackInterval;
	}

	public String getBattery() {
		return battery;
	}

	public void setBattery(String battery) {
		this.battery = battery;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getActivation() {
		return activation;
	}

	public void setActivation(String activation) {
		this.activation = activation;
	}

}
