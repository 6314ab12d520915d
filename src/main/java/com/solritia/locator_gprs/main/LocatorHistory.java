/*
 * Shows the stored history of one locator in a paged view with location, alarm and security pages.
 * Each page can switch between list and map, be filtered by a date range, or have its logs
 * deleted. onCreate reads the locator id from the intent extras, loads the locator from DBMgr for
 * the header, and builds the pager adapter; onResume attaches it to the pager and title indicator.
 * The current page, the adapter and the last date filters live in static fields, so menu handlers,
 * dialog listeners and other classes read the same state. Menu items open dialogs by id, and their
 * listeners query or delete through DBMgr, then reload the page through the adapter's vu object.
 */
package com.solritia.locator_gprs.main;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.MapActivity;
import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.models.DateQueryModel;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.pagers.HistoryListPagerAdapter;
import com.viewpagerindicator.TitlePageIndicator;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Acts as its own click listener for the header buttons and as the page-change listener for the
 * title indicator, so onClick and onPageSelected route by view id and page index.
 */
public class LocatorHistory extends MapActivity implements View.OnClickListener,
		ViewPager.OnPageChangeListener {

	private ViewPager pager;

	/**
	 * Page positions in the pager; pageIndex, the menu and the dialog listeners switch on these
	 * values.
	 */
	public static final int PAGE_LOCATION = 0;
	public static final int PAGE_ALARM = 1;
	public static final int PAGE_SECURITY = 2;

	/**
	 * Static, so it outlives this activity; the header buttons and back press reset it to
	 * PAGE_LOCATION before leaving, and onPageSelected keeps it in step with the visible page.
	 */
	public static int pageIndex = PAGE_LOCATION;

	/**
	 * Built in onCreate and replaced by the parcelled copy in onRestoreInstanceState; its vu
	 * member does the list and map loading, and its per-page map flags decide list versus map
	 * handling.
	 */
	public static HistoryListPagerAdapter adapter;
	private static TitlePageIndicator indicator;
	private static String TAG = "LocatorHistory";
	public static int currentFocus = 0;
	private static RelativeLayout titleTopLayout;

	/**
	 * Page the indicator is moved to on each resume; it is not reassigned in this class.
	 */
	private static int mCurrentPage = PAGE_LOCATION;

	/**
	 * Ids passed to showDialog and matched in onCreateDialog; they only need to differ from each
	 * other.
	 */
	private static int DELETE_LOGS = 99;
	private static int CHANGE_DATES = 98;
	private static int DATE_ERROR = 97;

	/**
	 * Last date filter applied per page, where null means unfiltered. The date dialog sets them,
	 * the range close button clears them, and list/map switches and back press reuse them.
	 */
	public static DateQueryModel currentAlarmDQM = null;
	public static DateQueryModel currentNormalDQM = null;

	private Context mContext;
	/**
	 * Stays -1 when no id extra arrives, which makes onCreate send the user to LocatorMain.
	 */
	private long locatorId = -1;

	private ImageButton historyButton;
	private TextView historyLocatorPhoneTV;
	private TextView historyLocatorInfoTV;
	/**
	 * Loaded once in onCreate; the delete dialog and its listener read its name and id, so they
	 * need it to be non-null.
	 */
	private LocatorModel onlyLocatorModel = null;
	private ImageView historyLocatorInfoIV;
	
	private EditText pick_date_layout_StartET;
	private EditText pick_date_layout_EndET;

	private LayoutInflater inflater = null;

	/**
	 * Chosen range as Calendar-style fields with a 0-based month; the date pickers open on these
	 * and the query model is built from them.
	 */
	private int selectedStartDate = -1;
	private int selectedStartMonth = -1;
	private int selectedStartYear = -1;
	
	private int selectedEndDate = -1;
	private int selectedEndMonth = -1;
	private int selectedEndYear = -1;
 
	/**
	 * Same range kept as calendars for the order check in confirmQueryDateListener; the start
	 * listener pins the time to 00:00:00 and the end listener to 23:59:59.
	 */
	private Calendar mySelectedStartCalendar = Calendar.getInstance();
	private Calendar mySelectedEndCalendar = Calendar.getInstance(); 
	
	private ImageButton title_top_back_button;

	private TextView title_top_headingTV;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this order is
		// fixed.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.locator_history);
		// Views are looked up before listeners are set and before the header text is written,
		// since both use these fields.
		findView();
		setListener();
		
		title_top_headingTV.setText(getString(R.string.menu_history_title));
		title_top_back_button.setVisibility(View.VISIBLE);

		mContext = this;
		final Bundle extras = this.getIntent().getExtras();
 
		// Both ends of the range default to today, so the date dialog first shows a one-day range.
		final Calendar c = Calendar.getInstance();
		selectedStartYear = c.get(Calendar.YEAR);
		selectedStartMonth = c.get(Calendar.MONTH);
		selectedStartDate = c.get(Calendar.DAY_OF_MONTH);
		selectedEndDate = c.get(Calendar.DAY_OF_MONTH);
		selectedEndMonth = c.get(Calendar.MONTH);
		selectedEndYear = c.get(Calendar.YEAR);
		
		if (extras != null) { 
			// The id comes under a key read from string resources; without it the default -1 keeps
			// locatorId invalid.
			locatorId = extras.getLong(
					mContext.getString(R.string.add_single_locator_id), -1);

			onlyLocatorModel = null;
			DBMgr myDb = new DBMgr(mContext);

			try {
				onlyLocatorModel = myDb.getLocatorModel(locatorId) ;

				if (onlyLocatorModel != null) {
					historyLocatorPhoneTV.setText(onlyLocatorModel.getPhone());
					historyLocatorInfoTV.setText(onlyLocatorModel.getName());
					Log.d(TAG, "LocatorHistory " + onlyLocatorModel.getPhotoPath() );



					// Falls back to the bundled picture when there is no path, when createFromPath
					// returns null because the file cannot be decoded, or when loading throws.
					if (onlyLocatorModel.getPhotoPath() != null && !"".equals(onlyLocatorModel.getPhotoPath())) {
						try {

							Drawable d1 = Drawable.createFromPath(onlyLocatorModel.getPhotoPath());
							 

							Log.d(TAG, "getEditLocatorView refreshing onlyLocatorModel " + d1);
							if (d1 != null) {
								historyLocatorInfoIV.setBackgroundDrawable(d1);
							} else {
								historyLocatorInfoIV.setBackgroundResource(R.drawable.pic);
							}


						} catch (Exception e) {

							historyLocatorInfoIV.setBackgroundResource(R.drawable.pic);

							Log.d(TAG, "getEditLocatorView refreshing fail back to normal ");
						}

					} else {
						historyLocatorInfoIV.setBackgroundResource(R.drawable.pic);
					}
				}

			} catch (Exception e1) {
				Log.e(TAG, " error in LocatorHistory " + e1.toString());
			} finally {
				// The database is closed whether the lookup succeeds or throws.
				myDb.close();
			}

			
		}
		
		// With no valid id, the user is sent to LocatorMain with the password bypass off. setFlags
		// replaces any earlier flags before the two addFlags calls, so all three flags end up set.
		if (locatorId < 0) {
			Intent oneI = new Intent(mContext, LocatorMain.class);
			Bundle oneBund = new Bundle();
			oneBund.putBoolean(
					mContext.getString(R.string.bypass_password_key), false);
			oneI.putExtras(oneBund);
			oneI.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			oneI.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			oneI.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mContext.startActivity(oneI);
			this.finish();
		}
		
		// Created here but attached to the pager only in onResume, after onRestoreInstanceState
		// may have swapped in a restored adapter.
		adapter = new HistoryListPagerAdapter(this, locatorId, mCurrentPage);

				
	}

	/**
	 * Caches the header, locator info and pager views; the title layout and indicator go into
	 * static fields so the static closeHeading and showHeading can reach them.
	 */
	private void findView() {
		Log.d(TAG, " findView ");
		titleTopLayout = (RelativeLayout) findViewById(R.id.titleTopLayout);

		title_top_headingTV = (TextView) findViewById(R.id.title_top_headingTV);
		title_top_back_button = (ImageButton) findViewById(R.id.title_top_back_button);

		
		historyButton = (ImageButton) findViewById(R.id.title_top_setting_button);
		historyLocatorPhoneTV = (TextView) findViewById(R.id.historyLocatorPhoneTV);
		historyLocatorInfoTV = (TextView) findViewById(R.id.historyLocatorInfoTV);
		historyLocatorInfoIV = (ImageView) findViewById(R.id.historyLocatorInfoIV);

		pager = (ViewPager) findViewById(R.id.viewpager);
		indicator = (TitlePageIndicator) findViewById(R.id.indicator);

		
	}

	/**
	 * Only the back and settings buttons are registered here; onClick also matches the date range
	 * close button by id.
	 */
	private void setListener() {
		Log.d(TAG, " setListener ");

		title_top_back_button.setOnClickListener(this);
		historyButton.setOnClickListener(this);

		
	}

	/**
	 * Hides the title bar and page indicator; showHeading undoes it, and onPageSelected calls
	 * showHeading on each page change. Both need findView to have run first.
	 */
	public static void closeHeading() {
		titleTopLayout.setVisibility(View.GONE);
		indicator.setVisibility(View.GONE);
	}

	public static void showHeading() {
		titleTopLayout.setVisibility(View.VISIBLE);
		indicator.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) { 
		// The adapter is stored as a Parcelable under this key and read back under the same key in
		// onRestoreInstanceState.
		savedInstanceState.putParcelable("myAdapter", adapter);
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Runs after onCreate and before onResume, so the restored adapter replaces the one
		// onCreate built and is the one onResume attaches.
		adapter = (HistoryListPagerAdapter) savedInstanceState
				.getParcelable("myAdapter");

	}

	@Override
	public void onResume() {
		super.onResume();

		// Attaching on each resume makes the pager use whichever adapter is current. The indicator
		// needs the pager before its listener and current item are set.
		pager.setAdapter(adapter);

		indicator.setViewPager(pager);
		indicator.setOnPageChangeListener(this);
		// onCreateDialog(CHANGE_DATES) inflates with this, and sets it itself when a dialog is
		// restored before the first resume.
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// mCurrentPage is the location page, so each resume moves the indicator there.
		indicator.setCurrentItem(mCurrentPage);
	}

	@Override
	protected boolean isRouteDisplayed() {
		// No route is drawn on the maps, so this MapActivity reports false.
		return false;
	}

	/**
	 * Stores the picked start day in both the int fields and the start calendar, and writes it
	 * unpadded into the start field with the month shifted by one: monthOfYear 2 with day 5 shows
	 * as year/3/5.
	 */
	private DatePickerDialog.OnDateSetListener mStartDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			selectedStartYear = year;
			selectedStartMonth = monthOfYear;
			selectedStartDate = dayOfMonth;

			mySelectedStartCalendar.set(Calendar.YEAR, year);
			mySelectedStartCalendar.set(Calendar.MONTH, monthOfYear);
			mySelectedStartCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			mySelectedStartCalendar.set(Calendar.HOUR_OF_DAY, 0);
			mySelectedStartCalendar.set(Calendar.MINUTE, 0);
			mySelectedStartCalendar.set(Calendar.SECOND, 0);
			
			
			String date_selected = new StringBuilder().append(year).append("/")
					.append(monthOfYear + 1).append("/").append(dayOfMonth).toString();
			pick_date_layout_StartET.setText(date_selected);
		}
	};
	
	/**
	 * Mirrors the start listener for the end of the range; the time of 23:59:59 makes the end day
	 * count in full, so the same day chosen for both ends passes the order check.
	 */
	private DatePickerDialog.OnDateSetListener mEndDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			String date_selected = new StringBuilder().append(year).append("/")
					.append(monthOfYear + 1).append("/").append(dayOfMonth).toString();
			selectedEndYear = year;
			selectedEndMonth = monthOfYear;
			selectedEndDate = dayOfMonth;
			
			mySelectedEndCalendar.set(Calendar.YEAR, year);
			mySelectedEndCalendar.set(Calendar.MONTH, monthOfYear);
			mySelectedEndCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			mySelectedEndCalendar.set(Calendar.HOUR_OF_DAY, 23);
			mySelectedEndCalendar.set(Calendar.MINUTE, 59);
			mySelectedEndCalendar.set(Calendar.SECOND, 59);

			pick_date_layout_EndET.setText(date_selected);
		}
	};


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Activity caches each dialog by id after its first showDialog, so this method runs again
		// only after removeDialog for that id.
		if (id == DATE_ERROR) {
			dialog = new AlertDialog.Builder(mContext)
					.setPositiveButton(R.string.button_values_complete,
							closeDateErrorDialog)
					.setTitle(mContext.getString(R.string.common_data_date_error_title))
					.setMessage(mContext.getString(R.string.common_data_date_error))
					.setIcon(R.drawable.state_warn)
					.setOnCancelListener(cancelDateErrorDialog).create();
		
		} else if (id == DELETE_LOGS) {

			// Default text, kept if pageIndex matches none of the three pages; the switch picks
			// the page-specific wording, each filled with the locator name.
			String finalDisplayDeleteLogMessage = mContext.getString(
					R.string.common_data_delete_logs_text,
					onlyLocatorModel.getName());
			switch (pageIndex) {
			case PAGE_LOCATION:
				finalDisplayDeleteLogMessage = mContext.getString(
						R.string.common_data_delete_logs_text,
						onlyLocatorModel.getName());
				break;
			case PAGE_ALARM:
				finalDisplayDeleteLogMessage = mContext.getString(
						R.string.common_data_delete_logs_alarms_text,
						onlyLocatorModel.getName());
				break;
		 
			case PAGE_SECURITY:
				finalDisplayDeleteLogMessage = mContext.getString(
						R.string.common_data_delete_logs_security_text,
						onlyLocatorModel.getName());
				break;

			}

			dialog = new AlertDialog.Builder(mContext)
					.setPositiveButton(R.string.button_values_complete,
							confirmDeleteSMSLogs)
					.setNegativeButton(R.string.button_values_cancel,
							allClickCancelListener)
					.setTitle(mContext
							.getString(R.string.common_data_delete_logs_title))
					.setMessage(finalDisplayDeleteLogMessage)
					.setIcon(R.drawable.state_warn)
					.setOnCancelListener(allCancelListener).create();
		} else if (id == CHANGE_DATES) {

			final Calendar c = Calendar.getInstance();
			
			// This guard only changes anything while the fields still hold their initial -1;
			// otherwise the current selection is formatted.
			if (selectedStartYear<0) {
				selectedStartYear = c.get(Calendar.YEAR);
				selectedStartMonth = c.get(Calendar.MONTH);
				selectedStartDate = c.get(Calendar.DAY_OF_MONTH);
				selectedEndDate = c.get(Calendar.DAY_OF_MONTH);
				selectedEndMonth = c.get(Calendar.MONTH);
				selectedEndYear = c.get(Calendar.YEAR);
			}
			// SimpleDateFormat pads month and day, so month index 2 and day 5 show as /03/05 here,
			// unlike the unpadded text the date listeners write.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		
			c.set(Calendar.YEAR, selectedStartYear);
			c.set(Calendar.MONTH, selectedStartMonth);
			c.set(Calendar.DAY_OF_MONTH, selectedStartDate);
		 
			String startTime = sdf.format(c.getTime());
			
		 
			c.set(Calendar.YEAR, selectedEndYear);
			c.set(Calendar.MONTH, selectedEndMonth);
			c.set(Calendar.DAY_OF_MONTH, selectedEndDate);
		 
			String endTime = sdf.format(c.getTime());
			
		 
			if (inflater == null) {
				inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			// A fresh layout is inflated on each build and both fields are read from it again,
			// since the date listeners write into whichever fields the latest dialog holds.
			View oneView = inflater.inflate (R.layout.pick_date_layout, null, false); 
			
			pick_date_layout_StartET = (EditText) oneView.findViewById(R.id.pick_date_layout_StartET);
			pick_date_layout_EndET = (EditText) oneView.findViewById(R.id.pick_date_layout_EndET);
			
			pick_date_layout_StartET.setText(startTime);
			pick_date_layout_EndET.setText(endTime);
			
			// A picker opens on ACTION_UP only, so one tap opens one picker; returning false still
			// lets the field handle the touch itself.
			pick_date_layout_StartET.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
						new DatePickerDialog(mContext,
								mStartDateSetListener,
								selectedStartYear, selectedStartMonth, selectedStartDate).show();
					} 
					return false;
				}
			});
			
			pick_date_layout_EndET.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
						new DatePickerDialog(mContext,
								mEndDateSetListener,
								selectedEndYear, selectedEndMonth, selectedEndDate).show();
					} 
					return false;
				}
			});

			// Confirm runs confirmQueryDateListener; the negative button shares
			// allClickCancelListener with the delete dialog.
			dialog = new AlertDialog.Builder(mContext)
					.setPositiveButton(R.string.button_values_complete,
							confirmQueryDateListener)
					.setNegativeButton(R.string.button_values_cancel,
							allClickCancelListener)
					.setTitle(mContext
							.getString(R.string.common_data_date_picker_title))
					.setView(oneView)
					.create();
		}
		else {
			// Ids other than the three above go to the base class.
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * The menu is inflated once; onPrepareOptionsMenu then shows or hides its groups for the
	 * current page each time it opens.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.locator_history_menu, menu);
		return true;
	}

	/*
	 * This is called every time the Options Menu is about to show
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		Log.d(TAG, "setting onprepareOption menu" + pageIndex);
		// Groups not set in a case keep their earlier visibility. On the location page the delete
		// group shows. The calendar group shows there, and map and list swap: in map
		// mode only the list choice shows.
		switch (pageIndex) {
		case PAGE_LOCATION:
			Log.d(TAG, "setting onprepareOption adapter.getWhichMap(PAGE_LOCATION) " + adapter.getWhichMap(PAGE_LOCATION));
			Log.d(TAG, "setting onprepareOption adapter.getWhichMap(PAGE_ALARM) " + adapter.getWhichMap(PAGE_ALARM));
			menu.setGroupVisible(
					R.id.locator_history_menu_id_calendarView_Group, true);
			menu.setGroupVisible(
					R.id.locator_history_menu_id_deleteAllView_Group, true);
			if (adapter.getWhichMap(PAGE_LOCATION)) {

				menu.setGroupVisible(
						R.id.locator_history_menu_id_mapView_Group, false);
				
				menu.setGroupVisible(
						R.id.locator_history_menu_id_listView_Group,
						true);

				
			} else {
				menu.setGroupVisible(
						R.id.locator_history_menu_id_mapView_Group, true);
				
				menu.setGroupVisible(
						R.id.locator_history_menu_id_listView_Group,
						false);

			}

			break;

		case PAGE_ALARM:
			// In alarm map mode every group is hidden; in alarm list mode only the calendar and
			// delete groups show.
			if (adapter.getWhichMap(PAGE_ALARM)) {
				menu.setGroupVisible(
						R.id.locator_history_menu_id_mapView_Group, false);

				menu.setGroupVisible(
						R.id.locator_history_menu_id_listView_Group,
						false);

				menu.setGroupVisible(
						R.id.locator_history_menu_id_calendarView_Group,
						false);

				menu.setGroupVisible(
						R.id.locator_history_menu_id_deleteAllView_Group,
						false);

			} else {

				menu.setGroupVisible(
						R.id.locator_history_menu_id_mapView_Group, false);

				menu.setGroupVisible(
						R.id.locator_history_menu_id_listView_Group,
						false);

				menu.setGroupVisible(
						R.id.locator_history_menu_id_calendarView_Group, true);

				menu.setGroupVisible(
						R.id.locator_history_menu_id_deleteAllView_Group, true);

			}
			break;

		// Any other page, the security page included, offers only deletion.
		default:
			menu.setGroupVisible(
					R.id.locator_history_menu_id_calendarView_Group, false);

			menu.setGroupVisible(
					R.id.locator_history_menu_id_mapView_Group, false);
			
			menu.setGroupVisible(
					R.id.locator_history_menu_id_listView_Group,
					false);

			menu.setGroupVisible(
					R.id.locator_history_menu_id_deleteAllView_Group, true);
			break;
		}

		return true;
	}

	/**
	 * allCancelListener handles cancelling the delete dialog, and allClickCancelListener is the
	 * negative button of both the delete and date dialogs. Each removes the DELETE_LOGS dialog, so
	 * its message is rebuilt for the current page on the next open.
	 */
	DialogInterface.OnCancelListener allCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			removeDialog(DELETE_LOGS);
		}
	};

	DialogInterface.OnClickListener allClickCancelListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {

			removeDialog(DELETE_LOGS);
		}
	};

	/**
	 * Both ways of closing the date error dialog remove it from the cache.
	 */
	DialogInterface.OnCancelListener cancelDateErrorDialog = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			removeDialog(DATE_ERROR);
		}
	};

	
	DialogInterface.OnClickListener closeDateErrorDialog = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {

			removeDialog(DATE_ERROR);
		}
	};
	
	/**
	 * Positive button of the date dialog: checks the range order, then builds a date query for the
	 * current page and reloads it.
	 */
	DialogInterface.OnClickListener confirmQueryDateListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {

			DBMgr myDB = new DBMgr(mContext);
			try {

				Log.d(TAG, "confirmQueryDateListener start requery locatorId "
						+ locatorId);

				Log.d(TAG, "confirmQueryDateListener start requery pageIndex "
						+ pageIndex);

				
				// The order check uses the calendars, while the query below uses the int fields;
				// the date listeners set both together.
				if (mySelectedStartCalendar.after(mySelectedEndCalendar)) {
					// invalid range: reset both ends to today and report the error
					int year = Calendar.getInstance().get(Calendar.YEAR);
					int monthOfYear = Calendar.getInstance().get(Calendar.MONTH);
					int dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

					mySelectedStartCalendar.set(Calendar.YEAR, year);
					mySelectedStartCalendar.set(Calendar.MONTH, monthOfYear);
					mySelectedStartCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					mySelectedStartCalendar.set(Calendar.HOUR_OF_DAY, 0);
					mySelectedStartCalendar.set(Calendar.MINUTE, 0);
					mySelectedStartCalendar.set(Calendar.SECOND, 0);

					mySelectedEndCalendar.set(Calendar.YEAR, year);
					mySelectedEndCalendar.set(Calendar.MONTH, monthOfYear);
					mySelectedEndCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					mySelectedEndCalendar.set(Calendar.HOUR_OF_DAY, 23);
					mySelectedEndCalendar.set(Calendar.MINUTE, 59);
					mySelectedEndCalendar.set(Calendar.SECOND, 59);

					String date_selected = new StringBuilder().append(year).append("/")
							.append(monthOfYear + 1).append("/").append(dayOfMonth).toString();
					// Writes into the fields of the last built date dialog; with the int fields
					// reset too, later pickers open on today.
					pick_date_layout_StartET.setText(date_selected);
					pick_date_layout_EndET.setText(date_selected);

					selectedStartYear = year;
					selectedStartMonth = monthOfYear;
					selectedStartDate = dayOfMonth;
					selectedEndDate = dayOfMonth;
					selectedEndMonth = monthOfYear;
					selectedEndYear = year;

					// No query runs on this path; the error dialog tells the user the range was
					// reset.
					showDialog(DATE_ERROR);
				} else {

					switch (pageIndex) {
					case PAGE_LOCATION:

						DateQueryModel dqm = new DateQueryModel();
						dqm.setSelectedStartDate(selectedStartDate);
						dqm.setSelectedStartMonth(selectedStartMonth);
						dqm.setSelectedStartYear(selectedStartYear);
						dqm.setSelectedEndDate(selectedEndDate);
						dqm.setSelectedEndMonth(selectedEndMonth);
						dqm.setSelectedEndYear(selectedEndYear);

						Log.d(TAG,
								"before requery selectedStartMonth "
										+ selectedStartMonth);
						
						dqm.setAllTimes();
						
						// Stored before the reload so later list or map switches and the range
						// close button work from the same range.
						currentNormalDQM = dqm;

						adapter.vu.getMyLocationLogsData(locatorId,
								PAGE_LOCATION, dqm);

						break;

					case PAGE_ALARM:

						DateQueryModel dqmAlarm = new DateQueryModel();
						dqmAlarm.setSelectedStartDate(selectedStartDate);
						dqmAlarm.setSelectedStartMonth(selectedStartMonth);
						dqmAlarm.setSelectedStartYear(selectedStartYear);
						dqmAlarm.setSelectedEndDate(selectedEndDate);
						dqmAlarm.setSelectedEndMonth(selectedEndMonth);
						dqmAlarm.setSelectedEndYear(selectedEndYear);

						Log.d(TAG,
								"before requery selectedStartMonth "
										+ selectedStartMonth);
						
						dqmAlarm.setAllTimes();
						
						currentAlarmDQM = dqmAlarm;

						// The alarm list reloads with the database id from the loaded model. The
						// security page has no case, so nothing is queried there.
						adapter.vu.getAlarmLogData(onlyLocatorModel.get_id(), dqmAlarm);

						break;
					}

					}

			} catch (Exception e1) {
				Log.e(TAG, "error in  confirmqUERYdATESMSLogs " + e1.toString());

			} finally {
				myDB.close();
			}

			removeDialog(DELETE_LOGS);

		}
	};

	/**
	 * Positive button of the delete dialog: removes the current page's logs for the loaded
	 * locator, then reloads that page unfiltered.
	 */
	DialogInterface.OnClickListener confirmDeleteSMSLogs = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {

			DBMgr myDB = new DBMgr(mContext);
			try {

				Log.d(TAG, "confirmDeleteSMSLogs start delete locatorId "
						+ locatorId);

				switch (pageIndex) {
				case PAGE_LOCATION:
					myDB.deleteSMSLogs(onlyLocatorModel.get_id(),
							PAGE_LOCATION);

					// The last SMS log id is read again after the delete and saved with the
					// locator along with auth status "3"; the list then reloads with a null
					// filter.
					int lastSMSId = myDB.getlocatorLastSMSLog(onlyLocatorModel
							.get_id());
					onlyLocatorModel.setLastSmslogId(lastSMSId);
					onlyLocatorModel.setAuth_status(String.valueOf(3));
					myDB.updateLocator(onlyLocatorModel);

					adapter.vu.getMyLocationLogsData(locatorId,
							PAGE_LOCATION, null);

					break;

				case PAGE_ALARM:
					myDB.deleteSMSLogs(onlyLocatorModel.get_id(),
							PAGE_ALARM);

					int lastAlarmSMSId = myDB.getlocatorLastSMSLog(onlyLocatorModel
							.get_id());
					onlyLocatorModel.setLastSmslogId(lastAlarmSMSId);
					myDB.updateLocator(onlyLocatorModel);

					// Reloads with a null filter; currentAlarmDQM keeps its value.
					adapter.vu.getAlarmLogData(onlyLocatorModel.get_id(), null);

					break;

				case PAGE_SECURITY:
					myDB.deleteSecurityLogs(onlyLocatorModel.get_id());

					// Calendar.MONTH is 0-based, so the monthly view reloads with the current
					// month's index, for example 0 in January.
					int month = Calendar.getInstance().get(Calendar.MONTH);

					adapter.vu.getAlarmMonthlyData(onlyLocatorModel.get_id(), month);

					break;

				}

			} catch (Exception e1) {
				// Failures are only logged; the database is still closed and the dialog removed
				// after this.
				Log.e(TAG, "error in  confirmDeleteSMSLogs " + e1.toString());

			} finally {
				myDB.close();
			}

			removeDialog(DELETE_LOGS);

		}
	};

	@Override
	public void onBackPressed() {
		
		Log.d(TAG, "onbackpressed start ");
		
		Log.d(TAG, "onbackpressed PAGE_ALARM "
				+ adapter.getWhichMap(PAGE_ALARM));
		Log.d(TAG, "onbackpressed PAGE_LOCATION "
				+ adapter.getWhichMap(PAGE_LOCATION));

		// When the alarm page's map flag is set, back reloads the alarm list with the stored alarm
		// filter and clears the flag instead of leaving. Otherwise pageIndex is reset and the
		// activity closes normally.
		if (adapter.getWhichMap(PAGE_ALARM)) {
			adapter.vu.getAlarmLogData(locatorId, currentAlarmDQM);
			HistoryListPagerAdapter.setWhichMap(PAGE_ALARM, false);
		} else {
			pageIndex = PAGE_LOCATION;
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays false only for items this method does not match, so those reach other handlers;
		// each matched item returns true even on a page with no case.
		boolean bMapMode = false;
		switch (item.getItemId()) {
		// List item: clears the current page's map flag and reloads its list with the stored
		// filter.
		case R.id.locator_history_menu_id_listView_Item:

			switch (pageIndex) {
			case PAGE_LOCATION:
				HistoryListPagerAdapter.setWhichMap(PAGE_LOCATION, false);
				adapter.vu.getMyLocationLogsData(locatorId, PAGE_LOCATION,
						currentNormalDQM);
				break;

			case PAGE_ALARM:
				HistoryListPagerAdapter.setWhichMap(PAGE_ALARM, false);
				adapter.vu.getAlarmLogData(locatorId, currentAlarmDQM);
				break;

			}
			bMapMode = true;
			
			break; 
		
		case R.id.locator_history_menu_item_id_mapView_Item:

			switch (pageIndex) {
			case PAGE_LOCATION: 

				// The list is reset only when the page was not yet in map mode. Then this page is
				// marked as map and the alarm page as list, so at most one of the two flags is
				// true.
				if (!adapter.getWhichMap(PAGE_LOCATION)) {
					adapter.vu.clearMapViewAndResetListView(PAGE_LOCATION);
				}

				HistoryListPagerAdapter.setWhichMap(PAGE_LOCATION, true);
				HistoryListPagerAdapter.setWhichMap(PAGE_ALARM, false); 

				Log.d(TAG, " current currentNormalDQM " + currentNormalDQM);

				adapter.vu.getLocationMapView(locatorId, currentNormalDQM);
				break;

			case PAGE_ALARM: 

				if (!adapter.getWhichMap(PAGE_ALARM)) {
					adapter.vu.clearMapViewAndResetListView(PAGE_ALARM);
				}

				// Same steps for the alarm page, passing -1L as the second argument and the stored
				// alarm filter.
				HistoryListPagerAdapter.setWhichMap(PAGE_ALARM, true);
				HistoryListPagerAdapter.setWhichMap(PAGE_LOCATION, false);

				adapter.vu.getLocationAlarmMapView(locatorId, -1L, currentAlarmDQM);
				break;

			}
			bMapMode = true;
			break;

		// The date dialog opens only on the location and alarm pages; the delete dialog opens on
		// all three.
		case R.id.locator_history_menu_item_id_calendarView_Item:

			switch (pageIndex) {
			case PAGE_LOCATION:
				showDialog(CHANGE_DATES);
				break;

			case PAGE_ALARM:
				showDialog(CHANGE_DATES);
				break;

			}
			bMapMode = true;
			break;

		case R.id.locator_history_menu_item_id_deleteAllView_Item:

			switch (pageIndex) {
			case PAGE_LOCATION:
				showDialog(DELETE_LOGS);
				break;

			case PAGE_ALARM:
				showDialog(DELETE_LOGS);
				break;

			case PAGE_SECURITY:
				showDialog(DELETE_LOGS);
				break;

			}
			bMapMode = true;
			break;

		}

		return bMapMode;
	}

	@Override
	public void onClick(View oneView) {

		// Settings button: opens LocatorSetting for this locator with CLEAR_TOP and leaves this
		// activity running.
		if (oneView.getId() == R.id.title_top_setting_button) {

			pageIndex = PAGE_LOCATION;
	    	Intent locatorDetails = new Intent();
	    	locatorDetails.setClass(this, LocatorSetting.class);
	    	locatorDetails.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	      
	      	Bundle myBund = new Bundle();
	      	myBund.putLong(mContext.getString(R.string.add_single_locator_id), locatorId);
	      	locatorDetails.putExtras(myBund); 
	      	
			startActivity(locatorDetails);

		} else if (oneView.getId() == R.id.pick_date_range_CloseIB) {

			Log.d(TAG, "LocatorHistory Close button clicked starting ");
			Log.d(TAG, "LocatorHistory Close button clicked  pageIndex" + PAGE_LOCATION);
			Log.d(TAG, "LocatorHistory Close button clicked  pageIndex" + PAGE_ALARM);

			switch (pageIndex) {
			 
			case PAGE_LOCATION:
				
				currentNormalDQM = null;

				Log.d(TAG,
						"LocatorHistory Close button clicked adapter.getWhichMap(PAGE_LOCATION)"
								+ adapter.getWhichMap(PAGE_LOCATION));
				if (adapter.getWhichMap(PAGE_LOCATION)) {
					adapter.vu.getLocationMapView(locatorId, currentNormalDQM);
				} else {
					adapter.vu.getMyLocationLogsData(locatorId,
							PAGE_LOCATION, currentNormalDQM);
				}

				
				break;

			case PAGE_ALARM:

				currentAlarmDQM = null;

				if (adapter.getWhichMap(PAGE_ALARM)) {
					adapter.vu.getLocationAlarmMapView(locatorId, -1L, currentAlarmDQM);
				} else {
					adapter.vu.getAlarmLogData(locatorId,
							currentAlarmDQM);
				}

				break;  
			 

			}

		} else if (oneView.getId() == R.id.title_top_back_button) {
			// Back button: opens LocatorSingleInfo for this locator, passing the id under two keys
			// and the waiting status as the string "false", then finishes this activity.
			pageIndex = PAGE_LOCATION;

			Intent locatorSingle = new Intent();
			locatorSingle.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			locatorSingle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			Bundle oneBund = new Bundle();
			oneBund.putLong(
					mContext.getString(R.string.report_location_locator_id),
					locatorId);
			oneBund.putLong(
					mContext.getString(R.string.add_single_locator_id),
					locatorId);
			oneBund.putString(
					mContext.getString(R.string.add_single_waiting_status),
					"false");
			
			Log.d(TAG,
					"onItemClick id"
							+ mContext
									.getString(R.string.report_location_locator_id));
			

			locatorSingle.putExtras(oneBund);
			locatorSingle.setClass(this, LocatorSingleInfo.class);

			startActivity(locatorSingle); 
			this.finish();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		 

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { 

	}

	/**
	 * The parameter hides the static field, so the field is written through the class name. Each
	 * page change shows the heading again and updates pageIndex for the menu and dialogs.
	 */
	@Override
	public void onPageSelected(int pageIndex) { 

		Log.d(TAG, "onePageSelected " + pageIndex);
		showHeading();
		 
		LocatorHistory.pageIndex = pageIndex; 
		// If the zoom-in button is not shown, zoom-in is made visible and zoom-out invisible.
		if(!adapter.vu.locator_mapmode_mapmode_zoomInBTN.isShown()) {
			adapter.vu.locator_mapmode_mapmode_zoomInBTN.setVisibility(View.VISIBLE);
			adapter.vu.locator_mapmode_mapmode_zoomOutBTN.setVisibility(View.INVISIBLE);
		}

		
	}
}
