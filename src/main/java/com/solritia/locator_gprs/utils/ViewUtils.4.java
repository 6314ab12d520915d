package com.solritia.locator_gprs.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.models.CommandModel;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.models.TrackerModel;
import com.solritia.locator_gprs.utils.receivers.SendCommandUtils;
import com.solritia.locator_gprs.views.CalendarDateView;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Activity that builds the app's dialogs and rewrites tracker privileges and alarm flags through
 * DBMgr. The dialog ids below and the listeners are used as keys and callbacks by onCreateDialog.
 */
public class ViewUtils extends Activity implements View.OnClickListener, CalendarDateView.OnDateClickListener{
	private String TAG = "ViewUtils";
	/**
	 * Labels for the alarm multi-choice dialog. allSelectAlarmTrackersStatus holds one checked
	 * flag per label, at the same index.
	 */
	private String[] allSelectAlarmTrackers = null;
	private int ADMIN_ALARM_LIST_DIALOG = 7;
	
	private int CHANGING_SECURITY = 10;
	private Context mContext;
	private boolean debug = true;
	
	private int selectedAdminIdPosition = 0;
	private AdminsAdapter adminsCursorAdapter;
	
	private boolean[] allSelectAlarmTrackersStatus = null;
	private HashMap<String, TrackerModel> allMyTrackers = null;
	private TrackerModel myAdminTrackerModel = null;
	private TableLayout memoCalendarTableLayout;



