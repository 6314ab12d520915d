package com.solritia.locator_gprs.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.maps.MapView;
import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.main.LocatorHistory;
import com.solritia.locator_gprs.utils.models.DateQueryModel;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.models.SecurityLogModel;
import com.solritia.locator_gprs.utils.models.TrackerModel;
import com.solritia.locator_gprs.utils.pagers.HistoryListPagerAdapter;
import com.solritia.locator_gprs.views.CalendarDateView;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds the alarm-history list and the tracker-admin editor views, and acts as the click listener
 * for their buttons and for calendar date picks.
 */
public class ViewUtils extends Activity implements View.OnClickListener, CalendarDateView.OnDateClickListener {
	private TextView historyListEmptyView;
	private TextView historyAlarmListEmptyView;
	private String TAG = "ViewUtils";
	private LocatorModel onlyLocatorModel = null;
	private boolean debug = true;

	private TextView no_data_record_layout;
	private MapView onlyMapView;
	
	private Button locator_mapmode_mapmode_prevBTN;
	private Button locator_mapmode_mapmode_lessBTN;
	private Button locator_mapmode_mapmode_moreBTN;
	private Button locator_mapmode_mapmode_nextBTN;
	public Button locator_mapmode_mapmode_zoomOutBTN;
	public Button locator_mapmode_mapmode_zoomInBTN;
	private RelativeLayout locator_mapmode_mapmode_buttonsLayout;
	private RelativeLayout locator_history_list_range_layout;
	public static RelativeLayout locator_history_list_alarm_mapLayout;
	
	private TextView alarm_date_range_timeTV;
	private ImageButton  pick_date_range_CloseIB_Alarm;
	private RelativeLayout locator_alarm_history_list_range_layout;
	
	
	private Drawable standByDrawable;

	private View alarmHistoryView;
	private ListView alarmLocationsList;

	private HistoryNewListAlarmAdapter historyLocationAlarmEA;
	
	private TextView edit_locator_admin_controls_TextTV;
	private TextView edit_locator_admin_alarm_TextTV;
	private TextView edit_locator_admin_manage_TextTV;

	private ImageButton edit_locator_admin_controlsIB;
	private ImageButton edit_locator_admin_alarmIB;
	private ImageButton edit_locator_admin_manageIB;

	private Context mContext;
	private LayoutInflater inflater;

	private ArrayAdapter<CharSequence> adapter;

	private View MapControllerMapView = null;
	
	private long locatorId;
	private HashMap<String, TrackerModel> allMyTrackers = null;
	private TrackerModel myAdminTrackerModel = null;
	
	private boolean[] allSelectAlarmTrackersStatus = null;
	private String[] allSelectAlarmTrackers = null;
	private long[] allSelectAlarmTrackersIds = null;
	private ArrayList<TrackerModel> allSelectAlarmTrackersStatusModel = new ArrayList<TrackerModel>();
	
	private AdminsAdapter adminsCursorAdapter;
	
