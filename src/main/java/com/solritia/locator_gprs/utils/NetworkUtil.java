/*
 * Reports whether the device has an active network that is marked available. It returns false when
 * there is no active network or the active one is unavailable, and true otherwise.
 */
package com.solritia.locator_gprs.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkUtil {
	private static final String TAG = "NetworkUtil";

	public static boolean isNetworkValid(Context context) {
		boolean bValid = true;
		ConnectivityManager mConnectivityManager;
		mConnectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo myNetworkInfo = mConnectivityManager
				.getActiveNetworkInfo();
		// Null means no network is active, so the availability check cannot run.
		if (myNetworkInfo == null) {
			bValid = false;
		} else {
			if (!myNetworkInfo.isAvailable()) {
				bValid = false;
			}
			
		}
		
		Log.d(TAG, " "+ bValid );
		return bValid;
	}
}
