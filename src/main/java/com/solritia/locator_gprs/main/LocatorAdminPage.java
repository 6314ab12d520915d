/*
 * Shows the trackers that belong to one locator and lets the user add trackers or go back to
 * settings. onCreate reads the locator id from the intent extras and loads that locator from
 * DBMgr. It then builds a TrackerAdapter for the id, fills the header row from the adapter's admin
 * model, and shows either the list or the empty layout depending on the adapter count. The add
 * button checks the stored tracker count before opening the add page. A receiver registered in
 * onResume and unregistered in onPause rebuilds the adapter when a TRACKER_REFRESHED_CHANGE
 * broadcast arrives.
 */
package com.solritia.locator_gprs.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.adapters.TrackerAdapter;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.models.TrackerModel;

public class LocatorAdminPage extends Activity implements View.OnClickListener {
	private String TAG = "LocatorAdminPage";
	private boolean debug = true;

	/**
	 * Dialog id shared by showDialog in onClick, onCreateDialog and the two listeners below, so
	 * all four must use this same value.
	 */
	private static int SHOW_MAXED_TRACKER_ALLOWED_DIALOG = 1;
	private Context mContext;
	private TelephonyManager tm;

	private ImageView title_top_setting_button, title_top_back_button;
	private TextView title_top_headingTV;

	private ImageView locator_admins_pages_list_bottom_divieIV;
	private ListView locator_admins_pages_trackerListView;
	private TextView tracker_row_locator_display_nameTV;

	private TextView tracker_row_locator_display_phoneTV;
	private ImageButton tracker_row_locator_display_CancelBTN;
	private ImageView tracker_row_locator_display_pictureIV;

	private RelativeLayout locatorATrackeListViewLaout,locatorATrackeEmptyListViewLaout;
	
	private LocatorModel onlyLocatorModel;
	/**
	 * Stays -1 when the intent has no extras or no id key. It is still passed as-is to
	 * TrackerAdapter, the tracker count query and both outgoing intents.
	 */
	private long locatorId = -1;
	private TrackerModel myAdminTrackerModel;
	private TrackerAdapter ta;// adapter

	/**
	 * Action string that TrackerStatusReceiver compares, ignoring case, before it reloads the
	 * list.
	 */
	public static String TRACKER_REFRESHED_CHANGE = "TRACKER_REFRESHED_CHANGE";	
	
	private TrackerStatusReceiver tsr = null;
	