	/**
	 * Returns the alarm-history view for one locator, optionally limited to a date range. The view
	 * and its map controls are inflated once and reused on later calls. Any exception is
	 * swallowed, and the view is returned in whatever state it reached.
	 */
	public View getAlarmLogData(long locatorId, DateQueryModel dqm) {
		Cursor oneCursor = null;

		// On the first call, inflate the view and cache its child views in fields; later calls
		// only reset the map area.
		if(alarmHistoryView == null) {
			alarmHistoryView = inflater.inflate(R.layout.locator_history_list, null, false);
			alarmLocationsList = (ListView)alarmHistoryView.findViewById(R.id.historyListMainView);
			locator_alarm_history_list_range_layout = (RelativeLayout)alarmHistoryView.findViewById(R.id.locator_history_list_range_layout);
			alarm_date_range_timeTV = (TextView)alarmHistoryView.findViewById(R.id.pick_date_range_TimeTV);
			pick_date_range_CloseIB_Alarm = (ImageButton) alarmHistoryView.findViewById(R.id.pick_date_range_CloseIB);
			locator_history_list_alarm_mapLayout = (RelativeLayout)alarmHistoryView.findViewById(R.id.locator_history_list_alarm_mapLayout);

		}else{
			// Clears the alarm map from an earlier item click so a stale map is not shown beside
			// the new list.
			locator_history_list_alarm_mapLayout.removeAllViews();
			locator_history_list_alarm_mapLayout.removeAllViewsInLayout();
			locator_history_list_alarm_mapLayout.invalidate();
		}
		// The map controller is inflated only once, so its six buttons are bound to this listener
		// only once.
		if(null == MapControllerMapView) {
			MapControllerMapView = inflater.inflate(R.layout.history_map_view, null);
			if (debug) Log.d(TAG,"AVU getAlarmLogData MapControllerMapView " + MapControllerMapView);
			locator_mapmode_mapmode_buttonsLayout = (RelativeLayout)MapControllerMapView.findViewById(R.id.locator_mapmode_mapmode_buttonsLayout);
			locator_mapmode_mapmode_buttonsLayout.setVisibility(View.VISIBLE);
			locator_mapmode_mapmode_prevBTN = (Button)MapControllerMapView.findViewById(R.id.locator_mapmode_mapmode_prevBTN);
			locator_mapmode_mapmode_nextBTN = (Button)MapControllerMapView.findViewById(R.id.locator_mapmode_mapmode_nextBTN);
			locator_mapmode_mapmode_lessBTN = (Button)MapControllerMapView.findViewById(R.id.locator_mapmode_mapmode_lessBTN);
			locator_mapmode_mapmode_moreBTN = (Button)MapControllerMapView.findViewById(R.id.locator_mapmode_mapmode_moreBTN);
			locator_mapmode_mapmode_zoomInBTN = (Button)MapControllerMapView.findViewById(R.id.locator_mapmode_mapmode_zoomInBTN);
			locator_mapmode_mapmode_zoomOutBTN = (Button)MapControllerMapView.findViewById(R.id.locator_mapmode_mapmode_zoomOutBTN);

			locator_mapmode_mapmode_prevBTN.setOnClickListener(this);
			locator_mapmode_mapmode_nextBTN.setOnClickListener(this);
			locator_mapmode_mapmode_lessBTN.setOnClickListener(this);
			locator_mapmode_mapmode_moreBTN.setOnClickListener(this);
			locator_mapmode_mapmode_zoomInBTN.setOnClickListener(this);
			locator_mapmode_mapmode_zoomOutBTN.setOnClickListener(this);
			
			onlyMapView = (MapView)MapControllerMapView.findViewById(R.id.map);
			no_data_record_layout =  (TextView)MapControllerMapView.findViewById(R.id.no_data_record_layout);
			// Kept INVISIBLE rather than GONE, so the notice still takes up its layout space.
			no_data_record_layout.setVisibility(View.INVISIBLE);
		}
		DBMgr myDB = new DBMgr(mContext);
		standByDrawable = mContext.getResources().getDrawable(R.drawable.object_standby_s);
		alarmLocationsList.setVisibility(View.VISIBLE);
		historyAlarmListEmptyView = (TextView)alarmHistoryView.findViewById(R.id.historyListEmptyView);
		
		StringBuffer myWhereSql = new StringBuffer();
		try {
			myWhereSql.setLength(0);
			// The locator id is a long, so it is concatenated without quotes.
			myWhereSql.append("locator_id = "
					+ locatorId + " ");
			// alarm reports only
			myWhereSql.append(" AND ( report_type = '1' ");
			myWhereSql.append(" ) ");

			// A null query hides the range bar. A non-null query with a negative start date adds
			// no date filter and leaves the range bar's visibility unchanged.
			if(dqm != null) {
				Log.d(TAG, "getMyLocationLogsData dqm.getSelectedStartDate() " + dqm.getSelectedStartDate());
				Log.d(TAG, "getMyLocationLogsData getStartCalString " + dqm.getStartCalString());
				Log.d(TAG, "getMyLocationLogsData getEndCalString " + dqm.getEndCalString());
				Log.d(TAG, "getMyLocationLogsData getStartCalShortString() " + dqm.getStartCalShortString());
				Log.d(TAG, "getMyLocationLogsData getEndCalShortString() " + dqm.getEndCalShortString());
				if(dqm != null && dqm.getSelectedStartDate() >=0){
					locator_alarm_history_list_range_layout.setVisibility(View.VISIBLE);
					// Both bounds are inclusive, so a log stamped exactly at the start or end
					// millis is included.
					myWhereSql.append(" AND ( sms_time_millis  >= " + dqm.getStartCalMillis());
					myWhereSql.append(" AND sms_time_millis <= "+ dqm.getEndCalMillis() +" )");

					Log.d(TAG, "getMyLocationLogsData myWhereSql " + myWhereSql);
					pick_date_range_CloseIB_Alarm.setVisibility(View.VISIBLE);
					// The close button shares this listener with the map buttons and the admin
					// buttons.
					pick_date_range_CloseIB_Alarm.setOnClickListener(this);
					alarm_date_range_timeTV.setText(new StringBuilder(mContext.getString(R.string.common_data_date_picker_start))
					.append(dqm.getStartCalShortString()).append(mContext.getString(R.string.common_data_date_picker_end))
					.append(dqm.getEndCalShortString()).toString());
					
					Log.d(TAG, "getAlarmLogData dqmAlarm() " + dqm);
					Log.d(TAG, "getAlarmLogData dqmAlarm.getEndCalShortString() " + dqm.getStartCalShortString());
					Log.d(TAG, "getAlarmLogData dqmAlarm.getEndCalShortString() " + dqm.getEndCalShortString());
				}
			}
			else {
				locator_alarm_history_list_range_layout.setVisibility(View.GONE);
			}
			
			// Newest first, so position 0 in the list is the most recent alarm.
			oneCursor = myDB.selectWhere("SMSLogs",myWhereSql.toString(),"sms_time_millis desc ");
			onlyLocatorModel = myDB.getLocatorModel(locatorId);
			
			
			Log.d(TAG, "alarm logs history set " + oneCursor.getCount());
			// With no rows, the range bar is hidden too, even if a date range was chosen.
			if(oneCursor.getCount() == 0) {
				historyAlarmListEmptyView.setVisibility(View.VISIBLE);
				alarmLocationsList.setVisibility(View.GONE);
				locator_alarm_history_list_range_layout.setVisibility(View.GONE);
			}
			else {
				historyAlarmListEmptyView.setVisibility(View.GONE);
				alarmLocationsList.setVisibility(View.VISIBLE);
				historyLocationAlarmEA = new HistoryNewListAlarmAdapter(mContext, oneCursor);
				alarmLocationsList.setAdapter(historyLocationAlarmEA);
				alarmLocationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
						// Marks the tapped row with the alarm fill colour before its map is
						// opened.
						view.setBackgroundColor(mContext.getResources().getColor(
								R.color.GSMFillAlarmColor));
						Log.d(TAG, "historyLocationAlarmEA onItemClick, position = "+position+", id = "+ id);
						long oneSingleData = historyLocationAlarmEA.getItemId(position);
						Log.d(TAG, "historyLocationAlarmEA onItemClick, onlyLocatorModel = "+ onlyLocatorModel);
						Log.d(TAG, "historyLocationAlarmEA onItemClick, onlyLocatorModel.getName() = "+ onlyLocatorModel.getName());
						Log.d(TAG, "historyLocationAlarmEA onItemClick, oneSingleData = "+ oneSingleData);
						// The map slot is selected before the map view is built for the chosen log
						// row.
						HistoryListPagerAdapter.setWhichMap(1,true);
						// The map uses LocatorHistory.currentAlarmDQM rather than the dqm passed
						// to this method.
						getLocationAlarmMapView(((SecurityLogModel) historyLocationAlarmEA.getItem(position)).getLocatorId(), ((SecurityLogModel) historyLocationAlarmEA.getItem(position)).get_id(), LocatorHistory.currentAlarmDQM);
					}

					});
				
			} //if
			// This check uses the adapter field, which can still hold the adapter from an earlier
			// call.
			if(historyLocationAlarmEA != null && historyLocationAlarmEA.getCount() > 0) {
				if (oneCursor.getCount() > 0) {
					historyAlarmListEmptyView.setVisibility(View.GONE);
					alarmLocationsList.setVisibility(View.VISIBLE);
				}
				else {
					historyAlarmListEmptyView.setVisibility(View.VISIBLE);
					Log.d(TAG, "historyListEmptyView VISIBLE " + historyListEmptyView);
					alarmLocationsList.setVisibility(View.GONE);
					if(dqm.getSelectedStartDate() >= 0) {
						locator_alarm_history_list_range_layout.setVisibility(View.VISIBLE);
					}
					else {
						locator_alarm_history_list_range_layout.setVisibility(View.GONE);
					}
					
				}
			}
			else{
				historyAlarmListEmptyView.setVisibility(View.VISIBLE);
				Log.d(TAG, "historyListEmptyView VISIBLE " + historyListEmptyView);
				alarmLocationsList.setVisibility(View.GONE);
				if(dqm.getSelectedStartDate() >= 0){
					locator_alarm_history_list_range_layout.setVisibility(View.VISIBLE);
				}else{
					locator_alarm_history_list_range_layout.setVisibility(View.GONE);
				}
			}

		} catch (Exception ex) {

		} finally {
			// The cursor is closed before the database, and both are closed even when an exception
			// was caught.
			if ( oneCursor != null) { oneCursor.close(); }
			if ( myDB != null ) { myDB.close(); }
		}
		
		return alarmHistoryView;
	}

	/**
	 * Reloads this locator's active trackers (status '1') into parallel arrays and a map, then
	 * fills the three admin summary texts. When the locator's alarm status is "1", the alarm and
	 * manage buttons are disabled. The lookup uses the locatorId field.
	 */
	private void refreshingTrackerData() {
		DBMgr myDB = null;
		int adminCount = 0;
		Cursor oneLocalCursor = null;
		TrackerModel oneTM = null;
		String myAdminName = "";
		StringBuffer alarmNames = new StringBuffer();
		String addrAlarm;
		try {
			try {
				myDB = new DBMgr(mContext);
				onlyLocatorModel = myDB.getLocatorModel(locatorId);
				Log.d(TAG, "start refreshingTrackerData getEditLocatoManageAdminView " + locatorId);
				adminCount = 0;
				// Only trackers with status '1' for this locator are read.
				oneLocalCursor = myDB.selectWhere("Tracker", "locator_id = " + locatorId + " and status= '1'");
				if (oneLocalCursor != null && oneLocalCursor.getCount() > 0){
					Log.d(TAG, "oneLocalCursor count " + oneLocalCursor.getCount());
					allMyTrackers = new HashMap<String, TrackerModel>();
					// The three arrays share one index, adminCount, and the map uses the same
					// index as a string key ("0", "1", ...), so element i in each refers to the
					// same tracker row.
					allSelectAlarmTrackers = new String[oneLocalCursor.getCount()];
					allSelectAlarmTrackersStatus = new boolean[oneLocalCursor.getCount()];
					allSelectAlarmTrackersIds = new long[oneLocalCursor.getCount()];
					oneLocalCursor.moveToFirst();
					// keeps its last parsed value when a control type is not numeric
					int subControlType = -1;
					while(!oneLocalCursor.isAfterLast()){
						oneTM = new TrackerModel(oneLocalCursor);
						Log.d(TAG, "myAdminTrackerModel " + oneTM.getC_Tracker_control_type());
						// If several rows have admin "7", the last one read is kept.
						if (oneTM.getC_Tracker_admin().equals("7")) {
							myAdminTrackerModel = oneTM;
							Log.d(TAG, "myAdminTrackerModel " + myAdminTrackerModel.getC_Tracker_name());
						}
						// Device type "I" uses letter control types, where A or B marks the
						// controller. Other devices use numeric control types, where 7, 6, 3 or 2
						// marks it. If several rows match, the last match gives the name.
						if(oneTM.getC_Tracker_device_type().equals("I")) {
							if(oneTM.getC_Tracker_control_type().equals("B") || oneTM.getC_Tracker_control_type().equals("A")){
								myAdminName = oneTM.getC_Tracker_name();
							}
						}
						else {
						
							try {
							    subControlType = Integer.parseInt(oneTM.getC_Tracker_control_type());
								}
						   catch (Exception ex) {
							}             
							if(subControlType == 7 || subControlType == 6 || subControlType == 3 || subControlType == 2)
								{
								myAdminName = oneTM.getC_Tracker_name();
								Log.d(TAG, "myAdminTrackerModel " + myAdminName);
								}
						}
						allMyTrackers.put(new StringBuilder(adminCount+"").toString(), oneTM);
						allSelectAlarmTrackersIds[adminCount] = oneTM.get_id();
						allSelectAlarmTrackers[adminCount] = oneTM.getC_Tracker_name();
						addrAlarm = oneTM.getC_Tracker_alarm_notify();
						Log.d(TAG, "oneLocalCursor " + oneTM.get_id() +"..." +oneTM.getC_Tracker_name() + ".."+oneTM.getC_Tracker_control_type()); 
						// Only an alarm-notify value of exactly "1" counts as subscribed; any
						// other value is false.
						if (addrAlarm.equals("1")){
							allSelectAlarmTrackersStatus[adminCount] = true;
							alarmNames.append(oneTM.getC_Tracker_name()+",");
						}else{
							allSelectAlarmTrackersStatus[adminCount] = false;
						}
						
						allSelectAlarmTrackersStatusModel.add(oneTM);
						adminCount++;
						oneLocalCursor.moveToNext();
					}
					// Drops the trailing comma. For example, "Ann,Bob," becomes "Ann,Bob".
					if(alarmNames.length()>0 && alarmNames.indexOf(",") > 0){
						edit_locator_admin_alarm_TextTV.setText(alarmNames.substring(0,alarmNames.length()-1).toString());
					}else{
						edit_locator_admin_alarm_TextTV.setText("");
					}
					
					edit_locator_admin_controls_TextTV.setText(myAdminName);
					// The count is the number of status '1' trackers read above.
					edit_locator_admin_manage_TextTV.setText(String.format(mContext.getString(R.string.common_admin_manage_text), allMyTrackers.size()));
				}
				Log.d(TAG, " after refreshingTrackerData " + allMyTrackers.size());
				adminsCursorAdapter = new AdminsAdapter(mContext, allMyTrackers);
				// Alarm status "1" disables the alarm and manage buttons. Any other value
				// re-enables them, because this method also runs on refresh after they may have
				// been disabled.
				if(onlyLocatorModel.getAlarm_status().equals("1")){
					edit_locator_admin_alarmIB.setClickable(false);
					edit_locator_admin_alarmIB.setOnClickListener(null);
					edit_locator_admin_manageIB.setClickable(false);
					edit_locator_admin_manageIB.setOnClickListener(null);
				}
				else{
					edit_locator_admin_alarmIB.setClickable(true);
					edit_locator_admin_alarmIB.setOnClickListener(this);
					edit_locator_admin_manageIB.setClickable(true);
					edit_locator_admin_manageIB.setOnClickListener(this);
				}
			}
			catch(Exception e){
				Log.e(TAG, "error in ViewUtils getEditLocatoManageAdminView " + e.toString());
			}
			
		}finally {
			// The database is closed before the cursor here, the reverse of getAlarmLogData.
			if ( myDB != null ) { myDB.close(); }
			if(oneLocalCursor != null) { oneLocalCursor.close(); }
		}
	}
	
	/**
	 * Inflates a fresh editor view on every call and rebinds the admin fields to it. Any earlier
	 * view's widgets are then no longer updated by refreshingTrackerData. Returns null if
	 * inflation fails.
	 */
	public View getEditLocatoManageAdminView(long locatorId) {
		View editLocatorView = null;
		try {
			editLocatorView = inflater.inflate(R.layout.editor_locator_admins, null, false);
			
			edit_locator_admin_controlsIB = (ImageButton)editLocatorView.findViewById(R.id.edit_locator_admin_controlsIB);
			edit_locator_admin_alarmIB = (ImageButton)editLocatorView.findViewById(R.id.edit_locator_admin_alarmIB);
			edit_locator_admin_manageIB = (ImageButton)editLocatorView.findViewById(R.id.edit_locator_admin_manageIB);
			edit_locator_admin_controls_TextTV = (TextView)editLocatorView.findViewById(R.id.edit_locator_admin_controls_TextTV);
			edit_locator_admin_alarm_TextTV = (TextView)editLocatorView.findViewById(R.id.edit_locator_admin_alarm_TextTV);
			edit_locator_admin_manage_TextTV = (TextView) editLocatorView.findViewById(R.id.edit_locator_admin_manage_TextTV);
			
			edit_locator_admin_controlsIB.setOnClickListener(this);
			edit_locator_admin_alarmIB.setOnClickListener(this);
			edit_locator_admin_manageIB.setOnClickListener(this);
			
			// Must run after the fields above are bound, because it writes into those text views
			// and buttons.
			refreshingTrackerData();
		} catch(Exception e) {
			Log.e(TAG, "ViewUtils getEditLocatoManageAdminView error " + e.toString());
		}
		return editLocatorView;
	}
}
