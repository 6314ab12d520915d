/*
 * Lists SMS logs either for one locator or for the local phone, choosing the source by the id
 * passed in the launching intent's extras: an id of 0 or more loads that locator through
 * LogsAdapter, and -99 loads the local phone through LocalPersonLogsAdapter. Only in the
 * local-phone case can a row be tapped, which opens SMSLogsSubDetailActivity with that row's title
 * and time range. The options menu shows only the delete-all group; choosing it shows the
 * DELETE_LOGS dialog, whose confirm button deletes through DBMgr and empties the list. Each step
 * opens its own DBMgr and closes it in a finally block.
 */
package com.solritia.locator_gprs.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.adapters.LocalPersonLogsAdapter;
import com.solritia.locator_gprs.adapters.LogsAdapter;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.models.LocalPersonModel;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.models.SMSLogsModel;

/**
 * Show SMS logs for one locator or for the local cell phone.
 */
public class SMSLogsDetailActivity extends Activity implements View.OnClickListener {
	private TextView sms_count_index_titleTV;
	private TextView sms_count_index_recordContentTV;
	private TextView sms_count_index_recordsTitleTV;
	private TextView sms_count_index_dateChangeTitleTV;
	private TextView sms_count_index_dateChangeContentTV;

	private ListView sms_count_index_dataListView;

	private SharedPreferences sharePref;
	private String TAG = "SMSLogsDetailActivity";
	private LayoutInflater inflater;

	private long locatorId;
	private static final int DELETE_LOGS = 1;

	private Context mContext; 
	private LocatorModel onlyLocatorModel;
	private LocalPersonModel localPersonModel;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// set no title for this page
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mContext = this;
		

		// set the main view for this page
		setContentView(R.layout.sms_count_index);
		sms_count_index_dataListView = (ListView) findViewById(R.id.sms_count_index_dataListView);
		sms_count_index_titleTV = (TextView) findViewById(R.id.sms_count_index_titleTV);
		// The resource title is set first so both branches below can prefix a name onto it, e.g.
		// locator name "Car" gives "Car" followed by the resource text.
		sms_count_index_titleTV.setText(R.string.common_sms_records_detail_title);

