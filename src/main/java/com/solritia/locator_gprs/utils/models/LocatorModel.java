/*
 * Holds one locator's settings and state, filled either through setters or by the Cursor
 * constructor, which copies the cursor's current row column by column. Most numeric settings are
 * kept as text, and the paired *Int getters parse that text with Integer.parseInt on each call.
 * Those getters therefore throw NumberFormatException when the value is null or not a plain
 * integer. The int overloads of the security mode, sequence, status and deleted setters store
 * String.valueOf of the number, so both setter forms feed the same string field. Admin, battery,
 * tracker name, create time and total SMS count are never read from the cursor and stay at their
 * defaults until set.
 */
package com.solritia.locator_gprs.utils.models;

import android.database.Cursor;
import android.util.Log;

import java.sql.Timestamp;

public class LocatorModel {
	
	private String locatorVersion;

	private long _id;
	private String name;
	private String phone;
	private String admin;
	private String securityMode;
	private String sequence;
	private String status;

	private String deleted;

	private Timestamp createTime;
	/**
	 * Read from the last_smslog_id column; it stays 0 when the cursor supplies no row.
	 */
	private long lastSmslogId;
	
	/**
	 * Each of these holds the text of one cursor column. getLocatorGSensorInt,
	 * getLocatorMovingInt, getIntervalInt, getShakeFlagInt, getAuth_statusInt, getQuickLocationInt
	 * and getReactionTimeInt parse them on demand, while confirmFlag and warningDetection have
	 * only string getters.
	 */
	private String  locatorGSensor, locatorMoving,interval,shakeFlag,confirmFlag,auth_status,quickLocation, warningDetection,reactionTime;	
	private String refreshRequest;
	/**
	 * The default survives only when start_date is never read: with the no-arg constructor, with a
	 * null or empty cursor, or when an exception is thrown before that column is reached.
	 */
	private int startingDate=15; // default date is 15
		
	
	/**
	 * Starts as an empty string, but the Cursor constructor replaces it with the column value,
	 * which may be null.
	 */
	private String photoPath="";	
	private String trackerName;
	private String battery;
	
	/**
	 * Not read from any cursor column here; it stays 0 unless setTotalSMSCount is called.
	 */
	private int totalSMSCount=0;
	
	private String alarm_status;
	private String acceptAlarm;
	
	private String locatorOOO;
	
	public LocatorModel() {
	}
	
	/**
	 * Reads whichever row the cursor is already positioned on and never moves it, so the caller
	 * must position it first. A null cursor, or one with no rows, leaves every field at its
	 * default. Any exception thrown while reading is caught and logged. The object then keeps the
	 * fields set before the failure and defaults for the rest, instead of failing.
	 */
	public LocatorModel(Cursor oneCur) {
		if(oneCur!=null){
        try
        {
            // A positive count does not guarantee that the cursor points at a row; with an
            // unpositioned cursor the first read throws, and the exception lands in the catch
            // below.
            if(oneCur.getCount()>0){
               
                set_id(oneCur.getLong(oneCur.getColumnIndex("_id")));
                setName(oneCur.getString(oneCur.getColumnIndex("name")));
                setPhone(oneCur.getString(oneCur.getColumnIndex("phone")));
                
                setSecurityMode(oneCur.getString(oneCur.getColumnIndex("security_mode")));
                
                setSequence(oneCur.getString(oneCur.getColumnIndex("sequence")));
                setStatus(oneCur.getString(oneCur.getColumnIndex("status")));
                
                setDeleted(oneCur.getString(oneCur.getColumnIndex("deleted")));
                
                setLastSmslogId(oneCur.getLong(oneCur.getColumnIndex("last_smslog_id")));
                
                setLocatorGSensor(oneCur.getString(oneCur.getColumnIndex("gsensor")));
                setLocatorMoving(oneCur.getString(oneCur.getColumnIndex("move_distance")));
                setInterval(oneCur.getString(oneCur.getColumnIndex("alarm_interval")));
                setShakeFlag(oneCur.getString(oneCur.getColumnIndex("shake_flag")));
                setConfirmFlag(oneCur.getString(oneCur.getColumnIndex("confirm_flag")));
                setAuth_status(oneCur.getString(oneCur.getColumnIndex("C_Locator_auth_status")));
                setQuickLocation(oneCur.getString(oneCur.getColumnIndex("C_Locator_quick_location")));
                setWarningDetection(oneCur.getString(oneCur.getColumnIndex("warning_detection")));
                setPhotoPath(oneCur.getString(oneCur.getColumnIndex("C_Locator_photo_path")));
                
                setReactionTime(oneCur.getString(oneCur.getColumnIndex("reaction_time")));
                
                setRefreshRequest(oneCur.getString(oneCur.getColumnIndex("refreshing_request")));
                
                // monthly setting date
                setStartingDate(oneCur.getInt(oneCur.getColumnIndex("start_date")));
                
                setLocatorVersion(oneCur.getString(oneCur.getColumnIndex("locator_version")));
                
                setAlarm_status(oneCur.getString(oneCur.getColumnIndex("alarm_status")));
                setAcceptAlarm(oneCur.getString(oneCur.getColumnIndex("accept_alarm")));
                
                setLocatorOOO(oneCur.getString(oneCur.getColumnIndex("locator_onoroff")));
            }
        }
        catch (Exception e)
        {
            Log.e("ViewUtils","error getting LocatorModel "+e.toString());
        }
		}   
    }
	
	public String getLocatorOOO() {
		return locatorOOO;
	}

