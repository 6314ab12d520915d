/*
 * Stores locators, the trackers tied to each locator, SMS location reports, message logs,
 * security-alarm sessions, a local-person row, a temporary SMS queue and a country-code table in
 * one SQLite file, and exposes synchronized query, insert, update and delete helpers over them.
 * The constructor opens the writable database straight away, so onCreate or onUpgrade has run
 * before any other method touches the db field that nearly all of them share. A security-log row's
 * _id serves as the batch key: getLocatorAlarmBatchId returns it, and getOneLocatorSecurityStatus,
 * getAnyLocatorSecurityStatus and getRealLocatorSecurityStatus pass it back to
 * getlocatorLastSMSLogModel to find SMS reports of that session. Most methods open and close their
 * own cursor, but select, selectWhere and getTrackerCnt store theirs in the shared cursor field.
 * Most methods catch exceptions, log them and return 0, -1, null or an empty result instead of
 * throwing.
 */
package com.solritia.locator_gprs.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.solritia.locator_gprs.utils.models.CommandModel;
import com.solritia.locator_gprs.utils.models.LocalPersonModel;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.models.LogsModel;
import com.solritia.locator_gprs.utils.models.MessageLogModel;
import com.solritia.locator_gprs.utils.models.SMSLogsModel;
import com.solritia.locator_gprs.utils.models.SecurityLogModel;
import com.solritia.locator_gprs.utils.models.TmpSMSLogModel;
import com.solritia.locator_gprs.utils.models.TrackerModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * As a SQLiteOpenHelper, the framework calls onCreate once for a new database file and onUpgrade
 * whenever DATABASE_VERSION is higher than the version stored in the file.
 */
public class DBMgr extends SQLiteOpenHelper {
	private String TAG = "LocatorDB";
	/**
	 * Gates only the error log in the selectWhere overloads and the trace logs in
	 * insertLocaleZips; every other log line is written regardless of this flag.
	 */
	private boolean debug = true; 
	/**
	 * Locator status codes kept as text in the status column; getAllLocatorSecurityStatusList and
	 * getLocatorStatus concatenate LOCATOR_STATUS_NORMAL into quoted SQL, where it appears as '1'.
	 */
	public static final int LOCATOR_STATUS_WAITING_AUTH = 0;
	public static final int LOCATOR_STATUS_NORMAL = 1; 
	public static final int LOCATOR_STATUS_ALARM_ON = 2; 
	public static final int LOCATOR_STATUS_AUTHENTICATED = 3; // locator already confirmed by its admin
	public static final int LOCATOR_DELETED = 1;
	public static final int LOCATOR_NOT_DELETED = 0;
	public static final int TRACKER_DELETED = 1;
	public static final int TRACKER_NOT_DELETED = 0;
	/**
	 * Values for the report_type column; deleteSMSLogs binds String.valueOf(type), so callers pass
	 * these ints and they are compared as the text "0" or "1".
	 */
	public static final int SMS_NORMAL_LOG = 0;
	public static final int SMS_ALARM_LOG = 1;
	public static final String SMS_NOT_OBTAINED_GPS = "0";
	public static final String SMS_OBTAINED_GPS = "1";
	public static final int SMS_NOT_PARSED = 0;
	public static final int SMS_PARSED = 1; 
	public static final String LOCATOR_ALARM_ON = "1" ; 
	public static final String LOCATOR_ALARM_OFF = "0" ; 
	public static final int TRACKER_TRACK_DENIED = 0;
	public static final int TRACKER_TRACK_GRANTED = 1; 
	public static final int TRACKER_TRACK_WAITING = 2;   
	/**
	 * The quick_location column defaults to '3' in createLocators, which equals
	 * QUICKLOCATION_AUTOARMON_MOVING for rows inserted without an explicit value.
	 */
	public static final String QUICKLOCATION_AUTOARMOFF_NOMOVING ="0";
	public static final String QUICKLOCATION_AUTOARMON_NOMOVING  = "1";
	public static final String QUICKLOCATION_AUTOARMOFF_MOVING   ="2"; 
	public static final String QUICKLOCATION_AUTOARMON_MOVING    = "3"; 
	
	private Context dbContext;
	/**
	 * Opened in the constructor, replaced by insertLocaleZips after it closes the database, and
	 * closed in close(); every method that does not call getWritableDatabase itself works through
	 * this handle.
	 */
	private SQLiteDatabase db;
	/**
	 * Shared by select, both selectWhere overloads and getTrackerCnt; each call overwrites it
	 * without closing the previous cursor, and close() only closes the one stored last.
	 */
	private Cursor cursor;
	/**
	 * Formats the createtime and endTime stamps written here; insertSMSLogs and updateSMSLogModel
	 * parse sms_time with the same pattern, and substring(0, 11) on text in this pattern gives the
	 * ten-character date plus the space after it.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	public static final String LOCATOR_POWER_ON = "1" ;  
	public static final String LOCATOR_POWER_OFF = "0" ;  
	public static final String ACCEPTING_ALARM = "1" ;  
	public static final String STOP_ACCEPTING_ALARM = "0" ;  
	public static final String DATA_VALUE_OFF = "0"; 
	public static final String DATA_VALUE_ON = "1";  
	// DATABASE information
	private static final int DATABASE_VERSION = 27;
	public static final String T_Locator = "Locator";
	public static final String T_Tracker = "Tracker";
	public static final String T_Logs = "LOGS";
	public static final String T_SecurityLogs = "SecurityLogs";
	public static final String T_SMSLogs = "SMSLogs";
	public static final String T_TMP_SMSLogs = "T_TMP_SMSLogs";
	public static final String T_LocalPerson = "T_LocalPerson";
	public static final String T_ISOCC = "T_ISOCC";
	/**
	 * The database file is named after the locator table, so both use the string "Locator".
	 */
	private static final String DATABASE_NAME = T_Locator;
	// locator fields
	public static final String C_Locator_sequence = "sequence";
	public static final String C_Locator_accept_alarm = "accept_alarm";
	public static final String C_Locator_name = "name";
	public static final String C_Locator_deleted = "deleted";
	public static final String C_Locator_status = "status";
	public static final String C_Locator_createtime = "createtime";
	public static final String C_Locator_phone = "phone";
	public static final String C_Locator_alarm_status = "alarm_status";
	public static final String C_Locator_gsensor = "gsensor";
	public static final String C_Locator_move_distance = "move_distance"; 
	public static final String C_Locator_warning_detection = "warning_detection";  
	public static final String C_Locator_alarm_interval = "alarm_interval"; 
	public static final String C_Locator_confirm_flag = "confirm_flag"; 
	public static final String C_Locator_shake_flag = "shake_flag"; 
	public static final String C_Locator_photo_path = "C_Locator_photo_path";
	public static final String C_Locator_alarm_reaction_time = "reaction_time"; 
	public static final String C_Locator_security_mode = "security_mode"; 
	public static final String C_Locator_refreshing_request = "refreshing_request";
	public static final String C_Locator_quick_location = "C_Locator_quick_location"; 
	public static final String C_Locator_auth_status = "C_Locator_auth_status"; //for locator confirmation
	public static final String C_Locator_last_smslog_id = "last_smslog_id"; 
	public static final String C_Locator_locator_version = "locator_version"; 
	public static final String C_Locator_starting_date = "start_date";
	public static final String C_Locator_powerOOO = "locator_onoroff";
	// locator fields
	// tracker fields
	public static final String C_Tracker_name = "name"; 
	/**
	 * Holds the locator row's _id; the tracker table declares it VARCHAR, and the queries here
	 * compare it against quoted or bound text ids.
	 */
	public static final String C_Tracker_locator_id = "locator_id";
	public static final String C_Tracker_phone = "phone";
	public static final String C_Tracker_control_type = "control_type"; 
	public static final String C_Tracker_device_type = "C_Tracker_device_type"; 
	public static final String C_Tracker_admin = "admin";
	public static final String C_Tracker_sequence = "sequence";
	public static final String C_Tracker_status = "status";
	public static final String C_Tracker_alarm_notify = "C_Tracker_alarm_notify";
	public static final String C_Tracker_createtime = "createtime";
	public static final String C_Tracker_deleted = "deleted";
	public static final String C_Tracker_locator_phone = "C_Tracker_locator_phone";
	// tracker fields
	// ISO CC fields
	public static final String C_FIELD_ID = "_id";
	public static final String C_ISOCC_CNAME = "NAME";
	public static final String C_ISOCC_CISO = "ISO";
	public static final String C_ISOCC_CCODE = "CODE";
	// ISO CC fields
	// local person
	public static final String C_LocalPerson_name = "C_LocalPerson_name";
	public static final String C_LocalPerson_phone = "C_LocalPerson_phone";
	public static final String C_LocalPerson_starting_date = "C_LocalPerson_start_date";
	// local person
	// security logs fields
	public static final String C_SecurityLogs_month = "month";
	public static final String C_SecurityLogs_year = "year";
	public static final String C_SecurityLogs_date = "date";
	public static final String C_SecurityLogs_batch = "batch";
	public static final String C_SecurityLogs_sms_time_millis = "sms_time_millis";
	public static final String C_SecurityLogs_starttime = "starttime";
	public static final String C_SecurityLogs_endTime = "endTime";
	public static final String C_SecurityLogs_locator_id = "locator_id";
	public static final String C_SecurityLogs_sender_phone = "sender_phone";
	public static final String C_SecurityLogs_receiver_phone = "receiver_phone";
	public static final String C_SecurityLogs_createtime = "createtime";
	// security logs fields
	// Logs Fields
	public static final String C_T_Logs_locator_id = "locator_id";
	public static final String C_T_Logs_auth_status = "C_T_Logs_auth_status";
	/**
	 * The T_Logs column is spelled "sms_tim_millis", unlike the SMS logs "sms_time_millis", so
	 * T_Logs queries must use this constant and not C_SMSLogs_sms_time_millis.
	 */
	public static final String C_T_Logs_sms_time_millis = "sms_tim_millis";
	public static final String C_T_Logs_sender_phone = "sender_phone";
	public static final String C_T_Logs_receiver_phone = "receiver_phone";
	public static final String C_T_Logs_createtime = "createtime";
	public static final String C_T_Logs_year = "year";
	public static final String C_T_Logs_month = "month";
	public static final String C_T_Logs_date = "date";
	// Logs Fields
	// locator SMS Logs
		public static final String C_SMSLogs_locator_id = "locator_id";
		public static final String C_SMSLogs_report_type = "report_type"; // 0 for normal log, 1 for alarm 
		public static final String C_SMSLogs_sender_phone = "sender_phone";
		public static final String C_SMSLogs_receiver_phone = "receiver_phone";
		/**
		 * Stored as VARCHAR; getlocatorLastSMSLogModel, getlocatorFirstSMSLogModel and
		 * getBatchSMSLogModels compare it with a batch number passed in as text.
		 */
		public static final String C_SMSLogs_batch = "batch";
		/**
		 * Filled in insertSMSLogs from the model, or by parsing sms_time when the model reports 0;
		 * the schema gives it no default, so it stays NULL when that parse fails.
		 */
		public static final String C_SMSLogs_sms_time_millis = "sms_time_millis";  

		public static final String C_SMSLogs_location_type = "location_type"; // indicates we had obtained which type of location, GPS cellid
		public static final String C_SMSLogs_parsed = "parsed";
		public static final String C_SMSLogs_lat = "lat";
		public static final String C_SMSLogs_lng = "lng";
		public static final String C_SMSLogs_cellid = "cellid";
		public static final String C_SMSLogs_mcc = "mcc";
		public static final String C_SMSLogs_mnc = "mnc";
		public static final String C_SMSLogs_lac = "lac";
		public static final String C_SMSLogs_accuracy = "accuracy"; // for gps accuracy
		public static final String C_SMSLogs_address = "address";
		public static final String C_SMSLogs_battery = "battery";
		public static final String C_SMSLogs_gsensor = "gsensor";
		public static final String C_SMSLogs_track_interval = "track_interval";
		public static final String C_SMSLogs_obtained = "obtained"; // 0 for not obtained gps, 1 for obtained gps
		public static final String C_SMSLogs_year = "year";
		public static final String C_SMSLogs_month = "month";
		public static final String C_SMSLogs_date = "date";
		public static final String C_SMSLogs_admin_type = "admin_type";
		public static final String C_SMSLogs_db_type = "db_type";
		public static final String C_SMSLogs_createtime = "createtime"; 
		public static final String C_SMSLogs_message_id = "message_id";
		public static final String C_SMSLogs_orginalSMSContent = "original_SMSCONTENT";
		public static final String C_SMSLogs_sms_time = "sms_time";
// locator SMS Logs 
	// TEMP SMS LOGS
		public static final String C_TMP_SMSLogs_locatorId = "C_TMP_SMSLogs_locatorId";
		public static final String C_TMP_SMSLogs_alert_type = "C_TMP_SMSLogs_alert_type";
		public static final String C_TMP_SMSLogs_from_address = "C_TMP_SMSLogs_from_address";
		public static final String C_TMP_SMSLogs_sms_time_millis = "C_TMP_SMSLogs_sms_time_millis"; 
		public static final String C_TMP_SMSLogs_data = "C_TMP_SMSLogs_data";
		public static final String C_TMP_SMSLogs_smsLog_ID = "C_TMP_SMSLogs_smsLog_ID";
		public static final String C_TMP_SMSLogs_createtime = "C_TMP_SMSLogs_createtime";
	// TEMP SMS LOGS
	public DBMgr(Context context) {
		// Passing a null CursorFactory makes the helper use the default cursor implementation.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		dbContext=context;
		// Opening the writable database here runs onCreate on a new file or onUpgrade after a
		// version rise inside the constructor, so schema work completes before the instance is
		// usable.
		db=getWritableDatabase();
	}
	/**
	 * Returns every row and column of tableName in no defined order; the caller owns and must
	 * close the cursor, and on any error the result is null rather than an exception.
	 */
	public synchronized Cursor select(String tableName){
		try{
			cursor=db.query(tableName, null, null, null, null, null, null);
		}catch(Exception ex){
			cursor = null;
			Log.e(TAG, " DBMgr select "+ex.getMessage());
		}
		
		return cursor;
	}
	/**
	 * whereClause is used verbatim with no bound arguments, so any literal values in it must
	 * already be quoted by the caller; null selects every row.
	 */
	public synchronized Cursor selectWhere(String tableName, String whereClause){
		try{
			cursor = db.query(tableName, null, whereClause, null, null, null, null);
		} catch (Exception ex) {
			cursor = null;
			if (debug) Log.e(TAG, " DBMgr selectWhere " + ex.getMessage());
		}
		return cursor;
	}// selectWhere	
	/**
	 * Empties all eight tables one after another outside a transaction, so a failure part-way
	 * keeps the deletes already done; the returned count comes only from the last delete, the
	 * T_TMP_SMSLogs one.
	 */
	public synchronized int deleteAllData(){
		SQLiteDatabase db = this.getWritableDatabase();
		int result  = 0;
		try {
			result = db.delete(T_Locator, null, null);
			result = db.delete(T_Tracker, null, null); 
			result = db.delete(T_SMSLogs, null, null);
			result = db.delete(T_Logs, null, null);
			result = db.delete(T_SecurityLogs, null, null);
			result = db.delete(T_ISOCC, null, null);
			result = db.delete(T_LocalPerson, null, null);
			result = db.delete(T_TMP_SMSLogs, null, null);
		} catch (Exception ex) {
			Log.e(TAG, " deleteAllData "+ex.getMessage());
		}
		return result;
	}
	