	/**
	 * Appends a full-width separator row to the memo calendar table. memoCalendarTableLayout must
	 * be set before this is called.
	 */
	private void addSeparationLine() {
		TableRow tableRow = new TableRow(mContext);
		tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		ImageView sepView = new ImageView(mContext);
		sepView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2));
		sepView.setBackgroundResource(R.drawable.line_1);

		ViewGroup.LayoutParams lp = sepView.getLayoutParams();
		TableRow.LayoutParams tlp = new TableRow.LayoutParams(lp);
		// Spans seven cells so the 2-pixel line covers the whole width of the row.
		tlp.span = 7;
		sepView.setLayoutParams(tlp);
		tableRow.addView(sepView);
		
		memoCalendarTableLayout.addView(tableRow,
				new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	/**
	 * Rewrites alarm flag and control type for every tracker in allMyTrackers. It then sends a
	 * type 7 command to the locator for oneTM and resets the locator's status. allMyTrackers,
	 * myAdminTrackerModel and onlyLocatorModel must already be loaded.
	 */
	private void updateAllTrackerStatus(TrackerModel oneTM){		
		Log.d(TAG, "updateAllTrackerStatus starting "  );
		DBMgr myDB = new DBMgr(mContext);
		
		try{
			Iterator<String> it = allMyTrackers.keySet().iterator();
			Log.d(TAG, "updateAllTrackerStatus starting " + oneTM.getC_Tracker_admin()+ "...7"  );
			
			LocatorUtils lu = new LocatorUtils(mContext);
			Log.d(TAG, "updateAllTrackerStatus starting " + oneTM.getC_Tracker_admin() + "..." + oneTM.getC_Tracker_name() );
			boolean currentTrackerAlarm;
			
			// When the admin picks itself, the admin gets "1"/"7" and every other tracker keeps
			// its alarm choice. If oneTM is another tracker, that tracker becomes the agent and
			// the admin gets "1"/"5".
			if(oneTM.get_id() == myAdminTrackerModel.get_id()){
				Log.d(TAG, "updateAllTrackerStatus starting update if self " + oneTM.getC_Tracker_admin()+ "...7"  );
				
				Log.d(TAG, "updateAllTrackerStatus starting update if self " + oneTM.getC_Tracker_admin()+ "...7"  );
				while (it.hasNext()) {
					String oneKey = (String) it.next();
					TrackerModel tmpSubModel = allMyTrackers.get(oneKey);
					if(tmpSubModel.get_id() == myAdminTrackerModel.get_id()){
						myAdminTrackerModel.setC_Tracker_alarm_notify("1");// to receive all alarm messages
						myAdminTrackerModel.setC_Tracker_control_type("7");
						myDB.updateTracker(myAdminTrackerModel);
					}else{
						if(tmpSubModel.getC_Tracker_alarm_notify().equals("1")){
							currentTrackerAlarm = true;
							// Any alarm flag other than "1" is stored back as "0".
							tmpSubModel.setC_Tracker_alarm_notify("1");
						}else{
							currentTrackerAlarm = false;
							tmpSubModel.setC_Tracker_alarm_notify("0");
						}
						
						String myReturnControlType = lu.processCurrentControlType(tmpSubModel.getC_Tracker_device_type(), tmpSubModel.getC_Tracker_control_type(), currentTrackerAlarm);
						Log.d(TAG, "updateAllTrackerStatus starting update others  " + tmpSubModel.getC_Tracker_name() + "..." + myReturnControlType  );
						// Device type "A" uses control types "1"/"0" and all other types use
						// "9"/"8", chosen by the alarm flag.
						if(tmpSubModel.getC_Tracker_device_type().equals("A")){
							if(currentTrackerAlarm){
								tmpSubModel.setC_Tracker_control_type("1");
							}else{
								tmpSubModel.setC_Tracker_control_type("0");
							}
						}else{
							if(currentTrackerAlarm){
								tmpSubModel.setC_Tracker_control_type("9");
							}else{
								tmpSubModel.setC_Tracker_control_type("8");
							}
						}						
						myDB.updateTracker(tmpSubModel);						
					}
					
				}
			}else{
				while (it.hasNext()) {
					String oneKey = (String) it.next();
					TrackerModel tmpSubModel = allMyTrackers.get(oneKey);
					
					// A non-numeric admin field throws here. The outer catch then ends the loop,
					// and trackers already written keep their new values.
					int myAdminStatus = Integer.parseInt(tmpSubModel.getC_Tracker_admin());
					Log.d(TAG, "updateAllTrackerStatus else " + tmpSubModel.getC_Tracker_name() + 
							"..control = " + tmpSubModel.getC_Tracker_control_type() + 
							"..admin  = " +  myAdminStatus );
					if(tmpSubModel.get_id() == oneTM.get_id()){
						// only for the switch admin 
						Log.d(TAG, "updateAllTrackerStatus switch " + tmpSubModel.getC_Tracker_name() + "..." + 
								tmpSubModel.get_id() + "..." + oneTM.get_id());
						// The chosen agent always receives alarms. Its control type is "3" for
						// device type "A" and "B" for other types.
						if(tmpSubModel.getC_Tracker_device_type().equals("A")){
							tmpSubModel.setC_Tracker_alarm_notify("1");// to receive all alarm messages
							tmpSubModel.setC_Tracker_control_type("3");
						}else{
							tmpSubModel.setC_Tracker_alarm_notify("1");
							tmpSubModel.setC_Tracker_control_type("B");
						}						
						myDB.updateTracker(tmpSubModel);
						myDB.updateTracker(myAdminTrackerModel);
						Log.d(TAG, "updateAllTrackerStatus switch agent myAdminTrackerModel update");
					}else{
						Log.d(TAG, "updateAllTrackerStatus switch non-agent myAdminTrackerModel update" + tmpSubModel.getC_Tracker_name());
						if(tmpSubModel.get_id() == myAdminTrackerModel.get_id()){
							myAdminTrackerModel.setC_Tracker_alarm_notify("1");// to receive all registered trackers alarm messages
							myAdminTrackerModel.setC_Tracker_control_type("5");
							myDB.updateTracker(myAdminTrackerModel);
						}else{
							if(tmpSubModel.getC_Tracker_alarm_notify().equals("1")){
								currentTrackerAlarm = true;
							}else{
								currentTrackerAlarm = false;
							}	
							
							String myReturnControlType = lu.processCurrentControlType(tmpSubModel.getC_Tracker_device_type(), tmpSubModel.getC_Tracker_control_type(), currentTrackerAlarm);
							
							// Non-agent trackers take the control type that LocatorUtils derives
							// from device type, current type and alarm flag.
							tmpSubModel.setC_Tracker_control_type(myReturnControlType);
							tmpSubModel.setC_Tracker_alarm_notify(tmpSubModel.getC_Tracker_alarm_notify());
							
							myDB.updateTracker(tmpSubModel);
							
						}						
					}
				}
			}		
			
			// Reads the agent back from the database, so the command carries the control type just
			// stored rather than the in-memory one.
			TrackerModel trackerModelByTrackerId = myDB.getTrackerModelByTrackerId(oneTM.get_id());
			Log.d(TAG, "updateAllTrackerStatus after updated send commandd " + trackerModelByTrackerId);
			if(trackerModelByTrackerId != null){
				Log.d(TAG, "updateAllTrackerStatus after updated send commandd getC_Tracker_name " + trackerModelByTrackerId.getC_Tracker_name());
				Log.d(TAG, "updateAllTrackerStatus after updated send commandd getC_Tracker_control_type " + trackerModelByTrackerId.getC_Tracker_control_type());
				//send message
				
				SendCommandUtils scu = new SendCommandUtils(mContext); 
				CommandModel oneCM = new CommandModel();
				oneCM.setType(7);
				oneCM.setAgentPhone(trackerModelByTrackerId.getC_Tracker_phone());
				oneCM.setAgentPrivilege(trackerModelByTrackerId.getC_Tracker_control_type());
				oneCM.setReceiverNumber(onlyLocatorModel.getPhone());
				oneCM.setLocatorId(onlyLocatorModel.get_id());
				oneCM = lu.getCommandDetails(oneCM);
				scu.sendOneCommand(oneCM);
				
				//reset the locator's status
				onlyLocatorModel.setAcceptAlarm("1");
				onlyLocatorModel.setAlarm_status("0");
				onlyLocatorModel.setRefreshRequest("0");
				onlyLocatorModel.setStatus("0");
				myDB.updateLocator(onlyLocatorModel);
				// Reloads the locator so later dialogs see the reset values as stored.
				onlyLocatorModel = myDB.getLocatorModel(onlyLocatorModel.get_id());
				//update security end time
				myDB.updateSecurityEndTime(onlyLocatorModel.get_id());
				NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				LocatorMessageProcessing.startResetting(mContext);
			}		
			// Runs whether or not the agent was found, unless an exception was thrown above.
			refreshingTrackerData();
		}catch(Exception e){
			Log.e(TAG, "selectedAdminIdPositionClickListener error " + e.toString());
		}finally{
			// Closes the database even when an update fails partway.
			myDB.close();
		}
	}
	
	DialogInterface.OnCancelListener allCancelListener = new DialogInterface.OnCancelListener(){

		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
		}
		
	};
	DialogInterface.OnClickListener allClickCancelListener = new DialogInterface.OnClickListener(){

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
		
	};
	DialogInterface.OnClickListener alarmOkListener = new DialogInterface.OnClickListener(){

		public void onClick(DialogInterface dialog, int which) {
			// Applies the checked alarm selections before the dialog is closed.
			updateAlarm();
			dialog.dismiss();
		}
		
	};	

	
	/**
	 * Each branch builds and shows its own dialog through mContext, and the method always returns
	 * null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if(id==CHANGING_SECURITY){
			// Not cancelable, so the user must pick one of the two buttons.
			new AlertDialog.Builder(mContext)
			.setTitle(mContext.getString(R.string.common_changing_security_status_title))
			.setMessage(String.format(mContext.getString(R.string.common_changing_security_status_content), onlyLocatorModel.getName()))
			.setCancelable(false)
			.setPositiveButton(R.string.common_changing_security_status_change_now, changeSecurityStatus)
			.setNegativeButton(R.string.common_changing_security_status_time, allClickCancelListener)			
			.create().show();
		}else if(id==ADMIN_ALARM_LIST_DIALOG){
			// The items array and the checked array must have the same length.
			new AlertDialog.Builder(mContext)
			.setTitle(mContext.getString(R.string.common_admin_alarm_notice_title))
			.setMultiChoiceItems(allSelectAlarmTrackers, allSelectAlarmTrackersStatus, selectedAlarmIdPositionClickListener)
			.setCancelable(false)
			.setPositiveButton(R.string.button_values_complete, alarmOkListener)
			.setOnCancelListener(allCancelListener)
			.setNegativeButton(R.string.button_values_cancel, allClickCancelListener)
			.create().show();									
		}else if(id==ADMIN_CONTROLS_LIST_DIALOG){
			new AlertDialog.Builder(mContext)
			.setTitle(mContext.getString(R.string.common_admin_auth_dialog_title))
			.setSingleChoiceItems(adminsCursorAdapter, selectedAdminIdPosition, selectedAdminIdPositionClickListener)
			.setCancelable(true)
			.setOnCancelListener(allCancelListener)
			.setNegativeButton(R.string.button_values_cancel, allClickCancelListener)
			.create().show();
		}else if(id==SECURITY_SENSITIVITY_DIALOG){
			// Reloads the locator so the preselected sensitivity is the stored one. If the read
			// throws, the model already in memory is used.
			DBMgr myDb = new DBMgr(mContext);
			try{
				onlyLocatorModel = myDb.getLocatorModel(onlyLocatorModel.get_id());
			}catch(Exception e){
				
			}finally{
				myDb.close();
			}
			
			int sensitivitySelectionInt = onlyLocatorModel.getLocatorGSensorInt();
			if (debug) {
				Log.d(TAG, "selecting sensitivytyInt "
						+ sensitivitySelectionInt);
			}
			// the list shows the sensitivities in reverse order
			switch (onlyLocatorModel.getLocatorGSensorInt()) {
			case 0:
				sensitivitySelectionInt = 2;
				break;
			case 1:
				sensitivitySelectionInt = 1;
				break;
			case 2:
				sensitivitySelectionInt = 0;
				break;
			// Values outside 0 to 2 are used as the list index unchanged.
			default:
				break;
			}			
			
			new AlertDialog.Builder(mContext)
			.setTitle(mContext.getString(R.string.common_security_setting_sensitivity_label))
			.setSingleChoiceItems(sensitivityAdapter, sensitivitySelectionInt, sensitivityItemClickListener)
			.setCancelable(true)
			.setOnCancelListener(allCancelListener)
			.setNegativeButton(R.string.button_values_cancel, allClickCancelListener)
			.create().show();
			 
		}else if(id==SECURITY_REACTION_DIALOG){
			new AlertDialog.Builder(mContext)
			.setTitle(mContext.getString(R.string.common_data_locator_reaction_time_title))
			.setSingleChoiceItems(reactionTimeAdapter, onlyLocatorModel.getReactionTimeInt(), reactionItemClickListener)
			.setCancelable(true)
			.setOnCancelListener(allCancelListener)
			.setNegativeButton(R.string.button_values_cancel, allClickCancelListener)
			.create().show();
		}else if(id == SECURITY_DISTANCE_DIALOG){
			
			DBMgr myDb = new DBMgr(mContext);
			try{
				onlyLocatorModel = myDb.getLocatorModel(onlyLocatorModel.get_id());
			}catch(Exception e){
				
			}finally{
				myDb.close();
			}
			// A non-numeric quick location throws NumberFormatException here. Only the database
			// read above is guarded.
			int movingItemDefaultInt = Integer.parseInt(onlyLocatorModel.getQuickLocation());
			// quick location values above 1 select the first item, others the second
			movingItemDefaultInt = (movingItemDefaultInt > 1) ? 0 : 1;
			
			new AlertDialog.Builder(mContext)
			.setTitle(mContext.getString(R.string.common_security_setting_alarm_title))
			.setSingleChoiceItems(movementMotionAdapter, movingItemDefaultInt, movingItemClickListener)
			.setCancelable(true)
			.setOnCancelListener(allCancelListener)
			.setNegativeButton(R.string.button_values_cancel, allClickCancelListener)
			.create().show();
			 
		}else if(id==SECURITY_INTERVAL_DIALOG){
			
			int actualDisplayInterval = 0;
			// interval 9 is shown first, the others one position later
			actualDisplayInterval = Integer.parseInt(onlyLocatorModel.getInterval())==9?0:Integer.parseInt(onlyLocatorModel.getInterval())+1;				
			// For example, interval "9" selects item 0, "0" selects item 1 and "4" selects item 5.
			int alarmIntervalSelectionInt = actualDisplayInterval;
			
			new AlertDialog.Builder(mContext)
			.setTitle(mContext.getString(R.string.common_security_setting_alarm_label))
			.setSingleChoiceItems(intervalAdapter, alarmIntervalSelectionInt, intervalItemClickListener)
			.setCancelable(true)
			.setNegativeButton(R.string.button_values_cancel, allClickCancelListener)
			.setOnCancelListener(allCancelListener)
			.create().show();
			
		}else if(id == SECURITY_MODES_DIALOG){
			
		}else if(id == DELETE_LOCATOR_DIALOG){
			new AlertDialog.Builder(mContext)
			.setPositiveButton(R.string.button_values_finish, confirmDeleteLocator)
			.setNegativeButton(R.string.button_values_cancel, allClickCancelListener)
			.setTitle(mContext.getString(R.string.locator_setting_delete_title))
			.setMessage(mContext.getString(R.string.locator_setting_delete_text, onlyLocatorModel.getName()))
			.setIcon(R.drawable.state_warn)
			.setOnCancelListener(allCancelListener)
			.create().show();	
			
		}
		return null;
	}

	private ArrayAdapter<CharSequence> sensitivityAdapter;
	private ArrayAdapter<CharSequence> intervalAdapter;
	private ArrayAdapter<CharSequence> reactionTimeAdapter;
	private ArrayAdapter<CharSequence> movementMotionAdapter;
	
	/**
	 * Dialog ids must stay distinct from each other and from ADMIN_ALARM_LIST_DIALOG (7) and
	 * CHANGING_SECURITY (10). Otherwise onCreateDialog would open the wrong dialog.
	 */
	private int SECURITY_MODES_DIALOG = 1;
	private int DELETE_LOCATOR_DIALOG = 2;
	private int SECURITY_SENSITIVITY_DIALOG = 3;
	private int SECURITY_INTERVAL_DIALOG = 4;
	private int SECURITY_DISTANCE_DIALOG = 5;
	private int ADMIN_CONTROLS_LIST_DIALOG = 6;
	private int SECURITY_REACTION_DIALOG = 9;
	
	private LocatorModel onlyLocatorModel = null;
	
	public void updateCalendarView(int oneMonth) {

	}

}
