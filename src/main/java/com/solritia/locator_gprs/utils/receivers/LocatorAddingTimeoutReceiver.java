/*
 * Follows up on a request to add a locator that has not yet been answered, in two passes driven by
 * alarms. On the first pass (greaterThanAMinute false) with auth status 0, it schedules a one-shot
 * wake-up alarm back to this receiver a minute later with greaterThanAMinute true, and opens
 * DummyAddingLocatorActivity. On the second pass, if the status is still 0, it clears a pending
 * refresh request, saves the locator, broadcasts LocatorSingleInfo.LOCATOR_ADD_EVENT and opens the
 * activity again, flagged as past a minute. The fields carry values read in onReceive to both
 * helpers, so onReceive must set them first.
 */
package com.solritia.locator_gprs.utils.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.main.LocatorSingleInfo;
import com.solritia.locator_gprs.utils.DummyAddingLocatorActivity;
import com.solritia.locator_gprs.utils.models.LocatorModel;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LocatorAddingTimeoutReceiver extends BroadcastReceiver { 
	private Context mContext = null;
	/**
	 * Gates every log call; when false, the error logging in onReceive is skipped too.
	 */
	private boolean debug = true;
	private String TAG = "LocatorAddingTimeoutReceiver";
	/**
	 * Holds -1 only until the first broadcast; Bundle.getLong returns 0 for a missing key.
	 */
	private long locatorId = -1;
	private long myTimeId = -1;
	private LocatorModel oneLM = null;
	private boolean greaterThanAMinute = false;
	@Override 
	public void onReceive(  Context context, Intent myIntent) { 
		if(debug)Log.d(TAG, " LocatorAddingTimeoutReceiver received ");
		// Opened before the try so the finally block closes it on every path, including when no
		// extras arrive.
		DBMgr myDb = new DBMgr(context);
	    try{ 
	    	if(debug)Log.d(TAG, " LocatorAddingTimeoutReceiver start ");
	    	mContext = context; 
	    	Bundle myExtraData = myIntent.getExtras();	 
	    	if(debug)Log.d(TAG, " LocatorAddingTimeoutReceiver start "+myExtraData );
	    	if(myExtraData != null){
	    		if(debug)Log.d(TAG, " LocatorAddingTimeoutReceiver myExtraData "+myExtraData );
	    		locatorId = myExtraData.getLong("oneLocatorId");
	    		myTimeId = myExtraData.getLong("myTimeId"); 
	    		// A missing key reads as false, so an alarm without it is treated as the first
	    		// pass.
	    		greaterThanAMinute = myExtraData.getBoolean("greaterThanAMinute"); 
	    		oneLM = myDb.getLocatorModel(locatorId);
	    		if(debug)Log.d(TAG, " LocatorAddingTimeoutReceiver locatorId "+locatorId );
	    		if(debug)Log.d(TAG, " LocatorAddingTimeoutReceiver myTimeId "+myTimeId );
	    		// When no model comes back, nothing is scheduled or shown.
	    		if(oneLM != null){
		    		if(debug)Log.d(TAG, " LocatorAddingTimeoutReceiver oneLM "+oneLM );
		    		if(debug)Log.d(TAG, " LocatorAddingTimeoutReceiver oneLM.getName() "+oneLM.getName() );
		    		if(debug)Log.d(TAG, " LocatorAddingTimeoutReceiver oneLM.getPhone() "+oneLM.getPhone() );
		    		if(greaterThanAMinute){
			    		// 0: the locator has not replied to the adding request yet
			    		if( oneLM.getAuth_statusInt() == 0){
			    			if(oneLM != null){
			    				if( oneLM.getRefreshRequest().equals("1") ){
				    				oneLM.setRefreshRequest("0"); 
				    			}
			    				// Saved before the broadcast below, so listeners that reload the
			    				// locator see the cleared refresh request.
			    				myDb.updateLocator(oneLM);
			    			}
			    			updateDBStatus(oneLM);
			    			setTimeout(oneLM.getName(),oneLM.getPhone(),greaterThanAMinute);
			    		}
		    		}else{
		    			if( oneLM.getAuth_statusInt() == 0  ){
		    				// still unanswered: check again in one minute
		    				Calendar tmpCal  =  Calendar.getInstance();
		    		    	// Example: a broadcast handled at 10:00:00 yields a trigger time of
		    		    	// 10:01:00, stored in myTimeId as epoch milliseconds.
		    		    	tmpCal.add(Calendar.MINUTE, 1);
		    		    	myTimeId = tmpCal.getTimeInMillis();
		    		    	Intent intent = new Intent(mContext, LocatorAddingTimeoutReceiver.class );
		    				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY); 
		    				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		    				Bundle subBund = new Bundle();
		    				subBund.putLong("myTimeId", myTimeId);
		    				subBund.putLong("oneLocatorId", locatorId);
		    				// Marks the next pass as the final one, so it takes the
		    				// greaterThanAMinute branch and does not reschedule.
		    				subBund.putBoolean("greaterThanAMinute", true);
		    				intent.putExtras(subBund);
		    			    // The request code is the locator id. Extras do not count toward
		    			    // PendingIntent identity, so only this code separates pending alarms
		    			    // for this receiver.
		    			    PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, (int) locatorId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		    				 
		    			    AlarmManager alarmManager = (AlarmManager) mContext
		    			            .getSystemService(Context.ALARM_SERVICE);  
		    			    if(debug)Log.d(TAG, " settingTimeOut  = "+new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(tmpCal.getTime()));
		    			    // RTC_WAKEUP uses wall-clock time and wakes the device if it is
		    			    // asleep.
		    			    alarmManager.set(AlarmManager.RTC_WAKEUP, myTimeId, pendingIntent);
		    			    // Still false here, so the activity is told this is the first-minute
		    			    // alert.
		    			    setTimeout(oneLM.getName(),oneLM.getPhone(),greaterThanAMinute);
			    		}
		    		}
	    		}
	    	}
	    	 
	    }catch (Exception e) {
	    	if(debug)Log.e(TAG, "error in "+TAG+" "+e.toString());
		} finally{ 
			myDb.close();
	    }
    }
	/**
	 * Launches the alert activity from the receiver's context, which is why NEW_TASK is added. The
	 * locator id is read from the locatorId field and stored under the key from the
	 * report_location_locator_id string resource.
	 */
	private void setTimeout(String locatorName,String locatorPhone,boolean greaterThanAMinute) {
		if(debug)Log.d(TAG, " LocatorAddingTimeoutReceiver setTimeout locatorName "+locatorName );
		if(debug)Log.d(TAG, " LocatorAddingTimeoutReceiver setTimeout locatorPhone "+locatorPhone );
		if(debug)Log.d(TAG, " LocatorAddingTimeoutReceiver setTimeout greaterThanAMinute "+greaterThanAMinute );
		Intent alertAct = new Intent(mContext, DummyAddingLocatorActivity.class);
		alertAct.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY); 
		alertAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		alertAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Bundle subBund = new Bundle();
		subBund.putLong(mContext.getString(R.string.report_location_locator_id),locatorId); 
		subBund.putString("alertLocatorPhone",locatorPhone); 
		subBund.putString("alertLocatorName",locatorName); 
		subBund.putBoolean("greaterThanAMinute",greaterThanAMinute);  
	    alertAct.putExtras(subBund);
	    mContext.startActivity(alertAct);
	}
	 
	/**
	 * Only broadcasts the change with the locator's id; the database write happens in onReceive
	 * before this call, and any failure here is logged and dropped.
	 */
	private void updateDBStatus(LocatorModel oneLM) { 
		 try{
			Intent i = new Intent(LocatorSingleInfo.LOCATOR_ADD_EVENT); 
		 	i.putExtra(mContext.getString(R.string.add_single_locator_id), oneLM.get_id());   
			mContext.sendBroadcast(i); 
		  }catch (Exception e) {
	    	Log.e(TAG , "error in  updateDBStatus "+e.toString());
		  } 
	}  
}
