/*
 * Shows one locator's position reports for its current alarm batch as markers and a track line on
 * a map, and lets the user step through them, send commands to the device, and forward the latest
 * address by SMS or email. onCreate builds the views and the marker overlay once. onResume
 * registers a broadcast receiver and reloads the batch through getDbData, and the receiver reloads
 * again on each report event or leaves the screen. The fields onlyLocatorModel, locatorId,
 * actualMapLayers and mapOverlays are shared state that each reload reads and rewrites. A
 * shared-preference security-status flag is "1" while the screen is resumed and is set back to "0"
 * on pause and on exit. The dialogs are built by id in onCreateDialog, and their confirm listeners
 * save the locator and send a CommandModel through SendCommandUtils, and most of them then leave
 * through properCloseMe.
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
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.solritia.locator_gprs.utils.EfficientItemizedOverlay;
import com.solritia.locator_gprs.utils.SolritiaCompassOverlay;
import com.solritia.locator_gprs.utils.SolritiaNoCompassOverlay;
import com.solritia.locator_gprs.utils.LineOverlay;
import com.solritia.locator_gprs.utils.LocatorMessageProcessing;
import com.solritia.locator_gprs.utils.LocatorUtils;
import com.solritia.locator_gprs.utils.MessageDialog;
import com.solritia.locator_gprs.utils.UpdateDBDataTask;
import com.solritia.locator_gprs.utils.models.CommandModel;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.models.SMSLogsModel;
import com.solritia.locator_gprs.utils.models.SecurityLogModel;
import com.solritia.locator_gprs.utils.models.TrackerModel;
import com.solritia.locator_gprs.utils.receivers.SendCommandUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One onClick serves every button and dialog row and dispatches on the view id. MapActivity
 * requires isRouteDisplayed, which is defined near the end of the class.
 */
public class EfficientDBAlarmMap extends MapActivity implements View.OnClickListener{

	/**
	 * Dialog id for the alarm-interval chooser. Its value 9 is distinct from the private ids 2 to
	 * 5 declared further down.
	 */
	public static final int CHANGE_ALARM_INTERVAL=9;

	/**
	 * DEVICELIST_DIALOG and FORWARD_DIALOG are both 1, so onCreateDialog handles an id of 1 in its
	 * FORWARD_DIALOG branch.
	 */
	public static final int DEVICELIST_DIALOG=1;

	public static final int FORWARD_DIALOG=1;

	private static String TAG="EfficientDBAlarmMap";
	
	private boolean debug=true;

	/**
	 * Broadcast actions handled by LocatorStatusReceiver. Both are added to the filter that
	 * onResume registers.
	 */
	public static String LOCATOR_ALARM_REPORT_EVENT="LOCATOR_ALARM_REPORT_EVENT";

	public static String LOCATOR_ALARM_SWITCH_EVENT="LOCATOR_ALARM_SWITCH_EVENT";
	

	
	private ImageButton alarm_back_button;
	private RelativeLayout alarm_realtime_trackingTopLayout_SecondLayout;
	private ImageView alarm_realtime_trackingMovingDistanceIV;
	private TextView alarm_realtime_trackingMovingDistanceTV;
	private Button myGlobalCompassIB;
	private RelativeLayout locator_mapmode_top;
	
	/**
	 * Holds the list returned by mapView.getOverlays(), so adding or removing items here changes
	 * what the map draws. The field is static, so one reference is shared by every instance and
	 * onCreate reassigns it.
	 */
	static List<Overlay> mapOverlays; 
	/**
	 * Marker overlay for the batch's positions. It is created in onCreate, may be reassigned by
	 * getDbData from the map's overlay list, and its current position drives the prev and next
	 * buttons.
	 */
	private EfficientItemizedOverlay actualMapLayers;
	private List<Bundle> selectList=new ArrayList<Bundle>();
	private String oneName="";
	private String oneLat="";
	private String oneLng="";
	private String displayTime="";
	private String myAddr="";
	private String displayTop="";
	private String alarm="";
	private String historyAlarm="";
	private boolean alarmFlag=false;
	/**
	 * Address of the last plotted row. getDbData sets it, and the SMS and email forward texts put
	 * it into the message body.
	 */
	private String oneAddress="";
	private Bundle bData=null;
	/**
	 * Receiver created and registered in onResume and unregistered in onPause. It stays null until
	 * the first resume.
	 */
	private LocatorStatusReceiver lsr=null;


	private RelativeLayout alarm_more_layout_resetLayout;

	private RelativeLayout alarm_more_layout_forwardLayout;
	
	private RelativeLayout alarm_more_layout_AlarmIntervalLayout;
	private TextView forward_layout_EMAILTV;
	private TextView forward_layout_SMSTV;
	
	private Button alarm_relatime_tracking_RefreshBtn;
	private Button alarm_relatime_tracking_moreBtn;
	private Button alarm_relatime_tracking_forwardBtn;
	private Button alarm_relatime_tracking_Btn;
	private Button alarm_realtime_stop_tracking_Btn;
	private Button alarm_realtime_trackingAlarmTitleIV;
	private Button alarm_locator_mapmode_mapmode_prevBTN;
	private Button alarm_locator_mapmode_mapmode_nextBTN;

	/**
	 * The locator shown on this screen. It is re-read from the database on each resume and on each
	 * report broadcast, and most commands take their parameters from it.
	 */
	private LocatorModel onlyLocatorModel;

	private TextView alarm_realtime_trackingSensitivityTV;
	
	private TextView alarm_realtime_trackingIntervalTV;
	
	private ArrayAdapter<CharSequence> intervalAdapter;
	
	private ArrayAdapter<CharSequence> sensitivityAdapter;
	
	private ArrayAdapter<CharSequence> forwardAdapter;
	
	private LayoutInflater inflater;
	

	private SharedPreferences sharePref;
	
	private String myStatus;
	
	

	
	private Drawable securityDrawable;
	private Drawable standByDrawable;
	private SolritiaCompassOverlay compass;
	private SolritiaNoCompassOverlay normalMyLocation;

	
	/**
	 * Private ids for the reset, stop-security, more and stop-accepting dialogs that
	 * onCreateDialog builds.
	 */
	private final int RESETCONFIRM_DIALOG=2;
	
	private final int STOP_SECURITYMODE_DIALOG=3;
	

	
	private final int MORE_DIALOG=4;
	
	private final int STOP_ACCEPTING_ALARM=5;

	/**
	 * Set to true by displayCompass and to false by hideCompass. When it is true, getDbData shows
	 * the compass again after it clears the overlay list.
	 */
	private boolean displayMyLocation=false;
	
	private String myBattery="";

	private TextView textViewTime;
	
	private Sensor magneticFieldSensor=null;
	/**
	 * Chooses which own-location overlay is used: the compass overlay when the device has a
	 * magnetic-field sensor, otherwise the non-compass overlay.
	 */
	private boolean hasMagSensor=false;

	private MapView mapView=null;
	private MapController mc;
	/**
	 * Last plotted point from getDbData. The own-location overlays get it only when displayCompass
	 * first creates them.
	 */
	private GeoPoint myL1CurrentPoint=null;
	
	/**
	 * Called by the receiver when the screen must close. It leaves the same way the back button
	 * does.
	 */
	private void shutMe(){
		properCloseMe();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps the display on for as long as this window is visible.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		
		try{
			// Looks for a magnetic-field sensor. A missing sensor or any exception leaves
			// hasMagSensor false, and the screen then uses the non-compass overlay.
			SensorManager	mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE); 
			magneticFieldSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			if (magneticFieldSensor!=null ){						
				hasMagSensor=true;
				Log.d(TAG,"getMaximumRange "+magneticFieldSensor.getMaximumRange());
				Log.d(TAG,"getName "+magneticFieldSensor.getName());
				Log.d(TAG,"getVersion "+magneticFieldSensor.getVersion());
				Log.d(TAG,"getPower "+magneticFieldSensor.getPower());
				Log.d(TAG,"getType "+magneticFieldSensor.getType());
			}
		}catch(Exception ee){
			hasMagSensor=false;
		}
		
		
		// mContext must be set before the adapters, preferences and DBMgr below are created,
		// because all of them use it.
		mContext=this;
		
		intervalAdapter= ArrayAdapter.createFromResource(mContext, R.array.security_interval_array, android.R.layout.simple_spinner_dropdown_item);

		Log.d(TAG,"id : UpdateDBDataTask....tmpTime start ");

		UpdateDBDataTask udt= new UpdateDBDataTask();
		udt.execute(mContext);
				