	/**
	 * Dismissing and then removing the dialog makes onCreateDialog build a fresh dialog the next
	 * time showDialog is called with this id.
	 */
	DialogInterface.OnClickListener dialogComplete = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface arg0, int arg1) {
			dismissDialog(SHOW_MAXED_TRACKER_ALLOWED_DIALOG);
			removeDialog(SHOW_MAXED_TRACKER_ALLOWED_DIALOG);
		}
	};
	/**
	 * Cancelling with the back key goes through the same dismiss-and-remove path as the Complete
	 * button.
	 */
	DialogInterface.OnCancelListener dialogCancel = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			dismissDialog(SHOW_MAXED_TRACKER_ALLOWED_DIALOG);
			removeDialog(SHOW_MAXED_TRACKER_ALLOWED_DIALOG);
		}
	};

	public void onResume() {
		super.onResume();
		try {
			IntentFilter suf = new IntentFilter(TRACKER_REFRESHED_CHANGE);
			suf.addAction(TRACKER_REFRESHED_CHANGE);
			// A new receiver is created on every resume and is paired with the unregister in
			// onPause, so broadcasts reach the screen only while it is in the foreground.
			tsr = new TrackerStatusReceiver();
			registerReceiver(tsr, suf);
		} catch (Exception e) {
			Log.e(TAG, "onResume error " + e.toString());
		}
	}

	protected void onPause() {
		super.onPause();
		if (tsr != null)
			unregisterReceiver(tsr);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mContext = this;
		setContentView(R.layout.locator_admins_page);

		// Without extras, locatorId keeps -1 and onlyLocatorModel stays null.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			locatorId = extras.getLong(mContext
					.getString(R.string.report_location_locator_id), -1);
			DBMgr myDb = new DBMgr(mContext);
			try {
				Log.d(TAG, "oncreate getting extras locatorId" + locatorId);
				onlyLocatorModel = myDb.getLocatorModel(locatorId);
			} catch (Exception e) {
				Log.e(TAG, "oncreate getting extras error " + e.toString());
			} finally {
				// The database is closed even when the lookup throws. In that case
				// onlyLocatorModel is left null.
				myDb.close();
			}
		}
		// declare layout
		title_top_headingTV = (TextView) findViewById(R.id.title_top_headingTV);
		title_top_setting_button = (ImageView) findViewById(R.id.title_top_setting_button);
		title_top_back_button = (ImageView) findViewById(R.id.title_top_back_button);
		// intial title
		title_top_headingTV.setText(getString(R.string.common_admin_manage_title));
		title_top_setting_button
		.setBackgroundResource(R.drawable.btn_locator_add_tracker_anim);
		title_top_setting_button.setOnClickListener(this);

		title_top_back_button.setVisibility(View.VISIBLE);
		title_top_back_button.setOnClickListener(this);

		// intial display

		tracker_row_locator_display_nameTV = (TextView) findViewById(R.id.tracker_row_locator_display_nameTV);
		tracker_row_locator_display_pictureIV = (ImageView) findViewById(R.id.tracker_row_locator_display_pictureIV);
		tracker_row_locator_display_phoneTV = (TextView) findViewById(R.id.tracker_row_locator_display_phoneTV);
		tracker_row_locator_display_CancelBTN = (ImageButton) findViewById(R.id.tracker_row_locator_display_CancelBTN);
		// The header reuses the tracker row layout, but the admin's own row has no cancel action,
		// so the button is hidden.
		tracker_row_locator_display_CancelBTN.setVisibility(View.GONE);

		locatorATrackeListViewLaout = (RelativeLayout) findViewById(R.id.locatorATrackeListViewLaout);
		locatorATrackeEmptyListViewLaout = (RelativeLayout) findViewById(R.id.locatorATrackeEmptyListViewLaout);
		locator_admins_pages_trackerListView = (ListView) findViewById(R.id.locator_admins_pages_trackerListView);
		locator_admins_pages_list_bottom_divieIV = (ImageView) findViewById(R.id.locator_admins_pages_list_bottom_divieIV);
		ta = new TrackerAdapter(mContext,locatorId);
		
		// When the adapter finds no admin model, the name and phone views keep whatever text the
		// layout gives them.
		myAdminTrackerModel=ta.getMyAdminModel();
		if(myAdminTrackerModel!=null){
		tracker_row_locator_display_nameTV.setText(myAdminTrackerModel.getC_Tracker_name());
		tracker_row_locator_display_phoneTV.setText(myAdminTrackerModel.getC_Tracker_phone());
		}

		Log.d(TAG, "oncreate getting extras ta.getCount()" + ta.getCount());
		// With a count of 0 the empty layout is shown and the list never gets an adapter. The
		// receiver sets one later if trackers appear.
		if (ta.getCount() > 0) {
			locatorATrackeListViewLaout.setVisibility(View.VISIBLE);
			locatorATrackeEmptyListViewLaout.setVisibility(View.GONE);
			locator_admins_pages_trackerListView.setAdapter(ta);
		} else {
			locatorATrackeListViewLaout.setVisibility(View.GONE);
			locatorATrackeEmptyListViewLaout.setVisibility(View.VISIBLE);
		}

	}

	public void onClick(View view) {

		if (view.getId() == R.id.title_top_setting_button) {

			DBMgr myDB = new DBMgr(mContext);
			try {

				// The count is read fresh from the database on each tap. For example, 3 trackers
				// opens the add page, while 4 or more shows the limit dialog.
				int trackerNumber = myDB.getTrackerPerLocatorId(locatorId);
				if(trackerNumber>=4){
				showDialog(SHOW_MAXED_TRACKER_ALLOWED_DIALOG);				
				}else{
					Intent addIntent = new Intent(mContext,
							LocatorAdminAddPage.class);
					// NO_HISTORY keeps the add page off the back stack, and CLEAR_TOP with
					// SINGLE_TOP reuses an existing instance of the target activity.
					addIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					addIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					addIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Bundle oneBund = new Bundle();
					oneBund.putLong(mContext
							.getString(R.string.report_location_locator_id),
							locatorId);
					addIntent.putExtras(oneBund);
					startActivity(addIntent);
				}
			} catch (Exception e) {
				Log.e(TAG, "display adminaddpage error " + e.toString());
			} finally {
				myDB.close();
			}

		}

		else if (view.getId() == R.id.title_top_back_button) {

			Intent addIntent = new Intent(mContext, LocatorSetting.class);
			addIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			addIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			addIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Bundle oneBund = new Bundle();
			// LocatorSetting receives the id under add_single_locator_id, not the
			// report_location_locator_id key that this page reads.
			oneBund.putLong(mContext
					.getString(R.string.add_single_locator_id), locatorId);
			addIntent.putExtras(oneBund);
			startActivity(addIntent);
			// Finishing here means pressing back from LocatorSetting does not return to this page.
			finish();

		} else if (view.getId() == R.id.tracker_row_locator_display_CancelBTN) {

			// Tapping the cancel button only writes a log entry, and only when a locator model was
			// loaded.
			if (onlyLocatorModel != null) {
				Log.d(TAG, " clicked in locatoradminpage ");

			}

		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Any other id is handed to the Activity default.
		if (id == SHOW_MAXED_TRACKER_ALLOWED_DIALOG) {
			// setCancelable(true) lets the back key close the dialog, which routes through
			// dialogCancel.
			return new AlertDialog.Builder(mContext).setTitle(
					mContext.getString(R.string.common_data_tracker_maxed_title))

					.setMessage(
							mContext.getString(R.string.common_data_tracker_maxed_message))

					.setNegativeButton(
							mContext.getString(R.string.button_values_complete),
							dialogComplete).setCancelable(true)
					.setOnCancelListener(dialogCancel)

					.create();
		}
		return super.onCreateDialog(id);
	}
	/**
	 * Inner class so it can replace the outer activity's adapter and update its views directly.
	 */
	public class TrackerStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			
			Log.d(TAG, "TrackerStatusReceiver  "+intent.getAction()+".."+TRACKER_REFRESHED_CHANGE);
			if(intent.getAction().equalsIgnoreCase(TRACKER_REFRESHED_CHANGE)){
				// A new adapter re-reads the trackers for the same locatorId, and setting it on
				// the list replaces the old data.
				ta = new TrackerAdapter(mContext,locatorId);
				ta.notifyDataSetChanged();
				locator_admins_pages_trackerListView.setAdapter(ta);
				locator_admins_pages_trackerListView.invalidate();
				// Repeats the visibility rule from onCreate, so the empty layout switches to the
				// list once the first tracker is added, and back again when none remain.
				if (ta.getCount() > 0) {
					locatorATrackeListViewLaout.setVisibility(View.VISIBLE);
					locatorATrackeEmptyListViewLaout.setVisibility(View.GONE);
					locator_admins_pages_trackerListView.setAdapter(ta);
				} else {
					locatorATrackeListViewLaout.setVisibility(View.GONE);
					locatorATrackeEmptyListViewLaout.setVisibility(View.VISIBLE);
				}
			}
			
		}
	}
	
}
