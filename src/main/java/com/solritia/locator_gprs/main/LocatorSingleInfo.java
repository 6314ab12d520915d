/*
 * Shows one tracked locator: its position on a map, battery, report interval, sensitivity and
 * security state, and lets the user refresh its location, switch security on or off, or cancel or
 * resend a pending add. onCreate and onResume work out locatorId from the intent extras.
 * refreshData then loads the Locator row into onlyLocatorModel and picks a layout from its auth
 * status. refreshLocatorInfo loads the matching Tracker row and the last SMS log and draws them.
 * User actions write a pending flag or a switching status to the database, send a command through
 * SendCommandUtils, and post a message to mLoadingHandler, which covers the screen with a progress
 * overlay. LocatorStatusReceiver later gets a broadcast for the result, fixes the status and calls
 * refreshData again. The activity fields locatorId, onlyLocatorModel, finalOnlyTrackerModel and
 * onlySmsModel are shared by all of these paths, and the loading dialog is a static field shared
 * across instances.
 */
package com.solritia.locator_gprs.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.LocatorUtils;
import com.solritia.locator_gprs.utils.MessageDialog;
import com.solritia.locator_gprs.utils.SingleMapOverlay;
import com.solritia.locator_gprs.utils.models.CommandModel;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.models.SMSLogsModel;
import com.solritia.locator_gprs.utils.models.SecurityLogModel;
import com.solritia.locator_gprs.utils.models.TrackerModel;
import com.solritia.locator_gprs.utils.receivers.SendCommandUtils;
import com.solritia.locator_gprs.views.SecurityCheckView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * One onClick and one onLongClick serve every registered view; onClick tells the views apart by
 * id, including the fixed id 9999 given to the transparent view laid over the map.
 */
public class LocatorSingleInfo extends MapActivity implements View.OnClickListener, View.OnLongClickListener {

	private String TAG = "LocatorSingleInfo";
	
	
	/**
	 * Values of Message.what handled by mLoadingHandler. The "waiting" codes put up the blocking
	 * overlay with a status text. Load_Success_Notifier reloads the screen.
	 * Load_Waiting_Adding_Timeout re-enables the resend button. Each code must stay distinct,
	 * because the handler switches on them.
	 */
	public final static int Load_Waiting_Notifier = 0x201;
	public final static int Load_Success_Notifier = 0x202;
	public final static int Load_Error_Notifier = 0x203;
	public static final int Load_Waiting_Refresh_Notifier = 0x204;
	public static final int Load_Waiting_Startup_Notifier = 0x205;
	public static final int Load_Waiting_Get_Location = 0x206;
	public static final int Load_Waiting_Adding_Timeout = 0x207;
	
	/**
	 * Posted by the startup worker thread after refreshData returns, so the handler can close the
	 * loading dialog on the main thread.
	 */
	public final static int Stop_Process_Notifier = 0x900;
	

	/**
	 * Broadcast actions that registerReceiver subscribes to. LocatorStatusReceiver compares them
	 * with equalsIgnoreCase, so senders must use the same text, apart from letter case.
	 */
	public static String LOCATOR_STATUS_EVENT = "LOCATOR_STATUS_EVENT";
	public static String LOCATOR_SECURITY_EVENT = "LOCATOR_SECURITY_EVENT";
	public static String LOCATOR_REMOVAL_EVENT = "LOCATOR_REMOVAL_EVENT";
	public static String NETWORK_ON_EVENT = "NETWORK_ON_EVENT";
	public static String LOCATOR_ADD_EVENT = "LOCATOR_ADD_EVENT"; 
	public static String LOCATOR_CANCEL_ADD_EVENT = "LOCATOR_CANCEL_ADD_EVENT";
	/**
	 * -1 means no locator is known yet. onCreate leaves for LocatorMain while it stays negative,
	 * refreshData loads a row only for values above 0, and onResume uses a negative value to
	 * detect its first run.
	 */
	private long locatorId = -1;

	

	private Context mContext = null;
	private MapView map;
	private TextView singleLocatorNameTV;
	private TextView singleLocatorPhoneTV;
	private TextView singleLocatorRefreshTV;
	private TextView singleLocatorRefreshIntervalTV;
	
	private TextView mapAddressTV;
	private ImageButton title_top_back_button;
	private ImageButton single_locator_info_setting_button;
	
	/**
	 * Taken from the launching intent and shown right away; refreshData later replaces both
	 * TextViews with the name and phone stored in the Locator row.
	 */
	private String passedName, passedPhone;
	
	private RelativeLayout single_locator_info_right_info_layout;

	private ImageView nonManagerSecurity, imageView1;
	private TextView nonManagerSecurityModeTV;

	private TextView singleLocatorMovingDistanceTV;
	private ImageView batteryIV, flagIV;
	private TextView batteryTV, sensitivityTV;
	private Button alarmControlModeIV;
	private ImageView alarmIV;
	private ImageView sensitivityIV;

	private RelativeLayout progress_block_layout;
	private RelativeLayout cancelButtonLayout;
	private RelativeLayout alarmMapTextLayout;
	private RelativeLayout alarmButtonLayout;
	private RelativeLayout pairingLayout;
	private RelativeLayout getLocationButtonLayout;
	private Button cancelAddingLocatorBTN;
	private Button cancelRefreshLocationBtn;
	private Button getLocationBtn;
	private RelativeLayout alarmLayout;
	private RelativeLayout nonManagerLayout;
	private RelativeLayout alarmMapLayout;
	private ImageView mapDummyImage;
	private TextView progress_block_TV;
	private ProgressBar progressBar;
	private AnimationDrawable switchingAnimation;
	private TextView nonManagerBatteryTV;
	private ImageView nonManagerBatteryIV;
	private Button refreshBtn, details,myGlobalCompassIB;
	private Handler mLoadingHandler;
	private String showMsg;
	private LocatorStatusReceiver lsr = null;
	private RelativeLayout no_network_layout;
	private TextView no_network_layout_text;
	 /**
	  * Arguments for displayLayoutType. Its switch tests the literals 1 and 2, so these values
	  * must not change; any other value selects the normal layout.
	  */
	 private final int layoutTypeWaiting = 1, layoutTypePaired = 2, layoutTypeNormal=3;

	private SharedPreferences sharePref;

	/**
	 * True when the intent carried the waiting-status extra. In that case refreshLocatorInfo posts
	 * Load_Waiting_Refresh_Notifier while the locator has no SMS log yet (last log id not above
	 * 0).
	 */
	private boolean autoAdd = false;
	
	/**
	 * Last SMS log of the locator, read by the battery, map and security-picture code; it stays
	 * null until a log with an id above 0 is found.
	 */
	private SMSLogsModel onlySmsModel = null;
	/**
	 * Current Locator row. refreshData sets it, and several methods reload it from the database
	 * before they read or write status flags, so any held reference can go stale after those
	 * calls.
	 */
	private LocatorModel onlyLocatorModel = null;
	/**
	 * Tracker row whose phone contains the local person's phone and whose status is '1'. When none
	 * exists, refreshLocatorInfo deletes the locator and closes the screen.
	 */
	private TrackerModel finalOnlyTrackerModel=null;
	/**
	 * Reference to the locator model taken just before the security checklist dialog opens. Both
	 * cancel paths write it back to the database.
	 */
	private LocatorModel preConfiguredLocatorModel=null;
	/**
	 * Static, so a newer instance can replace it. onDestroy therefore dismisses it only when this
	 * activity is the recorded owner.
	 */
	private static ProgressDialog mLoadingDialog;
	
    /**
     * Mirrors ConfirmFlag "1" on the locator, read in refreshLocatorInfo. When true, switching
     * security on goes through the checklist dialog instead of sending the command at once.
     */
    private boolean confirmBeforeStartingSecurity = false;
	/**
	 * Checkbox inside the checklist dialog. Ticking it stores ConfirmFlag "0", so later switches
	 * skip the dialog.
	 */
	private CheckBox myDialogConfirm = null;
	
	/**
	 * Dialog id passed to showDialog(int) and matched in onCreateDialog for the "too many
	 * locators" message.
	 */
	private int LOCATOR_MAX_DIALOG = 1;


	/**
	 * With more than one locator and the current one still unauthorised (auth status 0), back goes
	 * to LocatorMultipleInfo and carries this id. An authorised locator uses the default back
	 * behaviour. A single locator just finishes. Any exception, including a null onlyLocatorModel,
	 * is only logged, and the finally block still closes the database.
	 */
	@Override
	public void onBackPressed() {  
		DBMgr myDb = new DBMgr(this.mContext);
		try {
			if (myDb.selectLocatorCnt() > 1) {
				if (onlyLocatorModel.getAuth_statusInt() ==0) { 
					Intent locatorMultiple = new Intent();
					locatorMultiple.setClass(this, LocatorMultipleInfo.class);
					locatorMultiple.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
					Bundle oneBund = new Bundle();				
					oneBund.putBoolean(mContext.getString(R.string.bypass_password_key), false);
					oneBund.putLong(mContext.getString(R.string.add_single_locator_id), locatorId);	
				    locatorMultiple.putExtras(oneBund);								
					startActivity(locatorMultiple);
					finish();
				}else{
					super.onBackPressed();
				}
			}else{
				Log.d(TAG,"onback!!!");
				finish();
			}
		} catch(Exception e) {
			Log.e(TAG, "onback " + e.toString());
		}finally {
			myDb.close();
		}
	}

	/**
	 * Binds every view field. It must run after setContentView and before setListener, which calls
	 * setOnClickListener on these fields.
	 */
	private void findView() {
		this.myGlobalCompassIB = (Button) findViewById(R.id.myGlobalCompassIB);	
		this.no_network_layout = (RelativeLayout) findViewById(R.id.no_network_layout);
		this.no_network_layout_text = (TextView) findViewById(R.id.no_network_layout_text);
		this.progressBar = (ProgressBar) findViewById(R.id.progress_large);
		this.progress_block_layout = (RelativeLayout) findViewById(R.id.progress_block_layout);
		this.progress_block_TV = (TextView) findViewById(R.id.progress_block_TV);

		this.single_locator_info_right_info_layout = (RelativeLayout) findViewById(R.id.single_locator_info_right_info_layout);
		this.cancelButtonLayout = (RelativeLayout) findViewById(R.id.cancelButtonLayout);
		this.getLocationButtonLayout = (RelativeLayout) findViewById(R.id.getLocationButtonLayout);
		this.alarmButtonLayout = (RelativeLayout) findViewById(R.id.alarmButtonLayout);
		this.cancelAddingLocatorBTN = (Button) findViewById(R.id.cancelAddingLocatorBTN);
		this.cancelRefreshLocationBtn = (Button) findViewById(R.id.cancelRefreshLocationBtn);
		this.title_top_back_button = (ImageButton) findViewById(R.id.title_top_back_button);
		this.details = (Button) findViewById(R.id.alarmHistoryBtn);
		this.refreshBtn = (Button) findViewById(R.id.alarmRefreshLocationBtn);
		this.getLocationBtn = (Button) findViewById(R.id.getLocationBTN);
		this.singleLocatorNameTV = (TextView) findViewById(R.id.singleLocatorNameTV);
		this.singleLocatorPhoneTV = (TextView) findViewById(R.id.singleLocatorPhoneTV);
		this.singleLocatorRefreshTV = (TextView) findViewById(R.id.singleLocatorRefreshTV);
		this.single_locator_info_setting_button = (ImageButton) findViewById(R.id.title_top_setting_button);
		this.singleLocatorRefreshIntervalTV = (TextView) findViewById(R.id.singleLocatorRefreshIntervalTV);
		this.nonManagerLayout = (RelativeLayout) findViewById(R.id.nonManagerLayout);
		this.nonManagerSecurity = (ImageView) findViewById(R.id.nonManagerSecurity);
		this.nonManagerSecurityModeTV = (TextView) findViewById(R.id.nonManagerSecurityModeTV);
		this.alarmLayout = (RelativeLayout) findViewById(R.id.alarmLayout);
		this.alarmMapTextLayout = (RelativeLayout) findViewById(R.id.alarmMapTextLayout);
		this.alarmMapLayout = (RelativeLayout) findViewById(R.id.alarmMapLayout);
		this.pairingLayout = (RelativeLayout) findViewById(R.id.pairingLayout);
		this.nonManagerBatteryTV = (TextView) findViewById(R.id.nonManagerBatteryTV);
		this.nonManagerBatteryIV = (ImageView) findViewById(R.id.nonManagerBatteryIV);
		this.mapAddressTV = (TextView) findViewById(R.id.mapAddressTV);
		this.singleLocatorMovingDistanceTV = (TextView) findViewById(R.id.singleLocatorMovingDistanceTV);
		this.flagIV = (ImageView) findViewById(R.id.flagIV);
		this.sensitivityTV = (TextView) findViewById(R.id.sensitivityTV);
		this.alarmIV = (ImageView) findViewById(R.id.alarmIV);
		this.sensitivityIV = (ImageView) findViewById(R.id.sensitivityIV);
		this.alarmControlModeIV = (Button) findViewById(R.id.alarmControlModeIV);
		this.batteryIV = (ImageView) findViewById(R.id.batteryIV);
		this.batteryTV = (TextView) findViewById(R.id.batteryTV);
		this.imageView1 = (ImageView)findViewById(R.id.imageView1);
		this.map = (MapView) findViewById(R.id.map);
 
	}