		inflater =(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);

		myStatus=sharePref.getString(mContext.getString(R.string.pref_locator_security_status),"0");
		
		securityDrawable=getResources().getDrawable(R.drawable.object_point_red);
		
		forwardAdapter= ArrayAdapter.createFromResource(mContext, R.array.forward_items_list, android.R.layout.simple_spinner_dropdown_item);
		
		
		// The locator id arrives as a string extra. With no extras, bData is null, the getString
		// call below throws, and control jumps to the catch with no layout set.
		bData=getIntent().getExtras();
		
		DBMgr tmpDB = new DBMgr(mContext);

		try{

			Log.d(TAG,"DBAlarmMap start "+bData);
			
			Log.d(TAG,"DBAlarmMap start "+bData);
			
			if(bData.getString(mContext.getString(R.string.report_location_locator_id))!=null){
				// A non-numeric id throws NumberFormatException, which the outer catch handles.
				// When the extra is missing, locatorId keeps whatever value it already had.
				locatorId = Long.parseLong(bData.getString(mContext.getString(R.string.report_location_locator_id)));
				onlyLocatorModel = tmpDB.getLocatorModel(locatorId);
			}
			
			Log.d(TAG,"DBAlarmMap start "+locatorId);
			
			Log.d(TAG,"DBAlarmMap onlyLocatorModel "+onlyLocatorModel);
			
			Log.d(TAG,"DBAlarmMap locatorId "+locatorId);
			
			Log.d(TAG,"DBAlarmMap onlyLocatorModel "+onlyLocatorModel);
			
			Log.d(TAG,"DBAlarmMap actualMapLayers "+actualMapLayers);

			Log.d(TAG,"DBAlarmMap securityDrawable "+securityDrawable);
			
			// True for a new instance, so the views are looked up and the listeners bound only
			// once here.
			if(actualMapLayers==null){
	
					setContentView(R.layout.alarm_realtime_tracking);
			
					alarm_back_button=(ImageButton) findViewById(R.id.alarm_back_button);
			
					alarm_back_button.setOnClickListener(this);
					

			
					// The back button is shown only when more than one locator is stored.
					// properCloseMe uses the same count to choose where to return.
					if(tmpDB.selectLocatorCnt()>1)
						alarm_back_button.setVisibility(View.VISIBLE);
					
					alarm_realtime_trackingTopLayout_SecondLayout= (RelativeLayout) findViewById(R.id.alarm_realtime_trackingTopLayout_SecondLayout);
				
					
					myGlobalCompassIB= (Button) findViewById(R.id.myGlobalCompassIB);
					myGlobalCompassIB.setOnClickListener(this);

					
					Log.d(TAG,"DBAlarmMap setContentView ");
					
					alarm_realtime_trackingAlarmTitleIV = (Button) findViewById(R.id.alarm_realtime_trackingAlarmTitleIV);

					alarm_realtime_trackingAlarmTitleIV.setBackgroundResource(R.anim.alarm_others_alarms);
	
					mapView = (MapView) findViewById(R.id.map);

					


					// Requires a non-null onlyLocatorModel for its photo path. Otherwise the call
					// throws and the rest of the view setup is skipped.
					actualMapLayers = new EfficientItemizedOverlay(securityDrawable, mapView,true,2,2,true,onlyLocatorModel.getPhotoPath(),locatorId,0f);
					
					
					
					alarm_realtime_trackingSensitivityTV = (TextView) findViewById(R.id.alarm_realtime_trackingSensitivityTV);
					
					alarm_realtime_trackingIntervalTV = (TextView) findViewById(R.id.alarm_realtime_trackingIntervalTV);
					
					alarm_relatime_tracking_RefreshBtn = (Button) findViewById(R.id.alarm_relatime_tracking_RefreshBtn);
					
					alarm_relatime_tracking_Btn = (Button) findViewById(R.id.alarm_relatime_tracking_Btn);


					alarm_relatime_tracking_forwardBtn = (Button) findViewById(R.id.alarm_relatime_tracking_forwardBtn);


					alarm_locator_mapmode_mapmode_prevBTN=(Button) findViewById(R.id.alarm_locator_mapmode_mapmode_prevBTN);
					
					alarm_locator_mapmode_mapmode_nextBTN=(Button) findViewById(R.id.alarm_locator_mapmode_mapmode_nextBTN);
					
					alarm_relatime_tracking_moreBtn = (Button) findViewById(R.id.alarm_relatime_tracking_moreBtn);

					
					alarm_realtime_stop_tracking_Btn = (Button) findViewById(R.id.alarm_realtime_stop_tracking_Btn);

			
					alarm_realtime_trackingMovingDistanceIV= (ImageView) findViewById(R.id.alarm_realtime_trackingMovingDistanceIV);

					alarm_realtime_trackingMovingDistanceTV= (TextView) findViewById(R.id.alarm_realtime_trackingMovingDistanceTV);

					alarm_realtime_trackingMovingDistanceTV.setText(getString(R.string.common_single_moving_distance_detection));
					
					localTrackerModel=tmpDB.getTrackerModelByLocatorId(locatorId);
					Log.d(TAG,"DBAlarmMap localTrackerModel "+localTrackerModel);
					Log.d(TAG,"DBAlarmMap alarm_relatime_tracking_moreBtn "+alarm_relatime_tracking_moreBtn);
					Log.d(TAG,"DBAlarmMap alarm_relatime_tracking_forwardBtn "+alarm_relatime_tracking_forwardBtn);
					Log.d(TAG,"DBAlarmMap alarm_relatime_tracking_Btn "+alarm_relatime_tracking_Btn);
					Log.d(TAG,"DBAlarmMap alarm_relatime_stop_tracking_Btn "+alarm_realtime_stop_tracking_Btn);
					Log.d(TAG,"DBAlarmMap localTrackerModel "+localTrackerModel);
					
					// Without a tracker model, neither branch runs and the buttons keep their
					// layout-defined visibility.
					if(localTrackerModel!=null){
						Log.d(TAG,"DBAlarmMap getC_Tracker_control_type "+localTrackerModel.getC_Tracker_control_type());
					// For control types "2", "6", "3" and "7", the screen shows the second top
					// layout, the more button and the stop-security button. For any other type it
					// shows the forward button and the stop-accepting button instead.
					if ((localTrackerModel.getC_Tracker_control_type().equals("2"))||
							(localTrackerModel.getC_Tracker_control_type().equals("6"))	
					   ||			
					   (localTrackerModel.getC_Tracker_control_type().equals("3"))||
					   (localTrackerModel.getC_Tracker_control_type().equals("7"))){
						alarm_realtime_trackingTopLayout_SecondLayout.setVisibility(View.VISIBLE);
						
						alarm_relatime_tracking_moreBtn.setVisibility(View.VISIBLE);
						alarm_relatime_tracking_forwardBtn.setVisibility(View.GONE);
						
						alarm_relatime_tracking_Btn.setVisibility(View.VISIBLE);
						alarm_relatime_tracking_Btn.setOnClickListener(this);
						
						if(alarm_realtime_stop_tracking_Btn!=null)
							alarm_realtime_stop_tracking_Btn.setVisibility(View.GONE);
				
						// The moving-distance indicator appears only when quick location is "3" or
						// "2".
						if( (onlyLocatorModel.getQuickLocation().equals("3"))||(onlyLocatorModel.getQuickLocation().equals("2")) ){
							
							alarm_realtime_trackingMovingDistanceIV.setVisibility(View.VISIBLE);

							alarm_realtime_trackingMovingDistanceTV.setVisibility(View.VISIBLE);

						}else{
							alarm_realtime_trackingMovingDistanceIV.setVisibility(View.GONE);

							alarm_realtime_trackingMovingDistanceTV.setVisibility(View.GONE);
						}
						
					}else{
					
						
						alarm_realtime_trackingTopLayout_SecondLayout.setVisibility(View.GONE);
						
											
						alarm_realtime_trackingMovingDistanceIV.setVisibility(View.GONE);

						alarm_realtime_trackingMovingDistanceTV.setVisibility(View.GONE);
						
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
					
					// These listeners are bound whatever the control type, so hidden buttons keep
					// working when they become visible.
					alarm_relatime_tracking_moreBtn.setOnClickListener(this);

					alarm_locator_mapmode_mapmode_prevBTN.setOnClickListener(this);
					
					alarm_locator_mapmode_mapmode_nextBTN.setOnClickListener(this);
					
					alarm_relatime_tracking_RefreshBtn.setOnClickListener(this);

					Log.d(TAG,"DBAlarmMap alarm_locator_mapmode_mapmode_prevBTN "+alarm_locator_mapmode_mapmode_prevBTN);

					mapView.setBuiltInZoomControls(true);
					mapView.setEnabled(true);
					mapView.setClickable(true);

					
					// Captures the live overlay list and controller that getDbData and the
					// navigation buttons use later.
					mapOverlays = mapView.getOverlays();

					mc = mapView.getController();
					
					 setDisplayFactors();
					
	
			}
		
			Log.d(TAG,"DBAlarmMap onlyLocatorModel "+onlyLocatorModel);
			
			if(onlyLocatorModel!=null){
				
				Log.d(TAG,"DBAlarmMap onlyLocatorModel "+onlyLocatorModel);
				
				// Only a positive batch id triggers a load here. With no batch, the map stays
				// empty until onResume calls getDbData with the same lookup.
				long oneBatch=tmpDB.getLocatorAlarmBatchId(onlyLocatorModel.get_id());

				Log.d(TAG,"DBAlarmMap oneBatch "+oneBatch);
				if (oneBatch >0){
					
					 setDisplayFactors();
				
					 getDbData(oneBatch);
				}

			}
			
			
		} catch (Exception e) {
			Log.e(TAG, "error getting locatorModel with Id " + locatorId
					+ "  " + e.toString());
		} finally {
			// The database is closed on every path, including when an exception was thrown.
			tmpDB.close();

		}
	}
	/**
	 * compass must already exist. onClick calls this only while displayMyLocation is true, and
	 * only displayCompass sets it true after creating both overlays. The overlay removed matches
	 * the one displayCompass added for this sensor case.
	 */
	private void hideCompass(){
		compass.disableCompass();
		displayMyLocation= false;
		
		if (!hasMagSensor){
			mapView.getOverlays().remove(normalMyLocation);
		}else{			
			mapView.getOverlays().remove(compass);
		}
		myGlobalCompassIB.setCompoundDrawablesWithIntrinsicBounds(null, mContext.getResources().getDrawable(R.drawable.btn_location_me_1), null, null);
	}
	/**
	 * Creates both own-location overlays the first time it runs. It adds the one that fits the
	 * sensor, centers the map on that overlay's center and zooms to its span. getDbData calls it
	 * again after clearing the overlay list, which is what puts the overlay back. Errors are
	 * logged, and the button icon is then left unchanged.
	 */
	private void displayCompass(){
		try{
		
			if (compass==null){
				compass= new SolritiaCompassOverlay(mContext,mapView,myL1CurrentPoint);
			}
			if (normalMyLocation==null){
				normalMyLocation= new SolritiaNoCompassOverlay(mContext,mapView,myL1CurrentPoint); 
			}

			displayMyLocation= true;
			
			compass.enableCompass();
	
			if (!hasMagSensor){
				Log.d(TAG,"displayCompass normalMyLocation getCenterGeoPoint "+normalMyLocation.getCenterGeoPoint());
				Log.d(TAG,"displayCompass normalMyLocation getZoomGeoPointLat "+normalMyLocation.getZoomGeoPointLat());
				Log.d(TAG,"displayCompass normalMyLocation getZoomGeoPointLng "+normalMyLocation.getZoomGeoPointLng());
				mapView.getOverlays().add(normalMyLocation);
				mapView.getController().animateTo(normalMyLocation.getCenterGeoPoint());
				mapView.getController().zoomToSpan(	normalMyLocation.getZoomGeoPointLat(), 	normalMyLocation.getZoomGeoPointLng());

			}else{
				mapView.getOverlays().add(compass);
				mapView.getController().animateTo(compass.getCenterGeoPoint());
				mapView.getController().zoomToSpan(	compass.getZoomGeoPointLat(), 	compass.getZoomGeoPointLng());
			}

			mapView.invalidate();
			myGlobalCompassIB.setCompoundDrawablesWithIntrinsicBounds(null, mContext.getResources().getDrawable(R.drawable.btn_location_me_2), null, null);
		}catch (Exception ee){
			Log.e(TAG, "displayCompass error "+ee.toString());
		}
	}
	/**
	 * Fills the interval and sensitivity labels from onlyLocatorModel. If the model is null or a
	 * call fails, the labels fall back to 3 and low sensitivity. The alarm title animation is
	 * reset on every path.
	 */
	private void setDisplayFactors(){
		Log.d(TAG,"DBAlarmMap setDisplayFactors start ");

		try{
			String tmpInterval= "";
			
			// The stored interval 9 shows "1", 0 shows "3", and any other value n shows n*5. For
			// example, a stored 2 is shown as "10".
			if(onlyLocatorModel.getIntervalInt()==9)
				tmpInterval="1";
			else if(onlyLocatorModel.getIntervalInt()==0)
				tmpInterval="3";
			else
				tmpInterval=""+(onlyLocatorModel.getIntervalInt())*5;
			
			alarm_realtime_trackingIntervalTV.setText(String.format(getString(R.string.locator_add_location_info_refreshTime), tmpInterval));
			
			// Only the sensitivity codes "0", "1" and "2" set the text. Any other value leaves the
			// previous label in place.
			if ("0".equals(onlyLocatorModel.getLocatorGSensor())){
				alarm_realtime_trackingSensitivityTV.setText(getString(R.string.locator_add_location_info_sensitivityLow));
			}else if("1".equals(onlyLocatorModel.getLocatorGSensor())){
				alarm_realtime_trackingSensitivityTV.setText(getString(R.string.locator_add_location_info_sensitivityMed));
			}else if("2".equals(onlyLocatorModel.getLocatorGSensor())){
				alarm_realtime_trackingSensitivityTV.setText(getString(R.string.locator_add_location_info_sensitivityHigh));				
			}			

		}catch(Exception ee){
			alarm_realtime_trackingIntervalTV.setText(String.format(getString(R.string.locator_add_location_info_refreshTime), 3));
			alarm_realtime_trackingSensitivityTV.setText(getString(R.string.locator_add_location_info_sensitivityLow));
			Log.e(TAG, "error on changing securityModes " + ee.toString());
		}finally{		
			alarm_realtime_trackingAlarmTitleIV.setBackgroundResource(R.anim.alarm_others_alarms);	
		}
	}
	


	/**
	 * Used when the batch has at most one marker. Both arrows become unclickable and are drawn
	 * with the disabled icons and grey text.
	 */
	private void setAllDisable(){
		Drawable down= mContext.getResources().getDrawable(R.drawable.btn_arrow_down_disable);
		Drawable up= mContext.getResources().getDrawable(R.drawable.btn_arrow_up_disable);
		alarm_locator_mapmode_mapmode_nextBTN.setClickable(false);
		alarm_locator_mapmode_mapmode_nextBTN.setEnabled(false);
		alarm_locator_mapmode_mapmode_prevBTN.setClickable(false);
		alarm_locator_mapmode_mapmode_prevBTN.setEnabled(false);
		alarm_locator_mapmode_mapmode_prevBTN.setCompoundDrawablesWithIntrinsicBounds(null, up, null, null);
		alarm_locator_mapmode_mapmode_prevBTN.setTextColor(mContext.getResources().getColor(R.color.LightGrayTextColorLoseFocus));
		alarm_locator_mapmode_mapmode_nextBTN.setCompoundDrawablesWithIntrinsicBounds(null, down, null, null);
		alarm_locator_mapmode_mapmode_nextBTN.setTextColor(mContext.getResources().getColor(R.color.LightGrayTextColorLoseFocus));
		
	}
	/**
	 * Disables next and then enables prev, so the two buttons never both end up disabled through
	 * this pair of methods.
	 */
	private void setNextDisable(){
		Drawable top= mContext.getResources().getDrawable(R.drawable.btn_arrow_down_disable);
		alarm_locator_mapmode_mapmode_nextBTN.setClickable(false);
		alarm_locator_mapmode_mapmode_nextBTN.setEnabled(false);
		alarm_locator_mapmode_mapmode_nextBTN.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
		alarm_locator_mapmode_mapmode_nextBTN.setTextColor(mContext.getResources().getColor(R.color.LightGrayTextColorLoseFocus));
		setPrevEnable();
		
	}
	private void setNextEnable(){
		Drawable top= mContext.getResources().getDrawable(R.drawable.btn_arrow_down);
		alarm_locator_mapmode_mapmode_nextBTN.setClickable(true);
		alarm_locator_mapmode_mapmode_nextBTN.setEnabled(true);
		alarm_locator_mapmode_mapmode_nextBTN.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
		alarm_locator_mapmode_mapmode_nextBTN.setTextColor(mContext.getResources().getColor(R.color.DarkGrayTextColor));
		
	}
	/**
	 * The mirror of setNextDisable: it disables prev and enables next.
	 */
	private void setPrevDisable(){
		Drawable top= mContext.getResources().getDrawable(R.drawable.btn_arrow_up_disable);
		alarm_locator_mapmode_mapmode_prevBTN.setClickable(false);
		alarm_locator_mapmode_mapmode_prevBTN.setEnabled(false);
		alarm_locator_mapmode_mapmode_prevBTN.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
		alarm_locator_mapmode_mapmode_prevBTN.setTextColor(mContext.getResources().getColor(R.color.LightGrayTextColorLoseFocus));
		setNextEnable();
	}
	private void setPrevEnable(){
		Drawable top= mContext.getResources().getDrawable(R.drawable.btn_arrow_up);
		alarm_locator_mapmode_mapmode_prevBTN.setClickable(true);
		alarm_locator_mapmode_mapmode_prevBTN.setEnabled(true);
		alarm_locator_mapmode_mapmode_prevBTN.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
		alarm_locator_mapmode_mapmode_prevBTN.setTextColor(mContext.getResources().getColor(R.color.DarkGrayTextColor));

	}

	/**
	 * Set from the start intent's extra or restored from saved state. Every SMSLogs query and
	 * command for this screen uses it.
	 */
	private long locatorId;
	private TrackerModel localTrackerModel;
	private Context mContext;
	/**
	 * Rebuilds the map for one batch. It empties the old overlays, queries the SMSLogs rows for
	 * this locator and batch ordered by sms_time, and adds a marker for each row with a usable
	 * position. It then adds the track line and the markers, focuses the last marker, sets the
	 * arrow states, and chooses the zoom from the last row's accuracy. A batch id of 0 or less
	 * falls back to the locator's last SMS log id.
	 */
	private void getDbData(long oneBatchId) {
		sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);
        Log.d(TAG,"CellIDNoData  "+sharePref.getBoolean("CellIDNoData",false));

        // When the CellIDNoData preference is true, the no-arg showDialog runs. That method clears
        // the flag, so the message appears once each time the flag is raised.
        if (sharePref.getBoolean("CellIDNoData",false))
           	showDialog();
		DBMgr myDb = new DBMgr(mContext);
		Cursor allDataCursor=null;
	    float maxAccuracy=0;
		try {
	    	 try {
	    		  // Each pass tries to remove the LineOverlay at index 0 and to take the overlay
	    		  // at i as the marker overlay. A cast that does not match throws, and the pass is
	    		  // skipped silently. When the cast succeeds, actualMapLayers keeps the emptied
	    		  // marker overlay, which this method fills again below.
	    		  if(mapOverlays != null && !mapOverlays.isEmpty()) {
					  if (mapView.getOverlays()!=null){
						  for (int i=0;i<mapView.getOverlays().size();i++){
								if (mapView.getOverlays().get(i)!=null){
									try{
										LineOverlay ll= (LineOverlay) mapOverlays.get(0);
										if (ll!=null)
											mapOverlays.remove(ll);
										
										actualMapLayers=(EfficientItemizedOverlay)mapView.getOverlays().get(i);
											if (actualMapLayers!=null){
												mapOverlays.remove(actualMapLayers);
												actualMapLayers.clear();
												actualMapLayers.clearOverlay();
										}
									}catch (Exception ee){}
								} 
						  }
					  }
					  // Clears whatever remains, including any own-location overlay, which is why
					  // the compass is added again further down.
					  mapOverlays.clear();
					  mapView.invalidate();
				  }
	    		 
	    	 } 	 catch(Exception mapEE){

	    		 Log.d(TAG,"EfficientDBAlarmMap getDbData start oneBatchId "+mapEE.toString());

	    	 }


			StringBuffer mySqlWhere = new StringBuffer();
			
			// locatorId is a long, so only digits go into this clause. For example, locator 12
			// with batch 7 gives "locator_id = '12'   AND batch = '7'".
			mySqlWhere.append("locator_id = '" + locatorId + "' ");
			Log.d(TAG,"getDbData start oneBatchId "+oneBatchId);
			if(oneBatchId>0) 
				mySqlWhere.append("  AND batch = '" + oneBatchId+"'");
			else{
				LocatorModel slm= myDb.getLocatorModel(locatorId);
			mySqlWhere.append("  AND batch = '" + slm.getLastSmslogId()+"'");
				Log.d(TAG,"getDbData start mySqlWhere.toString() "+slm.getLastSmslogId());
			}

			Log.d(TAG,"getDbData start mySqlWhere.toString() "+mySqlWhere.toString());
			
			allDataCursor = myDb.selectWhere("SMSLogs",
					mySqlWhere.toString(), "sms_time  ");
			
			if(debug)
				Log.d(TAG,"getDbData start "+locatorId );
			
			if(debug)
				Log.d(TAG,"getDbData start "+mySqlWhere.toString());
			
			 mapView.setBuiltInZoomControls(true);
			 mapView.setEnabled(true);
			 mapView.setClickable(true);
			
			 // Plotting and camera moves happen only when the cursor is valid. Otherwise the map
			 // stays empty, and the final animateTo throws into the catch.
			 if (myDb.isCursorValid(allDataCursor)) {
					allDataCursor.moveToFirst();
					// keeps the accuracy of the last row for the zoom level below
					String accuracy="0";
				
					while (!allDataCursor.isAfterLast()) {
						// Reset for each row, so a last row without a usable position leaves "0",
						// and the zoom step then leaves the zoom unchanged.
						accuracy="0";
				
						SMSLogsModel oneLogModel = new SMSLogsModel(allDataCursor,mContext);
						
						Log.d(TAG,"getDbData start oneLogModel getReport_type"+oneLogModel.getReport_type());
						// Rows whose latitude is null, empty or "na" add no marker and do not
						// change oneAddress.
						if (oneLogModel != null)
							if(oneLogModel.getLat() != null)
								if (!"".equals(oneLogModel.getLat()))
									if (!"na".equals(oneLogModel.getLat())) {	
										
										accuracy=oneLogModel.getAccuracy();
										
										// GeoPoint takes micro-degrees, and the cast truncates.
										// For example, a latitude of 22.5 becomes 22500000.
										GeoPoint point = new GeoPoint(
												(int) (Double.parseDouble(oneLogModel.getLat()) * 1e6),
												(int) (Double.parseDouble(oneLogModel.getLng()) * 1e6));

										myL1CurrentPoint=point;

										OverlayItem overlayItem =null;								
										
										// When LocatorOOO is "0", the snippet ends with the
										// power-off status text. Otherwise it ends with the row's
										// battery percentage. Both forms start with the SMS time,
										// a CRLF and the address.
										if(onlyLocatorModel.getLocatorOOO().equalsIgnoreCase("0"))
											overlayItem = new OverlayItem(point, onlyLocatorModel.getName(), 
												oneLogModel.getSmsTime()+"\r\n"+oneLogModel.getAddress()+";"+onlyLocatorModel.getLocatorOOO()+";"+mContext.getString(R.string.common_data_locator_power_off_status));
										else
											overlayItem = new OverlayItem(point, onlyLocatorModel.getName(),	oneLogModel.getSmsTime()+"\r\n"+
												  oneLogModel.getAddress()+";"+oneLogModel.getBattery()+"%;");
													
										// A non-numeric accuracy counts as 0. Both branches add
										// the marker with the same arguments.
										float tmpAcc=0;
										try{
											tmpAcc=Float.parseFloat(accuracy);
										}catch (Exception ee){}
										if (tmpAcc==0){

											actualMapLayers.addOverlay(overlayItem,accuracy,point,true);	
										}else{
									
											actualMapLayers.addOverlay(overlayItem,accuracy,point,true);	
										}
									
										oneAddress=oneLogModel.getAddress();
										
									} 

						allDataCursor.moveToNext();
					}

					Log.d(TAG,"getDbData actualMapLayers.size()  "+actualMapLayers.size());

					// the track line goes in first so the markers are drawn over it
					LineOverlay ll= new LineOverlay(locatorId,oneBatchId,mContext);
					if (ll!=null)
						mapOverlays.add(ll);

					// The overlay is populated before it is added, and focus goes to the last
					// marker. That makes the newest row the starting point for the prev and next
					// buttons.
					if (actualMapLayers!=null){
						actualMapLayers.populateNow();
						mapOverlays.add(actualMapLayers);
						if (actualMapLayers.size()>0)
							actualMapLayers.setFocus(actualMapLayers.getAllOverlays().get(actualMapLayers.size()-1));
					}

					// With one marker or none, both arrows are disabled. Otherwise the focus is on
					// the last marker, so next is disabled and prev is enabled.
					if (actualMapLayers.size()<=1)
						setAllDisable();
					else
						setNextDisable();
					
					if (displayMyLocation){			
					displayCompass();
					}
					
					// Scrolls one pixel and back, which leaves the map where it was, and then
					// invalidates it so the new overlays are drawn.
					mapView.getController().scrollBy(1, 1);
					mapView.getController().scrollBy(-1, -1);
					mapView.postInvalidate();
					mapView.invalidate();

					// maxAccuracy starts at 0 on each call, so any positive accuracy sets the
					// zoom: above 1500 gives 14, above 1000 gives 15, above 500 gives 16, and
					// anything else gives 17. For example, 1200 gives zoom 15. An accuracy of "0"
					// leaves the zoom unchanged.
					try{
						float tmp=Float.parseFloat(accuracy);
						if (tmp>maxAccuracy){
							maxAccuracy=tmp;
							if (maxAccuracy>1500)
								mc.setZoom(14);
							else if (maxAccuracy>1000)
								mc.setZoom(15);
							else if (maxAccuracy>500)
								mc.setZoom(16);
							else
								mc.setZoom(17);
						}
					}catch (Exception ee){
						Log.e(TAG, "accuracy error " + ee.toString());
					}

				}

			// Switches the overlay class's display unit to 1 (updatingLocation sets it to 0) and
			// centers on the last marker. With no markers, get(size()-1) throws into the catch.
			if (actualMapLayers!=null){
				EfficientItemizedOverlay.changeDisplayUnit(1);
				mc.animateTo(actualMapLayers.getAllOverlays().get(actualMapLayers.size()-1).getPoint());
			}
		} catch (Exception e) {
			Log.e(TAG, "getDbData error " + e.toString());
		} finally {
			// The cursor and the database are closed whether or not the load succeeded.
			if (allDataCursor!=null)
				allDataCursor.close();
			myDb.close();
		}
	}
	
	

	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (lsr!=null)
			unregisterReceiver(lsr);
		
