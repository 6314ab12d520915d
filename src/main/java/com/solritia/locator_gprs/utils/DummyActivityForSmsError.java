/*
 * Shows a non-cancelable SMS error dialog for one locator, driven by intent extras and gated by
 * the "DummyOn" boolean in default shared preferences. onCreate stores the extras, TimeoutType and
 * locator id in fields, then showDialog offers two paths: resend the stored SMS, or cancel, which
 * rolls the locator record back through resetStatus and, when something changed, updateDBStatus.
 * Both paths set "DummyOn" to false and finish, so a later launch closes at once until the flag is
 * set again. The extras Bundle is kept in myExtraData because both dialog listeners read it after
 * onCreate returns.
 */
package com.solritia.locator_gprs.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.main.LocatorMultipleInfo;
import com.solritia.locator_gprs.main.LocatorSingleInfo;
import com.solritia.locator_gprs.main.MultipleMap;
import com.solritia.locator_gprs.main.SingleBigMap;
import com.solritia.locator_gprs.utils.models.LocatorModel;

public class DummyActivityForSmsError extends Activity {

	private String TAG = DummyActivityForSmsError.class.getSimpleName();
	private Context mContext;
	/**
	 * Selects the rollback rule in resetStatus: 1 and 2 each have a branch, and 0, the default
	 * when the extra is missing, makes resetStatus change nothing.
	 */
	private int TimeoutType = 0;
	private long locatorId;
	private SharedPreferences sharePref;
	private Bundle myExtraData ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        try{
            // Window features must be requested before setContentView, so this runs first; a
            // failure is ignored and the dialog is still shown.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON, WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        }catch(Exception e){
            
        }
    	
