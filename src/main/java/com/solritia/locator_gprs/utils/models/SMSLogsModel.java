/*
 * Holds one SMS log entry for a locator report: phones, report type, GPS coordinates or
 * serving-cell ids plus up to three extra cells, battery, sensor and date parts. It is built
 * either empty, stamped with the current day, month and year, or from a cursor's current row. In
 * the cursor case the constructor also rewrites the address text for cell-based fixes. String
 * fields start as empty strings, but values copied from the cursor can be null. The query window,
 * count, start time and message id are never read from the cursor and are set only through
 * setters.
 */
package com.solritia.locator_gprs.utils.models;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.solritia.locator_gprs.R;

import java.util.Calendar;

public class SMSLogsModel {

	/**
	 * Row id copied from the _id column; 0 for objects built with the no-arg constructor.
	 */
	private long sid;
	
	private String locator_id="";
	private String report_type="";
	private String sender_phone="";
	private String receiver_phone="";
	private String batch="";
	private String location_type="";
	private String lat="";
	private String lng="";
	private String cellid="";
	private String mcc="";
	private String mnc="";
	private String lac="";
	/**
	 * "0" marks a fix without cell accuracy. The Cursor constructor leaves the address untouched
	 * only when accuracy is "0" or null.
	 */
	private String accuracy="0";
	private String address="";
	private String battery="";
	private String gSensor="";
	private String trackInterval="";
	private String obtained="";
	
	private String date="";
	private String month="";
	private String year="";
	private String createtime="";	
	
	/**
	 * Not a separate column: the Cursor constructor fills it from report_type, so for cursor-built
	 * objects it equals getReport_type until one of them is changed.
	 */
	private String alarmStatus="";
	private String orginalSMSContent="";
	
	/**
	 * The three extra cell slots are not read by the Cursor constructor; they stay empty strings
	 * unless their setters are called.
	 */
	private String cellid1="";
	private String mcc1="";
	private String mnc1="";
	private String lac1="";
	private String cellid2="";
	private String mcc2="";
	private String mnc2="";
	private String lac2="";
	private String cellid3="";
	private String mcc3="";
	private String mnc3="";
	private String lac3="";
	
	private String smsTime="";
	/**
	 * Copied from the db_type column; 0 on a new object.
	 */
	private int myDBType;
	
	private int parsed=0;

	
	private String locatorName;
	/**
	 * Query window bounds, not read from the cursor; they stay 0 until set.
	 */
	private long queryStartTime,queryEndTime;
	
	private int allCount=0;
	private String startTime="";
	
	private String messageId="";
	
	private String isAdminType;
	
	private long smsTimeMillis;
	
	/**
	 * Stamps the object with today's date parts as text. Calendar.MONTH is zero-based while
	 * DAY_OF_MONTH starts at 1, so the fifth day of the third month gives date "5" and month "2".
	 * Code that reads the month back must keep that offset.
	 */
	public SMSLogsModel() {
		Calendar mycal = Calendar.getInstance();
		setDate(String.valueOf(mycal.get(Calendar.DAY_OF_MONTH)));
		setMonth (String.valueOf(mycal.get(Calendar.MONTH)));
		setYear(String.valueOf(mycal.get(Calendar.YEAR)));
	}
	
