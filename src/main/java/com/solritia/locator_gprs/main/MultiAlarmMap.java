/*
 * A map screen that pages through alarm entries for one locator with a ViewPager and a title
 * indicator, and lets the user act on the locator currently shown. onClick handles view ids from
 * the pages and from the dialogs built in onCreateDialog: it steps through the overlay items, asks
 * for a fresh location, opens dialogs, or forwards the address by SMS or email. Each dialog
 * confirmation builds a CommandModel from the adapter's current locator model, sends it through
 * SendCommandUtils, saves changed flags through DBMgr, then opens LocatorSingleInfo and finishes.
 * A broadcast receiver, registered in onResume and removed in onPause, lets FIRE_ONCLICK
 * broadcasts carrying a DIALOG_ACTION int open those dialogs or close the screen.
 */
package com.solritia.locator_gprs.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.MapActivity;
import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.LocatorUtils;
import com.solritia.locator_gprs.utils.models.CommandModel;
import com.solritia.locator_gprs.utils.pagers.CleanMultiAlarmPagerAdapter;
import com.solritia.locator_gprs.utils.receivers.SendCommandUtils;
import com.viewpagerindicator.TitlePageIndicator;

/**
 * As a MapActivity it must answer isRouteDisplayed; it is also the single click and page-change
 * listener for the views and dialogs it wires.
 */
