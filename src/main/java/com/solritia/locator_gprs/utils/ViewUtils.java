package com.solritia.locator_gprs.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.models.CommandModel;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.models.SecurityLogModel;
import com.solritia.locator_gprs.utils.models.TrackerModel;
import com.solritia.locator_gprs.utils.receivers.SendCommandUtils;
import com.solritia.locator_gprs.views.CalendarDateView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ViewUtils extends Activity implements View.OnClickListener, CalendarDateView.OnDateClickListener {
	private String TAG = "ViewUtils";
	private Context mContext;
	private int CHANGING_SECURITY = 10;
	
	//edit locator
	private ArrayAdapter<CharSequence> sensitivityAdapter;
	private ArrayAdapter<CharSequence> intervalAdapter;
	private ArrayAdapter<CharSequence> reactionTimeAdapter;
	private int selectedAlarmIdPosition = 0;
	
	
	/**
	 * This is null until a locator is loaded. The settings listeners dereference it, so it must be
	 * set before any of their dialogs is shown.
	 */
	private LocatorModel onlyLocatorModel = null;
	private long locatorId;
	

	// security settings
	private TextView edit_locator_security_sensitivity_TextTV;
	private ImageButton edit_locator_security_sensitivityIB;
	private TextView edit_locator_security_alarm_TextTV;
	private ImageButton edit_locator_security_alarmIB;

	private TextView edit_locator_security_newmoving_TextTV;
	private ImageButton edit_locator_security_movingIB;

	private TextView edit_locator_security_shake_TextTV;

	private CheckBox edit_locator_security_shake_CB;

	private ImageButton edit_locator_security_shakeIB;
	private ImageButton edit_locator_security_confirmIB;
	private TextView edit_locator_security_confirm_TextTV;
	private CheckBox edit_locator_security_confirm_CB;

	private TextView edit_locator_security_poweronSecurity_TextTV;
	private CheckBox edit_locator_security_poweronsecurityCB;
	private ImageButton edit_locator_reaction_timeIB;
	private TextView edit_locator_security_reaction_timeTV;
	private RelativeLayout edit_locator_security_modesLayout;
	private RelativeLayout edit_locator_security_movingLayout;
	
	private RelativeLayout edit_picture_layout_CameraLayout;
	private RelativeLayout edit_picture_layout_GalleryLayout;
	private TextView edit_locator_page_locator_locator_versionTV;
	private ImageView locator_display_pictureIV;
	private TextView locator_display_editTV;

	private ImageButton edit_locator_admin_controlsIB;

	private TextView edit_locator_admin_controls_TextTV;

	private ImageButton edit_locator_admin_manageIB;
	private TextView edit_locator_admin_manage_TextTV;
	private ImageButton edit_locator_admin_alarmIB;
	private TextView edit_locator_admin_alarm_TextTV;
	private AdminsAdapter adminsCursorAdapter;
	
	/**
	 * A month grid of 7 columns by 6 rows gives 42 cells. That is enough for 31 days after a
	 * leading offset of up to 6 days, which needs 37 cells.
	 */
	private final static int COLUMNS = 7;
	private static int ROWS = 6;
	
	//map view
	private ListView myLocationsList;
	private ListView alarmLocationsList;

	private TextView monthChangeTV;
	private TableLayout memoCalendarTableLayout;
	private MapView onlyMapView;
	private MapView historyListDisplayMapView;
	private MapController mc;
	private MyItemizedOverlay itemizedOverlay;
	private View UpdateCalendarView;
	
	private TextView pick_date_range_TimeTV_Normal;
	private TextView alarm_date_range_timeTV;


	private ImageButton pick_date_range_CloseIB_Normal;
	private ImageButton pick_date_range_CloseIB_Alarm;

	private Button memo_calendar_viewLeftBTN;
	private Button memo_calendar_viewRightBTN;
	private TextView memo_calendar_viewTimeTV;
	private RelativeLayout memo_calendar_viewSecurityBar;
	private RelativeLayout memo_calendar_viewSecurityHightlightsLayout = null;
	
	private RelativeLayout locator_mapmode_mapmode_buttonsLayout;
	private Button locator_mapmode_mapmode_prevBTN;
	private Button locator_mapmode_mapmode_nextBTN;
	private Button locator_mapmode_mapmode_lessBTN;
	private Button locator_mapmode_mapmode_moreBTN;
	public Button locator_mapmode_mapmode_zoomOutBTN;
	public Button locator_mapmode_mapmode_zoomInBTN;
	private TextView no_data_record_layout;
	/**
	 * Static fields are shared by every instance of this class and outlive any one of them.
	 */
	public static RelativeLayout locator_history_list_alarm_mapLayout = null;
	public static RelativeLayout locator_history_list_mapLayout;
	private RelativeLayout locator_history_list_range_layout;
	private RelativeLayout locator_alarm_history_list_range_layout;
	
	private TextView historyAlarmListEmptyView;
	private TextView historyListEmptyView;
	private HistoryListAdapter historyLocationEA;
	private HistoryNewListAlarmAdapter historyLocationAlarmEA;
	
	private static List<Overlay> mapOverlays;
	private static MyItemizedOverlay acutalMapLayers = null;
	private static EfficientItemizedOverlay alarmMapLayers = null;

	private ImageView monthChangeImageLeft;
	private ImageView monthChangeImageRight;

	private int selectedAdminIdPosition = 0;

	private Drawable securityByDrawable;
	private Drawable standByDrawable;
	private CalendarDateView selectedDateView;

	// trackers
	private int myloadingCnt = 5;
	

	/**
	 * These are ids for showDialog. Each must differ from the others and from CHANGING_SECURITY
	 * (10).
	 */
	private int SECURITY_MODES_DIALOG = 1;
	private int DELETE_LOCATOR_DIALOG = 2;
	private int SECURITY_SENSITIVITY_DIALOG = 3;
	private int SECURITY_INTERVAL_DIALOG = 4;
	private int SECURITY_DISTANCE_DIALOG = 5;

	private int ADMIN_CONTROLS_LIST_DIALOG = 6;
	private int ADMIN_ALARM_LIST_DIALOG = 7;
	private int ADMIN_ADDITION_LIST_DIALOG = 8;
	
	private int SECURITY_REACTION_DIALOG = 9;
	
	private int SECURITY_MOVEMENTMOTION_DIALOG = 11;
	
	
	
	DialogInterface.OnMultiChoiceClickListener selectedAlarmIdPositionClickListener = new DialogInterface.OnMultiChoiceClickListener() {
		public void onClick(DialogInterface dialog, int position, boolean isChecked) {
			Log.d(TAG, "selectedAlarmIdPositionClickListener 3 params clicked " + isChecked);
			Log.d(TAG,"selectedAlarmIdPositionClickListener 3 count "+ ((AlertDialog) dialog).getListView().getCount());
			Log.d(TAG,"selectedAlarmIdPositionClickListener 3 params clicked "+ position + ".." + ((AlertDialog) dialog).getListView().isItemChecked(position));
			// Trackers are keyed by their list position as a decimal string, so row 4 is looked up
			// as "4". A row with no tracker keeps whatever check the user gave it.
			if(allMyTrackers.get(""+position)!=null){
				TrackerModel tm=allMyTrackers.get(""+position);
				// trackers of these control types always stay selected
				if(tm.getC_Tracker_control_type().equals("7") 
						|| tm.getC_Tracker_control_type().equals("6")
						|| tm.getC_Tracker_control_type().equals("2") 
						|| tm.getC_Tracker_control_type().equals("3")){
					((AlertDialog) dialog).getListView().setItemChecked(position, true);
					// The backing array is kept in step with the forced check in the list. It must
					// have at least as many entries as the list has rows, or this line throws.
					allSelectAlarmTrackersStatus[position]=true;
				}
			}
			
		}
	};

	DialogInterface.OnClickListener selectedAdminIdPositionClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			Log.d(TAG, "selectedAdminIdPositionClickListener clicke" + which);

			TrackerModel oneTM = allMyTrackers.get("" + which);
			Log.d(TAG, "selectedAdminIdPositionClickListener oneTM" + oneTM);

			if (oneTM != null) {
				Log.d(TAG, "selectedAdminIdPositionClickListener oneTM" + oneTM.getC_Tracker_name());

				edit_locator_admin_controls_TextTV.setText(oneTM.getC_Tracker_name());
				updateAllTrackerStatus(oneTM);
			}
			dialog.dismiss();
			Log.d(TAG, "selectedAdminIdPositionClickListener closed" + which);

			// The position is recorded even when no tracker sits at that row.
			selectedAdminIdPosition = which;
			// Cancelling after dismissing also runs the dialog's cancel listener, if one is set.
			dialog.cancel();
		}
	};

	DialogInterface.OnClickListener intervalItemClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			String actualInterval = String.valueOf(which);
			int actualDisplayInterval = which;
			
			// the first list entry is stored as "9", the others shifted down by one
			if (which==0){
				actualInterval="9";
				actualDisplayInterval=0;
				
			} else{
				// Row 3, for example, shows adapter item 3 but stores "2", while row 0 shows item
				// 0 and stores "9".
				int myIntervalSub = which;
				myIntervalSub = myIntervalSub-1;
				try{
					actualInterval = String.valueOf(myIntervalSub);
					actualDisplayInterval = which;

				}catch(Exception E){
					
				}
			}
			
			Log.d(TAG, "intervalItemClickListener actualInterval which" + which);
			Log.d(TAG, "intervalItemClickListener actualDisplayInterval " + actualDisplayInterval);
			Log.d(TAG, "intervalItemClickListener actualInterval db status " + actualInterval);
			edit_locator_security_alarm_TextTV.setText(String.format(mContext.getString(R.string.common_security_setting_alarm_text),intervalAdapter.getItem(actualDisplayInterval).toString()));
			onlyLocatorModel.setInterval(actualInterval);
			DBMgr myDB = new DBMgr(mContext);
			try {
				myDB.updateLocator(onlyLocatorModel);
				// The model is reloaded so the status check below sees the stored row. If the
				// update or reload throws, the model keeps the object edited above, the error is
				// only logged, and the dialog still closes.
				onlyLocatorModel = myDB.getLocatorModel(onlyLocatorModel.get_id());
				// With status 1 the change also brings up the CHANGING_SECURITY dialog; with any
				// other status it is only saved.
				if (onlyLocatorModel.getStatusInt() == 1) {
					showDialog(CHANGING_SECURITY);
				}
			} catch (Exception e) {
				Log.e(TAG, "intervalItemClickListener error " + e.toString());
			} finally {
				myDB.close();
			}

			dialog.dismiss();
		}
	};

	/**
	 * Quick location packs two choices into one digit: "2" and "3" are "0" and "1" with the moving
	 * sensor added. Picking row 0 adds 2 ("1" becomes "3"), picking row 1 removes it ("3" becomes
	 * "1"), and values outside "0" to "3" are stored unchanged.
	 */
	DialogInterface.OnClickListener movingItemClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			String currentStatus = onlyLocatorModel.getQuickLocation();

			switch (which) {
			case 0:
				edit_locator_security_newmoving_TextTV.setText(mContext.getString(R.string.common_security_setting_alarm_moving_sensor));
				if (currentStatus.equals("0")) {
					currentStatus = "2";
				}else if (currentStatus.equals("1")) {
					currentStatus = "3";
				}else 							
					if (currentStatus.equals("2")) {
					currentStatus = "2";
				}else if (currentStatus.equals("3")) {
					currentStatus = "3";
				}
				
				break;
			case 1:
				edit_locator_security_newmoving_TextTV.setText(mContext.getString(R.string.common_security_setting_alarm_sensor_only));
				if (currentStatus.equals("0")) {
					currentStatus = "0";
				}else if (currentStatus.equals("1")) {
					currentStatus = "1";
				}else 							
					if (currentStatus.equals("2")) {
					currentStatus = "0";
				}else if (currentStatus.equals("3")) {
					currentStatus = "1";
				}
				
				break;
			}
			onlyLocatorModel.setQuickLocation(currentStatus);
			// This uses the same save, reload and status check as the interval listener.
			DBMgr myDB = new DBMgr(mContext);
			try {
				myDB.updateLocator(onlyLocatorModel);
				onlyLocatorModel = myDB.getLocatorModel(onlyLocatorModel.get_id());
				if (onlyLocatorModel.getStatusInt() == 1) {
					showDialog(CHANGING_SECURITY);
				}
			} catch (Exception e) {
				Log.e(TAG, "movingItemClickListener error " + e.toString());
			} finally {
				myDB.close();
			}

			dialog.dismiss();
		}
	};

	DialogInterface.OnClickListener sensitivityItemClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			int finallyInt = which;
			// The dialog rows run opposite to the stored g-sensor value: row 0 stores 2, row 2
			// stores 0, row 1 stays 1. The label is read from the adapter at the stored value. Any
			// other row is stored as its row number and leaves the label as it was.
			switch (which) {
			case 0:
				finallyInt=2;
				edit_locator_security_sensitivity_TextTV.setText(String.format(mContext.getString(R.string.common_security_setting_sensitivity_text,sensitivityAdapter.getItem(finallyInt).toString())));
				break;
			case 1:
				finallyInt=1;
				edit_locator_security_sensitivity_TextTV.setText(String.format(mContext.getString(R.string.common_security_setting_sensitivity_text,sensitivityAdapter.getItem(which).toString())));
				break;
			case 2:
				finallyInt=0;
				edit_locator_security_sensitivity_TextTV.setText(String.format(mContext.getString(R.string.common_security_setting_sensitivity_text,sensitivityAdapter.getItem(finallyInt).toString())));
				break;
			}
			
			onlyLocatorModel.setLocatorGSensor(String.valueOf(finallyInt));
			DBMgr myDB = new DBMgr(mContext);
			try {
				myDB.updateLocator(onlyLocatorModel);

				onlyLocatorModel = myDB.getLocatorModel(onlyLocatorModel.get_id());

				if (onlyLocatorModel.getStatusInt() == 1) {
					showDialog(CHANGING_SECURITY);
				}

			} catch (Exception e) {
				Log.e(TAG, "sensitivityItemClickListener error " + e.toString());
			} finally {
				myDB.close();
			}

			dialog.dismiss();
		}
	};

	DialogInterface.OnClickListener reactionItemClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			edit_locator_security_reaction_timeTV.setText(String.format(mContext.getString(R.string.common_data_locator_reaction_time_text),reactionTimeAdapter.getItem(which).toString()));

			// Reaction time is stored as the list row itself, so row 0 stores "0".
			onlyLocatorModel.setReactionTime(String.valueOf(which));

			DBMgr myDB = new DBMgr(mContext);
			try {
				myDB.updateLocator(onlyLocatorModel);

				onlyLocatorModel = myDB.getLocatorModel(onlyLocatorModel.get_id());

				if (onlyLocatorModel.getStatusInt() == 1) {
					showDialog(CHANGING_SECURITY);
				}

			} catch (Exception e) {
				Log.e(TAG, "reactionItemClickListener error " + e.toString());
			} finally {
				myDB.close();
			}

			dialog.dismiss();
		}
	};

	DialogInterface.OnCancelListener allCancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			// Cancelling only dismisses the dialog; no setting is changed.
			dialog.dismiss();
		}
	};

	DialogInterface.OnClickListener changeSecurityStatus = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {

			DBMgr myDB = new DBMgr(mContext);
			try {
				SendCommandUtils scu = new SendCommandUtils(mContext);
				CommandModel oneCM = new CommandModel();
				oneCM.setPhoneNumber(onlyLocatorModel.getPhone());
				oneCM.setType(1);
				oneCM.setResetSecurity("0");
				oneCM.setReceiverNumber(onlyLocatorModel.getPhone());
				oneCM.setLocatorId(locatorId);
				oneCM.setPhoneNumber(onlyLocatorModel.getPhone());
				oneCM.setgSensor(onlyLocatorModel.getLocatorGSensor());
				oneCM.setTrackInterval(onlyLocatorModel.getInterval());
				oneCM.setQuickLocation(onlyLocatorModel.getQuickLocation());
				oneCM.setAlarmDelayTime(onlyLocatorModel.getReactionTime());
				oneCM.setShakeFlag(onlyLocatorModel.getShakeFlag());
				// Every setting comes from the model as last saved by the listeners above.
				// Security mode is always 1 and reset is always "0" here.
				oneCM.setSecurityMode(1);

				LocatorUtils lu = new LocatorUtils(mContext);
				// The command returned by getCommandDetails is the one that gets sent, so its
				// result replaces the object built above.
				oneCM = lu.getCommandDetails(oneCM);

				scu.sendOneCommand(oneCM);
			} catch (Exception e) {
				Log.e(TAG, "error in  changeSecurityStatus " + e.toString());
			} finally {
				myDB.close();
			}

			dialog.dismiss();
		}
	};

	private View selectView;

	public static int DISPLAY_BUBBLE_TYPE = 0;
	public static int DISPLAY_INFO_BUBBLE_TYPE = 0;

	// trackers array for display and data retrive

	private boolean[] allSelectAlarmTrackersStatus = null;
	private String[] allSelectAlarmTrackers = null;
	private long[] allSelectAlarmTrackersIds = null;
	private ArrayList<TrackerModel> allSelectAlarmTrackersStatusModel = new ArrayList<TrackerModel>();



	private View alarmHistoryView;

	private View historyView;

	// Dates
	private int mySelectedMonth;

	// Data
	private HashMap<String, ArrayList<SecurityLogModel>> allMySecurityEventsMap = null;

	// Pars
	private boolean debug = true;
	private boolean D = true;

	/**
	 * It starts at -1, below any valid index.
	 */
	private int selectedSecurityTimeIndex = -1;
	private int maxSecurityTimeIndex = 0;
	private HashMap<String, String> securityTimeIndexTitle = null;
	/**
	 * SimpleDateFormat is not thread-safe, so use this instance from one thread only.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	/**
	 * This is null until filled. Keys are list positions as strings, read by the tracker dialog
	 * listeners.
	 */
	private HashMap<String, TrackerModel> allMyTrackers = null;

	private TrackerModel myAdminTrackerModel = null;

	private View MapControllerMapView=null;
	private AlarmsTrackerAdapter alarmCursorAdapter=null;
	private long myBatch=-1;
	

}
