/*
 * Shows the positions from one locator's current alarm batch on a map and offers actions on that
 * locator. onCreate reads the locator id from the intent extras and loads its LocatorModel and
 * TrackerModel. It then builds the layout and the marker overlay, picks a button set from the
 * tracker control type, and fills the map through getDbData. While the screen is resumed,
 * LocatorStatusReceiver reloads the map on report broadcasts and leaves the screen on switch
 * broadcasts. The command actions send a CommandModel through SendCommandUtils and save the
 * locator row; reset, stop security and stop accepting then open LocatorSingleInfo and finish.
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
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.LocatorUtils;
import com.solritia.locator_gprs.utils.MyItemizedOverlay;
import com.solritia.locator_gprs.utils.models.CommandModel;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.models.SMSLogsModel;
import com.solritia.locator_gprs.utils.models.TrackerModel;
import com.solritia.locator_gprs.utils.receivers.SendCommandUtils;

import java.util.ArrayList;
import java.util.List;

public class DBAlarmMap extends MapActivity implements
		android.view.View.OnClickListener {

	public static final int DEVICELIST_DIALOG = 1;
	/**
	 * Shares the value 1 with DEVICELIST_DIALOG; onCreateDialog tests id 1 only against this name,
	 * so showDialog(1) always builds the forward chooser.
	 */
	public static final int FORWARD_DIALOG = 1;

	private static String TAG = "DBAlarmMap";

	/**
	 * Broadcast actions registered in onResume: the report action reloads the map for the locator
	 * named in the extras, and the switch action leaves through shutMe.
	 */
	public static String LOCATOR_ALARM_REPORT_EVENT = "LOCATOR_ALARM_REPORT_EVENT";
	public static String LOCATOR_ALARM_SWITCH_EVENT = "LOCATOR_ALARM_SWITCH_EVENT";

	private Context mContext;
	/**
	 * Holds one marker per SMS log row of the shown batch; getDbData may replace it with the
	 * overlay it finds on the map, and its current position drives the prev and next buttons.
	 */
	private MyItemizedOverlay acutalMapLayers;

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	private final int RESETCONFIRM_DIALOG = 2;
	private final int STOP_SECURITYMODE_DIALOG = 3;
	private final int MORE_DIALOG = 4;
	private final int STOP_ACCEPTING_ALARM = 5;

	/**
	 * Gates two debug log lines in getDbData.
	 */
	private boolean debug = true;

	private List<Overlay> mapOverlays;

	private List<Bundle> selectList = new ArrayList<Bundle>();

	private ArrayAdapter<CharSequence> forwardAdapter;

	private Drawable securityDrawable;
	private Drawable standByDrawable;

	private ArrayAdapter<CharSequence> sensitivityAdapter;

	private String oneName = "", oneLat = "", oneLng = "", displayTime = "",
			myAddr = "";

	/**
	 * Loaded in onCreate and reloaded by the receiver; the dialogs, commands and forward texts all
	 * read it.
	 */
	private LocatorModel onlyLocatorModel;
	/**
	 * Parsed from a string extra or broadcast extra; it goes into the SMSLogs filter and into
	 * every command sent.
	 */
	private long locatorId;

	private String displayTop = "";
	private String alarm = "";
	private String historyAlarm = "";
	private boolean alarmFlag = false;
	/**
	 * Set to the address of the last row read in getDbData, which is the address the forward SMS
	 * and email carry.
	 */
	private String oneAddress = "";

	private MapController mc;

	private Bundle bData = null;

	private TextView textViewTime;

	private LayoutInflater inflater;

	private Button alarm_realtime_trackingAlarmTitleIV;

	private RelativeLayout alarm_more_layout_resetLayout;

	private TextView forward_layout_SMSTV;

	private TextView forward_layout_EMAILTV;

	private RelativeLayout alarm_more_layout_forwardLayout;

	private Button alarm_relatime_tracking_RefreshBtn;

	private Button alarm_relatime_tracking_forwardBtn;

	private Button alarm_locator_mapmode_mapmode_prevBTN;

	private Button alarm_locator_mapmode_mapmode_nextBTN;

	private Button alarm_relatime_tracking_moreBtn;

	private TextView alarm_realtime_trackingSensitivityTV;

	private TextView alarm_realtime_trackingIntervalTV;

	private MapView mapView = null;

	/**
	 * A new instance is registered in each onResume and unregistered in onPause.
	 */
	private LocatorStatusReceiver lsr = null;

	private String myBattery = "";

	private String myStatus;

	/**
	 * Default shared preferences; the security status key is written back to "0" on back, on
	 * destroy and after stopping security.
	 */
	private SharedPreferences sharePref;

	private Button alarm_relatime_tracking_Btn;

	/**
	 * Its control type decides which action buttons are shown in onCreate.
	 */
	private TrackerModel localTrackerModel;

	private Button alarm_realtime_stop_tracking_Btn;

	private RelativeLayout locator_mapmode_top;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the screen on for as long as this window is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mContext = this;

		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);

		// Security status from preferences, "0" when the key has never been written.
		myStatus = sharePref.getString(mContext
				.getString(R.string.pref_locator_security_status), "0");

		securityDrawable = getResources().getDrawable(
				R.drawable.object_point_red);
		forwardAdapter = ArrayAdapter.createFromResource(mContext,
				R.array.forward_items_list,
				android.R.layout.simple_spinner_dropdown_item);

		// The locator id arrives as a string extra; when that extra is absent, locatorId stays 0
		// and onlyLocatorModel stays null.
		bData = this.getIntent().getExtras();
		DBMgr tmpDB = new DBMgr(mContext);
		try {
			Log.d(TAG, "DBAlarmMap start " + bData);
			Log.d(TAG, "DBAlarmMap start " + bData);
			if (bData.getString(this
					.getString(R.string.report_location_locator_id)) != null) {
				locatorId = Long
						.parseLong(bData.getString(this
								.getString(R.string.report_location_locator_id)));
				onlyLocatorModel = tmpDB.getLocatorModel(locatorId);
			}

			Log.d(TAG, "DBAlarmMap start " + locatorId);
			Log.d(TAG, "DBAlarmMap onlyLocatorModel " + onlyLocatorModel);
			Log
					.d(TAG, "DBAlarmMap locatorId "
							+ locatorId);
			Log.d(TAG, "DBAlarmMap onlyLocatorModel "
					+ onlyLocatorModel);
			Log.d(TAG, "DBAlarmMap acutalMapLayers "
					+ acutalMapLayers);
			Log.d(TAG, "DBAlarmMap securityDrawable "
					+ securityDrawable);

			Log.d(TAG, "DBAlarmMap securityDrawable "
					+ securityDrawable);

			// A new activity has no overlay yet, so this block always runs on create: it sets the
			// layout, finds the views, builds the overlay and wires the listeners.
			if (acutalMapLayers == null) {
				setContentView(R.layout.alarm_realtime_tracking);

				alarm_realtime_trackingAlarmTitleIV = (Button) findViewById(R.id.alarm_realtime_trackingAlarmTitleIV);
				alarm_realtime_trackingAlarmTitleIV
						.setBackgroundResource(R.anim.alarm_others_alarms);
				mapView = (MapView) findViewById(R.id.map);

				// Builds the marker overlay from the red point drawable, the map view and the
				// locator's photo path and id; the other arguments are passed to MyItemizedOverlay
				// as they stand.
				this.acutalMapLayers = new MyItemizedOverlay(securityDrawable,
						mapView, true, 2, 2, true, onlyLocatorModel
								.getPhotoPath(), locatorId, 0f);

				alarm_realtime_trackingSensitivityTV = (TextView) findViewById(R.id.alarm_realtime_trackingSensitivityTV);

				alarm_realtime_trackingIntervalTV = (TextView) findViewById(R.id.alarm_realtime_trackingIntervalTV);

				alarm_relatime_tracking_RefreshBtn = (Button) findViewById(R.id.alarm_relatime_tracking_RefreshBtn);

				alarm_relatime_tracking_Btn = (Button) findViewById(R.id.alarm_relatime_tracking_Btn);

				alarm_relatime_tracking_forwardBtn = (Button) findViewById(R.id.alarm_relatime_tracking_forwardBtn);

				alarm_locator_mapmode_mapmode_prevBTN = (Button) findViewById(R.id.alarm_locator_mapmode_mapmode_prevBTN);

				alarm_locator_mapmode_mapmode_nextBTN = (Button) findViewById(R.id.alarm_locator_mapmode_mapmode_nextBTN);

				alarm_relatime_tracking_moreBtn = (Button) findViewById(R.id.alarm_relatime_tracking_moreBtn);

				alarm_realtime_stop_tracking_Btn = (Button) findViewById(R.id.alarm_realtime_stop_tracking_Btn);

				localTrackerModel = tmpDB
						.getTrackerModelByLocatorId(locatorId);

				Log.d(TAG, "DBAlarmMap alarm_relatime_tracking_moreBtn "
						+ alarm_relatime_tracking_moreBtn);
				Log.d(TAG, "DBAlarmMap alarm_relatime_tracking_forwardBtn "
						+ alarm_relatime_tracking_forwardBtn);
				Log.d(TAG, "DBAlarmMap alarm_relatime_tracking_Btn "
						+ alarm_relatime_tracking_Btn);
				Log.d(TAG, "DBAlarmMap alarm_relatime_stop_tracking_Btn "
						+ alarm_realtime_stop_tracking_Btn);
				Log.d(TAG, "DBAlarmMap localTrackerModel "
						+ localTrackerModel);

				// With no tracker row, neither branch runs, so the button visibility comes from
				// the layout itself and only the listeners set below apply.
				if (localTrackerModel != null) {
					Log.d(TAG, "DBAlarmMap getC_Tracker_control_type "
							+ localTrackerModel.getC_Tracker_control_type());

					// The control type is compared as text against four values. Only this branch
					// wires the stop-security button, and the stop-tracking button may be missing
					// from the layout, hence the null checks in both branches.
					if (localTrackerModel.getC_Tracker_control_type().equals("2")
							|| localTrackerModel.getC_Tracker_control_type()
							.equals("6")
							|| localTrackerModel.getC_Tracker_control_type()
							.equals("3")
							|| localTrackerModel.getC_Tracker_control_type()
							.equals("7")
							) {
						
					// control types 2, 3, 6 and 7 show the more and stop security buttons
					alarm_relatime_tracking_moreBtn.setVisibility(View.VISIBLE);
					alarm_relatime_tracking_forwardBtn
							.setVisibility(View.GONE);
					alarm_relatime_tracking_Btn.setVisibility(View.VISIBLE);
					alarm_relatime_tracking_Btn.setOnClickListener(this);
					
					if(alarm_realtime_stop_tracking_Btn!=null){
						alarm_realtime_stop_tracking_Btn.setVisibility(View.GONE);	
					}
					
					
				} else {
						
					// other control types show the forward and stop accepting buttons
					alarm_relatime_tracking_moreBtn.setVisibility(View.GONE);
					alarm_relatime_tracking_forwardBtn.setVisibility(View.VISIBLE);
					alarm_relatime_tracking_forwardBtn.setOnClickListener(this);
					alarm_relatime_tracking_Btn.setVisibility(View.GONE);
					
					if(alarm_realtime_stop_tracking_Btn!=null){
						alarm_realtime_stop_tracking_Btn.setVisibility(View.VISIBLE);	
						alarm_realtime_stop_tracking_Btn.setOnClickListener(this);
					}

	
					
				}
				}

				// Wired whatever its visibility, since the more dialog is reached only through
				// this button.
				alarm_relatime_tracking_moreBtn.setOnClickListener(this);

				alarm_locator_mapmode_mapmode_prevBTN.setOnClickListener(this);
				alarm_locator_mapmode_mapmode_nextBTN.setOnClickListener(this);

				alarm_relatime_tracking_RefreshBtn.setOnClickListener(this);



				Log.d(
						TAG,
						"DBAlarmMap alarm_locator_mapmode_mapmode_prevBTN "
								+ alarm_locator_mapmode_mapmode_prevBTN);

				// Enable use of zoom controls
				mapView.setBuiltInZoomControls(true);

				// Enable use of scroll mapview
				mapView.setEnabled(true);
				mapView.setClickable(true);

				// This is the map view's live overlay list, so clearing or adding here changes
				// what the map draws.
				mapOverlays = mapView.getOverlays();

				mc = mapView.getController();

				// Fills the interval and sensitivity labels from onlyLocatorModel, which must be
				// loaded before this call.
				setDisplayFactors();
			}

			Log.d(TAG, "DBAlarmMap onlyLocatorModel "
					+ onlyLocatorModel);
			if (onlyLocatorModel != null) {

				Log.d(TAG, "DBAlarmMap onlyLocatorModel "
						+ onlyLocatorModel);
				// The map is filled only for a positive batch id, so with no batch the map stays
				// empty.
				long oneBatch = tmpDB
						.getLocatorAlarmBatchId(onlyLocatorModel.get_id());
				Log.d(TAG, "DBAlarmMap oneBatch " + oneBatch);

				if (oneBatch > 0) {
					getDbData(oneBatch);
				}

			}
		} catch (Exception e) {
			Log.e(TAG, "error getting locatorModel with Id " + locatorId
					+ "  " + e.toString());
		} finally {
			// Closed on every path, including when parsing or loading throws into the catch above.
			tmpDB.close();
		}

	}

	/**
	 * Opens LocatorSingleInfo for the current locator with clear-top and single-top flags, so the
	 * info screen is brought forward rather than stacked again. It passes shakeOff "true" and
	 * waiting status "false", then finishes this screen; the switch broadcast calls it.
	 */
	private void shutMe() {
		Intent locatorStart = new Intent();
		locatorStart.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		locatorStart.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		locatorStart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		locatorStart.setClass(this, LocatorSingleInfo.class);
		Bundle myBund = new Bundle();
		myBund.putLong(mContext.getString(R.string.add_single_locator_id),
				onlyLocatorModel.get_id());
		myBund.putLong(mContext
				.getString(R.string.report_location_locator_id),
				onlyLocatorModel.get_id());
		myBund.putString("shakeOff", "true");
		myBund.putString(mContext
				.getString(R.string.add_single_waiting_status), "false");
		locatorStart.putExtras(myBund);
		startActivity(locatorStart);
		this.finish();
	}

	/**
	 * Sets the refresh-time label from the interval, where 0 shows "3" and any other value is
	 * multiplied by 5; for example, interval 4 shows "20" in the formatted string. G-sensor text
	 * "0", "1" and "2" select low, medium and high, and any other value leaves the label as it
	 * was. If anything throws, the labels fall back to refresh time 1 and low sensitivity, and the
	 * finally block restores the title animation on both paths.
	 */
	private void setDisplayFactors() {

		try {
			String tmpInterval;

			if (onlyLocatorModel.getIntervalInt() == 0) {
				tmpInterval = "3";
			} else {
				tmpInterval = "" + onlyLocatorModel.getIntervalInt() * 5;
			}
			alarm_realtime_trackingIntervalTV.setText(String.format(
					getString(R.string.locator_add_location_info_refreshTime),
					tmpInterval));

			if (onlyLocatorModel.getLocatorMovingInt() != 0
					&& onlyLocatorModel.getLocatorMovingInt() != 1) {
				tmpInterval = (onlyLocatorModel.getLocatorMovingInt() * 5 - 5)
						+ "";
			}

			if ("0".equals(onlyLocatorModel.getLocatorGSensor())) {
				alarm_realtime_trackingSensitivityTV
						.setText(getString(R.string.locator_add_location_info_sensitivityLow));
			} else if ("1".equals(onlyLocatorModel.getLocatorGSensor())) {
				alarm_realtime_trackingSensitivityTV
						.setText(getString(R.string.locator_add_location_info_sensitivityMed));
			} else if ("2".equals(onlyLocatorModel.getLocatorGSensor())) {
				alarm_realtime_trackingSensitivityTV
						.setText(getString(R.string.locator_add_location_info_sensitivityHigh));
			}

		} catch (Exception e) {
			alarm_realtime_trackingIntervalTV.setText(String.format(
					getString(R.string.locator_add_location_info_refreshTime),
					1));

			alarm_realtime_trackingSensitivityTV
					.setText(getString(R.string.locator_add_location_info_sensitivityLow));

			Log.e(TAG, "error on changing securityModes " + e.toString());
		} finally {
			alarm_realtime_trackingAlarmTitleIV
					.setBackgroundResource(R.anim.alarm_others_alarms);
		}
	}

	/**
	 * Rebuilds the map for one batch. It empties the overlays already on the map, then reads the
	 * SMSLogs rows for the locator and batch in sms_time order. Each row becomes one marker, and
	 * the last marker gets the focus. The overlay is then added back to the map, the map pans to
	 * the last point, and the zoom is set from the last row's accuracy.
	 */
	private void getDbData(long oneBatchId) {
		DBMgr myDb = new DBMgr(mContext);
		Cursor allDataCursor = null;
		GeoPoint point = null;
		ArrayList<String> subTiming = new ArrayList<String>();
		try {
			float maxAccuracy = 0;

			// Each overlay on the map is cast to MyItemizedOverlay and emptied, and the loop ends
			// holding the last one, so the same object is reused. On the first call the list is
			// empty, and the overlay built in onCreate is kept.
			if (!mapOverlays.isEmpty()) {
				if (mapView.getOverlays() != null) {
					for (int i = 0; i < mapView.getOverlays().size(); i++) {
						if (mapView.getOverlays().get(i) != null) {
							this.acutalMapLayers = (MyItemizedOverlay) mapView
									.getOverlays().get(i);
							if (acutalMapLayers != null) {
								acutalMapLayers.clear();
								acutalMapLayers.clearOverlay();
							}
						}
					}
				}
				mapOverlays.clear();
				mapView.invalidate();
			}

			StringBuffer mySqlWhere = new StringBuffer();

			// Builds the filter from numeric values; for locator 7 and batch 3 it reads
			// "locator_id = '7'  AND batch = '3' ". A batch of 0 or less drops the batch part, so
			// every row for the locator is loaded.
			mySqlWhere.append("locator_id = '" + locatorId + "' ");
			if (oneBatchId > 0) {
				mySqlWhere.append(" " + " AND batch = '" + oneBatchId + "' ");
			}

			allDataCursor = myDb.selectWhere("SMSLogs", mySqlWhere.toString(),
					"sms_time  ");

			if (debug)
				Log.d(TAG, "getDbData start " + locatorId);
			if (debug)
				Log.d(TAG, "getDbData start " + mySqlWhere.toString());

			// An invalid cursor ends the load with the old overlays already cleared; the finally
			// block still closes the cursor and the database.
			if (!myDb.isCursorValid(allDataCursor)) {
				return;
			}
			allDataCursor.moveToFirst();
			String accuracy = "0";
			// only the parse is checked here; the value kept stays 0
			float oneAccu = 0;
			SMSLogsModel oneLogModel;

			while (!allDataCursor.isAfterLast()) {
				oneLogModel = new SMSLogsModel(allDataCursor, mContext);

				// Latitude and longitude strings become microdegrees; for example, 22.5 becomes
				// 22500000. A value that is not a number throws, and the outer catch ends the
				// loop, keeping the markers added so far.
				point = new GeoPoint(
						(int) (Double.parseDouble(oneLogModel.getLat()) * 1E6),
						(int) (Double.parseDouble(oneLogModel.getLng()) * 1E6));

				OverlayItem overlayItem = null;

				// The snippet is the SMS time, a CRLF, then ";"-separated fields. When the OOO
				// flag is "0", those fields are the flag and the power-off text; otherwise they
				// are the battery percent, as in "time\r\naddress;85%;".
				if (onlyLocatorModel.getLocatorOOO().equalsIgnoreCase("0")) {
					overlayItem = new OverlayItem(point,
							onlyLocatorModel.getName(), oneLogModel
									.getSmsTime()
									+ "\r\n"
									+ oneLogModel.getAddress()
									+ ";"
									+ onlyLocatorModel.getLocatorOOO()
									+ ";"
									+ this
											.getString(R.string.common_data_locator_power_off_status));

				} else {
					overlayItem = new OverlayItem(point,
							onlyLocatorModel.getName(), oneLogModel
									.getSmsTime()
									+ "\r\n"
									+ oneLogModel.getAddress()
									+ ";"
									+ oneLogModel.getBattery() + "%" + ";");
				}
				// A null or empty accuracy becomes "0" before it reaches addOverlay and the zoom
				// step.
				accuracy = oneLogModel.getAccuracy();
				if (accuracy == null || accuracy.equals("")) {
					accuracy = "0";
				}
				try {
					Float.parseFloat(accuracy);

					if (oneAccu > maxAccuracy) {
						maxAccuracy = oneAccu;
					}
				} catch (Exception ex) {
					Log.e(TAG, "accuracy error " + ex.toString());
				}

				// Keys are latitude and longitude text joined together, such as "22.5114.1". The
				// first row at a position passes true to addOverlay, and any later row at the same
				// position passes false.
				if (subTiming.contains(oneLogModel.getLat()
						+ oneLogModel.getLng())) {
					this.acutalMapLayers.addOverlay(overlayItem, accuracy,
							point, false);
				} else {
					subTiming.add(oneLogModel.getLat() + oneLogModel.getLng());
					this.acutalMapLayers.addOverlay(overlayItem, accuracy,
							point, true);
				}
				oneAddress = oneLogModel.getAddress();
				allDataCursor.moveToNext();
			}

			Log
					.d(TAG,
							"getDbData acutalMapLayers.size() "
									+ acutalMapLayers.size());

			// Focuses the newest marker, since the rows are read in time order; with a single
			// marker, index 0 is that marker.
			if (acutalMapLayers.size() > 1) {
				acutalMapLayers.setFocus(acutalMapLayers
						.getAllOverlays().get(acutalMapLayers.size() - 1));
			} else {
				acutalMapLayers.setFocus(acutalMapLayers
						.getAllOverlays().get(0));
			}


			
			Log
					.d(TAG, "getDbData acutalMapLayers.getCenterGeoPoint() "
							+ acutalMapLayers.getCenterGeoPoint());
			acutalMapLayers.getCenterGeoPoint();
			// Enable use of zoom controls
			mapView.setBuiltInZoomControls(true);

			// Enable use of scroll mapview
			mapView.setEnabled(true);
			mapView.setClickable(true);
			// Added back after the clearing above, so the map draws exactly one instance of the
			// overlay.
			mapOverlays.add(this.acutalMapLayers);
			// point holds the last row's position, so the map centres on the latest report.
			mc.animateTo(point);
			acutalMapLayers.getCenterZoom();

			// The zoom follows the last row's accuracy in metres when it parses and is above
			// maxAccuracy: above 1500 gives 14, above 1000 gives 15, above 500 gives 16, and
			// anything else gives 17. For example, 800 gives zoom 16, while an accuracy of "0"
			// leaves the zoom unchanged.
			float calAccu = 0;
			try {
				calAccu = Float.parseFloat(accuracy);
				if (calAccu > maxAccuracy) {
					maxAccuracy = calAccu;
					if (maxAccuracy > 1500f) {
						mc.setZoom(14);
					} else if (maxAccuracy > 1000f) {
						mc.setZoom(15);
					} else if (maxAccuracy > 500f) {
						mc.setZoom(16);
					} else {
						mc.setZoom(17);
					}
				}

			} catch (Exception ex) {
				Log.e(TAG, "accuracy error " + ex.toString());
			}

			mapView.invalidate();

		} catch (Exception ex) {
			Log.e(TAG, "getDbData error " + ex.toString());
		} finally {
			// Both are closed on every path, including the early return for an invalid cursor.
			if (allDataCursor != null) {
				allDataCursor.close();
			}
			myDb.close();
		}
	}

	/**
	 * Unregistering here pairs with the registration in onResume, so broadcasts are handled only
	 * while this screen is in the foreground.
	 */
	@Override
	protected void onPause() {

		super.onPause();
		if (lsr != null)
			unregisterReceiver(lsr);
	}

	/**
	 * Registers one receiver for both alarm actions; a new instance is made each time, matching
	 * the unregister in onPause.
	 */
	@Override
	public void onResume() {

		super.onResume();
		lsr = new LocatorStatusReceiver();

		IntentFilter suf = new IntentFilter(LOCATOR_ALARM_REPORT_EVENT);
		suf.addAction(LOCATOR_ALARM_SWITCH_EVENT);
		registerReceiver(lsr, suf);

	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
		// Clears the stored security status when the user leaves with back; onDestroy writes the
		// same value.
		sharePref.edit().putString(
				mContext.getString(R.string.pref_locator_security_status),
				"0").commit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		sharePref.edit().putString(
				mContext.getString(R.string.pref_locator_security_status),
				"0").commit();
	}

	/**
	 * Required by MapActivity; no route is drawn on this map.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	// Creates the confirmation, forward and more dialogs

	@Override
	protected Dialog onCreateDialog(int id) {
		// The activity calls this once per id and reuses the dialog on later showDialog calls, so
		// the views inside the forward and more dialogs are found and wired on the first show
		// only. An id it does not know yields null.
		Dialog dialog = null;

		// All three confirmation dialogs share the same cancel and negative listeners; only the
		// positive listener differs, and it runs the matching action.
		if (id == RESETCONFIRM_DIALOG) {
			dialog = new AlertDialog.Builder(mContext)
					.setTitle(
							mContext
									.getString(R.string.common_data_reset_security_title))
					.setMessage(
							mContext
									.getString(R.string.common_data_rest_security_text))
					.setIcon(R.drawable.state_warn).setCancelable(true)
					.setOnCancelListener(allCancelListener).setPositiveButton(
							R.string.button_values_complete,
							confirmResetListener).setNegativeButton(
							R.string.button_values_cancel, allClickCancelListener)
					.create();
		}

		else if (id == STOP_ACCEPTING_ALARM) {
			dialog = new AlertDialog.Builder(mContext)
					.setTitle(
							mContext
									.getString(R.string.common_data_stop_receiving_title))
					.setMessage(
							mContext
									.getString(R.string.common_data_stop_receiving_content))
					.setIcon(R.drawable.state_warn).setCancelable(true)
					.setOnCancelListener(allCancelListener).setPositiveButton(
							R.string.button_values_complete,
							confirmStopAcceptingListener).setNegativeButton(
							R.string.button_values_cancel, allClickCancelListener)
					.create();
		}

		else if (id == STOP_SECURITYMODE_DIALOG) {
			dialog = new AlertDialog.Builder(mContext)
					.setTitle(
							mContext
									.getString(R.string.common_data_stop_security_title))
					.setMessage(
							mContext
									.getString(R.string.common_data_stop_security_text))
					.setIcon(R.drawable.state_warn).setCancelable(true)
					.setOnCancelListener(allCancelListener).setPositiveButton(
							R.string.button_values_complete,
							confirmStopListener).setNegativeButton(
							R.string.button_values_cancel, allClickCancelListener)
					.create();
		} else if (id == FORWARD_DIALOG) {
			// The SMS and email entries of the forward layout send their clicks to this activity's
			// onClick, which dismisses the dialog and starts the chosen intent.
			View selectView = inflater.inflate(R.layout.forward_layout, null,
					false);

			forward_layout_SMSTV = (TextView) selectView
					.findViewById(R.id.forward_layout_SMSTV);

			forward_layout_EMAILTV = (TextView) selectView
					.findViewById(R.id.forward_layout_EMAILTV);

			forward_layout_EMAILTV.setOnClickListener(this);
			forward_layout_SMSTV.setOnClickListener(this);

			dialog = new AlertDialog.Builder(mContext)
					.setView(selectView)
					.setTitle(
							mContext
									.getString(R.string.common_data_forward_title))
					.setCancelable(true).setOnCancelListener(allCancelListener)
					.setNegativeButton(R.string.button_values_cancel,

					allClickCancelListener).create();
		} else if (id == MORE_DIALOG) {
			// The reset and forward rows route to onClick, which closes this dialog before opening
			// the next one.
			View selectView = inflater.inflate(R.layout.alarm_more_layout,
					null, false);

			alarm_more_layout_resetLayout = (RelativeLayout) selectView
					.findViewById(R.id.alarm_more_layout_resetLayout);

			alarm_more_layout_forwardLayout = (RelativeLayout) selectView
					.findViewById(R.id.alarm_more_layout_forwardLayout);

			alarm_more_layout_resetLayout.setOnClickListener(this);
			alarm_more_layout_forwardLayout.setOnClickListener(this);
			
			
			dialog = new AlertDialog.Builder(mContext).setView(selectView)
					.setTitle(mContext.getString(R.string.btn_alarm_more))
					.setCancelable(true).setOnCancelListener(allCancelListener)
					.setNegativeButton(R.string.button_values_cancel,

					allClickCancelListener).create();
		}

		return dialog;
	}

	// Confirm listener for reset security on click

	DialogInterface.OnClickListener confirmResetListener = new DialogInterface.OnClickListener() {

		// The DBMgr opened here is only closed again; performReset opens its own, finishes the
		// activity, and the dialog is dismissed afterwards in finally.
		public void onClick(DialogInterface dialog, int which) {
			DBMgr myDB = new DBMgr(mContext);
			try {
				Log.d(TAG, "confirmResetListener start locatorId "
						+ locatorId);
				performReset();
			} catch (Exception e) {
				Log.e(TAG, "error in  confirmResetListener " + e.toString());
			} finally {
				myDB.close();
				dialog.dismiss();
			}
		}

	};

	// Confirm listener for stopping securityMode on click

	DialogInterface.OnClickListener confirmStopListener = new DialogInterface.OnClickListener() {

		// Same shape as the reset listener; performStopSecurity does the database and command work
		// and finishes the activity.
		public void onClick(DialogInterface dialog, int which) {
			DBMgr myDB = new DBMgr(mContext);
			try {
				Log.d(TAG, "confirmStopListener start locatorId "
						+ locatorId);
				performStopSecurity();
			} catch (Exception e) {
				Log.e(TAG, "error in  confirmStopListener " + e.toString());
			} finally {
				myDB.close();
				dialog.dismiss();
			}

		}

	};

	// Confirm listener for stop accepting alarm security mode on click

	DialogInterface.OnClickListener confirmStopAcceptingListener = new DialogInterface.OnClickListener() {

		// executeStopAcceptingAlarm finishes the activity before the dialog is dismissed here.
		public void onClick(DialogInterface dialog, int which) {

			executeStopAcceptingAlarm();
			dialog.dismiss();
		}

	};

	DialogInterface.OnClickListener forwardClickListener = new DialogInterface.OnClickListener() {

		// Its switch has only a default case, so any choice simply dismisses the dialog.
		public void onClick(DialogInterface dialog, int which) {

			switch (which) {
			default:
				break;
			}
			dialog.dismiss();
		}

	};

	// Normal listener

	DialogInterface.OnClickListener allClickCancelListener = new DialogInterface.OnClickListener() {

		// Shared negative button for every dialog built in onCreateDialog.
		public void onClick(DialogInterface dialog, int which) {

			dialog.dismiss();
		}

	};

	DialogInterface.OnCancelListener allCancelListener = new DialogInterface.OnCancelListener() {

		// Shared cancel handler for back presses and touches outside the dialogs.
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
		}

	};

	// Stops accepting alarms for the locator and returns to its info screen

	private void executeStopAcceptingAlarm() {
		// Sets the accept-alarm flag to "0" and saves the row. The finally block always opens
		// LocatorSingleInfo and finishes, even when the update throws.
		DBMgr myDB = new DBMgr(mContext);
		try {
			onlyLocatorModel.setAcceptAlarm("0");
			myDB.updateLocator(onlyLocatorModel);

		} catch (Exception e) {
			Log.e(TAG, "error in  executeStopAcceptingAlarm " + e.toString());
		} finally {
			myDB.close();
			Intent locatorStart = new Intent();
			locatorStart.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			locatorStart.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			locatorStart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			locatorStart.setClass(DBAlarmMap.this, LocatorSingleInfo.class);
			Bundle myBund = new Bundle();
			myBund.putLong(mContext.getString(R.string.add_single_locator_id),
					onlyLocatorModel.get_id());
			myBund.putLong(mContext
					.getString(R.string.report_location_locator_id),
					onlyLocatorModel.get_id());
			myBund.putString(mContext
					.getString(R.string.add_single_waiting_status), "false");
			locatorStart.putExtras(myBund);
			startActivity(locatorStart);
			this.finish();
		}
	}

	// Performing security mode reset function

	private void performReset() {
		// Sends a type 1 command with reset flag "0", copying the phone, delay, sensor, interval,
		// quick location, shake flag and status from the locator. getCommandDetails fills in the
		// rest.
		DBMgr myLocalDB = new DBMgr(mContext);
		try {

			SendCommandUtils scu = new SendCommandUtils(DBAlarmMap.this);
			CommandModel oneCM = new CommandModel();

			oneCM.setPhoneNumber(onlyLocatorModel.getPhone());
			oneCM.setType(1);
			oneCM.setAlarmDelayTime(onlyLocatorModel.getReactionTime());
			oneCM.setResetSecurity("0");
			oneCM.setReceiverNumber(onlyLocatorModel.getPhone());
			oneCM.setLocatorId(locatorId);
			oneCM.setPhoneNumber(onlyLocatorModel.getPhone());
			oneCM.setgSensor(onlyLocatorModel.getLocatorGSensor());
			oneCM.setTrackInterval(onlyLocatorModel.getInterval());
			oneCM.setQuickLocation(onlyLocatorModel.getQuickLocation());
			oneCM.setShakeFlag(onlyLocatorModel.getShakeFlag());
			oneCM.setSecurityMode(onlyLocatorModel.getStatus());

			LocatorUtils lu = new LocatorUtils(mContext);
			oneCM = lu.getCommandDetails(oneCM);

			Log.d(TAG, " switching security_mode "
					+ onlyLocatorModel.getStatusInt());

			scu.sendOneCommand(oneCM);

			onlyLocatorModel.getAcceptAlarm();
			// After sending, this clears the alarm status, turns alarm acceptance back on and
			// clears the refresh request. It then saves the row and stamps the security end time.
			onlyLocatorModel.setAlarm_status("0");
			onlyLocatorModel.setAcceptAlarm("1");
			onlyLocatorModel.setRefreshRequest("0");
			onlyLocatorModel.setAcceptAlarm("1");
			myLocalDB.updateLocator(onlyLocatorModel);
			myLocalDB.updateSecurityEndTime(onlyLocatorModel.get_id());

		} catch (Exception e) {
			Log.e(TAG, "turn off security " + e.toString());
		} finally {
			myLocalDB.close();
			// Navigation runs in finally, so the screen closes even when sending or saving fails.
			Intent locatorStart = new Intent();
			locatorStart.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			locatorStart.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			locatorStart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			locatorStart.setClass(this, LocatorSingleInfo.class);
			Bundle myBund = new Bundle();
			myBund.putLong(mContext.getString(R.string.add_single_locator_id),
					onlyLocatorModel.get_id());
			myBund.putLong(mContext
					.getString(R.string.report_location_locator_id),
					onlyLocatorModel.get_id());
			myBund.putString(mContext
					.getString(R.string.add_single_waiting_status), "false");
			locatorStart.putExtras(myBund);
			startActivity(locatorStart);
			this.finish();
		}
	}

	/**
	 * Sends a type 5 command with security mode 0.
	 */
	private void performStopSecurity() {
		DBMgr myLocalDB = new DBMgr(mContext);
		try {
			SendCommandUtils scu = new SendCommandUtils(DBAlarmMap.this);
			CommandModel oneCM = new CommandModel();

			oneCM.setPhoneNumber(onlyLocatorModel.getPhone());
			oneCM.setType(5);
			oneCM.setAlarmDelayTime(onlyLocatorModel.getReactionTime());
			oneCM.setReceiverNumber(onlyLocatorModel.getPhone());
			oneCM.setLocatorId(locatorId);
			oneCM.setPhoneNumber(onlyLocatorModel.getPhone());
			oneCM.setgSensor(onlyLocatorModel.getLocatorGSensor());
			oneCM.setTrackInterval(onlyLocatorModel.getInterval());
			oneCM.setQuickLocation(onlyLocatorModel.getQuickLocation());
			oneCM.setShakeFlag(onlyLocatorModel.getShakeFlag());

			LocatorUtils lu = new LocatorUtils(mContext);
			oneCM = lu.getCommandDetails(oneCM);

			Log.d(TAG, " switching security_mode "
					+ onlyLocatorModel.getStatusInt());

			oneCM.setSecurityMode(0);
			// mark the locator as switching from on to off
			onlyLocatorModel.setStatus(2);
			Log.d(TAG, " switching security_mode SecurityMode_SwitchingOnToOff "
					+ onlyLocatorModel.getStatusInt());

			myLocalDB.updateLocator(onlyLocatorModel);
			Log.d(TAG, " switching security_mode db update "
					+ onlyLocatorModel.getStatusInt());

			scu.sendOneCommand(oneCM);

		} catch (Exception e) {
			Log.e(TAG, "turn off security " + e.toString());
		} finally {
			myLocalDB.close();
			// The stored security status is reset and the info screen opened whether or not the
			// command went out.
			sharePref.edit().putString(
					mContext.getString(R.string.pref_locator_security_status),
					"0").commit();
			Intent locatorStart = new Intent();
			locatorStart.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			locatorStart.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			locatorStart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			locatorStart.setClass(this, LocatorSingleInfo.class);
			Bundle myBund = new Bundle();
			myBund.putLong(mContext.getString(R.string.add_single_locator_id),
					onlyLocatorModel.get_id());
			myBund.putLong(mContext
					.getString(R.string.report_location_locator_id),
					onlyLocatorModel.get_id());
			myBund.putString(mContext
					.getString(R.string.add_single_waiting_status), "false");
			locatorStart.putExtras(myBund);
			startActivity(locatorStart);
			this.finish();
		}
	}

	// Button click listerners for this class

	@Override
	public void onClick(View oneView) {

		// Dispatches clicks by view id, for both the screen buttons and the views inside the more
		// and forward dialogs.
		if (oneView.getId() == R.id.alarm_more_layout_resetLayout) {
			// Managed dialogs stay created, so the more dialog is dismissed explicitly before the
			// next one is shown.
			dismissDialog(MORE_DIALOG);
			showDialog(RESETCONFIRM_DIALOG);
		} else if (oneView.getId() == R.id.alarm_more_layout_forwardLayout) {
			dismissDialog(MORE_DIALOG);
			showDialog(FORWARD_DIALOG);
		}else if (oneView.getId() == R.id.alarm_relatime_tracking_moreBtn) {
			showDialog(MORE_DIALOG);
		}

		else if (oneView.getId() == R.id.alarm_locator_mapmode_mapmode_prevBTN) {
			// Moves focus one marker back, clamped at 0; for example, position 0 stays at 0. The
			// map pans to the chosen marker.
			int tmpC = acutalMapLayers.getCurrentPosition();
			--tmpC;
			if (tmpC < 0) {
				tmpC = 0;
			}

			acutalMapLayers.setFocus(acutalMapLayers.getItem(tmpC));
			acutalMapLayers.setCurrentlyClickedItem(tmpC);

			mc.animateTo(acutalMapLayers.getItem(tmpC).getPoint());

		} else if (oneView.getId() == R.id.alarm_locator_mapmode_mapmode_nextBTN) {
			int tmpC = acutalMapLayers.getCurrentPosition();
			++tmpC;

			// Moves focus one marker forward, clamped at the last index; for example, with 5
			// markers, position 4 goes to 5 and is set back to 4.
			if (tmpC == acutalMapLayers.size()) {
				tmpC = acutalMapLayers.size() - 1;
			}

			acutalMapLayers.setFocus(acutalMapLayers.getItem(tmpC));
			acutalMapLayers.setCurrentlyClickedItem(tmpC);

			mc.animateTo(acutalMapLayers.getItem(tmpC).getPoint());
		}

		// on refreshing btn clcik
		else if (oneView.getId() == R.id.alarm_relatime_tracking_RefreshBtn) {
			updatingLocation();
		} else if (oneView.getId() == R.id.alarm_relatime_tracking_Btn) {
			showDialog(STOP_SECURITYMODE_DIALOG);
		} else if (oneView.getId() == R.id.alarm_relatime_tracking_forwardBtn) {
			showDialog(FORWARD_DIALOG);
		} else if (oneView.getId() == R.id.alarm_realtime_stop_tracking_Btn) {
			showDialog(STOP_ACCEPTING_ALARM);
		}

		// if forwarding is selected
		else if (oneView.getId() == R.id.forward_layout_SMSTV) {
			Log.d(TAG, "sms clicked ");
			dismissDialog(FORWARD_DIALOG);
			// An smsto: URI with no number lets the messaging app ask for the recipient; the body
			// holds the locator name and the last address.
			Uri smsUri = Uri.parse("smsto:");
			Intent returnIt = new Intent(Intent.ACTION_SENDTO, smsUri);
			returnIt
					.putExtra("sms_body", String.format(mContext
							.getString(R.string.common_data_forward_body),
							onlyLocatorModel.getName(), oneAddress));
			startActivity(returnIt);

		} else if (oneView.getId() == R.id.forward_layout_EMAILTV) {
			Log.d(TAG, "email clicked ");
			dismissDialog(FORWARD_DIALOG);
			Intent returnIt = new Intent(Intent.ACTION_SEND);

			returnIt
					.putExtra(
							android.content.Intent.EXTRA_TEXT,
							String
									.format(
											mContext
													.getString(R.string.common_data_forward_body),
											onlyLocatorModel.getName(),
											oneAddress));

			returnIt
					.putExtra(
							android.content.Intent.EXTRA_SUBJECT,
							String
									.format(
											mContext
													.getString(R.string.common_data_forward_EMAIL_subject),
											onlyLocatorModel.getName()));

			// The message/rfc822 type narrows the chooser to apps that handle email.
			returnIt.setType("message/rfc822");
			startActivity(Intent.createChooser(returnIt, "Choose Email Client"));
		}

	}

	// Performing updating locations

	private void updatingLocation() {
		// Sends a type 0 command built from the locator's settings and marks the row with refresh
		// request "1". The refresh button stays disabled until a report broadcast re-enables it in
		// the receiver.
		SendCommandUtils scu = new SendCommandUtils(this);
		CommandModel oneCM = new CommandModel();

		oneCM.setPhoneNumber(onlyLocatorModel.getPhone());
		oneCM.setType(0);
		oneCM.setReceiverNumber(onlyLocatorModel.getPhone());
		oneCM.setgSensor(onlyLocatorModel.getLocatorGSensor());
		oneCM.setTrackInterval(onlyLocatorModel.getInterval());
		oneCM.setAlarmDelayTime(onlyLocatorModel.getReactionTime());
		oneCM.setQuickLocation(onlyLocatorModel.getQuickLocation());
		oneCM.setLocatorId(onlyLocatorModel.get_id());
		oneCM.setShakeFlag(onlyLocatorModel.getShakeFlag());
		Log.d(TAG, "onlyLocatorModel.getLocatorGSensor() "
				+ onlyLocatorModel.getLocatorGSensor());
		Log.d(TAG, "onlyLocatorModel.getInterval() "
				+ onlyLocatorModel.getInterval());

		LocatorUtils lu = new LocatorUtils(mContext);
		// getCommandDetails runs outside the try, so an exception here skips both sending and the
		// button change below.
		oneCM = lu.getCommandDetails(oneCM);

		DBMgr localDB = new DBMgr(mContext);
		try {

			scu.sendOneCommand(oneCM);

			onlyLocatorModel.setRefreshRequest("1");

			localDB.updateLocator(onlyLocatorModel);

		} catch (Exception e) {
			Log.e(TAG, " update Locator refreshing request error "
					+ e.toString());
		} finally {
			localDB.close();
			// Disable the refresh button while refreshing
			alarm_relatime_tracking_RefreshBtn.setEnabled(false);
			alarm_relatime_tracking_RefreshBtn.setClickable(false);

			alarm_relatime_tracking_RefreshBtn
					.setBackgroundResource(R.drawable.btn_disable);
			alarm_relatime_tracking_RefreshBtn.setTextColor(this.getResources()
					.getColor(R.color.LightGrayTextColorLoseFocus));
			// Passes 0 here; the receiver passes 1 when a report arrives, undoing this together
			// with the button state.
			MyItemizedOverlay.changeDisplayUnit(0);
		}

	}

	// Receiving alarm reports from locator

	public class LocatorStatusReceiver extends BroadcastReceiver {

		/**
		 * Runs on the main thread because it is registered from the activity, so it can touch
		 * views and the overlay directly. A report reloads the locator and its batch, and a switch
		 * leaves through shutMe.
		 */
		@Override
		public void onReceive(Context ctx, Intent intent) {
			Log.d(TAG, "LocatorStatusReceiver  " + intent.getAction());
			if (intent.getAction().equalsIgnoreCase(LOCATOR_ALARM_REPORT_EVENT)) {
				if (intent.getExtras() != null) {
					String oneId = intent
							.getStringExtra(mContext
									.getString(R.string.report_location_locator_id));

					if (oneId != null) {
						// locatorId is replaced by the broadcast's id, so the screen follows
						// whichever locator reported.
						locatorId = Long.parseLong(oneId);
						DBMgr myLocalDB = new DBMgr(mContext);
						try {
							onlyLocatorModel = myLocalDB
									.getLocatorModel(locatorId);

							if (onlyLocatorModel != null) {
								long oneBatch = myLocalDB
										.getLocatorAlarmBatchId(onlyLocatorModel
												.get_id());

								// Unlike onCreate, this calls getDbData for any batch value; a
								// batch of 0 or less loads every SMSLogs row for the locator.
								getDbData(oneBatch);
								
								
							}
						} catch (Exception e) {
							Log
									.e(
											TAG,
											" receiver error LOCATOR_ALARM_REPORT_EVENT "
													+ e.toString());
						} finally {
							myLocalDB.close();
							// Re-enable the refresh button
							alarm_relatime_tracking_RefreshBtn.setEnabled(true);
							alarm_relatime_tracking_RefreshBtn
									.setClickable(true);

							alarm_relatime_tracking_RefreshBtn
									.setBackgroundResource(R.drawable.btn_default);
							alarm_relatime_tracking_RefreshBtn
									.setTextColor(mContext.getResources()
											.getColor(R.color.White));
							MyItemizedOverlay.changeDisplayUnit(1);
						}
					}
				}
			} else if (intent.getAction().equalsIgnoreCase(
					LOCATOR_ALARM_SWITCH_EVENT)) {
				Log.d(TAG, "LocatorStatusReceiver  "
						+ "starting LOCATOR_ALARM_SWITCH_EVENT "
						+ intent.getAction());
				// Leaves for the info screen and finishes this one.
				shutMe();
			}
		}

	}

}
