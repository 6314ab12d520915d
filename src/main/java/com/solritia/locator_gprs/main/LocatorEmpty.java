/*
 * Shows the screen for having no locators yet, whose add button leads to the LocatorExplain
 * walkthrough. On creation it records the country of the SIM, or of the network when the SIM gives
 * none, in shared preferences together with the country code the database maps it to. Back sends
 * the whole task to the background when the database holds no locators. The options menu offers
 * add and settings, with three menu groups hidden each time it is prepared.
 */
package com.solritia.locator_gprs.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;

public class LocatorEmpty extends Activity implements View.OnClickListener{

	private String TAG = "LocatorEmpty";
	private Context mContext;

	private TelephonyManager tm;
	private SharedPreferences sharePref = null;
	private Button LocatorMain_add_button;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		
		// Opened before the try so the finally block can close it on every path.
		DBMgr myDb = new DBMgr(this);

		setContentView(R.layout.locator_main);
		LocatorMain_add_button = (Button) findViewById(R.id.LocatorMain_add_button);
		LocatorMain_add_button.setOnClickListener(this);
		
		try {
			sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);
			sharePref.getBoolean(mContext.getString(R.string.pref_first_time), true);
			
			tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String mySIMCountryISO = tm.getSimCountryIso();
			// An empty SIM country falls back to the network country.
			if(mySIMCountryISO == null || mySIMCountryISO.length() == 0){// the country was not from SIM Card.
				mySIMCountryISO = tm.getNetworkCountryIso();
			}
			if(mySIMCountryISO != null ){
				// Upper-cased before storing and before the database lookup, e.g. "tw" becomes
				// "TW".
				mySIMCountryISO = mySIMCountryISO.toUpperCase();		
				sharePref.edit().putString(mContext.getString(R.string.pref_current_locale),mySIMCountryISO).commit();	
				String myCountryCode = myDb.getCountryISOCode(mySIMCountryISO);
				sharePref.edit().putString(mContext.getString(R.string.pref_current_locale_country_code),myCountryCode).commit();	
			}
			
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
		} catch (Exception error) {
			Log.e(TAG, "LocatorEmpty error " + error.toString());
			// Returning here still runs the finally block, so the database is closed.
			return;
		} finally {
			myDb.close();
		}
	}

	@Override
	public void onBackPressed() {
		DBMgr myDb = new DBMgr(mContext);
		try {
			int howManyLocators = myDb.selectLocatorCnt();
			// With no locators stored, moveTaskToBack leaves the app rather than revealing
			// whatever lies beneath in the task.
			if (howManyLocators < 1) {
				moveTaskToBack(true);
				this.finish();
			} else {
				super.onBackPressed();
			}
		} catch (Exception error) {
			Log.e(TAG, "onback " + error.toString());
			return;
		} finally {
			myDb.close();
		}
	}
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.LocatorMain_add_button) {
            Intent locatorAdd = new Intent();
            locatorAdd.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            locatorAdd.setClass(this, LocatorExplain.class);
            startActivity(locatorAdd);    
            // Finishing means returning from the explain screen does not land back here.
            finish();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Runs before each showing of the menu, so these groups stay hidden even though
		// onCreateOptionsMenu inflates the full menu.
		menu.setGroupVisible(R.id.locator_main_menu_id_locator_about, false);
		menu.setGroupVisible(R.id.locator_main_menu_id_refresh_all, false);
		menu.setGroupVisible(R.id.locator_main_menu_id_add_locator, false);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.locator_main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays false for unhandled items so the system can process them.
		boolean returnValue = false;
		switch (item.getItemId()) {		
			case R.id.locator_main_menu_item_id_add_locator:
	            Intent locatorAdd = new Intent();
	            locatorAdd.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	            locatorAdd.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            locatorAdd.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            locatorAdd.setClass(this, LocatorExplain.class);
	            startActivity(locatorAdd);			
				returnValue = true;
			break;
			
			case R.id.locator_main_menu_item_id_setting_only:
				Intent locatorDetails = new Intent();
				locatorDetails.setClass(this, LocatorAppSetting.class);
				startActivity(locatorDetails);
			return true;

			case R.id.locator_main_menu_item_id_locator_about:       
				WebView wv = new WebView(this);
				wv.loadUrl("file:///android_asset/about.htm");
				new AlertDialog.Builder(this)
				.setView(wv)
				.create()
				.show();
			return true;
		}
		return returnValue;
	}
	
}