public class MultiAlarmMap extends MapActivity 
							implements View.OnClickListener, ViewPager.OnPageChangeListener{

	private static String TAG= "MultiAlarmMap";
	public CleanMultiAlarmPagerAdapter adapter;
	private Context mContext;
	private SharedPreferences sharePref;
	/**
	 * Private and never assigned again in this class, so the adapter is built with -1 and the log
	 * lines in the confirm listeners print -1.
	 */
	private long locatorId = -1;
	private TitlePageIndicator indicator;
	/**
	 * Static, so the selected page index is shared by every instance; onPageSelected sets it and
	 * clearMe puts it back to 0.
	 */
	public static int mCurrentPage = 0;
	public int pageIndex = 0;

	private ViewPager pager;

	private LayoutInflater inflater = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// uses to avoid locator go sleep
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON);	

		// Must come after requestWindowFeature, because Android rejects window features requested
		// once content has been set.
		setContentView(R.layout.locator_multialarm);
		mContext= this;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Built once per activity instance, so it survives pause and resume; onResume only
		// re-attaches it to the pager.
		adapter= new CleanMultiAlarmPagerAdapter(this,locatorId);
		
		// Read only by performStopSecurity, which writes the security status preference.
		sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Views are looked up again and re-bound on every resume, so the pager and indicator
		// always point at the one adapter.
		pager = (ViewPager) findViewById(R.id.viewpager);
		indicator = (TitlePageIndicator) findViewById(R.id.indicator);
		pager.setAdapter(adapter);
		indicator.setViewPager(pager);
		// The listener goes on the indicator rather than the pager, because setViewPager makes the
		// indicator the pager's own listener and it passes page events on.
		indicator.setOnPageChangeListener(this);

		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 

		// A new receiver is made on each resume and removed in onPause, so FIRE_ONCLICK broadcasts
		// are handled only while this screen is in the foreground.
		IntentFilter mFilter = new IntentFilter(FIRE_ONCLICK);
		mReceiver = new mServiceReceiver();
		registerReceiver(mReceiver, mFilter);
	}

	@Override
	protected void onPause() {
		try{ 
			// Unregistering a receiver that was never registered throws, so the error is only
			// logged and onPause still reaches super.
			unregisterReceiver (mReceiver);
		}catch (Exception e){ 
			Log.e(TAG,"in onPause, e = "+ e.toString());
		}
		super.onPause();
	}

	private void closeMe(){
		finish();
	}
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	/**
	 * Resets the shared page index so the next instance starts from page 0.
	 */
	private void clearMe() {
		mCurrentPage= 0;
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG,"onbackpressed start ");
		clearMe();
		// Map views are released before finishing so no page keeps one after the activity goes.
		adapter.clearAllMapView();
		System.gc();
		this.finish();
		super.onBackPressed();

	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Detaches the map view from every page index, then adds it only at the new position; with 3
	 * pages and position 2, pages 0, 1 and 2 are cleared and page 2 gets the map.
	 */
	@Override
	public void onPageSelected(int position) {
		Log.d(TAG, "multi alarm map changed "+ position);
		mCurrentPage= position;
		int count= adapter.getCount();
		for(int i= 0; i<count; i++){
			adapter.removeMapView(i);
		}
		adapter.addMapView(position);
	}

	/**
	 * These ids name the managed dialogs and are also the values a FIRE_ONCLICK broadcast sends in
	 * DIALOG_ACTION.
	 */
	public static final int RESETCONFIRM_DIALOG = 2;
	public static final int MORE_DIALOG = 4;
	public static final int FORWARD_DIALOG = 1;
	public static final int STOP_SECURITYMODE_DIALOG = 3;
	public static final int STOP_ACCEPTING_ALARM = 5;

	private TextView forward_layout_SMSTV;
	private TextView forward_layout_EMAILTV;

	/**
	 * Dispatches on the clicked view id; the more and forward rows close their own dialog before
	 * the next one is shown.
	 */
	@Override
	public void onClick(View oneView) {
		if (oneView.getId()== R.id.alarm_more_layout_resetLayout){
			dismissDialog(MORE_DIALOG);				
			showDialog(RESETCONFIRM_DIALOG);				
		}else if (oneView.getId()== R.id.alarm_more_layout_forwardLayout){
			dismissDialog(MORE_DIALOG);				
			showDialog(FORWARD_DIALOG);				
		}else if (oneView.getId()== R.id.alarm_relatime_tracking_moreBtn){
			showDialog(MORE_DIALOG);				
		}else if (oneView.getId()== R.id.alarm_locator_mapmode_mapmode_prevBTN){

			// Steps back one overlay item and stops at 0; from position 0 the result is -1,
			// clamped to 0, so focus stays on the first item.
			int tmpC= adapter.getAcutalOverylay().getCurrentPosition();
			tmpC= tmpC-1;
			if(tmpC< 0){
				tmpC= 0;
			}

			// Focus, the clicked index and the map centre all move to the same item so the overlay
			// and the map stay in step.
			adapter.getAcutalOverylay().setFocus(adapter.getAcutalOverylay().getItem(tmpC));
			adapter.getAcutalOverylay().setCurrentlyClickedItem(tmpC);
			adapter.getMapControl().animateTo(adapter.getAcutalOverylay().getItem(tmpC).getPoint());            


		}else if (oneView.getId()== R.id.alarm_locator_mapmode_mapmode_nextBTN){

			// Steps forward one item and clamps at the last; with 4 items at position 3 the result
			// 4 equals size and becomes 3.
			int tmpC= adapter.getAcutalOverylay().getCurrentPosition();
			tmpC= tmpC+1;
			if(tmpC== adapter.getAcutalOverylay().size()){
				tmpC= adapter.getAcutalOverylay().size()-1;
			}
			adapter.getAcutalOverylay().setFocus(adapter.getAcutalOverylay().getItem(tmpC));
			adapter.getAcutalOverylay().setCurrentlyClickedItem(tmpC);
			adapter.getMapControl().animateTo(adapter.getAcutalOverylay().getItem(tmpC).getPoint());

		}else if (oneView.getId()== R.id.alarm_relatime_tracking_RefreshBtn){
			// Sends a location request for the locator on the current page.
			updatingLocation();
			
		}else if (oneView.getId()== R.id.alarm_relatime_tracking_Btn){
			showDialog(STOP_SECURITYMODE_DIALOG);				
		}else if (oneView.getId()== R.id.alarm_relatime_tracking_forwardBtn){
			showDialog(FORWARD_DIALOG);				
		}else if (oneView.getId()== R.id.alarm_realtime_stop_tracking_Btn){
			showDialog(STOP_ACCEPTING_ALARM);				
		}else if (oneView.getId()== R.id.forward_layout_SMSTV){
			Log.d(TAG,"sms clicked ");
			dismissDialog(FORWARD_DIALOG);				
			// An smsto: URI with no number opens the messaging app so the user picks the
			// recipient; the body is the forward text filled with the locator name and the
			// adapter's address.
			Uri smsUri = Uri.parse("smsto:");   
			Intent returnIt = new Intent(android.content.Intent.ACTION_SENDTO, smsUri);   
			returnIt.putExtra("sms_body", String.format(mContext.getString(R.string.common_data_forward_body),adapter.getCurrentLocatorModel().getName(),adapter.getOneAddress()));  
			startActivity(returnIt); 			
		}else if (oneView.getId()== R.id.forward_layout_EMAILTV){ 
			Log.d(TAG,"email clicked ");
			dismissDialog(FORWARD_DIALOG);				
			Intent returnIt = new Intent(android.content.Intent.ACTION_SEND); 
			returnIt.putExtra(android.content.Intent.EXTRA_TEXT,String.format(mContext.getString(R.string.common_data_forward_body),adapter.getCurrentLocatorModel().getName(),adapter.getOneAddress())); 
			returnIt.putExtra(android.content.Intent.EXTRA_SUBJECT,String.format(mContext.getString(R.string.common_data_forward_EMAIL_subject),adapter.getCurrentLocatorModel().getName())); 
			// The message/rfc822 type keeps the chooser to apps that handle email.
			returnIt.setType("message/rfc822"); 
			startActivity(Intent.createChooser(returnIt, "Choose Email Client")); 			
		}
	}

	/**
	 * Sends a type 0 command built from the current locator's phone, sensor, interval, reaction
	 * time and flags, after LocatorUtils fills in the command details. The refresh request flag
	 * "1" is saved only when sending does not throw, and the database is closed in every case.
	 */
	private void updatingLocation() {
		SendCommandUtils scu= new SendCommandUtils(mContext);			
		CommandModel oneCM= new CommandModel();
		oneCM.setPhoneNumber(adapter.getCurrentLocatorModel().getPhone());
		oneCM.setType(0);
		oneCM.setReceiverNumber(adapter.getCurrentLocatorModel().getPhone());
		oneCM.setgSensor(adapter.getCurrentLocatorModel().getLocatorGSensor());
		oneCM.setTrackInterval(adapter.getCurrentLocatorModel().getInterval());
		oneCM.setAlarmDelayTime(adapter.getCurrentLocatorModel().getReactionTime());
		oneCM.setQuickLocation(adapter.getCurrentLocatorModel().getQuickLocation());
		oneCM.setLocatorId(adapter.getCurrentLocatorModel().get_id());
		oneCM.setShakeFlag(adapter.getCurrentLocatorModel().getShakeFlag());
		Log.d(TAG,"onlyLocatorModel.getLocatorGSensor() "+ adapter.getCurrentLocatorModel().getLocatorGSensor());
		Log.d(TAG,"onlyLocatorModel.getInterval() "+ adapter.getCurrentLocatorModel().getInterval());
		LocatorUtils lu = new LocatorUtils(mContext);
		oneCM= lu.getCommandDetails(oneCM);

		DBMgr localDB= new DBMgr(mContext);
		try{
			scu.sendOneCommand(oneCM);
			adapter.getCurrentLocatorModel().setRefreshRequest("1");
			localDB.updateLocator(adapter.getCurrentLocatorModel());
		}catch (Exception e){
			Log.e(TAG," update Locator refreshing request error "+ e.toString());
		}finally{
			localDB.close();
		}
		
	}

	/**
	 * Android calls this once per id and keeps the dialog for later showDialog calls, so views
	 * inflated here, such as the forward text views, are reused; an id not listed here gives null.
	 */
	@Override 
	protected Dialog onCreateDialog(int id) { 

		AlertDialog dialog= null; 
		if(id== RESETCONFIRM_DIALOG){
			dialog = new AlertDialog.Builder(mContext)
			.setTitle(mContext.getString(R.string.common_data_reset_security_title))
			.setMessage(mContext.getString(R.string.common_data_rest_security_text))
			.setIcon(R.drawable.state_warn)
			.setCancelable(true)
			.setOnCancelListener(allCancelListener)
			.setPositiveButton(R.string.button_values_complete, confirmResetListener)
			.setNegativeButton(R.string.button_values_cancel, allClickCancelListener)
			.create();
		}else if(id== STOP_ACCEPTING_ALARM){

			dialog = new AlertDialog.Builder(mContext)
			.setTitle(mContext.getString(R.string.common_data_stop_receiving_title))
			.setMessage(mContext.getString(R.string.common_data_stop_receiving_content))
			.setIcon(R.drawable.state_warn)
			.setCancelable(true)
			.setOnCancelListener(allCancelListener)
			.setPositiveButton(R.string.button_values_complete, confirmStopAcceptingListener)
			.setNegativeButton(R.string.button_values_cancel, allClickCancelListener)
			.create();
		}else if(id== STOP_SECURITYMODE_DIALOG){


			dialog = new AlertDialog.Builder(mContext)
			.setTitle(mContext.getString(R.string.common_data_stop_security_title))
			.setMessage(mContext.getString(R.string.common_data_stop_security_text))
			.setIcon(R.drawable.state_warn)
			.setCancelable(true)
			.setOnCancelListener(allCancelListener)
			.setPositiveButton(R.string.button_values_complete, confirmStopListener)
			.setNegativeButton(R.string.button_values_cancel, allClickCancelListener)
			.create();

		}else if(id== FORWARD_DIALOG){
			// inflater is set in onCreate, so it is ready when managed dialogs are restored before
			// onResume.
			View selectView= inflater.inflate(R.layout.forward_layout, 
					null, 
					false);
			// Both text views send clicks to this activity's onClick, which dismisses
			// FORWARD_DIALOG and starts the SMS or email intent.
			forward_layout_SMSTV= (TextView) selectView.findViewById(R.id.forward_layout_SMSTV);
			forward_layout_EMAILTV= (TextView) selectView.findViewById(R.id.forward_layout_EMAILTV);
			forward_layout_EMAILTV.setOnClickListener(this);
			forward_layout_SMSTV.setOnClickListener(this);
			dialog = new AlertDialog.Builder(mContext)
			.setView(selectView)
			.setTitle(mContext.getString(R.string.common_data_forward_title))
			.setCancelable(true)
			.setOnCancelListener(allCancelListener)
			.setNegativeButton(R.string.button_values_cancel, allClickCancelListener)
			.create();
		}else if(id== MORE_DIALOG){
			View selectView= inflater.inflate(R.layout.alarm_more_layout, 
					null, 
					false);
			// The reset and forward rows also route to onClick, which closes MORE_DIALOG and opens
			// the confirm or forward dialog.
			RelativeLayout alarm_more_layout_resetLayout= (RelativeLayout) selectView.findViewById(R.id.alarm_more_layout_resetLayout);
			RelativeLayout alarm_more_layout_forwardLayout= (RelativeLayout) selectView.findViewById(R.id.alarm_more_layout_forwardLayout);

			alarm_more_layout_resetLayout.setOnClickListener(this);
			alarm_more_layout_forwardLayout.setOnClickListener(this);		

			dialog = new AlertDialog.Builder(mContext)
			.setView(selectView)
			.setTitle(mContext.getString(R.string.btn_alarm_more))
			.setCancelable(true)
			.setOnCancelListener(allCancelListener)
			.setNegativeButton(R.string.button_values_cancel, allClickCancelListener)
			.create();
		}
		return dialog; 
	}
	/**
	 * Confirmation listeners use in System security box
	 */
	DialogInterface.OnClickListener confirmResetListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			DBMgr myDB= new DBMgr(mContext);
			try{
				Log.d(TAG,"confirmResetListener start locatorId "+ locatorId);
				// performReset opens its own database, navigates away and finishes; only
				// exceptions it lets through reach the log here.
				performReset();

			}catch (Exception e){
				Log.e(TAG,"error in  confirmResetListener "+ e.toString());
			}finally{
				myDB.close();
				// The dialog is dismissed even if the reset fails.
				dialog.dismiss();
			}
		}
	};
	DialogInterface.OnClickListener confirmStopListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			DBMgr myDB= new DBMgr(mContext);
			try{

				Log.d(TAG,"confirmStopListener start locatorId "+ locatorId);
				// performStopSecurity likewise does its own saving and navigation.
				performStopSecurity();

			}catch (Exception e){
				Log.e(TAG,"error in  confirmStopListener "+ e.toString());
			}finally{
				myDB.close();
				dialog.dismiss();
			}
		}
	};
	DialogInterface.OnClickListener confirmStopAcceptingListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Saves the flag and leaves for LocatorSingleInfo before the dialog is dismissed.
			executeStopAcceptingAlarm();
			dialog.dismiss();
		}
	};
	DialogInterface.OnClickListener forwardClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Every case falls through to the same dismiss.
			switch(which){
			case 0:
			case 1:
			default:
				dialog.dismiss();
			break;
			};
		}
	};
	/**
	 * Shared by every dialog's cancel button.
	 */
	DialogInterface.OnClickListener allClickCancelListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};
	/**
	 * Shared by every dialog for back-key or outside-touch cancel.
	 */
	DialogInterface.OnCancelListener allCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
		}
	};

	/**
	 * Sets the accept-alarm flag to "0" on the current locator and saves it; navigation runs in
	 * finally, so a failed save still leaves this screen.
	 */
	private void executeStopAcceptingAlarm(){
		DBMgr myDB= new DBMgr(mContext);
		try{
			adapter.getCurrentLocatorModel().setAcceptAlarm("0");
			myDB.updateLocator(adapter.getCurrentLocatorModel());
		}catch (Exception e){
			Log.e(TAG,"error in  executeStopAcceptingAlarm "+ e.toString());
		}finally{
			myDB.close();
			Intent locatorStart= new Intent();		        
			// CLEAR_TOP with SINGLE_TOP reuses a LocatorSingleInfo already in the task and drops
			// what is above it; NO_HISTORY keeps it off the back stack once the user leaves it.
			locatorStart.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			locatorStart.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			locatorStart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			locatorStart.setClass(mContext, LocatorSingleInfo.class);
			Bundle myBund= new Bundle();
			// The same locator id is stored under two keys, and the waiting status is the string
			// "false", not a boolean.
			myBund.putLong(mContext.getString(R.string.add_single_locator_id),	adapter.getCurrentLocatorModel().get_id());
			myBund.putLong(mContext.getString(R.string.report_location_locator_id), adapter.getCurrentLocatorModel().get_id());
			myBund.putString(mContext.getString(R.string.add_single_waiting_status), "false");
			locatorStart.putExtras(myBund);
			startActivity(locatorStart);	     
			this.finish();
		}
	}
	/**
	 * Sends a type 1 command with reset security "0" and the locator's current status as security
	 * mode. Only after a send that does not throw are the alarm status and accept-alarm flags set
	 * to "0" and saved; if sending throws, the flags stay as they were but LocatorSingleInfo is
	 * still opened.
	 */
	private void performReset(){
		DBMgr myLocalDB= new DBMgr (mContext);
		try{
			
			SendCommandUtils scu= new SendCommandUtils(mContext);			
			CommandModel oneCM= new CommandModel();
			oneCM.setPhoneNumber(adapter.getCurrentLocatorModel().getPhone());
			oneCM.setType(1);
			oneCM.setAlarmDelayTime(adapter.getCurrentLocatorModel().getReactionTime());
			oneCM.setResetSecurity("0");
			oneCM.setReceiverNumber(adapter.getCurrentLocatorModel().getPhone());
			oneCM.setLocatorId(adapter.getCurrentLocatorModel().get_id());
			oneCM.setPhoneNumber(adapter.getCurrentLocatorModel().getPhone());
			oneCM.setgSensor(adapter.getCurrentLocatorModel().getLocatorGSensor());
			oneCM.setTrackInterval(adapter.getCurrentLocatorModel().getInterval());
			oneCM.setQuickLocation(adapter.getCurrentLocatorModel().getQuickLocation());
			oneCM.setShakeFlag(adapter.getCurrentLocatorModel().getShakeFlag());
			oneCM.setSecurityMode(adapter.getCurrentLocatorModel().getStatus());
			LocatorUtils lu = new LocatorUtils(mContext);
			oneCM= lu.getCommandDetails(oneCM);
			Log.d(TAG," switching security_mode "+ adapter.getCurrentLocatorModel().getStatusInt());
			
			scu.sendOneCommand(oneCM);
						
			adapter.getCurrentLocatorModel().getAcceptAlarm();

			adapter.getCurrentLocatorModel().setAlarm_status("0");
			adapter.getCurrentLocatorModel().setAcceptAlarm("0");

			myLocalDB.updateLocator(adapter.getCurrentLocatorModel());
		}catch (Exception e){
			Log.e(TAG,"turn off security "+ e.toString());
		}finally{
			myLocalDB.close();
			Intent locatorStart= new Intent();		        
			locatorStart.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			locatorStart.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			locatorStart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			locatorStart.setClass(this, LocatorSingleInfo.class);
			Bundle myBund= new Bundle();
			myBund.putLong(mContext.getString(R.string.add_single_locator_id), adapter.getCurrentLocatorModel().get_id());
			myBund.putLong(mContext.getString(R.string.report_location_locator_id), adapter.getCurrentLocatorModel().get_id());
			myBund.putString(mContext.getString(R.string.add_single_waiting_status), "false");
			locatorStart.putExtras(myBund);
			startActivity(locatorStart);	     
			this.finish();
		}
	}
	/**
	 * Sends a type 5 command to switch security off and marks the locator as switching from on to
	 * off.
	 */
	private void performStopSecurity(){
		DBMgr myLocalDB= new DBMgr (mContext);
		try{
			SendCommandUtils scu= new SendCommandUtils(mContext);			
			CommandModel oneCM= new CommandModel();
			oneCM.setPhoneNumber(adapter.getCurrentLocatorModel().getPhone());
			oneCM.setType(5);
			oneCM.setAlarmDelayTime(adapter.getCurrentLocatorModel().getReactionTime());
			oneCM.setReceiverNumber(adapter.getCurrentLocatorModel().getPhone());
			oneCM.setLocatorId(adapter.getCurrentLocatorModel().get_id());
			oneCM.setPhoneNumber(adapter.getCurrentLocatorModel().getPhone());
			oneCM.setgSensor(adapter.getCurrentLocatorModel().getLocatorGSensor());
			oneCM.setTrackInterval(adapter.getCurrentLocatorModel().getInterval());
			oneCM.setQuickLocation(adapter.getCurrentLocatorModel().getQuickLocation());
			oneCM.setShakeFlag(adapter.getCurrentLocatorModel().getShakeFlag());
			LocatorUtils lu = new LocatorUtils(mContext);
			oneCM= lu.getCommandDetails(oneCM);
			Log.d(TAG," switching security_mode "+ adapter.getCurrentLocatorModel().getStatusInt());
			// Set after getCommandDetails so the command that is sent carries mode 0 whatever that
			// call filled in.
			oneCM.setSecurityMode(0);
			// Status 2 is saved before the command is sent, so the database shows the switching
			// state even if sending then throws.
			adapter.getCurrentLocatorModel().setStatus(SecurityMode_SwitchingOnToOff);
			Log.d(TAG," switching security_mode SecurityMode_SwitchingOnToOff "+ adapter.getCurrentLocatorModel().getStatusInt());

			myLocalDB.updateLocator(adapter.getCurrentLocatorModel());
			Log.d(TAG," switching security_mode db update "+ adapter.getCurrentLocatorModel().getStatusInt());

			scu.sendOneCommand(oneCM);
		}catch (Exception e){
			Log.e(TAG,"turn off security "+ e.toString());
		}finally{
			myLocalDB.close();

			// The security status preference becomes "0" in finally, whether or not the command
			// went out; commit writes it before the next screen starts.
			sharePref.edit().putString(mContext.getString(R.string.pref_locator_security_status),"0").commit();

			Intent locatorStart= new Intent();		        
			locatorStart.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			locatorStart.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			locatorStart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			locatorStart.setClass(this, LocatorSingleInfo.class);
			Bundle myBund= new Bundle();
			myBund.putLong(mContext.getString(R.string.add_single_locator_id), adapter.getCurrentLocatorModel().get_id());
			myBund.putLong(mContext.getString(R.string.report_location_locator_id), adapter.getCurrentLocatorModel().get_id());
			myBund.putString(mContext.getString(R.string.add_single_waiting_status), "false");
			locatorStart.putExtras(myBund);
			startActivity(locatorStart);
			this.finish();
		}
	} 
	
	/**
	 * Receiver action code that closes this screen, kept both as an int and as a string.
	 */
	public static final int STOP_SECURITYMODE_INT= 6;
	public static final String STOP_SECURITYMODE= "6";
	
	/**
	 * Broadcast action the receiver listens for; DIALOG_ACTION is the int extra that picks what it
	 * does.
	 */
	public static final String FIRE_ONCLICK= "FIRE_ONCLICK";
	public static final String DIALOG_ACTION= "DIALOG_ACTION";

	/**
	 * An inner class so it can call this activity's showDialog and closeMe directly.
	 */
	public class mServiceReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				Bundle bundle = intent.getExtras();
				Log.d(TAG,  "Received starting " + bundle);
				// A missing extra reads as 0, which does nothing; a broadcast with no extras makes
				// bundle null, and the resulting exception is caught and logged.
				int dialogAction= bundle.getInt(DIALOG_ACTION);
				switch(dialogAction){
				case 0:
					break;
				case RESETCONFIRM_DIALOG:
				case STOP_SECURITYMODE_DIALOG:
				case STOP_ACCEPTING_ALARM:
					// The reset, stop-security and stop-accepting confirmations share one branch
					// that shows the dialog named by the received id.
					showDialog(dialogAction);
					break;
				case FORWARD_DIALOG:
					showDialog(dialogAction);
					break;
				case STOP_SECURITYMODE_INT:
					// Code 6 closes the screen without showing any dialog.
					closeMe();
					break;
				case MORE_DIALOG:
					// Last case, so no break is needed; values outside the listed cases are
					// ignored.
					showDialog(dialogAction);
				}
			}catch (Exception e){
				Log.e(TAG,"in MServiceReceiver.onReceive, e = "+ e.toString());
			}
		}
	}
	/**
	 * Replaced with a new instance on every onResume.
	 */
	private mServiceReceiver mReceiver = null;
	/**
	 * Status written by performStopSecurity while a locator is moving from security on to off.
	 */
	private static final int SecurityMode_SwitchingOnToOff = 2;

}