	/**
	 * Sends every button to this.onClick. The map and the overlay view are registered separately
	 * in onCreate, because the overlay view is created there.
	 */
	private void setListener() {
		this.cancelAddingLocatorBTN.setOnClickListener(this);
		this.cancelRefreshLocationBtn.setOnClickListener(this);
		this.myGlobalCompassIB.setOnClickListener(this);
		this.title_top_back_button.setOnClickListener(this);
		this.details.setOnClickListener(this);
		this.refreshBtn.setOnClickListener(this);
		this.getLocationBtn.setOnClickListener(this);
		this.single_locator_info_setting_button.setOnClickListener(this);
		this.alarmControlModeIV.setOnClickListener(this);
	}

	/**
	 * Fills locatorId and the name and phone from the extras; mContext and mLoadingHandler must
	 * already be set, because both are used here. A failure is logged and leaves the fields as far
	 * as they got.
	 */
	private void showLocatorInfo(Bundle extras) {
		try {
			String waiting = extras.getString(mContext.getString(R.string.add_single_waiting_status));

			this.locatorId = extras.getLong(mContext.getString(R.string.add_single_locator_id), -1);
						
			this.passedName = extras.getString(mContext.getString(R.string.add_single_locator_name));
			this.passedPhone = extras.getString(mContext.getString(R.string.add_single_locator_phone));
			this.singleLocatorNameTV.setText(this.passedName);
			this.singleLocatorPhoneTV.setText(this.passedPhone);
			 
			
			Log.d(TAG, "LocatorSingleInfo on create getting extras locatorId " + this.locatorId);
			Log.d(TAG, "LocatorSingleInfo on create getting extras waiting " + waiting);

			// The id is looked up under three keys in turn. For example, with no
			// add_single_locator_id the value is -1, so report_location_locator_id is tried next,
			// and multiple_single_locator_id last.
			if (locatorId <0){
				 locatorId = extras.getLong(mContext.getString(R.string.report_location_locator_id), -1);
				 Log.d(TAG, "LocatorSingleInfo on create getting report_location_locator_id " + locatorId);
			}
			if (locatorId < 0){
				locatorId = extras.getLong(mContext.getString(R.string.multiple_single_locator_id), -1);
				Log.d(TAG, "LocatorSingleInfo on create getting multiple_single_locator_id " + locatorId);			
			}
				
			// No waiting-status extra: show only the cancel row, disable the resend button and
			// post Load_Waiting_Notifier, which raises the overlay with the waiting text.
			if (waiting == null) {
				this.cancelButtonLayout.setVisibility(View.VISIBLE);
				this.getLocationButtonLayout.setVisibility(View.GONE);
				this.alarmButtonLayout.setVisibility(View.GONE);
				disableButton(this.cancelRefreshLocationBtn);
				Message m = new Message();
				m.what = LocatorSingleInfo.Load_Waiting_Notifier;
				this.mLoadingHandler.sendMessage(m);

				this.autoAdd = false;
				Log.d(TAG, "LocatorSingleInfo on create getting extras autoAdd " + this.autoAdd);
			} else {
				this.autoAdd = true;
				Log.d(TAG, "LocatorSingleInfo on create getting extras autoAdd " + this.autoAdd);
			}
		} catch (Exception e) {
			Log.e(TAG, "showLocatorInfo " + e.toString());
		}
	}

	/**
	 * Order matters: views and listeners first, then mContext, preferences, loading dialog and
	 * handler, and only then the extras, because showLocatorInfo uses mContext and posts to the
	 * handler.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, " on create Start ");
		setContentView(R.layout.single_locator_info);
		this.findView();
		this.setListener();

		this.mContext = LocatorSingleInfo.this;
		
		this.sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Resets the stored security status to "0" on each create. refreshLocatorInfo sets it to
		// "1" just before it opens the alarm map.
		this.sharePref.edit().putString(mContext.getString(R.string.pref_locator_security_status), "0").commit();

		this.initializeLoadingDialog();
		this.initializeHandler();
		
		// The null check keeps the receiver from being registered twice; onResume repeats the same
		// check.
		if (lsr == null) {
			registerReceiver();
		}
		
		this.title_top_back_button.setVisibility(View.VISIBLE);
		// A full-size transparent view over the map with the fixed id 9999. Taps on it reach
		// onClick, which opens SingleBigMap.
		this.mapDummyImage = new ImageView(mContext);
		this.mapDummyImage.setId(9999);
		this.mapDummyImage.setBackgroundColor(0);
		this.mapDummyImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		this.map.addView(mapDummyImage);
		this.mapDummyImage.setOnClickListener(this);
		this.map.setOnClickListener(this);
		
		
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {			
			this.showLocatorInfo(extras);
		}
		
		// When the intent had no phone extra, passedPhone is set to a fixed number; the phone
		// TextView has already been set by then.
		if (this.passedPhone==null){
			this.passedPhone = "+8123456789";
		}
		
		// No usable id under any of the three keys: go to LocatorMain and finish. finish() only
		// schedules the close, so the database check below still runs.
		if (locatorId<0){
			Intent oneI = new Intent(mContext, LocatorMain.class);		
			Bundle oneBund = new Bundle();											
			oneBund.putBoolean(mContext.getString(R.string.bypass_password_key), false);
			oneI.putExtras(oneBund);
			oneI.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);   
			oneI.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			oneI.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mContext.startActivity(oneI);
			 
			 if (extras != null) extras.clear() ;
			 finish();							
			
		}
		
		DBMgr myDb = new DBMgr(this.mContext);
		try {
			
			// With exactly one locator there is no list to go back to, so the back button is
			// hidden; onResume and refreshData recompute this.
			if (myDb.selectLocatorCnt() ==1) {
				this.title_top_back_button.setVisibility(View.GONE);
			}
			
		} catch(Exception e) {
			
		}finally {
			myDb.close();
		}
		if (extras != null) extras.clear() ;
		Log.d(TAG, "LocatorSingleInfo on create getting extras autoAdd " + this.autoAdd);
		
		
	}

	/**
	 * Reloads the locator from the database and redraws the interval, sensitivity and distance
	 * rows. turnOnOffSecurity calls it after changing the status. If the reload throws, the
	 * previous onlyLocatorModel is kept.
	 */
	private void refreshIntervalSensitivity() {
		
		Log.d(TAG, "refreshIntervalSensitivity DATA before refreshing UI getInterval " + this.onlyLocatorModel.getIntervalInt());
		Log.d(TAG, "refreshIntervalSensitivity DATA before refreshing UI getLocatorGSensor " + this.onlyLocatorModel.getLocatorGSensor());
		
		DBMgr myDb = new DBMgr(this.mContext);
		try {
			this.onlyLocatorModel = myDb.getLocatorModel(this.locatorId);
		} catch(Exception e) {
			
		}finally {
			myDb.close();
		}
		
		String tmpInterval = "";
		// Interval code to displayed text: 9 gives "1", 0 gives "3", and any other value n gives
		// n*5, so 2 gives "10". refreshLocatorInfo repeats this mapping, so both must change
		// together.
		if (this.onlyLocatorModel.getIntervalInt() ==9) {
			tmpInterval = "1";
		}else if (this.onlyLocatorModel.getIntervalInt() == 0) {
			tmpInterval = "3";
		} else {
			tmpInterval = String.valueOf(this.onlyLocatorModel.getIntervalInt() * 5);
		}

		this.singleLocatorRefreshIntervalTV.setText(String.format(
				this.getString(R.string.locator_add_location_info_refreshTime), tmpInterval));
		
		Log.d(TAG, "refreshIntervalSensitivity DATA before refreshing UI getInterval " + this.onlyLocatorModel.getIntervalInt());
		Log.d(TAG, "refreshIntervalSensitivity DATA before refreshing UI getLocatorGSensor " + this.onlyLocatorModel.getLocatorGSensor());
		
		// G-sensor "2", "1" and "0" pick the high, medium and low texts. Any other value leaves
		// the previous text in place.
		if ("2".equals(this.onlyLocatorModel.getLocatorGSensor())) {
			this.sensitivityTV.setText(getString(R.string.locator_add_location_info_sensitivityHigh));
		} else if ("1".equals(this.onlyLocatorModel.getLocatorGSensor())) {
			this.sensitivityTV.setText(getString(R.string.locator_add_location_info_sensitivityMed));
		} else if ("0".equals(this.onlyLocatorModel.getLocatorGSensor())) {
			this.sensitivityTV.setText(getString(R.string.locator_add_location_info_sensitivityLow));
		}
		Log.d(TAG, "refreshIntervalSensitivity DATA after refreshing UI getInterval " + this.onlyLocatorModel.getIntervalInt());
		Log.d(TAG, "refreshIntervalSensitivity DATA after before refreshing UI getLocatorGSensor " + this.onlyLocatorModel.getLocatorGSensor());
	
		// Quick location "0" or "1" hides the distance flag. Other values show it in the off style
		// here, even when security is on; updateSecurityStatusPictures switches it to the on
		// style.
		if (this.onlyLocatorModel.getQuickLocation().equals("0") || this.onlyLocatorModel.getQuickLocation().equals("1")) {
			this.singleLocatorMovingDistanceTV.setTextColor(mContext.getResources().getColor(R.color.SecurityOffModeTextColor));
			this.singleLocatorMovingDistanceTV.setVisibility(View.GONE);
			this.flagIV.setVisibility(View.GONE);
		}else {
			this.flagIV.setVisibility(View.VISIBLE);
			this.singleLocatorMovingDistanceTV.setVisibility(View.VISIBLE);
			this.singleLocatorMovingDistanceTV.setTextColor(mContext.getResources().getColor(R.color.SecurityOffModeTextColor));
			this.flagIV.setBackgroundResource(R.drawable.icon_distance_off);
		
			// Negative top padding and positive bottom padding move the sensitivity icon up by 10
			// pixels when the distance row is shown.
			this.sensitivityIV.setPadding(0, -10, 0, 10);
		}
		
		this.single_locator_info_right_info_layout.invalidate();
		
	}

	/**
	 * Switches the three screen states. 1 (waiting) shows the cancel row and a transparent overlay
	 * with the waiting text. 2 (paired) shows the pairing and get-location rows. Any other value
	 * shows the map and alarm rows. The last two give the overlay a half-transparent colour for
	 * later use by disableButtons.
	 */
	private void displayLayoutType(int type) {
		
		switch (type){
		case 1:
			this.alarmControlModeIV.setClickable(false);
			this.cancelButtonLayout.setVisibility(View.VISIBLE);
			this.pairingLayout.setVisibility(View.GONE);
			this.getLocationButtonLayout.setVisibility(View.GONE);
			this.alarmMapLayout.setVisibility(View.GONE);
			
			this.alarmMapTextLayout.setVisibility(View.GONE);
			this.alarmButtonLayout.setVisibility(View.GONE);

			this.progress_block_layout.setVisibility(View.VISIBLE);
			this.progress_block_layout.setBackgroundColor(Color.TRANSPARENT) ;
			this.progressBar.setVisibility(View.VISIBLE);
			this.progress_block_TV.setVisibility(View.VISIBLE);
			this.progress_block_TV.setText(mContext.getString(R.string.add_single_loading_waiting_status));
			break;
		case 2:
			
			this.alarmControlModeIV.setClickable(true);
			this.cancelButtonLayout.setVisibility(View.GONE);
			this.pairingLayout.setVisibility(View.VISIBLE);
			this.getLocationButtonLayout.setVisibility(View.VISIBLE);
			this.alarmMapLayout.setVisibility(View.GONE);
			
			this.alarmMapTextLayout.setVisibility(View.GONE);
			this.alarmButtonLayout.setVisibility(View.GONE);

			this.progress_block_layout.setVisibility(View.GONE);
			this.progress_block_layout.setBackgroundColor(mContext.getResources().getColor(R.color.FiftyPercent));
			break;
			default:
			
			this.alarmControlModeIV.setClickable(true);
			this.cancelButtonLayout.setVisibility(View.GONE);
			this.pairingLayout.setVisibility(View.GONE);
			this.getLocationButtonLayout.setVisibility(View.GONE);
			this.alarmMapLayout.setVisibility(View.VISIBLE);
			
			this.alarmMapTextLayout.setVisibility(View.VISIBLE);
			this.alarmButtonLayout.setVisibility(View.VISIBLE);

			this.progress_block_layout.setVisibility(View.GONE);
			this.progress_block_layout.setBackgroundColor(mContext.getResources().getColor(R.color.FiftyPercent));
			break;
		}
		
		
		
	}
	
