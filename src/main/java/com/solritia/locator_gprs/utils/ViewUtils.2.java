package com.solritia.locator_gprs.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.main.LocatorHistory;
import com.solritia.locator_gprs.main.LocatorMain;
import com.solritia.locator_gprs.main.LocatorMultipleInfo;
import com.solritia.locator_gprs.utils.models.CommandModel;
import com.solritia.locator_gprs.utils.models.DateQueryModel;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.models.SMSLogsModel;
import com.solritia.locator_gprs.utils.models.SecurityLogModel;
import com.solritia.locator_gprs.utils.models.TrackerModel;
import com.solritia.locator_gprs.utils.pagers.HistoryListPagerAdapter;
import com.solritia.locator_gprs.utils.receivers.SendCommandUtils;
import com.solritia.locator_gprs.views.CalendarDateView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class ViewUtils extends Activity implements View.OnClickListener, CalendarDateView.OnDateClickListener {
	
	private String TAG = "ViewUtils";
	private Context mContext;

	/**
	 * Static, so shared by every instance. A new instance clears views that an older one attached.
	 */
	public static  RelativeLayout locator_history_list_alarm_mapLayout;
	public static  RelativeLayout locator_history_list_mapLayout;
	
	private LocatorModel onlyLocatorModel=null;
	private boolean debug=true;

	
	private long locatorId;

	/**
	 * Starts null. generateDataAlarm must set it before size() is read below, or the catch
	 * swallows the call.
	 */
	private static EfficientItemizedOverlay alarmMapLayers = null;	

	private static  List<Overlay> mapOverlays=null;

	private ArrayAdapter<CharSequence> adapter;
	private ArrayAdapter<CharSequence> sensitivityAdapter;
	private ArrayAdapter<CharSequence> movingAdapter;
	private ArrayAdapter<CharSequence> intervalAdapter;
	private ArrayAdapter<CharSequence> reactionTimeAdapter;
	private ArrayAdapter<CharSequence> movementMotionAdapter;
	private LayoutInflater inflater;

	private ImageButton pick_date_range_CloseIB_Alarm;
	private TextView alarm_date_range_timeTV;
	private ListView alarmLocationsList;
	
	private MapController mc;
	private MapView onlyMapView;

	private Button locator_mapmode_mapmode_moreBTN, locator_mapmode_mapmode_lessBTN;
	private RelativeLayout locator_alarm_history_list_range_layout;
	private View MapControllerMapView=null;
	private View alarmHistoryView;
	/**
	 * -1 means no batch is selected.
	 */
	private long myBatch=-1;
	
	/**
	 * Runs when the delete is confirmed. When a locator model is loaded and a tracker row exists,
	 * a command goes to the device before the local data is removed. Every path ends by opening
	 * the next screen and finishing mContext, so mContext must be an Activity.
	 */
	DialogInterface.OnClickListener confirmDeleteLocator = new DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface dialog, int which) {
			int howManyLocators=-1;
			DBMgr myDB= new DBMgr(mContext);
			try {

				Log.d(TAG, "confirmDeleteLocator start delete locatorId " + locatorId);
				Log.d(TAG, "confirmDeleteLocator start delete onlyLocatorModel "
						+ onlyLocatorModel);
				if (onlyLocatorModel == null) {
					myDB.deleteAllLocatorData(locatorId);
				} else {

					SendCommandUtils scu = new SendCommandUtils(mContext);
					CommandModel oneCM = new CommandModel();
					TrackerModel tm= myDB.getTrackerModelByLocatorId(onlyLocatorModel.get_id());
					Log.d(TAG, "confirmDeleteLocator start delete locatorId " + tm);
					if(tm==null){
						myDB.deleteAllLocatorData(locatorId);
					}else{
						
						// Admin value "7" sends a type 9 command. Any other value sends type 8 and
						// names the tracker phone to remove.
						if(tm.getC_Tracker_admin().equals("7")){
							oneCM.setType(9);
						}else{
							oneCM.setType(8);
							oneCM.setRemovePhone(tm.getC_Tracker_phone());
						}
						oneCM.setReceiverNumber(onlyLocatorModel.getPhone());
						oneCM.setLocatorId(onlyLocatorModel.get_id());
						scu.sendOneCommand(oneCM);
						// Local rows are deleted only after sendOneCommand returns. If it throws,
						// the delete is skipped and the outer catch logs it.
						myDB.deleteAllLocatorData(locatorId);
					}					
				}
				NotificationManager nm  = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				// An exception from resetting is caught here, so it never reaches the outer log
				// line and never stops the navigation below.
				try{
					LocatorMessageProcessing.startResetting(mContext);
				}catch(Exception cde){
					
				}
				
			} catch (Exception cde) {
				Log.e(TAG, "error in  confirmDeleteLocator " + cde.toString());
			}finally{
				// The count is read after the delete attempt, even a failed one. Any remaining
				// locator leads to LocatorMultipleInfo, and none leads to LocatorMain.
				howManyLocators=myDB.selectLocatorCnt();
				myDB.close();
				if(howManyLocators>0){
					Log.d(TAG, " confirmDeleteLocator howManyLocators "+ howManyLocators);
					Intent intent = new Intent(mContext, LocatorMultipleInfo.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Bundle oneBund = new Bundle();
					oneBund.putBoolean(mContext.getString(R.string.bypass_password_key), false);
					oneBund.putLong(mContext.getString(R.string.add_single_locator_id), locatorId);
					intent.putExtras(oneBund);
					mContext.startActivity(intent);
				}else{
					Log.d(TAG, " confirmDeleteLocator howManyLocators "+ howManyLocators);
					Intent oneI = new Intent(mContext,LocatorMain.class);
					Bundle oneBund = new Bundle();
					oneBund.putBoolean(mContext.getString(R.string.bypass_password_key), false);
					oneBund.putLong(mContext.getString(R.string.add_single_locator_id), locatorId);
					oneBund.putString(mContext.getString(R.string.add_single_waiting_status), "false");
					oneI.putExtras(oneBund);
					oneI.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mContext.startActivity(oneI);
				}
				((Activity)mContext).finish();
			}
			dialog.dismiss();
		}
	};
	

	DialogInterface.OnClickListener allClickCancelListener = new DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface dialog, int which) {
			
			dialog.dismiss();
			
		}
	};
	DialogInterface.OnClickListener alarmOkListener = new DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface dialog, int which) {
			updateAlarm();
			dialog.dismiss();
			
		}
	};
	
	
	/**
	 * Built directly with a context rather than started as an Activity. All inflation, resources
	 * and DB access go through mContext.
	 */
	public ViewUtils(Context _context,long locatorId) {
		super();
		this.locatorId=locatorId;
		mContext=_context;
		inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		adapter = ArrayAdapter.createFromResource(mContext, R.array.security_modes_array,
				android.R.layout.simple_spinner_dropdown_item);
		sensitivityAdapter = ArrayAdapter.createFromResource(mContext,
				R.array.security_sensitivity_array,
				android.R.layout.simple_spinner_dropdown_item);
		movingAdapter = ArrayAdapter.createFromResource(mContext, R.array.security_distance_array,
				android.R.layout.simple_spinner_dropdown_item);
		intervalAdapter = ArrayAdapter.createFromResource(mContext, R.array.security_interval_array,
				android.R.layout.simple_spinner_dropdown_item);
		reactionTimeAdapter = ArrayAdapter.createFromResource(mContext,
				R.array.reaction_time_array,
				android.R.layout.simple_spinner_dropdown_item);
		movementMotionAdapter = ArrayAdapter.createFromResource(mContext,
				R.array.security_meter_motion_array,
				android.R.layout.simple_spinner_dropdown_item);
	}
	/**
	 * Rebuilds the alarm history map and returns the same root view on every call after the first.
	 * Errors inside the try are only logged, so a partly filled view can come back.
	 */
	public View getLocationAlarmMapView(long locatorId,long batch,DateQueryModel alarmDqm) {
		myBatch=batch;
		if(myBatch>-1){
			batch=myBatch;
		}
		if(debug){
			Log.d(TAG, "AVU getLocationAlarmMapView start" );
		}
		HistoryListPagerAdapter.setWhichMap(1, true);
		HistoryListPagerAdapter.setWhichMap(0, false);
		
		DBMgr myDb = new DBMgr(mContext);
		if (alarmHistoryView == null) {
			alarmHistoryView = inflater.inflate(R.layout.locator_history_list, null, false);
			alarmLocationsList = (ListView) alarmHistoryView.findViewById(R.id.historyListMainView);
			alarmLocationsList.setSelector(R.style.AlarmHistoryListView);
			locator_alarm_history_list_range_layout = (RelativeLayout) alarmHistoryView.findViewById(R.id.locator_history_list_range_layout);
			locator_history_list_alarm_mapLayout = (RelativeLayout) alarmHistoryView.findViewById(R.id.locator_history_list_alarm_mapLayout);
			
		}else{
			// A View can have only one parent. Both shared layouts are emptied so the map view can
			// be attached again at the end without addView throwing.
			locator_history_list_alarm_mapLayout.removeAllViews();
			locator_history_list_alarm_mapLayout.removeAllViewsInLayout();
			locator_history_list_alarm_mapLayout.invalidate();
			if(locator_history_list_mapLayout!=null){
				locator_history_list_mapLayout.removeAllViews();
				locator_history_list_mapLayout.removeAllViewsInLayout();
				locator_history_list_mapLayout.invalidate();
			}
		}
		// Type 1 reloads location logs with LocatorHistory.currentNormalDQM.
		clearMapViewAndResetListView(1);
		Log.d(TAG, "alarmDqm " + alarmDqm);
		if (alarmDqm != null) {
			locator_alarm_history_list_range_layout.setVisibility(View.VISIBLE);
			// The close button gets its listener but stays hidden.
			pick_date_range_CloseIB_Alarm.setOnClickListener(this);
			pick_date_range_CloseIB_Alarm.setVisibility(View.GONE);
			alarm_date_range_timeTV.setText(mContext.getString(R.string.common_data_date_picker_start)
					+ alarmDqm.getStartCalShortString()
					+ mContext.getString(R.string.common_data_date_picker_end)
					+ alarmDqm.getEndCalShortString());
		}else{
			locator_alarm_history_list_range_layout.setVisibility(View.GONE);
		}
		try {
			onlyLocatorModel = myDb.getLocatorModel(locatorId);
			if(debug){
				Log.d(TAG, "AVU getLocationAlarmMapView start" +locator_history_list_alarm_mapLayout);
			}
			if (locator_history_list_alarm_mapLayout != null) {
				alarmLocationsList.setVisibility(View.GONE);
				if(debug){
					Log.d(TAG, "AVU getLocationAlarmMapView removeAllViews " +locator_history_list_alarm_mapLayout);
				}
				locator_history_list_alarm_mapLayout.removeAllViews();
				if(debug){
					Log.d(TAG, "AVU getLocationAlarmMapView removeAllViews " +locator_history_list_alarm_mapLayout);
				}
				if(debug){
					Log.d(TAG, "AVU getLocationAlarmMapView onlyMapView " +onlyMapView);
				}
				if(debug){
					Log.d(TAG, "AVU getLocationAlarmMapView onlyMapView " +onlyMapView);
				}
				locator_mapmode_mapmode_moreBTN.setVisibility(View.GONE);
				locator_mapmode_mapmode_lessBTN.setVisibility(View.GONE);
				mapOverlays = onlyMapView.getOverlays();
				// Cleared so repeated calls do not stack overlays.
				mapOverlays.clear();
				mc = onlyMapView.getController();
				onlyMapView.setBuiltInZoomControls(true);
				onlyMapView.setEnabled(true);
				onlyMapView.setClickable(true);
				onlyMapView.removeAllViews();
				onlyMapView.removeAllViewsInLayout();
				onlyMapView.invalidate();
				// Added first so the alarm markers, added later, draw above the line, because
				// overlays draw in list order.
				LineOverlay ll = new LineOverlay(locatorId, batch, mContext);/* 画线 */
				mapOverlays.add(ll);
				generateDataAlarm(locatorId, 1, batch, onlyMapView,alarmDqm);
				if(debug){
					Log.d(TAG, "AVU getLocationAlarmMapView acutalMapLayers " + alarmMapLayers.size());
				}
				if (alarmMapLayers.size() > 0) {
					mapOverlays.add(alarmMapLayers);
					// Focus starts on the last item. A single item disables all stepping, and more
					// than one disables only "next".
					mc.animateTo(alarmMapLayers.getItem(alarmMapLayers.size() - 1).getPoint());
					alarmMapLayers.setFocus(alarmMapLayers.getItem(alarmMapLayers.size() - 1));
					if(alarmMapLayers.size()==1){
						setAllDisable();
					}else{
						setNextDisable();
					}
				}
				Log.d(TAG, "AVU getLocationAlarmMapView locator_alarm_history_list_range_layout " +locator_alarm_history_list_range_layout);
				Log.d(TAG, "AVU getLocationAlarmMapView pick_date_range_CloseIB_Alarm " +pick_date_range_CloseIB_Alarm);
				Log.d(TAG, "AVU getLocationAlarmMapView alarm_date_range_timeTV " +alarm_date_range_timeTV);
				Log.d(TAG, "AVU getLocationAlarmMapView batch " +batch);
				Log.d(TAG, "AVU getLocationAlarmMapView batch " +batch);
				Log.d(TAG, "AVU getLocationAlarmMapView locator_alarm_history_list_range_layout " +locator_alarm_history_list_range_layout);
				
				// A selected batch shows its time range. The first SMS log gives the start and the
				// last gives the end.
				if(batch>-1){

					String finalTime="";
					SecurityLogModel oneSecureLog=new SecurityLogModel(); 
					locator_alarm_history_list_range_layout.setVisibility(View.VISIBLE);
					pick_date_range_CloseIB_Alarm.setOnClickListener(this);
					pick_date_range_CloseIB_Alarm.setVisibility(View.GONE);
					alarm_date_range_timeTV.setTextSize(14);
					SMSLogsModel tmpdLogModelEnd=myDb.getlocatorFirstSMSLogModel(locatorId, batch,mContext);
					Log.d(TAG, "AVU getLocationAlarmMapView starttime " +tmpdLogModelEnd);
					sdf=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					if(tmpdLogModelEnd!=null){
						Calendar dbLogCal=Calendar.getInstance();
						dbLogCal.setTimeInMillis(tmpdLogModelEnd.getSmsTimeMillis());
						Log.d(TAG, "AVU getLocationAlarmMapView start getSmsTimeMillis " +tmpdLogModelEnd.getSmsTimeMillis());
						Log.d(TAG, "AVU getLocationAlarmMapView start getSmsTime " +tmpdLogModelEnd.getSmsTime());
						
						oneSecureLog.setStarttime(sdf.format(dbLogCal.getTime()));
						Log.d(TAG, "AVU getLocationAlarmMapView start sdf.format(dbLogCal.getTime()) " +sdf.format(dbLogCal.getTime()));
						// Drops the last three characters of the SMS time string.
						finalTime=finalTime+tmpdLogModelEnd.getSmsTime().substring(0,tmpdLogModelEnd.getSmsTime().length()-3)+" ~ ";
					}
					SMSLogsModel tmpLogModelStart=myDb.getlocatorLastSMSLogModel(locatorId, batch,mContext);
					Log.d(TAG, "AVU getLocationAlarmMapView endTime " +tmpLogModelStart);
					sdf=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					if(tmpLogModelStart!=null){
						Calendar dbLogCal=Calendar.getInstance();
						dbLogCal.setTimeInMillis(tmpLogModelStart.getSmsTimeMillis());
						Log.d(TAG, "AVU getLocationAlarmMapView endtime getSmsTimeMillis " +tmpLogModelStart.getSmsTimeMillis());
						Log.d(TAG, "AVU getLocationAlarmMapView  endtime getSmsTime " +tmpLogModelStart.getSmsTime());
						oneSecureLog.setEndTime(sdf.format(dbLogCal.getTime()));
						Log.d(TAG, "AVU getLocationAlarmMapView  endtime  sdf.format(dbLogCal.getTime()) " +sdf.format(dbLogCal.getTime()));
						finalTime=finalTime+tmpLogModelStart.getSmsTime().substring(0,tmpLogModelStart.getSmsTime().length()-3);
					}
					if(finalTime.equals("")){
						// The yyyy/MM/dd HH:mm:ss values lose their seconds here, so "10:20:30"
						// shows as "10:20".
						alarm_date_range_timeTV.setText(oneSecureLog.getStarttime().substring(0, oneSecureLog.getStarttime().length()-3)+" ~ "+oneSecureLog.getEndTime().substring(0,oneSecureLog.getEndTime().length()-3));
					}else{
						alarm_date_range_timeTV.setText(finalTime);
					}
				}else if(alarmDqm==null){
					locator_alarm_history_list_range_layout.setVisibility(View.GONE);
				}
				
				// Cleared again just before addView, so MapControllerMapView is never added twice.
				locator_history_list_alarm_mapLayout.removeAllViews();
				locator_history_list_alarm_mapLayout.removeAllViewsInLayout();
				onlyMapView.invalidate();
				locator_history_list_alarm_mapLayout.addView(MapControllerMapView);
				locator_history_list_alarm_mapLayout.bringToFront();
				locator_history_list_alarm_mapLayout.setVisibility(View.VISIBLE);
				locator_history_list_alarm_mapLayout.invalidate();
				
			}
			// Marks map 1 as active again after loading.
			HistoryListPagerAdapter.setWhichMap(1, true);
		} catch (Exception cde) {
			Log.e(TAG, "error in getLocationAlarmMapView " + cde.toString());

		} finally {
			myDb.close();
		}
		

		return alarmHistoryView;
	}
	/**
	 * Type 0 reloads alarm logs with currentAlarmDQM, type 1 reloads location logs, and any other
	 * value does nothing.
	 */
	public void clearMapViewAndResetListView(int type)
	{

		if(type==0){
			getAlarmLogData(locatorId, LocatorHistory.currentAlarmDQM);
		}else if(type==1){
			getMyLocationLogsData(locatorId, 0, LocatorHistory.currentNormalDQM);
		}
	}
	/**
	 * Shared field that getLocationAlarmMapView reassigns before each use. The pattern must stay
	 * in step with the three-character trim.
	 */
	private SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
}
