package com.solritia.locator_gprs.utils.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.DummyActivityForSmsError;
import com.solritia.locator_gprs.utils.LocatorUtils;
import com.solritia.locator_gprs.utils.models.MessageLogModel;

import java.util.Calendar;

/**
 * Receives the sent and delivered reports of the command SMS (SendCommandUtils,
 * DummyActivityForSmsError). A sent one is counted in LOGS and starts the timeout its
 * "TimeoutType" extra names; a failed one opens DummyActivityForSmsError with the same extras.
 * Delivery reports are only logged.
 */
public class SMSStatusReceiver extends BroadcastReceiver {
	private static String TAG = "SMSStatusReceiver";
	private static boolean debug = true;
	/**
	 * Set by SendCommandUtils just before each send.
	 */
	public static MessageLogModel staticMessageLog;
	/**
	 * How long the locator has to answer an adding request, and any other command.
	 */
	private static final int ADDING_TIMEOUT_MINUTES = 1;
	private static final int COMMAND_TIMEOUT_MINUTES = 3;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (debug) Log.d(TAG, "onReceive " + intent.getAction() + " result " + getResultCode() + " " + extras);
		if (!"SOLRITIA_SMS_SENT".equals(intent.getAction())) {
			return;
		}
		SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(context);
		if (getResultCode() != Activity.RESULT_OK) {
			Log.i(TAG, "sending failed " + getResultCode());
			sharePref.edit().putBoolean("DummyOn", true).commit();
			Intent alertAct = new Intent(context, DummyActivityForSmsError.class);
			alertAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (extras != null) alertAct.putExtras(extras);
			context.startActivity(alertAct);
			return;
		}

		DBMgr myDb = new DBMgr(context);
		try {
			if (staticMessageLog != null) myDb.insertLog(staticMessageLog);
		} catch (Exception e) {
			Log.e(TAG, "insertLog error " + e.toString());
		} finally {
			myDb.close();
		}
		if (extras == null) return;

		long locatorId = extras.getLong("oneLocatorId", -1);
		LocatorUtils lu = new LocatorUtils(context);
		Calendar tmpCal = Calendar.getInstance();
		switch (extras.getInt("TimeoutType", 0)) {
		case 1:
			tmpCal.add(Calendar.MINUTE, ADDING_TIMEOUT_MINUTES);
			lu.settingAddingLocatorTimeOut(locatorId, tmpCal.getTimeInMillis());
			break;
		case 2:
			tmpCal.add(Calendar.MINUTE, COMMAND_TIMEOUT_MINUTES);
			// only the latest refresh timeout acts (LocatorTimeOutReceiver)
			sharePref.edit().putLong("myTimeId", tmpCal.getTimeInMillis()).commit();
			lu.settingTimeOut(locatorId, tmpCal.getTimeInMillis());
			break;
		case 3:
			tmpCal.add(Calendar.MINUTE, COMMAND_TIMEOUT_MINUTES);
			sharePref.edit().putBoolean("callResetDialog", true).commit();
			lu.settingTimeOut(locatorId, true, extras.getString("callResetDialogLocatorName"), tmpCal.getTimeInMillis());
			break;
		}
	}
}