	/**
	 * Needs onlyLocatorModel already loaded by refreshData. Reads the local phone, the matching
	 * Tracker row and the last SMS log, then draws the security pictures, battery, interval,
	 * sensitivity, map marker and photo. Any exception ends the drawing early through the outer
	 * catch, which only logs; the finally block still closes every cursor and the database.
	 */
	private void refreshLocatorInfo(){

		DBMgr myDb = new DBMgr(this.mContext);
		Cursor myCur = null;
		Cursor mySMSLogCursor = null;
		Cursor myTrackerCursor = null;
		Cursor myLocalCursor = null;
		try {
			
			int howManyLocators = myDb.selectLocatorCnt();
			
			// Only ConfirmFlag "1" turns on the checklist dialog. Any other value, including null,
			// turns it off.
			if ("1".equals(onlyLocatorModel.getConfirmFlag())) {
				confirmBeforeStartingSecurity = true;
			}else {
				confirmBeforeStartingSecurity = false;
			}

		
			myLocalCursor = myDb.select("T_LocalPerson");
			String myLocalPhone = "";
			
			// Uses the first T_LocalPerson row. With no rows, myLocalPhone stays empty when it
			// goes into the Tracker query.
			if (myLocalCursor != null && myLocalCursor.getCount() > 0) {
				myLocalCursor.moveToFirst();
				myLocalPhone = myLocalCursor.getString(myLocalCursor.getColumnIndex("C_LocalPerson_phone"));
			}
			
			// sqlEscapeString quotes the %phone% pattern, so the phone text cannot break the
			// statement; locatorId is a long, so only digits are added for it.
			myTrackerCursor = myDb.selectWhere("Tracker", "phone LIKE " + DatabaseUtils.sqlEscapeString("%" + myLocalPhone + "%") + " AND locator_id ='"+ locatorId+"' AND status ='1' ");
			
			finalOnlyTrackerModel = null;
			if (myTrackerCursor != null && myTrackerCursor.getCount() > 0) {
				myTrackerCursor.moveToFirst();
				finalOnlyTrackerModel = new TrackerModel(myTrackerCursor);
			}

			// No matching Tracker row: the locator is deleted and the screen finishes. finish()
			// does not return, so the rest of the method still runs; once the null tracker is
			// dereferenced, the outer catch logs the exception.
			if (finalOnlyTrackerModel ==null ){
				myDb.deleteLocator(locatorId);
				finish();
			}
			
			// The SMS log is queried before the id is checked, but its cursor is only read when
			// the last log id is above 0.
			mySMSLogCursor = myDb.selectWhere("SMSLogs", "_id = "+onlyLocatorModel.getLastSmslogId());
			
			if (onlyLocatorModel.getLastSmslogId()>0) {
				
				if (mySMSLogCursor != null && mySMSLogCursor.getCount() > 0) {
					
					mySMSLogCursor.moveToFirst();			
					onlySmsModel = new SMSLogsModel(mySMSLogCursor,mContext);			
					// Must come after both onlySmsModel and finalOnlyTrackerModel are set, because
					// updateSecurityStatusPictures reads both.
					updateSecurityStatusPictures();
					// With a single locator, a live alarm opens the alarm map instead. A live
					// alarm here means report type not "2", acceptAlarm not "0", alarm status "1"
					// and status 1 (on). The security status preference is set to "1" and the id
					// is passed as a String.
					if (howManyLocators ==1) {
						if (!onlySmsModel.getReport_type().equals("2") && !onlyLocatorModel.getAcceptAlarm().equals("0") && onlyLocatorModel.getAlarm_status().equals("1") && onlyLocatorModel.getStatusInt() == 1) {
							
							Intent alarmIntent = new Intent(mContext, EfficientDBAlarmMap.class);
							alarmIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							alarmIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    	Log.d(TAG, " sending sending alarm activity "+onlyLocatorModel.get_id());
							sharePref.edit().putString(mContext.getString(R.string.pref_locator_security_status), "1").commit();
							Bundle bundle = new Bundle();
							bundle.putString(mContext.getString(R.string.report_location_locator_id), String.valueOf(onlyLocatorModel.get_id()));
							alarmIntent.putExtras(bundle);
							mContext.startActivity(alarmIntent);
							
				    		Log.d(TAG, " sending sending alarm activity "+onlyLocatorModel.get_id());
				    		sharePref.edit().putString(mContext.getString(R.string.pref_locator_security_status), "1").commit();
				    		finish();
						} 
					}else {
						// With several locators, the same kind of live alarm (acceptAlarm "1")
						// closes this screen without opening the alarm map.
						if (onlyLocatorModel.getAcceptAlarm().equals("1") && onlyLocatorModel.getAlarm_status().equals("1") && 
								onlyLocatorModel.getStatusInt() == 1 && myDb.selectLocatorCnt() >1) {
							finish();
						}
					}
					singleLocatorRefreshTV.setText(String.format(this.getString(R.string.locator_add_location_refresh_time), onlySmsModel.getSmsTime()));
					// An SMS that was never parsed has no usable position. The overlays are
					// cleared and both the banner and the address line show the not-parsed text.
					if (onlySmsModel.getParsed() ==0) {
						this.map.getOverlays().clear();
						this.no_network_layout_text.setText(this.getString(R.string.common_display_sms_not_parsed));
						this.no_network_layout.setVisibility(View.VISIBLE);
						
						mapAddressTV.setText(String.format(this.getString(R.string.locator_add_location_refresh_address), this.getString(R.string.common_display_sms_not_parsed)));
					}else {
						this.no_network_layout.setVisibility(View.INVISIBLE);
						mapAddressTV.setText(String.format(this.getString(R.string.locator_add_location_refresh_address), onlySmsModel.getAddress()));
					}
					String tmpInterval = "";
					if (onlyLocatorModel.getIntervalInt() ==9) {
						tmpInterval = "1";
					}else if (onlyLocatorModel.getIntervalInt() == 0) {
						tmpInterval = "3";
					} else {
						tmpInterval = String.valueOf(onlyLocatorModel.getIntervalInt() * 5);
					}

					this.singleLocatorRefreshIntervalTV.setText(String.format(
							this.getString(R.string.locator_add_location_info_refreshTime), tmpInterval));
					if ("2".equals(onlyLocatorModel.getLocatorGSensor())) {
						this.sensitivityTV.setText(getString(R.string.locator_add_location_info_sensitivityHigh));
					} else if ("1".equals(onlyLocatorModel.getLocatorGSensor())) {
						this.sensitivityTV.setText(getString(R.string.locator_add_location_info_sensitivityMed));
					} else if ("0".equals(onlyLocatorModel.getLocatorGSensor())) {
						this.sensitivityTV.setText(getString(R.string.locator_add_location_info_sensitivityLow));
					}
					// -1 stands for an unknown battery level and selects the off icon. With
					// LocatorOOO "0" the power-off texts are shown, and the narrower
					// disableButtons() is called, which leaves the refresh button and the overlay
					// untouched.
					int oneBat = -1 ;
					if (this.onlyLocatorModel.getLocatorOOO().equals("0") ){
						// Control types 0, 1, 4 and 5 use the non-manager battery views, and every
						// other type uses the main battery views. This is the same split
						// updateSecurityStatusPictures uses to choose which panel is visible.
						if ( !"0".equals(finalOnlyTrackerModel.getC_Tracker_control_type()) 
								&& !"1".equals(finalOnlyTrackerModel.getC_Tracker_control_type()) 
								&& !"4".equals(finalOnlyTrackerModel.getC_Tracker_control_type())	
								&& !"5".equals(finalOnlyTrackerModel.getC_Tracker_control_type())	
								) {
							this.batteryTV.setVisibility(View.VISIBLE);
							this.batteryTV.setText(mContext.getString(R.string.common_data_locator_power_off_status));
							this.batteryIV.setBackgroundResource(R.drawable.icon_battery_off);
							this.alarmControlModeIV.setBackgroundResource(R.drawable.alarm_off_status);
						}else{
							this.nonManagerBatteryTV.setText(mContext.getString(R.string.common_data_locator_power_off_status));
							this.nonManagerBatteryIV.setBackgroundResource(R.drawable.icon_battery_off);
						}
												
						disableButtons();
					}else{
						Log.d(TAG, "one location battery" + onlySmsModel.getBattery());
				   	    if (onlySmsModel.getBattery() !=null){
							// A battery text that is not a number makes parseInt throw. The outer
							// catch then skips the map and photo updates for this pass.
							oneBat = Integer.parseInt(onlySmsModel.getBattery());
				   	    }
						if ( !"0".equals(finalOnlyTrackerModel.getC_Tracker_control_type()) 
								&& !"1".equals(finalOnlyTrackerModel.getC_Tracker_control_type()) 
								&& !"4".equals(finalOnlyTrackerModel.getC_Tracker_control_type())	
								&& !"5".equals(finalOnlyTrackerModel.getC_Tracker_control_type())	
								) {
							 // Battery icon thresholds: above 40 is full, 0 to 40 is low, and
							 // below 0 is off. For example "55" gives the full icon and "40" the
							 // low icon.
							 if (oneBat >40){
								 this.batteryIV.setBackgroundResource(R.drawable.icon_battery);
							 }else if (oneBat>=0){
								 this.batteryIV.setBackgroundResource(R.drawable.icon_battery_low);
							 }else{
								 this.batteryIV.setBackgroundResource(R.drawable.icon_battery_off);
							 }
							 // A null battery shows an empty text. Otherwise the formatted value
							 // gets " %" appended, so "55" becomes the formatted text followed by
							 // " %".
							 this.batteryTV.setText(onlySmsModel.getBattery() == null ? "" : String.format(this.getString(R.string.locator_add_location_info_batteryText),
										onlySmsModel.getBattery()) + " %");
						}else{
							 if (oneBat >40){
								 this.nonManagerBatteryIV.setBackgroundResource(R.drawable.icon_battery);
							 }else if (oneBat>=0){
								 this.nonManagerBatteryIV.setBackgroundResource(R.drawable.icon_battery_low);
							 }else{
								 this.nonManagerBatteryIV.setBackgroundResource(R.drawable.icon_battery_off);
							 }
							this.nonManagerBatteryTV.setText(onlySmsModel.getBattery() == null ? "" : String.format(this.getString(R.string.locator_add_location_info_batteryText),
									onlySmsModel.getBattery()) +" %");
						}
						
						// Buttons are re-enabled only when no refresh is pending and the status is
						// not switching (2 or 3). enableButtonsOnly leaves the overlay as it is,
						// so an overlay raised earlier stays up.
						if (!onlyLocatorModel.getRefreshRequest().equals("1") && onlyLocatorModel.getStatusInt() != 3
								&& onlyLocatorModel.getStatusInt() != 2) {
							enableButtonsOnly();
						}
						
					}
					
					
					// Latitude "na" or empty means no fix, and the map keeps what it showed
					// before. With security off (status 0) the marker has no alarm flags. Without
					// a live alarm or report type "2" it is flagged but not a real alarm. Every
					// other case marks it as a real alarm. Accuracy must parse as a float.
					if (!onlySmsModel.getLat().equals("na") && !onlySmsModel.getLat().equals("")) {
						
						if (onlyLocatorModel.getStatusInt() == 0){
							updateMapState(onlySmsModel.getLat(), onlySmsModel.getLng(),Float.parseFloat(onlySmsModel.getAccuracy())
									, false,false);							
						} else if ( !onlyLocatorModel.getAlarm_status().equals("1") && !onlySmsModel.getReport_type().equals("2")) {
							updateMapState(onlySmsModel.getLat(), onlySmsModel.getLng(),Float.parseFloat(onlySmsModel.getAccuracy())
									, true,false);
						} else {
							updateMapState(onlySmsModel.getLat(), onlySmsModel.getLng(),Float.parseFloat(onlySmsModel.getAccuracy())
									, true,true);
						}
					}
					
				}
				
			}else{
				Log.d(TAG, "one location autoAdd" + autoAdd);
				if (autoAdd) {
					Message m = new Message();
					m.what = LocatorSingleInfo.Load_Waiting_Refresh_Notifier;
					this.mLoadingHandler.sendMessage(m);					
				} 
			}		
			
			Log.d(TAG, "one location getPhotoPath" + onlyLocatorModel.getPhotoPath());
			
			// A missing or empty photo path, or an exception while loading the file, falls back to
			// the default picture.
			if (onlyLocatorModel.getPhotoPath() != null && !"".equals(onlyLocatorModel.getPhotoPath())){
				try{ 				 
					Drawable photoDrawable = Drawable.createFromPath(onlyLocatorModel.getPhotoPath());
					Log.d(TAG, "getEditLocatorView refreshing onlyLocatorModel " + photoDrawable);	
					this.imageView1.setBackgroundDrawable(photoDrawable);
				}catch(Exception e){   
				this.imageView1.setBackgroundResource(R.drawable.pic); 
				Log.d(TAG, "getEditLocatorView refreshing fail back to normal ");
				}
			}else {
				this.imageView1.setBackgroundResource(R.drawable.pic);
			}
			
				
		} catch(Exception e) {
			Log.e(TAG, "error on LocatorSingleInfo error" + e.toString());
		}finally {	
			 // Cursors that were never opened stay null and are skipped; myCur is never assigned
			 // in this method.
			 if (mySMSLogCursor!=null) mySMSLogCursor.close();
			 if (myTrackerCursor !=null)myTrackerCursor.close();
			 if (myCur!=null)myCur.close();
			 if (myLocalCursor!=null) myLocalCursor.close();
				Log.d(TAG, "refreshDataInfo");
			myDb.close();
		
		}
			
	}