	/**
	 * Reads the cursor's current row with no null check, count check or exception handling. A null
	 * cursor, an unpositioned cursor or a missing column therefore makes construction throw to the
	 * caller. mContext is used only to fetch the localized accuracy pattern.
	 */
	public SMSLogsModel(Cursor oneCur, Context mContext) {
		sid = oneCur.getLong(oneCur.getColumnIndex("_id"));
		locator_id=oneCur.getString(oneCur.getColumnIndex("locator_id"));
		report_type=oneCur.getString(oneCur.getColumnIndex("report_type"));
		sender_phone=oneCur.getString(oneCur.getColumnIndex("sender_phone"));
		receiver_phone=oneCur.getString(oneCur.getColumnIndex("receiver_phone"));
		batch=oneCur.getString(oneCur.getColumnIndex("batch"));
		location_type=oneCur.getString(oneCur.getColumnIndex("location_type"));
		lat=oneCur.getString(oneCur.getColumnIndex("lat"));
		lng=oneCur.getString(oneCur.getColumnIndex("lng"));
		cellid=oneCur.getString(oneCur.getColumnIndex("cellid"));
		mcc=oneCur.getString(oneCur.getColumnIndex("mcc"));
		mnc=oneCur.getString(oneCur.getColumnIndex("mnc"));
		lac=oneCur.getString(oneCur.getColumnIndex("lac"));
		accuracy=oneCur.getString(oneCur.getColumnIndex("accuracy"));
		address=oneCur.getString(oneCur.getColumnIndex("address"));
		battery=oneCur.getString(oneCur.getColumnIndex("battery"));
		gSensor=oneCur.getString(oneCur.getColumnIndex("gsensor"));
		trackInterval=oneCur.getString(oneCur.getColumnIndex("track_interval"));
		obtained=oneCur.getString(oneCur.getColumnIndex("obtained"));
		
		date=oneCur.getString(oneCur.getColumnIndex("date"));
		month=oneCur.getString(oneCur.getColumnIndex("month"));	
		year=oneCur.getString(oneCur.getColumnIndex("year"));
		createtime=oneCur.getString(oneCur.getColumnIndex("createtime"));
		setAlarmStatus(oneCur.getString(oneCur.getColumnIndex("report_type")));
		orginalSMSContent=oneCur.getString(oneCur.getColumnIndex("original_SMSCONTENT"));
		
		smsTime=oneCur.getString(oneCur.getColumnIndex("sms_time"));
		this.myDBType=oneCur.getInt(oneCur.getColumnIndex("db_type"));
		
		this.parsed=oneCur.getInt(oneCur.getColumnIndex("parsed"));

		this.isAdminType=oneCur.getString(oneCur.getColumnIndex("admin_type"));
		
		this.smsTimeMillis=oneCur.getLong(oneCur.getColumnIndex("sms_time_millis"));
		
		// cell-based location: strip the accuracy text from a multi-line address, otherwise append it
		if(accuracy!=null && !accuracy.equals("0")){
			
			// Parses the accuracy text as a float and truncates toward zero, so "85.7" becomes 85
			// and "-3.9" becomes -3. Non-numeric text throws NumberFormatException out of the
			// constructor.
			int oneA= (int) Float.parseFloat(accuracy);
			
			// Formats the resource string with the whole-number accuracy, giving the text that is
			// appended to single-line addresses below.
			String subAcc = String.format(mContext.getString(R.string.locator_add_location_info_cellIdAddress),oneA);
			 Log.d("SMSLogsModel", "Model inside address time="+smsTime+",CellId:"+cellid+",lac:"+lac+",mnc:"+mnc+",mcc:"+mcc+",address:"+address+",batch:"+batch);
			 
			 // In this branch every line break is dropped from the address, and then each
			 // occurrence of the accuracy text, itself stripped of line breaks, is removed. A null
			 // address throws NullPointerException here.
			 if(address.contains("\n")){
				 address=address.replaceAll("\n", "");
				 
				 String  removeLastN=subAcc.replaceAll("\n", "");
				 // replaceAll treats removeLastN as a regular expression, so characters such as
				 // '.', '(' or '+' in the formatted text act as pattern syntax rather than being
				 // matched literally.
				 address=address.replaceAll(removeLastN, "");
				 
				 
			 }else{
				 // A single-line address gets the formatted accuracy text appended, so with
				 // accuracy "85" the address ends with the pattern rendered for 85.
				 address=address+subAcc;
			 }									
			 
			
		}else{
			
			 // GPS fixes keep the address exactly as stored; this branch only logs.
			 Log.d("SMSLogsModel", "GPS Model inside address time="+smsTime+",LAT:"+lat+",LNG:"+lng+",address:"+address);
		}
		
	}

	public String getMessageId() {
		return messageId;
	}
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	
	public String getCellid3() {
		return cellid3;
	}

	public void setCellid3(String cellid3) {
		this.cellid3 = cellid3;
	}

	public String getMcc3() {
		return mcc3;
	}

	public void setMcc3(String mcc3) {
		this.mcc3 = mcc3;
	}

	public String getMnc3() {
		return mnc3;
	}

	public void setMnc3(String mnc3) {
		this.mnc3 = mnc3;
	}

	public String getLac3() {
		return lac3;
	}

	public void setLac3(String lac3) {
		this.lac3 = lac3;
	}

	public String getCellid1() {
		return cellid1;
	}

	public void setCellid1(String cellid1) {
		this.cellid1 = cellid1;
	}

	public String getMcc1() {
		return mcc1;
	}

	public void setMcc1(String mcc1) {
		this.mcc1 = mcc1;
	}

