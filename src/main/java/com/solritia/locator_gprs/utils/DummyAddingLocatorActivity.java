/*
 * Shows a non-cancelable notice that a locator is being added, with its name and phone filled in
 * from the intent extras. The "greaterThanAMinute" extra chooses between two message templates
 * that share one title, and the Complete button dismisses the dialog and finishes the activity.
 * Without extras no dialog is shown.
 */
package com.solritia.locator_gprs.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;

public class DummyAddingLocatorActivity extends Activity {
	private String TAG = DummyAddingLocatorActivity.class.getSimpleName();
	private Context mContext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Runs before setContentView because window features can only be requested before content
        // is set; it keeps the screen on while still allowing the lock, and failures are only
        // logged.
        try{
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON, WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        }catch(Exception e){
        	Log.e(TAG, e.getStackTrace().toString());
        }
		setContentView(R.layout.timeout_dummy_main);
		this.mContext = this;
		
	    Bundle extras = getIntent().getExtras();
	    if (extras != null) {
		    
	    	DBMgr myDb = new DBMgr(mContext);
	    	try {
	    		Log.d(TAG," DummyAddingLocatorActivity start ");
	    		String myLocatorName = extras.getString("alertLocatorName");
	    		String myLocatorPhone = extras.getString("alertLocatorPhone");
	    		// A missing key reads as false, which selects the shorter-wait message.
	    		boolean greaterThanAMinute = extras.getBoolean("greaterThanAMinute"); 
	    		
	    		Log.d(TAG," DummyAddingLocatorActivity setTimeout myLocatorName "+ myLocatorName);
	    		Log.d(TAG," DummyAddingLocatorActivity setTimeout myLocatorPhone "+ myLocatorPhone);
	    		Log.d(TAG," DummyAddingLocatorActivity setTimeout greaterThanAMinute "+ greaterThanAMinute);
	    		
	    		if(greaterThanAMinute){
	    			showLongDialog(myLocatorName,myLocatorPhone);
	    		}else{
	    			showDialog(myLocatorName,myLocatorPhone);
	    		}
	    		
	    		
	    	} catch (Exception e) {
	    		Log.e(TAG, "error in DummyAddingLocatorActivity "+e.toString());
	    	}finally{
	    		myDb.close();
	    	}
	    }      
	}
		 
	/**
	 * Positive button for both dialogs; dismissing and finishing here is the way these dialogs
	 * close.
	 */
	DialogInterface.OnClickListener confirmRemovalUpdate = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			shutMe(); 
		}
	};
	
	DialogInterface.OnClickListener allClickCancelListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			dialog.dismiss();
			shutMe();
		}
	};	

	/**
	 * Registered on both dialogs so that a cancel also dismisses and finishes the activity.
	 */
	DialogInterface.OnCancelListener allCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {

			dialog.dismiss();
			shutMe();
		}
	};


			
	/**
	 * Used when the wait exceeds a minute; String.format fills the minutes template with
	 * locatorName then locatorPhone, so the template's placeholders must take them in that order.
	 */
	private void showLongDialog(String locatorName,String locatorPhone) {

        AlertDialog.Builder dialog= new AlertDialog.Builder(mContext)
		.setPositiveButton(R.string.button_values_complete, confirmRemovalUpdate)
		.setTitle(mContext.getString(R.string.common_adding_locator_minute_wait_title))
		.setMessage(String.format(mContext.getString(R.string.common_adding_locator_minutes_wait_content),locatorName,locatorPhone))
		.setCancelable(false)
		.setIcon(R.drawable.state_warn)
		.setOnCancelListener(allCancelListener);

			final AlertDialog alertDialog = dialog.create();
			alertDialog.show();
	}
	
	/**
	 * Same as showLongDialog except the message comes from the single-minute template, with the
	 * same argument order.
	 */
	private void showDialog(String locatorName,String locatorPhone) {


        AlertDialog.Builder dialog= new AlertDialog.Builder(mContext)
		.setPositiveButton(R.string.button_values_complete, confirmRemovalUpdate)
		.setTitle(mContext.getString(R.string.common_adding_locator_minute_wait_title))
		.setMessage(String.format(mContext.getString(R.string.common_adding_locator_minute_wait_content),locatorName,locatorPhone))
		.setCancelable(false)
		.setIcon(R.drawable.state_warn)
		.setOnCancelListener(allCancelListener);

			final AlertDialog alertDialog = dialog.create();
			alertDialog.show();
	}

	/**
	 * Both dialog listeners call this after dismissing, so the activity never outlives its dialog.
	 */
	private void shutMe(){
		this.finish();
	}	
	
	
	  
}
