/*
 * Presents the app's settings screen from an XML preference resource and keeps each item's summary
 * in step with the default shared preferences. onCreate inflates the items and wires the fixed
 * click handlers once. onResume re-reads stored values through reloadSettings, writing defaults
 * back, and only then registers for changes; onPause unregisters, so onSharedPreferenceChanged
 * runs only while the screen is visible. Clicks lead to other activities (password page, SMS log),
 * to dialogs (agreement page, reset confirmation) or to an external web page. A confirmed reset
 * wipes the database and every stored preference, then restarts at LocatorMain.
 */
package com.solritia.locator_gprs.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Window;
import android.webkit.WebView;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.models.LogsModel;

import java.util.Locale;

public class LocatorAppSetting extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {

	private String TAG = "LocatorSetting";
	private Context mContext;
	private LayoutInflater inflater;

	private SharedPreferences sharePref;
	/****全部item****/
	private PreferenceScreen pref_registration_info_phone;
	private PreferenceScreen pref_registration_info_reset;
	private PreferenceScreen pref_settings_facebook_key;
	private PreferenceScreen pref_settings_agreement_key;
	
	private String browserType;
	private ListPreference browserTypePreference;
	private RingtonePreference ringTonePref;

	private CheckBoxPreference pref_locator_password_status;
	private PreferenceScreen pref_locator_password_value;
	private CheckBoxPreference pref_locator_notification_shake_status;
	/**
	 * Set to true in reloadSettings when the lock is on and no password is stored; within this
	 * class the value is only written to the log.
	 */
	private boolean firstPassword = false;