	public String getMnc1() {
		return mnc1;
	}

	public void setMnc1(String mnc1) {
		this.mnc1 = mnc1;
	}

	public String getLac1() {
		return lac1;
	}

	public void setLac1(String lac1) {
		this.lac1 = lac1;
	}

	public String getCellid2() {
		return cellid2;
	}

	public void setCellid2(String cellid2) {
		this.cellid2 = cellid2;
	}

	public String getMcc2() {
		return mcc2;
	}

	public void setMcc2(String mcc2) {
		this.mcc2 = mcc2;
	}

	public String getMnc2() {
		return mnc2;
	}

	public void setMnc2(String mnc2) {
		this.mnc2 = mnc2;
	}

	public String getLac2() {
		return lac2;
	}

	public void setLac2(String lac2) {
		this.lac2 = lac2;
	}

	
	public String getLocatorName() {
		return locatorName;
	}
	public void setLocatorName(String locatorName) {
		this.locatorName = locatorName;
	}
	
	public long getQueryStartTime() {
		return queryStartTime;
	}
	public void setQueryStartTime(long queryStartTime) {
		this.queryStartTime = queryStartTime;
	}
	public long getQueryEndTime() {
		return queryEndTime;
	}
	public void setQueryEndTime(long queryEndTime) {
		this.queryEndTime = queryEndTime;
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
	
	public int getParsed() {
		return parsed;
	}

	public void setParsed(int parsed) {
		this.parsed = parsed;
	}
	public long getSmsTimeMillis() {
		return smsTimeMillis;
	}
	public void setSmsTimeMillis(long smsTimeMillis) {
		this.smsTimeMillis = smsTimeMillis;
	}
	
	public long getSid() {
		return sid;
	}

	public void setSid(long sid) {
		this.sid = sid;
	}

	public String getIsAdminType() {
		return isAdminType;
	}
	public void setIsAdminType(String isAdminType) {
		this.isAdminType = isAdminType;
	}

	
	public int getMyDBType() {
		return myDBType;
	}

	public void setMyDBType(int myDBType) {
		this.myDBType = myDBType;
	}
	
	public String getSmsTime() {
		return smsTime;
	}
	public void setSmsTime(String smsTime) {
		this.smsTime = smsTime;
	}	
	public String getOrginalSMSContent() {
		return orginalSMSContent;
	}
	public void setOrginalSMSContent(String orginalSMSContent) {
		this.orginalSMSContent = orginalSMSContent;
	}
	public String getAlarmStatus() {
		return alarmStatus;
	}
	public void setAlarmStatus(String alarmStatus) {
		this.alarmStatus = alarmStatus;
	}
	public String getBattery() {
		return battery;
	}
	public void setBattery(String battery) {
		this.battery = battery;
	}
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
	
	public String getLocator_id() {
		return locator_id;
	}
	public void setLocator_id(String locator_id) {
		this.locator_id = locator_id;
	}
	public String getReport_type() {
		return report_type;
	}
	public void setReport_type(String report_type) {
		this.report_type = report_type;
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
	public String getBatch() {
		return batch;
	}
	public void setBatch(String batch) {
		this.batch = batch;
	}
	public String getLocation_type() {
		return location_type;
	}
	public void setLocation_type(String location_type) {
		this.location_type = location_type;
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
	public String getCellid() {
		return cellid;
	}
	public void setCellid(String cellid) {
		this.cellid = cellid;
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
	public String getAccuracy() {
		return accuracy;
	}
	public void setAccuracy(String accuracy) {
		this.accuracy = accuracy;
	}
	/**
	 * The float and int overloads both store String.valueOf of the number, so setAccuracy(85)
	 * stores "85" while setAccuracy(0f) stores "0.0". "0.0" does not equal the "0" marker checked
	 * in the Cursor constructor.
	 */
	public void setAccuracy(float accuracy) {		
		this.accuracy = String.valueOf(accuracy);
	}
	public void setAccuracy(int accuracy) {
		this.accuracy = String.valueOf(accuracy);
	}
	
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	
	public String getObtained() {
		return obtained;
	}
	public void setObtained(String obtained) {
		this.obtained = obtained;
	}
		
	
	/**
	 * Date parts are strings; when set by the no-arg constructor, the month is zero-based as
	 * Calendar gives it.
	 */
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
	public String getCreatetime() {
		return createtime;
	}
	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}
	
}
