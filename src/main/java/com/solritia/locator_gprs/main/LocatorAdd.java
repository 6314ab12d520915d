/*
 * Android screen that registers a new locator device by its phone number. onCreate checks the
 * count returned by selectLocatorCnt, stores the SIM or network country and its dialing code in
 * shared preferences, and pre-fills either a phone passed in the intent or that code as the
 * prefix. A text watcher keeps the add button enabled only while the phone field is non-empty.
 * onClick checks the combined prefix plus number against stored locators, and saveLocator then
 * inserts the locator and tracker rows, sends an initial command and opens LocatorSingleInfo.
 * Dialogs go through the managed showDialog/onCreateDialog pair, keyed by three int ids.
 */
package com.solritia.locator_gprs.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.models.CommandModel;
import com.solritia.locator_gprs.utils.models.LocalPersonModel;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.models.TrackerModel;
import com.solritia.locator_gprs.utils.receivers.SendCommandUtils;

public class LocatorAdd extends Activity implements View.OnClickListener {

	private Context mContext;
	private Button locatorAdd_add_button;
	private Button locatorAdd_cancel_button;
	private EditText locatorNameET;
	private EditText locatorPhoneET;

	private Button spinnerLayout_TextBtn;

	/**
	 * Index preselected in the security-mode choice dialog and saved as the locator's security
	 * mode string, so the default saves "3". securityModesItemClickListener replaces it with the
	 * tapped position.
	 */
	private int securityModeSelectId = 3;
	/**
	 * Dialog ids 1, 2 and 9 must stay distinct, because onCreateDialog picks the dialog to build
	 * by comparing against each of them.
	 */
	private final int SHOW_SECURITY_MODES = 1;

	private String TAG = LocatorAdd.class.getSimpleName();
	private ArrayAdapter<CharSequence> adapter;

	private SharedPreferences sharePref = null;

	private EditText locatorPhonePrefixET;
	/**
	 * Set only when a non-empty phone arrives in the intent extras; saveLocator uses it to choose
	 * the launch flags for LocatorSingleInfo.
	 */
	private boolean autoStart = false;

	private int LOCATOR_MAX_DIALOG = 2;

	@Override
	public void onCreate(Bundle bundleObj) {
		super.onCreate(bundleObj);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mContext = this;
		sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);
		setContentView(R.layout.locator_add);

		DBMgr cntDB = new DBMgr(mContext);
		try {
			int howManyLocators = cntDB.selectLocatorCnt();
			// With five or more locators the limit dialog is shown and finish() is requested, but
			// the rest of onCreate still runs, so the views below are set up in this case too.
			if (howManyLocators >= 5) {
				showDialog(LOCATOR_MAX_DIALOG);
				finish();
			}
			TelephonyManager tm = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			String mySIMCountryISO = tm.getSimCountryIso();
			// Falls back to the network country only when the SIM gives null.
			if (mySIMCountryISO == null)
				mySIMCountryISO = tm.getNetworkCountryIso();
			Log.d(TAG, "mySIMCountryISO " + mySIMCountryISO);
			if (mySIMCountryISO != null) {
				// Uppercased before storing and lookup, so "us" is stored and passed to
				// getCountryISOCode as "US".
				mySIMCountryISO = mySIMCountryISO.toUpperCase();
				Log.d(TAG, "mySIMCountryISO " + mySIMCountryISO);
				sharePref.edit()
						.putString(
								mContext.getString(R.string.pref_current_locale),
								mySIMCountryISO).commit();
				// The looked-up dialing code is saved so it can be read back below as the default
				// prefix.
				String myCountryCode = cntDB.getCountryISOCode(mySIMCountryISO);
				Log.d(TAG, "myCountryCode " + myCountryCode);
				sharePref
						.edit()
						.putString(
								mContext.getString(R.string.pref_current_locale_country_code),
								myCountryCode).commit();
			}
		} catch (Exception e) {
			// Any failure in the count or the country lookup is only logged; the finally block
			// still closes the database.
			Log.e(TAG, "too many locator error " + e.toString());
		} finally {
			cntDB.close();
		}