	/**
	 * Clears the whole T_Logs table and returns how many rows went, or 0 when an exception is
	 * thrown.
	 */
	public synchronized int deleteLogs(){
		SQLiteDatabase db = this.getWritableDatabase();
		int result  = 0;
		try {
			result = db.delete(T_Logs, null, null);
		} catch (Exception ex) {
			Log.e(TAG, " deleteLogs "+ex.getMessage());
		}
		return result;
	}
	
	/**
	 * Removes one queued SMS row by its _id, giving 1 when it existed and 0 when it did not.
	 */
	public synchronized int deleteOneTmp(long oneId){
		SQLiteDatabase db = this.getWritableDatabase();
		int result  = 0;
		try {
			Log.i(TAG, " delete tmp"+oneId);
			String where = C_FIELD_ID + "  = ? ";
			String whereValue[] = {String.valueOf(oneId)};
			result = db.delete(T_TMP_SMSLogs, where, whereValue); 
		} catch (Exception ex) {
			Log.e(TAG, " T_TMP_SMSLogs deleteAllTmp "+ex.getMessage());
		}
		return result;
	}
	
	/**
	 * Deletes the locator row and then its trackers, SMS logs, logs and security logs, all matched
	 * on the same id; T_TMP_SMSLogs rows are not touched. The result is the count from the
	 * security-log delete, so 0 can mean the locator went but had no security logs.
	 */
	public synchronized int deleteAllLocatorData(long id){
		SQLiteDatabase db = this.getWritableDatabase();
		int result  = 0;
		try {
			Log.i(TAG, " delete locator id "+id);
			String where = C_FIELD_ID + "  = ? ";
			String whereTracker = C_Tracker_locator_id + "  = ? ";
			String whereSMSLogs = C_SMSLogs_locator_id + "  = ? ";
			String whereSLogs = C_T_Logs_locator_id + "  = ? ";
			String whereSecurityLogs = C_SecurityLogs_locator_id + "  = ? ";
			String whereValue[] = {String.valueOf(id)};
			result = db.delete(T_Locator, where, whereValue);
			result = db.delete(T_Tracker, whereTracker, whereValue); 
			result = db.delete(T_SMSLogs, whereSMSLogs, whereValue);
			result = db.delete(T_Logs, whereSLogs, whereValue);
			result = db.delete(T_SecurityLogs, whereSecurityLogs, whereValue);
		} catch (Exception ex) {
			Log.e(TAG, " T_Locator "+ex.getMessage());
		}
		return result;
	}
	/**
	 * Both ids must match, so a tracker _id belonging to another locator deletes nothing and
	 * returns 0.
	 */
	public synchronized int deleteAllTrackerData(long id, long trackerId){
		SQLiteDatabase db = this.getWritableDatabase();
		int result  = 0;
		try {
			Log.i(TAG, " deleteAllTrackerData locator id "+id);
			String whereTracker = C_Tracker_locator_id + "  = ? ";
			whereTracker += " AND " +C_FIELD_ID + " = ? ";
			String whereValue[] = {String.valueOf(id), String.valueOf(trackerId)};
			result = db.delete(T_Tracker, whereTracker, whereValue); 
		} catch (Exception ex) {
			Log.e(TAG, " deleteAllTrackerData T_Locator "+ex.getMessage());
		}
		return result;
	}
	
	/**
	 * Keeps the row and sets its status to "3"; the phone must equal the stored value exactly,
	 * unlike the LIKE lookups elsewhere. Such rows drop out of the status '1' filters in
	 * getTrackerCnt and getLocatorTrackerModelByPhone but are still counted by
	 * getTrackerPerLocatorId and found by checkTrackerExistance.
	 */
	public synchronized int deleteUpdateAllTrackerData(long id, String phone){
		SQLiteDatabase db = this.getWritableDatabase();
		int result  = 0;
		try  {
			Log.i(TAG, " deleteUpdateAllTrackerData locator id "+id);
			String whereTracker = C_Tracker_locator_id + "  = ? ";
			whereTracker += " AND " +C_Tracker_phone + " = ? ";
			String whereValue[] = {String.valueOf(id), phone};
			ContentValues cv = new ContentValues();
			cv.put(C_Tracker_status, "3");
			result = db.update(T_Tracker, cv, whereTracker, whereValue); 
			Log.i(TAG, " deleteUpdateAllTrackerData locator result "+result);
		} catch (Exception ex) {
			Log.e(TAG, " deleteUpdateAllTrackerData T_Locator "+ex.getMessage());
		}
		return result;
	}
	
	/**
	 * Same as the two-argument selectWhere but with an ORDER BY clause text such as C_FIELD_ID + "
	 * desc "; null leaves the order undefined.
	 */
	public synchronized Cursor selectWhere(String tableName, String whereClause, String orderBy){
		try{
			cursor = db.query(tableName, null, whereClause, null, null, null, orderBy);
		} catch (Exception ex) {
			cursor = null;
			if (debug) Log.e(TAG, " DBMgr selectWhere " + ex.getMessage());
		}
		return cursor;
	}// selectWhere
	/**
	 * Derives the next tracker sequence number for a locator from its status '1' trackers. With 2
	 * such trackers cnt starts at 3; if a status '1' row already has sequence '3' it becomes 4,
	 * and if one has '4' it becomes 5, after which no further check is made. Returns 0 when the
	 * first query throws.
	 */
	public synchronized int getTrackerCnt(long locatorId){
		int cnt = 0;
		try{
			// Uses the shared cursor field, which stays open after this method returns.
			cursor = db.query(T_Tracker, null, C_Tracker_locator_id + " = '" + locatorId + "' AND status ='1' ", null, null, null, null);
			if(cursor!=null){
				// Count plus one gives the first sequence past the existing active trackers.
				cnt = cursor.getCount() + 1;
			}
			Cursor tmpCursor=db.query(T_Tracker, null, C_Tracker_locator_id + " = '" + locatorId + "'  AND status ='1' and  sequence = '" + cnt + "'", null, null, null, null);
			if(tmpCursor!=null && tmpCursor.getCount()>0){
				cnt = cnt + 1;
				tmpCursor.close();
				tmpCursor=db.query(T_Tracker, null, C_Tracker_locator_id + " = '" + locatorId + "'  AND status ='1' and  sequence = '" + cnt + "'", null, null, null, null);
				if(tmpCursor!=null && tmpCursor.getCount()>0){
					cnt = cnt + 1;
				}				
			}
			if(tmpCursor!=null){
				tmpCursor.close();
			}
		}catch(Exception ex){
			Log.e(TAG, " DBMgr getTrackerCnt "+ex.getMessage());
		}
		return cnt;
	}	
	/**
	 * Returns the total T_Logs row count and the date part of the oldest row's createtime. With no
	 * rows moveToFirst fails and getString throws, which is caught, so the model comes back with a
	 * count of 0 and no start time.
	 */
	public synchronized LogsModel getLocalLogs(){ 
		LogsModel lm = null;
		Cursor localCursor = null;  
		try{
			localCursor = db.query(T_Logs, null, null, null, null, null, C_FIELD_ID + " asc ");  
				if(localCursor==null){
					return lm;
				}
				localCursor.moveToFirst();
				lm = new LogsModel();
				lm.setAllCount(localCursor.getCount()); 
				// createtime is written by sdf in insertLog, so the first 11 characters are the
				// yyyy/MM/dd date and the following space.
				lm.setStartTime(localCursor.getString(localCursor.getColumnIndex(C_T_Logs_createtime)).substring(0, 11));
		}catch(Exception ex){
			Log.e(TAG, " DBMgr getLocalLogs "+ex.getMessage());
		}
		finally {
			if (localCursor != null) {
				localCursor.close();
			}
		}
		return lm;
	}
	/**
	 * Reads T_SMSLogs although the where clause uses the T_Logs constant; both constants are
	 * "locator_id", so the column exists there. No ORDER BY is given, so the start time is taken
	 * from whichever row SQLite returns first.
	 */
	public synchronized LogsModel getLogs(long locatorId){
		LogsModel lm = null;
		Cursor localCursor = null; 
		try{ 
			localCursor = db.query(T_SMSLogs, null, C_T_Logs_locator_id + " = '" + locatorId + "'", null, null, null, null); 
				if(localCursor==null){
					return lm;
				} 
				localCursor.moveToFirst();
				lm = new LogsModel(); 
				lm.setAllCount(localCursor.getCount()); 
				// Taking 11 characters assumes sms_time holds at least that many; a shorter value
				// throws and the model keeps only its count.
				lm.setStartTime(localCursor.getString(localCursor.getColumnIndex(C_SMSLogs_sms_time)).substring(0, 11));
		}catch(Exception ex){
			Log.e(TAG, " DBMgr getLogs "+ex.getMessage());
		}
		finally {
			if (localCursor != null) {
				localCursor.close();
			}
		}
		return lm;
	}	
	
	/**
	 * Counts T_Logs rows per locator inside an inclusive millisecond window and labels each count
	 * with that locator's name. Rows with an empty locator_id are left out. When startMills is 0
	 * or less no query runs and an empty list is returned.
	 */
	public synchronized ArrayList<SMSLogsModel> getLocalPersonLogsList(int startDate, long startMills, long endMillis, Context mContext){ 
		SMSLogsModel lm = null;
		Cursor localCursor = null;  
		ArrayList<SMSLogsModel> allData = new ArrayList<SMSLogsModel>();
		try{
			if(startMills >0){ 
			StringBuffer myWhereSql = new StringBuffer();
			myWhereSql.append("  ( " + C_T_Logs_sms_time_millis + "  >= " + startMills); // start
			myWhereSql.append(" AND "+ C_T_Logs_sms_time_millis + " <= " + endMillis + " ) "); // end
			myWhereSql.append(" AND " + C_SMSLogs_locator_id + " <> ''");
			// Selects the locator id and an aliased count so that each grouped row reports how
			// many logs that locator has in the window, read back through the alias MYCNT.
			String mySelections[] = {C_SMSLogs_locator_id, "count(" + C_SMSLogs_locator_id +") as MYCNT"};
			// Grouping by locator_id gives one result row per locator, so the list has at most one
			// entry per locator.
			localCursor = db.query(T_Logs, mySelections, myWhereSql.toString(), null, C_SMSLogs_locator_id, null, null); 
			Log.d(TAG, " getMonthlyLogs data myWhereSql..."+myWhereSql.toString());
			Log.d(TAG, " getMonthlyLogs data localCursor..."+localCursor); 
				if(localCursor==null){
					return allData;
				}
				for(localCursor.moveToFirst();!localCursor.isAfterLast();localCursor.moveToNext()){
					lm = new SMSLogsModel(); 
					lm.setAllCount(localCursor.getInt(localCursor.getColumnIndex("MYCNT")));
					// Looks up each group's locator; getLocatorModel returns null for an id with
					// no locator row, and the resulting exception is caught, ending the list at
					// the entries added so far.
					LocatorModel oneLocator = getLocatorModel(localCursor.getInt(localCursor.getColumnIndex(C_SMSLogs_locator_id)));
					lm.setLocatorName(oneLocator.getName());
					lm.setLocator_id(localCursor.getString(localCursor.getColumnIndex(C_SMSLogs_locator_id)));
					allData.add(lm);
				}
			}
		}catch(Exception ex){
			Log.e(TAG, " DBMgr getLogs with starting dates "+ex.getMessage());
		}
		finally {
			if (localCursor != null) {
				localCursor.close();
			}
		}
		return allData;
	}
	
	/**
	 * Returns a model built from the first T_Logs row in the inclusive millisecond window, with
	 * allCount holding the number of rows in the window; null when the window is empty or the
	 * query fails.
	 */
	public synchronized  SMSLogsModel getLocalPersonLogs(int startDate, long startMills, long endMillis, Context mContext){ 
		SMSLogsModel lm = null;
		Cursor localCursor = null;  
		try{
			StringBuffer myWhereSql = new StringBuffer();
			myWhereSql.append("  ( " + C_T_Logs_sms_time_millis + "  >= " + startMills); // start
			myWhereSql.append(" AND "+ C_T_Logs_sms_time_millis + " <= " + endMillis + " ) "); // end
			localCursor = db.query(T_Logs, null, myWhereSql.toString(), null, null, null, null); 
			Log.d(TAG, " getMonthlyLogs data myWhereSql..."+myWhereSql.toString());
			Log.d(TAG, " getMonthlyLogs data localCursor..."+localCursor); 
				if(localCursor==null){
					return lm;
				}
				// The body ends with break, so only the first row is ever read.
				for(localCursor.moveToFirst();!localCursor.isAfterLast();localCursor.moveToNext()){
					lm = new SMSLogsModel(); 
					lm.setAllCount(localCursor.getCount()); 
					lm.setStartTime(localCursor.getString(localCursor.getColumnIndex(C_SMSLogs_createtime)).substring(0, 11));
					lm.setLocator_id(localCursor.getString(localCursor.getColumnIndex(C_T_Logs_locator_id)));
					localCursor.moveToNext(); // onebyone
					break;
				}
		}catch(Exception ex){
			Log.e(TAG, " DBMgr getLogs with starting dates "+ex.getMessage());
		}
		finally {
			if (localCursor != null) {
				localCursor.close();
			}
		}
		return lm;
	}		
	
