/*
 * Each broadcast reaching this receiver starts the ServerAckReceiver service. The start intent
 * carries this receiver's tag under From, and the start is skipped when the service already
 * appears among the running services.
 */
package com.solritia.locator_gprs.utils.receivers;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class LocatorTimerReceiver extends BroadcastReceiver { 
	private Context mContext = null;
	private String TAG = "LocatorTimerReceiver";
	@Override 
	public void onReceive(Context context, Intent intent) { 
		 
	    // Stored because isMyServiceRunning reads the system service through this field, so it
	    // must be set before that call.
	    mContext = context; 
	    try{  
			Log.d(TAG , "set  service");
			Intent mAckService = new Intent();
            Bundle bundle = new Bundle();
            String From = TAG;
            bundle.putString("From", From);	       
            mAckService.putExtras(bundle);
            mAckService.setClass(context, ServerAckReceiver.class);
            if (!isMyServiceRunning()) {
            	Log.d(TAG , "start service");
            	context.startService(mAckService);
            }else{
            	Log.i(TAG, "service is running!!");
            }
    	}catch (Exception e) {
			Log.e(TAG , "error in "+TAG+" "+e.toString()); 
		}  
    }  
	private boolean isMyServiceRunning() {
	        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
	        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	            if (ServerAckReceiver.class.getName().equals(service.service.getClassName())) {
	                return true;
	            }
	        }
	        return false;
	}
}
