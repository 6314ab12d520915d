/*
 * Shows the last reported positions of stored locators on a Google map, one marker overlay per
 * locator. onCreate builds the layout, the locator pop-up list and the map, then calls
 * refreshMap(-999), which loads only the locators selected in the pop-up adapter; any other
 * argument, such as the -1 sent by the refresh receiver, loads every Locator row. For each locator
 * whose last SMS log has a usable latitude, refreshMap builds a MyItemizedOverlay styled from the
 * alarm, status and power fields, adds it to the map, then sets the zoom from the largest accuracy
 * and pans to the last marker built. The my-location button toggles a compass overlay or a plain
 * location overlay depending on whether a magnetic sensor was found. The fields itemizedOverlay,
 * mapOverlays, displayMyLocation and myL1CurrentPoint are shared between refreshMap,
 * displayCompass, hideCompass and onClick.
 */
package com.solritia.locator_gprs.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.adapters.LocatorPopUpWindowAdapter;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.SolritiaCompassOverlay;
import com.solritia.locator_gprs.utils.SolritiaNoCompassOverlay;
import com.solritia.locator_gprs.utils.MessageDialog;
import com.solritia.locator_gprs.utils.MyItemizedOverlay;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.models.SMSLogsModel;

import java.util.ArrayList;
import java.util.List;

