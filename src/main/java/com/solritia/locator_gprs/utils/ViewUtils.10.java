package com.solritia.locator_gprs.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.models.CommandModel;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.models.TrackerModel;
import com.solritia.locator_gprs.utils.receivers.SendCommandUtils;
import com.solritia.locator_gprs.views.CalendarDateView;
import java.util.ArrayList;

/**
 * Activity that builds the edit-locator page and applies alarm subscription choices for the
 * trackers of one locator. It is also the click and date-click listener for the views it builds.
 */
public class ViewUtils extends Activity implements View.OnClickListener,CalendarDateView.OnDateClickListener{
	private String TAG = "ViewUtils";
	
    private Context mContext;
    private LayoutInflater inflater;
	
	//edit_locator_page
	private TextView locator_display_editTV;
	private ImageView locator_display_pictureIV;

	private long locatorId;
	
	private TextView edit_locator_page_locator_locator_versionTV;
	
	private LocatorModel onlyLocatorModel =  null;
	
	//alarm
	private boolean[] allSelectAlarmTrackersStatus =null;
	private String[] allSelectAlarmTrackers =null;
	private long[] allSelectAlarmTrackersIds =null;
	private ArrayList<TrackerModel> allSelectAlarmTrackersStatusModel = new ArrayList<TrackerModel>();
	
	/**
	 * Returns null if the locator is not in the database or any step throws. On success it stores
	 * locatorId and onlyLocatorModel, which updateAlarm later reads for the receiver phone and
	 * locator id.
	 */
	public View getEditLocatorView(long locatorId){
		Log.d(TAG, "getEditLocatorView refreshing .....");
		Log.d(TAG, "getEditLocatorView refreshing .....");
		Log.d(TAG, "getEditLocatorView refreshing .....");
		Log.d(TAG, "getEditLocatorView refreshing .....");
		Log.d(TAG, "getEditLocatorView refreshing .....");
		View tmpView = null;
		DBMgr myDB = null;
		
		try{
			this.locatorId = locatorId;
			// Inflated without a parent, so the caller must attach the returned view.
			tmpView =  inflater.inflate(R.layout.edit_locator_page, null, false);	
			RelativeLayout edit_locator_page_deleteLoctor_OutterLayout = (RelativeLayout)tmpView.findViewById(R.id.edit_locator_page_deleteLoctor_OutterLayout);
			
			locator_display_pictureIV = (ImageView) tmpView.findViewById(R.id.locator_display_pictureIV);
			locator_display_editTV = (TextView) tmpView.findViewById(R.id.locator_display_editTV);
			locator_display_editTV.setVisibility(View.VISIBLE);
			TextView locator_display_nameTV = (TextView) tmpView.findViewById(R.id.locator_display_nameTV);
			TextView locator_display_phoneTV = (TextView) tmpView.findViewById(R.id.locator_display_phoneTV);
			TextView edit_locator_page_locator_nameTV = (TextView) tmpView.findViewById(R.id.edit_locator_page_locator_nameTV);
			
			ImageButton edit_locator_page_updateNameIB = (ImageButton) tmpView.findViewById(R.id.edit_locator_page_updateNameIB);
			ImageButton edit_locator_page_deleteLocatorIB = (ImageButton) tmpView.findViewById(R.id.edit_locator_page_deleteLocatorIB);
			edit_locator_page_locator_locator_versionTV = (TextView) tmpView.findViewById(R.id.edit_locator_page_locator_locator_versionTV);
			
			//Click event
			
			edit_locator_page_updateNameIB.setOnClickListener(this);
			edit_locator_page_deleteLocatorIB.setOnClickListener(this);
			
			locator_display_pictureIV.setOnClickListener(this);
			
		
			
			//assign value
			myDB = new DBMgr(mContext);
			Log.d(TAG, "getEditLocatorView refreshing locatorId "+ locatorId);
			onlyLocatorModel = myDB.getLocatorModel(locatorId);
			// Returning here still runs the finally block, so the database is closed.
			if(onlyLocatorModel == null){return null;};
			Log.d(TAG, "getEditLocatorView refreshing locatorId getName "+ onlyLocatorModel.getName());
			Log.d(TAG, "getEditLocatorView refreshing onlyLocatorModel "+ onlyLocatorModel);
			
			edit_locator_page_locator_locator_versionTV.setText(onlyLocatorModel.getLocatorVersion());
			locator_display_nameTV.setText(onlyLocatorModel.getName());
			locator_display_phoneTV.setText(onlyLocatorModel.getPhone());
			edit_locator_page_locator_nameTV.setText(onlyLocatorModel.getName());
			Log.d(TAG, "getEditLocatorView refreshing onlyLocatorModel "+ onlyLocatorModel.getPhotoPath());
			// A null or empty photo path, or a failed image load, falls back to the default
			// picture.
			if(onlyLocatorModel.getPhotoPath()!= null && !"".equals(onlyLocatorModel.getPhotoPath())){
				try{
					Drawable d = Drawable.createFromPath(onlyLocatorModel.getPhotoPath());
					Log.d(TAG, "getEditLocatorView refreshing onlyLocatorModel "+ d);
					locator_display_pictureIV.setBackgroundDrawable(d);
				}catch(Exception e){
					locator_display_pictureIV.setBackgroundResource(R.drawable.pic);
					Log.d(TAG, "getEditLocatorView refreshing fail back to normal ");
				}
				
			}else{
				locator_display_pictureIV.setBackgroundResource(R.drawable.pic);
			}
			// The delete section is shown only when the tracker's control type is neither "3" nor
			// "2". With no tracker it keeps its layout default.
			TrackerModel oneTrackerModel = myDB.getTrackerModelByLocatorId(locatorId);
			if(oneTrackerModel != null){
				if(!oneTrackerModel.getC_Tracker_control_type().equals("3") &&!oneTrackerModel.getC_Tracker_control_type().equals("2")  ){
					edit_locator_page_deleteLoctor_OutterLayout.setVisibility(View.VISIBLE);
				}else{
					edit_locator_page_deleteLoctor_OutterLayout.setVisibility(View.GONE);
				}
				
			}
			
			
			
		}catch(Exception e){
			Log.e(TAG, "ViewUtils  getEditLocatorView error "+ e.toString());
			return null;
		}finally{
			if(myDB!= null)
				myDB.close();
		}
		
		return tmpView;
	}
	