	public void setLocatorOOO(String locatorOOO) {
		this.locatorOOO = locatorOOO;
	}

	public String getAcceptAlarm() {
		return acceptAlarm;
	}

	public void setAcceptAlarm(String acceptAlarm) {
		this.acceptAlarm = acceptAlarm;
	}

	public String getAlarm_status() {
		return alarm_status;
	}

	public void setAlarm_status(String alarm_status) {
		this.alarm_status = alarm_status;
	}

	public String getLocatorVersion() {
		return locatorVersion;
	}

	public void setLocatorVersion(String locatorVersion) {
		this.locatorVersion = locatorVersion;
	}

	public int getStartingDate() {
		return startingDate;
	}

	public void setStartingDate(int startingDate) {
		this.startingDate = startingDate;
	}

	public int getTotalSMSCount() {
		return totalSMSCount;
	}

	public void setTotalSMSCount(int totalSMSCount) {
		this.totalSMSCount = totalSMSCount;
	}

	public String getRefreshRequest() {
		return refreshRequest;
	}

	public void setRefreshRequest(String refreshRequest) {
		this.refreshRequest = refreshRequest;
	}

	public String getReactionTime() {
		return reactionTime;
	}
	/**
	 * Parses on each call, so a stored "30" gives 30, while null or "30s" throws
	 * NumberFormatException to the caller.
	 */
	public int getReactionTimeInt() {
		return Integer.parseInt(reactionTime);
	}
	
	public void setReactionTime(String reactionTime) {
		this.reactionTime = reactionTime;
	}

	public String getPhotoPath() {
		return photoPath;
	}

	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}

	public String getBattery() {
		return battery;
	}

	public void setBattery(String battery) {
		this.battery = battery;
	}

	public String getTrackerName() {
		return trackerName;
	}

	public void setTrackerName(String trackerName) {
		this.trackerName = trackerName;
	}

	public String getWarningDetection() {
		return warningDetection;
	}

	public void setWarningDetection(String warningDetection) {
		this.warningDetection = warningDetection;
	}

	public String getQuickLocation() {
		return quickLocation;
	}
	
	public int getQuickLocationInt() {
		return Integer.parseInt(quickLocation);
	}

	public void setQuickLocation(String quickLocation) {
		this.quickLocation = quickLocation;
	}

	public String getAuth_status() {
		return auth_status;
	}

	public int getAuth_statusInt() {
		return Integer.parseInt(auth_status);
	}

	public void setAuth_status(String authorization) {
		this.auth_status = authorization;
	}

	
	public int getLocatorGSensorInt() {
		return Integer.parseInt(locatorGSensor);
	}
	public String getLocatorGSensor() {
		return locatorGSensor;
	}

	public void setLocatorGSensor(String locatorGSensor) {
		this.locatorGSensor = locatorGSensor;
	}

	public int getLocatorMovingInt() {
		return Integer.parseInt(locatorMoving);
	}
	
	public String getLocatorMoving() {
		return locatorMoving;
	}

	public void setLocatorMoving(String locatorMoving) {
		this.locatorMoving = locatorMoving;
	}

	public int getIntervalInt() {
		return Integer.parseInt(interval);
	}
	
	public String getInterval() {
		return interval;
	}

	public void setInterval(String interval) {
		this.interval = interval;
	}

	public String getShakeFlag() {	
		return shakeFlag;
	}
	public int getShakeFlagInt() {	
		return Integer.parseInt(shakeFlag);
	}

	public void setShakeFlag(String shakeFlag) {
		this.shakeFlag = shakeFlag;
	}

	public String getConfirmFlag() {
		return confirmFlag;
	}

	public void setConfirmFlag(String confirmFlag) {
		this.confirmFlag = confirmFlag;
	}

	public long getLastSmslogId() {
		return lastSmslogId;
	}

	public void setLastSmslogId(long lastSmslogId) {
		this.lastSmslogId = lastSmslogId;
	}	
	
	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}	
	
	public String getAdmin() {
		return admin;
	}

	public void setAdmin(String admin) {
		this.admin = admin;
	}
	
	public String getSecurityMode() {
		return securityMode;
	}
	
	public int getSecurityModeInt() {
		return Integer.parseInt(securityMode);
	}

	public void setSecurityMode(String securityMode) {		
		this.securityMode = securityMode;
	}
	
	/**
	 * Stores the number as text, so setSecurityMode(2) makes getSecurityMode return "2" and
	 * getSecurityModeInt return 2.
	 */
	public void setSecurityMode(int securityMode) {		
		this.securityMode = String.valueOf(securityMode);
	}
	
	public String getSequence() {
		return sequence;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}	
	
	public void setSequence(int sequence) {
		this.sequence = String.valueOf(sequence);
	}
	
	public String getStatus() {
		return status;
	}
	
	/**
	 * Parses the stored text each time. A value set with setStatus(int) always round-trips to the
	 * same int, but a null read from the cursor throws NumberFormatException.
	 */
	public int getStatusInt() {
		return Integer.parseInt(status);
	}

	public void setStatus(String status) {
		this.status = status;
	}	
	
	public void setStatus(int status) {
		this.status = String.valueOf(status);
	}
	
	public String getDeleted() {
		return deleted;
	}

	public void setDeleted(String deleted) {
		this.deleted = deleted;
	}	
	
	public void setDeleted(int deleted) {
		this.deleted = String.valueOf(deleted);
	}
	
	/**
	 * Never filled by the Cursor constructor, so it is null unless setCreateTime was called.
	 */
	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}	

}