		setContentView(R.layout.timeout_dummy_main);
		this.mContext = this;
		this.sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);
		// A missing or false flag finishes the activity before any extras are read, so no dialog
		// appears.
		if(!sharePref.getBoolean("DummyOn",false)){
			shutMe();
			return;	}
	    Bundle extras = getIntent().getExtras();		
	    myExtraData = extras;
	    if (extras != null) {
		      DBMgr myDb = new DBMgr(mContext);
		      TimeoutType = extras.getInt("TimeoutType",0);
		      locatorId = extras.getLong("oneLocatorId");
		      
		      Log.d(TAG, "oneLocatorId " + locatorId);
		      try {
				showDialog();
		    } catch (Exception e) {
		        Log.e(TAG, "error " + e.toString());
		    }finally{
		    	myDb.close();
		    }	    	
		}
	}
	
		  
	/**
	 * Re-reads the locator by the id in the extras and undoes its pending state according to
	 * TimeoutType; exceptions are logged and the database is closed in every case. For type 1 it
	 * acts only when the auth status is 0, saves the record directly and broadcasts
	 * LOCATOR_CANCEL_ADD_EVENT through the application context.
	 */
	private void resetStatus(){
 		// check the status
		DBMgr myDBMgr = new DBMgr(mContext);				
		locatorId = myExtraData.getLong("oneLocatorId");
  	    LocatorModel oneLM = myDBMgr.getLocatorModel(locatorId);
  	    Log.d(TAG,""+TimeoutType);
  	    Log.d(TAG,"locatorId "+locatorId);
  	    try{
	 	 		if(TimeoutType==1){
	 	 			if(oneLM!=null && oneLM.getAuth_statusInt()==0 ){
			    	  		if(oneLM.getRefreshRequest().equals("1")){
			    	  			oneLM.setRefreshRequest("0");
			    	  		}    	  			
			    			myDBMgr.updateLocator(oneLM);
			    	  		Intent i = new Intent(LocatorSingleInfo.LOCATOR_CANCEL_ADD_EVENT);
			    	  		Log.d(TAG, "oneLM.get_id() "+oneLM.get_id());
			    	  		i.putExtra(mContext.getString(R.string.add_single_locator_id), oneLM.get_id());
			    	  		mContext.getApplicationContext().sendBroadcast(i);
			    	  		Log.d(TAG, "LOCATOR_ADD_EVENT "+locatorId);
	   	 				}
	 	 		}else if(TimeoutType==2){
	 	 			if(oneLM!=null ){
	 	 				// Records whether any field changed, so the save and the four refresh
	 	 				// broadcasts happen only then.
	 	 				boolean notifyUser = false;
	   	 				if(oneLM.getRefreshRequest().equals("1")){
			    	  			oneLM.setRefreshRequest("0");
			    	  			notifyUser = true;
			    	  	}
	   	 				// Worked case: status 2 becomes 1 and status 3 becomes 0; because 2 is
	   	 				// mapped to 1 before the second check runs, a record is never moved twice.
	   	 				if(oneLM.getStatusInt()==2){
	   	 					oneLM.setStatus(1);	   	 					
	   	 					notifyUser = true;
	   	 				}   
	   	 				if(oneLM.getStatusInt()==3){
	   	 					oneLM.setStatus(0);	
	   	 					notifyUser = true;
	   	 				}  
   	 				// These two values reach the database only when notifyUser is true, as part of
   	 				// the same updateLocator call.
   	 				oneLM.setAcceptAlarm("1");
   	 				oneLM.setAlarm_status("0");
	   	 				if(notifyUser) updateDBStatus(oneLM);
	   	 			}
	 	 		}
  	    	}catch(Exception e){
	    		Log.e(TAG, "error in  updateDBStatus "+e.toString());
			}finally{
				myDBMgr.close();
			}   

		  }
			  
	/**
	 * Saves the record, then from the finally block broadcasts its id to the single-info status,
	 * multiple-info, multiple-map and single-map refresh actions, so those screens are notified
	 * even when the update throws.
	 */
	private void updateDBStatus(LocatorModel oneLM){
		DBMgr myDb = new DBMgr(mContext);
		Log.e(TAG, "error in  updateDBStatus ");
	      try{
	    	  myDb.updateLocator(oneLM);    	  		
	      }catch(Exception e){
	    	  Log.e(TAG, "error in  updateDBStatus "+e.toString());
	      }finally{
	    	  myDb.close();
	    	  Intent i = new Intent(LocatorSingleInfo.LOCATOR_STATUS_EVENT);
	    	  i.putExtra(mContext.getString(R.string.add_single_locator_id),  oneLM.get_id());
	    	  mContext.sendBroadcast(i);
	    	  Intent mi = new Intent(LocatorMultipleInfo.LOCATOR_REFRESH_EVENT);
	    	  mi.putExtra(mContext.getString(R.string.add_single_locator_id),  oneLM.get_id());
	    	  mContext.sendBroadcast(mi);
	    	  Intent mmi = new Intent(MultipleMap.LOCATOR_REFRESH_EVENT);
	    	  mmi.putExtra(mContext.getString(R.string.add_single_locator_id),  oneLM.get_id());
	    	  mContext.sendBroadcast(mmi);
	    	  Intent smmi = new Intent(SingleBigMap.LOCATOR_REFRESH_EVENT);
	    	  smmi.putExtra(mContext.getString(R.string.add_single_locator_id),  oneLM.get_id());
	    	  mContext.sendBroadcast(smmi);
	      }
		  
	}
	  
	/**
	 * Not cancelable, so the dialog closes only through the resend or cancel button, each of which
	 * clears the flag and finishes.
	 */
	private void showDialog() {

        AlertDialog.Builder dialog= new AlertDialog.Builder(mContext)
		.setTitle(mContext.getString(R.string.sms_error))
		.setMessage(mContext.getString(R.string.sms_error_text))
		.setPositiveButton(R.string.resend_sms, resendSMSListener)
		.setNegativeButton(R.string.button_values_cancel, cancelListener)
		.setCancelable(false)
		.setIcon(R.drawable.state_warn);

			final AlertDialog alertDialog = dialog.create();
			alertDialog.show();
	}

	private void shutMe(){
		this.finish();
	}

	DialogInterface.OnClickListener resendSMSListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			String ReceiverNumber = myExtraData.getString("ReceiverNumber");
			String myMessage = myExtraData.getString("SendMessage");
			SmsManager sms = SmsManager.getDefault();
			Intent sentIntent = new Intent("SOLRITIA_SMS_SENT");
			Intent deliveredIntent = new Intent("SOLRITIA_SMS_DELIVERED");
			
			// The sent PendingIntent carries every extra that launched this activity, so a
			// receiver of "SOLRITIA_SMS_SENT" gets the same number, message, locator id and
			// TimeoutType.
			sentIntent.putExtras(myExtraData);
			
			// Request codes are random in 0..99; FLAG_UPDATE_CURRENT replaces the extras of a
			// matching pending intent with this bundle.
			PendingIntent sentPI = PendingIntent.getBroadcast(mContext, (int)(Math.random()*100),sentIntent , PendingIntent.FLAG_UPDATE_CURRENT);
	             
			PendingIntent deliveredPI = PendingIntent.getBroadcast(mContext, (int)(Math.random()*100), deliveredIntent, 0);
	     	
			sms.sendTextMessage(ReceiverNumber, null, myMessage.toString(), sentPI, deliveredPI);
			
			
			// Uses the locator id read in onCreate, and the application context as the cancel
			// broadcast in resetStatus does.
			Intent i = new Intent(LocatorSingleInfo.LOCATOR_ADD_EVENT);
  	  		Log.d(TAG, "oneLM.get_id() "+locatorId);
  	  		i.putExtra(mContext.getString(R.string.add_single_locator_id), locatorId);
  	  		mContext.getApplicationContext().sendBroadcast(i);
	        	        
	        // commit writes synchronously, so the flag is off before the activity finishes.
	        sharePref.edit().putBoolean("DummyOn", false).commit(); 
	        
			dialog.dismiss();
			shutMe();
		}
	};
	  
	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
	        resetStatus();
	        
	        sharePref.edit().putBoolean("DummyOn", false).commit(); 
	        
			dialog.dismiss();			
			shutMe();
		}
	};
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Back sends the whole task to the background instead of finishing, so the dialog is still
        // there when the task returns; all other keys get default handling.
        boolean rst = true;
        if(keyCode == KeyEvent.KEYCODE_BACK){
            this.moveTaskToBack(true);
        }else{
            rst = super.onKeyDown(keyCode, event) ;
        }
        return rst;
    }

}