		locatorAdd_add_button = (Button) this
				.findViewById(R.id.locatorAdd_add_button);
		locatorAdd_cancel_button = (Button) this
				.findViewById(R.id.locatorAdd_cancel_button);
		spinnerLayout_TextBtn = (Button) this
				.findViewById(R.id.spinnerLayout_TextBtn);

		locatorNameET = (EditText) this.findViewById(R.id.locatorNameET);
		locatorPhoneET = (EditText) this.findViewById(R.id.locatorPhoneET);
		locatorPhoneET.addTextChangedListener(locatorPhoneTextWatcher);

		locatorPhonePrefixET = (EditText) this
				.findViewById(R.id.locatorPhonePrefixET);

		locatorAdd_add_button.setOnClickListener(this);
		// The add button starts disabled; the phone watcher or a passed phone enables it.
		locatorAdd_add_button.setClickable(false);
		locatorAdd_add_button.setEnabled(false);
		locatorAdd_add_button.setBackgroundResource(R.drawable.btn_disable);
		locatorAdd_cancel_button.setOnClickListener(this);

		spinnerLayout_TextBtn.setOnClickListener(this);

		// Also feeds the security-mode dialog, whose chosen item text is copied onto
		// spinnerLayout_TextBtn.
		adapter = ArrayAdapter.createFromResource(this,
				R.array.security_modes_array,
				android.R.layout.simple_spinner_dropdown_item);

		String locale1 = this.getResources().getConfiguration().locale
				.getCountry();
		String locale2 = this.getResources().getConfiguration().locale
				.getDisplayCountry();
		Log.d(TAG, "locale1 " + locale1);
		Log.d(TAG, "locale2 " + locale2);