	private String getTrackerControls(String deviceType, String permission){
		String onePermission ="";
		if(deviceType.equals("A")){
			
		}
		return onePermission;
	}
	
	/**
	 * Requires allSelectAlarmTrackers, allSelectAlarmTrackersStatus, allSelectAlarmTrackersIds and
	 * allSelectAlarmTrackersStatusModel to be parallel by index. The loop length comes from
	 * allSelectAlarmTrackers. An exception is logged and stops the loop, so later trackers keep
	 * their old state.
	 */
	private void updateAlarm(){
		DBMgr myDB = null;
		
		StringBuffer newNames = new StringBuffer();
		try{
			myDB = new DBMgr(mContext);
			LocatorUtils lu = new LocatorUtils(mContext);
			for(int i = 0;i<allSelectAlarmTrackers.length;i++){
				Log.i(TAG, allSelectAlarmTrackers[i] + " selected: "+ allSelectAlarmTrackersStatus[i]);
				String myFinalCT;
				TrackerModel tmpTM = allSelectAlarmTrackersStatusModel.get(i);
				if(allSelectAlarmTrackersStatus[i]){
					allSelectAlarmTrackersStatus[i] = true;
					Log.i(TAG, allSelectAlarmTrackers[i] + " selected: tmpTM.getC_Tracker_device_type() "+ tmpTM.getC_Tracker_device_type());
					Log.i(TAG, allSelectAlarmTrackers[i] + " selected: tmpTM.getC_Tracker_control_type() "+ tmpTM.getC_Tracker_control_type());
					 // The new control type is derived from the device type, the current control
					 // type and whether the alarm is being turned on.
					 myFinalCT = lu.processCurrentControlType(tmpTM.getC_Tracker_device_type(), tmpTM.getC_Tracker_control_type(), true);
					Log.i(TAG, allSelectAlarmTrackers[i] + " selected: tmpTM.getC_Tracker_device_type() "+ tmpTM.getC_Tracker_device_type());
					Log.i(TAG, allSelectAlarmTrackers[i] + " selected: tmpTM.getC_Tracker_control_type() "+ tmpTM.getC_Tracker_control_type());
					
					myDB.updateTrackerAlarm(allSelectAlarmTrackersIds[i],"1",myFinalCT);
					
					newNames.append(allSelectAlarmTrackers[i]+",");
					// A type 7 command is sent only when the stored notify flag was "0", meaning
					// the alarm has just been switched on. Trackers already subscribed get only
					// the database update.
					if(tmpTM.getC_Tracker_alarm_notify().equals("0")){
						if(tmpTM != null){
							TrackerModel subMo = myDB.getTrackerModelByTrackerId(tmpTM.get_id());
							SendCommandUtils scu = new SendCommandUtils(mContext);
							CommandModel oneCM = new CommandModel();
							oneCM.setType(7);
							oneCM.setAgentPhone(subMo.getC_Tracker_phone());
							oneCM.setAgentPrivilege(subMo.getC_Tracker_control_type());
							oneCM.setReceiverNumber(onlyLocatorModel.getPhone());
							oneCM.setLocatorId(onlyLocatorModel.get_id());
							// getCommandDetails returns the model that is sent, so its result
							// replaces oneCM.
							oneCM = lu.getCommandDetails(oneCM);
							scu.sendOneCommand(oneCM);
						}
					}
				}else{
					allSelectAlarmTrackersStatus[i] = false;
					Log.i(TAG, allSelectAlarmTrackers[i] + " selected: tmpTM.getC_Tracker_device_type() "+ tmpTM.getC_Tracker_device_type());
					Log.i(TAG, allSelectAlarmTrackers[i] + " selected: tmpTM.getC_Tracker_control_type() "+ tmpTM.getC_Tracker_control_type());
					 myFinalCT = lu.processCurrentControlType(tmpTM.getC_Tracker_device_type(), tmpTM.getC_Tracker_control_type(), false);
					Log.i(TAG, allSelectAlarmTrackers[i] + " selected: myFinalCT "+ myFinalCT);
					myDB.updateTrackerAlarm(allSelectAlarmTrackersIds[i],"0",myFinalCT);
					// send command here for un-subscribe
					if(tmpTM.getC_Tracker_alarm_notify().equals("1")){
						if(tmpTM != null){
							TrackerModel subMo = myDB.getTrackerModelByTrackerId(tmpTM.get_id());
							SendCommandUtils scu = new SendCommandUtils(mContext);
							CommandModel oneCM = new CommandModel();
							oneCM.setType(7);
							oneCM.setAgentPhone(subMo.getC_Tracker_phone());
							oneCM.setAgentPrivilege(subMo.getC_Tracker_control_type());
							oneCM.setReceiverNumber(onlyLocatorModel.getPhone());
							oneCM.setLocatorId(onlyLocatorModel.get_id());
							oneCM = lu.getCommandDetails(oneCM);
							scu.sendOneCommand(oneCM);
						}
					}
				}
			}
			// Runs once, after every tracker is written. It is skipped if any update or send
			// throws.
			refreshingTrackerData();
		}catch(Exception e){
			Log.e(TAG, "error alarmOkListener "+e.toString());
		}finally{
			myDB.close();
		}
		
	}

	private void shareTo(){
		
	}
}