	/**
	 * Builds one SMSLogsModel from the first SMS log of the locator within the inclusive
	 * millisecond window and sets its count to the number of rows in that window; null when
	 * nothing matches.
	 */
	public synchronized  SMSLogsModel getMonthlyLogs(long locatorId, int startDate, long startMills, long endMillis, Context mContext){ 
		SMSLogsModel lm = null;
		Cursor localCursor = null; 
		ArrayList<SMSLogsModel> allData = new ArrayList<SMSLogsModel>();
		try{
			StringBuffer myWhereSql = new StringBuffer();
			myWhereSql.append(" locator_id "+" = '" + locatorId + "' ");
			myWhereSql.append(" AND ( "+ C_SMSLogs_sms_time_millis + "  >= " + startMills); // start
			myWhereSql.append(" AND "+ C_SMSLogs_sms_time_millis + " <= " + endMillis + " ) "); // end
			localCursor = db.query(T_SMSLogs, null, myWhereSql.toString(), null, null, null, null); 
			Log.d(TAG, " getMonthlyLogs data myWhereSql..."+myWhereSql.toString());
			Log.d(TAG, " getMonthlyLogs data localCursor..."+localCursor);
				if(localCursor==null){
					return lm;
				}
				localCursor.moveToFirst();
				if(localCursor.getCount()>0){
					// The model reads its own fields from the cursor's current row, which
					// moveToFirst has set to the first match.
					lm = new SMSLogsModel(localCursor, mContext); 
					lm.setAllCount(localCursor.getCount()); 
					lm.setStartTime(localCursor.getString(localCursor.getColumnIndex(C_SMSLogs_createtime)).substring(0, 11));
					allData.add(lm);
				}
		}catch(Exception ex){
			Log.e(TAG, " DBMgr getLogs with starting dates "+ex.getMessage());
		}
		finally {
			if (localCursor != null) {
				localCursor.close();
			}
		}
		return lm;
	}	
	/**
	 * Groups the locator's T_Logs rows by year and month and returns a model for the last group
	 * the loop visits. Its allCount is the number of groups, not the number of log rows, and null
	 * comes back when the locator has no logs.
	 */
	public synchronized LogsModel getLogs(long locatorId, int startDate){
		LogsModel lm = null;
		Cursor localCursor = null; 
		ArrayList<LogsModel> allData = new ArrayList<LogsModel>();
		try{
		
			// In SQLite "||" joins the two text columns, so every distinct year and month pair
			// forms one group.
			localCursor = db.query(T_Logs, null, C_T_Logs_locator_id + " = '" + locatorId + "'", null, C_T_Logs_year+"||"+C_T_Logs_month, null, null); 
				if(localCursor==null){
					return lm;
				}
				for(localCursor.moveToFirst();!localCursor.isAfterLast();localCursor.moveToNext()){
					// Dumps every column of each group row to the debug log before the model is
					// built.
					for(int k=0;k<localCursor.getColumnCount();k++){
						Log.d(TAG, " logs data "+k+"..."+localCursor.getString(k));
					}
					lm = new LogsModel(); 
					// After grouping, getCount is the number of year and month groups, for example
					// 3 when the logs span three months.
					lm.setAllCount(localCursor.getCount()); 
					allData.add(lm);
					lm.setStartTime(localCursor.getString(localCursor.getColumnIndex(C_T_Logs_createtime)).substring(0, 11));
				}
		}catch(Exception ex){
			Log.e(TAG, " DBMgr getLogs with starting dates "+ex.getMessage());
		}
		finally {
			if (localCursor != null) {
				localCursor.close();
			}
		}
		return lm;
	}
	
	/**
	 * Counts every locator row whatever its status or auth state; 0 when the table is empty or the
	 * query fails.
	 */
	public synchronized int selectLocatorCnt(){
		int cnt = 0;
		Cursor myLocalCursor = null;
		try{
			myLocalCursor=db.query(T_Locator, null, null, null, null, null, null);
			if(myLocalCursor!=null){
				cnt = myLocalCursor.getCount();
			}
		}catch(Exception ex){
			Log.e(TAG, " DBMgr selectLocatorCnt "+ex.getMessage());
		}
		finally {
			if (myLocalCursor != null) {
				myLocalCursor.close();
			}
		}
		return cnt;
	}
	/**
	 * Returns the CODE of the first row whose ISO starts with the given text, or "" when none
	 * matches. SQLite LIKE ignores ASCII case, so "us" also matches "US", and a short prefix can
	 * match several rows of which only the first is used.
	 */
	public synchronized String getCountryISOCode(String countryISO){
		String countryCOde = "";
		Cursor myLocalCursor = null;
		try{
			String whereValue[] = { countryISO + "%" };
			myLocalCursor=db.query(T_ISOCC, null, C_ISOCC_CISO + " LIKE ? ", whereValue, null, null, null);
			if(myLocalCursor!=null&&myLocalCursor.getCount()>0){
				myLocalCursor.moveToFirst();
				countryCOde = myLocalCursor.getString(myLocalCursor.getColumnIndex(C_ISOCC_CCODE));
			}
		}catch(Exception ex){
			Log.e(TAG, " DBMgr getCountryISOCode "+ex.getMessage());
		}
		finally {
			if (myLocalCursor != null) {
				myLocalCursor.close();
			}
		}
		return countryCOde;
	}
	
	/**
	 * Counts all tracker rows for the locator regardless of status, so rows marked by
	 * deleteUpdateAllTrackerData are included.
	 */
	public synchronized int getTrackerPerLocatorId(long locatorId){
		int cnt = 0;
		Cursor myLocalCursor = null;
		try{
			myLocalCursor=db.query(T_Tracker, null, C_Tracker_locator_id + " = '" + locatorId + "' " , null, null, null, null); 
			if(myLocalCursor!=null){
				cnt = myLocalCursor.getCount();
			}
		}catch(Exception ex){
			Log.e(TAG, " DBMgr getTrackerPerLocatorId "+ex.getMessage());
		}
		finally {
			if (myLocalCursor != null) {
				myLocalCursor.close();
			}
		}
		return cnt;
	}
	
	/**
	 * Finds an active (status '1') tracker of this locator whose phone contains onePhone anywhere,
	 * so a shorter number can match a longer stored one; only the first match is returned,
	 * otherwise null.
	 */
	public synchronized TrackerModel getLocatorTrackerModelByPhone(long locatorId, String onePhone){
		TrackerModel oneTM = null;
		Cursor localTrackerCursor = null;
		try{
			String whereValue[] = { "%" + onePhone + "%" };
			localTrackerCursor=db.query(T_Tracker, null, C_Tracker_locator_id + " = '" + locatorId + "' AND " + C_Tracker_phone+ " LIKE ? " +" AND " + C_Tracker_status + " ='1'", whereValue, null, null, null);
			if(localTrackerCursor!=null&&localTrackerCursor.getCount()>0){
				localTrackerCursor.moveToFirst();// one tracker only and the first is the tracker
				oneTM = new TrackerModel(localTrackerCursor);
			}
		}catch(Exception ex){
			Log.e(TAG, " DBMgr getLocatorTrackerModelByPhone "+ex.getMessage());
		}
		finally {
			if (localTrackerCursor != null) {
				localTrackerCursor.close();
			}
		}
		return oneTM;
		
	}
	
	/**
	 * Returns the first T_LocalPerson row as a model, or null when the table is empty; the table
	 * is expected to hold a single row.
	 */
	public synchronized LocalPersonModel getLocalPerson(){
		LocalPersonModel oneLocal = null;
		Cursor localPersonCursor = null;
		Cursor localTrackerCursor = null;
		try{
			localPersonCursor=db.query(T_LocalPerson, null, null, null, null, null, null);
			if(localPersonCursor!=null&&localPersonCursor.getCount()>0){
				localPersonCursor.moveToFirst();
				oneLocal = new LocalPersonModel(localPersonCursor);
			}
		}catch(Exception ex){
			Log.e(TAG, " DBMgr getLocalPerson "+ex.getMessage());
		}
		finally {
			if (localPersonCursor != null) {
				localPersonCursor.close();
			}
			if (localTrackerCursor != null) {
				localTrackerCursor.close();
			}
		}
		return oneLocal;
	}
	
	/**
	 * Looks up one tracker by its _id, returning null when no row has that id.
	 */
	public synchronized TrackerModel getTrackerModelByTrackerId(long trackerId){
		TrackerModel oneTM = null;
		Cursor localTrackerCursor = null;
		try{
			localTrackerCursor=db.query(T_Tracker, null, C_FIELD_ID + " = '" + trackerId + "'", null, null, null, null);
			if(localTrackerCursor!=null&&localTrackerCursor.getCount()>0){
				localTrackerCursor.moveToFirst();// one tracker only and the first is the tracker
				oneTM = new TrackerModel(localTrackerCursor);
			}
		}catch(Exception ex){
			Log.e(TAG, " DBMgr getTrackerModelByTrackerId "+ex.getMessage());
		}
		finally {
			if (localTrackerCursor != null) {
				localTrackerCursor.close();
			}
		}
		return oneTM;
	}

	/**
	 * Reads the local person's phone, then returns the first tracker of the locator whose phone
	 * contains it, of any status. Null when there is no local person or no such tracker; both
	 * cursors are closed in finally.
	 */
	public synchronized TrackerModel getTrackerModelByLocatorId(long locatorId){
		TrackerModel oneTM = null;
		Cursor localPersonCursor = null;
		Cursor localTrackerCursor = null;
		try{
			localPersonCursor=db.query(T_LocalPerson, null, null, null, null, null, null);
			if(localPersonCursor!=null&&localPersonCursor.getCount()>0){
				localPersonCursor.moveToFirst();
				LocalPersonModel lpm = new LocalPersonModel(localPersonCursor);
				if(lpm!=null){
					String whereValue[] = { "%" + lpm.getC_LocalPerson_phone() + "%" };
					localTrackerCursor=db.query(T_Tracker, null, C_Tracker_locator_id + " = '" + locatorId + "' AND " + C_Tracker_phone+ " LIKE ?", whereValue, null, null, null);
					if(localTrackerCursor!=null&&localTrackerCursor.getCount()>0){
						localTrackerCursor.moveToFirst();// one tracker only and the first is the tracker
						oneTM = new TrackerModel(localTrackerCursor);
					}
				}
			}
		}catch(Exception ex){
			Log.e(TAG, " DBMgr getTrackerPerLocatorId "+ex.getMessage());
		}
		finally {
			if (localPersonCursor != null) {
				localPersonCursor.close();
			}
			if (localTrackerCursor != null) {
				localTrackerCursor.close();
			}
		}
		return oneTM;
	}
	

	/**
	 * Checks whether the locator has any tracker, of any status, whose phone contains the given
	 * number with its first four characters dropped.
	 */
	public synchronized boolean checkTrackerExistance(long locatorId, String trackerPhone){
		String whereClause = "";
		boolean exist = false;
		Cursor myLocalCursor = null;
		try{
			whereClause = C_Tracker_phone + " LIKE ? and "+ C_Tracker_locator_id+" = " + locatorId;
			// Numbers longer than four characters lose their first four, so "12345678" searches
			// for "%5678%"; numbers of four characters or fewer are searched whole.
			String whereValue[] = { "%" + (trackerPhone.length()>4?trackerPhone.substring(4):trackerPhone) + "%" };
			myLocalCursor=db.query(T_Tracker, null, whereClause, whereValue, null, null, null);
			if(myLocalCursor!=null&&myLocalCursor.getCount()>0){
				exist = true;
			}
		}catch(Exception ex){
			Log.e(TAG, " DBMgr checkTrackerExistance "+ex.getMessage());
		}
		finally {
			if (myLocalCursor != null) {
				myLocalCursor.close();
			}
		}
		return exist;
	}

	/**
	 * Checks every locator row, of any status, with the same four-character trim as
	 * checkTrackerExistance, so two numbers that share all but their first four characters count
	 * as the same locator.
	 */
	public synchronized boolean checkLocatorExistance(String locatorPhone){
		String whereClause = "";
		boolean exist = false;
		Cursor myLocalCursor = null;
		try{
			whereClause = C_Locator_phone + " LIKE ?";
			String whereValue[] = { "%" + (locatorPhone.length()>4?locatorPhone.substring(4):locatorPhone) + "%" };
			myLocalCursor=db.query(T_Locator, null, whereClause, whereValue, null, null, null);
			if(myLocalCursor!=null&&myLocalCursor.getCount()>0){
				exist = true;
			}
		}catch(Exception ex){
			Log.e(TAG, " DBMgr checkLocatorExistance "+ex.getMessage());
		}
		finally {
			if (myLocalCursor != null) {
				myLocalCursor.close();
			}
		}
		return exist;
	}
	