		try{
			
		sharePref.edit().putString(mContext.getString(R.string.pref_locator_security_status), "0").commit();		
		
		compass.disableCompass();
		
		finish();
		}catch (Exception ee){}
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		final Bundle b= new Bundle();

		savedInstanceState.putLong("edbamLocatorId", locatorId);
		super.onSaveInstanceState(savedInstanceState);
	}   
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		locatorId = Long.valueOf(savedInstanceState.getLong("edbamLocatorId"));
	 }  
	
	 /**
	  * An inner class, so it reads and writes the activity's fields directly and runs on the main
	  * thread like the rest of the screen.
	  */
	 public class LocatorStatusReceiver extends BroadcastReceiver{

			@Override
			public void onReceive(Context ctx, Intent intent) {
					try {
						Log.d(TAG,"LocatorStatusReceiver  "+intent.getAction());

						// Requires extras and a locator-id extra. That id only gates the reload;
						// the model is re-read for this screen's own locatorId. A status of 1
						// reloads the current batch, and any other status closes the screen.
						if (intent.getAction().equalsIgnoreCase(LOCATOR_ALARM_REPORT_EVENT)) {
							
							try{
							if(intent.getExtras()==null) 
								return ;
							
									Bundle b=intent.getExtras();
									String oneId =intent.getStringExtra(mContext.getString(R.string.report_location_locator_id));
									if (oneId==null) 
										return;
									

									DBMgr myLocalDB= new DBMgr(mContext);
						        	try{
						        		onlyLocatorModel = 
										myLocalDB.getLocatorModel(locatorId);
						        		
										if(onlyLocatorModel.getStatusInt()==1)	{
											if(onlyLocatorModel!=null){
												
												long oneBatch=myLocalDB.getLocatorAlarmBatchId(onlyLocatorModel.get_id());
												setDisplayFactors();												
												getDbData(oneBatch);
											}
										}else{
											shutMe();
										}
									}catch (Exception ee){
										Log.e(TAG," receiver error "+LOCATOR_ALARM_REPORT_EVENT+" "+ee.toString());
									}finally{
										// Always closes the database and re-enables the refresh
										// button that updatingLocation disabled while it waited
										// for a report.
										myLocalDB.close();
									
										alarm_relatime_tracking_RefreshBtn.setEnabled(true);
										alarm_relatime_tracking_RefreshBtn.setClickable(true);
										alarm_relatime_tracking_RefreshBtn.setBackgroundResource(R.drawable.btn_default);
										alarm_relatime_tracking_RefreshBtn.setTextColor(mContext.getResources().getColor(R.color.White));
									}
							} catch (Exception e) {
								Log.d(TAG, " EfficientDBAlarmMap Inner error " + e.toString());
							}
							
						}else if (intent.getAction().equalsIgnoreCase(LOCATOR_ALARM_SWITCH_EVENT)) {
							Log.d(TAG,"LocatorStatusReceiver  starting LOCATOR_ALARM_SWITCH_EVENT "+intent.getAction());
							shutMe();
						}
						
					} catch (Exception e) {
						Log.d(TAG, "EfficientDBAlarmMap Outer error " + e.toString());
					}
			}
		 
	 }
	 
	@Override
	public void onResume() {
		super.onResume();
		
		lsr= new LocatorStatusReceiver();
		
		IntentFilter suf=new IntentFilter(LOCATOR_ALARM_REPORT_EVENT);
		
		suf.addAction(LOCATOR_ALARM_SWITCH_EVENT);

		registerReceiver(lsr, suf);
		DBMgr myLocalDB= new DBMgr(mContext);
		try{
			 	sharePref.edit().putString(mContext.getString(R.string.pref_locator_security_status), "1").commit();		
	        	try{
	        		onlyLocatorModel = 
					myLocalDB.getLocatorModel(locatorId);
					if(onlyLocatorModel!=null){
						long oneBatch=myLocalDB.getLocatorAlarmBatchId(onlyLocatorModel.get_id());
						setDisplayFactors();												
						getDbData(oneBatch);
					}
				}catch (Exception ee){
					Log.e(TAG," receiver error "+LOCATOR_ALARM_REPORT_EVENT+" "+ee.toString());
				}finally{
					myLocalDB.close();
				
					alarm_relatime_tracking_RefreshBtn.setEnabled(true);
					alarm_relatime_tracking_RefreshBtn.setClickable(true);
					alarm_relatime_tracking_RefreshBtn.setBackgroundResource(R.drawable.btn_default);
					alarm_relatime_tracking_RefreshBtn.setTextColor(mContext.getResources().getColor(R.color.White));
				}
		} catch (Exception e) {
			Log.e(TAG, " receiver outer error "+LOCATOR_ALARM_REPORT_EVENT+" "+ e.toString());
		}finally {
			myLocalDB.close(); 
		}
	}
	
	/**
	 * With more than one locator stored, it returns to LocatorMultipleInfo and clears the
	 * activities above it. Otherwise it opens LocatorSingleInfo for this locator. Both paths
	 * finish this activity, and the status flag is set to "0" in every case. Exceptions are
	 * swallowed, so a null onlyLocatorModel on the single path skips the navigation.
	 */
	private void properCloseMe(){
		DBMgr myDb = new DBMgr(mContext);
		try{
				if (myDb.selectLocatorCnt()>1){
					Intent locatorMultiple = new Intent();
					locatorMultiple.setClass(this,
							LocatorMultipleInfo.class);
					locatorMultiple.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(locatorMultiple);
					sharePref.edit().putString(mContext.getString(R.string.pref_locator_security_status), "0").commit();	
					finish();
					
				}else{
					Intent locatorStart = new Intent();
					locatorStart
							.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					locatorStart
							.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					locatorStart
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					locatorStart.setClass(
							mContext,
							com.solritia.locator_gprs.main.LocatorSingleInfo.class);

					Bundle myBund = new Bundle();
					// The same locator id is put under two keys as a long, with the waiting status
					// set to "false", for the single-locator screen.
					myBund.putLong(
							mContext.getString(R.string.add_single_locator_id),
							onlyLocatorModel.get_id());
					
					myBund.putLong(
							mContext.getString(R.string.report_location_locator_id),
							onlyLocatorModel.get_id());
	
					myBund.putString(mContext.getString(R.string.add_single_waiting_status), "false");

					locatorStart.putExtras(myBund);
					
					startActivity(locatorStart);
					finish();
				}
		} catch (Exception ee) {
			
		}  finally{
			myDb.close();	
			sharePref.edit().putString(mContext.getString(R.string.pref_locator_security_status), "0").commit();	
		}
	}
	
	@Override
	public void onBackPressed() {
		// Navigates away first. The super call then finishes this activity as well.
		properCloseMe();
		System.gc();
		super.onBackPressed();
 	}
	
	@Override
	public void onDestroy() {		
		// A screen that finished itself (properCloseMe, or onPause) has already gone where it goes.
		if (!isFinishing()) properCloseMe();
		System.gc();
		super.onDestroy();
	}

	

	@Override
	protected boolean isRouteDisplayed() {
		// Required by MapActivity. No route is shown on this map.
		return false;
	}

	

    /**
     * Turns the selected row into the stored interval code: row 0 is stored as "9", and row n is
     * stored as n-1. For example, row 2 is stored as "1" and setDisplayFactors shows it as 5. The
     * locator is saved and re-read, and a type 5 command with security mode 1 is sent. The dialog
     * is then dismissed and the labels refreshed even if something failed.
     */
    DialogInterface.OnClickListener intervalItemClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        	String actualInterval= String.valueOf(which);

        	int actualDisplayInterval=which;
    		
    		if (which==0){
    			actualInterval="9";
    			actualDisplayInterval=0;
    		}else{
    			int myIntervalSub=which;

    			try{
    				actualInterval=String.valueOf(myIntervalSub-1);
    				actualDisplayInterval=which;
    			}catch (Exception ee){

    			}
    		}
        	
        	Log.d(TAG,"intervalItemClickListener actualInterval which"+which);
        	Log.d(TAG,"intervalItemClickListener actualDisplayInterval "+actualDisplayInterval);
        	Log.d(TAG,"intervalItemClickListener actualInterval db status "+actualInterval);
        	
        	onlyLocatorModel.setInterval(actualInterval);
    		
    		DBMgr myDB = new DBMgr(mContext);
    		
    		try {	
    	
          		myDB.updateLocator(onlyLocatorModel);
          		      		
          		// Re-reading the locator after the update means the command below carries the
          		// stored values, including the new interval.
          		onlyLocatorModel = myDB.getLocatorModel(onlyLocatorModel.get_id());
          		
    
    			SendCommandUtils scu = new SendCommandUtils(mContext);
    			
    			CommandModel oneCM = new CommandModel();
    			
       			oneCM.setPhoneNumber(onlyLocatorModel.getPhone());

    			oneCM.setType(5);
    			
    			oneCM.setReceiverNumber(onlyLocatorModel.getPhone());
    		
    			oneCM.setLocatorId(locatorId);
    			
    			oneCM.setPhoneNumber(onlyLocatorModel.getPhone());
    			
    			oneCM.setgSensor(onlyLocatorModel.getLocatorGSensor());
    			
    			oneCM.setTrackInterval(onlyLocatorModel.getInterval());
             	
             	oneCM.setQuickLocation(onlyLocatorModel.getQuickLocation());
             	             	
             	oneCM.setAlarmDelayTime(onlyLocatorModel.getReactionTime());
             	
             	oneCM.setShakeFlag(onlyLocatorModel.getShakeFlag());
             	
             	oneCM.setSecurityMode(1);

             	LocatorUtils lu = new LocatorUtils(mContext);
 			
    			// getCommandDetails returns the model that is actually sent, so the result
    			// replaces oneCM.
    			oneCM = lu.getCommandDetails(oneCM);
    		
    			scu.sendOneCommand(oneCM);
            	
    		} catch (Exception ee) {	
    			Log.e(TAG, "intervalItemClickListener error " + ee.toString());
    		} finally {
    		    		
    			myDB.close();
    			

    		}
    		
    		
        	dialog.dismiss();
        
        	setDisplayFactors();

        }
    };

	
	
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
    	if (id==RESETCONFIRM_DIALOG){

    		dialog = new AlertDialog.Builder(mContext)
            .setTitle(mContext.getString(R.string.common_data_reset_security_title))
            .setMessage(mContext.getString(R.string.common_data_rest_security_text))
            .setIcon(R.drawable.state_warn)
            .setCancelable(true)
			.setOnCancelListener(allCancelListener)
            .setPositiveButton(R.string.button_values_complete, confirmResetListener)
            .setNegativeButton(R.string.button_values_cancel,allClickCancelListener).create();	

    	}else if (id==STOP_ACCEPTING_ALARM){
    		
    		dialog = new AlertDialog.Builder(mContext)
            .setTitle(mContext.getString(R.string.common_data_stop_receiving_title))
            .setMessage(mContext.getString(R.string.common_data_stop_receiving_content))
            .setIcon(R.drawable.state_warn)
            .setCancelable(true)
			.setOnCancelListener(allCancelListener)
            .setPositiveButton(R.string.button_values_complete, confirmStopAcceptingListener)
            .setNegativeButton(R.string.button_values_cancel,allClickCancelListener).create();	

    	}else if (id==STOP_SECURITYMODE_DIALOG){
    		
    		dialog = new AlertDialog.Builder(mContext)
            .setTitle(mContext.getString(R.string.common_data_stop_security_title))
            .setMessage(mContext.getString(R.string.common_data_stop_security_text))
            .setIcon(R.drawable.state_warn)
            .setCancelable(true)
			.setOnCancelListener(allCancelListener)
            .setPositiveButton(R.string.button_values_complete, confirmStopListener)
            .setNegativeButton(R.string.button_values_cancel,allClickCancelListener).create();	

    	}else if (id==FORWARD_DIALOG){
			// The forward layout's SMS and email rows send their clicks to this activity's
			// onClick, which dismisses the dialog and starts the matching intent.
			View selectView = inflater.inflate(R.layout.forward_layout, null, false);
			
			forward_layout_SMSTV = (TextView) selectView.findViewById(R.id.forward_layout_SMSTV);

			forward_layout_EMAILTV = (TextView) selectView.findViewById(R.id.forward_layout_EMAILTV);

			forward_layout_EMAILTV.setOnClickListener(this);
			
			forward_layout_SMSTV.setOnClickListener(this);
			

        	dialog = new AlertDialog.Builder(mContext).setView(selectView)
            .setTitle(mContext.getString(R.string.common_data_forward_title))
            .setCancelable(true)
			.setOnCancelListener(allCancelListener)
            .setNegativeButton(R.string.button_values_cancel,allClickCancelListener).create();	

			
    	}else if (id==MORE_DIALOG){
			// The more dialog's interval, reset and forward rows each dismiss it in onClick and
			// open their own dialog.
			View selectView = inflater.inflate(R.layout.alarm_more_layout, null, false);
			
			alarm_more_layout_resetLayout = (RelativeLayout) selectView.findViewById(R.id.alarm_more_layout_resetLayout);			
			alarm_more_layout_forwardLayout = (RelativeLayout) selectView.findViewById(R.id.alarm_more_layout_forwardLayout);
			alarm_more_layout_AlarmIntervalLayout= (RelativeLayout) selectView.findViewById(R.id.alarm_more_layout_AlarmIntervalLayout);
			
			alarm_more_layout_AlarmIntervalLayout.setOnClickListener(this);
			alarm_more_layout_resetLayout.setOnClickListener(this);
			alarm_more_layout_forwardLayout.setOnClickListener(this);


        	dialog = new AlertDialog.Builder(mContext).setView(selectView)
            .setTitle(mContext.getString(R.string.btn_alarm_more))
            .setCancelable(true)
			.setOnCancelListener(allCancelListener)
            .setNegativeButton(R.string.button_values_cancel,allClickCancelListener).create();	

			
    	}else if (id==CHANGE_ALARM_INTERVAL){
		
	        // The reverse of intervalItemClickListener's mapping: a stored 9 checks row 0, and a
	        // stored n checks row n+1. getInterval must parse as an int, otherwise this throws.
	        int actualDisplayInterval= Integer.parseInt(onlyLocatorModel.getInterval());
	        
	        if (actualDisplayInterval==9)
	        	actualDisplayInterval=0;
	        else	
	        	actualDisplayInterval=actualDisplayInterval+1;	     
	        
	        int alarmIntervalSelectionInt=actualDisplayInterval;

	        dialog = new AlertDialog.Builder(mContext)
        		.setTitle(mContext.getString(
						R.string.common_security_setting_alarm_label))
        		.setSingleChoiceItems(intervalAdapter, 
                alarmIntervalSelectionInt, intervalItemClickListener).setCancelable(true)
                .setNegativeButton(R.string.button_values_cancel,allClickCancelListener)
				.setOnCancelListener(allCancelListener).create();

            
    	}	
         
        return dialog; 
    }

    /**
     * Confirms the reset and runs performReset, which itself leaves the screen. Errors are logged,
     * and the dialog is dismissed in every case.
     */
    DialogInterface.OnClickListener confirmResetListener =new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
			DBMgr myDB = new DBMgr(mContext);


	    	try{ 
	    		Log.d(TAG,"confirmResetListener start locatorId "+locatorId	);  		
	    		performReset();
	    		
	    	} catch (Exception e) {
				Log.e(TAG, "error in  confirmResetListener "+e.toString());		
			} finally {
				myDB.close();		
				dialog.dismiss();
	    	}
        	
        }
    };
    
    
    /**
     * Confirms stopping security mode through performStopSecurity, which also leaves the screen.
     */
    DialogInterface.OnClickListener confirmStopListener =new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
			DBMgr myDB = new DBMgr(mContext);

	    	try{ 
	    		Log.d(TAG,"confirmStopListener start locatorId "+locatorId	);  		
	    		performStopSecurity();
	    		
	    	} catch (Exception e) {
				Log.e(TAG, "error in  confirmStopListener "+e.toString());		
			} finally {
				myDB.close();		
				dialog.dismiss();

	    	}
        	
        }
    };
    
    /**
     * Confirms that the locator should stop accepting alarms. executeStopAcceptingAlarm saves that
     * and closes the screen.
     */
    DialogInterface.OnClickListener confirmStopAcceptingListener =new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        		executeStopAcceptingAlarm();
        		dialog.dismiss();	    	        	
        }
    };
    
	
    /**
     * Shared by every dialog's cancel button. It dismisses the dialog and refreshes the labels in
     * case the model changed.
     */
    DialogInterface.OnClickListener allClickCancelListener =new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {

        	dialog.dismiss();

        	setDisplayFactors();
        }
    };
   
    DialogInterface.OnCancelListener allCancelListener =new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {

        	dialog.dismiss();
        	
        }
    };

    /**
     * Saves AcceptAlarm as "0" for this locator. The finally block leaves the screen even when the
     * save fails.
     */
    private void executeStopAcceptingAlarm(){
		DBMgr myDB = new DBMgr(mContext);
		
		try{
			
			onlyLocatorModel.setAcceptAlarm("0");
			
			myDB.updateLocator(onlyLocatorModel);
			
		}catch (Exception ee){
			Log.e(TAG, "error in  executeStopAcceptingAlarm "+ee.toString());		
		}finally{
			myDB.close();	
			properCloseMe();

		}
    }
	
    /**
     * Sends a type 1 command with reset security "0" and the locator's current status as the
     * security mode. After that it marks the locator as alarm status "0", status "1", refresh "0"
     * and accepting alarms, and records the security end time. It then inserts a new security log
     * that starts now with batch 1 and posts a notification. The command goes out before any
     * database change, so a failed send leaves the stored locator unchanged. The screen is left in
     * every case.
     */
    private void performReset(){
		DBMgr myLocalDB = new DBMgr(mContext);

		try{
					
			SendCommandUtils scu = new SendCommandUtils(mContext);
			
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
				
			Log.d(TAG," switching security_mode "+onlyLocatorModel.getStatusInt());
				
			 scu.sendOneCommand(oneCM);
			  
			onlyLocatorModel.getAcceptAlarm();

			onlyLocatorModel.setAlarm_status("0");

			onlyLocatorModel.setStatus("1");

			onlyLocatorModel.setRefreshRequest("0");

			onlyLocatorModel.setAcceptAlarm("1");
			myLocalDB.updateLocator(onlyLocatorModel);
			myLocalDB.updateSecurityEndTime(onlyLocatorModel.get_id());
			

					SecurityLogModel slM= new SecurityLogModel();
					slM.setLocatorId(onlyLocatorModel.get_id());						
					slM.setReceiver_phone( onlyLocatorModel.getPhone());
					
					// The start time is stored as text in the pattern yyyy/MM/dd HH:mm:ss, and the
					// same moment is also stored in milliseconds.
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy/MM/dd HH:mm:ss");

					slM.setStarttime(sdf.format(Calendar.getInstance().getTime()));

					slM.setC_SecurityLogs_sms_time_millis(Calendar.getInstance()
							.getTimeInMillis());
					slM.setBatch(1);


					myLocalDB.insertSecurityLog(slM);
					LocatorMessageProcessing.alertNotification(13,13,mContext,onlyLocatorModel);
					
		} catch (Exception ee) {
			Log.e(TAG, "turn off security " + ee.toString());
		} finally {
			myLocalDB.close();	
			properCloseMe();
		}

    }
    /**
     * Stops the security mode of the locator.
     */
    private void performStopSecurity(){
		// Here the locator is saved with status 2 before the command is sent, the reverse of the
		// order in performReset.
		DBMgr myLocalDB = new DBMgr(mContext);

		try{
					
			SendCommandUtils scu = new SendCommandUtils(mContext);
			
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
				
				// getCommandDetails runs before security mode is set to 0, so the 0 set below is
				// the value sent.
				oneCM = lu.getCommandDetails(oneCM);

			Log.d(TAG," switching security_mode "+onlyLocatorModel.getStatusInt());

			oneCM.setSecurityMode(0);

			onlyLocatorModel.setStatus(2);
			
			onlyLocatorModel.setAlarm_status("0");
				
			Log.d(TAG," switching security_mode SecurityMode_SwitchingOnToOff "+onlyLocatorModel.getStatusInt());

			myLocalDB.updateLocator(onlyLocatorModel);

			Log.d(TAG," switching security_mode db update "+onlyLocatorModel.getStatusInt());

			scu.sendOneCommand(oneCM);
				
		} catch (Exception ee) {
			Log.e(TAG, "turn off security " + ee.toString());
		} finally {
			myLocalDB.close();	
			properCloseMe();
		}

    }
	@Override
	public void onClick(View oneView) {
		if (oneView.getId()==R.id.alarm_back_button){	
			properCloseMe();
		} else 	if (oneView.getId()==R.id.myGlobalCompassIB){
			
			if (displayMyLocation){
				hideCompass();
			}else{				
				displayCompass();
			}

		}else if (oneView.getId()==R.id.alarm_more_layout_AlarmIntervalLayout){
			dismissDialog(MORE_DIALOG);
			showDialog(CHANGE_ALARM_INTERVAL);
		}else if (oneView.getId()==R.id.alarm_more_layout_resetLayout){
			dismissDialog(MORE_DIALOG);
			showDialog(RESETCONFIRM_DIALOG);	
		}else if (oneView.getId()==R.id.alarm_more_layout_forwardLayout){
			dismissDialog(MORE_DIALOG);
			showDialog(FORWARD_DIALOG);
		}else if (oneView.getId()==R.id.alarm_relatime_tracking_moreBtn){
			showDialog(MORE_DIALOG);
		}else if (oneView.getId()==R.id.alarm_locator_mapmode_mapmode_prevBTN){

			// Moves focus one marker back. Reaching index 0 or below clamps to 0 and disables
			// prev; any other result enables next. For example, from position 3 the focus moves to
			// 2 and next is enabled.
			int tmpC = actualMapLayers.getCurrentPosition();

			tmpC--;
			if (tmpC <=0){
				setPrevDisable();
				tmpC=0;
			}else
			  setNextEnable();

			actualMapLayers.setFocus(actualMapLayers.getItem(tmpC));
			actualMapLayers.setCurrentlyClickedItem(tmpC);

			mc.animateTo(actualMapLayers.getItem(tmpC).getPoint());
			
		}else if (oneView.getId()==R.id.alarm_locator_mapmode_mapmode_nextBTN){

			// Moves focus one marker forward. Reaching the last index, or one past it, clamps to
			// size-1 and disables next. For example, with 5 markers at position 3, the step to 4
			// disables next and keeps 4.
			int tmpC = actualMapLayers.getCurrentPosition();
			Log.d(TAG,"next bouttonw clicked "+tmpC );
			  
			tmpC++;
			
			Log.d(TAG,"next bouttonw clicked "+tmpC );
			
			Log.d(TAG,"next bouttonw clicked "+actualMapLayers.size() );

			if ( (tmpC ==actualMapLayers.size()) || (tmpC ==actualMapLayers.size()-1)){
				setNextDisable();

				tmpC=actualMapLayers.size()-1;
			}else{
				setPrevEnable();
			}
			Log.d(TAG,"next bouttonw clicked "+tmpC +"...."+actualMapLayers.size());

			actualMapLayers.setFocus(actualMapLayers.getItem(tmpC));			
			actualMapLayers.setCurrentlyClickedItem(tmpC);
			
			mc.animateTo(actualMapLayers.getItem(tmpC).getPoint());
			
			}else if (oneView.getId()==R.id.alarm_relatime_tracking_RefreshBtn){
				updatingLocation();
		} else if (oneView.getId()==R.id.alarm_relatime_tracking_Btn){
			showDialog(STOP_SECURITYMODE_DIALOG);
		} else if (oneView.getId()==R.id.alarm_relatime_tracking_forwardBtn){
			showDialog(FORWARD_DIALOG);
		} else if (oneView.getId()==R.id.alarm_realtime_stop_tracking_Btn){
			showDialog(STOP_ACCEPTING_ALARM);
		}else if (oneView.getId()==R.id.forward_layout_SMSTV){
			
			Log.d(TAG,"sms clicked ");

			dismissDialog(FORWARD_DIALOG);
			
		// Opens an SMS composer with no recipient, and the body is built from the locator name and
		// the last plotted address.
		Uri smsUri = Uri.parse("smsto:");

		Intent returnIt = new Intent(Intent.ACTION_SENDTO, smsUri);
		returnIt.putExtra("sms_body",String.format(mContext.getString(R.string.common_data_forward_body), onlyLocatorModel.getName(),oneAddress));
		
		startActivity(returnIt);

		}else if (oneView.getId()==R.id.forward_layout_EMAILTV){
			Log.d(TAG,"email clicked ");
			
			dismissDialog(FORWARD_DIALOG);
			
			// saveMapImage returns "" when no file was written, and the email then carries only
			// the subject and body text.
			String onePic=saveMapImage();
			
		
			if ("".equals(onePic)){
				Intent returnIt = new Intent(android.content.Intent.ACTION_SEND);
		
				returnIt.putExtra(android.content.Intent.EXTRA_TEXT, String.format(mContext.getString(R.string.common_data_forward_body), onlyLocatorModel.getName(),oneAddress));
				
				returnIt.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(mContext.getString(R.string.common_data_forward_EMAIL_subject),onlyLocatorModel.getName()));

				returnIt.setType("message/rfc822");
				Intent.createChooser(returnIt, "Choose Email Client");  
				// The send intent is started directly, so the system picks or asks for the email
				// app.
				startActivity(returnIt);
			}else{
				
			File file = new File(onePic);

			Uri outputFileUri = Uri.fromFile( file );

				Intent returnIt = new Intent(android.content.Intent.ACTION_SEND);
		
				returnIt.setType("image/jpeg");
				returnIt.putExtra(android.content.Intent.EXTRA_TEXT, String.format(mContext.getString(R.string.common_data_forward_body), onlyLocatorModel.getName(),oneAddress));
				
				returnIt.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(mContext.getString(R.string.common_data_forward_EMAIL_subject),onlyLocatorModel.getName()));

				// The map snapshot is attached as a file URI stream next to the same subject and
				// body.
				returnIt.putExtra(Intent.EXTRA_STREAM, outputFileUri);
				Intent.createChooser(returnIt, "Choose Email Client");  
				startActivity(returnIt);
			}
		
		}
	}
	
	
	/**
	 * Enables the map's drawing cache just long enough to build a Bitmap of what is currently on
	 * screen.
	 */
	private Bitmap getMapImage() {
		mapView.setDrawingCacheEnabled(true);
		Bitmap bmp = Bitmap.createBitmap(mapView.getDrawingCache());
		mapView.setDrawingCacheEnabled(false);
		return bmp;
	}

	 /**
     * Check if the SDcard is available.
     * @return true if SDcard mounted
     */
    public static boolean isSDCardPresent(){
    	return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns the external storage root plus "/LR_Locator_Alarms/", with a trailing slash. It
     * creates the folder if it is absent. An empty .nomedia file, which keeps media scanners out
     * of the folder, is written only when the folder was just created.
     */
    private String getMyFolder(){

		String oneLocatorPhotoRoot=Environment.getExternalStorageDirectory().toString();
	    
	    Log.d(TAG,"onActivityResult oneLocatorPhotoRoot "+oneLocatorPhotoRoot);

		String CurrentRootFolder="/LR_Locator_Alarms/";
		
		String finalFolder = oneLocatorPhotoRoot +CurrentRootFolder;
		
		File path = new File(finalFolder);
		
		boolean createSuccess=false;
        try{
        	if (!path.exists()){
        		path.mkdirs();
        		createSuccess=true;
        		Log.d(TAG,finalFolder+" createNoMediaFile created = "+path.isDirectory());

        	}
		} catch(Exception e){
			createSuccess=false;
		}

        if (createSuccess){
	        try {
			FileWriter f = new FileWriter(finalFolder+"/.nomedia");
			f.flush();
			f.close();
	        } catch(Exception e){
	           	Log.e(TAG,"create .nomedia file exception = "+e.toString());
	        }
        }
        
		return finalFolder;
    }
    
	/**
	 * Writes a PNG of the map named "L1" plus the current milliseconds into getMyFolder. It
	 * returns the full path only after compress has run. With no mounted card, or on any error, it
	 * returns "", which the email forward treats as having no attachment.
	 */
	private String saveMapImage() {
		String myMapFile ="";
		if (isSDCardPresent()){			
			FileOutputStream out = null;
 
			try {
					String filename;
							filename =  "L1"+System.currentTimeMillis() + ".png";
	 
					File f= new File(getMyFolder(),filename);

					out = new FileOutputStream(f);
		 
					Bitmap bmp=getMapImage(); 
				
					bmp.compress (Bitmap.CompressFormat.PNG, 100, out);
					
					// getMyFolder returns the same path the second time, because the folder now
					// exists and nothing more is created.
					myMapFile= getMyFolder()+filename;
					
			} catch (Exception e) {
				Log.d(TAG, "saveMapImage error "+e.toString());

			} finally {
					try {
							if (out != null) {
								out.close();
							}
					} catch (IOException e) {
							e.printStackTrace();
					}
		 
			}
		}
		return myMapFile;
	}
	
	/**
	 * Sends a type 0 command with the locator's current settings and then saves RefreshRequest as
	 * "1". The refresh button is disabled in every case until a report broadcast or the next
	 * onResume enables it again. The display unit is set to 0 here, and getDbData sets it back to
	 * 1.
	 */
	private void updatingLocation() {
		SendCommandUtils scu = new SendCommandUtils(mContext);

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
		
		Log.d(TAG,"onlyLocatorModel.getLocatorGSensor() "+onlyLocatorModel.getLocatorGSensor());
		Log.d(TAG,"onlyLocatorModel.getInterval() "+onlyLocatorModel.getInterval());
		
		LocatorUtils lu = new LocatorUtils(mContext);
		
		oneCM = lu.getCommandDetails(oneCM);

		
    	DBMgr localDB = new DBMgr(mContext);
    	
    	try{
    		scu.sendOneCommand(oneCM);

			onlyLocatorModel.setRefreshRequest("1");
			localDB.updateLocator(onlyLocatorModel);

    	}catch (Exception ee){
    		Log.e(TAG," update Locator refreshing request error "+ee.toString());
    	}finally{
    		localDB.close();
			alarm_relatime_tracking_RefreshBtn.setEnabled(false);
			alarm_relatime_tracking_RefreshBtn.setClickable(false);
			alarm_relatime_tracking_RefreshBtn.setBackgroundResource(R.drawable.btn_disable);
			alarm_relatime_tracking_RefreshBtn.setTextColor(mContext.getResources().getColor(R.color.LightGrayTextColorLoseFocus));
			EfficientItemizedOverlay.changeDisplayUnit(0);
    	}
	}
	
    /**
     * A private no-arg overload, separate from Activity.showDialog(int). It clears the
     * CellIDNoData flag before showing the message, and its positive listener does nothing itself.
     */
    private void showDialog(){
   	
        Log.d(TAG,"showDialog ");
        
        sharePref.edit().putBoolean("CellIDNoData",false).commit();
        
    	MessageDialog mDialog = new MessageDialog(mContext);
 	
    	  mDialog.positiveButton = new DialogInterface.OnClickListener() {

  	        public void onClick(DialogInterface dialog, int whichButton) {
  	        }

    	  };
    	  mDialog.buildMessageDialog();
          mDialog.show();
    }
	
}
