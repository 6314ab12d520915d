/*
 * Shows one locator's last reported position on a map, with an optional "my location" overlay.
 * onCreate reads the locator id and the displayMyLocation flag from the launch extras, builds the
 * views and calls oneLocatorMap. oneLocatorMap clears the overlays, loads the locator and its last
 * SMS log from DBMgr, builds a MyItemizedOverlay whose style comes from the status fields, and
 * zooms by reported accuracy. It then re-adds the location overlay if it was on and updates the
 * network banner. A receiver registered in onResume redraws on LOCATOR_REFRESH_EVENT, and onPause
 * unregisters it, stops the compass and finishes the activity.
 */
package com.solritia.locator_gprs.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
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
import android.widget.Button;
import android.widget.ImageButton;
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
import com.solritia.locator_gprs.utils.SolritiaCompassOverlay;
import com.solritia.locator_gprs.utils.SolritiaNoCompassOverlay;
import com.solritia.locator_gprs.utils.MessageDialog;
import com.solritia.locator_gprs.utils.MyItemizedOverlay;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.models.SMSLogsModel;

import java.util.List;

public class SingleBigMap extends MapActivity implements View.OnClickListener {


	
	/**
	 * Accuracy string from the last drawn log; null or empty values are replaced with "0" before
	 * parsing, so a missing accuracy takes the fixed zoom-17 path.
	 */
	private String myAcc = "0";
	
	public static String LOCATOR_ALARM_REPORT_EVENT="LOCATOR_ALARM_REPORT_EVENT";
	/**
	 * The receiver's IntentFilter and onReceive both compare against this action; onReceive
	 * ignores case.
	 */
	public static String LOCATOR_REFRESH_EVENT="LOCATOR_REFRESH_EVENT";
	public static int DISPLAY_BUBBLE_TYPE=0;
	public static int DISPLAY_INFO_BUBBLE_TYPE=0;
	
	public static final int DEVICELIST_DIALOG = 1;
	private static String TAG = "SingleBigMap";

	/**
	 * Location overlay used when no magnetic field sensor was found; built lazily in
	 * displayCompass.
	 */
	private SolritiaNoCompassOverlay normalMyLocation;
	
	/**
	 * Compass overlay shown when a magnetic sensor exists; it is created and enabled in
	 * displayCompass on both sensor paths, and disabled in hideCompass and onPause.
	 */
	private SolritiaCompassOverlay compass;
	
	SharedPreferences sharePref;
	private List<Overlay> mapOverlays;
	
	/**
	 * Reloaded from DBMgr in onCreate, in oneLocatorMap and in the receiver, so it tracks
	 * locatorId.
	 */
	private LocatorModel onlyLocatorModel;
	
	private LayoutInflater inflater;

	
	/**
	 * Set from the "oneLocatorId" extra or from a refresh broadcast; oneLocatorMap draws only
	 * while this field is above zero and ignores its own argument for that test.
	 */
	private long locatorId;

	private Context mContext;

	private MapController mc;
	

	private Button myGlobalCompassIB;
	private ImageButton locator_mapmode_mapmode_switch;
	
	private RelativeLayout no_network_layout;
	private TextView no_network_layout_text;
	
	/**
	 * Replaced on every successful draw; clearMapOverlays and onClick use the previous instance to
	 * hide its balloons before the overlays are dropped.
	 */
	private MyItemizedOverlay itemizedOverlay;
	private Drawable securityDrawable;

	/**
	 * HOME finishes the activity and reports the key as handled; every other key gets the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_HOME) {
			finish();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	private MapView mapView = null;
	
	/**
	 * A new receiver is made on each onResume and unregistered in onPause.
	 */
	private LocatorStatusReceiver lsr = null;
	
	/**
	 * Registers for refresh broadcasts while in the foreground; a failure is only logged.
	 */
	public void onResume() {
		super.onResume();
		
		try {
			//for IntentReceiver(注册IntentReceiver)
			IntentFilter suf = new IntentFilter(LOCATOR_REFRESH_EVENT);
	
			lsr = new LocatorStatusReceiver();
	        this.registerReceiver(lsr,suf);			
		} catch (Exception e) {
			Log.e(TAG, "error in SingleBigMap onresume " + e.toString());
		}

	
		
	}

