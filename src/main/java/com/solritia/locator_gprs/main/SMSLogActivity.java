/*
 * onCreate loads the preference screen and reads a locator id from the intent, defaulting to -1.
 * onResume picks locator mode or local-phone mode from that id, loads the matching model and log
 * summary through DBMgr, finishes if either is missing, and then fills in titles, summaries and
 * click handlers. The date preference opens a dialog with a NumberPicker limited to 1 through 31,
 * and confirming writes the day back to the database. The records preference opens
 * SMSLogsDetailActivity with the locator's id, or -99 for the local phone.
 */
package com.solritia.locator_gprs.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.NumberPicker;
import com.solritia.locator_gprs.utils.models.LocalPersonModel;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.models.LogsModel;

import java.util.Calendar;

/**
 * Shows the SMS log summary of a locator or of the local phone and lets the
 * user pick the starting date of the count.
 */
public class SMSLogActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {
	private Context mContext;
	/**
	 * -1 means no locator was passed, which puts the screen in local-phone mode.
	 */
	private long locatorId = -1;
	private PreferenceCategory pref_sms_display_title;
	private PreferenceScreen pref_sms_display_date_key, pref_sms_display_records_key;
	private String TAG = "SMSLogActivity";
	private LogsModel oneLog = null;
	private int day,year, month;
	/**
	 * Id for the starting-date dialog, passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DATE_DIALOG_ID = 999;
	private NumberPicker np;
	private LayoutInflater inflater;
	private LocatorModel onlyLocatorModel;
	/**
	 * Only ever set to true in this class, so once local mode is chosen it lasts for the
	 * activity's life.
	 */
	private boolean localPersonInfo = false;
	private LocalPersonModel localPersonModel;
	@Override
    public void onCreate(Bundle savedInstanceState) {		
        // Window features must be requested before any content is attached, so this precedes
        // super.onCreate and addPreferencesFromResource.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mContext = this;        
        addPreferencesFromResource(R.xml.locator_sms_display);        
        pref_sms_display_date_key = (PreferenceScreen) findPreference(getString(R.string.pref_sms_display_date_key));
        pref_sms_display_records_key = (PreferenceScreen) findPreference(getString(R.string.pref_sms_display_records_key));
        pref_sms_display_title = (PreferenceCategory) findPreference(getString(R.string.pref_sms_display_title));           
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
	        // A missing key also yields -1, so an intent without this extra opens local-phone
	        // mode.
	        locatorId = extras.getLong(mContext.getString(R.string.report_location_locator_id), -1);
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Data is reloaded on every resume, so changes made on other screens show when the user
		// returns.
		DBMgr myDB = new DBMgr(mContext);	
		try {
			if (locatorId>-1) {
				onlyLocatorModel = myDB.getLocatorModel(locatorId);				
			} else {
				localPersonInfo = true;
				localPersonModel = myDB.getLocalPerson();
			}
			if (localPersonInfo) {
				oneLog = myDB.getLocalLogs();
			} else {
				// If the locator was not found, get_id throws here and the catch leaves oneLog
				// null, which makes the check below finish the activity.
				oneLog = myDB.getLogs(onlyLocatorModel.get_id());
			}
		} catch (Exception e) {
			Log.e(TAG, "SMSLogActivity oncreate error "+e.toString());
		} finally {
			myDB.close();
		}
		// A locator removed meanwhile, or a failed query, leaves nothing to show.
		if (oneLog == null || (localPersonInfo ? localPersonModel : onlyLocatorModel) == null) {
			finish();
			return;
		}
		initializePreference();
		Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * The dialog is built on first use and reused afterwards, so the picker's starting value comes
	 * from the model only once; reopening shows the picker as it was last left.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
		case DATE_DIALOG_ID:
			View oneView = inflater.inflate(R.layout.date_picker, null, false);
			np = (NumberPicker)oneView.findViewById(R.id.date_picker_number_picker);
			// Limited to the days of a month; the chosen day becomes the starting date of the
			// count.
			np.setRange(1, 31);
			if (localPersonInfo) {
				np.setCurrent(localPersonModel.getC_LocalPerson_startingDate());				
			} else {
				np.setCurrent(onlyLocatorModel.getStartingDate());
			}
			dialog = new AlertDialog.Builder(mContext)
					.setTitle(mContext.getString(R.string.common_sms_starting_date_title))
					.setPositiveButton(R.string.button_values_complete,
							confirmDateListener)
					.setOnCancelListener(allCancelListener)
					.setNegativeButton(R.string.button_values_cancel,
							allClickCancelListener).setView(oneView).create();
			break;
		}
		return dialog;
	}

	private void initializePreference() {
		int myStartTime;
		String myName;
		if (localPersonInfo) {
			myStartTime = localPersonModel.getC_LocalPerson_startingDate();
			myName = mContext.getString(R.string.common_data_local_cell);
			// Local mode uses the sent-records text and locator mode the received-records text;
			// both are filled with the log's start time and total count.
			pref_sms_display_records_key.setSummary(String.format(mContext.getString(R.string.common_sms_records_details_send_content), oneLog.getStartTime(), oneLog.getAllCount()));
			pref_sms_display_records_key.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// -99 stands for the local phone when the detail screen is opened.
					showDetails(-99L);
					return false;
				}
			});
		} else {
			myStartTime = onlyLocatorModel.getStartingDate();
			myName = onlyLocatorModel.getName();
			pref_sms_display_records_key.setSummary(String.format(mContext.getString(R.string.common_sms_records_details_received_content), oneLog.getStartTime(), oneLog.getAllCount()));
			pref_sms_display_records_key.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					showDetails(onlyLocatorModel.get_id());
					return false;
				}
			});
		}
		pref_sms_display_title.setTitle(myName);
		// The text is filled with the starting day and the day before it: day 5 gives 5 and 4,
		// while day 1 gives 1 and 0.
		pref_sms_display_date_key.setSummary(String.format(mContext.getString(R.string.common_sms_datechange_content), myStartTime, myStartTime-1));
		pref_sms_display_date_key.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(DATE_DIALOG_ID);
				// Returning false leaves the click unconsumed, so the default preference handling
				// still runs after the dialog is requested.
				return false;
			}
		});
	}
	
	private void showDetails(long id) {
		Intent myIntent = new Intent();
		// With CLEAR_TOP, an instance of the detail activity already on the task stack has the
		// activities above it closed and receives this intent.
		myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        myIntent.setClass(mContext, SMSLogsDetailActivity.class);
        Bundle myBund = new Bundle();
        myBund.putLong(mContext.getString(R.string.report_location_locator_id), id);
        myIntent.putExtras(myBund);       
        startActivity(myIntent);
	}
	
	DialogInterface.OnClickListener confirmDateListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			DBMgr myDb = new DBMgr(mContext);
			// The picked day is read once for the summary, while each model setter reads the
			// picker again; the summary is refreshed only if the database update does not throw.
			int mySelected = np.getCurrent();
			try {
				if (localPersonInfo) {
					localPersonModel.setC_LocalPerson_startingDate(np.getCurrent());
					myDb.updateLocalPersonByModel(localPersonModel);
				} else {
					onlyLocatorModel.setStartingDate(np.getCurrent());
					myDb.updateLocator(onlyLocatorModel);
				}
				
				pref_sms_display_date_key.setSummary(String.format(mContext.getString(R.string.common_sms_datechange_content), mySelected, mySelected-1));
			} catch (Exception e) {
				Log.e(TAG, "error confirmDateListener "+e.toString());
			} finally {
				myDb.close();
			}			
			// Dismissal sits outside the try, so the dialog closes even when saving fails.
			dialog.dismiss();
		}
	};
	
	DialogInterface.OnClickListener allClickCancelListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};
	DialogInterface.OnCancelListener allCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface arg0) {
			arg0.dismiss();
		}
	};

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning false tells the framework not to save the new value for any preference routed
		// here.
		return false;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

	}
}
