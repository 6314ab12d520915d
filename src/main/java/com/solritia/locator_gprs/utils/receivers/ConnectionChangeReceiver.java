/*
 * Reacts to each connectivity broadcast by opening and immediately closing a DBMgr on the given
 * context, then rebroadcasting LocatorSingleInfo.NETWORK_ON_EVENT so other components can respond.
 */
package com.solritia.locator_gprs.utils.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.main.LocatorSingleInfo;

public class ConnectionChangeReceiver extends BroadcastReceiver { 
	private String TAG = "ConnectionChangeReceiver";
	private Context mContext = null;
	@Override 
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG , "ConnectionChangeReceiver onreceive starting ");
		mContext = context;
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo netInfo = conMan.getActiveNetworkInfo(); 
		netInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); 
		
		DBMgr myDb = new DBMgr(context);
		myDb.close(); 
		// Sent on every call, whatever the active or mobile network state looked up above.
		context.sendBroadcast(new Intent(LocatorSingleInfo.NETWORK_ON_EVENT));
	} 
	
}