		Bundle extras = getIntent().getExtras();
		   
		   
		if (extras != null) {
		    // The extra's key is itself a string resource. A missing key yields -1, which matches
		    // neither branch below, so the list stays empty.
		    locatorId = extras.getLong(mContext.getString(R.string.report_location_locator_id), -1);

			 Log.d(TAG," SMSLogsDetailActivity locatorId "+locatorId);
			 DBMgr myDB = new DBMgr(mContext);
			 try{
			// Any id from 0 upward is treated as a locator, -99 as the local phone, and other
			// negative ids load nothing.
			if(locatorId>-1){

				onlyLocatorModel = myDB.getLocatorModel(locatorId);
				
				LogsAdapter logsAdapter = new LogsAdapter(mContext, locatorId);
			 	if(logsAdapter!=null){
			 		sms_count_index_dataListView.setAdapter(logsAdapter);
			 		onlyLocatorModel.getStartingDate();
			 		  
			 		sms_count_index_titleTV.setText(onlyLocatorModel.getName()+sms_count_index_titleTV.getText());
			 	} 	
			}  else if(locatorId==-99) {
				// -99 stands for the local cell phone
				localPersonModel = myDB.getLocalPerson();
				if(localPersonModel!=null){
					// Called here with false and zero bounds, whereas SMSLogsSubDetailActivity
					// passes true with the tapped row's start and end times.
					LocalPersonLogsAdapter localPersonLogsAdapter = new LocalPersonLogsAdapter(mContext, false, 0, 0);
			 		sms_count_index_titleTV.setText(getString(R.string.common_data_local_cell)+sms_count_index_titleTV.getText());
					sms_count_index_dataListView.setAdapter(localPersonLogsAdapter);
					
			 		// Only the local-phone list gets a row click handler; rows in the locator list
			 		// do nothing when tapped.
			 		sms_count_index_dataListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {

		                	    @Override
		                	    public void onItemClick(AdapterView<?> parent, final View view,
		                	        int position, long id) {
		                	    	Log.d(TAG,"one item clicked ");
		                	    	// The cast relies on LocalPersonLogsAdapter returning
		                	    	// SMSLogsModel items from getItemAtPosition.
		                	    	final SMSLogsModel oneSMS = (SMSLogsModel) parent.getItemAtPosition(position);
		                	    	 Log.d(TAG,"oneSMS "+oneSMS);
		                	    	if(oneSMS!=null){
		                	    			
			                	    	 Log.d(TAG,"one item clicked "+ oneSMS );
			                		   		Intent myIntent = new Intent();
											// With CLEAR_TOP, if SMSLogsSubDetailActivity is
											// already running in this task, the activities above
											// it are closed instead of a second copy being
											// stacked.
											myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											myIntent.setClass(mContext, SMSLogsSubDetailActivity.class);
				
											Bundle myBund = new Bundle();
											// These key strings, spelled exactly as written, must
											// match what SMSLogsSubDetailActivity reads, or it
											// falls back to -1 and a null title.
											myBund.putString("queryTimeTitle", oneSMS.getStartTime()); 
											myBund.putLong("quertStartTime", oneSMS.getQueryStartTime());
											myBund.putLong("quertEndTime", oneSMS.getQueryEndTime());
											
											myIntent.putExtras(myBund);

											
											mContext.startActivity(myIntent);
		                	        	   
		                	    	}
		                	    }
		           });
				}
			 }
					 
			 } catch (Exception e) {
				 // Exceptions are logged and swallowed, so the page stays open with whatever was
				 // set before the failure; finally closes the database on both paths.
				 Log.e(TAG,"SMSLogsDetailActivity oncreate error "+e.toString());
			 } finally {
					  myDB.close();
					}
				 
				
			 }

	}

	/**
	 * Runs from the confirm button of the DELETE_LOGS dialog. locatorId is only logged here. After
	 * deleteLogs, the adapter is set to null, so the list shows nothing rather than being
	 * reloaded.
	 */
	DialogInterface.OnClickListener confirmDeleteLogs = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			DBMgr myDB = new DBMgr(mContext);
			
			try {
				Log.d(TAG,"confirmDeleteLogs start delete locatorId "+locatorId);	
					myDB.deleteLogs();			
					
					sms_count_index_dataListView.setAdapter(null);
					
			
			} catch (Exception e) {
				Log.e(TAG,"error in  confirmDeleteLogs "+e.toString());
			}finally{
				myDB.close();
			}
			// removeDialog drops the cached dialog, so the next showDialog(DELETE_LOGS) builds a
			// new one through onCreateDialog.
			removeDialog(DELETE_LOGS);
		}
	};

	/**
	 * Shared by the cancel button; it only closes the dialog and deletes nothing.
	 */
	DialogInterface.OnClickListener allClickCancelListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	/**
	 * Covers back-press dismissal the same way as the cancel button.
	 */
	DialogInterface.OnCancelListener allCancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
		}
	};

	@Override
	public void onClick(View oneView) {
		
	}
	/** Create the option menu from the history menu resource */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.locator_history_menu, menu);
		return true;
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu){
		// show only the delete-all group
		super.onPrepareOptionsMenu(menu);
		// The history menu resource is shared with other screens, so every group except delete-all
		// is hidden here on each preparation.
		menu.setGroupVisible(R.id.locator_history_menu_id_calendarView_Group, false);
		menu.setGroupVisible(R.id.locator_history_menu_id_mapView_Group, false);
		menu.setGroupVisible(R.id.locator_history_menu_id_listView_Group, false);
		menu.setGroupVisible(R.id.locator_history_menu_id_deleteAllView_Group, true);
		return true;
	}
	/** Show the delete confirmation when the delete-all item is selected */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Returning false for unknown items lets the framework keep handling them.
		switch (item.getItemId()) {
		
		case R.id.locator_history_menu_item_id_deleteAllView_Item:
			showDialog(DELETE_LOGS);
			break;
			
		default:
			result = false;
			break;
		}
		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// This is the only id handled; any other id returns null, so no dialog is shown.
		case DELETE_LOGS:
			dialog = (new AlertDialog.Builder(mContext))
					.setPositiveButton(R.string.button_values_complete,
							confirmDeleteLogs)
					.setNegativeButton(R.string.button_values_cancel,
							allClickCancelListener)
					.setTitle(mContext.getString(R.string.common_data_delete_logs_title))
					.setMessage("delete")
					.setIcon(R.drawable.state_warn)
					.setOnCancelListener(allCancelListener).create();
			break;
		default:
			break;
		}
		return dialog;
	}
	
}