		Bundle myBundle = getIntent().getExtras();
		if (myBundle != null) {
			String passedPhone = myBundle.getString(mContext
					.getString(R.string.add_single_locator_phone));
			// A passed phone is taken as the full number, so the prefix is hidden and emptied and
			// the concatenation in onClick and saveLocator yields the passed phone alone. The
			// watcher is attached before this setText, so it runs here and a leading 0 is dropped.
			if (passedPhone != null && !"".equals(passedPhone)) {
				locatorPhoneET.setText(passedPhone);
				locatorPhonePrefixET.setVisibility(View.INVISIBLE);
				locatorPhonePrefixET.setText("");

				locatorAdd_add_button.setClickable(true);
				locatorAdd_add_button.setEnabled(true);
				locatorAdd_add_button.setBackgroundResource(R.drawable.btn_default);
				locatorAdd_add_button.setTextColor(mContext.getResources()
						.getColor(R.color.White));

				autoStart = true;
			} else {
				// With no passed phone, the prefix falls back to the saved dialing code, or "" if
				// none was stored.
				passedPhone = sharePref
						.getString(
								mContext.getString(R.string.pref_current_locale_country_code),
								"");
				Log.d(TAG, "default Country Code  " + passedPhone);
				locatorPhonePrefixET.setText(passedPhone);
			}
		} else {
			// Same default prefix as above, for an intent with no extras at all.
			String passedPhone = sharePref
					.getString(
							mContext.getString(R.string.pref_current_locale_country_code),
							"");
			Log.d(TAG, "default Country Code  " + passedPhone);
			locatorPhonePrefixET.setText(passedPhone);
		}
	}

	TextWatcher locatorPhoneTextWatcher = new TextWatcher() {

		// Runs after every edit, including programmatic setText calls. It cleans the number and
		// then syncs the add button's enabled state and look to whether any text remains.
		@Override
		public void afterTextChanged(Editable s) {
			Log.d(TAG, "afterTextChanged " + s + "....");

			if (s.length() > 0) {
				Log.d(TAG, "afterTextChanged " + s + "...." + s.length());
				Log.d(TAG, "afterTextChanged " + s + "...."
						+ s.subSequence(0, 1));
				Log.d(TAG,
						"afterTextChanged " + s + "...."
								+ s.subSequence(0, 1).equals("0"));
				String tmp = s.toString();
				Log.d(TAG, "afterTextChanged " + tmp + "...."
						+ tmp.substring(0, 1).equals("0"));
				// drop a leading 0 from the number
				if (tmp.substring(0, 1).equals("0")) {
					// For example "0123" becomes "123", while a lone "0" becomes empty and so
					// disables the button below.
					if (tmp.length() > 1) {
						locatorPhoneET.setText(tmp.substring(1));
						s.delete(0, 1);
					} else {
						locatorPhoneET.setText("");
						s.delete(0, 1);
						Log.d(TAG, "afterTextChanged set empty");
					}
				}
				// strip line breaks
				for (int i = s.length(); i > 0; i--) {
					if (i <= s.length() && s.subSequence(i - 1, i).toString().equals("\n")) {
						s.replace(i - 1, i, "");
					}
				}
			}

			// Button state follows the length after cleaning, not the length as typed.
			if (s.length() > 0) {
				locatorAdd_add_button.setClickable(true);
				locatorAdd_add_button.setEnabled(true);
				locatorAdd_add_button.setBackgroundResource(R.drawable.btn_default);
				locatorAdd_add_button.setTextColor(mContext.getResources()
						.getColor(R.color.White));
			} else if (s.length() == 0) {
				locatorAdd_add_button.setClickable(false);
				locatorAdd_add_button.setEnabled(false);
				locatorAdd_add_button.setBackgroundResource(R.drawable.btn_disable);
				locatorAdd_add_button.setTextColor(mContext.getResources()
						.getColor(R.color.LightGrayTextColorLoseFocus));
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	/**
	 * Called only from the add branch of onClick, after the duplicate check. It writes the
	 * locator, then a tracker row tied to the new id, then possibly a local person, and sends the
	 * initial command before leaving the screen.
	 */
	private void saveLocator() {
		DBMgr myDB = new DBMgr(mContext);

		Intent locatorAdd = new Intent();

		try {
			LocatorModel oneLocator = new LocatorModel();
			int howManyLocators = myDB.selectLocatorCnt();

			if (!"".equals(locatorNameET.getText().toString())) {
				oneLocator.setName(locatorNameET.getText().toString());
			} else {
				// With no name typed the default follows the stored count, so with 2 locators
				// stored the name is "Locator-3"; the sequence below uses the same count plus one.
				oneLocator.setName("Locator-" + (howManyLocators + 1));
			}

			// Same concatenation as the duplicate check in onClick, so the checked number and the
			// stored number match, e.g. prefix "44" and "7700" give "447700".
			String myFinalPhone = locatorPhonePrefixET.getText().toString()
					+ locatorPhoneET.getText().toString();

			oneLocator.setPhone(myFinalPhone);
			oneLocator.setReactionTime("0");
			oneLocator.setSecurityMode(securityModeSelectId + "");
			oneLocator.setStatus(0);
			oneLocator.setDeleted(0);
			oneLocator.setSequence(howManyLocators + 1);
			oneLocator.setQuickLocation("3");
			oneLocator.setRefreshRequest("1");
			oneLocator.setAlarm_status("0");
			oneLocator.setLastSmslogId(-1L);
			oneLocator.setInterval("0");

			// The returned row id links the tracker row, the command and the extras passed to
			// LocatorSingleInfo.
			long myLocatorId = myDB.insertLocator(oneLocator);
			oneLocator.set_id(myLocatorId);

			// The tracker sequence is one more than the value getTrackerPerLocatorId returns for
			// the new locator id.
			int trackerSeq = myDB.getTrackerPerLocatorId(myLocatorId);
			TrackerModel tm = new TrackerModel();
			tm.setC_Tracker_locator_id(myLocatorId);
			tm.setC_Tracker_control_type("-1");
			tm.setC_Tracker_deleted(0);
			tm.setC_Tracker_name("");
			// This "-1" phone is reused below as the local person's phone and as the command's
			// admin phone.
			tm.setC_Tracker_phone("-1");
			tm.setC_Tracker_admin("-1");
			tm.setC_Tracker_sequence(trackerSeq + 1);
			tm.setC_Tracker_status(0x2);
			tm.setC_Tracker_locator_phone(oneLocator.getPhone());
			tm.setC_Tracker_device_type("A");
			tm.setC_Tracker_alarm_notify("0");
			myDB.insertTracker(tm);

			// A local person is inserted only when the T_LocalPerson table is empty, so later adds
			// don't create further rows.
			Cursor localCursor = myDB.select("T_LocalPerson");
			if (localCursor != null) {
				if (localCursor.getCount() == 0) { 	// no localperson
					LocalPersonModel lpm = new LocalPersonModel();
					lpm.setC_LocalPerson_phone(tm.getC_Tracker_phone());
					myDB.insertLocalPerson(lpm);
				}
				localCursor.close();
			}

			// Command type 0 goes to the new locator's number, flagged as part of adding a locator
			// and carrying its id.
			SendCommandUtils scu = new SendCommandUtils(mContext);
			CommandModel oneCM = new CommandModel();

			oneCM.setType(0);
			oneCM.setReceiverNumber(myFinalPhone);
			oneCM.setShakeFlag("1");
			oneCM.setgSensor("1");
			oneCM.setQuickLocation("3");
			oneCM.setTrackInterval("0");
			oneCM.setAlarmDelayTime("1");

			oneCM.setAdminPhone(tm.getC_Tracker_phone());
			oneCM.setAddingLocator(true);
			oneCM.setLocatorId(myLocatorId);

			scu.sendOneCommand(oneCM);

			Log.d(TAG, " locatorAdd saving oneLocator " + oneLocator);
			Log.d(TAG, " locatorAdd saving mContext " + mContext);
			Log.d(TAG,
					" locatorAdd saving mContext LocatorMessageProcessing.DISPLAY_LOCATOR_ADDED 1");
			Log.d(TAG, " locatorAdd saving mContext " + 0);

			// Both branches pass identical extras; they differ only in flags: a new task when a
			// phone was passed in, otherwise single-top with clear-top so an existing
			// LocatorSingleInfo in the stack is reused.
			if (autoStart) {
				locatorAdd.setClass(this, LocatorSingleInfo.class);
				Bundle retureBund = new Bundle();
				retureBund.putLong(
						mContext.getString(R.string.add_single_locator_id),
						myLocatorId);
				retureBund.putString(
						mContext.getString(R.string.add_single_locator_name),
						oneLocator.getName());
				retureBund.putString(
						mContext.getString(R.string.add_single_locator_phone),
						oneLocator.getPhone());
				retureBund.putLong(
						mContext.getString(R.string.report_location_locator_id),
						myLocatorId);
				retureBund.putString(
						mContext.getString(R.string.adding_criteria), "true");

				locatorAdd.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				locatorAdd.putExtras(retureBund);

				startActivity(locatorAdd);
				finish();
			} else {
				locatorAdd.setClass(this, LocatorSingleInfo.class);
				Bundle retureBund = new Bundle();
				retureBund.putLong(
						mContext.getString(R.string.add_single_locator_id),
						myLocatorId);
				retureBund.putString(
						mContext.getString(R.string.add_single_locator_name),
						oneLocator.getName());
				retureBund.putString(
						mContext.getString(R.string.add_single_locator_phone),
						oneLocator.getPhone());
				retureBund.putLong(
						mContext.getString(R.string.report_location_locator_id),
						myLocatorId);
				retureBund.putString(
						mContext.getString(R.string.adding_criteria), "true");

				locatorAdd.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				locatorAdd.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				locatorAdd.putExtras(retureBund);

				startActivity(locatorAdd);
				finish();
			}

		} catch (Exception e) {
			// On any failure the error is only logged and the activity stays open; the finally
			// block closes the database whether or not the save succeeded.
			Log.e(TAG, "saveLocator error " + e.toString());
		} finally {
			myDB.close();
		}
	}

	private final int SHOW_LOCATOR_NUMBER_EXISTS = 9;

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.locatorAdd_add_button) {
			// check database existence
			DBMgr myDB = new DBMgr(mContext);

			// If the existence check throws, this stays false and the save path below can still
			// run.
			boolean locatorPhoneNumberExist = false;
			String myAddNumber = "";
			try {
				// check if locator phone is already existed
				myAddNumber = locatorPhonePrefixET.getText().toString()
						+ locatorPhoneET.getText().toString();
				locatorPhoneNumberExist = myDB
						.checkLocatorExistance(myAddNumber);
			} catch (Exception e) {
				Log.e(TAG, " saving locator error " + e.toString());
			} finally {
				myDB.close();
			}

			// An empty combined number gets the same "exists" dialog as a duplicate, so nothing is
			// saved; this can happen only when both the prefix and the phone field are empty.
			if (!"".equals(myAddNumber)) {
				if (locatorPhoneNumberExist) {
					showDialog(SHOW_LOCATOR_NUMBER_EXISTS);
				} else {
					// Hides the soft keyboard before saveLocator leaves the screen.
					InputMethodManager imm1 = (InputMethodManager) this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm1.hideSoftInputFromWindow(locatorPhoneET.getWindowToken(),
							0);

					saveLocator();
				}
			} else {
				showDialog(SHOW_LOCATOR_NUMBER_EXISTS);
			}
		} else if (v.getId() == R.id.locatorAdd_cancel_button) {
			// go back to the locator_main page
			Intent cancelIntent = new Intent();
			// Cancel returns to LocatorMain with the bypass flag false. NO_HISTORY with clear-top
			// keeps that entry out of the back stack and drops activities above an existing
			// LocatorMain.
			cancelIntent.setClass(this, LocatorMain.class);

			Bundle cancelBundle = new Bundle();
			cancelBundle.putBoolean(
					mContext.getString(R.string.bypass_password_key), false);
			cancelIntent.putExtras(cancelBundle);

			cancelIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			cancelIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			cancelIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(cancelIntent);
			finish();
		} else if (v.getId() == R.id.spinnerLayout_TextBtn) {
			showDialog(SHOW_SECURITY_MODES);
		}
	}

	/**
	 * Managed dialogs are cached per id after the first build. The listeners below call
	 * removeDialog so the next showDialog builds a fresh one, which lets the security list show
	 * the current securityModeSelectId as checked.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == LOCATOR_MAX_DIALOG) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(mContext
					.getString(R.string.common_max_locator_reached_title));
			builder.setMessage(mContext
					.getString(R.string.common_max_locator_reached_message));
			builder.setNegativeButton(R.string.button_values_complete1,
					allClickCancelListener);
			builder.setOnCancelListener(allCancelListener);
			dialog = builder.create();
		} else if (id == SHOW_SECURITY_MODES) {
			dialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.menu_spinner_security_modes))
					.setSingleChoiceItems(adapter, securityModeSelectId,
							securityModesItemClickListener).setCancelable(true)
					.setOnCancelListener(securityModesCancelListener).create();
		} else if (id == SHOW_LOCATOR_NUMBER_EXISTS) {
			dialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.common_data_locator_exist_title))
					.setMessage(
							mContext.getString(R.string.common_data_locator_exist_text))
					.setPositiveButton(
							mContext.getString(R.string.button_values_complete1),
							closeLocatorPositiveButton).setCancelable(true)
					.setOnCancelListener(closeLocatorExistsDialog).create();
		}
		// An unknown id falls through to the superclass.
		return (dialog != null) ? dialog : super.onCreateDialog(id);
	}

	/**
	 * Closing the limit dialog, by its button or by cancelling, also finishes the activity.
	 * mContext is this activity, so the cast holds.
	 */
	DialogInterface.OnClickListener allClickCancelListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			dialog.dismiss();
			((Activity) mContext).finish();
		}
	};

	DialogInterface.OnCancelListener allCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
			((Activity) mContext).finish();
		}
	};

	DialogInterface.OnClickListener closeLocatorPositiveButton = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			// Dropped from the cache, so the next duplicate or empty entry builds the dialog
			// again.
			removeDialog(SHOW_LOCATOR_NUMBER_EXISTS);
		}
	};

	DialogInterface.OnCancelListener closeLocatorExistsDialog = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			removeDialog(SHOW_LOCATOR_NUMBER_EXISTS);
		}
	};

	DialogInterface.OnCancelListener securityModesCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			removeDialog(SHOW_SECURITY_MODES);
		}
	};
	DialogInterface.OnClickListener securityModesItemClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The tapped position becomes the mode saved by saveLocator and the item checked the
			// next time the dialog is built.
			securityModeSelectId = which;

			spinnerLayout_TextBtn.setText(adapter.getItem(which).toString());

			// Dismissed and then removed, so the cached instance with its old checked item is not
			// reused.
			dismissDialog(SHOW_SECURITY_MODES);
			removeDialog(SHOW_SECURITY_MODES);
		}
	};
}
