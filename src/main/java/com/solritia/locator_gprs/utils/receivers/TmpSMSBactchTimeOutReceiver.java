/*
 * Broadcast receiver that clears the SMS_PROCESSING_STATUS preference flag and starts an
 * UpdateDBDataTask with the receiving context; any exception is only logged.
 */
package com.solritia.locator_gprs.utils.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solritia.locator_gprs.utils.UpdateDBDataTask;

public class TmpSMSBactchTimeOutReceiver extends BroadcastReceiver {

	private String TAG = "TmpSMSBactchTimeOutReceiver";

	@Override
	public void onReceive(Context mContext, Intent intent) {
		try {
			SharedPreferences sharePref = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			// commit writes synchronously, so the flag is cleared before the task starts.
			sharePref.edit().putBoolean("SMS_PROCESSING_STATUS", false)
					.commit();
			UpdateDBDataTask udt = new UpdateDBDataTask();
			udt.execute(mContext);
		} catch (Exception e) {
			Log.e(TAG, "error  " + e.toString());
		}

	}

}