	private PreferenceCategory dummyPreferencesSMSLists;
	/**
	 * Stored values of the browser-type list preference; reloadSettings treats any stored value
	 * other than "1" as the map type.
	 */
	public static final String VIEW_TYPE_LIST = "1";
	public static final String VIEW_TYPE_MAP = "2";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before any content is added, so this precedes
		// super.onCreate and the preference inflation.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		mContext = this;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Default shared preferences are the same store the preference items read and write, so
		// values written here show in the widgets.
		sharePref = PreferenceManager.getDefaultSharedPreferences(this);
		Log.d(TAG, "initializePreference");
		// Order matters: setListener dereferences the items that initializePreference looks up,
		// and would fail on null fields if run first.
		initializePreference();
		Log.d(TAG, "setListener");
		setListener();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// reloadSettings commits its defaults before the listener is registered, so those writes
		// do not trigger onSharedPreferenceChanged.
		reloadSettings();
		sharePref.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume so no callbacks arrive while the screen is
		// paused.
		sharePref.unregisterOnSharedPreferenceChangeListener(this);
	}

	private void initializePreference() {
		// Every findPreference below only works after this inflation; a key string missing from
		// the XML leaves its field null.
		addPreferencesFromResource(R.xml.locator_settings);

		pref_registration_info_phone = (PreferenceScreen) findPreference(getString(R.string.pref_registration_info_phone_key));
		pref_registration_info_reset = (PreferenceScreen) findPreference(getString(R.string.pref_registration_info_reset_key));
		
		// browser
		browserTypePreference = (ListPreference) findPreference(getString(R.string.prefs_key_browser_type));

		// ringtone
		ringTonePref = (RingtonePreference) findPreference(getString(R.string.pref_settings_notice_ringtone));

		// app lock
		pref_locator_password_status = (CheckBoxPreference) findPreference(getString(R.string.pref_locator_password_status));
		pref_locator_password_value = (PreferenceScreen) findPreference(getString(R.string.pref_locator_password_value));
		pref_locator_notification_shake_status = (CheckBoxPreference) 
				findPreference(getString(R.string.pref_locator_notification_shake_status));

		// sms list
		dummyPreferencesSMSLists = (PreferenceCategory) 
				findPreference(getString(R.string.pref_setting_dummyPreferencesSMSLists));
		
		pref_settings_facebook_key = (PreferenceScreen) findPreference(getString(R.string.pref_settings_facebook_key));
		pref_settings_agreement_key = (PreferenceScreen) findPreference(getString(R.string.pref_settings_agreement_key));
	}

	private void setListener() {
		Log.d(TAG, "pref_settings_facebook_key");
		pref_settings_facebook_key.setOnPreferenceClickListener(facebookClickListener);
		Log.d(TAG, "pref_settings_agreement_key");
		pref_settings_agreement_key.setOnPreferenceClickListener(agreementClickListener);
		Log.d(TAG, "pref_registration_info_reset");
		pref_registration_info_reset.setOnPreferenceClickListener(resetClickListener);
	}
	
	/**
	 * Refreshes every item from storage on each resume: phone title, browser type, ringtone, app
	 * lock, then the SMS section, writing defaults back so each key exists afterwards.
	 */
	private void reloadSettings() {
		// phone
		pref_registration_info_phone
				.setTitle(String
						.format(getString(R.string.pref_registration_info_title_item_phone),
								sharePref.getString(
										getString(R.string.Solritia_LACS_PHONE_NO),
										"")));
		
		// browser
		if (sharePref.getString(
				getString(R.string.prefs_key_browser_type), VIEW_TYPE_LIST)
				.equals(VIEW_TYPE_LIST)){
			// An absent key defaults to "1" and is written back; any other stored value is
			// normalised to "2", e.g. "3" becomes "2" with the map summary.
			sharePref.edit().putString(getString(R.string.prefs_key_browser_type), VIEW_TYPE_LIST).commit();
			browserTypePreference.setSummary(getString(R.string.pref_setting_browser_title_item_data_list));	
		}else{
			sharePref.edit().putString(getString(R.string.prefs_key_browser_type), VIEW_TYPE_MAP).commit();
			browserTypePreference.setSummary(getString(R.string.pref_setting_browser_title_item_data_map));						
		}
		
		// ringtone
		String ringTone = sharePref.getString(
				getString(R.string.pref_settings_notice_ringtone), "");
		// A non-blank stored ringtone is kept as is; a missing, empty or whitespace-only value is
		// replaced with the system default notification URI.
		if (ringTone != null && ringTone.trim().length() > 0) {

		} else {
			sharePref.edit()
					.putString(getString(R.string.pref_settings_notice_ringtone),
							Settings.System.DEFAULT_NOTIFICATION_URI.toString())
					.commit();
		}
		// Read back after the default was committed, so the summary shows the default ringtone's
		// title rather than the silent label.
		ringTonePref
				.setSummary(getRingtoneSummary(sharePref.getString(
						getString(R.string.pref_settings_notice_ringtone), "")));
		
		// app password
		boolean passwordStatus = sharePref.getBoolean(getString(R.string.pref_locator_password_status), false);
		// Writes the boolean back so the key exists even when it was never set.
		sharePref.edit().putBoolean(getString(R.string.pref_locator_password_status), passwordStatus).commit();
		// With the lock off the password item stays disabled and gets no click listener here.
		if(passwordStatus == false){
			pref_locator_password_value.setEnabled(false);
		}else{
			pref_locator_password_value.setEnabled(true);
			String myCurrentPassword = sharePref.getString(getString(R.string.pref_locator_password_value), "");
			sharePref.edit().putString(getString(R.string.pref_locator_password_value), myCurrentPassword).commit();
			
			Log.d(TAG,"reloadSettings passwordStatus "+passwordStatus);
			Log.d(TAG,"reloadSettings myCurrentPassword "+("".equals(myCurrentPassword) ? "empty" : "set"));
			// An empty string marks that no password has been stored yet.
			if("".equals(myCurrentPassword)){
				firstPassword = true;
			}
			Log.d(TAG,"reloadSettings firstPassword "+firstPassword);
			
			// The same listener is attached in onSharedPreferenceChanged when the lock is switched
			// on while the screen is visible.
			pref_locator_password_value.setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener(){
						public boolean onPreferenceClick(Preference preference){
							showPasswordPage();
							// Returning false leaves the click to the default preference handling
							// as well.
							return false;
						}
					});
		}
		
		Log.d(TAG, "settingLocatorSMSCount");
		// Rebuilt on each resume so the count reflects messages sent while away.
		settingLocatorSMSCount();
	}

	/**
	 * removeAll first so repeated resumes do not stack duplicate entries; one entry is added only
	 * when the send count is above zero. On any exception it logs and returns, and the finally
	 * block still closes the database.
	 */
	private void settingLocatorSMSCount(){
		DBMgr myDB = null;
		getPreferenceManager().createPreferenceScreen(this);
		dummyPreferencesSMSLists.removeAll();
		dummyPreferencesSMSLists.setTitle(mContext.getString(R.string.pref_setting_sms_title_top));
		PreferenceManager oneManager = dummyPreferencesSMSLists.getPreferenceManager();
		myDB = new DBMgr(mContext);
		int allMyLocalMessageSend = 0;
		try{
			allMyLocalMessageSend = myDB.getLocalPersonMessageSendCount();
			if(allMyLocalMessageSend > 0){
				PreferenceScreen oneLoc = oneManager.createPreferenceScreen(mContext);
				oneLoc.setTitle(mContext.getString(R.string.common_data_local_cell));
				LogsModel oneLog = myDB.getLocalLogs();
				// The summary format is filled with the total count and start time taken from the
				// local log record.
				oneLoc.setSummary(String.format(mContext.getString(R.string.common_data_sms_count_front_message),oneLog.getAllCount(),oneLog.getStartTime()));
				Log.d(TAG,"local  allMyLocalMessageSend "+allMyLocalMessageSend);
				oneLoc.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
					public boolean onPreferenceClick(Preference preference){
						// Passes 99 * -1 = -99 as the id, which SMSLogActivity receives under the
						// locator-id extra.
						showDetails(LocatorGroupActivity.LISTID*-1);
						return false;
					}}
				);
				dummyPreferencesSMSLists.addPreference(oneLoc);
			}
		}catch (Exception error) {
			Log.e(TAG, "error settingLocatorSMSCount " + error.toString());
			return;
		} finally {
			myDB.close();
		}
	}
	
	/**
	 * The id travels as a long under the key from report_location_locator_id; CLEAR_TOP drops
	 * activities above an existing SMSLogActivity.
	 */
	private void showDetails(long id) {
        Intent myIntent = new Intent();
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        myIntent.setClass(mContext, SMSLogActivity.class);
        Bundle myBund = new Bundle();
        myBund.putLong(mContext.getString(R.string.report_location_locator_id), id);
        myIntent.putExtras(myBund);
        startActivity(myIntent);
	}


	/**
	 * Only three keys are handled: browser type and ringtone refresh the matching item's summary,
	 * and the lock switch enables or disables the password item.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {
		Preference myPreference = getPreferenceManager().findPreference(key);
		Log.d(TAG, " onSharedPreferenceChanged sharedPreferences " + sharedPreferences);
		Log.d(TAG, " onSharedPreferenceChanged key " + key);
		
		Log.d(TAG, " onSharedPreferenceChanged getString(R.string.prefs_key_browser_type) " + getString(R.string.prefs_key_browser_type));
		if (getString(R.string.prefs_key_browser_type).equals(key)) { // change the browser type
			// Same list-or-map rule as reloadSettings, but nothing is written back here.
			String myDefaultView = sharePref.getString(getString(R.string.prefs_key_browser_type), VIEW_TYPE_LIST);
			Log.d(TAG, " onSharedPreferenceChanged myDefaultView "+myDefaultView);
			if(myDefaultView.equals(VIEW_TYPE_LIST)){						
				myPreference.setSummary(getString(R.string.pref_setting_browser_title_item_data_list));
			}else{
				myPreference.setSummary(getString(R.string.pref_setting_browser_title_item_data_map));	
			}
		}
		
		if (getString(R.string.pref_settings_notice_ringtone).equals(key)) {
			myPreference.setSummary(getRingtoneSummary(sharePref.getString(
					getString(R.string.pref_settings_notice_ringtone), "")));
 		}
		
		// Switching the lock on with no stored password opens the password page at once.
		if (getString(R.string.pref_locator_password_status).equals(key)) {
			boolean passwordStatus = sharePref.getBoolean(getString(R.string.pref_locator_password_status),false);
			if(passwordStatus == false){
				pref_locator_password_value.setEnabled(false);
			}else{
				pref_locator_password_value.setEnabled(true);
				pref_locator_password_value.setOnPreferenceClickListener(
						new Preference.OnPreferenceClickListener(){
							public boolean onPreferenceClick(Preference preference){
								showPasswordPage();
								return false;
							}
						});
				String myCurrentPassword = sharePref.getString(getString(R.string.pref_locator_password_value), "");
				if ("".equals(myCurrentPassword)) {
					showPasswordPage();
				}
			}
		}		
	}

	/**
	 * Returns the silent label for a null or empty URI, or when RingtoneManager yields no
	 * ringtone; otherwise the ringtone's own title.
	 */
	private String getRingtoneSummary(String uri) {
		String result = getString(R.string.settings_summary_notification_ringtone_silent);
		if (uri != null && uri.length() > 0) {
			Uri myUri = Uri.parse(uri);
			Ringtone myRingtone = RingtoneManager.getRingtone(mContext, myUri);
			if (myRingtone != null) {
				result = myRingtone.getTitle(mContext);
			}
		}
		Log.d(TAG, "getRingtoneSummary.uri:" + uri + "=" + result);
		return result;
	}

	private void showPasswordPage(){
		Intent myIntent = new Intent();
		myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		myIntent.setClass(mContext, PasswordSetting.class);
		startActivity(myIntent);		
	}
	
	/**
	 * Returning false rejects any value change passed to this method.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return false;
	}

	/**
	 * For the browser-type key, finds the index whose entry value equals the current value and
	 * returns the entry label at that index, e.g. values ["1","2"] with value "2" gives
	 * entries[1]. Any other key, no match, or any exception yields "".
	 */
	private String getText(Preference p) {
		String s = "";
		try {
			Log.d(TAG, "getText p.getKey()="+p.getKey());
			if (p.getKey() != null && p.getKey().equals(getString(R.string.prefs_key_browser_type))) {
				String value = ((ListPreference) p).getValue();
				Log.d(TAG, "getText value="+value);
				final CharSequence[] entries = ((ListPreference) p).getEntries();
				final CharSequence[] entryValues = ((ListPreference) p).getEntryValues();
				for (int i = 0; i < entryValues.length; i++) {
					Log.d(TAG, "getText (String) entryValues[i]="+(String) entryValues[i]);
					Log.d(TAG, "getText value="+value);
					if (value.equals((String) entryValues[i])) {
						return (String) entries[i];
					}
				}
			}
		} catch (Exception e) {
		}
		return s;
	}
	
	
	/**
	 * Click listeners kept as fields and attached in setListener; each returns false so default
	 * click handling also runs.
	 */
	Preference.OnPreferenceClickListener facebookClickListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			showFacebookFansPage();
			return false;
		}
	};
	
	Preference.OnPreferenceClickListener agreementClickListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			showAgreement();
			return false;
		}
	};
	
	Preference.OnPreferenceClickListener resetClickListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			showReset();
			return false;
		}
	};
	
	private void showFacebookFansPage(){
		Intent i = new Intent("android.intent.action.VIEW", Uri.parse("http://www.facebook.com/examplepage"));
		startActivity(i);
	}
	
	/**
	 * Picks the asset page by the default locale string: Taiwan's locale gets about.htm, "th_TH"
	 * gets the Thai page, all others the English page, shown in a dialog.
	 */
	private void showAgreement(){       
		WebView wv = new WebView(this);
		Log.d(TAG, "language="+Locale.getDefault().toString());
		if (Locale.getDefault().toString().equals(Locale.TAIWAN.toString())) {
			wv.loadUrl("file:///android_asset/about.htm");
		}else if(Locale.getDefault().toString().equals("th_TH")){
			wv.loadUrl("file:///android_asset/about_thai.htm");
		} else { // english
			wv.loadUrl("file:///android_asset/about_eng.htm");
		}
		
		new AlertDialog.Builder(this)
		.setView(wv)
		.create()
		.show();
	}	
	
	/**
	 * Only the positive button leads to doReset; the negative button and a cancel just dismiss the
	 * dialog.
	 */
	private void showReset(){
		Log.d(TAG, "showReset");
		 new AlertDialog.Builder(this)   
         .setTitle(getString(R.string.unregistration_title))   
         .setMessage(getString(R.string.unregistration_message))  
         .setPositiveButton( R.string.button_values_complete, doResetListener )
         .setNegativeButton(R.string.button_values_cancel, allClickCancelListener )
         .setOnCancelListener(cancelListener)
         .create()
         .show();	
	}
	
    DialogInterface.OnClickListener doResetListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
        	doReset();
        }
    };
    
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {  
        public void onCancel(DialogInterface dialog) {  
        	dialog.dismiss();  
        }   
    };  
    
    DialogInterface.OnClickListener allClickCancelListener = new DialogInterface.OnClickListener() {   
        public void onClick(DialogInterface dialog, int which) {  
        	dialog.dismiss();  
        }	   
    };  
	
    /**
     * Deletes database data first, then clears every preference, so the UID and phone number
     * logged next read back empty. LocatorMain is started with CLEAR_TOP, NO_HISTORY and
     * SINGLE_TOP and this screen finishes. Exceptions are swallowed and the database is closed in
     * finally.
     */
    private void doReset(){
    	DBMgr dbmgr = new DBMgr(this);
    	try{
    		dbmgr.deleteAllData();
	    	
	    	sharePref.edit().clear().commit();
	    	Log.d(TAG, "uid "+sharePref.getString(getString(R.string.Solritia_LACS_UID),""));
	    	Log.d(TAG, "phone "+sharePref.getString(getString(R.string.Solritia_LACS_PHONE_NO),""));
	    	Intent locatorMain = new Intent();
    		locatorMain.setClass(this, LocatorMain.class);
    		locatorMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		locatorMain.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    		locatorMain.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		startActivity(locatorMain);
			finish();
    	}catch(Exception e){
    		
    	}finally{
    		dbmgr.close();
    	}
    }
    
}