	/**
	 * Sets locatorId, then loads and draws the locator and the network banner. It is called from
	 * onResume, onNewIntent, the handler and the receiver. When the CellIDNoData preference is
	 * set, a message dialog is shown first, and showDialog clears the preference, so the dialog
	 * appears once for each time the preference is set.
	 */
	private void refreshData(long locatorInfoId) {
		
		this.locatorId = locatorInfoId;
		Log.d(TAG, "refreshData starting " + locatorId);
		Log.d(TAG, "CellIDNoData : " + this.sharePref.getBoolean("CellIDNoData", false));
		if (this.sharePref.getBoolean("CellIDNoData", false) == true){
			this.showDialog();
		}
		DBMgr myDb = new DBMgr(this.mContext);
		Cursor myCur = null, mySMSLogCursor = null, myTrackerCursor = null,myLocalCursor = null;
		try {
			 
			// Effectively locatorId > 0. An id of 0, which getLong gives for a missing key, loads
			// nothing and leaves the screen as it is.
			if (locatorId!=-1 && locatorId>0){   
				myCur = myDb.selectWhere("Locator", "_id ='" + locatorId + "'");
				myDb.selectLocatorCnt();

				Log.d(TAG, "refreshData locatorId " + locatorId);
				if (myCur != null && myCur.getCount() > 0) {
					myCur.moveToFirst();
					this.onlyLocatorModel = new LocatorModel(myCur);
					if (onlyLocatorModel != null) {
						this.singleLocatorNameTV.setText(this.onlyLocatorModel.getName());
						this.singleLocatorPhoneTV.setText(this.onlyLocatorModel.getPhone());
						
						// Auth status 0 gets the waiting layout only, with no SMS data drawn.
						// Status 3 gets the paired layout plus refreshLocatorInfo. Any other
						// status gets the normal layout and shows the refresh overlay first when a
						// request is still pending.
						if (this.onlyLocatorModel.getAuth_statusInt() == 0) {
							this.displayLayoutType(this.layoutTypeWaiting);
							Log.d(TAG, "onlyLocatorModel.getRefreshRequest()= " + onlyLocatorModel.getRefreshRequest());
							if (onlyLocatorModel.getRefreshRequest().equals("1")){ 
								this.disableButton(this.cancelRefreshLocationBtn);
							}
						} else if (this.onlyLocatorModel.getAuth_statusInt() == 3) {
							this.displayLayoutType(this.layoutTypePaired);
							this.refreshLocatorInfo();
						} else {
							this.displayLayoutType(this.layoutTypeNormal);
							if (onlyLocatorModel.getRefreshRequest().equals("1")){ 
								this.disableButtons(this.getString(R.string.add_single_loading_refresh_location_status));
							}
							
							this.refreshLocatorInfo();
						}
					}

				} else {
					// The id has no Locator row any more. LocatorMain is started, but this
					// activity is not finished here.
					Intent oneI = new Intent(mContext, LocatorMain.class);				
					Bundle oneBund = new Bundle();											
					oneBund.putBoolean(mContext.getString(R.string.bypass_password_key), false);

					oneI.putExtras(oneBund);
					oneI.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					oneI.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mContext.startActivity(oneI);	
				}
				
				int howManyLocators = myDb.selectLocatorCnt();
				if (howManyLocators == 1) {
					this.title_top_back_button.setVisibility(View.GONE);
				}
				
				try{
					ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
					
					 // GPRS or EDGE shows the low-speed banner. A faster network hides the banner
					 // only when the last SMS was parsed, so the not-parsed banner set by
					 // refreshLocatorInfo stays. No active network shows the no-network banner.
					 if(activeNetInfo != null && activeNetInfo.isAvailable()){
						NetworkInfo info = connectivityManager.getActiveNetworkInfo();
						info.getType();
						int netSubtype = info.getSubtype();
						Log.d(TAG, "netSubtype "+netSubtype );
						if ( ((netSubtype == TelephonyManager.NETWORK_TYPE_GPRS)) || (netSubtype == TelephonyManager.NETWORK_TYPE_EDGE) ) {
							this.no_network_layout_text.setText(this.getString(R.string.common_display_low_speed_network));
							this.no_network_layout.setVisibility(View.VISIBLE);
					
						}else if (onlySmsModel !=null && onlySmsModel.getParsed()!=0){
							this.no_network_layout.setVisibility(View.INVISIBLE);
						}
					 }else {
						this.no_network_layout_text.setText(this.getString(R.string.common_data_no_network));
						this.no_network_layout.setVisibility(View.VISIBLE);
					}
				
				 }catch (Exception ee){						
					 Log.e(TAG, "error on LocatorSingleInfo showing conection error " + ee.toString());
				 }
				
			} 
		} catch(Exception e) {
			Log.e(TAG, "error on LocatorSingleInfo error" + e.toString());
		}finally {
			
			 if (mySMSLogCursor!=null) mySMSLogCursor.close();
			 if (myTrackerCursor !=null)myTrackerCursor.close();
			 if (myCur!=null)myCur.close();
			 if (myLocalCursor!=null) myLocalCursor.close();
			myDb.close();
		
		}
		
	}
	
	/**
	 * Replaces the map marker with a new SingleMapOverlay. Empty coordinates leave the map
	 * unchanged. displayDialog is always false here, and the overlay object is not kept. Any
	 * exception is logged, and the finally block still invalidates the map.
	 */
	private void updateMapState(String oneLat, String oneLng,
			float accuracy, boolean alarmFlag,boolean realAlarm) {
		try {
		boolean displayDialog = false;
		try{
			Log.d(TAG,"updateMapStat  "+oneLat +"..."+oneLng);
			if (oneLat.equals("") || oneLng.equals("")) {
				
			}else{
				Log.d(TAG,"updateMapStat  "+oneLat +"..."+oneLng);

				map.getOverlays().clear();
				map.invalidate();
				new SingleMapOverlay(mContext, map, oneLat, oneLng,accuracy, alarmFlag,displayDialog,realAlarm);
				// nudge zoom and scroll so the map redraws with the new overlay
				map.getController().setZoom(map.getZoomLevel()+1);
				map.invalidate();
 				map.getController().setZoom(map.getZoomLevel()-1);
 				map.getController().scrollBy(+1, +1); 		
 				map.getController().scrollBy(-1, -1);
 				map.postInvalidate();
 				map.invalidate();
				
			}
		}catch (Exception e){
			Log.e(TAG,"updateMapStat error "+e.toString());
		}
		}finally {
			map.invalidate();
		}
		
	}

	/**
	 * Draws the security state. Control types 0, 1, 4 and 5 get the compact non-manager panel;
	 * other types get the battery and alarm panel with the control button. It reads
	 * finalOnlyTrackerModel, onlySmsModel and onlyLocatorModel, so all three must be set first.
	 */
	private void updateSecurityStatusPictures() {
		
		Log.d(TAG, "updateSecurityStatusPictures starting " + this.locatorId);
		Log.d(TAG, "updateSecurityStatusPictures getAuth_status " + this.onlyLocatorModel.getAuth_status());
		Log.d(TAG, "updateSecurityStatusPictures nonManagerLayout " + this.nonManagerLayout);
		Log.d(TAG, "updateSecurityStatusPictures nonManagerLayout " + this.alarmLayout);
		Log.d(TAG, "updateSecurityStatusPictures batteryIV " + this.batteryIV);
		Log.d(TAG, "updateSecurityStatusPictures batteryTV " + this.batteryTV);
		Log.d(TAG, "updateSecurityStatusPictures (finalOnlyTrackerModel "+this.finalOnlyTrackerModel);
		Log.d(TAG, "updateSecurityStatusPictures (finalOnlyTrackerModel.getC_Tracker_control_type() "+this.finalOnlyTrackerModel.getC_Tracker_control_type());
				
		if ("4".equals(finalOnlyTrackerModel.getC_Tracker_control_type()) 
				|| "5".equals(finalOnlyTrackerModel.getC_Tracker_control_type())
				|| "0".equals(this.finalOnlyTrackerModel.getC_Tracker_control_type()) 
				|| "1".equals(this.finalOnlyTrackerModel.getC_Tracker_control_type())) {
			this.nonManagerLayout.setVisibility(View.VISIBLE);
			Log.d(TAG, "updateSecurityStatusPictures nonManagerLayout visible");
			this.batteryIV.setVisibility(View.GONE);
			Log.d(TAG, "updateSecurityStatusPictures batteryIV GONE" );
			this.batteryTV.setVisibility(View.GONE);
			Log.d(TAG, "updateSecurityStatusPictures batteryTV GONE" );
			this.alarmLayout.setVisibility(View.GONE);
			Log.d(TAG, "updateSecurityStatusPictures alarmLayout GONE");

			// In the compact panel, status 1 shows the alarm picture when alarm status is "1" or
			// the last report type is "1", and the security-on picture otherwise. Any other status
			// shows security off.
			if (onlyLocatorModel.getStatusInt() == 1) {
				if (onlyLocatorModel.getAlarm_status().equals("1")) {
					this.nonManagerSecurity.setBackgroundResource(R.drawable.mode_other_alarm);
					this.nonManagerSecurityModeTV.setText(R.string.common_data_alarm_on_text);
					this.nonManagerSecurityModeTV.setTextColor(mContext.getResources().getColor(R.color.GSMBorderAlarmColor));
				}else if (onlySmsModel.getReport_type().equals("1")) {
					this.nonManagerSecurity.setBackgroundResource(R.drawable.mode_other_alarm);
					this.nonManagerSecurityModeTV.setText(R.string.common_data_alarm_on_text);
					this.nonManagerSecurityModeTV.setTextColor(mContext.getResources().getColor(R.color.GSMBorderAlarmColor));
				}else {
					this.nonManagerSecurity.setBackgroundResource(R.drawable.mode_other_on_list);
					this.nonManagerSecurityModeTV.setText(R.string.common_data_security_on);
					this.nonManagerSecurityModeTV.setTextColor(mContext.getResources().getColor(R.color.SecurityOnModeTextColor));
				}
			} else {
				this.nonManagerSecurity.setBackgroundResource(R.drawable.mode_other_off_1);
				this.nonManagerSecurityModeTV.setText(R.string.common_data_security_off);				
				this.nonManagerSecurityModeTV.setTextColor(mContext.getResources().getColor(R.color.SecurityOffModeTextColor));
			}
		}else {
			this.nonManagerLayout.setVisibility(View.GONE);
			this.batteryIV.setVisibility(View.VISIBLE);
			this.batteryTV.setVisibility(View.VISIBLE);
			this.alarmLayout.setVisibility(View.VISIBLE);

			// 3: switching off to on, 2: switching on to off
			if (onlyLocatorModel.getStatusInt() == 3 || onlyLocatorModel.getStatusInt() == 2) {
				if (onlyLocatorModel.getStatusInt() == 3) {
					this.alarmControlModeIV.setBackgroundResource(R.anim.alarm_others_on);
					this.disableButtons(this.mContext.getString(R.string.common_data_turn_on_security));
				}else if (onlyLocatorModel.getStatusInt() == 2) {
					this.alarmControlModeIV.setBackgroundResource(R.anim.alarm_others_off);
					this.disableButtons(this.mContext.getString(R.string.common_data_turn_off_security));
				}
				// The backgrounds set just above are animation resources, so the cast gives an
				// AnimationDrawable that can be started. A plain drawable here would make the cast
				// throw.
				this.switchingAnimation = (AnimationDrawable)alarmControlModeIV.getBackground();
				this.switchingAnimation.start();
			}else if (onlyLocatorModel.getStatusInt() == 1) {
				// The animation background is replaced at once by the static on drawable two lines
				// later, so the button ends up showing alarm_on_status.
				this.alarmControlModeIV.setBackgroundResource(R.anim.alarm_others_on);
				this.alarmIV.setBackgroundResource(R.drawable.icon_alarm_on);
				this.sensitivityIV.setBackgroundResource(R.drawable.icon_sensor_on);
				
				this.alarmControlModeIV.setBackgroundResource(R.drawable.alarm_on_status);
				this.singleLocatorRefreshIntervalTV.setTextColor(mContext.getResources().getColor(R.color.SecurityOnModeTextColor));
				this.sensitivityTV.setTextColor(mContext.getResources().getColor(R.color.SecurityOnModeTextColor));

				// A pending refresh keeps the overlay up. Otherwise the controls are enabled;
				// inside this status-1 branch the else-if test is always true.
				if (onlyLocatorModel.getRefreshRequest().equals("1")){ 
					this.disableButtons(this.getString(R.string.add_single_loading_refresh_location_status));
				}else if (onlyLocatorModel.getStatusInt() == 1 ||this.onlyLocatorModel.getStatusInt() == 0){ 
					this.enableButtons();
				}
				
				// With security on, quick location "2" or "3" shows the distance row in the on
				// style. The off branch below tests "0" or "1" instead, so a value outside 0 to 3
				// shows the row when off but hides it when on.
				if (onlyLocatorModel.getQuickLocation().equals("2") || onlyLocatorModel.getQuickLocation().equals("3")) {
					this.flagIV.setVisibility(View.VISIBLE);
					this.singleLocatorMovingDistanceTV.setVisibility(View.VISIBLE);
					this.flagIV.setBackgroundResource(R.drawable.icon_distance_on);
					this.singleLocatorMovingDistanceTV.setText(getString(R.string.common_single_moving_distance_detection));
					this.singleLocatorMovingDistanceTV.setTextColor(mContext.getResources().getColor(R.color.SecurityOnModeTextColor));
				}else {
					this.flagIV.setVisibility(View.GONE);
					this.singleLocatorMovingDistanceTV.setVisibility(View.GONE);
				}
			}else if (onlyLocatorModel.getStatusInt() == 0) {
				this.alarmIV.setBackgroundResource(R.drawable.icon_alarm_off);
				this.sensitivityIV.setBackgroundResource(R.drawable.icon_sensor_off);

				this.alarmControlModeIV.setBackgroundResource(R.anim.alarm_others_off);
				// The second call replaces the animation set just before, so the button shows the
				// static off drawable.
				this.alarmControlModeIV.setBackgroundResource(R.drawable.alarm_off_status);

				
				this.singleLocatorRefreshIntervalTV.setTextColor(mContext.getResources().getColor(R.color.SecurityOffModeTextColor));
				this.sensitivityTV.setTextColor(mContext.getResources().getColor(R.color.SecurityOffModeTextColor));
				
				if (onlyLocatorModel.getRefreshRequest().equals("1")){ 
					this.disableButtons(this.getString(R.string.add_single_loading_refresh_location_status));
				}else if (onlyLocatorModel.getStatusInt() == 1 ||this.onlyLocatorModel.getStatusInt() == 0){ 
					this.enableButtons();
				}
				
				if (onlyLocatorModel.getQuickLocation().equals("0") || onlyLocatorModel.getQuickLocation().equals("1")) {
					this.singleLocatorMovingDistanceTV.setVisibility(View.GONE);
					this.flagIV.setVisibility(View.GONE);
				}else {
					this.singleLocatorMovingDistanceTV.setVisibility(View.VISIBLE);
					this.flagIV.setVisibility(View.VISIBLE);
					this.singleLocatorMovingDistanceTV.setTextColor(mContext.getResources().getColor(R.color.SecurityOffModeTextColor));
					this.flagIV.setBackgroundResource(R.drawable.icon_distance_off);

				}
			}
		}
		
	}