	/**
	 * Unregisters the receiver, stops compass sensor updates and then finishes, so leaving the
	 * foreground ends this screen rather than pausing it.
	 */
	protected void onPause() {
		super.onPause();
		if(lsr != null)
		{
			unregisterReceiver(lsr);
		}
		try {
			Log.d(TAG, "onpause in SingleBigMap onPause " + compass);
			if (compass != null) {
				compass.disableCompass();
			}
			

			finish();
		} catch (Exception e) {
			Log.e(TAG, "error in SingleBigMap onPause " + e.toString());
		}
	}
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	
	/**
	 * MapActivity asks this; false reports that no route is shown.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	static final public int HISTORY_TRACKING = 2;
	static final public int CHOOSE_DEVICE = 1;
	private Sensor magneticFieldSensor = null;
	/**
	 * Chooses which location overlay displayCompass adds and hideCompass removes; both methods
	 * test it the same way so the right overlay is removed.
	 */
	private boolean hasMagSensor = false;
	
	/**
	 * Toggled by the location button; while true, oneLocatorMap re-runs displayCompass after
	 * clearing overlays so the location overlay survives a redraw.
	 */
	private boolean displayMyLocation = false;
	
	
	/**
	 * Last drawn locator point; read only when the two location overlays are first built.
	 */
	private GeoPoint myL1CurrentPoint = null;
	
	
	/**
	 * Probes the magnetic sensor, then must call setContentView before findView and setListener,
	 * and fetch mapOverlays and mc before oneLocatorMap uses them.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			SensorManager mSensorManager =
			(SensorManager) getSystemService(SENSOR_SERVICE);
			magneticFieldSensor =
			mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			// The orientation sensor is only logged; the choice rests on the magnetic sensor
			// alone.
			Sensor s  = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
			Log.d(TAG,"orientation  " + s);
			if(magneticFieldSensor != null)
			{
				hasMagSensor = true;

				Log.d(TAG,"getMaximumRange " + magneticFieldSensor.getMaximumRange());
				Log.d(TAG,"getName " +magneticFieldSensor.getName());
				Log.d(TAG,"getVersion " +magneticFieldSensor.getVersion());
				Log.d(TAG,"getPower " +magneticFieldSensor.getPower());
				Log.d(TAG,"getType " +magneticFieldSensor.getType());
			}
		} catch (Exception e) {
			// Any sensor lookup failure falls back to the no-compass overlay.
			hasMagSensor = false;
		}
		
		Log.d(TAG,"magneticFieldSensor " +magneticFieldSensor);
		Log.d(TAG,"hasMagSensor " +hasMagSensor);
		
		mContext = this;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		

		// Marker drawable passed to every MyItemizedOverlay built in oneLocatorMap.
		securityDrawable = getResources().getDrawable(R.drawable.object_point_red);

		DBMgr tmpDB = new DBMgr(mContext);
		try {


			Bundle bund = this.getIntent().getExtras();

			Log.d(TAG, "loadAllData start mc getLat setContentView ");
			// Without extras locatorId stays 0 and displayMyLocation stays false.
			if (bund != null) {
				locatorId = bund.getLong("oneLocatorId");	
				onlyLocatorModel = tmpDB.getLocatorModel(locatorId);
				displayMyLocation = bund.getBoolean("displayMyLocation");
			}
			setContentView(R.layout.mapview);
			findView();
			setListener();
			

			mapOverlays = mapView.getOverlays();

			mc = mapView.getController();

			mapView.setBuiltInZoomControls(true);
			mapView.setEnabled(true);
			mapView.setClickable(true);

		
				// The argument is only logged; drawing reads the locatorId field set above.
				oneLocatorMap(locatorId);
			
					

		} catch (Exception e) {
			Log.e(TAG, "SingleBigMap error " + e.toString());
		} finally {

			// The DB helper is closed even when loading or layout fails.
			tmpDB.close();

		}

	}

	
	/**
	 * Needs setContentView to have run; before that every lookup returns null.
	 */
	private void findView()
	{
		
		if (debug) {
			Log.d(TAG, " findView ");
		}
		
		no_network_layout = (RelativeLayout) this.findViewById(R.id.no_network_layout);
		no_network_layout_text = (TextView) this.findViewById(R.id.no_network_layout_text);
		
		locator_mapmode_mapmode_switch = (ImageButton) this
				.findViewById(R.id.locator_mapmode_mapmode_switch);

		myGlobalCompassIB = (Button) findViewById(R.id.myGlobalCompassIB);

		mapView = (MapView) findViewById(R.id.map);
		
	}
	
