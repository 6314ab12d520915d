/*
 * Handles an expired wait for a locator's reply, in one of two modes chosen by the callResetDialog
 * extra. When that extra is set and the callResetDialog preference is also true, it only opens
 * DummyActivity with reset-dialog extras for the named locator. Otherwise it acts only when the
 * intent's myTimeId equals the one saved in default preferences. It then resets the locator's
 * pending refresh and in-progress status, and when anything changed it saves the model, notifies
 * four screens by broadcast and opens DummyActivity for that locator.
 */
package com.solritia.locator_gprs.utils.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.main.LocatorMultipleInfo;
import com.solritia.locator_gprs.main.LocatorSingleInfo;
import com.solritia.locator_gprs.main.MultipleMap;
import com.solritia.locator_gprs.main.SingleBigMap;
import com.solritia.locator_gprs.utils.DummyActivity;
import com.solritia.locator_gprs.utils.models.LocatorModel;

public class LocatorTimeOutReceiver extends BroadcastReceiver { 
	private Context mContext = null;
	private String TAG = "LocatorTimeOutReceiver";
	private long locatorId = -1;
	private long myTimeId = -1;
	private LocatorModel oneLM = null;
	private SharedPreferences sharePref;
	@Override 
	public void onReceive(  Context context, Intent myIntent) { 
		// Created before the try so the finally block closes it whether or not a locator is
		// loaded.
		DBMgr myDb = new DBMgr(context);
	    try{ 
	    	mContext = context; 
	    	sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);
	    	boolean notifyUser = false;
	    	Bundle myExtraData = myIntent.getExtras();	 
	    	boolean callResetDialog = false;
	    	String myLocatorName = "";
	    	if(myExtraData != null){
	    		Log.d(TAG, " LocatorTimeOutReceiver myExtraData "+myExtraData );
	    		locatorId = myExtraData.getLong("oneLocatorId");
	    		myTimeId = myExtraData.getLong("myTimeId"); 
	    		// Any exception while reading these optional extras is swallowed, keeping whatever
	    		// values were set before it.
	    		try{
		    	    Log.d(TAG, " LocatorTimeOutReceiver callResetDialog "+callResetDialog );
		    	    callResetDialog = myExtraData.getBoolean("callResetDialog");
		    	    myLocatorName = myExtraData.getString("callResetDialogLocatorName");
	 	    	    Log.d(TAG, " LocatorTimeOutReceiver callResetDialog "+myLocatorName );
	 	    	    // Example: an absent name reads as null and becomes "Locator".
	 	    	    if(myLocatorName == null || "".equals(myLocatorName)  ){
	 	    	    	myLocatorName = "Locator"; 
	 	    	    }
		    	}catch(Exception e){
		    		
		    	}
		    	if(callResetDialog){
		    		boolean displayRemoval = sharePref.getBoolean("callResetDialog", false);
		    		Log.d(TAG, " LocatorTimeOutReceiver displayRemoval "+displayRemoval );
		    		if(displayRemoval){
		    			setRemovalTimeOut(myLocatorName);
		    		}
		    	}else{
		    		// Defaults to 0 when never saved; an intent without myTimeId also reads as 0,
		    		// so the two then match.
		    		long defaultId = sharePref.getLong("myTimeId", 0);
	     		     // only the most recently scheduled timeout is handled
	     		     if(defaultId == myTimeId){ 
			    		Log.d(TAG, " LocatorTimeOutReceiver locatorId "+locatorId );
		    			oneLM = myDb.getLocatorModel(locatorId);
			    		Log.d(TAG, " LocatorTimeOutReceiver oneLM "+oneLM );
			    		Log.d(TAG, " LocatorTimeOutReceiver getName "+oneLM.getName() );
			    		if(oneLM != null){
			    			Log.d(TAG, " LocatorTimeOutReceiver oneLM.getRefreshRequest() "+oneLM.getRefreshRequest() );
			    			Log.d(TAG, " LocatorTimeOutReceiver oneLM.getStatusInt() "+oneLM.getStatusInt() );
			    			Log.d(TAG, " LocatorTimeOutReceiver oneLM.getStatusInt() "+oneLM.getStatusInt() );
			    			if( oneLM.getRefreshRequest().equals("1") ){
			    				oneLM.setRefreshRequest("0"); 
			    				notifyUser  = true;
			    			}
			    			// Status 2 drops to 1 and status 3 drops to 0. Because the check for 3
			    			// runs afterwards and fails on 1, a status of 2 ends at 1, not 0.
			    			if( oneLM.getStatusInt() == 2){
			    				oneLM.setStatus(1);
			    				notifyUser  = true;
			    			} 
			    			if( oneLM.getStatusInt() == 3){
			    				oneLM.setStatus(0);
			    				notifyUser  = true;
			    			}  
			    			// These two fields change on every handled timeout but reach the
			    			// database only when one of the changes above has set notifyUser.
			    			oneLM.setAcceptAlarm("1");
			    			oneLM.setAlarm_status("0"); 
			    			 
			    			if(notifyUser){
			    				updateDBStatus(oneLM);
			    			}
			    			
			    		}
	    		 }
		    	}
	    	}
	    	 
	    }catch (Exception e) {
	    	Log.e(TAG, "error in "+TAG+" "+e.toString());
		} finally{
			myDb.close();
	    }
    }
	/**
	 * Passes -1 as the locator id together with the reset-dialog flag and name, so DummyActivity
	 * gets no real locator.
	 */
	private void setRemovalTimeOut(String locatorName) {
		Intent alertAct = new Intent(mContext, DummyActivity.class);
		alertAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Bundle subBund = new Bundle();
		subBund.putLong(mContext.getString(R.string.report_location_locator_id),-1); 
		subBund.putBoolean("callResetDialog",true); 
		subBund.putString("callResetDialogLocatorName",locatorName); 
	    alertAct.putExtras(subBund);
	    mContext.startActivity(alertAct);
	}
	 
	private void updateDBStatus(LocatorModel oneLM) {
		DBMgr myDb = new DBMgr(mContext);
		 try{
			// The broadcasts and the activity launch in finally run even when this write fails.
			myDb.updateLocator(oneLM);
		 }catch (Exception e) {
		    	Log.e(TAG , "error in  updateDBStatus "+e.toString());
		  } finally{
			   myDb.close();
				// The same locator id goes to the single-info, multiple-info, multiple-map and
				// single-big-map screens under the add_single_locator_id key.
				Intent i = new Intent(LocatorSingleInfo.LOCATOR_STATUS_EVENT); 
				i.putExtra(mContext.getString(R.string.add_single_locator_id), oneLM.get_id());  
				mContext.sendBroadcast(i); 
				
				Intent mi = new Intent(LocatorMultipleInfo.LOCATOR_REFRESH_EVENT); 
				mi.putExtra(mContext.getString(R.string.add_single_locator_id), oneLM.get_id());  
				mContext.sendBroadcast(mi); 
				
				Intent mmi = new Intent(MultipleMap.LOCATOR_REFRESH_EVENT); 
				mmi.putExtra(mContext.getString(R.string.add_single_locator_id), oneLM.get_id());  
				mContext.sendBroadcast(mmi); 
				
				Intent smmi = new Intent(SingleBigMap.LOCATOR_REFRESH_EVENT); 
				smmi.putExtra(mContext.getString(R.string.add_single_locator_id), oneLM.get_id());  
				mContext.sendBroadcast(smmi); 
				
				// Unlike setRemovalTimeOut, this passes the real locator id and no reset-dialog
				// flag.
				Intent alertAct = new Intent(mContext, DummyActivity.class);
				alertAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				Bundle subBund = new Bundle();
				subBund.putLong(mContext.getString(R.string.report_location_locator_id),oneLM.get_id()); 
			    alertAct.putExtras(subBund); 
				mContext.startActivity(alertAct);
		  } 
	}
	 
}
