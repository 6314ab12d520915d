/*
 * Builds the views behind a locator's history, calendar and edit screens, and turns the user's
 * choices on them into database updates and outgoing commands. Each instance is bound to one
 * context and locator id. Builder methods inflate layouts, store their widgets in fields and
 * register this object as the click or date listener, so later clicks arrive at onClick or
 * onDateClick and find those fields filled. onClick dispatches on the view id: it opens dialogs
 * through onCreateDialog, steps the map focus, reloads points, or re-runs a builder. The dialog
 * and checkbox listeners write the changed LocatorModel or TrackerModel through DBMgr and reload
 * it. The map builders reuse the single map page that the list builders inflate, and static fields
 * share map state with LocatorHistory and setMyFocus.
 */
package com.solritia.locator_gprs.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.main.LocatorAdminPage;
import com.solritia.locator_gprs.main.LocatorHistory;
import com.solritia.locator_gprs.main.LocatorMain;
import com.solritia.locator_gprs.main.LocatorMultipleInfo;
import com.solritia.locator_gprs.main.LocatorSetting;
import com.solritia.locator_gprs.main.LocatorUpdate;
import com.solritia.locator_gprs.utils.models.CommandModel;
import com.solritia.locator_gprs.utils.models.DateQueryModel;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.models.SMSLogsModel;
import com.solritia.locator_gprs.utils.models.SecurityLogModel;
import com.solritia.locator_gprs.utils.models.TrackerModel;
import com.solritia.locator_gprs.utils.pagers.HistoryListPagerAdapter;
import com.solritia.locator_gprs.utils.receivers.SendCommandUtils;
import com.solritia.locator_gprs.views.CalendarDateView;
import com.solritia.locator_gprs.views.CalendarWeekHeaderView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Activity that builds the app's dialogs and rewrites tracker privileges and alarm flags through
 * DBMgr. The dialog ids below and the listeners are used as keys and callbacks by onCreateDialog.
 *
 * Builds the location history list with its map controls and the per-day security bars, and
 * handles clicks on the map buttons and calendar dates.
 *
 * Builds the alarm-history list and the tracker-admin editor views, and acts as the click listener
 * for their buttons and for calendar date picks.
 *
 * Activity that also serves as click and calendar date listener. It builds the locator security
 * editor and switches the map-mode previous and next buttons between enabled and disabled looks.
 *
 * Methods used for locator history map views or the locator add new page.
 *
 * Activity that builds the edit-locator page and applies alarm subscription choices for the
 * trackers of one locator. It is also the click and date-click listener for the views it builds.
 */
public class ViewUtils extends Activity implements View.OnClickListener, CalendarDateView.OnDateClickListener {
	private String TAG = "ViewUtils";
	private Context mContext;
	private LayoutInflater inflater;
	/**
	 * Dialog id of the prompt that offers to resend the saved security settings. Every setting
	 * listener opens it after saving when the reloaded locator's status is 1.
	 */
	private int CHANGING_SECURITY = 10;
	
	//edit locator
	private ArrayAdapter<CharSequence> sensitivityAdapter;
	/**
	 * Built once in the constructor from string arrays. The dialogs use them as item lists, and
	 * the security editor reads labels from them by index, so each array's order must match the
	 * mapping between stored values and rows that its listeners use.
	 */
	private ArrayAdapter<CharSequence> intervalAdapter;
	private ArrayAdapter<CharSequence> reactionTimeAdapter;
	private ArrayAdapter<CharSequence> adapter;
	private ArrayAdapter<CharSequence> movingAdapter;
	private ArrayAdapter<CharSequence> movementMotionAdapter;
	private int selectedAlarmIdPosition = 0;
	
	
	/**
	 * The locator being shown or edited. Builders and listeners reload it from DBMgr after each
	 * save, so it holds the stored row, including the status that decides whether to prompt.
	 * Handlers dereference it, so a builder that loads it must have run first.
	 */
	private LocatorModel onlyLocatorModel = null;
	/**
	 * Locator id given to the constructor. getAlarmMonthlyData, getEditLocatorSecurityModeView and
	 * getEditLocatorView replace it. The refresh, delete, reload and range-close handlers read it.
	 */
	private long locatorId;
	

	// security settings
	private TextView edit_locator_security_sensitivity_TextTV;
	/**
	 * Widgets of the security editor, looked up by getEditLocatorSecurityModeView. The dialog
	 * listeners write the label of the chosen value into the matching TextView, so they can only
	 * run after that builder.
	 */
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

	/**
	 * Widgets of the admin editor, looked up by getEditLocatoManageAdminView.
	 * refreshingTrackerData writes their texts and decides whether the alarm and manage buttons
	 * respond.
	 */
	private ImageButton edit_locator_admin_controlsIB;

	private TextView edit_locator_admin_controls_TextTV;

	private ImageButton edit_locator_admin_manageIB;
	private TextView edit_locator_admin_manage_TextTV;
	private ImageButton edit_locator_admin_alarmIB;
	private TextView edit_locator_admin_alarm_TextTV;
	/**
	 * Rebuilt by refreshingTrackerData from allMyTrackers. The admin-controls dialog uses it as
	 * its single-choice list, and a clicked row position is looked up in allMyTrackers by the same
	 * number.
	 */
	private AdminsAdapter adminsCursorAdapter;
	
	private final static int COLUMNS = 7;
	/**
	 * Number of week rows in the calendar grid, set by refreshCalendarData before it builds the
	 * rows. Being static, it is shared by every instance.
	 */
	private static int ROWS = 6;
	
	//map view
	private ListView myLocationsList;
	private ListView alarmLocationsList;

	private TextView monthChangeTV;
	private TableLayout memoCalendarTableLayout;
	/**
	 * The one MapView inside MapControllerMapView, used for both the location route and the alarm
	 * batch. Each map build clears its overlays and refills them.
	 */
	private MapView onlyMapView;
	private MapView historyListDisplayMapView;
	/**
	 * Controller of onlyMapView, fetched again on each map build. The step and count buttons use
	 * it to pan and zoom.
	 */
	private MapController mc;
	/**
	 * Per-point overlay from generateData. A new one is made for each point and added to the map,
	 * so after a load this holds the one made for the last point.
	 */
	private MyItemizedOverlay itemizedOverlay;
	private View UpdateCalendarView;
	
	/**
	 * Date-range banner widgets of the location list. They show when a DateQueryModel with a start
	 * date of 0 or more is applied, and the close button clears that range.
	 */
	private TextView pick_date_range_TimeTV_Normal;
	private TextView alarm_date_range_timeTV;


	private ImageButton pick_date_range_CloseIB_Normal;
	private ImageButton pick_date_range_CloseIB_Alarm;

	/**
	 * Calendar page widgets, looked up again by getAlarmMonthlyData and by refreshCalendarData on
	 * each month change.
	 */
	private Button memo_calendar_viewLeftBTN;
	private Button memo_calendar_viewRightBTN;
	private TextView memo_calendar_viewTimeTV;
	private RelativeLayout memo_calendar_viewSecurityBar;
	/**
	 * Holds the per-event bars that onDateClick adds for the clicked day. It is emptied on each
	 * date click, and the bar arrows find bars in it by their index tag.
	 */
	private RelativeLayout memo_calendar_viewSecurityHightlightsLayout = null;
	
	/**
	 * Buttons of MapControllerMapView, looked up by whichever of getMyLocationLogsData and
	 * getAlarmLogData inflates it first. Previous and next step the map focus, less and more
	 * change how many points are loaded, and zoom in and out toggle the heading of LocatorHistory.
	 */
	private RelativeLayout locator_mapmode_mapmode_buttonsLayout;
	private Button locator_mapmode_mapmode_prevBTN;
	private Button locator_mapmode_mapmode_nextBTN;
	private Button locator_mapmode_mapmode_lessBTN;
	private Button locator_mapmode_mapmode_moreBTN;
	public Button locator_mapmode_mapmode_zoomOutBTN;
	public Button locator_mapmode_mapmode_zoomInBTN;
	/**
	 * Shown by generateData and generateDataAlarm when their query returns no valid cursor, and
	 * hidden when points are found.
	 */
	private TextView no_data_record_layout;
	/**
	 * Static fields are shared by every instance of this class and outlive any one of them.
	 * A new instance clears views that an older one attached, and getMyLocationLogsData empties
	 * them on each call.
	 */
	public static RelativeLayout locator_history_list_alarm_mapLayout = null;
	public static RelativeLayout locator_history_list_mapLayout;
	private RelativeLayout locator_history_list_range_layout;
	private RelativeLayout locator_alarm_history_list_range_layout;
	
	private TextView historyAlarmListEmptyView;
	private TextView historyListEmptyView;
	/**
	 * Adapter of the location list. It is kept between calls, so the second visibility check in
	 * getMyLocationLogsData also looks at the cursor count of the current query.
	 */
	private HistoryListAdapter historyLocationEA;
	private HistoryNewListAlarmAdapter historyLocationAlarmEA;
	
	/**
	 * Overlay list of onlyMapView from the last map build. setMyFocus passes it when hiding the
	 * other balloons.
	 */
	private static List<Overlay> mapOverlays;
	/**
	 * All points of the current location route, rebuilt by generateData. It is static so
	 * setMyFocus and the step buttons can reach it. Location reports are queried newest first, so
	 * index 0 is the newest point.
	 */
	private static MyItemizedOverlay acutalMapLayers = null;
	/**
	 * Points of one alarm batch, rebuilt by generateDataAlarm. The batch is queried oldest first,
	 * so its last index is the latest point.
	 */
	private static EfficientItemizedOverlay alarmMapLayers = null;

	private ImageView monthChangeImageLeft;
	private ImageView monthChangeImageRight;

	/**
	 * Row preselected in the admin-controls dialog. It is updated to each clicked row.
	 */
	private int selectedAdminIdPosition = 0;

	/**
	 * Marker drawables loaded by the list builders. generateData and generateDataAlarm pass them
	 * to new overlays, so a list builder must run before a map build.
	 */
	private Drawable securityByDrawable;
	private Drawable standByDrawable;
	/**
	 * Date cell currently highlighted. onDateClick restores its normal look before it highlights
	 * the next one.
	 */
	private CalendarDateView selectedDateView;

	// trackers
	private int myloadingCnt = 5;
	

	/**
	 * These are ids for onCreateDialog, which ViewUtils calls itself. Each must differ from the
	 * others and from CHANGING_SECURITY (10). Otherwise onCreateDialog would open the wrong dialog.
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
	
	
	
	/**
	 * Multi-choice listener of the alarm-notice dialog. The dialog itself toggles the item and
	 * writes the new state into allSelectAlarmTrackersStatus, the array it was given. This
	 * listener only puts a tracker back to checked when its control type is 7, 6, 2 or 3. The row
	 * position, as text, is the key into allMyTrackers, because refreshingTrackerData filled both
	 * with the same counter.
	 */
	DialogInterface.OnMultiChoiceClickListener selectedAlarmIdPositionClickListener = new DialogInterface.OnMultiChoiceClickListener() {
		public void onClick(DialogInterface dialog, int position, boolean isChecked) {
			Log.d(TAG, "selectedAlarmIdPositionClickListener 3 params clicked " + isChecked);
			Log.d(TAG,"selectedAlarmIdPositionClickListener 3 count "+ ((AlertDialog) dialog).getListView().getCount());
			Log.d(TAG,"selectedAlarmIdPositionClickListener 3 params clicked "+ position + ".." + ((AlertDialog) dialog).getListView().isItemChecked(position));
			if(allMyTrackers.get(""+position)!=null){
				TrackerModel tm=allMyTrackers.get(""+position);
				// trackers of these control types always stay selected
				if(tm.getC_Tracker_control_type().equals("7") 
						|| tm.getC_Tracker_control_type().equals("6")
						|| tm.getC_Tracker_control_type().equals("2") 
						|| tm.getC_Tracker_control_type().equals("3")){
					((AlertDialog) dialog).getListView().setItemChecked(position, true);
					// The dialog had already stored false for this unchecked row. Writing true
					// keeps updateAlarm from treating the tracker as unsubscribed.
					allSelectAlarmTrackersStatus[position]=true;
				}
			}
			
		}
	};

	/**
	 * Single-choice listener of the admin-controls dialog. The picked row becomes the tracker that
	 * holds control: updateAllTrackerStatus rewrites every tracker's privilege, sends the command
	 * and refreshes the labels, and then the dialog closes. The row is kept as the preselection
	 * for the next time the dialog opens.
	 */
	DialogInterface.OnClickListener selectedAdminIdPositionClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			Log.d(TAG, "selectedAdminIdPositionClickListener clicke" + which);

			// Rows map to allMyTrackers by position as text, the same order the admin adapter was
			// built in. An unknown row leaves the trackers untouched.
			TrackerModel oneTM = allMyTrackers.get("" + which);
			Log.d(TAG, "selectedAdminIdPositionClickListener oneTM" + oneTM);

			if (oneTM != null) {
				Log.d(TAG, "selectedAdminIdPositionClickListener oneTM" + oneTM.getC_Tracker_name());

				edit_locator_admin_controls_TextTV.setText(oneTM.getC_Tracker_name());
				updateAllTrackerStatus(oneTM);
			}
			dialog.dismiss();
			Log.d(TAG, "selectedAdminIdPositionClickListener closed" + which);