	/**
	 * Handles a new intent for this running activity. A "shakeOff" value of "true" clears the
	 * alarm and the pending refresh, ends the security log and redraws. An adding flag, or a
	 * locator with auth status 0, resets the screen to waiting. Anything else redraws. A missing
	 * locator, or no extras at all, goes to LocatorMain and finishes. getLong gives 0 for a
	 * missing id key. onResume runs afterwards and calls refreshData again with the id set here.
	 */
	@Override
	public void onNewIntent(Intent oneIntent){
		super.onNewIntent(oneIntent);	
		Log.d(TAG, "onNewIntent Starting " );
		DBMgr tmpDB = new DBMgr(this.mContext);
		Bundle extras = oneIntent.getExtras();
		
		Log.d(TAG, "onNewIntent Starting extras " +extras);
		try {
			if (extras != null) {	
				String addingLocator = extras.getString(mContext.getString(R.string.adding_criteria));
				this.locatorId = extras.getLong(mContext.getString(R.string.add_single_locator_id));
				
				Log.d(TAG, "onNewIntent Starting " +locatorId);
				LocatorModel tmpLM = tmpDB.getLocatorModel(locatorId);
				Log.d(TAG, "onNewIntent tmpLM " +tmpLM);
				
				String shakeOff = extras.getString("shakeOff");
				
				if (tmpLM !=null){
					// The stored alarm and refresh flags are cleared before refreshData, so the
					// redraw no longer sees a live alarm or a pending refresh.
					if (shakeOff !=null && "true".equals(shakeOff)) {						
						tmpLM.setAlarm_status("0");	
						tmpLM.setAcceptAlarm("1");
						tmpLM.setRefreshRequest("0");
						tmpLM.setAcceptAlarm("1");
						tmpDB.updateLocator(tmpLM);
						tmpDB.updateSecurityEndTime(tmpLM.get_id());
			            Log.d(TAG, "onNewIntent shakeOff "  + shakeOff);
						
						this.refreshData(this.locatorId);
						
					}else if ((addingLocator != null && addingLocator.equals("true")) || tmpLM.getAuth_statusInt()== 0){
						this.locatorId = extras.getLong(mContext.getString(R.string.add_single_locator_id));
						
						Log.d(TAG, " on onNewIntent mContext.extras addingLocator "+this.locatorId);
							 
						tmpLM = tmpDB.getLocatorModel(this.locatorId);
						
						this.singleLocatorNameTV.setText(tmpLM.getName());
						this.singleLocatorPhoneTV.setText(tmpLM.getPhone());			
						
						
						// Clears the readings left from an earlier locator, so the waiting screen
						// shows no battery, interval or sensitivity values and every icon in the
						// off style.
						this.cancelButtonLayout.setVisibility(View.VISIBLE);
						this.getLocationButtonLayout.setVisibility(View.GONE);
						this.alarmButtonLayout.setVisibility(View.GONE);
						
						this.singleLocatorRefreshTV.setText("");
						this.batteryIV.setVisibility(View.GONE);
						this.batteryTV.setText("");
						this.sensitivityTV.setText("");
						this.singleLocatorRefreshIntervalTV.setText("");
						this.flagIV.setVisibility(View.VISIBLE);
						this.singleLocatorMovingDistanceTV.setVisibility(View.VISIBLE);
						this.singleLocatorMovingDistanceTV.setTextColor(mContext.getResources().getColor(R.color.SecurityOffModeTextColor));
						this.flagIV.setBackgroundResource(R.drawable.icon_distance_off);
						this.alarmIV.setBackgroundResource(R.drawable.icon_alarm_off);
						this.sensitivityIV.setBackgroundResource(R.drawable.icon_sensor_off);
						this.alarmControlModeIV.setBackgroundResource(R.drawable.alarm_off_status);
													
						Message m = new Message();
						m.what = LocatorSingleInfo.Load_Waiting_Notifier;
						this.mLoadingHandler.sendMessage(m);

						this.autoAdd = false;
					}else {
						refreshData(this.locatorId);
					}
				}else {
					Intent oneI = new Intent(mContext, LocatorMain.class);				
					Bundle oneBund = new Bundle();											
					oneBund.putBoolean(mContext.getString(R.string.bypass_password_key), false);
					oneI.putExtras(oneBund);
					oneI.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					oneI.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mContext.startActivity(oneI);
					this.finish();
				}
			}else{
				Intent oneI = new Intent(mContext, LocatorMain.class);				
				Bundle oneBund = new Bundle();											
				oneBund.putBoolean(mContext.getString(R.string.bypass_password_key), false);
				oneI.putExtras(oneBund);
				oneI.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				oneI.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mContext.startActivity(oneI);
				this.finish();
			}
		} catch(Exception e) {
			Log.e(TAG, "error in onNewIntent " + e.toString());
		}finally {
			tmpDB.close();
		}
	} 
	