	/**
	 * Returns a TrackerModel, not a locator, for the first tracker of oneLocatorId whose phone
	 * contains the trimmed number; null when none matches.
	 */
	public synchronized TrackerModel getLocatorModelByPhoneNumber(String phoneNo, long oneLocatorId){
		String whereClause = "";
		TrackerModel lm = null;
		Cursor myLocalCursor = null;
		try {
			whereClause = C_Tracker_phone + " LIKE ?"+" AND "+C_Tracker_locator_id +" ='"+oneLocatorId+"'";  // to make sure the same locator with same phone
			String whereValue[] = { "%" + (phoneNo.length()>4?phoneNo.substring(4):phoneNo) + "%" };
			myLocalCursor=db.query(T_Tracker, null, whereClause, whereValue, null, null, null);
			if(myLocalCursor!=null&&myLocalCursor.getCount()>0){ 
				for(myLocalCursor.moveToFirst();!myLocalCursor.isAfterLast();myLocalCursor.moveToNext()){
					lm= new TrackerModel(myLocalCursor); 
					break; // only get one record
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, " DBMgr getLocatorModelBTrackeryPhoneNumber "+ex.getMessage());
		}
		finally {
			if (myLocalCursor != null) {
				myLocalCursor.close();
			}
		}
		return lm; 
	}	
// TODO, fix this , without classifying the locator id may have the results if we have more than one locators
	public synchronized LocatorModel getLocatorModelByLocatorPhoneNumber(String phoneNo){
		// Searches every locator with the same four-character trim and contains match, returning
		// the first row SQLite yields or null.
		String whereClause = "";
		LocatorModel lm = null;
		Cursor myLocalCursor = null;
		try {
			whereClause = C_Locator_phone + " LIKE ?"; 
			String whereValue[] = { "%" + (phoneNo.length()>4?phoneNo.substring(4):phoneNo) + "%" };
			myLocalCursor=db.query(T_Locator, null, whereClause, whereValue, null, null, null);
			if(myLocalCursor!=null&&myLocalCursor.getCount()>0){ 
				for(myLocalCursor.moveToFirst();!myLocalCursor.isAfterLast();myLocalCursor.moveToNext()){
					lm= new LocatorModel(myLocalCursor); 
					break; // only get one record
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, " DBMgr getLocatorModelByLocatorPhoneNumber "+ex.getMessage());
		}
		finally {
			if (myLocalCursor != null) {
				myLocalCursor.close();
			}
		}
		return lm; 
	}	
	/**
	 * Returns the total number of T_Logs rows across all locators, or 0 when the table is empty or
	 * the query fails.
	 */
	public synchronized int getLocalPersonMessageSendCount(){
		int messageCount = 0;
		Cursor myLocalCursor = null;
		try {
			myLocalCursor=db.query(T_Logs, null, null, null, null, null, null);
			if(myLocalCursor!=null&&myLocalCursor.getCount()>0){ 
				messageCount = myLocalCursor.getCount(); 
			}
		} catch (Exception ex) {
			Log.e(TAG, " DBMgr getLocalPersonMessageSendCount "+ex.getMessage());
		}
		finally {
			if (myLocalCursor != null) {
				myLocalCursor.close();
			}
		}
		return messageCount; 
	}
	/**
	 * Lists locators whose auth status is not '0'. createLocators defaults that column to '0' and
	 * insertLocator does not set it, so a new locator is left out until updateLocator writes
	 * another value; rows with a NULL auth status are also excluded by the comparison.
	 */
	public synchronized ArrayList<LocatorModel> getAllLocator(){
		String whereClause = " " +C_Locator_auth_status + " != '0' ";
		Cursor myLocalCursor = null;
		ArrayList<LocatorModel> allLocators = new ArrayList<LocatorModel>();
		try {
			myLocalCursor=db.query(T_Locator, null, whereClause, null, null, null, null);
			if(myLocalCursor!=null&&myLocalCursor.getCount()>0){ 
				for(myLocalCursor.moveToFirst();!myLocalCursor.isAfterLast();myLocalCursor.moveToNext()){
					LocatorModel lm= new LocatorModel(myLocalCursor); 
					allLocators.add(lm);
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, " DBMgr getAllLocator "+ex.getMessage());
		}
		finally {
			if (myLocalCursor != null) {
				myLocalCursor.close();
			}
		}
		return allLocators; 
	}
	/**
	 * Returns the locator with this _id, or null for -1, for an unknown id, or on error; -1
	 * short-circuits without querying.
	 */
	public synchronized LocatorModel getLocatorModel(long locatorId){
		String whereClause = "";
		LocatorModel lm = null;
		Cursor myLocalCursor = null;
		try {
			if(locatorId==-1||locatorId==-1){
				return lm;
			}
			whereClause = C_FIELD_ID + " = " + locatorId;
			myLocalCursor=db.query(T_Locator, null, whereClause, null, null, null, null);
			if(myLocalCursor!=null&&myLocalCursor.getCount()>0){
				for(myLocalCursor.moveToFirst();!myLocalCursor.isAfterLast();myLocalCursor.moveToNext()){
					lm= new LocatorModel(myLocalCursor); 
					break; // only get one record
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, " DBMgr getLocatorModel "+ex.getMessage());
		}
		finally {
			if (myLocalCursor != null) {
				myLocalCursor.close();
			}
		}
		return lm; 
	}
	/**
	 * Returns the highest SMS-log _id for the locator, or -1 when it has none; the long _id is
	 * read with getInt.
	 */
	public synchronized int getlocatorLastSMSLog(long locatorId){
		Cursor oneLocal = null;
		int lastId = -1;
		try{
			String whereClause = " " + C_SMSLogs_locator_id + " = '" + locatorId + "'";
			oneLocal = db.query(T_SMSLogs,
							null, whereClause, null, null, null,
						  C_FIELD_ID + " desc ");
			if(oneLocal!=null && oneLocal.getCount()>0){
				oneLocal.moveToFirst();
				lastId = oneLocal.getInt(oneLocal.getColumnIndex(C_FIELD_ID));
			}
			Log.d(TAG, "SMSLogs getlocatorLastSMSLog last SMSId "+lastId); 
		}catch(Exception ex){
			Log.e(TAG, " getlocatorLastSMSLog error " + ex.toString());
		}
		finally{
			if(oneLocal!=null){
				oneLocal.close();
			}
		}
		return lastId;
	}	
	/**
	 * Returns the newest SMS log (highest _id) of the locator in the given batch, or null when the
	 * batch has none; the status methods use that null to decide whether an alarm session has any
	 * reports.
	 */
	public synchronized SMSLogsModel getlocatorLastSMSLogModel(long locatorId, long batch, Context mContext){
		Cursor oneLocal = null;
		SMSLogsModel lastModel = null;
		try{
			String whereClause = " " + C_SMSLogs_locator_id + " = '" + locatorId + "' AND " + C_SMSLogs_batch + " = '" + batch + "'";
			oneLocal = db.query(T_SMSLogs,
							null, whereClause, null, null, null,
						  C_FIELD_ID + " desc "); 
			if(oneLocal!=null && oneLocal.getCount()>0){
				oneLocal.moveToFirst(); 
				lastModel = new SMSLogsModel(oneLocal, mContext);
				Log.d(TAG, "SMSLogs getlocatorLastSMSLogModel last SMSId "+lastModel.getSid());
			}
		}catch(Exception ex){
			Log.e(TAG, " getlocatorLastSMSLogModel error " + ex.toString());
		}
		finally{
			if(oneLocal!=null){
				oneLocal.close();
			}
		}
		return lastModel;
	}
	/**
	 * Despite the parameter name, batch is matched against the security log's _id, consistent with
	 * getLocatorAlarmBatchId handing out _id as the batch number.
	 */
	public synchronized SecurityLogModel getSecureModel(long batch){
		Cursor oneLocal = null;
		SecurityLogModel lastModel = null;
		try{
			String whereClause = " " + C_FIELD_ID + " = '" + batch + "'";
			oneLocal = db.query(T_SecurityLogs,
							null, whereClause, null, null, null,
						  C_FIELD_ID + " desc "); 
			if(oneLocal!=null && oneLocal.getCount()>0){
				oneLocal.moveToFirst(); 
				lastModel = new SecurityLogModel(oneLocal);
				Log.d(TAG, T_SecurityLogs+" getSecureModel getLocatorId:"+lastModel.getLocatorId());
			}
		}catch(Exception ex){
			Log.e(TAG, " getSecureModel error " + ex.toString());
		}
		finally{
			if(oneLocal!=null){
				oneLocal.close();
			}
		}
		return lastModel;
	}	
	/**
	 * Fetches one SMS log by _id, but only if its report_type is neither empty nor NULL, since a
	 * NULL fails the != '' test too.
	 */
	public synchronized SMSLogsModel getlocatorLastSMSLogModelBySMSLogId(long smsLogId, Context mContext){
		Cursor oneLocal = null;
		SMSLogsModel lastModel = null;
		try{
			String whereClause = " " + C_FIELD_ID + " = '" + smsLogId + "' AND " + C_SMSLogs_report_type + " != '' ";
			oneLocal = db.query(T_SMSLogs,
							null, whereClause, null, null, null,
						  C_FIELD_ID + " desc "); 
			if(oneLocal!=null && oneLocal.getCount()>0){
				oneLocal.moveToFirst();
				lastModel = new SMSLogsModel(oneLocal, mContext);
			}
			Log.d(TAG, "SMSLogs getlocatorLastSMSLogModelBySMSLogId getCount "+oneLocal.getCount()); 
			Log.d(TAG, "SMSLogs getlocatorLastSMSLogModelBySMSLogId last SMSId "+smsLogId);
		}catch(Exception ex){
			Log.e(TAG, " getlocatorLastSMSLogModelBySMSLogId error " + ex.toString());
		}
		finally{
			if(oneLocal!=null){
				oneLocal.close();
			}
		}
		return lastModel;
	}		
	/**
	 * Same lookup as getlocatorLastSMSLogModel but ascending by _id, so it yields the oldest
	 * report in the batch.
	 */
	public synchronized SMSLogsModel getlocatorFirstSMSLogModel(long locatorId, long batch, Context mContext){
		Cursor oneLocal = null;
		SMSLogsModel lastModel = null;
		try{
			String whereClause = " " + C_SMSLogs_locator_id + " = '" + locatorId + "' AND " + C_SMSLogs_batch + " = '" + batch + "'";
			oneLocal = db.query(T_SMSLogs,
							null, whereClause, null, null, null,
						  C_FIELD_ID + "  ");
			if(oneLocal!=null && oneLocal.getCount()>0){
				oneLocal.moveToFirst();
				lastModel = new SMSLogsModel(oneLocal, mContext);
				Log.d(TAG, "SMSLogs getlocatorFirstSMSLogModel last SMSId "+lastModel.getSid());
			}
		}catch(Exception ex){
			Log.e(TAG, " getlocatorFirstSMSLogModel error " + ex.toString());
		}
		finally{
			if(oneLocal!=null){
				oneLocal.close();
			}
		}
		return lastModel;
	}	
	/**
	 * All SMS logs of one locator and batch, in sms_time order; an empty list when there are none.
	 */
	public synchronized ArrayList<SMSLogsModel> getBatchSMSLogModels(long locatorId, long batch, Context mContext){
		Cursor oneLocal = null;
		ArrayList<SMSLogsModel> allLogs = new ArrayList<SMSLogsModel>();
		try{
			// Values are bound as arguments instead of being concatenated, so the ids are passed
			// as text parameters.
			String whereClause = C_SMSLogs_locator_id + " = ? AND " + C_SMSLogs_batch + " = ? ";
			String whereValue[] = {String.valueOf(locatorId), String.valueOf(batch)};
			// Orders by sms_time as stored; when that text follows the yyyy/MM/dd HH:mm:ss pattern
			// its text order matches time order.
			oneLocal = db.query(T_SMSLogs, null, whereClause, whereValue, null, null, C_SMSLogs_sms_time);
			// For an empty result moveToFirst leaves the cursor after the last row, the loop never
			// runs and the empty list is returned.
			if(oneLocal!=null){
				for(oneLocal.moveToFirst();!oneLocal.isAfterLast();oneLocal.moveToNext()){
					allLogs.add(new SMSLogsModel(oneLocal, mContext));
				}
			}
		}catch(Exception ex){
			Log.e(TAG, " getBatchSMSLogModels error " + ex.toString());
		}
		finally{
			if(oneLocal!=null){
				oneLocal.close();
			}
		}
		return allLogs;
	}
	/**
	 * Deletes the locator's SMS logs of one report type only, for example type 1 removes alarm
	 * reports and keeps normal ones; returns the number of rows removed.
	 */
	public synchronized long deleteSMSLogs( long locatorId, int type){
		long result = 0;
		try{
			String whereClause = " " + C_SMSLogs_locator_id + " = ?  AND " + C_SMSLogs_report_type + " = ?";
		 	String whereValue[] = {String.valueOf(locatorId),String.valueOf(type) };		 	
			result = db.delete(T_SMSLogs, whereClause, whereValue);
			Log.d(TAG, "SMSLogs deleteSMSLogs result "+result );
		} catch (Exception ex) {
			Log.e(TAG, " deleteSMSLogs error " + ex.toString());
		}
		return result;
	}
	/**
	 * Removes every security-alarm session of the locator, open or finished; its SMS logs stay in
	 * T_SMSLogs.
	 */
	public synchronized long deleteSecurityLogs(long locatorId){
		long result = 0;
		try{
			String whereClause = " " + C_SecurityLogs_locator_id + " = ? ";
		 	String whereValue[] = {String.valueOf(locatorId) };		 	
			result = db.delete(T_SecurityLogs, whereClause, whereValue);
			Log.d(TAG, T_SecurityLogs+" deleteSecurityLogs result "+result );
		} catch (Exception ex) {
			Log.e(TAG, " deleteSecurityLogs error " + ex.toString());
		}
		return result;
	}  	
	/**
	 * Reuses a geocoded address: returns the newest SMS log with exactly the same lat and lng text
	 * and a non-empty address, or null. Coordinates are compared as strings, so the same point
	 * written with different digits does not match.
	 */
	public synchronized SMSLogsModel getLocalAddressByLatLng(SMSLogsModel oneSMSLog, Context mContext){
		Log.d(TAG, "getLocalAddressByLatLng getLat "+oneSMSLog.getLat());
		Log.d(TAG, "getLocalAddressByLatLng getLng "+oneSMSLog.getLng());
		Cursor oneLocal = null;
		SMSLogsModel lastModel = null;
		try{
			String whereClause = " " + C_SMSLogs_lat + " = ? AND "+ C_SMSLogs_lng + " = ? AND "+C_SMSLogs_address+" != '' ";
			String whereValue[] = { String.valueOf(oneSMSLog.getLat()), String.valueOf(oneSMSLog.getLng()) };
			Log.d(TAG, "getLocalAddressByLatLng whereClause "+whereClause);
			oneLocal = db.query(T_SMSLogs, null, whereClause, whereValue, null, null,
						  C_FIELD_ID + " desc ");
			Log.d(TAG, "getLocalAddressByLatLng oneLocal "+oneLocal); 
			if(oneLocal!=null && oneLocal.getCount()>0){
				Log.d(TAG, "getLocalAddressByLatLng oneLocal "+oneLocal.getCount());
				oneLocal.moveToFirst();
				lastModel = new SMSLogsModel(oneLocal, mContext);
				Log.d(TAG, "getLocalAddressByLatLng oneLocal "+oneLocal);
				Log.d(TAG, "SMSLogs getLocalAddressByLatLng "+lastModel.getSid());
				Log.d(TAG, "SMSLogs getLocalAddressByLatLng "+lastModel.getAddress());
			}
		}catch(Exception ex){
			Log.e(TAG, " getLocalAddressByLatLng error " + ex.toString());
		}
		finally{
			if(oneLocal!=null){
				oneLocal.close();
			}
		}
		return lastModel;
	}	
	/**
	 * Same address reuse keyed on cell id, mnc, mcc and lac; all four must match as text and the
	 * newest row with a non-empty address wins.
	 */
	public synchronized SMSLogsModel getLocalAddressByCellId(SMSLogsModel oneSMSLog, Context mContext){
		Cursor oneLocal = null;
		SMSLogsModel lastModel = null;
		try{
			Log.d(TAG, "getLocalAddressByLatLng getCellid "+oneSMSLog.getCellid());
			Log.d(TAG, "getLocalAddressByLatLng getMnc "+oneSMSLog.getMnc());
			Log.d(TAG, "getLocalAddressByLatLng getMcc "+oneSMSLog.getMcc());
			Log.d(TAG, "getLocalAddressByLatLng getLac "+oneSMSLog.getLac());
			
			String whereClause = " " + C_SMSLogs_cellid + " = ? AND " + 
								 C_SMSLogs_mnc    + " = ?  AND " +
								 C_SMSLogs_mcc 	  + " = ? AND " +
								 C_SMSLogs_lac	  + " = ? AND "+C_SMSLogs_address+" != '' ";
			String whereValue[] = { String.valueOf(oneSMSLog.getCellid()), String.valueOf(oneSMSLog.getMnc()),
								 String.valueOf(oneSMSLog.getMcc()), String.valueOf(oneSMSLog.getLac()) };
			
			oneLocal = db.query(T_SMSLogs, null, whereClause, whereValue, 
								null, null, C_FIELD_ID+ " desc "); 
			Log.d(TAG, "getLocalAddressByLatLng oneLocal "+oneLocal.getCount());
			if(oneLocal!=null&&oneLocal.getCount()>0){
				oneLocal.moveToFirst();
				lastModel = new SMSLogsModel(oneLocal, mContext);
				Log.d(TAG, "SMSLogs getLocalAddressByCellId "+lastModel.getSid());
				Log.d(TAG, "SMSLogs getLocalAddressByCellId "+lastModel.getAddress());
			}
		}catch(Exception ex){
			Log.e(TAG, " getLocalAddressByCellId error " + ex.toString());
		}
		finally{
			if(oneLocal!=null){
				oneLocal.close();
			}
		}
		return lastModel;
	}	
	
	/**
	 * Wraps the id in a bare LocatorModel and deletes only the locator row; its trackers and logs
	 * remain, unlike deleteAllLocatorData.
	 */
	public synchronized long deleteLocator(long id){
		long result = 0;  
		LocatorModel oneLocator = new LocatorModel();
		oneLocator.set_id(id);
		result = deleteLocator(oneLocator);
		return result;
	}

	/**
	 * Removes the tracker row outright, whereas deleteUpdateAllTrackerData only changes its
	 * status.
	 */
	public synchronized long deleteTracker(long trackerId){
		long result = 0;
		try{
			String whereClause = " " + C_FIELD_ID + " = ?  ";
		 	String whereValue[] = {String.valueOf(trackerId) };		 	
			result = db.delete(T_Tracker, whereClause, whereValue);
			Log.d(TAG, T_Tracker+" deleteTracker result "+result );
		} catch (Exception ex) {
			Log.e(TAG, " deleteTracker error " + ex.toString());
		}
		return result;
	}
	
	/**
	 * Deletes by the model's _id alone; every other field of the model is ignored.
	 */
	public synchronized long deleteLocator(LocatorModel oneLocator){
		long result = 0;
		try{
			String whereClause = " " + C_FIELD_ID + " = ?  ";
		 	String whereValue[] = {String.valueOf(oneLocator.get_id()) };		 	
			result = db.delete(T_Locator, whereClause, whereValue);
			Log.d(TAG, T_Locator+" deleteLocator result "+result );
		} catch (Exception ex) {
			Log.e(TAG, " deleteLocator error " + ex.toString());
		}
		return result;
	}
	/**
	 * Writes only control type and alarm notify from the model; status, phone and name are
	 * untouched, see updateTrackerDetails for those.
	 */
	public synchronized long updateTracker(TrackerModel oneTrackerModel){
		long result = 0;
		try{
			ContentValues cv = new ContentValues();
			String where = " " + C_FIELD_ID + " = ?  ";
			String whereValue[] = { String.valueOf(oneTrackerModel.get_id() ) };
			cv.put(C_Tracker_control_type, oneTrackerModel.getC_Tracker_control_type());
			cv.put(C_Tracker_alarm_notify, oneTrackerModel.getC_Tracker_alarm_notify());
			result = db.update(T_Tracker, cv, where, whereValue);
		} catch (Exception ex) {
			Log.e(TAG, " updateTracker error " + ex.toString());
		}
		return result;
	}
	/**
	 * Moves one SMS log into another batch; returns 1 if the row existed, 0 otherwise.
	 */
	public synchronized long updateSMSLogModelBatchId(long smsId, long oneBatch){
		long result = 0;
		try{
			ContentValues cv = new ContentValues();
			String where = " " + C_FIELD_ID + " = ?  "; 
			String whereValue[] = { String.valueOf(smsId) };
			cv.put(C_SMSLogs_batch, oneBatch); 
			result = db.update(T_SMSLogs, cv, where, whereValue);
		} catch (Exception ex) {
			Log.e(TAG, " updateSMSLogModelBatchId error " + ex.toString());
		}
		return result;
	}
	
	
	/**
	 * Rewrites the location, battery, sensor, batch and parse fields of an existing SMS log by its
	 * _id. Sender, receiver, report type, dates and original content are not changed.
	 */
	public synchronized long updateSMSLogModel(SMSLogsModel smsModel){
		long result = 0;
		try{
			ContentValues cv = new ContentValues();
			String where = " " + C_FIELD_ID + " = ?  "; 
			String whereValue[] = { String.valueOf(smsModel.getSid()) };
			cv.put(C_SMSLogs_location_type, smsModel.getLocation_type());
			cv.put(C_SMSLogs_lat, smsModel.getLat());
			cv.put(C_SMSLogs_lng, smsModel.getLng());
			cv.put(C_SMSLogs_cellid, smsModel.getCellid());
			cv.put(C_SMSLogs_mcc, smsModel.getMcc());
			cv.put(C_SMSLogs_mnc, smsModel.getMnc());
			cv.put(C_SMSLogs_lac, smsModel.getLac());
			cv.put(C_SMSLogs_accuracy, smsModel.getAccuracy());
			cv.put(C_SMSLogs_address, smsModel.getAddress());
			cv.put(C_SMSLogs_battery, smsModel.getBattery());
			cv.put(C_SMSLogs_gsensor, smsModel.getgSensor());
			cv.put(C_SMSLogs_track_interval, smsModel.getTrackInterval());
			cv.put(C_SMSLogs_obtained, smsModel.getObtained());
			cv.put(C_SMSLogs_batch, smsModel.getBatch());
			cv.put(C_SMSLogs_parsed, smsModel.getParsed());
			cv.put(C_SMSLogs_message_id, smsModel.getMessageId());
			try{
				// When the model already carries milliseconds the stored value is left as it is;
				// only a 0 triggers parsing sms_time, and a parse failure skips that column while
				// the rest of the update still runs.
				if(smsModel.getSmsTimeMillis()==0){
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					cv.put(C_SMSLogs_sms_time_millis, sdf.parse(smsModel.getSmsTime()).getTime());
				}
			}	catch (Exception ex){
				Log.e(TAG, " updateSMSLogModel parse error " + ex.toString());
			}
			result = db.update(T_SMSLogs, cv, where, whereValue);
		} catch (Exception ex) {
			Log.e(TAG, " updateSMSLogModel error " + ex.toString());
		}
		return result;
	}
	/**
	 * Overwrites control type, alarm notify, status, phone, admin and name; locator id, sequence
	 * and device type keep their stored values.
	 */
	public synchronized long updateTrackerDetails(TrackerModel oneTrackerModel){
		long result = 0;
		try{
			ContentValues cv = new ContentValues();
			String where = " " + C_FIELD_ID + " = ?  ";
			String whereValue[] = { String.valueOf(oneTrackerModel.get_id() )};
			cv.put(C_Tracker_control_type, oneTrackerModel.getC_Tracker_control_type());
			cv.put(C_Tracker_alarm_notify, oneTrackerModel.getC_Tracker_alarm_notify());
			cv.put(C_Tracker_status, oneTrackerModel.getC_Tracker_status());
			cv.put(C_Tracker_phone, oneTrackerModel.getC_Tracker_phone());
			cv.put(C_Tracker_admin, oneTrackerModel.getC_Tracker_admin());
			cv.put(C_Tracker_name, oneTrackerModel.getC_Tracker_name());
			result = db.update(T_Tracker, cv, where, whereValue);
		} catch (Exception ex) {
			Log.e(TAG, " updateTrackerDetails error " + ex.toString());
		}
		return result;
	}
	/**
	 * Rewrites a tracker's state including its sequence, which is stored as text and later matched
	 * by getTrackerCnt when choosing the next free number.
	 */
	public synchronized long updateTrackerStatus(long id, String controlType, String status, String phoneNumber, String alarm, String deviceType, int mySeq){
		long result = 0;
		try{
			Log.d(TAG, " updateTrackerStatus error " + mySeq);
			ContentValues cv = new ContentValues();
			String where = " " + C_FIELD_ID + " = ?  ";
			String whereValue[] = { String.valueOf(id) };
			cv.put(C_Tracker_control_type, controlType);
			cv.put(C_Tracker_status, status);
			cv.put(C_Tracker_phone, phoneNumber);
			cv.put(C_Tracker_alarm_notify, alarm);
			cv.put(C_Tracker_device_type,  deviceType);
			cv.put(C_Tracker_sequence,  mySeq);
			result = db.update(T_Tracker, cv, where, whereValue); 
		} catch (Exception ex) {
			Log.e(TAG, " updateTrackerStatus error " + ex.toString());
		}
		return result;
	}
	/**
	 * Changes status alone, leaving every other tracker column as it was.
	 */
	public synchronized long updateTrackerStatusOnly(long id,  String status){
		long result = 0;
		try{
			Log.d(TAG, " updateTrackerStatusOnly error " + id);
			ContentValues cv = new ContentValues();
			String where = " " + C_FIELD_ID + " = ?  ";
			String whereValue[] = { String.valueOf(id)};
			cv.put(C_Tracker_status, status);
			result = db.update(T_Tracker, cv, where, whereValue); 
		} catch (Exception ex) {
			Log.e(TAG, " updateTrackerStatusOnly error " + ex.toString());
		}
		return result;
	} 
	/**
	 * Sets alarm notify and control type together for one tracker.
	 */
	public synchronized long updateTrackerAlarm(long id, String status, String finalControlType){
		long result = 0;
		try{
			ContentValues cv = new ContentValues();
			String where = " " + C_FIELD_ID + " = ?  "; 
			String whereValue[] = { String.valueOf(id) };
			cv.put(C_Tracker_alarm_notify, status);
			cv.put(C_Tracker_control_type, finalControlType);
			result = db.update(T_Tracker, cv, where, whereValue);
		} catch (Exception ex) {
			Log.e(TAG, " updateTrackerAlarm error " + ex.toString());
		}
		return result;
	} 
	/**
	 * whereClause is appended directly after "_id = ?", so it must begin with AND or OR and may
	 * add no further "?" placeholders, since only the id is bound.
	 */
	public synchronized long updateTrackerWhere(TrackerModel oneTrackerModel, String whereClause, String whereClauseValue){
		long result = 0;
		try{
			ContentValues cv = new ContentValues();
			String where = " " + C_FIELD_ID + " = ?  "+whereClause;
			String whereValue[] = { String.valueOf(oneTrackerModel.get_id()) };
			cv.put(C_Tracker_control_type, oneTrackerModel.getC_Tracker_control_type());
			cv.put(C_Tracker_alarm_notify, oneTrackerModel.getC_Tracker_alarm_notify());
			result = db.update(T_Tracker, cv, where, whereValue);
		} catch (Exception ex) {
			Log.e(TAG, " updateTracker error " + ex.toString());
		}
		return result;
	}
	
	/**
	 * With a null where clause this rewrites phone, name and starting date on every T_LocalPerson
	 * row.
	 */
	public synchronized long updateLocalPersonByModel(LocalPersonModel lpm) {
		long result = 0;
		try{
			ContentValues cv = new ContentValues();
			cv.put(C_LocalPerson_phone, lpm.getC_LocalPerson_phone());
			cv.put(C_LocalPerson_name, lpm.getC_LocalPerson_name());
			cv.put(C_LocalPerson_starting_date, lpm.getC_LocalPerson_startingDate());
			result = db.update(T_LocalPerson, cv, null, null);
		} catch (Exception ex) {
			Log.e(TAG, " updateLocalPerson error " + ex.toString());
		}
		return result;
	}
	
	/**
	 * Like updateLocalPersonByModel but leaves the starting date untouched.
	 */
	public long updateLocalPerson(String phoneNumber, String name) {
		long result = 0;
		try{
			ContentValues cv = new ContentValues();
			cv.put(C_LocalPerson_phone, phoneNumber);
			cv.put(C_LocalPerson_name, name);
			result = db.update(T_LocalPerson, cv, null, null);
		} catch (Exception ex) {
			Log.e(TAG, " updateLocalPerson error " + ex.toString());
		}
		return result;
	}

	/**
	 * Changes only accept_alarm, so other fields in the model are ignored.
	 */
	public synchronized long updateLocatorAcceptingAlarmOnly(LocatorModel oneLocator){
		long result = 0;
		try{
			ContentValues cv = new ContentValues();
			String where = " " + C_FIELD_ID + " = ?  ";
			String whereValue[] = { String.valueOf(oneLocator.get_id()) };
			cv.put(C_Locator_accept_alarm, oneLocator.getAcceptAlarm());  
			result = db.update(T_Locator, cv, where, whereValue);
		} catch (Exception ex) {
			Log.e(TAG, " updateLocatorAcceptingAlarmOnly error " + ex.toString());
		}
		return result;
	}	
	/**
	 * Overwrites most locator columns from the model; sequence, security mode, deleted, photo
	 * path, warning detection and createtime are not written. Because every listed column is taken
	 * from the model, a partly filled model replaces stored values, so callers usually start from
	 * getLocatorModel.
	 */
	public synchronized long updateLocator(LocatorModel oneLocator) {
		long result = 0;
		try{
			ContentValues cv = new ContentValues();
			String where = " " + C_FIELD_ID + " = ?  ";
			String whereValue[] = { String.valueOf(oneLocator.get_id()) };
			cv.put(C_Locator_name, oneLocator.getName());
			cv.put(C_Locator_last_smslog_id, oneLocator.getLastSmslogId()); 
			cv.put(C_Locator_phone, oneLocator.getPhone());
			cv.put(C_Locator_quick_location, oneLocator.getQuickLocation());
			cv.put(C_Locator_status, oneLocator.getStatus());
			cv.put(C_Locator_gsensor, oneLocator.getLocatorGSensor());  
			String actualInterval = oneLocator.getInterval();
			cv.put(C_Locator_alarm_interval, actualInterval);  
			cv.put(C_Locator_move_distance, oneLocator.getLocatorMoving());
			cv.put(C_Locator_confirm_flag, oneLocator.getConfirmFlag());
			cv.put(C_Locator_shake_flag, oneLocator.getShakeFlag()); 
			cv.put(C_Locator_alarm_reaction_time, oneLocator.getReactionTime());
			cv.put(C_Locator_refreshing_request, oneLocator.getRefreshRequest());
			cv.put(C_Locator_auth_status, oneLocator.getAuth_status());
			cv.put(C_Locator_starting_date, oneLocator.getStartingDate());
			cv.put(C_Locator_locator_version, oneLocator.getLocatorVersion());
			cv.put(C_Locator_alarm_status, oneLocator.getAlarm_status());
			cv.put(C_Locator_accept_alarm, oneLocator.getAcceptAlarm());  
			cv.put(C_Locator_powerOOO, oneLocator.getLocatorOOO());
			Log.i(TAG, " C_Locator_refreshing_request "+oneLocator.getRefreshRequest());
			result = db.update(T_Locator, cv, where, whereValue);
		} catch (Exception ex) {
			Log.e(TAG, " updateLocator error " + ex.toString());
		}
		return result;
	}
	
	/**
	 * Stores only the photo path so that editing the picture cannot disturb alarm or status
	 * columns.
	 */
	public synchronized long updateLocatorThumb(LocatorModel oneLocator) {
		long result = 0;
		try{
			ContentValues cv = new ContentValues();
			String where = " " + C_FIELD_ID + " = ?  ";
			String whereValue[] = { String.valueOf(oneLocator.get_id()) };
			cv.put(C_Locator_photo_path, oneLocator.getPhotoPath());    
			result = db.update(T_Locator, cv, where, whereValue);
		} catch (Exception ex) {
			Log.e(TAG, " updateLocatorThumb error " + ex.toString());
		}
		return result;
	}
	/**
	 * Queues a raw incoming SMS with its locator and SMS-log ids; returns the new row id, -1 from
	 * a failed insert, or 0 if an exception is thrown.
	 */
	public synchronized long insertTmpLogModel(TmpSMSLogModel tsm){
		long result = 0;
		try{
			ContentValues cv = new ContentValues();
			cv.put(C_TMP_SMSLogs_sms_time_millis, tsm.getSmsTimeMillis());
			cv.put(C_TMP_SMSLogs_data, tsm.getData());
			cv.put(C_TMP_SMSLogs_from_address, tsm.getFromAddress());
			cv.put(C_TMP_SMSLogs_alert_type, tsm.getAlertType());
			cv.put(C_TMP_SMSLogs_smsLog_ID, tsm.getSmsLogId());
			cv.put(C_TMP_SMSLogs_locatorId, tsm.getLocatorId());
			cv.put(C_TMP_SMSLogs_createtime, sdf.format(Calendar.getInstance().getTime()));
			result = db.insert(T_TMP_SMSLogs, null, cv);
		} catch (Exception ex) {
			Log.e(TAG, " insertTmpLogModel error " + ex.toString());
		}
		return result;
	}   
	/**
	 * The time millis column is set to the current clock rather than taken from the command;
	 * updateLogsSMSTime can overwrite it later.
	 */
	public synchronized long insertLog(CommandModel oneCM){
		long result = 0;
		try{
			ContentValues cv = new ContentValues();
			cv.put(C_T_Logs_locator_id, oneCM.getLocatorId());
			cv.put(C_T_Logs_sender_phone, oneCM.getPhoneNumber());
			cv.put(C_T_Logs_receiver_phone, oneCM.getReceiverNumber());
			cv.put(C_T_Logs_date, oneCM.getDate());
			cv.put(C_T_Logs_month, oneCM.getMonth());
			cv.put(C_T_Logs_year, oneCM.getYear()); 
			cv.put(C_T_Logs_sms_time_millis, Calendar.getInstance().getTimeInMillis()); 
			cv.put(C_T_Logs_createtime, sdf.format(Calendar.getInstance().getTime()));
			result = db.insert(T_Logs, null, cv);
		} catch (Exception ex) {
			Log.e(TAG, " insertLog error " + ex.toString());
		}
		return result;
	}	
	/**
	 * Same row layout as the CommandModel overload, filled from a MessageLogModel.
	 */
	public synchronized long insertLog(MessageLogModel oneCM){
		long result = 0;
		try{
			ContentValues cv = new ContentValues();
			cv.put(C_T_Logs_locator_id, oneCM.getLocatorId());
			cv.put(C_T_Logs_sender_phone, oneCM.getPhoneNumber());
			cv.put(C_T_Logs_receiver_phone, oneCM.getReceiverNumber());
			cv.put(C_T_Logs_date, oneCM.getDate());
			cv.put(C_T_Logs_month, oneCM.getMonth());
			cv.put(C_T_Logs_year, oneCM.getYear()); 
			cv.put(C_T_Logs_sms_time_millis, Calendar.getInstance().getTimeInMillis()); 
			cv.put(C_T_Logs_createtime, sdf.format(Calendar.getInstance().getTime()));
			result = db.insert(T_Logs, null, cv);
		} catch (Exception ex) {
			Log.e(TAG, " insertLog error " + ex.toString());
		}
		return result;
	}	
	/**
	 * endTime is left unset, so a new row is NULL there until updateSecurityEndTime stamps it.
	 * Returns -1 if an exception is thrown, the same as the insert's -1 on a failed insert.
	 */
	public synchronized long insertSecurityLog(SecurityLogModel slM){
		long result = 0;
		try{
			ContentValues cv = new ContentValues();
			cv.put(C_SecurityLogs_locator_id, slM.getLocatorId());
			cv.put(C_SecurityLogs_sender_phone, slM.getSender_phone());
			cv.put(C_SecurityLogs_receiver_phone, slM.getReceiver_phone()); 
			// This batch column is stored from the model, but getSecureModel,
			// getLocatorAlarmBatchId and the status methods match sessions on _id instead.
			cv.put(C_SecurityLogs_batch, slM.getBatch()); 
			cv.put(C_SecurityLogs_starttime, slM.getStarttime()); 
			cv.put(C_SecurityLogs_date, slM.getDate());
			cv.put(C_SecurityLogs_month, slM.getMonth());
			cv.put(C_SecurityLogs_year, slM.getYear());  
			cv.put(C_SecurityLogs_sms_time_millis, slM.getC_SecurityLogs_sms_time_millis()); 
			// Writes createtime in the sdf pattern, overriding the column's current_timestamp
			// default, which would use a different text format.
			cv.put(C_SecurityLogs_createtime, sdf.format(Calendar.getInstance().getTime()));
			result = db.insert(T_SecurityLogs, null, cv);
		} catch (Exception ex) {
			result = -1;
			Log.e(TAG, " insertSecurityLog error " + ex.toString());
		}
		return result;
	}	
	
	
	
	/**
	 * Corrects the time millis of one T_Logs row after insertLog stamped it with the insert time.
	 */
	public synchronized long updateLogsSMSTime(long id, long oneTime){
		long result = 0;
		try{
			ContentValues cv = new ContentValues();
			String where = " " + C_FIELD_ID + " = ? ";
			String whereValue[] = { String.valueOf(id) };
			cv.put(C_T_Logs_sms_time_millis, oneTime);   
			result = db.update(T_Logs, cv, where, whereValue);
		} catch (Exception ex) {
			Log.e(TAG, " updateLogsSMSTime error " + ex.toString());
		}
		return result;
	}		
	/**
	 * Overwrites sms_time_millis of one SMS log regardless of the value already stored.
	 */
	public synchronized long updateSMSLogsSMSTime(long id, long oneTime){
		long result = 0;
		try{
			ContentValues cv = new ContentValues();
			String where = " " + C_FIELD_ID + " = ? ";
			String whereValue[] = { String.valueOf(id) };
			cv.put(C_SMSLogs_sms_time_millis, oneTime);   
			result = db.update(T_SMSLogs, cv, where, whereValue);
		} catch (Exception ex) {
			Log.e(TAG, " updateSMSLogsSMSTime error " + ex.toString());
		}
		return result;
	}	
	
	/**
	 * Sets the time millis of one security session, addressed by its _id.
	 */
	public synchronized long updateSecuritySMSTime(long id, long oneTime){
		long result = 0;
		try{
			ContentValues cv = new ContentValues();
			String where = " " + C_FIELD_ID + " = ? ";
			String whereValue[] = { String.valueOf(id) };
			cv.put(C_SecurityLogs_sms_time_millis, oneTime);   
			result = db.update(T_SecurityLogs, cv, where, whereValue);
		} catch (Exception ex) {
			Log.e(TAG, " updateSecuritySMSTime error " + ex.toString());
		}
		return result;
	}	
	/**
	 * Stamps endTime with the current time on this locator's security rows selected by the endTime
	 * condition and returns how many rows changed; the other security-status methods build their
	 * where clauses from the same endTime column.
	 */
	public long updateSecurityEndTime(long locatorId) {
		long result = 0;
		try {
			ContentValues cv = new ContentValues();
			String where = " " + C_SecurityLogs_locator_id + " = ? "+
					   			"AND ("+C_SecurityLogs_endTime +" = '' || "+ 
											C_SecurityLogs_endTime +" is null )";
			String whereValue[] = { String.valueOf(locatorId) };
			cv.put(C_SecurityLogs_endTime, sdf.format(Calendar.getInstance().getTime())); 
			result = db.update(T_SecurityLogs, cv, where, whereValue);
		} catch (Exception ex) {
			Log.e(TAG, " updateSecurityEndTime error " + ex.toString());
		}
		return result;
	}
	/**
	 * Returns the _id of the newest security row for the locator that passes the endTime
	 * condition, or -1; callers use this _id as the batch number for SMS logs.
	 */
	public synchronized long getLocatorAlarmBatchId(long locatorId){
		Cursor oneLocal = null;
		long batchId = -1;
		try{
			String whereClause = " " + C_SecurityLogs_locator_id + " = '" + locatorId + "' " 
							+ " AND (" + C_SecurityLogs_endTime+" ='' || "+C_SecurityLogs_endTime+" is null )";
			oneLocal = db.query(T_SecurityLogs,
							null, whereClause, null, null, null,
						  C_FIELD_ID + " desc ");
			if(oneLocal!=null && oneLocal.getCount()>0){
				oneLocal.moveToFirst();
				batchId = oneLocal.getLong(oneLocal.getColumnIndex(C_FIELD_ID));
			}
			Log.d(TAG, T_SecurityLogs+" getLocatorAlarmBatchId id "+batchId); 
		}catch(Exception ex){
			Log.e(TAG, " getLocatorAlarmBatchId error " + ex.toString());
		}
		finally{
			if(oneLocal!=null){
				oneLocal.close();
			}
		}
		return batchId;
	}	
	/**
	 * Returns one LocatorModel per matching security row, newest first; a locator with several
	 * such rows appears several times, and a row whose locator no longer exists adds null to the
	 * list.
	 */
	public synchronized ArrayList<LocatorModel> getAllLocatorSecurityAlarms(Context mContext){
		Cursor oneLocal = null;
		long oneLocatorId = -1;
		ArrayList<LocatorModel> allMyList = new ArrayList<LocatorModel>();
		try{
			String whereClause = " ("+C_SecurityLogs_endTime+" ='' || "+C_SecurityLogs_endTime+" is null ) ";
			oneLocal = db.query(T_SecurityLogs,
							null, whereClause, null, null, null,
						  C_FIELD_ID + " desc ");
			if(oneLocal!=null && oneLocal.getCount()>0){
				oneLocal.moveToFirst();
				for(;!oneLocal.isAfterLast();oneLocal.moveToNext()){
					oneLocatorId = oneLocal.getLong(oneLocal.getColumnIndex(C_SecurityLogs_locator_id));
					LocatorModel oneLM = getLocatorModel(oneLocatorId);
					allMyList.add(oneLM);
				}
			}
			Log.d(TAG, T_SecurityLogs+" getAllLocatorSecurityAlarms id "+oneLocatorId); 
		}catch(Exception ex){
			Log.e(TAG, " getAllLocatorSecurityAlarms error " + ex.toString());
		}
		finally{
			if(oneLocal!=null){
				oneLocal.close();
			}
		}
		return allMyList;
	}	 
	/**
	 * Returns the locator id only when its newest matching security session has at least one SMS
	 * log in that batch; otherwise -1.
	 */
	public synchronized long getOneLocatorSecurityStatus(long locatorId, Context mContext){
		Cursor oneLocal = null;
		long oneLocatorId = -1;
		try{ 
			String whereClause = " ("+C_SecurityLogs_endTime+" ='' || "
					+C_SecurityLogs_endTime+" is null ) and "+ 
							C_SecurityLogs_locator_id +" ='"+locatorId+"'";
			oneLocal = db.query(T_SecurityLogs,
							null, whereClause, null, null, null,
						  C_FIELD_ID + " desc ");
			if(oneLocal!=null && oneLocal.getCount()>0){
				oneLocal.moveToFirst(); 
					oneLocatorId = oneLocal.getLong(oneLocal.getColumnIndex(C_SecurityLogs_locator_id)); 
					long oneBatchId = oneLocal.getLong(oneLocal.getColumnIndex(C_FIELD_ID)); 
					SMSLogsModel oneSMS = getlocatorLastSMSLogModel(oneLocatorId, oneBatchId, mContext);
					if(oneSMS==null){
						oneLocatorId = -1;
					}
			}
			Log.d(TAG, T_SecurityLogs+" getOneLocatorSecurityStatus id "+oneLocatorId); 
		}catch(Exception ex){
			Log.e(TAG, " getOneLocatorSecurityStatus error " + ex.toString());
		}
		finally{
			if(oneLocal!=null){
				oneLocal.close();
			}
		}
		return oneLocatorId;
	}
	
	/**
	 * Runs updateSecurityEndTime when its own query finds any row; that update then applies its
	 * own where clause, not this one. The locator id passed in is returned unchanged in every
	 * case.
	 */
	public synchronized long updateAnySecurityOnPowerOff(Context mContext, long oneLocatorId){ 
		Cursor oneLocal = null;
		try{ 
			String whereClause = " " + C_SecurityLogs_locator_id +" = "+ oneLocatorId +" and "+ 
						C_SecurityLogs_endTime+" ='' || "
						+C_SecurityLogs_endTime+" is null " ;
			oneLocal = db.query(T_SecurityLogs,
							null, whereClause, null, null, null,
						  C_FIELD_ID + " desc ");
			if(oneLocal!=null && oneLocal.getCount()>0){
				oneLocal.moveToFirst();  
					oneLocal.getLong(oneLocal.getColumnIndex(C_FIELD_ID));  
					updateSecurityEndTime(oneLocatorId);
			}
			Log.d(TAG, T_SecurityLogs+" updateAnySecurityOnPowerOff id "+oneLocatorId); 
		}catch(Exception ex){
			Log.e(TAG, " getAnyLocatorSecurityStatus error " + ex.toString());
		}
		finally{
			if(oneLocal!=null){
				oneLocal.close();
			}
		}
		return oneLocatorId;
	}
	
	/**
	 * Walks the matching security rows newest first and returns the first locator that still
	 * exists, has status LOCATOR_STATUS_NORMAL and has an SMS log in that session's batch.
	 * Example: if the newest row's locator has status 2 it is skipped, and a second row whose
	 * normal locator has reports is returned. Returns -1 when none qualifies.
	 */
	public synchronized long getRealLocatorSecurityStatus(Context mContext){
		Cursor oneLocal = null;
		long oneLocatorId = -1;
		try{ 
			String whereClause = " "+C_SecurityLogs_endTime+" ='' || "
					+C_SecurityLogs_endTime+" is null ";
			oneLocal = db.query(T_SecurityLogs,
							null, whereClause, null, null, null,
						  C_FIELD_ID + " desc ");
			if(oneLocal!=null && oneLocal.getCount()>0){
				oneLocal.moveToFirst();
				for(;!oneLocal.isAfterLast();oneLocal.moveToNext()){
					oneLocatorId = oneLocal.getLong(oneLocal.getColumnIndex(C_SecurityLogs_locator_id));
					LocatorModel lm = getLocatorModel(oneLocatorId);
					if(lm!=null && lm.getStatusInt()==LOCATOR_STATUS_NORMAL){
						oneLocatorId = lm.get_id(); 
						long oneBatchId = oneLocal.getLong(oneLocal.getColumnIndex(C_FIELD_ID));  
						SMSLogsModel oneSMS = getlocatorLastSMSLogModel(oneLocatorId, oneBatchId, mContext);
						if(oneSMS!=null){ 
							break;
						}
					}
					// Reached only when the current row fails a check, so the id is reset and the
					// loop moves on; a successful row leaves through the break before this.
					oneLocatorId=-1;
				}
			}
			Log.d(TAG, T_SecurityLogs+" getAnyLocatorSecurityStatus id "+oneLocatorId); 
		}catch(Exception ex){
			Log.e(TAG, " getAnyLocatorSecurityStatus error " + ex.toString());
		}
		finally{
			if(oneLocal!=null){
				oneLocal.close();
			}
		}
		return oneLocatorId;
	}
	
	/**
	 * Checks only the newest matching security row, of any locator: its locator id is returned
	 * when that batch has an SMS log, otherwise -1.
	 */
	public synchronized long  getAnyLocatorSecurityStatus(Context mContext){
		Cursor oneLocal = null;
		long oneLocatorId = -1;
		try{ 
			String whereClause = " "+C_SecurityLogs_endTime+" ='' || "
					+C_SecurityLogs_endTime+" is null ";
			oneLocal = db.query(T_SecurityLogs,
							null, whereClause, null, null, null,
						  C_FIELD_ID + " desc ");
			if(oneLocal!=null && oneLocal.getCount()>0){
				oneLocal.moveToFirst(); 
				oneLocatorId = oneLocal.getLong(oneLocal.getColumnIndex(C_SecurityLogs_locator_id));
				long oneBatchId = oneLocal.getLong(oneLocal.getColumnIndex(C_FIELD_ID)); 
				Log.d(TAG, T_SecurityLogs+" getAnyLocatorSecurityStatus oneLocatorId "+oneLocatorId); 
				Log.d(TAG, T_SecurityLogs+" getAnyLocatorSecurityStatus oneBatchId "+oneBatchId); 
				SMSLogsModel oneSMS = getlocatorLastSMSLogModel(oneLocatorId, oneBatchId, mContext);
				if(oneSMS==null){
					oneLocatorId = -1; 
				}
			}
			Log.d(TAG, T_SecurityLogs+" getAnyLocatorSecurityStatus id "+oneLocatorId); 
		}catch(Exception ex){
			Log.e(TAG, " getAnyLocatorSecurityStatus error " + ex.toString());
		}
		finally{
			if(oneLocal!=null){
				oneLocal.close();
			}
		}
		return oneLocatorId;
	}	
	
	
	/**
	 * Returns the number of matching security rows, or -1 rather than 0 when there are none or the
	 * query fails.
	 */
	public synchronized int getAnyLocatorSecurityStatusCnt(Context mContext){
		Cursor oneLocal = null;
		int locatorCnt = -1;
		try{
			String whereClause = " "+C_SecurityLogs_endTime+" ='' || "+C_SecurityLogs_endTime+" is null ";
			oneLocal = db.query(T_SecurityLogs,
							null, whereClause, null, null, null,
						  C_FIELD_ID  + " desc ");
			if(oneLocal!=null && oneLocal.getCount()>0){ 
				locatorCnt = oneLocal.getCount();
			}
			Log.d(TAG, T_SecurityLogs+" getAnyLocatorSecurityStatus locatorCnt "+locatorCnt); 
		}catch(Exception ex){
			Log.e(TAG, " getAnyLocatorSecurityStatus error " + ex.toString());
		}
		finally{
			if(oneLocal!=null){
				oneLocal.close();
			}
		}
		return locatorCnt;
	}		
	/**
	 * Lists locators whose alarm_status is '1' or '3', newest locator first; the schema default is
	 * '0'.
	 */
	public synchronized ArrayList<LocatorModel> getAllLocatorAlarmStatusList(Context mContext){
		Cursor oneLocal = null;
		ArrayList<LocatorModel> allList = new ArrayList<LocatorModel>();
		try{
			String whereClause = " "+C_Locator_alarm_status+" ='1' OR "+" "+C_Locator_alarm_status+" ='3' ";
			oneLocal = db.query(T_Locator,
							null, whereClause, null, null, null,
						  C_FIELD_ID + " desc ");
			if(oneLocal!=null && oneLocal.getCount()>0){
				oneLocal.moveToFirst();
				for(;!oneLocal.isAfterLast();){
					LocatorModel oneLM = new LocatorModel(oneLocal);
					allList.add(oneLM);
					oneLocal.moveToNext();
				}
			}
			Log.d(TAG, T_SecurityLogs+" getAllLocatorAlarmStatusList locatorCnt "+allList.size()); 
		}catch(Exception ex){
			Log.e(TAG, " getAllLocatorAlarmStatusList error " + ex.toString());
		}
		finally{
			if(oneLocal!=null){
				oneLocal.close();
			}
		}
		return allList;
	}	
	/**
	 * Lists locators whose status equals LOCATOR_STATUS_NORMAL, newest first; an empty list when
	 * none match.
	 */
	public synchronized ArrayList<LocatorModel> getAllLocatorSecurityStatusList(Context mContext){
		Cursor oneLocal = null;
		int locatorCnt = -1;
		ArrayList<LocatorModel> allList = new ArrayList<LocatorModel>();
		try{
			String whereClause = " "+C_Locator_status+" ='"+LOCATOR_STATUS_NORMAL+"'";
			oneLocal = db.query(T_Locator,
							null, whereClause, null, null, null,
						  C_FIELD_ID + " desc ");
			if(oneLocal!=null && oneLocal.getCount()>0){
				oneLocal.moveToFirst();
				for(;!oneLocal.isAfterLast();){
					LocatorModel oneLM = new LocatorModel(oneLocal);
					allList.add(oneLM);
					oneLocal.moveToNext();
				}
			}
			Log.d(TAG, T_SecurityLogs+" getAllLocatorSecurityStatusList locatorCnt "+locatorCnt); 
		}catch(Exception ex){
			Log.e(TAG, " getAllLocatorSecurityStatusList error " + ex.toString());
		}
		finally{
			if(oneLocal!=null){
				oneLocal.close();
			}
		}
		return allList;
	}	
	
	/**
	 * Counts locators with normal status, returning -1 rather than 0 when there are none.
	 */
	public synchronized int getLocatorStatus(Context mContext){
		Cursor oneLocal = null;
		int locatorSecurityStatusCnt = -1;
		try{
			String whereClause = " "+C_Locator_status+" ='"+LOCATOR_STATUS_NORMAL+"' ";
			oneLocal = db.query(T_Locator,
							null, whereClause, null, null, null,
						  C_FIELD_ID + " desc ");
			if(oneLocal!=null && oneLocal.getCount()>0){ 
				locatorSecurityStatusCnt = oneLocal.getCount(); 
			}
			Log.d(TAG, T_Locator+" getLocatorStatus locatorCnt "+locatorSecurityStatusCnt); 
		}catch(Exception ex){
			Log.e(TAG, " getLocatorStatus error " + ex.toString());
		}
		finally{
			if(oneLocal!=null){
				oneLocal.close();
			}
		}
		return locatorSecurityStatusCnt;
	}	
	/**
	 * Inserts a locator with reaction time forced to "0"; columns left out take the schema
	 * defaults, including accept_alarm '1', alarm_status '0' and auth_status '0'. Returns the new
	 * _id, -1 from a failed insert, or 0 if an exception is thrown.
	 */
	public synchronized long insertLocator(LocatorModel oneLocator) {
		long result = 0;
		try{
			ContentValues cv = new ContentValues();
			cv.put(C_Locator_name, oneLocator.getName());
			cv.put(C_Locator_phone, oneLocator.getPhone());
			cv.put(C_Locator_sequence, oneLocator.getSequence());
			cv.put(C_Locator_security_mode, oneLocator.getSecurityMode());
			cv.put(C_Locator_last_smslog_id, oneLocator.getLastSmslogId());
			cv.put(C_Locator_quick_location, oneLocator.getQuickLocation());
			cv.put(C_Locator_alarm_reaction_time, "0");   
			cv.put(C_Locator_alarm_interval, oneLocator.getInterval());
			cv.put(C_Locator_status, oneLocator.getStatus());
			cv.put(C_Locator_refreshing_request, oneLocator.getRefreshRequest());
			cv.put(C_Locator_deleted, oneLocator.getDeleted()); 
			cv.put(C_Locator_createtime, sdf.format(Calendar.getInstance().getTime())); 
			result = db.insert(T_Locator, null, cv);
		} catch (Exception ex) {
			Log.e(TAG, " insertLocator error " + ex.toString());
		}
		return result;
	}
	
	/**
	 * Inserts a full SMS report and returns its new _id, -1 from a failed insert, or 0 when an
	 * exception is thrown.
	 */
	public synchronized long insertSMSLogs(SMSLogsModel smsModel) {
		long result = 0;
		try{
			ContentValues cv = new ContentValues();
			cv.put(C_SMSLogs_locator_id, smsModel.getLocator_id());
			cv.put(C_SMSLogs_orginalSMSContent, smsModel.getOrginalSMSContent());
			cv.put(C_SMSLogs_report_type, smsModel.getReport_type());
			cv.put(C_SMSLogs_sender_phone, smsModel.getSender_phone());
			cv.put(C_SMSLogs_receiver_phone, smsModel.getReceiver_phone());
			cv.put(C_SMSLogs_batch, smsModel.getBatch());
			cv.put(C_SMSLogs_location_type, smsModel.getLocation_type());
			cv.put(C_SMSLogs_lat, smsModel.getLat());
			cv.put(C_SMSLogs_lng, smsModel.getLng());
			cv.put(C_SMSLogs_cellid, smsModel.getCellid());
			cv.put(C_SMSLogs_mcc, smsModel.getMcc());
			cv.put(C_SMSLogs_mnc, smsModel.getMnc());
			cv.put(C_SMSLogs_lac, smsModel.getLac());
			cv.put(C_SMSLogs_accuracy, smsModel.getAccuracy());
			cv.put(C_SMSLogs_address, smsModel.getAddress());
			cv.put(C_SMSLogs_battery, smsModel.getBattery());
			cv.put(C_SMSLogs_gsensor, smsModel.getgSensor());
			cv.put(C_SMSLogs_track_interval, smsModel.getTrackInterval());
			cv.put(C_SMSLogs_obtained, smsModel.getObtained());
			cv.put(C_SMSLogs_date, smsModel.getDate());
			cv.put(C_SMSLogs_month, smsModel.getMonth());
			cv.put(C_SMSLogs_year, smsModel.getYear());
			cv.put(C_SMSLogs_admin_type, smsModel.getIsAdminType());
			cv.put(C_SMSLogs_db_type, smsModel.getMyDBType());
			cv.put(C_SMSLogs_message_id, smsModel.getMessageId());
			cv.put(C_SMSLogs_sms_time, smsModel.getSmsTime());
			try{
				// A model time of 0 means parse sms_time with the yyyy/MM/dd HH:mm:ss pattern;
				// when the parse throws, sms_time_millis is left out of the insert and the row
				// stores NULL there.
				if(smsModel.getSmsTimeMillis()==0){
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					cv.put(C_SMSLogs_sms_time_millis, sdf.parse(smsModel.getSmsTime()).getTime());
				} else {
					cv.put(C_SMSLogs_sms_time_millis, smsModel.getSmsTimeMillis());
				}
			}	catch (Exception ex){
				Log.e(TAG, " updateSMSLogModel parse error " + ex.toString());
			}
			// createtime is set explicitly in the sdf pattern instead of relying on the column
			// default.
			cv.put(C_SMSLogs_createtime, sdf.format(Calendar.getInstance().getTime()));
			result = db.insert(T_SMSLogs, null, cv);
		} catch (Exception ex) {
			Log.e(TAG, " insertSMSLogs error " + ex.toString());
		}
		return result;
	}
	/**
	 * Creates every table; each statement uses IF NOT EXISTS and catches its own error, so one
	 * failed table does not stop the rest.
	 */
	private void createALL(SQLiteDatabase db) {
		createLocators(db);
		createTrackers(db);
		createTMPLogsDB(db);
		createSMSLogs(db);
		createSecurityLogs(db);
		createLogs(db);
		createLocalPerson(db);
		createCountryISO(db);
	}
	
	/**
	 * Country table with name, ISO and dialling-code text columns; getCountryISOCode reads it by
	 * ISO prefix.
	 */
	private void createCountryISO(SQLiteDatabase db) {
		try{
			String sql = "CREATE TABLE IF NOT EXISTS " + T_ISOCC + " ("
					+ C_FIELD_ID + "  integer primary key autoincrement,"
					+ C_ISOCC_CNAME + "  VARCHAR  , " 
					+ C_ISOCC_CISO + "  VARCHAR  , " 
					+ C_ISOCC_CCODE + "  VARCHAR " 
					+ ")";
	 
			db.execSQL(sql);
		}catch (Exception ex){
			Log.e(TAG, " createLogs createLocalPerson error " + ex.toString());
		}
	}	
	/**
	 * starting_date defaults to '15', the same default onUpgrade uses when adding the column to
	 * older databases.
	 */
	private void createLocalPerson(SQLiteDatabase db) {
		try{
			String sql = "CREATE TABLE IF NOT EXISTS " + T_LocalPerson + " ("
					+ C_FIELD_ID + "  integer primary key autoincrement,"
					+ C_LocalPerson_phone + "  VARCHAR  , " 
					+ C_LocalPerson_name + "  VARCHAR , "
					+ C_LocalPerson_starting_date + " varchar  DEFAULT '15'"
					+ ")";
	 
			db.execSQL(sql);
		}catch (Exception ex){
			Log.e(TAG, " createLogs createLocalPerson error " + ex.toString());
		}
	}	
	/**
	 * locator_id is declared LONG, which SQLite gives integer affinity, so quoted ids in the where
	 * clauses still compare as numbers.
	 */
	private void createLogs(SQLiteDatabase db) {
		try {
			String sql = "CREATE TABLE IF NOT EXISTS " + T_Logs + " ("
					+ C_FIELD_ID + "  integer primary key autoincrement,"

					+ C_T_Logs_locator_id + "  LONG  , "
					+ C_T_Logs_sender_phone + " VARCHAR , " // senderPhone

					+ C_T_Logs_receiver_phone + " VARCHAR , "
					+ C_T_Logs_date + " VARCHAR , "
					+ C_T_Logs_month + " VARCHAR , "
					+ C_T_Logs_year + " VARCHAR , "
					+ C_T_Logs_sms_time_millis + " long  DEFAULT 0 , "
					+ C_T_Logs_createtime + " timeStamp DEFAULT current_timestamp"
					+ ") ";
			db.execSQL(sql);
		} catch (Exception ex) {
			Log.e(TAG, " createLogs DB error " + ex.toString());
		}
	}
	/**
	 * endTime has no default, so a new session row holds NULL there until updateSecurityEndTime
	 * writes it.
	 */
	private void createSecurityLogs(SQLiteDatabase db) {
		try {
			String sql = "CREATE TABLE IF NOT EXISTS " + T_SecurityLogs + " ("
					+ C_FIELD_ID + "  integer primary key autoincrement,"

					+ C_SecurityLogs_locator_id + "  LONG  , "
					+ C_SecurityLogs_sender_phone + " VARCHAR , " // senderPhone

					+ C_SecurityLogs_receiver_phone + " VARCHAR , "
					+ C_SecurityLogs_batch + " VARCHAR , "
					+ C_SecurityLogs_starttime + " VARCHAR , "
					+ C_SecurityLogs_endTime + " VARCHAR , "

					+ C_SecurityLogs_date + " VARCHAR , "
					+ C_SecurityLogs_month + " VARCHAR , "
					+ C_SecurityLogs_year + " VARCHAR , "
					+ C_SecurityLogs_sms_time_millis + " long DEFAULT 0 , "
					+ C_SecurityLogs_createtime + " timeStamp DEFAULT current_timestamp"
					+ ") ";
			db.execSQL(sql);
		} catch (Exception ex) {
			Log.e(TAG, " createSMSLogs DB error " + ex.toString());
		}
	}
	/**
	 * All location and report fields are text; sms_time_millis has no default and is NULL unless
	 * the insert supplies it.
	 */
	private void createSMSLogs(SQLiteDatabase db) {
		try {
			String sql = "CREATE TABLE IF NOT EXISTS " + T_SMSLogs + " ("
					+ C_FIELD_ID + "  integer primary key autoincrement,"

					+ C_SMSLogs_locator_id + "  LONG  , "
					+ C_SMSLogs_report_type + " VARCHAR , "

					+ C_SMSLogs_sender_phone + " VARCHAR , "
					+ C_SMSLogs_receiver_phone + " VARCHAR , "
					+ C_SMSLogs_batch + " VARCHAR , "

					+ C_SMSLogs_location_type + " VARCHAR , "
					+ C_SMSLogs_parsed + " integer  DEFAULT 0 ,"
					+ C_SMSLogs_lat + " VARCHAR , "
					+ C_SMSLogs_lng + " VARCHAR , "
					+ C_SMSLogs_cellid + " VARCHAR , "
					+ C_SMSLogs_mcc + " VARCHAR , "
					+ C_SMSLogs_mnc + " VARCHAR , "
					+ C_SMSLogs_lac + " VARCHAR , "
					+ C_SMSLogs_accuracy + " VARCHAR , "
					+ C_SMSLogs_address + " VARCHAR , "
					+ C_SMSLogs_battery + " VARCHAR , "
					+ C_SMSLogs_gsensor + " VARCHAR , "
					+ C_SMSLogs_track_interval + " VARCHAR , "
					+ C_SMSLogs_obtained + " VARCHAR , " // 0 for not obtained, 1 for obtained
					+ C_SMSLogs_date + " VARCHAR , "
					+ C_SMSLogs_month + " VARCHAR , "
					+ C_SMSLogs_year + " VARCHAR , "
					+ C_SMSLogs_admin_type + " VARCHAR , "
					+ C_SMSLogs_db_type + " VARCHAR , "
					+ C_SMSLogs_orginalSMSContent + " VARCHAR , " 
					+ C_SMSLogs_message_id + " VARCHAR , "
					+ C_SMSLogs_sms_time + "  timeStamp  ,  " 
					+ C_SMSLogs_sms_time_millis + "  long  ," 
					+ C_SMSLogs_createtime + " timeStamp DEFAULT current_timestamp"
					+ ") ";
			db.execSQL(sql);
		} catch (Exception ex) {
			Log.e(TAG, " createSMSLogs DB error " + ex.toString());
		}
	}
	/**
	 * Does not check for an existing row; a second call leaves two rows, getLocalPerson returns
	 * the first and the update methods rewrite both. starting_date takes its '15' default.
	 */
	public synchronized void insertLocalPerson(LocalPersonModel lpm){
		try{
			ContentValues cv = new ContentValues();
			cv.put(C_LocalPerson_phone, lpm.getC_LocalPerson_phone());
			cv.put(C_LocalPerson_name, lpm.getC_LocalPerson_name());
			db.insert(T_LocalPerson, null, cv);
		}catch(Exception ex){
			Log.e(TAG, "insertLocalPerson error " + ex.toString());
		}
	}
	/**
	 * Copies every tracker field from the model and stamps createtime with sdf; the insert result
	 * is discarded, so callers cannot learn the new _id or whether it failed.
	 */
	public synchronized void insertTracker(TrackerModel tm){
		try{
			ContentValues cv = new ContentValues();
			cv.put(C_Tracker_admin, tm.getC_Tracker_admin());
			cv.put(C_Tracker_control_type, tm.getC_Tracker_control_type());
			cv.put(C_Tracker_createtime, sdf.format(Calendar.getInstance().getTime()));       
			cv.put(C_Tracker_deleted, tm.getC_Tracker_deleted());
			cv.put(C_Tracker_name, tm.getC_Tracker_name());
			cv.put(C_Tracker_locator_id, tm.getC_Tracker_locator_id());
			cv.put(C_Tracker_locator_phone, tm.getC_Tracker_locator_phone());
			cv.put(C_Tracker_phone, tm.getC_Tracker_phone()); 
			cv.put(C_Tracker_sequence, tm.getC_Tracker_sequence());
			cv.put(C_Tracker_status, tm.getC_Tracker_status()); 
			cv.put(C_Tracker_alarm_notify, tm.getC_Tracker_alarm_notify()); 
			cv.put(C_Tracker_device_type, tm.getC_Tracker_device_type()); 
			db.insert(T_Tracker, null, cv);
		}catch(Exception ex){
			Log.e(TAG, "insertTracker error " + ex.toString());
		}
	}
	
	/**
	 * Each string is run as raw SQL inside one transaction. The database is closed and reopened afterwards.
	 */
	public synchronized void insertLocaleZips(ArrayList<String> sql){  
		 // getWritableDatabase returns the helper's cached open database, so localDB is normally
		 // the same handle as the db field.
		 SQLiteDatabase localDB = this.getWritableDatabase();
		 try{
			if(debug)Log.d(TAG , " insertBatchFile sqlSize "+sql.size());
			// Everything runs inside one transaction; if any statement throws,
			// setTransactionSuccessful is skipped and endTransaction rolls back every statement
			// already run.
			localDB.beginTransaction();
			for(int i=0;i<sql.size();i++){
				String oneScript = sql.get(i);
				if(debug)Log.d(TAG , " insertBatchFile oneScript "+oneScript);
				localDB.execSQL(oneScript);
			}
			localDB.setTransactionSuccessful();
		}catch(Exception ex){
			Log.e(TAG , " insertLocaleZips error " + ex.toString());
		}finally {
			localDB.endTransaction();
		    localDB.close();
		    // The close above also closes the shared handle, so db is reopened here or later calls
		    // through it would fail.
		    db = this.getWritableDatabase();
		}
	}	
	
	/**
	 * Temporary SMS queue; its time millis column is declared VARCHAR, unlike the long columns of
	 * the log tables.
	 */
	private void createTMPLogsDB(SQLiteDatabase db) {
		try {
			String sql = "CREATE TABLE IF NOT EXISTS " + T_TMP_SMSLogs + " ("
					+ C_FIELD_ID + "  integer primary key autoincrement,"

					+ C_TMP_SMSLogs_sms_time_millis + "  VARCHAR , "
					+ C_TMP_SMSLogs_data + "  VARCHAR , " 
					+ C_TMP_SMSLogs_from_address + "  VARCHAR , " 
					+ C_TMP_SMSLogs_alert_type + "  INTEGER , " 
					+ C_TMP_SMSLogs_smsLog_ID + "  LONG , " 
					+ C_TMP_SMSLogs_locatorId+ "  LONG , " 
					+ C_TMP_SMSLogs_createtime + " timeStamp DEFAULT current_timestamp"
					+ ") ";
			db.execSQL(sql);
		} catch (Exception ex) {
			Log.e(TAG, " createTMPLogsDB DB error " + ex.toString());
		}
	}
	
	/**
	 * locator_id is VARCHAR here, so tracker lookups compare it against quoted id text; alarm
	 * notify defaults to '1' and device type to ''.
	 */
	private void createTrackers(SQLiteDatabase db) {
		try{
			String sql = "CREATE TABLE IF NOT EXISTS " + T_Tracker + " ("
					+ C_FIELD_ID + "  integer primary key autoincrement,"
					+ C_Tracker_name + " VARCHAR, "
					+ C_Tracker_locator_id + " VARCHAR, "
					+ C_Tracker_phone + " VARCHAR, "
					+ C_Tracker_admin + " VARCHAR, "
					+ C_Tracker_control_type + " VARCHAR, "
					+ C_Tracker_sequence + " VARCHAR, "
					+ C_Tracker_status + " VARCHAR, " // 1 normal,
					+ C_Tracker_deleted + " VARCHAR, "
					+ C_Tracker_alarm_notify + " VARCHAR DEFAULT '1' , "
					+ C_Tracker_device_type + " VARCHAR DEFAULT '' , "
					+ C_Tracker_locator_phone + " VARCHAR ,"
					+ C_Tracker_createtime + " timeStamp DEFAULT current_timestamp"
					+ ") ";
			db.execSQL(sql);
		}catch(Exception ex){
			Log.e(TAG, " createTrackers DB error " + ex.toString());
		}
	}
	
	/**
	 * Defaults here decide how a locator from insertLocator starts out, such as security_mode '4',
	 * quick_location '3', auth_status '0' and version '01'.
	 */
	private void createLocators(SQLiteDatabase db) {
		try{
			String sql = "CREATE TABLE IF NOT EXISTS " + T_Locator + " ("
					+ C_FIELD_ID + "  integer primary key autoincrement, "
					+ C_Locator_accept_alarm + " varchar DEFAULT '1' , "
					+ C_Locator_name + "  VARCHAR , "
					+ C_Locator_alarm_status + " varchar  DEFAULT '0' , "
					+ C_Locator_phone + "  VARCHAR , "
					+ C_Locator_sequence + "  VARCHAR , "
					+ C_Locator_security_mode + "  VARCHAR DEFAULT '4' , "
					+ C_Locator_status + "  VARCHAR , "
					+ C_Locator_deleted + "  VARCHAR , "
					+ C_Locator_last_smslog_id + " LONG, "  
					+ C_Locator_gsensor + "  VARCHAR  DEFAULT '1', "
					+ C_Locator_move_distance+ "  VARCHAR  DEFAULT '2', "
					+ C_Locator_quick_location + " VARCHAR DEFAULT '3', "
					+ C_Locator_warning_detection + " VARCHAR DEFAULT '1', "
					+ C_Locator_auth_status + " VARCHAR DEFAULT '0' ,"
					+ C_Locator_alarm_interval + "  VARCHAR  DEFAULT '0' , "
					+ C_Locator_shake_flag + " VARCHAR DEFAULT '1' , "
					+ C_Locator_confirm_flag + "  VARCHAR  DEFAULT '1', "
					+ C_Locator_photo_path + "  VARCHAR  DEFAULT '', "
					+ C_Locator_alarm_reaction_time + "  VARCHAR  DEFAULT '0', "
					+ C_Locator_refreshing_request + "  VARCHAR  DEFAULT '0', "
					+ C_Locator_starting_date + " VARCHAR DEFAULT '15' , "
					+ C_Locator_powerOOO + " varchar  DEFAULT '1' , "
					+ C_Locator_locator_version + " VARCHAR DEFAULT '01', "
					+ C_Locator_createtime + " timeStamp DEFAULT current_timestamp"
					+ ") ";
			db.execSQL(sql);
		}catch(Exception ex){
			Log.e(TAG, " createLocators DB error " + ex.toString());
		}
	}

	/**
	 * Called by the framework only when the database file does not yet exist.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		this.createALL(db);
	}
 
	/**
	 * Whatever the old version, runs the same single ALTER TABLE; if the column already exists
	 * SQLite raises an error, which is logged, and no other table is changed.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase oneDB, int oldVersion, int newVersion) {	
		Log.d(TAG, ""+oldVersion);
		Log.d(TAG, ""+newVersion);
		try{
			final String DATABASE_UPGRADE = "alter table " + T_LocalPerson +   
			  " ADD COLUMN  "+C_LocalPerson_starting_date+" varchar  DEFAULT '15' "; 
			oneDB.execSQL(DATABASE_UPGRADE);
			Log.d("upgrade", "Successful");
		}catch(Exception ex){
			Log.e(TAG, "onUpgrade error "+ex.toString());
		}
	}
	/**
	 * Only checks for null and a non-zero row count; it neither moves nor closes the cursor.
	 */
	public synchronized boolean isCursorValid(Cursor subCur) {
		boolean valid = false;
		if (subCur != null && (subCur.getCount() > 0)) {
			valid = true;
		}
		return valid;
	}	
	
	/**
	 * Closes the helper first, then the last cursor kept in the shared field, then the db handle
	 * if it is still open.
	 */
	@Override
	public synchronized void close() {
		super.close();
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		if (db != null && db.isOpen()) {
			db.close();
		}
	}
}