			selectedAdminIdPosition = which;
			dialog.cancel();
		}
	};

	/**
	 * Saves a picked interval row as the stored interval. Row 3, for example, stores "2", while
	 * the label still uses item 3 of intervalAdapter. SECURITY_INTERVAL_DIALOG applies the inverse
	 * mapping to preselect the row. The locator is then saved, reloaded, and a prompt to resend is
	 * opened when its status is 1.
	 */
	DialogInterface.OnClickListener intervalItemClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			String actualInterval = String.valueOf(which);
			int actualDisplayInterval = which;
			
			// the first list entry is stored as "9", the others shifted down by one
			if (which==0){
				actualInterval="9";
				actualDisplayInterval=0;
				
			} else{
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
			// The label comes from the row shown, not from the stored value, because the two
			// differ by the shift above.
			edit_locator_security_alarm_TextTV.setText(String.format(mContext.getString(R.string.common_security_setting_alarm_text),intervalAdapter.getItem(actualDisplayInterval).toString()));
			onlyLocatorModel.setInterval(actualInterval);
			// A new DBMgr is opened for each save and closed in finally, even when the update or
			// the reload throws.
			DBMgr myDB = new DBMgr(mContext);
			try {
				myDB.updateLocator(onlyLocatorModel);
				// Reloaded after the save so onlyLocatorModel holds the stored row. Its status
				// then decides whether to prompt, and the prompt's command reads the fresh values.
				onlyLocatorModel = myDB.getLocatorModel(onlyLocatorModel.get_id());
				if (onlyLocatorModel.getStatusInt() == 1) {
					// Status 1 opens the prompt whose positive button sends the saved settings to
					// the locator through changeSecurityStatus. The negative button only closes
					// it.
					onCreateDialog(CHANGING_SECURITY);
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
	 * Sets the movement mode inside the quick-location value while keeping the power-on choice.
	 * Values above 1 show the moving-sensor label, and odd values check the power-on box in
	 * getEditLocatorSecurityModeView. Row 0 turns 0 into 2 and 1 into 3; row 1 turns 2 into 0 and
	 * 3 into 1. Values already in the picked mode stay. Any other value, or another row, is saved
	 * unchanged.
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
			// Saved and reloaded like the interval, then the prompt opens when the reloaded status
			// is 1.
			onlyLocatorModel.setQuickLocation(currentStatus);
			DBMgr myDB = new DBMgr(mContext);
			try {
				myDB.updateLocator(onlyLocatorModel);
				onlyLocatorModel = myDB.getLocatorModel(onlyLocatorModel.get_id());
				if (onlyLocatorModel.getStatusInt() == 1) {
					onCreateDialog(CHANGING_SECURITY);
				}
			} catch (Exception e) {
				Log.e(TAG, "movingItemClickListener error " + e.toString());
			} finally {
				myDB.close();
			}

			dialog.dismiss();
		}
	};

	/**
	 * Saves the picked sensitivity as the locator's g-sensor value. Like the other setting
	 * listeners, it then reloads the locator and prompts to resend when its status is 1.
	 */
	DialogInterface.OnClickListener sensitivityItemClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			int finallyInt = which;
			// The dialog rows run opposite to the stored g-sensor value: row 0 stores 2, row 2
			// stores 0, row 1 stays 1. The label is the row picked. Any
			// other row is stored as its row number and leaves the label as it was.
			switch (which) {
			case 0:
				finallyInt=2;
				edit_locator_security_sensitivity_TextTV.setText(String.format(mContext.getString(R.string.common_security_setting_sensitivity_text,sensitivityAdapter.getItem(which).toString())));
				break;
			case 1:
				finallyInt=1;
				edit_locator_security_sensitivity_TextTV.setText(String.format(mContext.getString(R.string.common_security_setting_sensitivity_text,sensitivityAdapter.getItem(which).toString())));
				break;
			case 2:
				finallyInt=0;
				edit_locator_security_sensitivity_TextTV.setText(String.format(mContext.getString(R.string.common_security_setting_sensitivity_text,sensitivityAdapter.getItem(which).toString())));
				break;
			}
			
			// Stored as text. SECURITY_SENSITIVITY_DIALOG and getEditLocatorSecurityModeView read
			// it back through getLocatorGSensorInt with the same reversal, so a stored 2 reopens
			// on row 0.
			onlyLocatorModel.setLocatorGSensor(String.valueOf(finallyInt));
			DBMgr myDB = new DBMgr(mContext);
			try {
				myDB.updateLocator(onlyLocatorModel);

				onlyLocatorModel = myDB.getLocatorModel(onlyLocatorModel.get_id());

				if (onlyLocatorModel.getStatusInt() == 1) {
					onCreateDialog(CHANGING_SECURITY);
				}

			} catch (Exception e) {
				Log.e(TAG, "sensitivityItemClickListener error " + e.toString());
			} finally {
				myDB.close();
			}

			dialog.dismiss();
		}
	};

	/**
	 * Unlike the interval and the sensitivity, the reaction-time row is stored unchanged: row 2
	 * stores "2". SECURITY_REACTION_DIALOG and the editor label read getReactionTimeInt back as
	 * the same row.
	 */
	DialogInterface.OnClickListener reactionItemClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			edit_locator_security_reaction_timeTV.setText(String.format(mContext.getString(R.string.common_data_locator_reaction_time_text),reactionTimeAdapter.getItem(which).toString()));

			onlyLocatorModel.setReactionTime(String.valueOf(which));

			DBMgr myDB = new DBMgr(mContext);
			try {
				myDB.updateLocator(onlyLocatorModel);

				onlyLocatorModel = myDB.getLocatorModel(onlyLocatorModel.get_id());

				if (onlyLocatorModel.getStatusInt() == 1) {
					onCreateDialog(CHANGING_SECURITY);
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
			dialog.dismiss();
		}
	};

	/**
	 * Positive button of the CHANGING_SECURITY prompt. It packs the locator's phone, g-sensor,
	 * interval, quick location, reaction time and shake flag into a type 1 CommandModel with
	 * security mode 1, lets LocatorUtils complete it, and sends it through SendCommandUtils. The
	 * values come from onlyLocatorModel, so they are only current because each opener reloads the
	 * model before prompting. A failure is only logged, and the dialog still closes.
	 */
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
				oneCM.setSecurityMode(1);

				LocatorUtils lu = new LocatorUtils(mContext);
				// The returned model replaces oneCM, so the command that is sent is the one
				// getCommandDetails returns.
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

	/**
	 * Calendar page inflated by getAlarmMonthlyData. The month arrows refresh it only once it
	 * exists, and refreshCalendarData reads the month title from it.
	 */
	private View selectView;

	public static int DISPLAY_BUBBLE_TYPE = 0;
	public static int DISPLAY_INFO_BUBBLE_TYPE = 0;

	// trackers array for display and data retrive

	private boolean[] allSelectAlarmTrackersStatus = null;
	/**
	 * Per-tracker arrays rebuilt by refreshingTrackerData in cursor order: the names listed in the
	 * alarm dialog and their database ids. Together with allSelectAlarmTrackersStatus they share
	 * one index, which is the dialog row. updateAlarm also reads tracker models from
	 * allSelectAlarmTrackersStatusModel by that index.
	 */
	private String[] allSelectAlarmTrackers = null;
	private long[] allSelectAlarmTrackersIds = null;
	private ArrayList<TrackerModel> allSelectAlarmTrackersStatusModel = new ArrayList<TrackerModel>();



	/**
	 * Alarm list page, inflated on first use by getAlarmLogData or getLocationAlarmMapView and
	 * reused after that. The shared map page is swapped into its map layout when a batch is shown.
	 */
	private View alarmHistoryView;

	//locator history list view
	private View historyView;

	// Dates
	private int mySelectedMonth;

	// Data
	private HashMap<String, ArrayList<SecurityLogModel>> allMySecurityEventsMap = null;

	// Pars
	private boolean debug = true;
	private boolean D = true; //Debug check for this class

	/**
	 * It starts at -1, below any valid index: no bar has been selected yet.
	 */
	private int selectedSecurityTimeIndex = -1;
	/**
	 * Number of bars drawn for the clicked day. The bar arrows reset tags 0 through this value
	 * minus one, and the right arrow wraps to 0 when it reaches this value.
	 */
	private int maxSecurityTimeIndex = 0;
	/**
	 * Bar titles keyed by the bar index as text, filled by onDateClick so the arrows can show the
	 * title of the bar they select.
	 */
	private HashMap<String, String> securityTimeIndexTitle = null;
	/**
	 * SimpleDateFormat is not thread-safe, so use this instance from one thread only.
	 * Fixed-width, zero-padded pattern, so the formatted strings sort in time order.
	 * getLocationAlarmMapView reassigns it before each use; the pattern must stay in step with
	 * the three-character trim.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	/**
	 * Active trackers of the locator keyed by their row position as text ("0", "1", ...), rebuilt
	 * by refreshingTrackerData when it finds at least one. Dialog item positions are looked up
	 * here.
	 */
	private HashMap<String, TrackerModel> allMyTrackers = null;

	/**
	 * Tracker whose admin value is "7"; when several rows match, the last one read wins.
	 * updateAllTrackerStatus compares tracker ids against it to treat the admin differently.
	 */
	private TrackerModel myAdminTrackerModel = null;

	/**
	 * Map page holding onlyMapView and the mode buttons. It is inflated once and moved between the
	 * location and alarm map layouts. A view can have only one parent, so every map build empties
	 * both layouts before it adds this view again.
	 */
	private View MapControllerMapView=null;
	private AlarmsTrackerAdapter alarmCursorAdapter=null;
	/**
	 * Batch given to the last getLocationAlarmMapView call; -1 means no batch.
	 */
	private long myBatch=-1;
	
	/**
	 * Positive button of the delete dialog. When the locator has a tracker record, it sends a type
	 * 9 command if that tracker's admin value is "7", and otherwise a type 8 command naming the
	 * tracker phone to remove. It then deletes all data of the locator; without a model or a
	 * tracker it only deletes. It then resets message processing. In finally, so that it also runs
	 * after an error, it opens the multiple-locator page when locators remain, or the main page
	 * when none do, and finishes the calling activity.
	 */
	DialogInterface.OnClickListener confirmDeleteLocator = new DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface dialog, int which) {
			int howManyLocators=-1;
			DBMgr myDB= new DBMgr(mContext);
			try {

				Log.d(TAG, "confirmDeleteLocator start delete locatorId " + locatorId);
				Log.d(TAG, "confirmDeleteLocator start delete onlyLocatorModel "
						+ onlyLocatorModel);
				// Without a loaded model there is no phone to address, so only the local data is
				// removed.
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
						
						// The command is built before deleting because it reads the locator's
						// phone and id from onlyLocatorModel and the tracker row from the
						// database.
						if(tm.getC_Tracker_admin().equals("7")){
							oneCM.setType(9);
						}else{
							oneCM.setType(8);
							oneCM.setRemovePhone(tm.getC_Tracker_phone());
						}
						oneCM.setReceiverNumber(onlyLocatorModel.getPhone());
						oneCM.setLocatorId(onlyLocatorModel.get_id());
						scu.sendOneCommand(oneCM);
						myDB.deleteAllLocatorData(locatorId);
					}					
				}
				NotificationManager nm  = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				try{
					// A reset failure is ignored so that the navigation in finally still runs.
					LocatorMessageProcessing.startResetting(mContext);
				}catch(Exception cde){
					
				}
				
			} catch (Exception cde) {
				Log.e(TAG, "error in  confirmDeleteLocator " + cde.toString());
			}finally{
				// Counted after the deletion, so the next page is chosen by the locators that
				// remain: with 1 or more the multiple-locator page opens, with 0 the main page.
				howManyLocators=myDB.selectLocatorCnt();
				myDB.close();
				if(howManyLocators>0){
					Log.d(TAG, " confirmDeleteLocator howManyLocators "+ howManyLocators);
					Intent intent = new Intent(mContext, LocatorMultipleInfo.class);
					// CLEAR_TOP closes the activities above a running instance of the target, so
					// screens of the deleted locator do not stay on the back stack.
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
	
	
	/**
	 * Takes the host context and the locator to work on. The host must be an Activity, because
	 * parseTimeLength, confirmDeleteLocator and onClick cast it. The constructor only creates the
	 * list adapters from resources; no view is inflated until a builder is called.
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
	 * Shows one alarm batch on the map of the alarm page and returns that page. It rebuilds the
	 * location list through clearMapViewAndResetListView(1), which also makes sure the map page
	 * exists. It then clears the map, draws the route line and the batch's points, focuses and
	 * pans to the latest point, and sets the step buttons: both off for a single point, only next
	 * off otherwise. For a batch it fills the range banner with the batch's first and last SMS
	 * times before it attaches the map page.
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
			// The page is being reused, so both map layouts are emptied. MapControllerMapView may
			// sit in either of them and must have no parent when it is added again below.
			locator_history_list_alarm_mapLayout.removeAllViews();
			locator_history_list_alarm_mapLayout.removeAllViewsInLayout();
			locator_history_list_alarm_mapLayout.invalidate();
			if(locator_history_list_mapLayout!=null){
				locator_history_list_mapLayout.removeAllViews();
				locator_history_list_mapLayout.removeAllViewsInLayout();
				locator_history_list_mapLayout.invalidate();
			}
		}
		// Runs getMyLocationLogsData. On a first call that inflates MapControllerMapView and binds
		// its buttons, which the code below uses.
		clearMapViewAndResetListView(1);
		Log.d(TAG, "alarmDqm " + alarmDqm);
		if (alarmDqm != null) {
			// A picked date range shows its start and end in the banner with the close button
			// hidden. Without a range the banner is hidden until a batch fills it below.
			locator_alarm_history_list_range_layout.setVisibility(View.VISIBLE);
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
				// Clears every overlay of the shared map, so points and lines from the location
				// route do not remain under the alarm batch.
				mapOverlays = onlyMapView.getOverlays();
				mapOverlays.clear();
				mc = onlyMapView.getController();
				onlyMapView.setBuiltInZoomControls(true);
				onlyMapView.setEnabled(true);
				onlyMapView.setClickable(true);
				onlyMapView.removeAllViews();
				onlyMapView.removeAllViewsInLayout();
				onlyMapView.invalidate();
				LineOverlay ll = new LineOverlay(locatorId, batch, mContext);/* 画线 */
				mapOverlays.add(ll);
				// Fills the static alarmMapLayers and adds it to the map itself. When no row
				// matches, the no-data label shows and alarmMapLayers keeps its earlier value.
				generateDataAlarm(locatorId, 1, batch, onlyMapView,alarmDqm);
				if(debug){
					Log.d(TAG, "AVU getLocationAlarmMapView acutalMapLayers " + alarmMapLayers.size());
				}
				// alarmMapLayers is ordered oldest first, so its last item is the latest point and
				// focus starts there. Next is disabled because nothing is later, and a single
				// point disables both buttons.
				if (alarmMapLayers.size() > 0) {
					mapOverlays.add(alarmMapLayers);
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
				
				// With a batch, the banner shows the batch's own time span instead of the picked
				// date range.
				if(batch>-1){

					String finalTime="";
					SecurityLogModel oneSecureLog=new SecurityLogModel(); 
					locator_alarm_history_list_range_layout.setVisibility(View.VISIBLE);
					pick_date_range_CloseIB_Alarm.setOnClickListener(this);
					pick_date_range_CloseIB_Alarm.setVisibility(View.GONE);
					alarm_date_range_timeTV.setTextSize(14);
					// The first log of the batch gives the text before " ~ ", and the last log
					// gives the text after it.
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
						// Dropping the last three characters of a time that ends in seconds, as
						// sdf's pattern does, leaves hours and minutes: "...08:30:15" becomes
						// "...08:30".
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
						alarm_date_range_timeTV.setText(oneSecureLog.getStarttime().substring(0, oneSecureLog.getStarttime().length()-3)+" ~ "+oneSecureLog.getEndTime().substring(0,oneSecureLog.getEndTime().length()-3));
					}else{
						alarm_date_range_timeTV.setText(finalTime);
					}
				}else if(alarmDqm==null){
					locator_alarm_history_list_range_layout.setVisibility(View.GONE);
				}
				
				// Attached last, after both layouts were emptied, so the map page is on top in the
				// alarm layout and visible.
				locator_history_list_alarm_mapLayout.removeAllViews();
				locator_history_list_alarm_mapLayout.removeAllViewsInLayout();
				onlyMapView.invalidate();
				locator_history_list_alarm_mapLayout.addView(MapControllerMapView);
				locator_history_list_alarm_mapLayout.bringToFront();
				locator_history_list_alarm_mapLayout.setVisibility(View.VISIBLE);
				locator_history_list_alarm_mapLayout.invalidate();
				
			}
			HistoryListPagerAdapter.setWhichMap(1, true);
		} catch (Exception cde) {
			Log.e(TAG, "error in getLocationAlarmMapView " + cde.toString());

		} finally {
			myDb.close();
		}
		

		return alarmHistoryView;
	}
	/**
	 * Rebuilds one history list with the date range that LocatorHistory keeps for it. Type 0
	 * rebuilds the alarm list, type 1 the location list with myType 0, and any other type does
	 * nothing.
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
	 * Builds the map view showing the actual report track route of a locator.
	 * @param id the locator id
	 * @param dqm the date range to show, or null for no range
	 * @return the history view
	 */
	public View getLocationMapView(long id,DateQueryModel dqm){
		if(debug) Log.d(TAG, "AVU getLocationMapView start");
		DBMgr myDb = null;
		try {
			myDb = new DBMgr(mContext);
			onlyLocatorModel = myDb.getLocatorModel(id);
			if(debug) Log.d(TAG, "AVU getLocationMapView start historyView "+historyView);
			if(historyView==null){
				historyView = inflater.inflate(R.layout.locator_history_list,null,false);
				myLocationsList =(ListView) historyView.findViewById(R.id.historyListMainView);
				pick_date_range_TimeTV_Normal =(TextView) historyView.findViewById(R.id.pick_date_range_TimeTV);
				pick_date_range_CloseIB_Normal =(ImageButton) historyView.findViewById(R.id.pick_date_range_CloseIB);
				locator_history_list_range_layout=(RelativeLayout) historyView.findViewById(R.id.locator_history_list_range_layout);
				locator_history_list_mapLayout =(RelativeLayout) historyView.findViewById(R.id.locator_history_list_mapLayout);
			}else{
				//route map
				this.locator_history_list_mapLayout.removeAllViews();
				this.locator_history_list_mapLayout.removeAllViewsInLayout();
				this.locator_history_list_mapLayout.invalidate();
				
				//alarm map
				if(locator_history_list_alarm_mapLayout!=null){
					this.locator_history_list_alarm_mapLayout.removeAllViews();
					this.locator_history_list_alarm_mapLayout.removeAllViewsInLayout();
					this.locator_history_list_alarm_mapLayout.invalidate();
				}
				
			}
			// These buttons exist only after getMyLocationLogsData or getAlarmLogData has inflated
			// MapControllerMapView. Without them this line throws, the exception is logged below,
			// and the page is returned without a map.
			locator_mapmode_mapmode_moreBTN.setVisibility(View.VISIBLE);
			locator_mapmode_mapmode_lessBTN.setVisibility(View.VISIBLE);
			locator_mapmode_mapmode_zoomInBTN.setVisibility(View.VISIBLE);
			if(dqm != null){
				locator_history_list_range_layout.setVisibility(View.VISIBLE);
				pick_date_range_CloseIB_Normal.setOnClickListener(this);
				pick_date_range_TimeTV_Normal.setText(mContext.getString(R.string.common_data_date_picker_start)+dqm.getStartCalShortString()+
						 mContext.getString(R.string.common_data_date_picker_end)+dqm.getEndCalShortString());
			}else//need to show  track on all screen.
				locator_history_list_range_layout.setVisibility(View.GONE);
			
			if(debug) Log.d(TAG, "AVU getLocationMapView start"+locator_history_list_mapLayout);
			if(locator_history_list_mapLayout != null){		//hide locator list, show the map
				this.myLocationsList.setVisibility(View.GONE);
				if(debug) Log.d(TAG, "AVU getLocationMapView removeAllViews "+locator_history_list_mapLayout);
				
				this.locator_history_list_mapLayout.removeAllViews();
				if(debug)Log.d(TAG, "AVU getLocationMapView removeAllViews "+locator_history_list_mapLayout);
				
				//map mode now
				if(debug)Log.d(TAG, "AVU getLocationMapView onlyMapView "+onlyMapView);
				if(debug)Log.d(TAG, "AVU getLocationMapView onlyMapView "+onlyMapView);
				
				// Clears all overlays, including any alarm line and batch that were shown before,
				// so only the route loaded next is drawn.
				mapOverlays = onlyMapView.getOverlays();
				 mapOverlays.clear();//remove the map overlays
				 mc=onlyMapView.getController();
				 
				 onlyMapView.setBuiltInZoomControls(true);
				 onlyMapView.setEnabled(true);
				 onlyMapView.setClickable(true);
				 
				 onlyMapView.removeAllViews();
				 onlyMapView.removeAllViewsInLayout();
				 onlyMapView.invalidate(); 
	
				 if(debug) Log.d(TAG, "AVU getLocationMapView onlyLocatorModel.getPhotoPath() "+onlyLocatorModel.getPhotoPath());
				 
				 // A fresh empty overlay replaces any per-point overlay from an earlier load
				 // before generateData makes new ones for each point.
				 itemizedOverlay
					= new MyItemizedOverlay(standByDrawable, onlyMapView,false,0,1,false,onlyLocatorModel.getPhotoPath(),id,0);
				 itemizedOverlay.clearOverlay();
				 
				 if(acutalMapLayers!=null) acutalMapLayers.clearOverlay();
				 if(debug) Log.d(TAG, "AVU getLocationMapView itemizedOverlay "+itemizedOverlay);
				 
				 Log.d(TAG, "getLocationMapView normalDQM "+dqm);
				 // Report type 0 with batch -1 loads the newest myloadingCnt location reports,
				 // limited to dqm when one is given, into acutalMapLayers.
				 generateData(id,0,-1,onlyMapView,dqm);
				 
				 if(debug) Log.d(TAG, "AVU getLocationMapView mapOverlays "+mapOverlays);
				 
                 if(debug) Log.d(TAG, "AVU getLocationMapView generateData mc"+mc);
				 if(debug) Log.d(TAG, "AVU getLocationMapView generateData  itemizedOverlay "+itemizedOverlay);
				 if(debug) Log.d(TAG, "AVU getLocationMapView generateData itemizedOverlay size"+itemizedOverlay.size());
				 if(debug) Log.d(TAG, "AVU getLocationMapView generateData acutalMapLayers "+acutalMapLayers);
				 // Focus goes to index 0, the newest point. The map then pans to the center of all
				 // the points and uses the zoom that acutalMapLayers computes for them. Next is
				 // disabled because nothing is newer.
				 if(acutalMapLayers!=null&&acutalMapLayers.size()>0){
					 if(debug) Log.d(TAG, "AVU getLocationMapView generateData acutalMapLayers size"+acutalMapLayers.size());
					 mapOverlays.add(acutalMapLayers);
					 Log.d(TAG, "AVU getLocationMapView generateData acutalMapLayers size"+acutalMapLayers.getAllOverlays().get(0)+"");
					 acutalMapLayers.setFocus(acutalMapLayers.getAllOverlays().get(0));//syn center 
					 mc.animateTo(acutalMapLayers.getCenterGeoPoint());//syn center  
					 mc.setZoom(acutalMapLayers.getAllLayersFinalZoom());
					 //control the next previous btn
					 setNextDisable();
				 }
				 // With one point or none there is nowhere to step, so both buttons are turned
				 // off.
				 if(acutalMapLayers==null||acutalMapLayers.size()<=1){
					 setAllDisable();
				 }
				 
			     this.locator_history_list_mapLayout.removeAllViews();
			     this.locator_history_list_mapLayout.removeAllViewsInLayout();
			     onlyMapView.invalidate();
					
			     // Attached after both layouts were emptied, for the same single-parent reason as
			     // in getLocationAlarmMapView.
			     this.locator_history_list_mapLayout.addView(MapControllerMapView);
			     this.locator_history_list_mapLayout.bringToFront();
			     this.locator_history_list_mapLayout.setVisibility(View.VISIBLE);
			     this.locator_history_list_mapLayout.invalidate();
			}
		} catch (Exception e) {
			Log.e(TAG, "error in getLocationmapView "+e.toString());
		}finally{
			try {
				if(myDb != null)
					myDb.close();
			} catch (Exception ee) {
			}
		}
		return historyView;
		
	}

	/**
	 * show the locator log route on the map
	 * @param slocId the locator id
	 * @param amm report type: 0 actual report, 1 history report
	 * @param diff batch of the history report
	 * @param mapView
	 * @param dqm the date range of the actual report, or null
	 * @return the overlay holding all points of the route
	 */
	private MyItemizedOverlay generateData(long slocId,int amm,long diff,MapView mapView,DateQueryModel dqm)
	{
    	Log.d(TAG, "generateData start start");
    	DBMgr myDB = new DBMgr(mContext);
			Cursor allDataCursor =null;
			ArrayList<String> subTiming = new ArrayList<String>();
			
			try{
				// Filters SMSLogs by locator and report type. A history batch (amm 1 with diff
				// above 0) adds the batch number. An actual report (amm 0) with a range adds
				// bounds in milliseconds, inclusive at both ends, and shows the range banner.
				StringBuffer mySqlWhere = new StringBuffer();
				mySqlWhere.append("locator_id = '"+slocId+"' ");
				mySqlWhere.append("  AND report_type = '"+amm+"' ");
				if(amm==1&&diff>0)
					mySqlWhere.append("  AND batch = '"+diff+"' ");
				if(amm==0&&dqm!=null){//locator_history_list_range_layout layout to show actual_range time
					locator_history_list_range_layout.setVisibility(View.VISIBLE);
					mySqlWhere.append(" AND ( sms_time_millis  >= "+dqm.getStartCalMillis());//add the string to sqlstring
					mySqlWhere.append(" AND sms_time_millis <= "+dqm.getEndCalMillis()+" )");
				}
				Log.d(TAG, "generateData mySqlWhere "+mySqlWhere.toString());
				// History batches load every row, oldest first. Actual reports load only the
				// newest myloadingCnt rows, newest first. With the starting count of 5 the route
				// shows the 5 latest fixes, and each press of more adds 5.
				if(amm==1)
					allDataCursor = myDB.selectWhere("SMSLogs", mySqlWhere.toString(),"sms_time_millis  ");
				else
					allDataCursor = myDB.selectWhere("SMSLogs", mySqlWhere.toString(),"sms_time_millis desc LIMIT "+myloadingCnt);
				if(debug) Log.d(TAG, "generateData start "+myloadingCnt);
				Log.d(TAG, "generateData start type type"+amm);
				if(debug)Log.d(TAG, "generateData start "+slocId);
				// An invalid or empty cursor shows the no-data label and leaves acutalMapLayers as
				// it was, so the caller sees the previous route's size.
				if(!myDB.isCursorValid(allDataCursor))
				{
					no_data_record_layout.setVisibility(View.VISIBLE);
				}
				else{
					no_data_record_layout.setVisibility(View.INVISIBLE);
					allDataCursor.moveToFirst();
					SMSLogsModel oneLogModel ;
					
					// acutalMapLayers is replaced for each load, so points from an earlier load
					// drop out. It collects every point and is the overlay that focus and stepping
					// use.
					if(amm==1)
						acutalMapLayers = new MyItemizedOverlay(securityByDrawable, 
							onlyMapView,true,2,
							2,
							false,onlyLocatorModel.getPhotoPath(),slocId,0);
					else
						acutalMapLayers = new MyItemizedOverlay(securityByDrawable, 
								onlyMapView,false,0,1,false,onlyLocatorModel.getPhotoPath(),slocId,0);
					while(!allDataCursor.isAfterLast()){
							oneLogModel = new  SMSLogsModel(allDataCursor,mContext);
							allDataCursor.moveToNext();
							//skip records without a position
							if(!"".equals(oneLogModel.getLat())){
								// Rows whose latitude is "na" are skipped as well as empty ones,
								// so they never reach parseDouble below.
								if(!"na".equals(oneLogModel.getLat())){
									// A missing accuracy becomes "0", and one that does not parse
									// leaves tmpAcc at 0. The point is still drawn in both cases.
									float tmpAcc =0;
									try {
										String myAcc = oneLogModel.getAccuracy();
										if(myAcc == null||myAcc.equals(""))
											myAcc ="0";
										tmpAcc = Float.parseFloat(myAcc);
									} catch (Exception ee) {
										Log.e(TAG, "accuracy error "+ee.toString());
									}
									
									// Each point gets its own overlay. It is added to the map at
									// the end of this iteration, so every marker is drawn, and
									// itemizedOverlay ends up holding the overlay of the last
									// point.
									if(amm==1)
										itemizedOverlay
												= new MyItemizedOverlay(securityByDrawable, 
												onlyMapView,true,2,
												2,
												false,onlyLocatorModel.getPhotoPath(),slocId,tmpAcc);
									else
										itemizedOverlay
										= new MyItemizedOverlay(standByDrawable, onlyMapView,false,0,1,false,onlyLocatorModel.getPhotoPath(),slocId,tmpAcc);
									if(debug)Log.d(TAG, "loadAllData start mc getLat "+oneLogModel.getLat());
									String myAcc = oneLogModel.getAccuracy();
									Log.d(TAG, "loadAllData start mc myAcc "+myAcc);
									// Degrees are scaled by 1E6 into the integer microdegrees that
									// GeoPoint takes: 22.5 becomes 22500000, and the cast drops
									// any remaining fraction. A latitude or longitude that is not
									// a number throws, ends the loop, and keeps the points added
									// so far.
									GeoPoint  tmpPoint = new GeoPoint(
						                    (int) (Double.parseDouble(oneLogModel.getLat()) * 1E6), 
						                    (int) (Double.parseDouble(oneLogModel.getLng()) * 1E6));//real point
									
									Log.d(TAG, "OverlayItem oneLogModel.getAddress() "+oneLogModel.getAddress());
									Log.d(TAG, "OverlayItem oneLogModel.getSmsTime() "+oneLogModel.getSmsTime());
											
									OverlayItem overLayItemOne = new OverlayItem(tmpPoint, oneLogModel.getSmsTime(),oneLogModel.getAddress());
									// Repeated positions are still added to acutalMapLayers, so
									// stepping visits every report. Only the per-point overlay
									// omits the marker.
									if(subTiming.contains(oneLogModel.getLat()+oneLogModel.getLng())){//same point must do not show the Marker
										acutalMapLayers.addOverlay(overLayItemOne,myAcc,tmpPoint,false);
										itemizedOverlay.addOverlay(overLayItemOne,myAcc,tmpPoint,false);
									}
									else {
										acutalMapLayers.addOverlay(overLayItemOne,myAcc,tmpPoint,false);
										itemizedOverlay.addOverlay(overLayItemOne,myAcc,tmpPoint,true);
										subTiming.add(oneLogModel.getLat()+oneLogModel.getLng());
									}
									if(debug)Log.d(TAG, "loadAllData start mc myAcc "+oneLogModel.getSmsTime()+"..."+oneLogModel.getSmsTimeMillis()+
											"..."+oneLogModel.getAddress()+"..."+myAcc);
									
									// Added per point, so the map can hold one overlay for each
									// report on top of acutalMapLayers, which the caller adds
									// later.
									onlyMapView.getOverlays().add(itemizedOverlay);
									
								}
								
							}
					}
					//focus the last item of the history route
					if(amm==1)
						acutalMapLayers.setFocus(acutalMapLayers.getItem(acutalMapLayers.size()-1));
				}
				 
			   }catch(Exception e){
				  Log.e(TAG, "error in generateData "+e.toString());
			   }finally{
				  if(allDataCursor!=null)
					  allDataCursor.close();
				  myDB.close();
			   }
			Log.d(TAG, "loadAllData start mc acutalMapLayers "+acutalMapLayers); 
			return acutalMapLayers;
		 
	}

	/**
	 * Alarm counterpart of generateData. It also accepts report type 2 rows and puts every point
	 * with a marker into one fresh alarmMapLayers overlay, which it populates, adds to the map and
	 * focuses on its last item. With amm 1, as getLocationAlarmMapView passes, rows come oldest
	 * first, so that item is the latest fix. When no row matches it shows the no-data label and
	 * leaves alarmMapLayers unchanged.
	 */
	private EfficientItemizedOverlay generateDataAlarm(long slocId,int amm,long diff,MapView mapView,DateQueryModel dqm)
	{
		Log.d(TAG, "generateData start start");
		DBMgr myDB =new DBMgr(mContext);
		Cursor allDataCursor =null;
		try{
			StringBuffer mySqlWhere = new StringBuffer();
			mySqlWhere.append("locator_id = '"+slocId+"' ");
			// Report type 2 rows are included beside the requested type, so a batch can mix both
			// kinds of report.
			mySqlWhere.append("  AND (report_type = '"+amm+"' OR report_type = '2' )");
			if(amm==1&&diff>0)
				mySqlWhere.append("  AND batch = '"+diff+"' ");
			if(amm==0&&dqm!=null){//locator_history_list_range_layout layout to show actual_range time
				locator_history_list_range_layout.setVisibility(View.VISIBLE);
				mySqlWhere.append(" AND ( sms_time_millis  >= "+dqm.getStartCalMillis());//add the string to sqlstring
				mySqlWhere.append(" AND sms_time_millis <= "+dqm.getEndCalMillis()+" )");
			}
			
			Log.d(TAG, "generateData mySqlWhere "+mySqlWhere.toString());
			if(amm==1)
				allDataCursor = myDB.selectWhere("SMSLogs", mySqlWhere.toString(),"sms_time_millis  ");
			else
				allDataCursor = myDB.selectWhere("SMSLogs", mySqlWhere.toString(),"sms_time_millis desc LIMIT "+myloadingCnt);
			
			if(debug)Log.d(TAG, "generateData start "+myloadingCnt);
			Log.d(TAG, "generateData start type type"+amm);
			if(debug)Log.d(TAG, "generateData start "+slocId);
			if(!myDB.isCursorValid(allDataCursor))
			{
				no_data_record_layout.setVisibility(View.VISIBLE);
			}
			else{
				no_data_record_layout.setVisibility(View.INVISIBLE);
				allDataCursor.moveToFirst();
				SMSLogsModel oneLogModel ;
				

				alarmMapLayers = new EfficientItemizedOverlay(securityByDrawable, 
						onlyMapView,true,2,
						2,
						false,onlyLocatorModel.getPhotoPath(),slocId,0);
				while(!allDataCursor.isAfterLast()){
						oneLogModel = new  SMSLogsModel(allDataCursor,mContext);
						allDataCursor.moveToNext();
						//skip records without a position
						if(!"".equals(oneLogModel.getLat())){
							if(!"na".equals(oneLogModel.getLat())){
								// A bad accuracy is only logged. The point is still added, with
								// the raw accuracy string passed to addOverlay.
								try {
									String myAcc = oneLogModel.getAccuracy();
									if(myAcc == null||myAcc.equals(""))
										myAcc ="0";
									Float.parseFloat(myAcc);
								} catch (Exception ee) {
									Log.e(TAG, "accuracy error "+ee.toString());
								}
								if(debug)Log.d(TAG, "loadAllData start mc getLat "+oneLogModel.getLat());
								String myAcc = oneLogModel.getAccuracy();
								Log.d(TAG, "loadAllData start mc myAcc "+myAcc);
								GeoPoint mGeoPoint = new GeoPoint(
								                    (int) (Double.parseDouble(oneLogModel.getLat()) * 1E6), 
								                    (int) (Double.parseDouble(oneLogModel.getLng()) * 1E6));
								OverlayItem overlayItem = new OverlayItem(mGeoPoint, oneLogModel.getSmsTime(),oneLogModel.getAddress());
								alarmMapLayers.addOverlay(overlayItem,myAcc,mGeoPoint,true);
								if(debug)Log.d(TAG, "loadAllData start mc myAcc "+oneLogModel.getSmsTime()+"..."+oneLogModel.getSmsTimeMillis()+
										"..."+oneLogModel.getAddress()+"..."+myAcc);
								
							}
							
						}
				}
				// Populated once after the loop, so the items exist before setFocus reads the last
				// one below.
				alarmMapLayers.populateNow();
				onlyMapView.getOverlays().add(alarmMapLayers);
				alarmMapLayers.setFocus(alarmMapLayers.getAllOverlays().get(alarmMapLayers.size()-1));//last focus last item
			}

		   }catch(Exception e){
			  Log.e(TAG, "error in generateData "+e.toString());
		   } finally{
			  if(allDataCursor!=null)
				  allDataCursor.close();
			  myDB.close();
		   }

		Log.d(TAG, "loadAllData start mc alarmMapLayers "+alarmMapLayers);
		return alarmMapLayers;
	}



	/**
	 * Appends a table row holding a 2-pixel line image. refreshCalendarData calls it after the
	 * week-day header and after each week row.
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
		// The span matches the 7 day columns, so the line runs under the whole row instead of only
		// the first cell.
		tlp.span = 7;
		sepView.setLayoutParams(tlp);
		tableRow.addView(sepView);
		
		memoCalendarTableLayout.addView(tableRow,
				new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	/**
	 * Applies a new controlling tracker picked in the admin-controls dialog to every tracker of
	 * the locator, saving each through DBMgr. It then reads the picked tracker back, sends a type
	 * 7 command carrying its phone and new control type, resets the locator's state fields and
	 * security end time, restarts message processing and refreshes the tracker data. Any exception
	 * stops the remaining steps and is only logged.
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
			
			// Picking the admin itself gives the admin alarm notify "1" and control type 7. Every
			// other tracker keeps its notify flag and gets a control type derived from it, as
			// below.
			if(oneTM.get_id() == myAdminTrackerModel.get_id()){
				Log.d(TAG, "updateAllTrackerStatus starting update if self " + oneTM.getC_Tracker_admin()+ "...7"  );
				
				Log.d(TAG, "updateAllTrackerStatus starting update if self " + oneTM.getC_Tracker_admin()+ "...7"  );
				while (it.hasNext()) {
					String oneKey = it.next();
					TrackerModel tmpSubModel = allMyTrackers.get(oneKey);
					if(tmpSubModel.get_id() == myAdminTrackerModel.get_id()){
						myAdminTrackerModel.setC_Tracker_alarm_notify("1");// to receive all alarm messages
						myAdminTrackerModel.setC_Tracker_control_type("7");
						myDB.updateTracker(myAdminTrackerModel);
					}else{
						if(tmpSubModel.getC_Tracker_alarm_notify().equals("1")){
							currentTrackerAlarm = true;
							tmpSubModel.setC_Tracker_alarm_notify("1");
						}else{
							currentTrackerAlarm = false;
							tmpSubModel.setC_Tracker_alarm_notify("0");
						}
						
						String myReturnControlType = lu.processCurrentControlType(tmpSubModel.getC_Tracker_device_type(), tmpSubModel.getC_Tracker_control_type(), currentTrackerAlarm);
						Log.d(TAG, "updateAllTrackerStatus starting update others  " + tmpSubModel.getC_Tracker_name() + "..." + myReturnControlType  );
						// Device type "A" maps notify on and off to control types 1 and 0. Any
						// other device type maps them to 9 and 8.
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
					String oneKey = it.next();
					TrackerModel tmpSubModel = allMyTrackers.get(oneKey);
					
					// The admin value must be numeric. A non-number throws here, stops the loop
					// with part of the trackers saved, and is only logged.
					int myAdminStatus = Integer.parseInt(tmpSubModel.getC_Tracker_admin());
					Log.d(TAG, "updateAllTrackerStatus else " + tmpSubModel.getC_Tracker_name() + 
							"..control = " + tmpSubModel.getC_Tracker_control_type() + 
							"..admin  = " +  myAdminStatus );
					// The picked tracker gets notify "1": control type 3 for device type "A", and
					// "B" for any other device type. The admin is also saved here in its current
					// state.
					if(tmpSubModel.get_id() == oneTM.get_id()){
						// only for the switch admin 
						Log.d(TAG, "updateAllTrackerStatus switch " + tmpSubModel.getC_Tracker_name() + "..." + 
								tmpSubModel.get_id() + "..." + oneTM.get_id());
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
							
							// Other trackers keep their notify flag and take the control type
							// LocatorUtils derives from their device type, current type and that
							// flag.
							String myReturnControlType = lu.processCurrentControlType(tmpSubModel.getC_Tracker_device_type(), tmpSubModel.getC_Tracker_control_type(), currentTrackerAlarm);
							
							tmpSubModel.setC_Tracker_control_type(myReturnControlType);
							tmpSubModel.setC_Tracker_alarm_notify(tmpSubModel.getC_Tracker_alarm_notify());
							
							myDB.updateTracker(tmpSubModel);
							
						}						
					}
				}
			}		
			
			// Read back from the database, so the command carries the control type that was just
			// stored, not the one in the dialog's model.
			TrackerModel trackerModelByTrackerId = myDB.getTrackerModelByTrackerId(oneTM.get_id());
			Log.d(TAG, "updateAllTrackerStatus after updated send commandd " + trackerModelByTrackerId);
			if(trackerModelByTrackerId != null){
				Log.d(TAG, "updateAllTrackerStatus after updated send commandd getC_Tracker_name " + trackerModelByTrackerId.getC_Tracker_name());
				Log.d(TAG, "updateAllTrackerStatus after updated send commandd getC_Tracker_control_type " + trackerModelByTrackerId.getC_Tracker_control_type());
				//send message
				
				SendCommandUtils scu = new SendCommandUtils(mContext); 
				CommandModel oneCM = new CommandModel();
				// Type 7 command addressed to the locator's phone, naming the tracker's phone as
				// agent and its new control type as privilege. getCommandDetails completes it
				// before it is sent.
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
				onlyLocatorModel = myDB.getLocatorModel(onlyLocatorModel.get_id());
				//update security end time
				myDB.updateSecurityEndTime(onlyLocatorModel.get_id());
				NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				LocatorMessageProcessing.startResetting(mContext);
			}		
			// Rebuilds allMyTrackers, the dialog arrays and the labels, so the editor shows the
			// stored result.
			refreshingTrackerData();
		}catch(Exception e){
			Log.e(TAG, "selectedAdminIdPositionClickListener error " + e.toString());
		}finally{
			myDB.close();
		}
	}

	DialogInterface.OnClickListener allClickCancelListener = new DialogInterface.OnClickListener(){

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
		
	};
	/**
	 * Complete button of the alarm-notice dialog. It applies the checked states that the dialog
	 * wrote into allSelectAlarmTrackersStatus through updateAlarm.
	 */
	DialogInterface.OnClickListener alarmOkListener = new DialogInterface.OnClickListener(){

		public void onClick(DialogInterface dialog, int which) {
			updateAlarm();
			dialog.dismiss();
		}
		
	};	

	
	/**
	 * Builds and shows the dialog for the given id at once and returns null, so Activity's own
	 * dialog management keeps none of them. Dialogs use mContext as their owner, because this
	 * object is created by its own constructor and is not started by the system, so it has no
	 * window. An id without a branch, and SECURITY_MODES_DIALOG, show nothing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Not cancelable: the user must choose to send the settings now or later.
		if(id==CHANGING_SECURITY){
			new AlertDialog.Builder(mContext)
			.setTitle(mContext.getString(R.string.common_changing_security_status_title))
			.setMessage(String.format(mContext.getString(R.string.common_changing_security_status_content), onlyLocatorModel.getName()))
			.setCancelable(false)
			.setPositiveButton(R.string.common_changing_security_status_change_now, changeSecurityStatus)
			.setNegativeButton(R.string.common_changing_security_status_time, allClickCancelListener)			
			.create().show();
		}else if(id==ADMIN_ALARM_LIST_DIALOG){
			// Checked states come from allSelectAlarmTrackersStatus, which the dialog changes in
			// place as boxes are toggled. Cancel closes without calling updateAlarm, and the array
			// keeps those toggles until refreshingTrackerData rebuilds it.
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
			// Reloads the locator so the preselected row matches the stored g-sensor value. A
			// failed reload keeps the model already held.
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
			// Values outside 0 to 2 are used directly as the selected row.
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
			// The preselected row equals the stored reaction time, matching
			// reactionItemClickListener.
			new AlertDialog.Builder(mContext)
			.setTitle(mContext.getString(R.string.common_data_locator_reaction_time_title))
			.setSingleChoiceItems(reactionTimeAdapter, onlyLocatorModel.getReactionTimeInt(), reactionItemClickListener)
			.setCancelable(true)
			.setOnCancelListener(allCancelListener)
			.setNegativeButton(R.string.button_values_cancel, allClickCancelListener)
			.create().show();
		}else if(id == SECURITY_DISTANCE_DIALOG){
			
			// Reloaded for the same reason as the sensitivity dialog, so the preselection follows
			// the stored quick-location value.
			DBMgr myDb = new DBMgr(mContext);
			try{
				onlyLocatorModel = myDb.getLocatorModel(onlyLocatorModel.get_id());
			}catch(Exception e){
				
			}finally{
				myDb.close();
			}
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
			// Stored "9" preselects row 0, and stored "2" row 3, the inverse of
			// intervalItemClickListener.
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
			// The positive button runs confirmDeleteLocator, which sends the remove command,
			// deletes the data and leaves this screen.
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
	
	public void updateCalendarView(int oneMonth) {

	}

	/**
	 * Rebuilds the month grid of the calendar page for a month index counted within the current
	 * year. It adds a week-day header, then week rows of CalendarDateView cells with a line after
	 * each row, and ends with a shadow. For every cell it queries SecurityLogs for events on that
	 * day or spanning it. A day with events shows its first event, keeps its full list in
	 * allMySecurityEventsMap under the day number and gets this object as its click listener.
	 */
	private void refreshCalendarData(View UpdateCalendarView, int mySelectedMonth)
	{
   		DBMgr myDb = new DBMgr(mContext);
   		Cursor myDateCursor = null;
   		try
		{
			memo_calendar_viewSecurityHightlightsLayout = (RelativeLayout)UpdateCalendarView.findViewById(R.id.memo_calendar_viewSecurityHightlightsLayout);
			// Read from selectView, the page getAlarmMonthlyData inflated. Every caller here
			// passes that same page as UpdateCalendarView.
			monthChangeTV  = (TextView) selectView.findViewById(R.id.monthChangeTV);
			memo_calendar_viewRightBTN = (Button) UpdateCalendarView.findViewById(R.id.memo_calendar_viewRightBTN);
			memo_calendar_viewLeftBTN = (Button) UpdateCalendarView.findViewById(R.id.memo_calendar_viewLeftBTN);
			memo_calendar_viewSecurityBar = (RelativeLayout)UpdateCalendarView.findViewById(R.id.memo_calendar_viewSecurityBar);
			memo_calendar_viewTimeTV = (TextView) UpdateCalendarView.findViewById(R.id.memo_calendar_viewTimeTV);  
			
			monthChangeImageLeft = (ImageView)UpdateCalendarView.findViewById(R.id.monthChangeImageLeft);
			monthChangeImageRight = (ImageView)UpdateCalendarView.findViewById(R.id.monthChangeImageRight);
			
			monthChangeImageRight.setOnClickListener(this);
			monthChangeImageLeft.setOnClickListener(this);
			memo_calendar_viewLeftBTN.setOnClickListener(this);
			memo_calendar_viewRightBTN.setOnClickListener(this);

			if (debug) Log.d(TAG, " loading calendar getAlarmMonthlyData view " + UpdateCalendarView);
			memoCalendarTableLayout = (TableLayout) UpdateCalendarView.findViewById(R.id.memoCalendarTableLayout);
			if (debug) Log.d(TAG, " loading calendar getAlarmMonthlyData memoCalendarTableLayout " + memoCalendarTableLayout);
			memoCalendarTableLayout.removeAllViews();
			if (debug) Log.d(TAG, "memo_calendar_viewSecurityBar." + memo_calendar_viewSecurityBar.getWidth());

			Calendar mCal  = Calendar.getInstance();
			Calendar selectedCal = Calendar.getInstance();
			this.mySelectedMonth = mySelectedMonth;
			selectedCal.setTime(mCal.getTime());
			
			if(D)
			{
				if(debug) Log.d(TAG, "mCal = " + new SimpleDateFormat("yyyyMMdd").format(mCal.getTime()));
				if(debug) Log.d(TAG, "selectedCal = " + new SimpleDateFormat("yyyyMMdd").format(selectedCal.getTime()));
			}
			
			// Day of the week
			TableRow tableRow = null;
			tableRow = new TableRow(mContext);
			tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// Header labels come from a string array, one header cell per entry.
			String[] weekName = mContext.getResources().getStringArray(R.array.week_name);
			if(debug) Log.d(TAG, "weekName.length  = " + weekName.length);

			for(int i=0; i<weekName.length; i++)
			{
				CalendarWeekHeaderView headerView = new CalendarWeekHeaderView(mContext);
				if(debug) Log.d(TAG, "headerView  = " + headerView);
				if(debug) Log.d(TAG, "headerView  i = " + i);
				if(debug) Log.d(TAG, "headerView  weekName[i]= " + weekName[i]);
				headerView.setHeaderName(weekName[i]);
				
				// The last column has no separator on its right, and the first and last columns, i
				// == 0 and 6, get white text.
				if (i == 6)
				{ 
					headerView.setRightSepVisible(View.INVISIBLE);
					if(debug) Log.d(TAG, "headerView  weekName[i]= INVISIBLE");
				}
				else
				{ 
					headerView.setRightSepVisible(View.VISIBLE);
					if(debug) Log.d(TAG, "headerView  weekName[i]= VISIBLE");
				}
				
				if(i == 0 || i == 6)
				{
					headerView.setHeaderTextColor(Color.WHITE);
				}

				tableRow.addView(headerView);
			}
			
			// Add separation
			memoCalendarTableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			addSeparationLine();
			
			// Days
			Calendar cal  = Calendar.getInstance();
			// A month of 12 wraps to 0 with mCal's year moved forward by one, and -1 wraps to 11
			// with the year moved back. cal's year is overwritten from mCal just below.
			if(mySelectedMonth > 11)
			{
				mySelectedMonth = 0;
				mCal.set(Calendar.YEAR,  mCal.get(Calendar.YEAR)+1);
				cal.set(Calendar.YEAR,  mCal.get(Calendar.YEAR)+1);
			}
			else if (mySelectedMonth < 0)		
			{
				mySelectedMonth = 11;
				mCal.set(Calendar.YEAR,  mCal.get(Calendar.YEAR)-1);
				cal.set(Calendar.YEAR,  mCal.get(Calendar.YEAR)-1);
			}
			// Steps back from the first of the month by its day-of-week number, 1 for Sunday to 7
			// for Saturday. The loop adds a day before each cell, so the first cell is the Sunday
			// on or before the first. A month starting on Wednesday (4) goes back 4 days to
			// Saturday, and the first cell is the following Sunday.
			cal.setTime(mCal.getTime());
			cal.set(Calendar.MONTH,mySelectedMonth);
			cal.set(Calendar.DATE,1);
			cal.add(Calendar.DATE,-cal.get(Calendar.DAY_OF_WEEK));
			
			monthChangeTV.setText(mCal.get(Calendar.YEAR)+ "/" + (mySelectedMonth+1));
		   	if( cal.get(Calendar.DAY_OF_WEEK) != 5 && cal.getMaximum(Calendar.DATE)<=29){
		   	ROWS = 5;
			}else{
		   	ROWS = 6;
		   	}
			int  timesCnt = 0;
		    allMySecurityEventsMap = new HashMap<String, ArrayList<SecurityLogModel>>();
		    Calendar tmpCal = Calendar.getInstance();
		    Calendar baseCal = Calendar.getInstance();
			for (int j = 0; j < ROWS; j++)
			{      
				tableRow = new TableRow(mContext);
				tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				for (int k=0; k<7; k++)
				{
					cal.add(Calendar.DATE, 1);
					tmpCal.setTime(cal.getTime());
					tmpCal.set(Calendar.MONTH,mySelectedMonth);
					
				    ArrayList<SecurityLogModel> tmpList=null;
					CalendarDateView dateView = new CalendarDateView(mContext, cal);
					// Midnight of the cell's day. Events that start before it and end after it, or
					// have no end, are included through rangeDate.
					baseCal.set(tmpCal.get(Calendar.YEAR), tmpCal.get(Calendar.MONTH), tmpCal.get(Calendar.DATE), 0, 0, 0);
					if(debug) Log.d(TAG, " one baseCal " + baseCal);
					
					// Events that started before this day and are still open or end after it
					String rangeDate = " or (starttime < '"+sdf.format(baseCal.getTime())+"' and ( endTime> '"+sdf.format(baseCal.getTime())+"' or endTime ='' ))";
					if(debug) Log.d(TAG, " one rangeDate " + rangeDate);
					// Rows are matched on Calendar's 0-based month, the day and the year as text,
					// so an event in March must be stored with month "2".
					String whereString = "locator_id = "+locatorId+" AND (month = '"+tmpCal.get(Calendar.MONTH)+
							"' AND "+"date = '"+tmpCal.get(Calendar.DATE)+"' AND "+
							"year = '"+tmpCal.get(Calendar.YEAR)+"' ) "+rangeDate;
					if(debug) Log.d(TAG, " one whereString " + whereString);
					// Events come back in creation order, so the first one passed to the cell is
					// the earliest created.
					myDateCursor = myDb.selectWhere("SecurityLogs", whereString, " createtime asc");
					if(debug) Log.d(TAG, " one myDateCursor " + myDateCursor);
					if(debug) Log.d(TAG, " one start timesCnt " + timesCnt);
					if(debug) Log.d(TAG, " one myDateCursor sql locator_id = "+locatorId+" AND month = '"+tmpCal.get(Calendar.MONTH)+
							"' AND "+"date = '"+tmpCal.get(Calendar.DATE)+"' AND "+
							"year = '"+tmpCal.get(Calendar.YEAR)+"'  ");
					try
					{
						if (myDateCursor != null && myDateCursor.getCount() > 0)
						{   
							// Restarts the count for each day, so only the first event of the day
							// is passed to the cell.
							timesCnt = 0;

							if(debug) Log.d(TAG, " one tmpCal.get(Calendar.DATE) " + tmpCal.get(Calendar.DATE));
							if(debug) Log.d(TAG, " one myDateCursor.getCount() " + myDateCursor.getCount());
							if(debug) Log.d(TAG, " one start timesCnt " + timesCnt);
							tmpList = new ArrayList<SecurityLogModel>();
							myDateCursor.moveToFirst();
							while (!myDateCursor.isAfterLast())
							{
								SecurityLogModel slm = new SecurityLogModel(myDateCursor);
								slm.setMonth(String.valueOf(tmpCal.get(Calendar.MONTH)));
								slm.setDate(String.valueOf(tmpCal.get(Calendar.DATE)));
								if(timesCnt == 0) dateView.setDate(tmpCal, slm);
								tmpList.add(slm);
								timesCnt ++;
								myDateCursor.moveToNext();
							}
							if(debug) Log.d(TAG, " one end timesCnt " + timesCnt);
							// Keyed by the day of month as text, the same text set as the cell's
							// tag below, which onDateClick uses to find the list.
							allMySecurityEventsMap.put(tmpCal.get(Calendar.DATE)+"", tmpList);
							dateView.setHeaderTextColor(mContext.getResources().getColor(R.color.CalendarDateTextColor));
							dateView.setOnDateClickListener(this);
						}
						else
						{
							// A day without events shows only its date and gets no click listener.
							dateView.setDate(tmpCal,null);
						}
						dateView.setTag(tmpCal.get(Calendar.DATE)+ "");
					}
					catch (Exception e)
					{
						Log.e(TAG, "getting onedate error " + e.toString());
					}
					finally
					{
						if (myDateCursor != null)
						{
							myDateCursor.close();
							myDateCursor = null;
						}
					}

					tableRow.addView(dateView);   
				}

				//Seperation between days.
				memoCalendarTableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				addSeparationLine();
			}
			
			// The shadow is added after the last separator, as the final child of the table.
			ImageView shadow = new ImageView(mContext);
			shadow.setBackgroundResource(R.drawable.calendar_shadow);
			shadow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			memoCalendarTableLayout.addView(shadow);
			memoCalendarTableLayout.invalidate();
		}
		catch (Exception e)
		{
			Log.e(TAG, "error in refreshMonthly security data" + e.toString());
		}
		finally
		{
			if (myDateCursor != null)
			{
				myDateCursor.close();
			}
			myDb.close();
		}
	}
	
	/**
	 * Inflates a fresh calendar page for the given locator, binds its month and bar arrows to this
	 * object, and builds the current month through refreshCalendarData. It returns the page, or
	 * the partly built page if a step fails.
	 */
	public View getAlarmMonthlyData(long locatorId, int oneMonth)
	{
		UpdateCalendarView = UpdateCalendarView;
		this.locatorId = locatorId;
   		DBMgr myDb = new DBMgr(mContext);
   		Cursor myDateCursor = null;
   		boolean needcloseCursor = false;
   		
		try
		{
    		if (debug) Log.d(TAG," loading calendar getAlarmMonthlyData start ");

			// A new page is inflated on every call, so the widget fields always point at the page
			// returned last.
			selectView = inflater.inflate(R.layout.memo_calendar_view,null,false);

			memo_calendar_viewSecurityHightlightsLayout = (RelativeLayout)selectView.findViewById(R.id.memo_calendar_viewSecurityHightlightsLayout);
			monthChangeTV  = (TextView) selectView.findViewById(R.id.monthChangeTV);
			memo_calendar_viewRightBTN = (Button) selectView.findViewById(R.id.memo_calendar_viewRightBTN);
			memo_calendar_viewLeftBTN = (Button) selectView.findViewById(R.id.memo_calendar_viewLeftBTN);
			memo_calendar_viewSecurityBar = (RelativeLayout)selectView.findViewById(R.id.memo_calendar_viewSecurityBar);
			memo_calendar_viewTimeTV = (TextView) selectView.findViewById(R.id.memo_calendar_viewTimeTV);
			
			monthChangeImageLeft = (ImageView)selectView.findViewById(R.id.monthChangeImageLeft);
			monthChangeImageRight = (ImageView)selectView.findViewById(R.id.monthChangeImageRight);
			
			monthChangeImageRight.setOnClickListener(this);
			monthChangeImageLeft.setOnClickListener(this);
			memo_calendar_viewLeftBTN.setOnClickListener(this);
			memo_calendar_viewRightBTN.setOnClickListener(this);

			if (debug) Log.d(TAG, " loading calendar getAlarmMonthlyData selectView " + selectView);
			memoCalendarTableLayout = (TableLayout) selectView.findViewById(R.id.memoCalendarTableLayout);
			if (debug) Log.d(TAG, " loading calendar getAlarmMonthlyData memoCalendarTableLayout " + memoCalendarTableLayout);
			memoCalendarTableLayout.removeAllViews();
			if (debug) Log.d(TAG, "memo_calendar_viewSecurityBar." + memo_calendar_viewSecurityBar.getWidth());


		    Calendar mCal = Calendar.getInstance();
	   	   
    		// mySelectedMonth starts at Calendar's 0-based current month, so the title adds 1:
    		// month index 0 shows as "/1".
    		mySelectedMonth = mCal.get(Calendar.MONTH);
		    monthChangeTV.setText(mCal.get(Calendar.YEAR)+ "/" + (mySelectedMonth+1));
		    Log.d(TAG," getAlarmMonthlyData ");
    		refreshCalendarData(selectView, mySelectedMonth);
		}
		catch(Exception e)
		{
			Log.e(TAG," error getAlarmMonthlyData " + e.toString());
		}
		finally
		{
			if (needcloseCursor)
			{
				myDateCursor.close();
			}
			myDb.close();
		}
		
		return selectView;
	}
	
	// Works out the title, start margin and width of a security event's bar on the day's time line
 	private SecurityLogModel parseTimeLength(SecurityLogModel sm){
		
		// Works out how a security event is drawn on its day's bar: a start margin and a width in
		// pixels at a pixels-per-minute rate chosen by screen density, plus a title with the day
		// and the start and end times. An event that starts before the day, ends after it or has
		// no end is first clipped to that day's 00:00:00 or 23:59:59, which also rewrites the
		// model's times. The density lookup needs mContext to be an Activity.
		Calendar tmpStartCal = Calendar.getInstance(); 
		Calendar tmpEndCal = Calendar.getInstance();
		Calendar dayStartCal = Calendar.getInstance();
		int startingPlace = 0;
		StringBuffer oneTitle = new StringBuffer();

		// Pixels per minute: 0.46 at 320 dpi or more, 0.31 from 240 dpi with a 10-pixel left
		// shift, 0.29 at 160 dpi or less, and 0.3 otherwise. A whole day of 1440 minutes is then
		// about 662, 446, 418 or 432 pixels wide.
		float oneMinPix = (float) 0.3;
		DisplayMetrics dm = new DisplayMetrics();
		int mymarginPx = 0;
		try {
			((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
			Log.d(TAG, "alarm Security oneMinPix"  + dm.densityDpi);
			if (dm.densityDpi >= 320){
				oneMinPix = (float) 0.46;
			}else if (dm.densityDpi >= 240){
				oneMinPix = (float) 0.31;
				mymarginPx = 10;
			}else if (dm.densityDpi <= 160){
				oneMinPix = (float) 0.29;
			}
	
		} catch (Exception e) {
			Log.e(TAG,"alarm Security ERROR　"+e.toString());
		}

		 
		Log.d(TAG, "alarm Security oneMinPix" + oneMinPix);
		long marginMins = 0;
		int imageSize= 0 ;
		try {
			// an event that started on an earlier day is clipped to the start of this day
			if (sdf.parse(sm.getStarttime()).getMonth()  !=  Integer.parseInt(sm.getMonth()) 
					|| sdf.parse(sm.getStarttime()).getDate() !=  Integer.parseInt(sm.getDate())){
				// Date.getMonth is 0-based like the month text refreshCalendarData stored, so the
				// test above compares like with like. The clipped start is midnight of the model's
				// own year, month and date.
				Calendar subStartCal = Calendar.getInstance();
				subStartCal.set(Integer.parseInt(sm.getYear()), 
						Integer.parseInt(sm.getMonth()), 
						Integer.parseInt(sm.getDate()), 0,0,0); 
			  
				sm.setStarttime(sdf.format(subStartCal.getTime()));
			}
		 	
			tmpStartCal.setTime( sdf.parse(sm.getStarttime()));
			dayStartCal.setTime( sdf.parse(sm.getStarttime()));
			dayStartCal.set(Calendar.HOUR_OF_DAY, 0);
			dayStartCal.set(Calendar.MINUTE, 0);
		
			// Minutes since midnight. An event starting at 08:30 gives 510 minutes, and at 0.3
			// pixels per minute a margin of 153 pixels.
			marginMins = (tmpStartCal.getTimeInMillis() - dayStartCal.getTimeInMillis())   /  1000 / 60; 
		
			if (debug) 	Log.d(TAG, " one sm.getStarttime() " + sm.getStarttime());
			if (debug)	Log.d(TAG, " one marginMins " + marginMins);
		
			startingPlace =   Math.round(marginMins * oneMinPix);
			if (debug)	Log.d(TAG, " one startingPlace " + startingPlace);

			oneTitle.append(sm.getYear() + "/" + (Integer.parseInt(sm.getMonth())+1) + "/" + sm.getDate() );
	 		String tmpMinute = "";
			if (tmpStartCal.get(Calendar.MINUTE) < 10 ){
				tmpMinute = "0" + tmpStartCal.get(Calendar.MINUTE);
			}else {
				tmpMinute =    String.valueOf(tmpStartCal.get(Calendar.MINUTE));
			}
		
			oneTitle.append(" " + tmpStartCal.get(Calendar.HOUR_OF_DAY)  + " : " + tmpMinute    );
 	 
		 
			// an event without an end, or ending on a later day, is clipped to the end of this day
			if (sm.getEndTime() == null || "".equals( sm.getEndTime())
					|| sdf.parse(sm.getEndTime()).getMonth() !=  Integer.parseInt(sm.getMonth())
					|| sdf.parse(sm.getEndTime()).getDate() !=  Integer.parseInt(sm.getDate())
					){
				Calendar subEndCal = Calendar.getInstance();
				subEndCal.set(Integer.parseInt(sm.getYear()), 
						Integer.parseInt(sm.getMonth()), 
						Integer.parseInt(sm.getDate()), 23,59,59); 
			  
				sm.setEndTime(sdf.format(subEndCal.getTime()));
			}

			tmpEndCal.setTime(sdf.parse(sm.getEndTime()  ));
			if (debug) Log.d(TAG, " one sm.getEndTime() " +  sm.getEndTime()  );
	
			if (tmpEndCal.get(Calendar.MINUTE) < 10 ){
				tmpMinute = "0" + tmpEndCal.get(Calendar.MINUTE);
			}else {
				tmpMinute =    String.valueOf(tmpEndCal.get(Calendar.MINUTE));
				if (tmpMinute.length() == 1){
					tmpMinute = "0" + tmpMinute;
				}
			}
			oneTitle.append(" ~ " + tmpEndCal.get(Calendar.HOUR_OF_DAY)  + " : " + tmpMinute    );
		
	 
			// The width is the duration in whole minutes times the rate. 08:30 to 10:00 is 90
			// minutes, 27 pixels at 0.3, which the minimum below raises to 38.
			imageSize = Math.round(((tmpEndCal.getTimeInMillis() - tmpStartCal.getTimeInMillis()) / 1000 / 60) * oneMinPix);
			if (debug) Log.d(TAG, " one imageSize " +  imageSize );
 
	    } catch (Exception e) {
	     	// On any parse failure the bar falls back to margin 0, width 17 and a plain date
	     	// title. The finally block still runs before this return and raises the width to 38,
	     	// or to 56 at 320 dpi or more.
	     	startingPlace = 0;
			imageSize  = 17;
			oneTitle.setLength(0);
			oneTitle.append(sm.getYear() + " / " + sm.getMonth() + " / " + sm.getDate());
			Log.e(TAG, "parseTimeLength error " + e.toString());
			return sm;
		} finally {
			// to make sure the minimum bar width
			if (dm.densityDpi >= 320){
				if (imageSize < 56) imageSize = 56;
			}else {
				if (imageSize < 38) imageSize = 38;
			}
			
			// The density's left shift is applied last, so from 240 to 319 dpi an event starting
			// at midnight gets a margin of -10.
			sm.setTitle(oneTitle.toString());
			sm.setMyDisplayWidth(imageSize);
			//final setup startingPlace and imgSize
			sm.setStartMargin(startingPlace - mymarginPx);
			if (debug) Log.d(TAG, " final return startingPlace " +  startingPlace );
			if (debug) 	Log.d(TAG, " final marginMins " + marginMins);
			if (debug)  Log.d(TAG, " final return imageSize " +   imageSize  );
		} 
	 
		return sm;
		
	} 
	
	/**
	 * Builds the location-report list page. On first use it inflates the page and
	 * MapControllerMapView; otherwise it empties both map layouts. It lists this locator's report
	 * type 0 SMS logs, newest first, through HistoryListAdapter, filtered to dqm's millisecond
	 * range when dqm has a start date of 0 or more. An empty result shows the empty label in place
	 * of the list. It also loads the two marker drawables the map builders use. Only myType 0 runs
	 * a query; another type returns the page with the list left as it was.
	 */
	public View getMyLocationLogsData( long locatorId , int myType, DateQueryModel dqm ){
		
		if (historyView == null){
			historyView = inflater
					.inflate(R.layout.locator_history_list, null, false);
 			myLocationsList = (ListView)historyView.findViewById(R.id.historyListMainView);
 	 		pick_date_range_TimeTV_Normal = (TextView) historyView.findViewById(R.id.pick_date_range_TimeTV);
 	 		pick_date_range_CloseIB_Normal = (ImageButton) historyView.findViewById(R.id.pick_date_range_CloseIB);
			locator_history_list_range_layout = (RelativeLayout) historyView.findViewById(R.id.locator_history_list_range_layout);

			locator_history_list_mapLayout = (RelativeLayout) historyView.findViewById(R.id.locator_history_list_mapLayout);

		}else {
			locator_history_list_mapLayout.removeAllViews();
	 		locator_history_list_mapLayout.removeAllViewsInLayout();
	 		locator_history_list_mapLayout.invalidate();
	 		
	  		if (locator_history_list_alarm_mapLayout != null){
	  			locator_history_list_alarm_mapLayout.removeAllViews();
	  			locator_history_list_alarm_mapLayout.removeAllViewsInLayout();
	  			locator_history_list_alarm_mapLayout.invalidate();
 	  			
	  		}
		}
 		
 		// Shared with getAlarmLogData: whichever runs first inflates the map page and binds its
 		// buttons, so both history pages drive the same map.
 		if (MapControllerMapView == null){
 			MapControllerMapView = inflater.inflate(R.layout.history_map_view, null);
  			if (debug)  Log.d(TAG, "AVU getLocationMapView MapControllerMapView " + MapControllerMapView);
			
			if (debug)  Log.d(TAG, "AVU getLocationMapView onlyMapView " + onlyMapView);
  			
 			
				onlyMapView = (MapView) MapControllerMapView.findViewById(R.id.map);
		 		locator_mapmode_mapmode_buttonsLayout = (RelativeLayout) MapControllerMapView.findViewById(R.id.locator_mapmode_mapmode_buttonsLayout);
		 		locator_mapmode_mapmode_buttonsLayout.setVisibility(View.VISIBLE);
		  		locator_mapmode_mapmode_prevBTN = (Button) MapControllerMapView.findViewById(R.id.locator_mapmode_mapmode_prevBTN);
		 		locator_mapmode_mapmode_nextBTN = (Button) MapControllerMapView.findViewById(R.id.locator_mapmode_mapmode_nextBTN);
		 		locator_mapmode_mapmode_lessBTN = (Button) MapControllerMapView.findViewById(R.id.locator_mapmode_mapmode_lessBTN);
		 		locator_mapmode_mapmode_moreBTN = (Button) MapControllerMapView.findViewById(R.id.locator_mapmode_mapmode_moreBTN);
		 		locator_mapmode_mapmode_zoomInBTN = (Button) MapControllerMapView.findViewById(R.id.locator_mapmode_mapmode_zoomInBTN);
		 		locator_mapmode_mapmode_zoomOutBTN = (Button) MapControllerMapView.findViewById(R.id.locator_mapmode_mapmode_zoomOutBTN);
		 		locator_mapmode_mapmode_zoomInBTN.setVisibility(View.VISIBLE);
		 		locator_mapmode_mapmode_zoomOutBTN.setVisibility(View.GONE);
		  		locator_mapmode_mapmode_prevBTN.setOnClickListener(this);
		 		locator_mapmode_mapmode_nextBTN.setOnClickListener(this);
		 		locator_mapmode_mapmode_lessBTN.setOnClickListener(this);
				locator_mapmode_mapmode_moreBTN.setOnClickListener(this);
				locator_mapmode_mapmode_zoomOutBTN.setOnClickListener(this);
				locator_mapmode_mapmode_zoomInBTN.setOnClickListener(this);
				no_data_record_layout = (TextView) MapControllerMapView.findViewById(R.id.no_data_record_layout);
				no_data_record_layout.setVisibility(View.INVISIBLE);
 		}

 		// Bound and shown on every call, because getLocationAlarmMapView hides less and more, and
 		// the location route needs them again.
 		locator_mapmode_mapmode_lessBTN.setOnClickListener(this);
 		locator_mapmode_mapmode_moreBTN.setOnClickListener(this);
 		locator_mapmode_mapmode_zoomInBTN.setOnClickListener(this);
		locator_mapmode_mapmode_zoomOutBTN.setOnClickListener(this);
 		locator_mapmode_mapmode_moreBTN.setVisibility(View.VISIBLE);
 		locator_mapmode_mapmode_lessBTN.setVisibility(View.VISIBLE);
 		locator_mapmode_mapmode_zoomInBTN.setVisibility(View.VISIBLE);
		
		historyListEmptyView = (TextView)historyView.findViewById(R.id.historyListEmptyView);
		myLocationsList.setVisibility(View.VISIBLE);
		DBMgr myDB = new DBMgr( mContext );
		Cursor oneCursor = null;
		// Loaded here so that generateData and generateDataAlarm have markers before any map
		// build.
		standByDrawable = mContext.getResources().getDrawable(R.drawable.object_standby_s);
		securityByDrawable = mContext.getResources().getDrawable(R.drawable.object_point_red);
		
		StringBuffer myWhereSql = new StringBuffer();
		try {
			if (myType == 0 ){
			 
				myWhereSql.setLength(0);
				myWhereSql.append("locator_id = " + locatorId  + " " );
				myWhereSql.append(" AND report_type = '0' "   );
				Log.d(TAG, "getMyLocationLogsData myWhereSql " + myWhereSql);
				Log.d(TAG, "getMyLocationLogsData dqm " + dqm);
				if (dqm != null){
					Log.d(TAG, "getMyLocationLogsData dqm.getSelectedStartDate() " + dqm.getSelectedStartDate());
					Log.d(TAG, "getMyLocationLogsData getStartCalString " + dqm.getStartCalString());
					Log.d(TAG, "getMyLocationLogsData getEndCalString " + dqm.getEndCalString());
					Log.d(TAG, "getMyLocationLogsData dqm.getSelectedStartDate() " + dqm.getStartCalString());
					
					// A start date below 0 counts as no range: no filter is added and the banner
					// is not changed here.
					if (dqm.getSelectedStartDate() >= 0){
						locator_history_list_range_layout.setVisibility(View.VISIBLE);
						myWhereSql.append(" AND ( sms_time_millis  >= " + dqm.getStartCalMillis() );
						myWhereSql.append(" AND sms_time_millis <= " + dqm.getEndCalMillis() + " )");
						Log.d(TAG, "getMyLocationLogsData myWhereSql " + myWhereSql);
						
						pick_date_range_CloseIB_Normal.setOnClickListener(this);
						pick_date_range_TimeTV_Normal.setText(	mContext.getString(R.string.common_data_date_picker_start)
								+ dqm.getStartCalShortString()
								+ mContext.getString(R.string.common_data_date_picker_end)
								+ dqm.getEndCalShortString());
						
					}
				}else {
					locator_history_list_range_layout.setVisibility(View.GONE);
				}
				
				// Newest first by the sms_time column.
				oneCursor = myDB.selectWhere("SMSLogs", myWhereSql.toString() , "sms_time desc ");
			
				Log.d(TAG, "oneCursor " + oneCursor.getCount());
				if (oneCursor.getCount() ==0  ) {
					Log.d(TAG, "oneCursor " + oneCursor.getCount());
					historyListEmptyView.setVisibility(View.VISIBLE);
					myLocationsList.setVisibility(View.GONE);
					if (dqm  != null && dqm.getSelectedStartDate()>= 0 ){
						
						locator_history_list_range_layout.setVisibility(View.VISIBLE);
					}else {
						locator_history_list_range_layout.setVisibility(View.GONE);
					}
				}else {
					historyListEmptyView.setVisibility(View.GONE);
					myLocationsList.setVisibility(View.VISIBLE);
					historyLocationEA = new HistoryListAdapter(mContext, oneCursor, myType);
					myLocationsList.setAdapter(historyLocationEA);
					Log.d(TAG, "   historyLocationEA.getCount() " + historyLocationEA);
					Log.d(TAG, "   historyLocationEA.getCount() " + historyLocationEA.getCount());
				}
									
				Log.d(TAG, "   historyLocationEA.getCount() " + historyLocationEA);
				Log.d(TAG, "  oneCursor.getCount() ) " + oneCursor.getCount());
				// Checked again against the adapter and the current count, so a list shown by an
				// earlier call is hidden when this query is empty.
				if ( historyLocationEA != null && historyLocationEA.getCount() > 0 && oneCursor.getCount() > 0 ){
					 
					historyListEmptyView.setVisibility(View.GONE);
					myLocationsList.setVisibility(View.VISIBLE);
		
				}else {
					historyListEmptyView.setVisibility(View.VISIBLE);
					Log.d(TAG, "historyListEmptyView VISIBLE " + historyListEmptyView);
					myLocationsList.setVisibility(View.GONE);
					if (dqm  != null && dqm.getSelectedStartDate()>= 0 ){
						locator_history_list_range_layout.setVisibility(View.VISIBLE);
					}else {
						locator_history_list_range_layout.setVisibility(View.GONE);
					}
					
		
				} 
			} 
	
		} catch (Exception e) {
			Log.e(TAG, "getMyLocationLogsData error " + e.toString());
		} finally {
			if ( oneCursor != null  ){
				oneCursor.close();
			}
		 	
			myDB.close();
					
		}
		
		return historyView;
	}
 	 
	/**
	 * Draws the clicked day's security events as bars. Each event gets one ImageView, sized and
	 * placed by parseTimeLength and tagged with its index; the first bar is highlighted and its
	 * title shown. The selected-date look then moves from the previous cell to this one. Only
	 * cells with events get this listener, so the tag normally finds a list in
	 * allMySecurityEventsMap.
	 */
	@Override
	public void onDateClick(CalendarDateView dateView, Calendar cal) {
		 
		if (memo_calendar_viewSecurityHightlightsLayout != null ){
			memo_calendar_viewSecurityHightlightsLayout.removeAllViews();
		}
		
	 	if (debug)  Log.d(TAG, "onDateClicked starting ");   
		if (debug)  Log.d(TAG, "dateView " + dateView);                                                                    
		if (debug)  Log.d(TAG, "cal " + cal);
		if (debug) 	Log.d(TAG, "getTag " + dateView.getTag());
	 	
	 	String myDate = (String) dateView.getTag();
	 	ImageView oneImage = new ImageView(mContext);
	   	// The tag is the day number as text, set by refreshCalendarData when it stored the day's
	   	// events.
	   	if (allMySecurityEventsMap.containsKey(myDate)){
	   		ArrayList<SecurityLogModel> tmpList = allMySecurityEventsMap.get(myDate);
	  
	   		if (tmpList != null){
	   			maxSecurityTimeIndex = tmpList.size();
	   			securityTimeIndexTitle = new HashMap<String,String>();
	   			for (int i=0; i< tmpList.size(); i++){
	   				SecurityLogModel oneSM = tmpList.get(i);
	   				oneSM = parseTimeLength(oneSM);
	   			 
					// Width and left margin come from parseTimeLength, in pixels, and each bar is
					// centered vertically in the highlights layout.
					RelativeLayout.LayoutParams oneRelative = new RelativeLayout.LayoutParams(oneSM.getMyDisplayWidth(), 
						    RelativeLayout.LayoutParams.WRAP_CONTENT );
							        oneRelative.addRule(RelativeLayout.CENTER_VERTICAL);
							        oneRelative.addRule(RelativeLayout.LEFT_OF);
							        oneRelative.setMargins(oneSM.getStartMargin(), 0, 0, 0);
				   	oneImage = new ImageView(mContext);
			 		oneImage.setLayoutParams(oneRelative);
			 		oneImage.requestLayout();
			 		oneImage.setTag(i);
			 		
			 		 
			 		// Bar 0 starts selected, which resets the arrows' index for the new day.
			 		if ( i==0){
			 			selectedSecurityTimeIndex = 0;
			   			oneImage.setBackgroundResource(R.drawable.bar_security_selecte);
			   			memo_calendar_viewTimeTV.setText(oneSM.getTitle() );
			 		}else {
			 			oneImage.setBackgroundResource(R.drawable.bar_security_on);
			 		}
			 		
			 		securityTimeIndexTitle.put(i+"", oneSM.getTitle());
			 	   	oneImage.setLayoutParams(oneRelative);
			 	   	 oneImage.requestLayout();
			 		memo_calendar_viewSecurityHightlightsLayout.addView(oneImage, oneRelative );
	   			}
	   			
	   		}
	  
	   	}
	    
		// The old cell's normal look is restored before this one is highlighted, so only one cell
		// stands out.
		if (selectedDateView != null ) {
			selectedDateView.setDateBackgroundResource(
					R.drawable.calendar_single_date);
			selectedDateView.setHeaderTextColor(mContext.getResources().getColor(R.color.CalendarDateTextColor));
			dateView.setDateBackgroundResource(R.drawable.calendar_single_date_selected);
			dateView.setHeaderTextColor(mContext.getResources().getColor(R.color.White));
		}else {
			selectedDateView = dateView;
			selectedDateView.setDateBackgroundResource(R.drawable.calendar_single_date_selected);
			selectedDateView.setHeaderTextColor(mContext.getResources().getColor(R.color.White));
			
		} 
		
		selectedDateView = dateView;
	} 
	
	/**
	 * Builds the alarm list page: report type 1 logs of the locator, newest first by
	 * sms_time_millis, optionally limited to dqm's range, shown through
	 * HistoryNewListAlarmAdapter. Tapping a row opens that row's batch on the alarm map through
	 * getLocationAlarmMapView, with the range LocatorHistory holds. Like getMyLocationLogsData, it
	 * inflates the shared map page if no list builder has yet. An exception ends the build without
	 * a log, and the page is returned as it stands.
	 */
	public View getAlarmLogData(long locatorId, DateQueryModel dqm) {
		Cursor oneCursor = null;

		if(alarmHistoryView == null) {
			alarmHistoryView = inflater.inflate(R.layout.locator_history_list, null, false);
			alarmLocationsList = (ListView)alarmHistoryView.findViewById(R.id.historyListMainView);
			locator_alarm_history_list_range_layout = (RelativeLayout)alarmHistoryView.findViewById(R.id.locator_history_list_range_layout);
			alarm_date_range_timeTV = (TextView)alarmHistoryView.findViewById(R.id.pick_date_range_TimeTV);
			pick_date_range_CloseIB_Alarm = (ImageButton) alarmHistoryView.findViewById(R.id.pick_date_range_CloseIB);
			locator_history_list_alarm_mapLayout = (RelativeLayout)alarmHistoryView.findViewById(R.id.locator_history_list_alarm_mapLayout);

		}else{
			locator_history_list_alarm_mapLayout.removeAllViews();
			locator_history_list_alarm_mapLayout.removeAllViewsInLayout();
			locator_history_list_alarm_mapLayout.invalidate();
		}
		// Same lazy setup of the shared map page as in getMyLocationLogsData. Both methods bind
		// the same buttons, so either can come first.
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
			no_data_record_layout.setVisibility(View.INVISIBLE);
		}
		DBMgr myDB = new DBMgr(mContext);
		standByDrawable = mContext.getResources().getDrawable(R.drawable.object_standby_s);
		alarmLocationsList.setVisibility(View.VISIBLE);
		historyAlarmListEmptyView = (TextView)alarmHistoryView.findViewById(R.id.historyListEmptyView);
		
		StringBuffer myWhereSql = new StringBuffer();
		try {
			myWhereSql.setLength(0);
			myWhereSql.append("locator_id = "
					+ locatorId + " ");
			// alarm reports only
			myWhereSql.append(" AND ( report_type = '1' ");
			myWhereSql.append(" ) ");

			if(dqm != null) {
				Log.d(TAG, "getMyLocationLogsData dqm.getSelectedStartDate() " + dqm.getSelectedStartDate());
				Log.d(TAG, "getMyLocationLogsData getStartCalString " + dqm.getStartCalString());
				Log.d(TAG, "getMyLocationLogsData getEndCalString " + dqm.getEndCalString());
				Log.d(TAG, "getMyLocationLogsData getStartCalShortString() " + dqm.getStartCalShortString());
				Log.d(TAG, "getMyLocationLogsData getEndCalShortString() " + dqm.getEndCalShortString());
				// Only a start date of 0 or more applies the range, shows the close button and
				// fills the banner text.
				if(dqm != null && dqm.getSelectedStartDate() >=0){
					locator_alarm_history_list_range_layout.setVisibility(View.VISIBLE);
					myWhereSql.append(" AND ( sms_time_millis  >= " + dqm.getStartCalMillis());
					myWhereSql.append(" AND sms_time_millis <= "+ dqm.getEndCalMillis() +" )");

					Log.d(TAG, "getMyLocationLogsData myWhereSql " + myWhereSql);
					pick_date_range_CloseIB_Alarm.setVisibility(View.VISIBLE);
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
			
			// onlyLocatorModel is reloaded here, because the row click below reads it and
			// getLocationAlarmMapView needs its photo path.
			oneCursor = myDB.selectWhere("SMSLogs",myWhereSql.toString(),"sms_time_millis desc ");
			onlyLocatorModel = myDB.getLocatorModel(locatorId);
			
			
			Log.d(TAG, "alarm logs history set " + oneCursor.getCount());
			// An empty result also hides the range banner, which the location list keeps visible
			// while a range is set.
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
				// The tapped row is tinted, and its item's locator id and id are passed as the
				// locator and the batch to show.
				alarmLocationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
						view.setBackgroundColor(mContext.getResources().getColor(
								R.color.GSMFillAlarmColor));
						Log.d(TAG, "historyLocationAlarmEA onItemClick, position = "+position+", id = "+ id);
						long oneSingleData = historyLocationAlarmEA.getItemId(position);
						Log.d(TAG, "historyLocationAlarmEA onItemClick, onlyLocatorModel = "+ onlyLocatorModel);
						Log.d(TAG, "historyLocationAlarmEA onItemClick, onlyLocatorModel.getName() = "+ onlyLocatorModel.getName());
						Log.d(TAG, "historyLocationAlarmEA onItemClick, oneSingleData = "+ oneSingleData);
						HistoryListPagerAdapter.setWhichMap(1,true);
						getLocationAlarmMapView(((SecurityLogModel) historyLocationAlarmEA.getItem(position)).getLocatorId(), ((SecurityLogModel) historyLocationAlarmEA.getItem(position)).get_id(), LocatorHistory.currentAlarmDQM);
					}

					});
				
			} //if
			// The adapter field keeps its value between calls, so this check also covers an
			// adapter set by an earlier call.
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
			if ( oneCursor != null) { oneCursor.close(); }
			if ( myDB != null ) { myDB.close(); }
		}
		
		return alarmHistoryView;
	}

	/**
	 * Reloads the locator and its trackers with status '1', then rebuilds allMyTrackers, the alarm
	 * dialog arrays, the admin adapter and the editor labels. The controls label shows the last
	 * tracker found holding control, the alarm label lists the subscribed names separated by
	 * commas, and the manage label shows the tracker count. The alarm and manage buttons stop
	 * responding while the locator's alarm status is "1". It writes to the admin editor's views,
	 * so getEditLocatoManageAdminView must have run first.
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
				// Only trackers with status '1' are counted, listed and offered in the dialogs.
				oneLocalCursor = myDB.selectWhere("Tracker", "locator_id = " + locatorId + " and status= '1'");
				if (oneLocalCursor != null && oneLocalCursor.getCount() > 0){
					Log.d(TAG, "oneLocalCursor count " + oneLocalCursor.getCount());
					allMyTrackers = new HashMap<String, TrackerModel>();
					allSelectAlarmTrackers = new String[oneLocalCursor.getCount()];
					allSelectAlarmTrackersStatus = new boolean[oneLocalCursor.getCount()];
					allSelectAlarmTrackersIds = new long[oneLocalCursor.getCount()];
					oneLocalCursor.moveToFirst();
					// keeps its last parsed value when a control type is not numeric
					int subControlType = -1;
					while(!oneLocalCursor.isAfterLast()){
						oneTM = new TrackerModel(oneLocalCursor);
						Log.d(TAG, "myAdminTrackerModel " + oneTM.getC_Tracker_control_type());
						// A tracker with admin value "7" becomes myAdminTrackerModel; with
						// several, the last one read wins.
						if (oneTM.getC_Tracker_admin().equals("7")) {
							myAdminTrackerModel = oneTM;
							Log.d(TAG, "myAdminTrackerModel " + myAdminTrackerModel.getC_Tracker_name());
						}
						// Control is shown for device type "I" with control type "B" or "A", and
						// for other devices with a numeric type of 7, 6, 3 or 2.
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
						// The row counter is both the map key and the array index, so dialog row
						// n, allMyTrackers key "n" and array slot n all name the same tracker.
						allMyTrackers.put(new StringBuilder(adminCount+"").toString(), oneTM);
						allSelectAlarmTrackersIds[adminCount] = oneTM.get_id();
						allSelectAlarmTrackers[adminCount] = oneTM.getC_Tracker_name();
						addrAlarm = oneTM.getC_Tracker_alarm_notify();
						Log.d(TAG, "oneLocalCursor " + oneTM.get_id() +"..." +oneTM.getC_Tracker_name() + ".."+oneTM.getC_Tracker_control_type()); 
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
					// Drops the trailing comma: "A,B," becomes "A,B". Without any subscribed name
					// the label is cleared.
					if(alarmNames.length()>0 && alarmNames.indexOf(",") > 0){
						edit_locator_admin_alarm_TextTV.setText(alarmNames.substring(0,alarmNames.length()-1).toString());
					}else{
						edit_locator_admin_alarm_TextTV.setText("");
					}
					
					edit_locator_admin_controls_TextTV.setText(myAdminName);
					edit_locator_admin_manage_TextTV.setText(String.format(mContext.getString(R.string.common_admin_manage_text), allMyTrackers.size()));
				}
				Log.d(TAG, " after refreshingTrackerData " + allMyTrackers.size());
				adminsCursorAdapter = new AdminsAdapter(mContext, allMyTrackers);
				// While the locator's alarm status is "1" the alarm and manage buttons lose their
				// listener. Otherwise this object handles them again.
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
			if ( myDB != null ) { myDB.close(); }
			if(oneLocalCursor != null) { oneLocalCursor.close(); }
		}
	}
	
	/**
	 * Inflates the admin editor, binds its three buttons to this object and fills it through
	 * refreshingTrackerData. That method reads the locatorId field, which the constructor or an
	 * earlier builder set. An error is logged and the view is returned as far as it was built.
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
			
			refreshingTrackerData();
		} catch(Exception e) {
			Log.e(TAG, "ViewUtils getEditLocatoManageAdminView error " + e.toString());
		}
		return editLocatorView;
	}

	/**
	 * Inflates the security editor for locator _id and shows its reaction time, sensitivity,
	 * interval, movement mode and three flags from the stored model. The buttons that open dialogs
	 * are bound to this object. The power-on, shake and confirm boxes save their changes directly;
	 * power-on and shake then prompt to resend when the reloaded status is 1, while confirm only
	 * saves.
	 */
	public View getEditLocatorSecurityModeView(long _id){
		View v=null;
		DBMgr myDB=null;
		try{
			locatorId=_id;
			myDB=new DBMgr(mContext); 
			onlyLocatorModel=myDB.getLocatorModel(locatorId); 
			
			/*==============edit locator mode=================*/
			v=inflater.inflate(R.layout.editor_locator_security, null, false);
			edit_locator_security_modesLayout=(RelativeLayout)v.findViewById(R.id.edit_locator_security_modesLayout);
			edit_locator_security_movingLayout=(RelativeLayout)v.findViewById(R.id.edit_locator_security_movingLayout);
			edit_locator_security_sensitivityIB=(ImageButton)v.findViewById(R.id.edit_locator_security_sensitivityIB);
			edit_locator_security_sensitivityIB.setOnClickListener(this);
			edit_locator_security_movingIB=(ImageButton)v.findViewById(R.id.edit_locator_security_movingIB);
			edit_locator_security_movingIB.setOnClickListener(this);
			edit_locator_security_alarmIB=(ImageButton)v.findViewById(R.id.edit_locator_security_alarmIB);
			edit_locator_security_alarmIB.setOnClickListener(this);
			edit_locator_security_shakeIB=(ImageButton)v.findViewById(R.id.edit_locator_security_shakeIB);
			edit_locator_security_shakeIB.setOnClickListener(this);
			edit_locator_security_confirmIB=(ImageButton)v.findViewById(R.id.edit_locator_security_confirmIB);
			edit_locator_security_confirmIB.setOnClickListener(this);
			edit_locator_reaction_timeIB=(ImageButton)v.findViewById(R.id.edit_locator_reaction_timeIB);
			edit_locator_reaction_timeIB.setOnClickListener(this); 
			edit_locator_security_reaction_timeTV=(TextView)v.findViewById(R.id.edit_locator_security_reaction_timeTV);
			 
			// The reaction time, sensitivity (reversed) and interval adapters are indexed by stored
			// values, so they must already be filled and hold those rows. A missing field or row
			// throws and is only logged.
			edit_locator_security_reaction_timeTV.setText(String.format(mContext.getString(R.string.common_data_locator_reaction_time_text),
					reactionTimeAdapter.getItem(onlyLocatorModel.getReactionTimeInt()).toString()));
			
			edit_locator_security_sensitivity_TextTV=(TextView)v.findViewById(R.id.edit_locator_security_sensitivity_TextTV);
			edit_locator_security_newmoving_TextTV=(TextView)v.findViewById(R.id.edit_locator_security_newmoving_TextTV);
			edit_locator_security_alarm_TextTV=(TextView)v.findViewById(R.id.edit_locator_security_alarm_TextTV);
			edit_locator_security_shake_TextTV=(TextView)v.findViewById(R.id.edit_locator_security_shake_TextTV);
			edit_locator_security_confirm_TextTV=(TextView)v.findViewById(R.id.edit_locator_security_confirm_TextTV);
 
			// Stored g-sensor 0 and 2 show rows 2 and 0 of the sensitivity list, and 1 shows row
			// 1, the same reversal the sensitivity dialog uses.
			switch(onlyLocatorModel.getLocatorGSensorInt()){
			case 0:
				edit_locator_security_sensitivity_TextTV.setText(String.format(mContext.getString(R.string.common_security_setting_sensitivity_text, 
						sensitivityAdapter.getItem(2 - onlyLocatorModel.getLocatorGSensorInt()).toString())));
				break;
			case 1:
				edit_locator_security_sensitivity_TextTV.setText(String.format(mContext.getString(R.string.common_security_setting_sensitivity_text, 
						sensitivityAdapter.getItem(onlyLocatorModel.getLocatorGSensorInt()).toString())));
				break;
			case 2:
				edit_locator_security_sensitivity_TextTV.setText(String.format(mContext.getString(R.string.common_security_setting_sensitivity_text, 
						sensitivityAdapter.getItem(2 - onlyLocatorModel.getLocatorGSensorInt()).toString())));
				break;
			}

			// stored interval 9 is shown first, the others are shifted by one
			int finallyInt = (Integer.parseInt(onlyLocatorModel.getInterval())==9?0:Integer.parseInt(onlyLocatorModel.getInterval())+1); 
			// Stored "0" shows row 1 of the interval list, and stored "9" row 0.
			Log.d(TAG, "Getting alarm onlyLocatorModel.getInterval() "+onlyLocatorModel.getInterval());
			Log.d(TAG, "Getting alarm interval "+finallyInt);

			Log.d(TAG, "Getting alarm interval string "+intervalAdapter.getItem(finallyInt).toString());
			edit_locator_security_alarm_TextTV.setText(String.format(mContext.getString(R.string.common_security_setting_alarm_text),
					intervalAdapter.getItem(finallyInt).toString()));
			
			edit_locator_security_shake_CB=(CheckBox)v.findViewById(R.id.edit_locator_security_shakeCB);
			edit_locator_security_confirm_CB=(CheckBox)v.findViewById(R.id.edit_locator_security_confirmCB);
			edit_locator_security_poweronSecurity_TextTV=(TextView)v.findViewById(R.id.edit_locator_security_poweronSecurity_TextTV);
			edit_locator_security_poweronsecurityCB=(CheckBox)v.findViewById(R.id.edit_locator_security_poweronsecurityCB);
			// Quick location above 1 shows the moving-sensor label, and 0 or 1 the sensor-only
			// label.
			if(Integer.parseInt(onlyLocatorModel.getQuickLocation())>1){
				edit_locator_security_newmoving_TextTV.setText(mContext.getString(R.string.common_security_setting_alarm_moving_sensor));
			}else{ 
				edit_locator_security_newmoving_TextTV.setText(mContext.getString(R.string.common_security_setting_alarm_sensor_only));
			}
	    	// Values 0 and 2 leave the power-on box unchecked, and 1 and 3 check it. The listener
	    	// is attached only after this, so setting the starting state neither saves nor
	    	// prompts.
	    	if("0".equals(onlyLocatorModel.getQuickLocation())||"2".equals(onlyLocatorModel.getQuickLocation())){
	    		edit_locator_security_poweronsecurityCB.setButtonDrawable(R.drawable.object_check_n);
	    		edit_locator_security_poweronsecurityCB.setChecked(false);
	    		edit_locator_security_poweronSecurity_TextTV.setText(mContext.getString(R.string.pref_setting_alarm_title_item1_data_off));
			}else{ 
				edit_locator_security_poweronsecurityCB.setButtonDrawable(R.drawable.object_check);
				edit_locator_security_poweronsecurityCB.setChecked(true);
				edit_locator_security_poweronSecurity_TextTV.setText(mContext.getString(R.string.pref_setting_alarm_title_item1_data_on));
			} 
			//set power on security CB 
			edit_locator_security_poweronsecurityCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					DBMgr myDB=new DBMgr(mContext);
					try{  
						// Toggling changes only the power-on part and keeps the movement mode:
						// above 1 the value becomes 3 or 2, otherwise 1 or 0.
						int movingItemDefaultInt= Integer.parseInt(onlyLocatorModel.getQuickLocation());
						if(movingItemDefaultInt>1){ 
							if(isChecked){
								//checked
								onlyLocatorModel.setQuickLocation("3");
								edit_locator_security_poweronsecurityCB.setButtonDrawable(R.drawable.object_check);
								edit_locator_security_poweronSecurity_TextTV.setText(mContext.getString(R.string.pref_setting_alarm_title_item1_data_on));
								
							}else{
								//unchecked
								edit_locator_security_poweronsecurityCB.setButtonDrawable(R.drawable.object_check_n);
								onlyLocatorModel.setQuickLocation("2");
								edit_locator_security_poweronSecurity_TextTV.setText(mContext.getString(R.string.pref_setting_alarm_title_item1_data_off));
							} 
						}else{
							if(isChecked){
								//checked
								onlyLocatorModel.setQuickLocation("1");
								edit_locator_security_poweronsecurityCB.setButtonDrawable(R.drawable.object_check);
								edit_locator_security_poweronSecurity_TextTV.setText(mContext.getString(R.string.pref_setting_alarm_title_item1_data_on));
							}else{
								//unchecked
								edit_locator_security_poweronsecurityCB.setButtonDrawable(R.drawable.object_check_n);
								onlyLocatorModel.setQuickLocation("0");
								edit_locator_security_poweronSecurity_TextTV.setText(mContext.getString(R.string.pref_setting_alarm_title_item1_data_off));
							}
						}
						myDB.updateLocator(onlyLocatorModel);
						onlyLocatorModel = myDB.getLocatorModel(onlyLocatorModel.get_id());
						if(onlyLocatorModel.getStatusInt()==1){
						   onCreateDialog(CHANGING_SECURITY);
						}
					}catch(Exception e){
						Log.e(TAG, "edit_locator_security_poweronsecurityCB error "+e.toString());
					}finally{
						myDB.close();
					}
				}
			});

			// Confirm and shake are set from their stored "1" or other value before their
			// listeners are attached, for the same reason as power-on.
			if("1".equals(onlyLocatorModel.getConfirmFlag())){
				edit_locator_security_confirm_CB.setButtonDrawable(R.drawable.object_check);
				edit_locator_security_confirm_CB.setChecked(true);
				edit_locator_security_confirm_TextTV.setText(mContext.getString(R.string.pref_setting_alarm_title_item1_data_on));
			}else{
				edit_locator_security_confirm_CB.setButtonDrawable(R.drawable.object_check_n);
				edit_locator_security_confirm_CB.setChecked(false);
				edit_locator_security_confirm_TextTV.setText(mContext.getString(R.string.pref_setting_alarm_title_item1_data_off));
			} if("1".equals(onlyLocatorModel.getShakeFlag())){
				edit_locator_security_shake_CB.setButtonDrawable(R.drawable.object_check);
				edit_locator_security_shake_CB.setChecked(true);
				edit_locator_security_shake_TextTV.setText(mContext.getString(R.string.pref_setting_alarm_title_item1_data_on));
			}else{
				edit_locator_security_shake_CB.setButtonDrawable(R.drawable.object_check_n);
				edit_locator_security_shake_CB.setChecked(false);
				edit_locator_security_shake_TextTV.setText(mContext.getString(R.string.pref_setting_alarm_title_item1_data_off));
			}
			
			// Shake changes are saved and, when the reloaded status is 1, prompt to resend, since
			// the shake flag is part of the command changeSecurityStatus sends.
			edit_locator_security_shake_CB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					DBMgr myDB=new DBMgr(mContext);
					try{
						if(isChecked){
							//checked
							onlyLocatorModel.setShakeFlag("1");
							edit_locator_security_shake_CB.setButtonDrawable(R.drawable.object_check);
							edit_locator_security_shake_TextTV.setText(mContext.getString(R.string.pref_setting_alarm_title_item1_data_on));
							
						}else{
							//unchecked
							edit_locator_security_shake_CB.setButtonDrawable(R.drawable.object_check_n);
							onlyLocatorModel.setShakeFlag("0");
							edit_locator_security_shake_TextTV.setText(mContext.getString(R.string.pref_setting_alarm_title_item1_data_off));
						}
						myDB.updateLocator(onlyLocatorModel);
						onlyLocatorModel = myDB.getLocatorModel(onlyLocatorModel.get_id());
						if(onlyLocatorModel.getStatusInt()==1){
						   onCreateDialog(CHANGING_SECURITY);
						}
					}catch(Exception e){
						Log.e(TAG, "edit_locator_security_shake_CB error "+e.toString());
					}finally{
						myDB.close();
					}
				}
			});
			
			// The confirm flag is not among the fields changeSecurityStatus sends, and this
			// listener saves it without reloading or prompting.
			edit_locator_security_confirm_CB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					DBMgr myDB=new DBMgr(mContext);
					try{
						if(isChecked){
							//checked
							edit_locator_security_confirm_CB.setButtonDrawable(R.drawable.object_check);
							onlyLocatorModel.setConfirmFlag("1");
							edit_locator_security_confirm_TextTV.setText(mContext.getString(R.string.pref_setting_alarm_title_item1_data_on));
						}else{
							//unchecked
							edit_locator_security_confirm_CB.setButtonDrawable(R.drawable.object_check_n);
							onlyLocatorModel.setConfirmFlag("0");
							edit_locator_security_confirm_TextTV.setText(mContext.getString(R.string.pref_setting_alarm_title_item1_data_off));
						}
						myDB.updateLocator(onlyLocatorModel);
						
					}catch(Exception e){
						Log.e(TAG, "edit_locator_security_confirm_CB error "+e.toString());
					}finally{
						myDB.close();
					}
				}
			});
		}catch(Exception e){
			Log.e(TAG, "ViewUtils getEditLocatorSecurityModeView error "+e.toString());
		}finally{
			if(myDB!=null){
				myDB.close();
			}
		}
		return v;
	}
	
	/**
	 * Disables both step buttons and swaps in the disabled arrows and grey text. The map builders
	 * use it when a map has one point or none.
	 */
	private void  setAllDisable(){
		Drawable down = mContext.getResources().getDrawable(R.drawable.btn_arrow_down_disable);
		Drawable up = mContext.getResources().getDrawable(R.drawable.btn_arrow_up_disable);
		
		locator_mapmode_mapmode_nextBTN.setClickable(false);
		locator_mapmode_mapmode_nextBTN.setEnabled(false);
		
		locator_mapmode_mapmode_prevBTN.setClickable(false);
		locator_mapmode_mapmode_prevBTN.setEnabled(false);
		
		locator_mapmode_mapmode_prevBTN.setCompoundDrawablesWithIntrinsicBounds(null, up, null, null);
		locator_mapmode_mapmode_prevBTN.setTextColor(mContext.getResources().getColor(R.color.LightGrayTextColorLoseFocus));
		locator_mapmode_mapmode_nextBTN.setCompoundDrawablesWithIntrinsicBounds(null, down, null, null);
		locator_mapmode_mapmode_nextBTN.setTextColor(mContext.getResources().getColor(R.color.LightGrayTextColorLoseFocus));
	}
	
	/**
	 * Disables next and enables previous. It is used when focus sits on the end that next cannot
	 * pass.
	 */
	private void  setNextDisable(){
		Drawable down = mContext.getResources().getDrawable(R.drawable.btn_arrow_down_disable); 
		
		locator_mapmode_mapmode_nextBTN.setClickable(false);
		locator_mapmode_mapmode_nextBTN.setEnabled(false);
		locator_mapmode_mapmode_nextBTN.setCompoundDrawablesWithIntrinsicBounds(null, down, null, null);
		locator_mapmode_mapmode_nextBTN.setTextColor(mContext.getResources().getColor(R.color.LightGrayTextColorLoseFocus));
		
		setPrevEnable();
	}
	
	/**
	 * Restores next's arrow and dark text after it was disabled.
	 */
	private void  setNextEnable(){
		Drawable down = mContext.getResources().getDrawable(R.drawable.btn_arrow_down); 
		
		locator_mapmode_mapmode_nextBTN.setClickable(true);
		locator_mapmode_mapmode_nextBTN.setEnabled(true);
		locator_mapmode_mapmode_nextBTN.setCompoundDrawablesWithIntrinsicBounds(null, down, null, null);
		locator_mapmode_mapmode_nextBTN.setTextColor(mContext.getResources().getColor(R.color.DarkGrayTextColor)); 
	}
	
	/**
	 * Disables previous and enables next, the mirror of setNextDisable.
	 */
	private void  setPrevDisable(){
		Drawable up = mContext.getResources().getDrawable(R.drawable.btn_arrow_up_disable);
		
		locator_mapmode_mapmode_prevBTN.setClickable(false);
		locator_mapmode_mapmode_prevBTN.setEnabled(false);
		locator_mapmode_mapmode_prevBTN.setCompoundDrawablesWithIntrinsicBounds(null, up, null, null);
		locator_mapmode_mapmode_prevBTN.setTextColor(mContext.getResources().getColor(R.color.LightGrayTextColorLoseFocus));
		
		setNextEnable();
	}
	
	/**
	 * Restores previous's arrow and dark text after it was disabled.
	 */
	private void  setPrevEnable(){
		Drawable up = mContext.getResources().getDrawable(R.drawable.btn_arrow_up);
		
		locator_mapmode_mapmode_prevBTN.setClickable(true);
		locator_mapmode_mapmode_prevBTN.setEnabled(true);
		locator_mapmode_mapmode_prevBTN.setCompoundDrawablesWithIntrinsicBounds(null, up, null, null);
		locator_mapmode_mapmode_prevBTN.setTextColor(mContext.getResources().getColor(R.color.DarkGrayTextColor)); 
	}

	/**
	 * Sets the my focus.
	 * 
	 * @param index
	 *            the new my focus
	 */
	public static void setMyFocus(int index) {
		// Needs a map build first, because only the map builders set acutalMapLayers and
		// mapOverlays. The other markers' balloons are hidden before focus moves to the given
		// index.
		acutalMapLayers.hideOtherBalloons(mapOverlays);
		acutalMapLayers.setFocus(acutalMapLayers.getItem(index));
	}

	/**
	 * On click processes the onclick events for calendar date picker, date
	 * range picker, locator map mode, locator heading display, alarm mode,
	 * general display, add locator, locator edit menu items .
	 * 
	 * @param widget2
	 *            the clicked view
	 */
	@Override
	public void onClick(View widget2) {
		if (debug)
			Log.d(TAG, "ViewUtils button clicked" + widget2.getId());

		// Closes the host activity's photo-choice dialog, then asks for any image. The result goes
		// to the host activity with request code 1.
		if (widget2.getId() == R.id.edit_picture_layout_GalleryLayout) {
			try {
				((Activity) mContext)
						.removeDialog(LocatorSetting.CHOOSE_LOCATOR_PHOTO);
			} catch (Exception e) {
				Log.e(TAG,
						"edit_picture_layout_GalleryLayout closing dialog "
								+ LocatorSetting.CHOOSE_LOCATOR_PHOTO + ".."
								+ e.toString());
			}
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType("image/*");
			((Activity) mContext)
					.startActivityForResult(photoPickerIntent, 1);
		} else if (widget2.getId() == R.id.edit_picture_layout_CameraLayout) {

		} else if (widget2.getId() == R.id.locator_display_pictureIV) {
			((Activity) mContext)
					.showDialog(LocatorSetting.CHOOSE_LOCATOR_PHOTO);
		} else if (widget2.getId() == R.id.locator_mapmode_mapmode_prevBTN) {
			Log.d(TAG, "prevBTN pressed start ");
			int myplace;
			// On the location page (0) points are newest first, so previous moves to a higher
			// index. At the last or second-to-last index it lands on the oldest point and disables
			// previous. With 5 points, focus at 2 moves to 3 and next is enabled; focus at 3 moves
			// to 4, the oldest, and previous is disabled.
			switch (LocatorHistory.pageIndex) {
			case 0: // location page
				myplace = acutalMapLayers.getCurrentPosition() + 1;
				if (myplace == acutalMapLayers.size()
						|| myplace == acutalMapLayers.size() - 1) {
					myplace = acutalMapLayers.size() - 1;
					setPrevDisable();
				} else {
					setNextEnable();
				}
				acutalMapLayers.setFocus(acutalMapLayers.getItem(myplace));
				acutalMapLayers.setCurrentlyClickedItem(myplace);
				mc.animateTo(acutalMapLayers.getItem(myplace).getPoint());
				break;
			// On the alarm page (1) points are oldest first, so previous moves to a lower index.
			// It stops at 0 and disables itself there, and a single point disables both buttons.
			case 1: // alarm page
				myplace = alarmMapLayers.getCurrentPosition() - 1;
				if (alarmMapLayers.size() == 1) {
					setAllDisable();
				} else {
					if (myplace > 0) {
						setNextEnable();
					} else {
						myplace = 0;
						setPrevDisable();
					}
				}
				alarmMapLayers.setFocus(alarmMapLayers.getItem(myplace));
				alarmMapLayers.setCurrentlyClickedItem(myplace);
				mc.animateTo(alarmMapLayers.getItem(myplace).getPoint());
				break;
			default:
				break;
			}

		} else if (widget2.getId() == R.id.locator_mapmode_mapmode_nextBTN) {
			// Mirror of previous. On the location page next moves toward index 0, the newest, and
			// disables itself at 0.
			int myplace2;
			switch (LocatorHistory.pageIndex) {
			case 0: // location page
				myplace2 = acutalMapLayers.getCurrentPosition();
				Log.d(TAG, "prevBTN pressed start " + myplace2);
				myplace2--;
				if (myplace2 <= 0) {
					myplace2 = 0;
					setNextDisable();
				} else {
					setPrevEnable();
				}
				acutalMapLayers.setFocus(acutalMapLayers.getItem(myplace2));
				acutalMapLayers.setCurrentlyClickedItem(myplace2);
				mc.animateTo(acutalMapLayers.getItem(myplace2).getPoint());
				break;
			// On the alarm page next moves toward the last index, the latest point. At the last or
			// second-to-last index it lands on the last point and disables itself.
			case 1: // alarm page
				myplace2 = alarmMapLayers.getCurrentPosition() + 1;
				if (alarmMapLayers.size() == 1) {
					setAllDisable();
				} else {
					if (myplace2 == alarmMapLayers.size()
							|| myplace2 == alarmMapLayers.size() - 1) {

						myplace2 = alarmMapLayers.size() - 1;
						setNextDisable();
					} else {
						setPrevEnable();
					}
				}
				alarmMapLayers.setFocus(alarmMapLayers.getItem(myplace2));
				alarmMapLayers.setCurrentlyClickedItem(myplace2);
				mc.animateTo(alarmMapLayers.getItem(myplace2).getPoint());
				break;
			default:
				break;
			}

		} else if (widget2.getId() == R.id.locator_mapmode_mapmode_lessBTN) {
			// Less loads 5 fewer points, never below 5: 15 becomes 10, and 5 stays 5. The map is
			// emptied, generateData reloads that many newest points within the location range, and
			// the view centers and zooms to span them.
			myloadingCnt -= 5;
			if (myloadingCnt < 5) {
				myloadingCnt = 5;
			}
			if (itemizedOverlay != null) {
				itemizedOverlay.hideBalloon();
				acutalMapLayers.hideBalloon();
			}
			List<Overlay> mapOverlays = onlyMapView.getOverlays();
			acutalMapLayers.hideOtherBalloons(mapOverlays);
			itemizedOverlay.hideOtherBalloons(mapOverlays);
			acutalMapLayers.clearOverlay();
			itemizedOverlay.clearOverlay();
			mapOverlays.clear();
			onlyMapView.removeAllViewsInLayout();
			generateData(locatorId, 0, -1, onlyMapView,
					LocatorHistory.currentNormalDQM);
			if (acutalMapLayers.size() > 0) {
				acutalMapLayers.setFocus(acutalMapLayers.getItem(0));
			}
			onlyMapView.setBuiltInZoomControls(true);
			onlyMapView.setEnabled(true);
			onlyMapView.setClickable(true);
			mc = onlyMapView.getController();
			mc.animateTo(acutalMapLayers.getCenterGeoPoint());
			// getCenterZoom gives the latitude and longitude spans that zoomToSpan fits on screen.
			int[] mycenters = acutalMapLayers.getCenterZoom();
			mc.zoomToSpan(mycenters[0], mycenters[1]);
			onlyMapView.invalidate();

		} else if (widget2.getId() == R.id.locator_mapmode_mapmode_moreBTN) {
			// More adds 5 points with no upper limit and reloads the route the same way as less.
			myloadingCnt += 5;
			if (itemizedOverlay != null) {
				itemizedOverlay.hideBalloon();
				acutalMapLayers.hideBalloon();
			}
			List<Overlay> mapOverlays = onlyMapView.getOverlays();
			acutalMapLayers.hideOtherBalloons(mapOverlays);
			itemizedOverlay.hideOtherBalloons(mapOverlays);
			acutalMapLayers.clearOverlay();
			itemizedOverlay.clearOverlay();
			mapOverlays.clear();
			onlyMapView.removeAllViewsInLayout();
			generateData(locatorId, 0, -1, onlyMapView,
					LocatorHistory.currentNormalDQM);
			if (acutalMapLayers.size() > 0) {
				acutalMapLayers.setFocus(acutalMapLayers.getItem(0));
			}
			onlyMapView.setBuiltInZoomControls(true);
			onlyMapView.setEnabled(true);
			onlyMapView.setClickable(true);
			mc = onlyMapView.getController();
			mc.animateTo(acutalMapLayers.getCenterGeoPoint());
			int[] mycenters = acutalMapLayers.getCenterZoom();
			mc.zoomToSpan(mycenters[0], mycenters[1]);
			onlyMapView.invalidate();
		} else if (widget2.getId() == R.id.locator_mapmode_mapmode_zoomInBTN) {
			// Zoom-in hides the heading of LocatorHistory and shows the zoom-out button; zoom-out
			// restores both.
			LocatorHistory.closeHeading();
			locator_mapmode_mapmode_zoomInBTN.setVisibility(ImageView.INVISIBLE);
			locator_mapmode_mapmode_zoomOutBTN.setVisibility(ImageView.VISIBLE);
			MapControllerMapView.invalidate();
		} else if (widget2.getId() == R.id.locator_mapmode_mapmode_zoomOutBTN) {
			LocatorHistory.showHeading();
			locator_mapmode_mapmode_zoomInBTN.setVisibility(ImageView.VISIBLE);
			locator_mapmode_mapmode_zoomOutBTN
					.setVisibility(ImageView.INVISIBLE);
			MapControllerMapView.invalidate();
		} else if (widget2.getId() == R.id.monthChangeImageRight) {
			// The month arrows rebuild the grid one month later or earlier. They do nothing before
			// getAlarmMonthlyData has made selectView.
			if (selectView != null) {
				refreshCalendarData(selectView, mySelectedMonth + 1);
			}
		} else if (widget2.getId() == R.id.monthChangeImageLeft) {
			if (selectView != null) {
				refreshCalendarData(selectView, mySelectedMonth - 1);
			}
		} else if (widget2.getId() == R.id.memo_calendar_viewLeftBTN
				&& selectedSecurityTimeIndex > -1) {
			// Left moves the highlighted bar back one and stops at 0. All bars are reset to the
			// normal look before the new one is highlighted, and that bar's title is shown.
			selectedSecurityTimeIndex -= 1;
			if (selectedSecurityTimeIndex < 0) {
				selectedSecurityTimeIndex = 0;
			}
			for (int n = 0; n < maxSecurityTimeIndex; n++) {
				ImageView subView = (ImageView) memo_calendar_viewSecurityHightlightsLayout
						.findViewWithTag(n);
				subView.setBackgroundResource(R.drawable.bar_security_on);
			}
			ImageView subView = (ImageView) memo_calendar_viewSecurityHightlightsLayout
					.findViewWithTag(selectedSecurityTimeIndex);
			subView.setBackgroundResource(R.drawable.bar_security_selecte);
			if (securityTimeIndexTitle
					.containsKey(Integer.toString(selectedSecurityTimeIndex))) {
				memo_calendar_viewTimeTV
						.setText(securityTimeIndexTitle
								.get(Integer.toString(selectedSecurityTimeIndex)));
			} else {
				memo_calendar_viewTimeTV.setText(Calendar.getInstance()
						.toString());
			}
		} else if (widget2.getId() == R.id.memo_calendar_viewRightBTN
				&& selectedSecurityTimeIndex > -1) {
			// Right moves forward and wraps from the last bar to 0: with 3 bars, right from index
			// 2 goes to 0.
			selectedSecurityTimeIndex += 1;
			if (selectedSecurityTimeIndex == maxSecurityTimeIndex) {
				selectedSecurityTimeIndex = 0;
			}
			for (int n = 0; n < maxSecurityTimeIndex; n++) {
				ImageView subView = (ImageView) memo_calendar_viewSecurityHightlightsLayout
						.findViewWithTag(n);
				subView.setBackgroundResource(R.drawable.bar_security_on);
			}
			ImageView subView = (ImageView) memo_calendar_viewSecurityHightlightsLayout
					.findViewWithTag(selectedSecurityTimeIndex);
			subView.setBackgroundResource(R.drawable.bar_security_selecte);
			if (securityTimeIndexTitle
					.containsKey(Integer.toString(selectedSecurityTimeIndex))) {
				memo_calendar_viewTimeTV
						.setText(securityTimeIndexTitle
								.get(Integer.toString(selectedSecurityTimeIndex)));
			} else {
				memo_calendar_viewTimeTV.setText(Calendar.getInstance()
						.toString());
			}

		} else if (widget2.getId() == R.id.edit_locator_page_updateNameIB) {

			// Opens LocatorUpdate for this locator, passing its id under the add_single_locator_id
			// key.
			Intent mIntent = new Intent(mContext, LocatorUpdate.class);
			Bundle bundle = new Bundle();
			Log.d(TAG, "starting LocatorUpdate activity " + locatorId);

			bundle.putLong(mContext.getString(R.string.add_single_locator_id),
					locatorId);
			mIntent.putExtras(bundle);
			mContext.startActivity(mIntent);

		} else if (widget2.getId() == R.id.edit_locator_page_deleteLocatorIB) {
			if (debug)
				Log.d(TAG, "ViewUtils button clicked" + widget2.getId()
						+ ".." + R.id.edit_locator_page_deleteLocatorIB);
			// The delete dialog reads onlyLocatorModel's name, so getEditLocatorView must have
			// loaded it.
			this.onCreateDialog(DELETE_LOCATOR_DIALOG);
		} else if (widget2.getId() == R.id.edit_locator_security_modesIB) {
			if (debug)
				Log.d(TAG, "ViewUtils button clicked" + widget2.getId()
						+ ".." + R.id.edit_locator_security_modesIB);
			this.onCreateDialog(SECURITY_MODES_DIALOG);
		} else if (widget2.getId() == R.id.edit_locator_security_sensitivityIB) {
			this.onCreateDialog(SECURITY_SENSITIVITY_DIALOG);
		} else if (widget2.getId() == R.id.edit_locator_security_movingIB) {
			this.onCreateDialog(SECURITY_DISTANCE_DIALOG);
		} else if (widget2.getId() == R.id.edit_locator_security_alarmIB) {
			this.onCreateDialog(SECURITY_INTERVAL_DIALOG);
		} else if (widget2.getId() == R.id.edit_locator_admin_controlsIB) {
			this.onCreateDialog(ADMIN_CONTROLS_LIST_DIALOG);
		} else if (widget2.getId() == R.id.edit_locator_admin_alarmIB) {

			this.onCreateDialog(ADMIN_ALARM_LIST_DIALOG);
		} else if (widget2.getId() == R.id.edit_locator_admin_manageIB) {

			// Opens the admin page with the locator id under the report_location_locator_id key.
			// NO_HISTORY keeps it off the back stack once it is left, and SINGLE_TOP with
			// CLEAR_TOP reuses a running instance.
			Intent mIntent = new Intent(mContext, LocatorAdminPage.class);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Bundle bundle = new Bundle();
			bundle.putLong(mContext.getString(R.string.report_location_locator_id),
					locatorId);
			mIntent.putExtras(bundle);
			mContext.startActivity(mIntent);
		} else if (widget2.getId() == R.id.edit_locator_reaction_timeIB) {
			this.onCreateDialog(SECURITY_REACTION_DIALOG);
		} else if (widget2.getId() == R.id.pick_date_range_CloseIB) {
			Log.d(TAG, "ViewUtils Close button clicked starting ");
			final int PAGE_LOCATION = 0;
			final int PAGE_ALARM = 1;
			Log.d(TAG, "ViewUtils Close button clicked  pageIndex" + PAGE_LOCATION);
			Log.d(TAG, "ViewUtils Close button clicked  pageIndex" + PAGE_ALARM);
			Log.d(TAG, "ViewUtils Close button clicked  pageIndex"
					+ LocatorHistory.pageIndex);
			int myWhichMap = 0;
			// On the alarm page the alarm list is rebuilt in both cases. When that page is not in
			// map mode, the location page is rebuilt as well, with its own range left as it is.
			switch (LocatorHistory.pageIndex) {
			case PAGE_LOCATION:
				LocatorHistory.currentNormalDQM = null;

				Log.d(TAG,
						"ViewUtils Close button clicked adapter.getWhichMap(PAGE_LOCATION)"
								+ LocatorHistory.adapter.getWhichMap(PAGE_LOCATION));
				if (LocatorHistory.adapter.getWhichMap(PAGE_LOCATION)) {
					LocatorHistory.adapter.vu.getLocationMapView(locatorId,
							LocatorHistory.currentNormalDQM);
				} else {
					LocatorHistory.adapter.vu
							.getMyLocationLogsData(locatorId, myWhichMap,
									LocatorHistory.currentNormalDQM);
				}
				break;
			case PAGE_ALARM:
				Log.d(TAG,
						"ViewUtils Close button clicked  LocatorHistory.adapter.getWhichMap(LocatorHistory.PAGE_ALARM)"
								+ LocatorHistory.adapter.getWhichMap(PAGE_ALARM));
				LocatorHistory.currentAlarmDQM = null;
				if (LocatorHistory.adapter.getWhichMap(PAGE_ALARM)) {
					LocatorHistory.adapter.vu.getAlarmLogData(locatorId,
							LocatorHistory.currentAlarmDQM);
				} else {
					LocatorHistory.adapter.vu.getAlarmLogData(locatorId,
							LocatorHistory.currentAlarmDQM);
					if (LocatorHistory.adapter.getWhichMap(PAGE_LOCATION)) {
						LocatorHistory.adapter.vu.getLocationMapView(locatorId,
								LocatorHistory.currentNormalDQM);
					} else {
						LocatorHistory.adapter.vu.getMyLocationLogsData(
								locatorId, myWhichMap,
								LocatorHistory.currentNormalDQM);
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Inflates the edit-locator page, fills in the locator's name, phone, version and photo, and
	 * binds the rename, delete and photo controls to this object. It returns null when the locator
	 * is missing or any step fails. The delete row is hidden when the locator's tracker has
	 * control type 3 or 2, and shown for other types.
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
			// A missing locator returns null before any view is filled, and finally still closes
			// the database.
			if(onlyLocatorModel == null){return null;};
			Log.d(TAG, "getEditLocatorView refreshing locatorId getName "+ onlyLocatorModel.getName());
			Log.d(TAG, "getEditLocatorView refreshing onlyLocatorModel "+ onlyLocatorModel);
			
			edit_locator_page_locator_locator_versionTV.setText(onlyLocatorModel.getLocatorVersion());
			locator_display_nameTV.setText(onlyLocatorModel.getName());
			locator_display_phoneTV.setText(onlyLocatorModel.getPhone());
			edit_locator_page_locator_nameTV.setText(onlyLocatorModel.getName());
			Log.d(TAG, "getEditLocatorView refreshing onlyLocatorModel "+ onlyLocatorModel.getPhotoPath());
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
			// Without a tracker record the delete row keeps the visibility set in the layout.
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
	 * Applies the alarm dialog's checked states. For each tracker, in dialog order, it stores
	 * notify "1" or "0" with the control type LocatorUtils derives for that choice. It sends a
	 * type 7 command only when the tracker's earlier notify flag differs from the new choice: "0"
	 * and now checked, or "1" and now unchecked. It then refreshes the tracker data and labels.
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
				// The checked state at index i belongs to the tracker with id
				// allSelectAlarmTrackersIds[i], because refreshingTrackerData filled both arrays
				// with the same counter.
				if(allSelectAlarmTrackersStatus[i]){
					allSelectAlarmTrackersStatus[i] = true;
					Log.i(TAG, allSelectAlarmTrackers[i] + " selected: tmpTM.getC_Tracker_device_type() "+ tmpTM.getC_Tracker_device_type());
					Log.i(TAG, allSelectAlarmTrackers[i] + " selected: tmpTM.getC_Tracker_control_type() "+ tmpTM.getC_Tracker_control_type());
					 myFinalCT = lu.processCurrentControlType(tmpTM.getC_Tracker_device_type(), tmpTM.getC_Tracker_control_type(), true);
					Log.i(TAG, allSelectAlarmTrackers[i] + " selected: tmpTM.getC_Tracker_device_type() "+ tmpTM.getC_Tracker_device_type());
					Log.i(TAG, allSelectAlarmTrackers[i] + " selected: tmpTM.getC_Tracker_control_type() "+ tmpTM.getC_Tracker_control_type());
					
					myDB.updateTrackerAlarm(allSelectAlarmTrackersIds[i],"1",myFinalCT);
					
					newNames.append(allSelectAlarmTrackers[i]+",");
					if(tmpTM.getC_Tracker_alarm_notify().equals("0")){
						if(tmpTM != null){
							// Read again after updateTrackerAlarm, so the command carries the new
							// control type.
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
			// Rebuilds the arrays and labels from the database, which also replaces the dialog's
			// edited check states.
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