public class MultipleMap extends MapActivity implements
		OnClickListener {
	/**
	 * Set to this activity in onCreate; the overlays and DBMgr instances are built
	 * with it.
	 */
	private Context mContext;

	private static String TAG = "MultipleMap";

	/**
	 * Broadcast action checked by LocatorStatusReceiver; any broadcast matching it
	 * (case-insensitively) reloads every locator onto the map.
	 */
	public static String LOCATOR_ALARM_REPORT_EVENT = "LOCATOR_ALARM_REPORT_EVENT";
	public static String LOCATOR_REFRESH_EVENT = "LOCATOR_REFRESH_EVENT";



	public static int DISPLAY_BUBBLE_TYPE = 0;
	public static int DISPLAY_INFO_BUBBLE_TYPE = 0;

	private SolritiaCompassOverlay compass;
	private LocatorModel onlyLocatorModel;

	private ImageButton locator_mapmode_mapmode_switch;
	private static RelativeLayout locator_mapmode_mapmode_buttonsLayout;
	private ImageButton locator_mapmode_mapmode_btn_listIB;
	private ImageView locator_mapmode_mapmode_btn_listIV;
	private TextView locator_mapmode_mapmode_locator_cnt_TV;
	private TextView textViewTime, alarm_realtime_trackingIntervalTV,
			alarm_realtime_trackingSensitivityTV;
	private Button locator_mapmode_mapmode_moreBTN,
			locator_mapmode_mapmode_prevBTN,
			locator_mapmode_mapmode_nextBTN,
			locator_mapmode_mapmode_lessBTN;

	SharedPreferences sharePref;

	private RelativeLayout locator_mapmode_top;
	private boolean debug = true;
	/**
	 * Dialog ids: CHOOSE_DEVICE shares the value 1 with DEVICELIST_DIALOG, and HISTORY_TRACKING is
	 * 2.
	 */
	public static final int DEVICELIST_DIALOG = 1;
	public static final int CHOOSE_DEVICE = DEVICELIST_DIALOG;
	public static final int HISTORY_TRACKING = DEVICELIST_DIALOG + 1;
	private List<Bundle> selectList = new ArrayList<Bundle>();
	private String oneName = "";
	private String oneLat = "";
	private String oneLng = "";
	private String displayTime = "";
	private String oneAddress = "";
	/**
	 * Accuracy text of the most recently plotted log; null or empty values are replaced by "0"
	 * before parsing.
	 */
	private String myAcc = "0";
	private Bundle bData = null;
	private MapView mapView = null;
	private List<Overlay> mapOverlays;
	private MapController mc;
	private String myAddr = "";
	private String displayTop = "";
	private String alarm = "";
	private String historyAlarm = "";
	private long locatorId;
	private boolean alarmFlag = false;
	private LocatorStatusReceiver lsr = null;
	private ListView allMyPopUpWindowLocatorsLV = null;
	private LocatorPopUpWindowAdapter popLocatorsLA = null;
	private Sensor magneticFieldSensor = null;
	/**
	 * Set in onCreate from the SensorManager lookup and never changed afterwards; it decides
	 * whether the compass overlay or the no-compass overlay is added and removed.
	 */
	private boolean hasMagSensor = false;
	/**
	 * True while the my-location overlay is shown; refreshMap reads it to put that overlay back
	 * after clearing the map.
	 */
	private boolean displayMyLocation = false;
	/**
	 * Overwritten with each plotted locator's point, so it ends as the last marker's position; it
	 * is only passed to the location overlays when displayCompass first creates them.
	 */
	private GeoPoint myL1CurrentPoint = null;
	private Drawable standByDrawable, securityDrawable, gsmDrawable;

	private Button myGlobalCompassIB;

	private RelativeLayout no_network_layout;
	private TextView no_network_layout_text;

	private SolritiaNoCompassOverlay normalMyLocation;

	/**
	 * Holds the overlay built for the most recent locator; the zoom, pan and prev/next handlers
	 * all work on this single overlay.
	 */
	private MyItemizedOverlay itemizedOverlay;

	private PopupWindow popupWindow;

	private LayoutInflater inflater;
	private View myPopView;


	
	DialogInterface.OnClickListener chooseDeviceListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (debug)
				Log.i(TAG, "RealTimeMap click on =" + (which + 7));
			bData.getBundle(String.valueOf(which + 7));
			// Dismissing and then removing the dialog makes the activity build a fresh one the
			// next time this id is shown.
			dismissDialog(DEVICELIST_DIALOG);
			removeDialog(DEVICELIST_DIALOG);

		}
	};
	DialogInterface.OnCancelListener chooseDeviceCancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			// Removing the dialog on cancel as well means a cancelled list is never reused.
			removeDialog(DEVICELIST_DIALOG);
		}
	};

	

	

	



	protected void onResume() {
		super.onResume();
		try {
			if (debug)
				Log.d(TAG, "onResume  ");
			// The receiver is created and registered only once; because lsr stays non-null, later
			// resumes skip this, and onDestroy unregisters it.
			if (lsr == null) {
				IntentFilter suf = new IntentFilter(LOCATOR_REFRESH_EVENT);
				lsr = new LocatorStatusReceiver();
				this.registerReceiver(lsr, suf);
			}
			// The compass is re-enabled only if the location overlay was visible, matching the
			// disableCompass call in onPause.
			if (displayMyLocation && compass != null)
				compass.enableCompass();
		} catch (Exception e) {
		}
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	protected void onPause() {
		super.onPause();
		try {
			// compass stays null until displayCompass has run once, so this call can throw; the
			// empty catch absorbs that case.
			compass.disableCompass();
		} catch (Exception e) {
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "close");
		if (lsr != null)
			unregisterReceiver(lsr);
	}

	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	public class LocatorStatusReceiver extends BroadcastReceiver {
		public void onReceive(Context ctx, Intent intent) {
			if (debug)
				Log.d(TAG, "LocatorStatusReceiver  " + intent.getAction()
						+ ".." + LOCATOR_REFRESH_EVENT);
			if (intent.getAction().equalsIgnoreCase(LOCATOR_REFRESH_EVENT)) {
				// refresh map
				if (itemizedOverlay != null) {
					// changeDisplayUnit is static, so the value applies to every
					// MyItemizedOverlay; refreshMap may set it back to 0 for locators with a
					// refresh request or an unusual status.
					MyItemizedOverlay.changeDisplayUnit(1);
				}
				// Any value other than -999 makes refreshMap read all Locator rows rather than
				// only the pop-up selection.
				refreshMap(-1);
			}
		}
	}

	public  void closeMyPopUp() {
		try {
			popupWindow.dismiss();
		} catch (Exception e) {
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		inflater = (LayoutInflater) mContext
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		try {
			SensorManager oneSM = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			// A missing magnetometer, or any exception from the lookup, leaves hasMagSensor false
			// so the no-compass overlay is used.
			magneticFieldSensor = oneSM
					.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			if (magneticFieldSensor != null) {
				hasMagSensor = true;
				Log.d(TAG,
						"getMaximumRange "
								+ magneticFieldSensor.getMaximumRange());
				Log.d(TAG, "getName " + magneticFieldSensor.getName());
				Log.d(TAG, "getVersion " + magneticFieldSensor.getVersion());
				Log.d(TAG, "getPower " + magneticFieldSensor.getPower());
				Log.d(TAG, "getType " + magneticFieldSensor.getType());
			}
			
		} catch (Exception e) {
			hasMagSensor = false;
		}
		
		standByDrawable = getResources().getDrawable(
				R.drawable.object_standby_s);
		securityDrawable = getResources().getDrawable(
				R.drawable.object_point_red);
		gsmDrawable = getResources().getDrawable(R.drawable.object_point_green);

		bData = getIntent().getExtras();
		// This DBMgr is used only for the initial count shown on the label; refreshMap opens its
		// own instance and replaces the label text.
		DBMgr tmpDB = new DBMgr(mContext);
		try {
			int howManyLocators = tmpDB.selectLocatorCnt();
			setContentView(R.layout.mapview_multi);
			no_network_layout = (RelativeLayout) findViewById(R.id.no_network_layout);
			no_network_layout_text = (TextView) findViewById(R.id.no_network_layout_text);
			
			locator_mapmode_mapmode_btn_listIB = (ImageButton) findViewById(R.id.locator_mapmode_mapmode_btn_listIB);
			locator_mapmode_mapmode_btn_listIV = (ImageView) findViewById(R.id.locator_mapmode_mapmode_btn_listIV);
			locator_mapmode_mapmode_locator_cnt_TV = (TextView) findViewById(R.id.locator_mapmode_mapmode_locator_cnt_TV);
			locator_mapmode_mapmode_locator_cnt_TV.setText("" + howManyLocators);

			locator_mapmode_mapmode_btn_listIB
					.setVisibility(LinearLayout.VISIBLE);
			locator_mapmode_mapmode_btn_listIV
					.setVisibility(LinearLayout.VISIBLE);

			locator_mapmode_mapmode_btn_listIB.setOnClickListener(this);

			myGlobalCompassIB = (Button) findViewById(R.id.myGlobalCompassIB);
			myGlobalCompassIB.setOnClickListener(this);
			
			if (debug)
				Log.d(TAG, "loadAllData start mc getLat setContentView ");

			locator_mapmode_mapmode_switch = (ImageButton) findViewById(R.id.locator_mapmode_mapmode_switch);
			locator_mapmode_mapmode_switch.setOnClickListener(this);
			if (debug)
				Log.d(TAG,
						"loadAllData start mc getLat locator_mapmode_mapmode_switch ");
			
			// The pop-up content is inflated without a parent, and its adapter is built before
			// refreshMap(-999) runs, because that call reads the adapter's display list.
			myPopView =  inflater.inflate(R.layout.multi_map_viewer, null,
					false);

			allMyPopUpWindowLocatorsLV = (ListView) myPopView.findViewById(R.id.multi_map_viewerListView);
			popLocatorsLA = new LocatorPopUpWindowAdapter(mContext,MultipleMap.this);
			allMyPopUpWindowLocatorsLV.setAdapter(popLocatorsLA);
			if (debug)
				Log.d(TAG, "loadAllData start mc getLat myPopView "
						+ myPopView);

			popupWindow = new PopupWindow(myPopView, LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, false);
			// Tapping anywhere on the pop-up content closes it.
			popupWindow.getContentView().setOnClickListener(
					new OnClickListener() {
						public void onClick(View v) {
							popupWindow.dismiss();
						}
					});
			popupWindow.setFocusable(true);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			// Returns false only after BACK has closed a showing pop-up; every other key, and BACK
			// while it is hidden, returns true.
			popupWindow.getContentView().setOnKeyListener(new OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean notIgnoreDefaultEvent = true;

					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						if (popupWindow != null && popupWindow.isShowing()) {
							notIgnoreDefaultEvent = false;
							popupWindow.dismiss();
						}
						break;
					default:
						break;
					}
					return notIgnoreDefaultEvent;
				}
			});
			if (debug)
				Log.d(TAG, "loadAllData start mc getLat myPopView set "
						+ myPopView);
	
			mapView = (MapView) findViewById(R.id.map);
			// mapOverlays is the map's live overlay list, so adding to it later adds overlays to
			// the map directly.
			mapOverlays = mapView.getOverlays();
			mc = mapView.getController();
			mapView.setBuiltInZoomControls(true);
			mapView.setEnabled(true);
        	mapView.setClickable(true);
			if (debug)
				Log.d(TAG, "loadAllData start mc mapView " + mapView);

			// Runs last because it needs mapView, the controller, the count label and the pop-up
			// adapter set up above.
			refreshMap(-999);
		} catch (Exception e) {
			Log.e(TAG, "MultipleMap oncreated error " + e.toString());
		} finally {
			tmpDB.close();
			tmpDB = null;
		}

	}

	/**
	 * Only reached from onClick while displayMyLocation is true, so displayCompass has already
	 * created compass; the overlay removed matches the one displayCompass added for the same
	 * hasMagSensor value.
	 */
	private void hideCompass() {
		compass.disableCompass();
		displayMyLocation = false;
		if (!hasMagSensor) {
			mapView.getOverlays().remove(normalMyLocation);
		} else {
			mapView.getOverlays().remove(compass);
		}

		myGlobalCompassIB.setCompoundDrawablesWithIntrinsicBounds(null, mContext.getResources()
				.getDrawable(R.drawable.btn_location_me_1), null, null);
	}

	private void displayCompass() {
		try {
			// Both overlays are created lazily on first display with the current myL1CurrentPoint
			// and then reused; later refreshes do not pass them a new point.
			if (compass == null) {
				compass = new SolritiaCompassOverlay(
					mContext, mapView, myL1CurrentPoint);
			}
			if (normalMyLocation == null) {
				normalMyLocation = new SolritiaNoCompassOverlay(mContext,
						mapView, myL1CurrentPoint);
			}
			displayMyLocation = true;
			// The compass is enabled even when there is no magnetic sensor, so onPause and
			// hideCompass always have it to disable.
			compass.enableCompass();
			
			// The no-compass overlay is used without a magnetometer; in both branches the map pans
			// to the overlay's centre and zooms to its span.
			if (!hasMagSensor) {
				Log.d(TAG, "displayCompass normalMyLocation getCenterGeoPoint "
						+ normalMyLocation.getCenterGeoPoint());
				Log.d(TAG,
						"displayCompass normalMyLocation getZoomGeoPointLat "
								+ normalMyLocation.getZoomGeoPointLat());
				Log.d(TAG,
						"displayCompass normalMyLocation getZoomGeoPointLng "
								+ normalMyLocation.getZoomGeoPointLng());
				mapView.getOverlays().add(normalMyLocation);
				mapView.getController().animateTo(
						normalMyLocation.getCenterGeoPoint());
				mapView.getController().zoomToSpan(
						normalMyLocation.getZoomGeoPointLat(),
						normalMyLocation.getZoomGeoPointLng());
			} else {
				mapView.getOverlays().add(compass);
				mapView.getController().animateTo(compass.getCenterGeoPoint());
				mapView.getController().zoomToSpan(
						compass.getZoomGeoPointLat(),
						compass.getZoomGeoPointLng());
			}
			mapView.invalidate();
			myGlobalCompassIB.setCompoundDrawablesWithIntrinsicBounds(null, 
					mContext.getResources().getDrawable(R.drawable.btn_location_me_2), 
					null, null);
		} catch (Exception e) {
			Log.e(TAG, "displayCompass error " + e.toString());
		}
	}

	public void refreshMap(long exceptId) {
		try {
			try {
				// The CellIDNoData flag is reset inside showDialog, so the message appears once
				// each time the flag is set to true elsewhere.
				sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);
				if(sharePref.getBoolean("CellIDNoData", false)){
					showDialog();
				}
				// All overlays, including the location overlay, are removed before reloading; the
				// loops below add new ones and re-add the location overlay if displayMyLocation is
				// true.
				mapView.getOverlays().clear();
				mapView.invalidate();
				mapOverlays = mapView.getOverlays();
				mapOverlays.clear();
				mapView.removeAllViewsInLayout();
			} catch (Exception e) {
				Log.e(TAG, "refreshMapp false" + e.toString());
			}
			DBMgr tmpDB = new DBMgr(mContext);

			Cursor allLocatorCursor = null;
			ArrayList<LocatorModel> allMyLocators = new ArrayList<LocatorModel>();
			
			try {
				// Largest parsed accuracy among plotted locators; it stays 0 when none parse above
				// 0, which selects the default zoom of 17.
				float maxAccuracy = 0;
				int myNewDisplayLocatorCnt = 0;
				// -999 shows only the locators picked in the pop-up list
				if(exceptId==-999)
				{
					if(debug)Log.d(TAG, "loadAllData start mc popLocatorsLA.getLocatorDisplayList() + " 
							+" in ("+popLocatorsLA.getLocatorDisplayList()+")");
					allLocatorCursor = tmpDB.selectWhere("Locator", "_id in ("+popLocatorsLA.getLocatorDisplayList()+")");
				}else allLocatorCursor = tmpDB.select("Locator");
				
				if (debug)
					Log.d(TAG, "loadAllData start mc getLat myPopView exceptId "
							+ exceptId);
				if ((allLocatorCursor != null)
						&& (allLocatorCursor.getCount() > 0)) {
					allLocatorCursor.moveToFirst();
					while (!allLocatorCursor.isAfterLast()) {
						LocatorModel oneLocator = new LocatorModel(
								allLocatorCursor);
						allMyLocators.add(oneLocator);
						// Ends up holding the last row read from the cursor.
						onlyLocatorModel = oneLocator;
						
						oneLocator = null;
						myNewDisplayLocatorCnt++;
						allLocatorCursor.moveToNext();
					}
				}

				// Counts every row returned, including locators that get no marker.
				locator_mapmode_mapmode_locator_cnt_TV
						.setText("" + myNewDisplayLocatorCnt);
				if (debug)
					Log.d(TAG, "loadAllData start mc tmpDB " + tmpDB);
				
				if (debug)
					Log.d(TAG, "loadAllData start mc getLat allMyLocators  "
							+ allMyLocators);
				if (debug)
					Log.d(TAG, "loadAllData start mc getLat myPopView set "
							+ allMyLocators.size());
				if (allMyLocators.size() > 0) {
					// Reset so that after the loop it refers only to an overlay built during this
					// refresh, or stays null if no locator was plotted.
					itemizedOverlay = null;
					for (LocatorModel tmpLocator : allMyLocators) {
						if (debug)
							Log.d(TAG,
									"loadAllData Adding bubble tmpLocator "
											+ tmpLocator.getName());

						// Each locator's marker comes from the SMS log referenced by its last-log
						// id; a null result skips that locator.
						SMSLogsModel oneLogModel = tmpDB
								.getlocatorLastSMSLogModelBySMSLogId(
										tmpLocator.getLastSmslogId(), mContext);

						if (oneLogModel != null) {
							// Each locator gets its own overlay with a single item, so getItem(0)
							// further down is always that locator's marker.
							// Rows whose latitude is empty or "na" get no marker, but they still
							// count toward the label set above.
							if (!"".equals(oneLogModel.getLat())
									&& !"na".equals(oneLogModel.getLat())) {
								if (debug)
									Log.d(TAG, "loadAllData start mc getLat "
											+ oneLogModel.getLat());
								myAcc = oneLogModel.getAccuracy();
								if (debug)
									Log.d(TAG, "loadAllData start mc getLat "
											+ myAcc);
								if (myAcc == null || myAcc.equals(""))
									myAcc = "0";

								float tmpAcc = 0;
								try {
									// An unparsable accuracy is logged and leaves tmpAcc at 0, so
									// it neither raises maxAccuracy nor stops the marker being
									// drawn.
									tmpAcc = Float.parseFloat(myAcc);
									if (tmpAcc > maxAccuracy)
										maxAccuracy = tmpAcc;
								} catch (Exception ex) {
									Log.e(TAG, "accuracy error " + ex.toString());
								}


								if (debug)
									Log.d(TAG,
											"loadAllData Adding bubble itemizedOverlay "
													+ itemizedOverlay);


									Log.d(TAG,
											"" + tmpLocator.getStatusInt());

									// Style choice: alarm status "1" with report type "2" passes
									// 2, 2; otherwise status 1 or 3 passes 1, 0; anything else
									// passes 0, 1. A locator whose OOO field is "0" is then
									// rebuilt with 0, 3, so that test overrides the earlier ones.
									if (tmpLocator.getAlarm_status().equals("1")&&oneLogModel.getReport_type().equals("2")) {
										itemizedOverlay = new MyItemizedOverlay(
												securityDrawable, mapView, false,
												2, 2, true,tmpLocator.getPhotoPath(),
												tmpLocator.get_id(),tmpAcc);
									}
									else if (tmpLocator
											.getStatusInt() == 1|| tmpLocator.getStatusInt() == 3) {
										itemizedOverlay = new MyItemizedOverlay(
												securityDrawable, mapView, false,
												1, 0, true,tmpLocator.getPhotoPath(),
												tmpLocator.get_id(),tmpAcc);
										Log.d(TAG, "on");
									} else {
										Log.d(TAG, "off");
										itemizedOverlay = new MyItemizedOverlay(
												securityDrawable, mapView, false,
												0, 1, true,tmpLocator.getPhotoPath(),
												tmpLocator.get_id(),tmpAcc);
									}
									if(tmpLocator.getLocatorOOO().equalsIgnoreCase("0")){
										Log.d(TAG, "power off");
										itemizedOverlay = new MyItemizedOverlay(
												securityDrawable, mapView, false,
												0, 3, true,tmpLocator.getPhotoPath(),
												tmpLocator.get_id(),tmpAcc);
									}


								if (debug)
									Log.d(TAG, "loadAllData start mc getLat "
											+ myAcc);
								if (debug)
									Log.d(TAG,
											"loadAllData start mc getLat "
													+ tmpLocator
															.getLocatorOOO());

								// Degrees become integer microdegrees, for example a latitude of
								// "22.3" gives 22300000; a latitude or longitude that is not
								// numeric throws here and ends the whole refresh in the outer
								// catch.
								GeoPoint oneDataGeoPoint = new GeoPoint(
										(int) (Double.parseDouble(oneLogModel
												.getLat()) * 1000000),
										(int) (Double.parseDouble(oneLogModel
												.getLng()) * 1000000));
								myL1CurrentPoint = oneDataGeoPoint;
								OverlayItem oneDataOverlay;
								
								// The snippet is semicolon-separated after the time and address: a
								// locator whose OOO field is "0" gets ";0;" followed by the
								// power-off string, while others get the battery level, such as
								// ";85%;".
								if(tmpLocator.getLocatorOOO().equalsIgnoreCase("0"))
								{
									oneDataOverlay = new OverlayItem(
											oneDataGeoPoint,
											tmpLocator.getName(),
											oneLogModel.getSmsTime()
													+ "\r\n"
													+ oneLogModel
															.getAddress()
													+ ";"
													+ tmpLocator.getLocatorOOO()
													+ ";"
													+ mContext.getString(R.string.common_data_locator_power_off_status));
								}else{
									oneDataOverlay = new OverlayItem(
											oneDataGeoPoint,
											tmpLocator.getName(),
											oneLogModel.getSmsTime()
													+ "\r\n"
													+ oneLogModel
															.getAddress()
													+ ";"
													+ oneLogModel.getBattery() 
													+ "%" + ";");
								}

								if (debug)
									Log.d(TAG, "loadAllData start mc getLat "
											+ oneDataGeoPoint);

								if (debug)
									Log.d(TAG, "loadAllData start mc getLat "
											+ oneDataGeoPoint);
								
								itemizedOverlay.addOverlay(oneDataOverlay,
										myAcc, oneDataGeoPoint,true);

								if (debug)
									Log.d(TAG,
											"loadAllData Adding bubble itemizedOverlay size "
													+ itemizedOverlay.size());
								if (debug)
									Log.d(TAG,
											"loadAllData Adding bubble itemizedOverlay getFocus before "
													+ itemizedOverlay.getFocus());
								// Item 0 is focused as soon as the marker is added, so each
								// overlay starts with its own locator focused.
								itemizedOverlay
										.setFocus(itemizedOverlay.getItem(0));
								if (debug)
									Log.d(TAG,
											"loadAllData Adding bubble itemizedOverlay size after "
													+ itemizedOverlay.getFocus());

								// The overlay is added to the map's list right away;
								// itemizedOverlay itself is then replaced on the next pass.
								mapOverlays.add(itemizedOverlay);
								if (debug)
									Log.d(TAG,
											"loadAllData Adding bubble mapOverlays size  "
													+ mapOverlays.size());
								if (debug)
									Log.d(TAG, "loadAllData start mc mapOverlays "
											+ mapOverlays);
								if (debug)
									Log.d(TAG,
											"loadAllData start mc oneDataOverlay "
													+ oneDataOverlay);
								if (debug)
									Log.d(TAG,
											"loadAllData start mc oneDataGeoPoint "
													+ oneDataGeoPoint);
								if (debug)
									Log.d(TAG,
											"loadAllData  tmpLocator.getRefreshRequest() "
													+ tmpLocator
															.getRefreshRequest());
								if (debug)
									Log.d(TAG,
											"loadAllData  tmpLocator.getStatusInt( "
													+ tmpLocator
															.getStatusInt());

								// A pending refresh request, or any status other than 0 or 1,
								// switches the static display unit to 0 for all overlays.
								if (tmpLocator.getRefreshRequest().equals("1") ||
										(tmpLocator.getStatusInt()!= 1&&tmpLocator.getStatusInt()!=0))
								{
									Log.d(TAG, "loadAllData Adding bubble change display");
									MyItemizedOverlay.changeDisplayUnit(0);
								}

							}
						}
					}

					try {
						if (debug)
							Log.d(TAG, "loadAllData Adding bubble maxAccuracy "
									+ maxAccuracy);
						if (maxAccuracy > 0) {

							Log.d(TAG, "loadAllData Adding bubble in maxAccuracy"+" "+maxAccuracy);
							// Worked zoom choice: a maximum accuracy of 1200 is over 1000 but not
							// over 1500, giving zoom 15; 300 gives 17, and 2000 gives 14.
							if (maxAccuracy > 1500)
								mc.setZoom(14);
							else if (maxAccuracy > 1000)
								mc.setZoom(15);
							else if (maxAccuracy > 500)
								mc.setZoom(16);
							else
								mc.setZoom(17);
							// This pans to the last locator plotted. If none was plotted,
							// itemizedOverlay is null, the call throws, and the catch below logs
							// it without moving the map.
							mc.animateTo(itemizedOverlay.getItem(0).getPoint());
						} else {
							mc.setZoom(17);
							mc.animateTo(itemizedOverlay.getItem(0).getPoint());
							if (debug)
								Log.d(TAG,
										"loadAllData Adding bubble set to default");
						}
					} catch (Exception ex) {
						Log.e(TAG, "accuracy error " + ex.toString());
					}
					// The earlier clear removed the location overlay, so it is added again here
					// while it is meant to be visible.
					if (displayMyLocation)
						displayCompass();
					mapView.invalidate();
				} else {
					// With no rows returned, the previous overlay's items and balloon are cleared
					// as well as the map's overlay list.
					if (itemizedOverlay != null) {
						itemizedOverlay.clearOverlay();
						itemizedOverlay.hideBalloon();
					}
					mapView.getOverlays().clear();
					if (displayMyLocation)
						displayCompass();
					mapView.invalidate();
					if (debug)
						Log.d(TAG, "loadAllData nothing");
				}

				try
				{
	 
			        ConnectivityManager connectivity = (ConnectivityManager) mContext
			                .getSystemService(Context.CONNECTIVITY_SERVICE);
			        NetworkInfo info = connectivity.getActiveNetworkInfo();
			        if (info != null && info.isAvailable()) {
			 
			            info = connectivity.getActiveNetworkInfo();
			            // A GPRS or EDGE subtype shows the low-speed banner; any other available
			            // network hides it with INVISIBLE, and no active or available network
			            // shows the no-network text.
			            int nType = info.getType();
			            int nSubType = info.getSubtype();
			            if ((nSubType == TelephonyManager.NETWORK_TYPE_GPRS)
			                    || (nSubType == TelephonyManager.NETWORK_TYPE_EDGE)) {
			                no_network_layout_text.setText(getString(R.string.common_display_low_speed_network));
			                no_network_layout.setVisibility(LinearLayout.VISIBLE);
			            } else {
			            	no_network_layout.setVisibility(LinearLayout.INVISIBLE);
			            }
			 
			        } else {
			            no_network_layout_text.setText(getString(R.string.common_data_no_network));
			            no_network_layout.setVisibility(LinearLayout.VISIBLE);
			        }
			    } catch (Exception ee) {
			    	Log.e(TAG, "error on SingleBigMap showing connection error " + ee.toString());
			    }

			} catch (Exception e) {
				Log.e(TAG, "MultipleMap error " + e.toString());
			} finally {
				// The cursor and database are closed on every path, including after an exception
				// in plotting or in the network check.
				if (allLocatorCursor != null)
					allLocatorCursor.close();
				allLocatorCursor = null;

				tmpDB.close();
				tmpDB = null;
			}
		} finally {
		}

	}


	public void onClick(View oneView) {
		if (oneView.getId() == R.id.myGlobalCompassIB) {
			if (displayMyLocation) {
				hideCompass();
			} else {
				displayCompass();
			}
		} else if (oneView.getId() == R.id.locator_mapmode_mapmode_switch) {
			// Opens the locator selection pop-up directly below the switch button.
			this.popupWindow.showAsDropDown(findViewById(R.id.locator_mapmode_mapmode_switch), 0, 0);
		} else if (oneView.getId() == R.id.locator_mapmode_mapmode_btn_listIB) {
			// Returns to LocatorMain with the clear-top, single-top and no-history flags and
			// userActionSetList set to true, then finishes this map.
			Intent locatorCancel = new Intent();
			locatorCancel.setClass(this, LocatorMain.class);
			Bundle oneBund = new Bundle();
			oneBund.putBoolean(mContext.getString(R.string.bypass_password_key),
					false);
			locatorCancel.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			locatorCancel.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			locatorCancel.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			oneBund.putBoolean("userActionSetList", true);
			locatorCancel.putExtras(oneBund);
			MultipleMap.this.startActivity(locatorCancel);
			finish();
		} else if (oneView.getId() == R.id.locator_mapmode_mapmode_prevBTN) {
			// Moves focus back one item and wraps to the last item; with a one-item overlay,
			// position 0 goes to -1 and wraps back to 0.
			int tmpC = itemizedOverlay.getCurrentPosition();
			tmpC--;
			if (tmpC < 0)
				tmpC = itemizedOverlay.size() - 1;
			itemizedOverlay.setFocus(itemizedOverlay.getItem(tmpC));

		} else if (oneView.getId() == R.id.locator_mapmode_mapmode_nextBTN) {
			// Moves focus forward and wraps to 0 once the position reaches size().
			int tmpC = itemizedOverlay.getCurrentPosition();
			tmpC++;
			if (tmpC == itemizedOverlay.size())
				tmpC = 0;
			itemizedOverlay.setFocus(itemizedOverlay.getItem(tmpC));
		} else if (oneView.getId() == R.id.locator_mapmode_mapmode_lessBTN) {

		}

	}
	private void showDialog() {
		Log.d(TAG, "showDialog ");
		// The flag is cleared before the dialog is built, so a refresh that runs while the dialog
		// is open does not open a second one.
		sharePref.edit().putBoolean("CellIDNoData", false).commit()  ;
		MessageDialog mDialog = new MessageDialog(mContext);
		// The positive button's listener has an empty body.
		mDialog.positiveButton = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		};
		mDialog.buildMessageDialog();
		mDialog.show();
	}
}