	private void setListener()
	{
		if (debug) {
			Log.d(TAG, " setListener ");
		}
		locator_mapmode_mapmode_switch.setOnClickListener(this);
		myGlobalCompassIB.setOnClickListener(this);
	}
	/**
	 * Stops sensor updates, clears the flag, removes the overlay chosen by the same hasMagSensor
	 * test as displayCompass and restores the button icon; errors are logged only.
	 */
	private void hideCompass() {
		Log.d(TAG, "hideCompass start " + compass);
		try {
			compass.disableCompass();
			displayMyLocation = false;
			if(hasMagSensor == false)
			{
				mapView.getOverlays().remove(normalMyLocation);
			}else
			{
				mapView.getOverlays().remove(compass);
			}
			
			myGlobalCompassIB.setCompoundDrawablesWithIntrinsicBounds(null,
					mContext.getResources().getDrawable(R.drawable.btn_location_me_1),
					null, null);
		} catch (Exception e) {
			Log.e(TAG, "hideCompass error " + e.toString());
		}

	}

	/**
	 * Builds both overlays on first use, enables the compass, adds one overlay by hasMagSensor,
	 * centres and zooms to that overlay's span, and switches the button icon to its active state.
	 */
	private void displayCompass() {
		Log.d(TAG, "displayCompass start " + compass);
		try {
			if(compass == null)
			{
				compass = new SolritiaCompassOverlay(mContext, mapView,
						myL1CurrentPoint);
			}
			if(normalMyLocation == null)
			{
				normalMyLocation = new SolritiaNoCompassOverlay(mContext, mapView,
						myL1CurrentPoint);
			}


			Log.d(TAG, "displayCompass start " + compass);
			
			Log.d(TAG, "displayCompass start isCompassEnabled " + compass.isCompassEnabled());
			
			
			// Set before the overlay is added, so a later failure still leaves the flag on and the
			// next redraw retries displayCompass.
			displayMyLocation = true;
			compass.enableCompass();

			Log.d(TAG, "displayCompass start isCompassEnabled " + compass.isCompassEnabled());
			Log.d(TAG,"displayCompass start getOrientation " +compass.getOrientation());
			Log.d(TAG,"displayCompass start Float.isNaN(compass.getOrientation()) " +Float.isNaN(compass.getOrientation()));

			
			if(hasMagSensor == false)
			{
				
				Log.d(TAG,"displayCompass normalMyLocation getCenterGeoPoint " +normalMyLocation.getCenterGeoPoint());
				Log.d(TAG,"displayCompass normalMyLocation getZoomGeoPointLat " +normalMyLocation.getZoomGeoPointLat());
				Log.d(TAG,"displayCompass normalMyLocation getZoomGeoPointLng " +normalMyLocation.getZoomGeoPointLng());
				
				mapView.getOverlays().add(normalMyLocation);
				mapView.getController().animateTo(normalMyLocation.getCenterGeoPoint());
				mapView.getController().zoomToSpan(normalMyLocation.getZoomGeoPointLat(),
						normalMyLocation.getZoomGeoPointLng());
			}else
			{
				mapView.getOverlays().add(compass);
				mapView.getController().animateTo(compass.getCenterGeoPoint());
				mapView.getController().zoomToSpan(compass.getZoomGeoPointLat(),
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


	
	/**
	 * Does nothing until a locator overlay exists; balloons are hidden first, then
	 * removeAllViewsInLayout drops any child views left on the map.
	 */
	private void clearMapOverlays()
	{
		try {
			
			mapOverlays = mapView.getOverlays();

			if (itemizedOverlay != null) {
				//hide balloons before deleted...
				itemizedOverlay.hideOtherBalloons(mapOverlays);
				
				itemizedOverlay.clearOverlay();
				mapOverlays.clear();
				mapView.removeAllViewsInLayout();
				

				mapView.getOverlays().clear();
				mapView.invalidate();
			}
		
		} catch (Exception e) {
			Log.e(TAG, "refreshMapp false " + e.toString());
		}
			
	}
	
	/**
	 * Shows the banner with the low-speed text on GPRS or EDGE, with the no-network text when
	 * there is no active or available network, and hides it otherwise.
	 */
	private void checkNetwork() 
	{
		try {
		    ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);  
		    
		    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();  
		    if ((activeNetInfo != null) && (activeNetInfo.isAvailable() == true))
		    {
		    	NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		    	int netSubtype = info.getSubtype();
		    	 
		    	if(netSubtype == TelephonyManager.NETWORK_TYPE_GPRS || netSubtype == TelephonyManager.NETWORK_TYPE_EDGE){
		    		no_network_layout_text.setText(getString(R.string.common_display_low_speed_network));
		    		no_network_layout.setVisibility(View.VISIBLE);
		    	}else{
		    		no_network_layout.setVisibility(View.INVISIBLE);
			    }
		    }else
		    {
		    	no_network_layout_text.setText(getString(R.string.common_data_no_network));
		    	no_network_layout.setVisibility(View.VISIBLE);
		    }
		    
		}catch (Exception ee)
		{
			Log.e(TAG, "error on SingleBigMap showing connection error " + ee.toString());
		}
	}
	
	
	/**
	 * Clears the map, draws the last fix of locatorId and frames it; any exception goes to the
	 * outer catch and skips the compass and network steps.
	 */
	public void oneLocatorMap(long oneId) {
		// Add a location mark
		
		sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);
		Log.d(TAG, "CellIDNoData  "+ sharePref.getBoolean("CellIDNoData", false));
		// The flag is reset inside showDialog, so the dialog appears once each time the flag is
		// set.
		if(sharePref.getBoolean("CellIDNoData", false))
		{
			showDialog();	
		}
		
		clearMapOverlays();

		DBMgr tmpDB = new DBMgr(mContext);
		Cursor allLocatorCursor = null;
		try {

			// Stays 0 unless a positive accuracy parses; that value alone picks the zoom branch
			// below.
			float maxAccuracy = 0; //史上最大的定位误差,用于做为显示全部的level
			
			Log.d(TAG, "loadAllData start mc getLat myPopView oneId "+oneId);
			
			if(locatorId > 0)
			{
				onlyLocatorModel = tmpDB.getLocatorModel(locatorId);
				
				//get last info...
				SMSLogsModel oneLogModel = tmpDB.getlocatorLastSMSLogModelBySMSLogId(onlyLocatorModel.getLastSmslogId(),mContext);
			
				if (oneLogModel != null)
				{
					// A latitude of "" or "na" means nothing is drawn and the map is not
					// recentred, though the compass and network steps still run.
					if ("".equals(oneLogModel.getLat()) == false && "na".equals(oneLogModel.getLat()) == false) 
					{

						Log.d(TAG, "loadAllData start mc getLat "
								+ oneLogModel.getLat());

						myAcc = oneLogModel.getAccuracy();
						float tmpAcc = 0;
						Log.d(TAG, "loadAllData start mc myAcc " + myAcc);
						if (myAcc == null || myAcc.equals("")) {
							myAcc = "0";
						}
						
						
						try {
							
							// An unparseable accuracy is logged and leaves tmpAcc at 0.
							tmpAcc = Float.parseFloat(myAcc);
							if(tmpAcc > maxAccuracy)
							{
								maxAccuracy = tmpAcc;
							}
							
						} catch (Exception e) {
							Log.e(TAG, "accuracy error " + e.toString());
						}
						// The fourth and fifth constructor arguments pick the marker: (0,3) when
						// getLocatorOOO is "0"; (2,2) when alarm status is "1" and report type is
						// "2"; (1,0) when status is 1 or 3; (0,1) otherwise. Example: OOO "1",
						// alarm "0", status 2 gives (0,1).
						if(onlyLocatorModel.getLocatorOOO().equalsIgnoreCase("0"))
						{
							itemizedOverlay = new MyItemizedOverlay(
									securityDrawable, mapView,false,0,3,true,onlyLocatorModel.getPhotoPath(),onlyLocatorModel.get_id(),tmpAcc);
						}else
						{
							if (onlyLocatorModel.getAlarm_status().equals("1")) 
							{
								if(oneLogModel.getReport_type().equals("2"))
								{
									itemizedOverlay = new MyItemizedOverlay(
											securityDrawable, mapView,false,2,2,true,onlyLocatorModel.getPhotoPath(),onlyLocatorModel.get_id(),tmpAcc);
								}else
								{
									if(onlyLocatorModel.getStatusInt()==1 || onlyLocatorModel.getStatusInt()==3)
									{
										itemizedOverlay = new MyItemizedOverlay(
												securityDrawable, mapView,false,1,0,true,onlyLocatorModel.getPhotoPath(),onlyLocatorModel.get_id(),tmpAcc);
									}else
									{
										if(onlyLocatorModel.getLocatorOOO().equalsIgnoreCase("0"))
										{
											itemizedOverlay = new MyItemizedOverlay(
													securityDrawable, mapView,false,0,3,true,onlyLocatorModel.getPhotoPath(),onlyLocatorModel.get_id(),tmpAcc);
										}else
										{
											itemizedOverlay = new MyItemizedOverlay(
													securityDrawable, mapView,false,0,1,true,onlyLocatorModel.getPhotoPath(),onlyLocatorModel.get_id(),tmpAcc);
										}						
										
									}									
								}
									
							}else
							{
								if(onlyLocatorModel.getStatusInt()==1 || onlyLocatorModel.getStatusInt()==3)
								{
									itemizedOverlay = new MyItemizedOverlay(
											securityDrawable, mapView,false,1,0,true,onlyLocatorModel.getPhotoPath(),onlyLocatorModel.get_id(),tmpAcc);
								}else
								{
									if(onlyLocatorModel.getLocatorOOO().equalsIgnoreCase("0"))
									{
										itemizedOverlay = new MyItemizedOverlay(
												securityDrawable, mapView,false,0,3,true,onlyLocatorModel.getPhotoPath(),onlyLocatorModel.get_id(),tmpAcc);
									}else
									{
										itemizedOverlay = new MyItemizedOverlay(
												securityDrawable, mapView,false,0,1,true,onlyLocatorModel.getPhotoPath(),onlyLocatorModel.get_id(),tmpAcc);
									}						
									
								}
								
							}							
						}
					
						
	
						Log.d(TAG, "loadAllData start mc myAcc " + myAcc);
						Log.d(TAG, "loadAllData start mc getLocatorOOO " +onlyLocatorModel.getLocatorOOO());
						// Converts decimal degrees to integer microdegrees, truncating; 22.5
						// becomes 22500000. A non-numeric latitude or longitude throws to the
						// outer catch.
						GeoPoint myDataGeoPoint = new GeoPoint(
								(int) (Double.parseDouble(oneLogModel.getLat()) * 1000000),
								(int) (Double.parseDouble(oneLogModel.getLng()) * 1000000));

						myL1CurrentPoint = myDataGeoPoint;
						OverlayItem myDataOverlay = null;
						// Snippet is time, CRLF, address, then either the OOO value and the
						// power-off string or the battery percent, joined by ";", for example
						// "time\r\naddress;87%;".
						if(onlyLocatorModel.getLocatorOOO().equalsIgnoreCase("0"))
						{
							myDataOverlay = new OverlayItem(
									myDataGeoPoint,
									onlyLocatorModel.getName(),
									oneLogModel.getSmsTime()
											+ "\r\n"
											+ oneLogModel.getAddress() + ";"
											+ onlyLocatorModel.getLocatorOOO() + ";" + mContext.getString(R.string.common_data_locator_power_off_status));
						}else
						{
							myDataOverlay = new OverlayItem(
									myDataGeoPoint,
									onlyLocatorModel.getName(),
									oneLogModel.getSmsTime()
											+ "\r\n"
											+ oneLogModel.getAddress() + ";"
											+ oneLogModel.getBattery() + "%" +";");
						}

						

						Log.d(TAG, "loadAllData start mc oneDataGeoPoint " + myDataGeoPoint);
						Log.d(TAG, "loadAllData start mc oneDataGeoPoint " + myDataGeoPoint);
						// This is item 0, which setFocus and the zoom fallback below read back.
						itemizedOverlay.addOverlay(myDataOverlay, myAcc,
								myDataGeoPoint, true);

						mapOverlays.add(itemizedOverlay);
						
						Log.d(TAG, "loadAllData start mc mapOverlays " + mapOverlays);
						Log.d(TAG, "loadAllData start mc oneDataOverlay " + myDataOverlay);
						Log.d(TAG, "loadAllData start mc oneDataGeoPoint " + myDataGeoPoint);
						Log.d(TAG, "loadAllData start mc myAcc " + myAcc);
						Log.d(TAG, "loadAllData start mc getRefreshRequest " + onlyLocatorModel.getRefreshRequest());
						Log.d(TAG, "loadAllData start mc onlyLocatorModel.getStatusInt() " + onlyLocatorModel.getStatusInt());
					

						itemizedOverlay.setFocus(itemizedOverlay.getItem(0));
						
						// changeDisplayUnit is called on the class, not on this overlay; a refresh
						// broadcast sets 1 before redrawing and this resets it to 0 for these
						// states.
						if (onlyLocatorModel.getRefreshRequest().equals("1") 
								|| onlyLocatorModel.getStatusInt() ==3 
								|| onlyLocatorModel.getStatusInt() ==2)
						{
							MyItemizedOverlay.changeDisplayUnit(0);
						}
					

							
					// Only logged.
					int[] mycenters = itemizedOverlay.getCenterZoom();
					Log.d(TAG, "loadAllData start mc mycenters) " + mycenters);
					Log.d(TAG, "loadAllData start mc mycenters) mycenters[0] " + mycenters[0]);
					Log.d(TAG, "loadAllData start mc mycenters) mycenters[1]  " + mycenters[1]);
					Log.d(TAG, "loadAllData start mc mycenters) " + mycenters.length);
					
					try {
						// Bands: above 1500 gives zoom 14, above 1000 gives 15, above 500 gives
						// 16, otherwise 17; 1200 gives 15 and exactly 1000 gives 16.
						if(maxAccuracy > 0)
						{
							//...set zoom setting
							if(maxAccuracy > 1500)
							{								
								mc.setZoom(14);
							}else if (maxAccuracy > 1000)
							{
								mc.setZoom(15);
							}else if (maxAccuracy > 500)
							{
								mc.setZoom(16);
							}else
							{
								mc.setZoom(17);
							}
							
							//center
							int[] allZoomData = itemizedOverlay.getMyCalculateZooms();
							int minLatitude = allZoomData[0];
							int maxLatitude = allZoomData[1];
							int minLongitude = allZoomData[2];
							int maxLongitude = allZoomData[3];
							mc.animateTo(new GeoPoint((maxLatitude + minLatitude) / 2, (maxLongitude + minLongitude) / 2));
							
						}else
						{
							// No usable accuracy: closest zoom, centred on the single item.
							mc.setZoom(17);
							mc.animateTo(itemizedOverlay.getItem(0).getPoint());
						}

					} catch (Exception e) {

						Log.e(TAG, "accuracy error " + e.toString());

					} finally {

						mapView.invalidate();
					}
					}
				}
					
			}else
			{
				// Runs when locatorId is not positive.
				itemizedOverlay.clearOverlay();
				itemizedOverlay.hideBalloon();
				mapView.getOverlays().clear();
				mapView.invalidate();
			}
			

			
			// The two scrolls cancel out, so the centre set above is kept.
			mapView.getController().scrollBy(1, 1);//MapView重画
			mapView.getController().scrollBy(-1, -1);//MapView重画
			mapView.postInvalidate();

			// The overlays were cleared above, so the location overlay must be added again.
			if(displayMyLocation == true)
			{
				displayCompass();
			}			

			
			Log.d(TAG, "onlyLocatorModel.getRefreshRequest() " + onlyLocatorModel.getRefreshRequest());

			
			//check the network...
			checkNetwork();


		} catch (Exception e) {
			Log.e(TAG, "MultipleMap error " + e.toString());
		} finally {
			if (allLocatorCursor != null)
				allLocatorCursor.close();

			tmpDB.close();
		}

	}
	/**
	 * The location button toggles the overlay; the mode button drops every overlay and redraws,
	 * and displayMyLocation then brings the location overlay back.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.myGlobalCompassIB) {
			if (displayMyLocation == true) {
				hideCompass();
			} else {
				displayCompass();
			}

		}else if (v.getId() == R.id.locator_mapmode_mapmode_switch) {
			
			mapView.getOverlays().clear();
			mapView.invalidate();

			if (itemizedOverlay != null) {
				List<Overlay> mapOverlays = mapView.getOverlays();
				//hide balloons before deleted...
				itemizedOverlay.hideOtherBalloons(mapOverlays);
				
				itemizedOverlay.clearOverlay();
				mapOverlays.clear();
				mapView.removeAllViewsInLayout();
			}
			
			oneLocatorMap(locatorId);		

		}

	}
	
	/**
	 * On a refresh broadcast, reloads the locator named in the extras and redraws it.
	 */
	public class LocatorStatusReceiver extends BroadcastReceiver{  

        @Override  
        public void onReceive(Context ctx, Intent intent) {  
        	Log.d(TAG, " SingleBigMap LocatorStatusReceiver  " + intent.getAction()+".." + LOCATOR_REFRESH_EVENT);
        	if(intent.getAction().equalsIgnoreCase(LOCATOR_REFRESH_EVENT))
        	{ 
        		if(itemizedOverlay != null)
        		{
           		// Only after a first draw; oneLocatorMap may reset this to 0.
           		MyItemizedOverlay.changeDisplayUnit(1);
        		}           		
        		
        		DBMgr tmpDB = new DBMgr(mContext);
        		//reload the locator named in the broadcast
        		try {
        			Bundle bund = intent.getExtras();
        			if (bund != null) {
        			
        				// The extra key comes from a string resource, so senders must use the same
        				// resource.
        				locatorId = bund.getLong(mContext.getString(R.string.add_single_locator_id));

        				onlyLocatorModel = tmpDB.getLocatorModel(locatorId);
        			

        			}
				} catch (Exception e) {
				}finally
				{
					tmpDB.close();
				}
        		
        		// The argument is only logged; the redraw uses the locatorId read above, or the
        		// old one when the extras were missing or failed to load.
        		oneLocatorMap(-1); 
	
        	}
        }  
        
	}
	

	/**
	 * Clears the CellIDNoData flag with commit before showing, so the message is not repeated.
	 */
	private void showDialog() {
		Log.d(TAG, "showDialog ");
		
		sharePref.edit().putBoolean("CellIDNoData", false).commit();
		
		MessageDialog mDialog = new MessageDialog(mContext);
		// The positive button's handler is empty.
		mDialog.positiveButton = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		};
		
		
		mDialog.buildMessageDialog();
		mDialog.show();
		
	}

	
	/**
	 * Gates the trace logging in findView and setListener only.
	 */
	private boolean debug = true;
}