	@Override
	protected void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
	}
	
	/**
	 * Runs on every return to the screen. Zero locators finishes. Otherwise the back button is set
	 * from the count, the receiver is registered if needed, and the data is reloaded. On the first
	 * run (id still negative) the id comes from the launching intent; a missing key gives 0, and
	 * refreshData ignores 0. Failures are only logged.
	 */
	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		
		try {
		DBMgr myDb = new DBMgr(this.mContext);
		try {
					
			int  howManyLocators = myDb.selectLocatorCnt();
		
			Log.d(TAG, "howManyLocators" + howManyLocators);
			
			if (howManyLocators <1){
				Log.d(TAG, "finish");
				finish();
			}else{
				if (howManyLocators == 1) {
					this.title_top_back_button.setVisibility(View.GONE);
				}else {
					this.title_top_back_button.setVisibility(View.VISIBLE);
				}
				
				if (lsr == null) {
					registerReceiver();
				}
				Bundle extras = getIntent().getExtras();
				
				Log.d(TAG, "locatorId " + locatorId);
				
				// 1st run
				if (locatorId<0){
					if (extras != null) {	
						
						this.locatorId = extras.getLong(mContext.getString(R.string.add_single_locator_id));
						
						this.refreshData(this.locatorId);
	
					} 
				}else {
					// currently running
					this.refreshData(this.locatorId);
				}
			}
		} catch(Exception e) {
			Log.e(TAG, "onback " + e.toString());
		}finally {
			myDb.close();
		}
		
		}catch(Exception e) {
			Log.e(TAG, "onResume error " + e.toString());
		}
	}  
 
	/**
	 * One receiver for all six actions. The permission argument means the system delivers a
	 * broadcast only from senders that hold that permission.
	 */
	private void registerReceiver() {
		Log.d(TAG, "registerReceiver");
		IntentFilter suf = new IntentFilter(LOCATOR_STATUS_EVENT);
		suf.addAction(LOCATOR_SECURITY_EVENT);
		suf.addAction(LOCATOR_REMOVAL_EVENT);
		suf.addAction(NETWORK_ON_EVENT);
		suf.addAction(LOCATOR_ADD_EVENT);
		suf.addAction(LOCATOR_CANCEL_ADD_EVENT);
		lsr = new LocatorStatusReceiver();
		// Only this app, which holds the signature permission, can send these events.
		registerReceiver(lsr, suf, getPackageName() + ".permission.LOCATOR_EVENT", null);
	}
	
	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
	}
	
	/**
	 * The loading dialog is static, so it is dismissed only when this activity owns it; otherwise
	 * a newer instance's dialog would be closed. Unregister errors are ignored, and lsr is not
	 * reset to null.
	 */
	@Override 
	protected void onDestroy() {
		super.onDestroy();
		
		Log.d(TAG, "onDestroy");
		if (mLoadingDialog != null && mLoadingDialog.getOwnerActivity() == this) {
			mLoadingDialog.dismiss();
			mLoadingDialog = null;
		}
		
		if (this.lsr != null) {
			try {
				unregisterReceiver(this.lsr);
			} catch(Exception e) {
				
			}
		}
	}
	
	/**
	 * Created from onCreate on the main thread, so every message is handled there, one at a time,
	 * in the order posted. Each case closes the static loading dialog before it changes the
	 * screen, except the adding-timeout case. Exceptions inside a case are logged and do not stop
	 * later messages.
	 */
	public void initializeHandler() {
		try{
	   	 this.mLoadingHandler = new Handler() {
	   		public void handleMessage(android.os.Message msg) {
	   			Log.d(TAG,"msg.what = "+msg.what);
	   			try {
		   			switch (msg.what) {
		   				case Load_Waiting_Notifier: {			   					
		   					Log.d(TAG,"got Load_Waiting_Notifier");
		   					LocatorSingleInfo.closeLoadingDialog();
		   					showMsg = mContext.getString(R.string.add_single_loading_waiting_status);
		   					disableButtons(mContext.getString(R.string.add_single_loading_waiting_status));
		   					break;
		   				}   				
		   				
		   				case Load_Success_Notifier: {
		   					Log.d(TAG,"got Load_Success_Notifier");
		   					// getData() creates an empty Bundle when none was set, so this check
		   					// passes. A missing id key yields 0, which refreshData ignores, though
		   					// locatorId is still set to 0.
		   					if (msg.getData() != null) {
		   						locatorId = msg.getData().getLong(mContext.getString(R.string.add_single_locator_id));
		   						enableButtons();
		   						refreshData(locatorId);
		   					}
		   					LocatorSingleInfo.closeLoadingDialog();
		   					break;
		   				}
		   				
		   				case Load_Error_Notifier: {
		   					Log.d(TAG,"got Load_Error_Notifier");
		   					LocatorSingleInfo.closeLoadingDialog();
		   					break;
		   				} 
		   				case Stop_Process_Notifier: {
		   					LocatorSingleInfo.closeLoadingDialog();
		   					// Interrupts the thread that handles this message, which is the main
		   					// thread the handler was created on.
		   					Thread.currentThread().interrupt();
		   					
		   					break;
		   				}
		   				case  Load_Waiting_Refresh_Notifier: {
		   					Log.d(TAG,"got Load_Waiting_Refresh_Notifier");
		   					LocatorSingleInfo.closeLoadingDialog();
		   					showMsg = mContext.getString(R.string.add_single_loading_refresh_location_status);
		   					disableButtons(mContext.getString(R.string.add_single_loading_refresh_location_status));
		   					break;
		   				}
		   				case Load_Waiting_Startup_Notifier: {
		   					LocatorSingleInfo.closeLoadingDialog();
		   					showMsg = mContext.getString(R.string.single_loading_startup_title);
		   					LocatorSingleInfo.showLoadingDialog(showMsg);		   					
		   					
		   					// refreshData runs on this worker thread while the dialog is up;
		   					// Stop_Process_Notifier is posted back afterwards to close the dialog.
		   					// Exceptions are ignored, and the dialog then stays open.
		   					Thread thrd = new Thread() {		   						
		   						public void run() {
		   							try {
		   								    							   								
		   								refreshData(locatorId);
		   								
		   								Message m = new Message();
		   								m.what = LocatorSingleInfo.Stop_Process_Notifier;		   						
		   								mLoadingHandler.sendMessage(m);
		   										   							
		   							} catch(Exception e) {
		   								
		   							}
		   						}
		   					};
		   					thrd.start();
		   					break;
   					}
		   				case Load_Waiting_Get_Location: {
		   					Log.d(TAG,"got Load_Waiting_Get_Location");
		   					LocatorSingleInfo.closeLoadingDialog();
		   					showMsg = mContext.getString(R.string.locator_get_location);
		   					disableButtons(mContext.getString(R.string.locator_get_location));
		   					break;
		   				}
		   				// Posted by the receiver on LOCATOR_ADD_EVENT. It gives the user back the
		   				// resend button that resendAddingLocator disabled.
		   				case Load_Waiting_Adding_Timeout: {
		   					Log.d(TAG,"got Load_Waiting_Adding_Timeout");
		   					enableButton(cancelRefreshLocationBtn);
		   					break;
		   				}
		   				default:
		   					break;
		   			}
	   			} catch(Exception e) {
	   				Log.e(TAG, "handler error " + e.toString());
	   			}
	   		}
	   	};
		}catch (Exception e){
			Log.e(TAG, "initializeHandler error " + e.toString());
		}
	   }
	/**
	 * Used when the locator is powered off. It blocks the control button, the get-location button
	 * and the compass, but leaves the refresh button, the map and the overlay as they are.
	 */
	private void disableButtons() {
		this.alarmControlModeIV.setClickable(false);
		disableButton(getLocationBtn);
		myGlobalCompassIB.setEnabled(false);
		myGlobalCompassIB.setClickable(false);

	}
	
	/**
	 * Re-enables the controls without touching the overlay or the cancel row, so whatever overlay
	 * refreshLocatorInfo found stays as it is.
	 */
	private void enableButtonsOnly() { 
		this.alarmControlModeIV.setClickable(true);
		enableButton(this.refreshBtn) ; 
		enableButton(getLocationBtn);
		myGlobalCompassIB.setEnabled(true);
		myGlobalCompassIB.setClickable(true);
		this.mapDummyImage.setEnabled(true);
		this.mapDummyImage.setClickable(true);
		this.map.setFocusable(true);
		this.map.setEnabled(true);

 	}
	
	/**
	 * Raises the overlay with myText and blocks every action: the control button, the refresh and
	 * get-location buttons, the map, the overlay view and the compass. enableButtons is the full
	 * reverse.
	 */
	private void disableButtons(String myText) {
		this.progress_block_layout.setVisibility(View.VISIBLE);
		this.progressBar.setVisibility(View.VISIBLE);
		this.progress_block_TV.setVisibility(View.VISIBLE);
		this.progress_block_TV.setText(myText);
		this.alarmControlModeIV.setEnabled(false);
		this.alarmControlModeIV.setClickable(false);
		
		disableButton(this.refreshBtn) ;
		disableButton(this.getLocationBtn);
		this.mapDummyImage.setEnabled(false);
		this.mapDummyImage.setClickable(false);
		this.map.setFocusable(false);
		this.map.setEnabled(false);

		
		this.myGlobalCompassIB.setEnabled(false);
		this.myGlobalCompassIB.setClickable(false);

	}
	
	/**
	 * Hides the cancel row and the overlay and enables every control disableButtons(String)
	 * blocks; it also makes the map visible.
	 */
	private void enableButtons() { 
		
		this.cancelButtonLayout.setVisibility(View.GONE);
		this.progress_block_layout.setVisibility(View.GONE);
		this.progressBar.setVisibility(View.GONE);
		this.progress_block_TV.setVisibility(View.GONE);
		
		this.alarmControlModeIV.setEnabled(true);
		this.alarmControlModeIV.setClickable(true);
		
		enableButton(this.refreshBtn) ; 
		enableButton(this.getLocationBtn);
		this.mapDummyImage.setEnabled(true);
		this.mapDummyImage.setClickable(true);
		this.map.setFocusable(true);
		this.map.setEnabled(true);
		this.map.setVisibility(View.VISIBLE);
		
		this.myGlobalCompassIB.setEnabled(true);
		this.myGlobalCompassIB.setClickable(true);
	}
	 
	/**
	 * Enabled state, clickability, background and text colour are set together, so the button's
	 * look always matches whether it responds.
	 */
	private void enableButton(Button btn) {
		btn.setEnabled(true);
		btn.setClickable(true);
		btn.setBackgroundResource(R.drawable.btn_default);
		btn.setTextColor(mContext.getResources().getColor(R.color.White));
	}
	
	private void disableButton(Button btn) {
		btn.setEnabled(false);
		btn.setClickable(false);	
		btn.setBackgroundResource(R.drawable.btn_disable);
		btn.setTextColor(mContext.getResources().getColor(R.color.LightGrayTextColorLoseFocus));
	}
	
	/**
	 * Static so the handler can call it from any case; it does nothing when no dialog exists or it
	 * is already hidden.
	 */
	public static void closeLoadingDialog() {
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
			mLoadingDialog.cancel();
		}
	}
	
	/**
	 * Does nothing before initializeLoadingDialog has run, because the static field is still null
	 * then.
	 */
	public static void showLoadingDialog(String message) {
		if (mLoadingDialog == null) return;
		mLoadingDialog.setMessage(message);
			mLoadingDialog.show();
	}
	
	/**
	 * Recording this activity as owner lets onDestroy tell its own dialog from one created by a
	 * later instance. A cancel by the back key simply dismisses it.
	 */
	public void initializeLoadingDialog() {
        mLoadingDialog = new ProgressDialog(this);
        mLoadingDialog.setOwnerActivity(this);
        mLoadingDialog.setIndeterminate(true);
        mLoadingDialog.setCancelable(true);  
        mLoadingDialog.setOnCancelListener(new Dialog.OnCancelListener() {  
            @Override 
            public void onCancel(DialogInterface dialog) {
            	dialog.dismiss();
            }
        });
    } 
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	

	/**
	 * Shared listeners for dialogs that need no action besides closing.
	 */
	DialogInterface.OnClickListener allClickCancelListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
 
			dialog.dismiss();
		}
	};

	DialogInterface.OnCancelListener allCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
 
			dialog.dismiss();
		}
	};
 
 	
 
	
	/**
	 * Deletes every record of the given locator, then leaves for the list or the main screen
	 * depending on how many locators remain. The count is read in the finally block, so the screen
	 * changes even when the delete failed. The list screen receives the field locatorId, not
	 * oneLocatorId. This activity is not finished here.
	 */
	private void cancelAddingLocator(long oneLocatorId){
	  	DBMgr myDB = new DBMgr(mContext);
		try {
			   myDB.deleteAllLocatorData(oneLocatorId);										 
		} catch (Exception e) {							
			Log.e(TAG, "cancel locator id " +oneLocatorId +"..." + e.toString());				
		} finally {	
			int howManyLocators = myDB.selectLocatorCnt();
			myDB.close();				
								
			if (howManyLocators>0){
				Log.d(TAG, " confirmDeleteLocator howManyLocators "+howManyLocators);
				Intent locatorMultiple = new Intent(mContext, LocatorMultipleInfo.class);
				locatorMultiple.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								
				Bundle oneBund = new Bundle();				
				oneBund.putBoolean(mContext.getString(R.string.bypass_password_key), false);
				oneBund.putLong(mContext.getString(R.string.add_single_locator_id), locatorId);	
				locatorMultiple.putExtras(oneBund);
				mContext.startActivity(locatorMultiple);
			}else{
				Log.d(TAG, " confirmDeleteLocator howManyLocators "+howManyLocators);
				Intent oneI = new Intent(mContext, LocatorMain.class);				
				Bundle oneBund = new Bundle();											
				oneBund.putBoolean(mContext.getString(R.string.bypass_password_key), false);			
				oneBund.putLong(mContext.getString(R.string.add_single_locator_id), -1);
				oneI.putExtras(oneBund);
				oneI.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mContext.startActivity(oneI);
			}	
		}
		
	}
	
	/**
	 * Routes clicks by view id. The compass opens the big map with the user's own location too,
	 * and the overlay view (id 9999) opens it without that. The two location buttons ask for
	 * confirmation first, unless the user turned that off. The other ids open the history,
	 * settings or list screens, toggle security, or cancel or resend the add.
	 */
	@Override
	public void onClick(View view) { 
		
		Log.d(TAG, "LocatorSingleInfo click " + view.getId() + "..." + R.id.singleLocatorRefreshIV);
		Log.d(TAG, "LocatorSingleInfo click " + view.getId() + "..." + R.id.single_locator_info_compass_view_btn);
		Log.d(TAG, "LocatorSingleInfo click " + view.getId() + "..." + R.id.title_top_back_button);
		
		if (view.getId() == R.id.myGlobalCompassIB) {
			Intent intent = new Intent(mContext, SingleBigMap.class);
			Bundle myBund = new Bundle();
			myBund.putString("singleOnly", "true");
			myBund.putBoolean("displayMyLocation", true);
			myBund.putLong("oneLocatorId", locatorId);
			intent.putExtras(myBund);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY); 
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			
			startActivity(intent); 
		}else if (view.getId() == R.id.cancelAddingLocatorBTN) {
			
			cancelAddingLocator(this.locatorId);
			
		}else if (view.getId() == R.id.cancelRefreshLocationBtn) {
			this.resendAddingLocator();
		}else if (view.getId() == R.id.title_top_back_button) {
			Intent locatorMultiple = new Intent();
			locatorMultiple.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			locatorMultiple.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			locatorMultiple.setClass(this, LocatorMultipleInfo.class);
			Bundle oneBund = new Bundle();				
			oneBund.putBoolean(mContext.getString(R.string.bypass_password_key), false);
			oneBund.putLong(mContext.getString(R.string.add_single_locator_id), locatorId);	
		    locatorMultiple.putExtras(oneBund);								
			startActivity(locatorMultiple);
			finish();
		}else if (view.getId() == R.id.alarmHistoryBtn) {
			
			Intent locatorAdd = new Intent();
			locatorAdd.setClass(this, LocatorHistory.class);
			locatorAdd.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			locatorAdd.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			Bundle myBund = new Bundle();
			myBund.putLong(mContext.getString(R.string.add_single_locator_id), locatorId);
			locatorAdd.putExtras(myBund);
			startActivity(locatorAdd);
			
		}else if (view.getId() == R.id.alarmRefreshLocationBtn) {
			
			// Only the positive button stores the "don't ask again" state. A dismissed dialog
			// sends nothing and changes no preference. Type 3 is a refresh and type 2 a
			// get-location request.
			Boolean bConfirm = sharePref.getBoolean(getString(R.string.pref_locator_dialogconfirm), false);
			if(!bConfirm){
				final MessageDialog mDialog = new MessageDialog(mContext);
				mDialog.positiveButton = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {										
						sharePref.edit().putBoolean(getString(R.string.pref_locator_dialogconfirm), mDialog.getDialogConfirm.isChecked()).commit();
						updatingLocation(3);											
					}
				};
				mDialog.buildConfirmDialog();
				mDialog.show();	
			}else{
				updatingLocation(3);	
			}
		}else if (view.getId() == R.id.getLocationBTN) {
			
			Boolean bConfirm = sharePref.getBoolean(getString(R.string.pref_locator_dialogconfirm), false);
			if(!bConfirm){
				final MessageDialog mDialog = new MessageDialog(mContext);
				mDialog.positiveButton = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {										
						sharePref.edit().putBoolean(getString(R.string.pref_locator_dialogconfirm), mDialog.getDialogConfirm.isChecked()).commit();
						updatingLocation(2);											
					}
				};
				mDialog.buildConfirmDialog();
				mDialog.show();	
			}else{
				updatingLocation(2);	
			}
		}else if (view.getId() == 9999) {
			Intent intent = new Intent(mContext, SingleBigMap.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY); 
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			
			Bundle myBund = new Bundle();
			myBund.putString("singleOnly", "true");
			myBund.putLong("oneLocatorId", locatorId);
			intent.putExtras(myBund);
			startActivity(intent);
		}else 	if (view.getId() == R.id.title_top_setting_button) {
			Intent locatorDetails = new Intent();
			locatorDetails.setClass(this, LocatorSetting.class);
			locatorDetails.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			locatorDetails.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			Bundle myBund = new Bundle();
			myBund.putLong(mContext.getString(R.string.add_single_locator_id), locatorId);
			locatorDetails.putExtras(myBund);
			
			startActivity(locatorDetails);
		}else if (view.getId() == R.id.alarmControlModeIV) {
			this.changingSecurityMode();

		}
	}
	/**
	 * Builds a type-0 command from the locator's stored settings, lets
	 * LocatorUtils.getCommandDetails complete it, and sends it. refreshRequest is saved as "1"
	 * before sending, so a redraw during the wait keeps the overlay up. Type 3 shows the refresh
	 * text; any other type shows the get-location text.
	 */
	private void updatingLocation(int updatingLocationType){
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
		
		Log.d(TAG, "onlyLocatorModel.getLocatorGSensor() " + this.onlyLocatorModel.getLocatorGSensor());
		Log.d(TAG, "onlyLocatorModel.getInterval() " + this.onlyLocatorModel.getInterval());
		LocatorUtils lu = new LocatorUtils(mContext);
		oneCM = lu.getCommandDetails(oneCM);
			
		DBMgr localDB = new DBMgr(this.mContext);
		try {
			onlyLocatorModel.setRefreshRequest("1");
			localDB.updateLocator(onlyLocatorModel);
		} catch(Exception e) {
			Log.e(TAG, " update Locator refreshing request error " + e.toString());
		} finally {
			localDB.close();
		}
		scu.sendOneCommand(oneCM);
		
		Message m = new Message();
		if (updatingLocationType == 3){
			m.what = LocatorSingleInfo.Load_Waiting_Refresh_Notifier;			
		}else{
			m.what = LocatorSingleInfo.Load_Waiting_Get_Location;
		}
		this.mLoadingHandler.sendMessage(m);
		

		
	}
	/**
	 * Resends the add command using fixed settings and the adding flag, addressed only by receiver
	 * number; no phone number is set. The resend button stays disabled until LOCATOR_ADD_EVENT
	 * leads to Load_Waiting_Adding_Timeout.
	 */
	private void resendAddingLocator(){
		SendCommandUtils scu = new SendCommandUtils(mContext);
		CommandModel oneCM = new CommandModel();
		
		
		oneCM.setType(0);
		oneCM.setReceiverNumber(onlyLocatorModel.getPhone());
		oneCM.setShakeFlag("1");
		oneCM.setgSensor("1");
		oneCM.setQuickLocation("3");
		oneCM.setTrackInterval("0");
		oneCM.setAlarmDelayTime("1");
		oneCM.setAdminPhone("-1");
		oneCM.setAddingLocator(true);
		oneCM.setLocatorId(onlyLocatorModel.get_id());
			
		DBMgr localDB = new DBMgr(this.mContext);
		try {
			onlyLocatorModel.setRefreshRequest("1");
			localDB.updateLocator(onlyLocatorModel);
		} catch(Exception e) {
			Log.e(TAG, " update Locator refreshing request error " + e.toString());
		} finally {
			localDB.close();
		}
		scu.sendOneCommand(oneCM);
		
		Log.d(TAG, "resendAddingLocator " );
		
		this.disableButton(this.cancelRefreshLocationBtn);

		Message m = new Message();
		m.what = LocatorSingleInfo.Load_Waiting_Notifier;
		this.mLoadingHandler.sendMessage(m);
		
	}
	
	/**
	 * preConfiguredLocatorModel keeps the same object as onlyLocatorModel, not a copy.
	 * confirmTurningOnSecurity then replaces onlyLocatorModel with a fresh database read, so the
	 * kept object still holds the values from before the dialog. The cancel paths write those
	 * values back.
	 */
	private void displayConfirmSecurityDialog(){
		 
        preConfiguredLocatorModel = this.onlyLocatorModel;
        
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		SecurityCheckView scv = new SecurityCheckView(mContext, locatorId);
		myDialogConfirm = (CheckBox) scv.findViewById(R.id.security_check_list_details_confirmCheck);
		builder.setView(scv);
		builder.setTitle(mContext.getString(R.string.common_data_security_check_title));
		builder.setPositiveButton(R.string.button_values_complete, confirmTurningOnSecurity);
		builder.setNegativeButton(R.string.button_values_cancel, SecurityCancelClickCancelListener);
		builder.setOnCancelListener(SecurityCancelCancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	        
	}
	
	
	/**
	 * Negative button: restores the row saved before the dialog, which undoes changes made to it
	 * while the checklist was open.
	 */
	DialogInterface.OnClickListener SecurityCancelClickCancelListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			DBMgr tmpDB = new DBMgr(mContext);
			try {
				tmpDB.updateLocator(preConfiguredLocatorModel);
			} catch(Exception e) {
				Log.e(TAG, "SecurityCancelClickCancelListener error " + SecurityCancelClickCancelListener);
			} finally {
				tmpDB.close();
			}
			dialog.dismiss();
		}
	};
	

	/**
	 * Back key or outside touch: same restore as the negative button, so every way of leaving the
	 * dialog without confirming keeps the old settings.
	 */
	DialogInterface.OnCancelListener SecurityCancelCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			DBMgr tmpDB = new DBMgr(mContext);
			try {
				tmpDB.updateLocator(preConfiguredLocatorModel);
			} catch(Exception e) {
				Log.e(TAG, "SecurityCancelCancelListener error " +SecurityCancelClickCancelListener);
			} finally {
				tmpDB.close();
			}
			dialog.dismiss();
		}
	};
	
	/**
	 * Confirms the checklist. The row is reloaded and ConfirmFlag is set to "0" if the box is
	 * ticked and "1" if not, so future switches skip or repeat the dialog. It is saved and
	 * reloaded again, then security is switched.
	 */
	DialogInterface.OnClickListener confirmTurningOnSecurity = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			DBMgr myDB = new DBMgr(mContext);
			try { 
				onlyLocatorModel = myDB.getLocatorModel(onlyLocatorModel.get_id());
				if (myDialogConfirm.isChecked()) {
					onlyLocatorModel.setConfirmFlag("0");
				} else {
					onlyLocatorModel.setConfirmFlag("1");
				}	
				myDB.updateLocator(onlyLocatorModel);
				onlyLocatorModel = myDB.getLocatorModel(onlyLocatorModel.get_id());
				
				Log.d(TAG, "DATA before refreshing UI getInterval " + onlyLocatorModel.getInterval());
				Log.d(TAG, "DATA before refreshing UI getLocatorGSensor " + onlyLocatorModel.getLocatorGSensor());
				
				turnOnOffSecurity();
				
			} catch(Exception e) {
				Log.e(TAG, "error in  confirmTurningOnSecurity " + e.toString());
			} finally {
				myDB.close();
			}
			dialog.dismiss();
		} 
	};
	
	/**
	 * Confirms switching security off; the database handle opened here is closed in finally after
	 * turnOnOffSecurity has run.
	 */
	DialogInterface.OnClickListener confirmStopListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			DBMgr myDB = new DBMgr(mContext);
			try {		
				Log.d(TAG, "confirmStopListener start locatorId " + locatorId);
			    turnOnOffSecurity();
			} catch(Exception e) {
				Log.e(TAG, "error in  confirmStopListener " + e.toString());
			} finally {
				myDB.close();
			}
			dialog.dismiss(); 
		}
	};

	/**
	 * Flips the security state. Status 1 becomes 2 (switching off) and sends security mode 0.
	 * Status 0 becomes 3 (switching on), sends mode 1 and starts a security log. The new status is
	 * saved before the command goes out; the receiver later turns 2 into 0 and 3 into 1. Any other
	 * status only shows a toast. The finally block redraws the interval and sensitivity.
	 */
	private void turnOnOffSecurity(){
		int securityMode = this.onlyLocatorModel.getSecurityModeInt();
		
		Log.d(TAG, "turnOnOffSecurity DATA before refreshing UI getInterval " + this.onlyLocatorModel.getInterval());
		Log.d(TAG, "turnOnOffSecurity DATA before refreshing UI getLocatorGSensor " + this.onlyLocatorModel.getLocatorGSensor());
		
		// Security modes 0 to 4 pick an animation. Other values keep the current background, and
		// the following cast then needs it to be an AnimationDrawable.
		switch (securityMode){
		case 0:
			this.alarmControlModeIV.setBackgroundResource(R.anim.alarm_car);
			break;
		case 1:
			this.alarmControlModeIV.setBackgroundResource(R.anim.alarm_bike_indoor);
			break;
		case 2:
			this.alarmControlModeIV.setBackgroundResource(R.anim.alarm_bike_outdoor);
			break;
		case 3:
		case 4:
			this.alarmControlModeIV.setBackgroundResource(R.anim.alarm_others);
			break;
		}
		this.switchingAnimation = (AnimationDrawable)alarmControlModeIV.getBackground();
		DBMgr myLocalDB = new DBMgr(this.mContext);
		try {		
			// Reloaded by locatorId, so the command and the status change use the stored row
			// rather than whatever object was held in memory.
			this.onlyLocatorModel = myLocalDB.getLocatorModel(this.locatorId);
			SendCommandUtils scu =  new SendCommandUtils(mContext);
			CommandModel oneCM = new CommandModel();
			oneCM.setPhoneNumber(this.onlyLocatorModel.getPhone());
			oneCM.setType(5);
			oneCM.setReceiverNumber(this.onlyLocatorModel.getPhone());
			oneCM.setLocatorId(this.locatorId);
			oneCM.setPhoneNumber(this.onlyLocatorModel.getPhone());
			oneCM.setgSensor(this.onlyLocatorModel.getLocatorGSensor());
			oneCM.setTrackInterval(this.onlyLocatorModel.getInterval());
			oneCM.setQuickLocation(this.onlyLocatorModel.getQuickLocation());
			oneCM.setAlarmDelayTime(this.onlyLocatorModel.getReactionTime());
			oneCM.setShakeFlag(this.onlyLocatorModel.getShakeFlag());

			LocatorUtils lu = new LocatorUtils(mContext);
			oneCM = lu.getCommandDetails(oneCM);
 		    Log.d(TAG," switching security_mode "+this.onlyLocatorModel.getStatusInt() );

 	        if (this.onlyLocatorModel.getStatusInt() == 1) {
 	        	this.alarmControlModeIV.setBackgroundResource(R.anim.alarm_others_off);
	        	this.switchingAnimation = (AnimationDrawable)alarmControlModeIV.getBackground();
	        	
 	        	oneCM.setSecurityMode(0);
 	        	this.onlyLocatorModel.setStatus(2);
 	        	Log.d(TAG, " switching security_mode SecurityMode_SwitchingOnToOff "+onlyLocatorModel.getStatusInt());
				myLocalDB.updateLocator(this.onlyLocatorModel);
				Log.d(TAG, " switching security_mode db update "+onlyLocatorModel.getStatusInt());
				scu.sendOneCommand(oneCM);
	    		this.switchingAnimation.start();
	    		this.disableButtons(mContext.getString(R.string.common_data_turn_off_security));
	    		
	    		this.refreshIntervalSensitivity();
	    		
 	        } else if (this.onlyLocatorModel.getStatusInt() == 0) {
 	        	this.alarmControlModeIV.setBackgroundResource(R.anim.alarm_others_on);
	        	this.switchingAnimation = (AnimationDrawable)alarmControlModeIV.getBackground();
 	        	oneCM.setSecurityMode(1);
	        	Log.d(TAG, " switching security_mode SecurityMode_SwitchingOffToOn "+onlyLocatorModel.getStatusInt());
				this.onlyLocatorModel.setStatus(3);	
		       	Log.d(TAG, " switching security_mode db nlyLocatorModelUpdate "+onlyLocatorModel.getStatusInt());
				myLocalDB.updateLocator(this.onlyLocatorModel);
				Log.d(TAG, " switching security_mode db update "+onlyLocatorModel.getStatusInt());
				scu.sendOneCommand(oneCM);
				
				
				// The new security log records this locator, its phone, the start time as text in
				// year/month/day 24-hour form, the same moment in milliseconds, and batch 1.
				SecurityLogModel slM = new SecurityLogModel();
				slM.setLocatorId(this.onlyLocatorModel.get_id());
				slM.setReceiver_phone(onlyLocatorModel.getPhone());
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				slM.setStarttime(sdf.format(Calendar.getInstance().getTime()));
				slM.setC_SecurityLogs_sms_time_millis(Calendar.getInstance().getTimeInMillis());			
				slM.setBatch(1);
				myLocalDB.insertSecurityLog(slM);
				 
				
	    		this.switchingAnimation.start();
	    		
	    		this.disableButtons(mContext.getString(R.string.common_data_turn_on_security));	    		
	    		
 	        }else {
 	    	    
 	       
			Toast.makeText(mContext, "Switching mode ,please wait", Toast.LENGTH_LONG).show();
 	        }
 	            
		} catch(Exception e) {
			Log.e(TAG, "alarmControlModeIV button clicked error " + e.toString());
		} finally {
			myLocalDB.close();
 			this.refreshIntervalSensitivity();

		}
	}
 
	 
	/**
	 * The control button only starts a switch from a settled state. Off (0) turns on, through the
	 * checklist when ConfirmFlag asked for it; on (1) asks before stopping. Statuses 2 and 3 do
	 * nothing.
	 */
	private void changingSecurityMode(){
		 if (this.onlyLocatorModel.getStatusInt() == 0) {
	        	if (this.confirmBeforeStartingSecurity){
	        		this.displayConfirmSecurityDialog();
	        	}else {
	        		turnOnOffSecurity();
	        	}
	    } else if (this.onlyLocatorModel.getStatusInt() == 1) {
			DBMgr myLocalDB = new DBMgr(this.mContext);
			try {				
			 this.displayStopDialog();
				
			} catch(Exception e) {
				Log.e(TAG, "alarmControlModeIV button clicked error " + e.toString());
			} finally {				
				myLocalDB.close();
			}
		 }
	}
	

	private void displayStopDialog() {	
		// The positive button runs confirmStopListener. Cancel, or leaving the dialog, only
		// dismisses it.
		new AlertDialog.Builder(this.mContext)
        .setTitle(this.mContext.getString(R.string.common_data_stop_security_title))
        .setMessage(String.format(this.mContext.getString(R.string.common_data_stop_security_text_with_locator),onlyLocatorModel.getName()))
        .setIcon(R.drawable.state_warn)
        .setCancelable(true)
        .setOnCancelListener(allCancelListener)
        .setPositiveButton(R.string.button_values_complete,
        		confirmStopListener)
        .setNegativeButton(R.string.button_values_cancel, allClickCancelListener).create().show();
	}
	
	/**
     * Inflates the options menu.
    */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflated once; onPrepareOptionsMenu hides two groups each time the menu is shown.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.locator_main_menu, menu);
        return true;
    }
    
    /**
     * The about and refresh-all groups are hidden on this screen, so only the remaining items can
     * be chosen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);

    	menu.setGroupVisible(R.id.locator_main_menu_id_locator_about, false);
    	menu.setGroupVisible(R.id.locator_main_menu_id_refresh_all, false);
    	
    	return true;
    }
    
    /**
     * Adding a locator is limited to five. With 5 or more already stored the limit dialog opens;
     * with 4 LocatorExplain opens. Settings opens the app settings, and about shows a bundled page
     * in a WebView.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
           case R.id.locator_main_menu_item_id_add_locator:
        	   DBMgr cntDB = new DBMgr(this.mContext);
        	   try {
        		   if (cntDB.selectLocatorCnt() >= 5) {
            			showDialog(LOCATOR_MAX_DIALOG);
            		}else {
            			Intent locatorAdd = new Intent();
                    	locatorAdd.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            			locatorAdd.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    	locatorAdd.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);          			
            			locatorAdd.setClass(this, LocatorExplain.class);
                     	startActivity(locatorAdd);
            		}
        	   } catch(Exception e) {
        		   Log.e(TAG, "too many locator error " + e.toString());
        	   } finally {
        		   cntDB.close();
        	   }
        	   
            	return true;
            case R.id.locator_main_menu_item_id_setting_only:
            	
            	Intent locatorDetails = new Intent();
    			locatorDetails.setClass(this, LocatorAppSetting.class);
    			startActivity(locatorDetails);
                return true;
            case R.id.locator_main_menu_item_id_locator_about:
            	WebView wv = new WebView(this);
				wv.loadUrl("file:///android_asset/about.htm");
				AlertDialog.Builder dAlert = new AlertDialog.Builder(this);
				dAlert.setView(wv);
				dAlert.create().show();
                return true;
        }
        
        return false;
    }

	/**
	 * Offers a menu that depends on state. A powered-off locator gets the history list, an
	 * unauthorised one gets the cancel list, and all others get the full list. Position 0 means
	 * history, cancel or toggle security in that order; 1 refreshes, 2 opens history and 3 opens
	 * settings. Returning false leaves the long click unconsumed.
	 */
	@Override
	public boolean onLongClick(View arg0) {
		
		DBMgr myDB = new DBMgr(mContext);
		LocatorModel oneSingleData = null;
		try {
			oneSingleData = myDB.getLocatorModel(locatorId);

		}catch (Exception e){
			
		} finally {
			myDB.close();
		}
			
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		String[] items = null;
		boolean cancelOnly = false;
		boolean historyOnly = false;
		 
		if (oneSingleData.getLocatorOOO().equals("0")){
			items = mContext.getResources().getStringArray(R.array.locator_power_off_functions);		
			historyOnly = true;
		}else if (oneSingleData.getAuth_statusInt()==0) {			 
			items = mContext.getResources().getStringArray(R.array.locator_cancel_functions);
			cancelOnly = true;
		}else{
			items = mContext.getResources().getStringArray(R.array.locator_functions);
		}
		
		final String[] finalItems= items;
		final boolean finalHistoryOnly = historyOnly;
		final boolean finalCancelOnly = cancelOnly;
		Log.d(TAG, "onItemClick position" + finalItems.length);
		
		builder.setTitle(oneSingleData.getName());
		builder.setItems(finalItems, new DialogInterface.OnClickListener() {
			
		    public void onClick(DialogInterface dialog, int which) {		    		
		    	Log.d(TAG, "longClick on " + which + " " +finalItems[which]);
		    	Intent oneIntent = new Intent();
		    	Bundle oneBundle = new Bundle();
				DBMgr myDB = new DBMgr(mContext);
				try {
					// The locator is read again when an item is picked, so the id and settings
					// used are current even if the dialog stayed open.
					LocatorModel oneSingleData = myDB.getLocatorModel(locatorId);
					switch (which) {			
					
						
						case 0:
							if (finalHistoryOnly) {
								Intent oneIntent1 = new Intent();
								oneIntent1.setClass(mContext, LocatorHistory.class);
								oneIntent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);								
								
								Bundle oneBundle1 = new Bundle();
								oneBundle1.putLong(mContext.getString(R.string.add_single_locator_id), oneSingleData.get_id());				
								
								oneIntent1.putExtras(oneBundle1);
								startActivity(oneIntent1);
							}else if (finalCancelOnly) {
								cancelAddingLocator(oneSingleData.get_id());
							}else{
								changingSecurityMode();
							}
						break;
					case 1:
						
						updatingLocation(3); 
						break;
						
					case 2:
						Intent oneIntent1 = new Intent();
						oneIntent1.setClass(mContext, LocatorHistory.class);
						oneIntent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							
						Bundle oneBundle1 = new Bundle();
						
						oneBundle1.putLong(mContext.getString(R.string.add_single_locator_id), oneSingleData.get_id());				
						
						oneIntent1.putExtras(oneBundle1);
						startActivity(oneIntent1);
 
						break;  
					case 3:
						oneIntent.setClass(mContext, LocatorSetting.class); 
						oneIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						oneBundle.putLong(mContext.getString(R.string.add_single_locator_id), oneSingleData.get_id());
						
						oneIntent.putExtras(oneBundle);
						
						startActivity(oneIntent);

						break;
					}
				} catch (Exception e) {
					
				} finally {
					myDB.close();
				}
		    }   		    
		});
		builder.setOnCancelListener(allCancelListener).create().show();		
			
		
		return false;
	}
	
	/**
	 * Clears CellIDNoData before showing, so refreshData shows this message only once each time
	 * the preference is set to true; the positive button only closes it.
	 */
	private void showDialog(){
		Log.d(TAG, "showDialog " );
		this.sharePref.edit().putBoolean("CellIDNoData", false).commit();
		MessageDialog mDialog = new MessageDialog(mContext);
		mDialog.positiveButton = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {	
				
			}
		};
		mDialog.buildMessageDialog();
		mDialog.show();
	}
	
	/**
	 * The activity creates a dialog for a given id once and then reuses it, so this builder runs
	 * only the first time LOCATOR_MAX_DIALOG is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		 
		if (id == LOCATOR_MAX_DIALOG){
			AlertDialog.Builder b = new AlertDialog.Builder(this.mContext);
			b.setTitle(this.mContext.getString(R.string.common_max_locator_reached_title));
			b.setMessage(this.mContext.getString(R.string.common_max_locator_reached_message));			
			b.setNegativeButton(R.string.button_values_complete1, allClickCancelListener);
			b.setOnCancelListener(allCancelListener);
			return b.create();
		}else{
			return super.onCreateDialog(id);
		}
		 
	}
	
	
	/**
	 * Inner class, so it reads and writes the activity's fields and views directly. Registered
	 * without a Handler, it runs on the main thread, where touching views is allowed.
	 */
	public class LocatorStatusReceiver extends BroadcastReceiver {
		
		
		@Override
		public void onReceive(Context ctx, Intent intent) {

			Log.d(TAG, "LocatorStatusReceiver  " +intent.getAction());
		 
			// Redraws the network banner. Unlike refreshData, a fast network hides the banner
			// whether or not the last SMS was parsed.
			if (intent.getAction().equalsIgnoreCase(NETWORK_ON_EVENT)) {
				ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
				try{
					if(activeNetInfo != null && activeNetInfo.isAvailable()){
						NetworkInfo info = connectivityManager.getActiveNetworkInfo();
						if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_GPRS || info.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE){
							no_network_layout_text.setText(getString(R.string.common_display_low_speed_network));
							no_network_layout.setVisibility(View.VISIBLE);	
						}else{
							no_network_layout.setVisibility(View.INVISIBLE);
						}
					}else {
						no_network_layout_text.setText(getString(R.string.common_data_no_network));
						no_network_layout.setVisibility(View.VISIBLE);
					}
				}catch (Exception ee){						
					Log.e(TAG, "error on LocatorSingleInfo showing conection error " + ee.toString());
				}				
			}else if (intent.getAction().equalsIgnoreCase(LOCATOR_REMOVAL_EVENT)) {
				Intent oneI = new Intent();
					oneI.setClass(ctx, LocatorSingleInfo.class);
					oneI.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
					mContext.startActivity(oneI);
				
			}else if (intent.getAction().equalsIgnoreCase(LOCATOR_ADD_EVENT)){
				Message m = new Message();
				m.what = LocatorSingleInfo.Load_Waiting_Adding_Timeout;
				m.setData(intent.getExtras());
				mLoadingHandler.sendMessage(m);
			}else if (intent.getAction().equalsIgnoreCase(LOCATOR_CANCEL_ADD_EVENT)){
				
				// The id comes from the broadcast, with -1 when absent, and is passed straight to
				// cancelAddingLocator.
				Log.d(TAG, "ID:"+intent.getLongExtra(mContext.getString(R.string.add_single_locator_id), -1));
				cancelAddingLocator(intent.getLongExtra(mContext.getString(R.string.add_single_locator_id), -1));
			}else if (intent.getAction().equalsIgnoreCase(LOCATOR_STATUS_EVENT)){
				
				intent.getExtras();
				
				Message m = new Message();
				m.what = LocatorSingleInfo.Load_Success_Notifier;
				
				m.setData(intent.getExtras());
				
				mLoadingHandler.sendMessage(m);
				
			}else if (intent.getAction().equalsIgnoreCase(LOCATOR_SECURITY_EVENT)){
				Log.d(TAG, "LocatorStatusReceiver  locatorId" +locatorId);
				Log.d(TAG, "LocatorStatusReceiver  locatorId" +locatorId);
				Log.d(TAG, "LocatorStatusReceiver  locatorId" +locatorId);
				// The broadcast's id replaces locatorId, with -1 when the extra is missing. A
				// pending switch is then finished, the controls are enabled, and refreshData
				// redraws the screen even if the database step failed.
				if (intent.getExtras() !=null) {
					
						locatorId = intent.getLongExtra(mContext.getString(R.string.add_single_locator_id), -1);
					
					
					
					DBMgr myLocalDB = new DBMgr(mContext);
						try {		
							onlyLocatorModel = myLocalDB.getLocatorModel(locatorId);
							
							
							// finish a pending switch: 3 -> on (1), 2 -> off (0)
							if (onlyLocatorModel.getStatusInt() == 3) {
								onlyLocatorModel.setStatus(1) ;
							}else if (onlyLocatorModel.getStatusInt() == 2) {
								onlyLocatorModel.setStatus(0) ;
								// Switching off closes the open security log by recording its end
								// time; switching on opened that log in turnOnOffSecurity.
								myLocalDB.updateSecurityEndTime(locatorId);
							}
							myLocalDB.updateLocator(onlyLocatorModel);
							enableButtons();
						} catch(Exception e) { 
							Log.e(TAG, " receiver error on locator security_event " + e.toString());
						} finally {
							myLocalDB.close();
						}
					refreshData(locatorId);
					Log.d(TAG, "LocatorStatusReceiver  refreshing LOCATOR_SECURITY_EVENT locatorId" +locatorId);
				}
			}
			
			
		}
		
	
	}
	 
}
