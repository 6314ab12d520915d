/*
 * Android screen that adds a phone number as a tracker of one locator. onCreate loads that locator
 * from the database using the id passed in the launching intent, and fills the country prefix from
 * shared preferences. The text watcher keeps the number field free of a leading zero and of
 * newlines. The add button looks up a contact name and asks for confirmation. The confirm listener
 * then rejects a number already stored for that locator, or calls addTracker, which sends a
 * command, inserts the tracker row and returns to LocatorAdminPage.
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
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.models.CommandModel;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.models.TrackerModel;
import com.solritia.locator_gprs.utils.receivers.SendCommandUtils;

public class TrackerManualAdd extends Activity implements View.OnClickListener{
	
	private String TAG="TrackerManualAdd";
	private Context mContext;
	private ImageButton title_top_back_button;
	private Button locator_admin_manual_add_cancelBTN;
	private Button locator_admin_manual_add_addBTN;
	private TextView locator_admin_manual_add_nameET;
	private TextView locatorPhonePrefixET;
	/**
	 * Stays null when the intent carries no extras, yet the confirm dialog, the duplicate check
	 * and addTracker all read it, so this screen has to be started with the locator id extra.
	 */
	private LocatorModel onlyLocatorModel;
	private long locatorId;
	private TextView title_top_headingTV;
	//-------------------------------------------------------------
	private SharedPreferences sharePref=null;
	/**
	 * Attached to the number field in onCreate, so it runs after every edit, including the edits
	 * it makes itself.
	 */
	TextWatcher locatorPhoneTextWatcher = new TextWatcher(){

		@Override
		public void afterTextChanged(Editable s) {
			Log.d(TAG,"afterTextChanged "+s+"....");
			if(s.length()>0){
				Log.d(TAG,"afterTextChanged "+s+"...."+s.length());
				Log.d(TAG,"afterTextChanged "+s+"...."+s.subSequence(0, 1));
				Log.d(TAG,"afterTextChanged "+s+"...."+s.subSequence(0, 1).equals("0"));
				String tmp=s.toString();
				Log.d(TAG,"afterTextChanged "+tmp+"...."+tmp.substring(0, 1).equals("0"));
				// A leading '0' is dropped, since the country prefix is joined in front of the
				// number later; for example "0912" becomes "912" and a lone "0" becomes empty.
				if(tmp.substring(0, 1).equals("0")){
					if(tmp.length()>1){
						locator_admin_manual_add_nameET.setText(tmp.substring(1));
						s.delete(0, 1);
					}else{
						locator_admin_manual_add_nameET.setText("");
						s.delete(0, 1);
						Log.d(TAG,"afterTextChanged set empty");
					}
				}
				// Walks from the end toward the start, so removing a newline at i-1 never moves
				// the characters still to be checked. The length test skips indices that no longer
				// exist if the text has shrunk in the meantime.
				for(int i = s.length(); i > 0; i--){
						if(i <= s.length() && s.subSequence(i-1, i).toString().equals("\n")){
							s.replace(i-1, i, "");
						}
					}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}};
	
		
	/**
	 * Label stored with the new tracker; set on each add click to the matching contact name, or to
	 * the typed number when no contact matches.
	 */
	private String foundName="";
	//-------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
		mContext=this;
		setContentView(R.layout.locator_admin_manual_add);
		//-------------------------------------------------------------
		ImageButton title_top_setting_button=(ImageButton) findViewById(R.id.title_top_setting_button);
		title_top_setting_button.setVisibility(View.GONE);
		ImageView title_top_setting_line=(ImageView) findViewById(R.id.title_top_setting_line);	
		title_top_setting_line.setVisibility(View.GONE);
		//-------------------------------------------------------------
		locatorPhonePrefixET=(TextView) findViewById(R.id.locatorPhonePrefixET);
		//-------------------------------------------------------------
		title_top_headingTV=(TextView) findViewById(R.id.title_top_headingTV);
		title_top_headingTV.setText(getString(R.string.common_admin_manage_add_title));
		title_top_back_button=(ImageButton) findViewById(R.id.title_top_back_button);	
		title_top_back_button.setVisibility(View.VISIBLE);
		title_top_back_button.setOnClickListener(this);
		//-------------------------------------------------------------
		locator_admin_manual_add_nameET=(TextView) findViewById(R.id.locator_admin_manual_add_nameET);
		locator_admin_manual_add_nameET.addTextChangedListener(locatorPhoneTextWatcher);
		locator_admin_manual_add_cancelBTN=(Button) findViewById(R.id.locator_admin_manual_add_cancelBTN);
		locator_admin_manual_add_addBTN=(Button) findViewById(R.id.locator_admin_manual_add_addBTN);
		//-------------------------------------------------------------
		locator_admin_manual_add_cancelBTN.setOnClickListener(this);
		locator_admin_manual_add_addBTN.setOnClickListener(this);
		//-------------------------------------------------------------
		Bundle extras = getIntent().getExtras();
		Log.d(TAG,"default extras "+extras);
		if(extras != null ){		
			// Falls back to -1 when the extras lack the id key; the lookup below then runs with
			// -1.
			locatorId=extras.getLong(mContext.getString(R.string.report_location_locator_id),-1);
			Log.d(TAG,"default extras "+extras);
			DBMgr myDB=new DBMgr(mContext);
			// Any lookup failure is only logged, leaving onlyLocatorModel null; the finally block
			// closes the database either way.
			try{
				onlyLocatorModel=myDB.getLocatorModel(locatorId);
				Log.d(TAG,"default onlyLocatorModel "+onlyLocatorModel);
				Log.d(TAG,"default onlyLocatorModel "+onlyLocatorModel.getName());
			}catch(Exception e){
				Log.e(TAG,"LocatorUpdate oncreate error "+e.toString());
			}finally{
				myDB.close();
			}
		}
		//-------------------------------------------------------------
		sharePref=PreferenceManager.getDefaultSharedPreferences(mContext);
		// The stored country code is shown as the fixed prefix, and an empty string is used when
		// none is saved.
		String passedPhone=sharePref.getString(mContext.getString(R.string.pref_current_locale_country_code), "");
		Log.d(TAG,"default Country Code  "+passedPhone);
		locatorPhonePrefixET.setText(passedPhone);
		//-------------------------------------------------------------
		
	}
	//---------------------------------------------------
		private void addTracker(){
			// Runs only after the duplicate check in confirmAddingTrackerListener has passed.
			DBMgr myDB=new DBMgr(mContext);
			try{
				String myPhone=locator_admin_manual_add_nameET.getText().toString();
				// The full number is prefix plus typed digits; the emptiness test below checks
				// only the typed part, so a prefix alone is never added.
				myPhone=locatorPhonePrefixET.getText().toString()+myPhone;
				Log.d(TAG,"ManualAdd  myPhonee  "+myPhone);
				if(!locator_admin_manual_add_nameET.getText().toString().equals("")){
					//---------------------------------------------send autorization command
					SendCommandUtils scu=new SendCommandUtils(mContext);
					CommandModel oneCM=new CommandModel();
					oneCM.setType(3);
					oneCM.setReceiverNumber(myPhone);
					oneCM.setLocatorName(onlyLocatorModel.getName());
					oneCM.setLocatorPhone(onlyLocatorModel.getPhone());
					scu.sendOneCommand(oneCM);
					//--------------------insert into database
					TrackerModel tm=new TrackerModel();
					tm.setC_Tracker_admin("0");
					tm.setC_Tracker_control_type("0");
					tm.setC_Tracker_alarm_notify("0");
					tm.setC_Tracker_status("1");
					tm.setC_Tracker_locator_id(locatorId);
					tm.setC_Tracker_locator_phone(onlyLocatorModel.getPhone());
					tm.setC_Tracker_device_type("A");
					tm.setC_Tracker_phone(myPhone);
					tm.setC_Tracker_name(foundName);
					// The current tracker count for this locator becomes the new tracker's
					// sequence number; with 2 trackers already stored, the new one gets 2.
					tm.setC_Tracker_sequence(myDB.getTrackerCnt(onlyLocatorModel.get_id()));
					tm.setC_Tracker_deleted(0);
					myDB.insertTracker(tm);
				}
			}catch(Exception e){
				Log.e(TAG,"LocatorUpdate updateLocatorName error "+e.toString());
			}finally{
				myDB.close();
				// In the finally block, so the screen always moves to LocatorAdminPage with the
				// same locator id and closes, even on an empty number or an error.
				Intent oneI=new Intent(mContext,LocatorAdminPage.class);
				oneI.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				Bundle oneBund=new Bundle();
				oneBund.putLong(mContext.getString(R.string.report_location_locator_id),locatorId);
				oneI.putExtras(oneBund);
				mContext.startActivity(oneI);
				finish();
			}
		}
		DialogInterface.OnClickListener confirmAddingTrackerListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				DBMgr myDb=new DBMgr(mContext);
				try{
					String myPhone=locator_admin_manual_add_nameET.getText().toString();
					myPhone=locatorPhonePrefixET.getText().toString()+myPhone;
					// The duplicate test builds the same prefix-plus-number string that addTracker
					// stores, so the two stay consistent.
					if(myDb.checkTrackerExistance(onlyLocatorModel.get_id(),myPhone)){
						showDialog(SHOW_TRACKER_NUMBER_EXISTS);
					}else{
						addTracker();
					}
				}catch(Exception e){
					Log.e(TAG,"error in  confirmAddingTrackerListener "+e.toString());
				}finally{
					myDb.close();
					dialog.dismiss();
				}
			}
		};
		DialogInterface.OnClickListener allClickCancelListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		DialogInterface.OnCancelListener  allCancelListener =  new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		};
		/**
		 * Managed-dialog id handled by onCreateDialog and shown by showDialog.
		 */
		private final int SHOW_TRACKER_NUMBER_EXISTS=9;
		DialogInterface.OnClickListener closeLocatorPositiveButton = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// removeDialog discards the managed dialog rather than just hiding it, so the next
				// showDialog builds it again.
				removeDialog(SHOW_TRACKER_NUMBER_EXISTS);
			}
		};
		DialogInterface.OnCancelListener closeLocatorExistsDialog = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				removeDialog(SHOW_TRACKER_NUMBER_EXISTS);
			}
		};
		/**
		 * Returns null when the number has 4 or fewer characters, when no contact matches, or when
		 * the query fails.
		 */
		private String findOneName(String phoneNumber){
			String foundName = null;
			Cursor phones=null;
	        try {
	        	if(phoneNumber.length()>4){
			         // The first four characters are skipped and the rest is matched as a
			         // substring of every contact number; for "0912345678" the search text is
			         // "345678". The first contact whose number contains it supplies the display
			         // name.
			         String s=phoneNumber.substring(4);
				         phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
				         while (phones.moveToNext())
				         {
				        	 String tmpPhone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				             if(tmpPhone!=null){
				            	 if(tmpPhone.contains(s)){
							            foundName = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
							            break;
				            	 }
				             }
				         }
	        	}
	        	
			}catch(Exception e){
				Log.e(TAG," error findOneName "+e.toString());
			}finally{
				// The cursor is closed on every path, including after an exception.
				if(phones!=null)
					phones.close();
			}
			return foundName;
			}

		@Override
		protected Dialog onCreateDialog(int id) {
			// Only the duplicate-number dialog is built here; any other id goes to the default
			// handling.
			if(id==SHOW_TRACKER_NUMBER_EXISTS){
				String myTitle=getString(R.string.common_data_tracker_phone_existed_title);
		    	return new AlertDialog.Builder(this).setTitle(myTitle)
		    	.setMessage(mContext.getString(R.string.common_data_tracker_phone_existed_text))
		    	.setPositiveButton(mContext.getString(R.string.button_values_complete1), closeLocatorPositiveButton)
		    	.setCancelable(true)
		    	.setOnCancelListener(closeLocatorExistsDialog) 
		    	.create();
			}

			return super.onCreateDialog(id);
		}
		//----------------------------------------------------------------onClick
	@Override
	public void onClick(View oneView) {
		if(oneView.getId()==R.id.locator_admin_manual_add_addBTN){
			String myPhone=locator_admin_manual_add_nameET.getText().toString();
			foundName=myPhone;
			// The lookup uses only the typed digits, without the country prefix.
			foundName=findOneName(myPhone);
			if(foundName==null)
				foundName=myPhone;
			Log.d(TAG,"foundName "+foundName);
			Log.d(TAG,"onlyLocatorModel.getName() "+onlyLocatorModel.getName());
			// Confirmation shows the resolved name and the locator's name; only the positive
			// button goes on to the duplicate check and the insert.
			new AlertDialog.Builder(mContext)
			.setPositiveButton(R.string.button_values_finish, confirmAddingTrackerListener)
			.setNegativeButton(R.string.button_values_cancel, allClickCancelListener)
			.setTitle(mContext.getString(R.string.common_admin_manage_add_title))
			.setMessage(String.format(mContext.getString(R.string.common_admin_manage_add_text),foundName,onlyLocatorModel.getName()))
			.setIcon(R.drawable.state_warn)
			.setOnCancelListener(allCancelListener)
			.create()
			.show();
		}else if(oneView.getId()==R.id.locator_admin_manual_add_cancelBTN){
			// Cancel and the back button both close the screen without saving anything.
			finish();
		}else if(oneView.getId()==R.id.title_top_back_button){
			finish();
		}
		
	}
	
	//-------------------------------------------------------------
}
