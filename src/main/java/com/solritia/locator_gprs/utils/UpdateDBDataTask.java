/*
 * Runs database upkeep in the background and takes a Context as the first argument. It backfills
 * millisecond timestamps in SMSLogs and LOGS from their text time columns, reparses SMS log rows
 * that are unparsed or lack an address or latitude, and broadcasts three refresh intents. It then
 * drains the T_TMP_SMSLogs queue: it requests an address and position lookup for each row and
 * deletes the handled rows. SMS_PROCESSING_STATUS is reset to false once draining ends, whether or
 * not it failed.
 */
package com.solritia.locator_gprs.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.main.LocatorMultipleInfo;
import com.solritia.locator_gprs.main.LocatorSingleInfo;
import com.solritia.locator_gprs.main.MultipleMap;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.models.SMSLogsModel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class UpdateDBDataTask extends AsyncTask{	
	private String TAG = "UpdateDBDataTask";
	private boolean debug = true;
	private Context mContext;
	private SharedPreferences sharePref;
	private String tmpAddr = "";
	private long smsLogDbId = -1;
	private int displayType = -1;
	private SMSLogsModel oneEM;
	LocatorModel oneLM = null;
	
	/**
	 * allParams[0] must be a Context. It is kept in a field because updateDB and checkingTmpDBData
	 * both read it, along with the preferences derived from it.
	 */
	protected Object doInBackground(Object... allParams) {
		Log.d(TAG, " start : ");
	    mContext = (Context) allParams[0];
	    sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);
		updateDB();
		return null;
	}
	
	private void updateDB(){
		
		// sms_time and createtime must match this pattern in the local time zone. A ParseException
		// aborts the later passes, but checkingTmpDBData still runs.
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");		
		DBMgr myDb = new DBMgr(mContext);
		String tmpTime = "";
		long id = -1;
		Cursor updCursor = null;
		try {

			Log.d(TAG, " T_Logs : ");
			// Rows with a zero or empty sms_time_millis get the value computed from the sms_time
			// text. One unparsable row throws and skips that row, the rest of the pass and both
			// later passes.
			updCursor = myDb.selectWhere("SMSLogs", "sms_time_millis = 0 OR sms_time_millis = ''");
			if (updCursor != null && updCursor.getCount() > 0) {
				long myMillis = -1;
				updCursor.moveToFirst();
				do {
					id = updCursor.getLong(updCursor.getColumnIndex("_id"));
					tmpTime = updCursor.getString(updCursor.getColumnIndex("sms_time"));
					Log.d(TAG, "id : " + id + "....tmpTime " + tmpTime);
					Date today = df.parse(tmpTime);
					myMillis = today.getTime();
					Log.d(TAG,"myMillis :" + myMillis );
					myDb.updateSMSLogsSMSTime(id, myMillis);
				} while (updCursor.moveToNext());
			}
			
			// Each pass closes its cursor before updCursor is reused, so only the last cursor is
			// left for the finally block.
			if (updCursor != null) {
				updCursor.close();
				updCursor = null;
			}

			Log.d(TAG, " T_Logs : ");
			// Same backfill for LOGS, whose millisecond column is sms_tim_millis and whose source
			// text is createtime.
			updCursor = myDb.selectWhere("LOGS", "sms_tim_millis = 0 OR sms_tim_millis = '' ");
			if (updCursor != null && updCursor.getCount() > 0) {
				long myMillis = -1;
				updCursor.moveToFirst();
				do {
					id = updCursor.getLong(updCursor.getColumnIndex("_id"));
					tmpTime = updCursor.getString(updCursor.getColumnIndex("createtime"));
					Log.d(TAG, "id : " + id + "....tmpTime " + tmpTime);
					Date today = df.parse(tmpTime);
					myMillis = today.getTime();
					Log.d(TAG,"myMillis :" + myMillis );
					myDb.updateLogsSMSTime(id, myMillis);
				} while (updCursor.moveToNext());
			}
			
			if (updCursor != null) {
				updCursor.close();
				updCursor = null;
			}
			Log.d(TAG, " T_SMSLogs : ");
			// Selects SMS logs that still need work: not yet parsed, or with an empty address or
			// latitude.
			updCursor = myDb.selectWhere("SMSLogs", "parsed = '0' or address =''  or  lat = '' ");
			
			Log.d(TAG, " T_SMSLogs start : updCursor "+updCursor);
			Log.d(TAG, " T_SMSLogs start : updCursor " + updCursor.getCount());
			if (updCursor != null && updCursor.getCount() > 0) {
				                Log.d(TAG, " T_SMSLogs start : updCursor.getCount() " + updCursor.getCount());

				updCursor.moveToFirst();
				 SMSLogsModel tmpModel = null;
		            LocatorUtils lu = new LocatorUtils(mContext);					
				do {
					tmpModel = new SMSLogsModel(updCursor,mContext);
					Log.d(TAG, " T_SMSLogs start :tmpModel "+tmpModel);
		            if (null != tmpModel) {
		            	lu.parseOneSMSModel(tmpModel);
		            	
		            }
				} while (updCursor.moveToNext());
	            // The broadcasts go out once, after the loop, and carry only the last row's
	            // locator id. Long.parseLong throws if that id is not numeric, and the catch below
	            // handles it.
	            if (null != tmpModel) {
	            	Intent i = new Intent( LocatorSingleInfo.LOCATOR_STATUS_EVENT);
	            	i.putExtra(mContext.getString(R.string.add_single_locator_id), Long.parseLong(tmpModel.getLocator_id()));
					mContext.sendBroadcast(i);
	            	Intent mi = new Intent(LocatorMultipleInfo.LOCATOR_REFRESH_EVENT);
	            	mi.putExtra(mContext.getString(R.string.add_single_locator_id), Long.parseLong(tmpModel.getLocator_id()));
					mContext.sendBroadcast(mi);
	            	Intent mmi = new Intent(MultipleMap.LOCATOR_REFRESH_EVENT);
	            	mmi.putExtra(mContext.getString(R.string.add_single_locator_id), Long.parseLong(tmpModel.getLocator_id()));
					mContext.sendBroadcast(mmi);
	            }						
			}
			
		} catch (Exception ex) {
			Log.e(TAG, " update DB " + ex.toString());
		} finally {
			if (updCursor != null) {
				updCursor.close();
				updCursor = null;
			}
			// The database is closed before checkingTmpDBData, which opens its own DBMgr. That
			// call sits after the try block, so it runs even when a pass above failed.
			myDb.close();
		}
		checkingTmpDBData();
	}	
	
	private void checkingTmpDBData(){
		if (debug)
			Log.d(TAG, "checkingTmpDBData start ");
		DBMgr tmpDb = null;
		Cursor tmpCursor = null;
		ArrayList<Long> allDeleteTmpDB = new ArrayList<Long>();
		try {
			tmpDb = new DBMgr(mContext);
			tmpCursor = tmpDb.selectWhere("T_TMP_SMSLogs",
					"", "C_TMP_SMSLogs_createtime");
			if (debug)
				Log.d(TAG, "tmpCursor " + tmpCursor);
			long tmpDBId = -1;
			long smsLogDbId = -1;
			int displayType = -1;
			LocatorModel oneLM = null;
			SMSLogsModel oneEM = null;
			if (tmpCursor != null) {
				if (tmpCursor.getCount() > 0) {
					tmpCursor.moveToFirst();
					do {
						tmpDBId = tmpCursor.getLong(tmpCursor
								.getColumnIndex("_id"));
						long locatorId = tmpCursor.getLong(tmpCursor
								.getColumnIndex("C_TMP_SMSLogs_locatorId"));
						smsLogDbId = tmpCursor
								.getLong(tmpCursor
										.getColumnIndex("C_TMP_SMSLogs_smsLog_ID"));
						displayType = tmpCursor
								.getInt(tmpCursor
										.getColumnIndex("C_TMP_SMSLogs_alert_type"));
						// Each queued row names a locator, an SMS log id and an alert type. The
						// models loaded for them go to accquireAddressLatLng together with the
						// same id and type.
						oneLM = tmpDb.getLocatorModel(locatorId);
						oneEM = tmpDb.getlocatorLastSMSLogModelBySMSLogId(smsLogDbId,mContext);
						LocationRelatedTask.accquireAddressLatLng(mContext, oneEM,oneLM,
								smsLogDbId,displayType);
						// Ids are only collected here and deleted after the loop. Any exception
						// before the deletion loop leaves every queued row in the table for a
						// later run.
						allDeleteTmpDB.add(tmpDBId);

					} while (tmpCursor.moveToNext());
				}

			}

			for (int i = 0; i < allDeleteTmpDB.size(); i++) {
				tmpDb.deleteOneTmp(allDeleteTmpDB.get(i).longValue());
			}
		} catch (Exception ex) {
			Log.e(TAG, "checkingTmpDBData error " + ex.toString());
			sharePref.edit().putBoolean("SMS_PROCESSING_STATUS", false).commit();
		} finally {
            if (tmpCursor != null) {
            	tmpCursor.close();
            }
            if (tmpDb != null) {
            	tmpDb.close();
            }
            // Runs on success and failure alike, so SMS_PROCESSING_STATUS is false whenever this
            // method returns.
            sharePref.edit().putBoolean("SMS_PROCESSING_STATUS", false).commit();
		}
	}

}
