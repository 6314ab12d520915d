/*
 * Shows a no-response alert for a locator named in the launching intent's extras, and in the
 * timeout case first rolls back its pending state in the database. onCreate reads the extras and
 * chooses the path. It either shows the removal message, or loads the locator, resets its refresh
 * flag and status, saves it and shows the timeout message. Confirming the timeout dialog
 * broadcasts refresh events carrying the locator id to four screens, then finishes. The field
 * oneLM, set in onCreate, is shared with showDialog and confirmUpdate.
 */
package com.solritia.locator_gprs.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.main.LocatorMultipleInfo;
import com.solritia.locator_gprs.main.LocatorSingleInfo;
import com.solritia.locator_gprs.main.MultipleMap;
import com.solritia.locator_gprs.main.SingleBigMap;
import com.solritia.locator_gprs.utils.models.LocatorModel;

public class DummyActivity extends Activity {
	private Context mContext;
	private String TAG ="DummyActivity";
	private LocatorModel oneLM = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// Window setup failures are ignored, so the dialogs still appear without these flags.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON, WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		} catch (Exception e) {
		}   
		// requestWindowFeature must run before setContentView, which is why the window setup comes
		// first.
		setContentView(R.layout.timeout_dummy_main);

		mContext = this;

		Bundle extras = getIntent().getExtras();
		if(extras!= null){
			// A database helper is opened for each launch and released in the finally block.
			DBMgr myDb = new DBMgr(mContext);

			try {
				// Defaults to -1 when the extra is missing.
				long locator_id = extras.getLong(mContext.getString(R.string.report_location_locator_id),-1);

				// decide whether a locator is being removed or a locator timed out
				boolean callResetDialog = false;
				String myLocatorName = "";
				try {
					Log.d(TAG, " DummyActivity callResetDialog "+callResetDialog);

					// getBoolean yields false when the key is absent, which sends the launch down
					// the timeout path.
					callResetDialog = extras.getBoolean("callResetDialog");
					myLocatorName = extras.getString("callResetDialogLocatorName");

					Log.d(TAG, " DummyActivity callResetDialog "+callResetDialog);
				} catch (Exception e) {
				}
				if(callResetDialog){
					showResetDialog(myLocatorName);
				}else{
					// Kept in a field because the dialog message and the confirm listener read it
					// after onCreate returns.
					oneLM = myDb.getLocatorModel(locator_id);
					
					// A pending refresh request "1" is cleared back to "0"; any other value is
					// left unchanged.
					if(oneLM.getRefreshRequest().equals("1")){
						oneLM.setRefreshRequest("0");
					}
					// Status 2 becomes 1 and status 3 becomes 0; other values, for example 1, are
					// saved as they are.
					if(oneLM.getStatusInt() == 2){
						oneLM.setStatus(1);
					}

					if(oneLM.getStatusInt() == 3){
						oneLM.setStatus(0);
					}

					// Writes both resets in one update before the user sees the dialog.
					myDb.updateLocator(oneLM);

					// save the reset state and tell the user the locator did not respond
					showDialog();

				}
			} catch (Exception e) {
				// Any exception in this block is logged and no dialog is shown.
				Log.e(TAG, "error in dummy "+e.toString());
			}finally{
				// Runs after a dialog is shown, which is fine because the dialogs and listeners
				// use only the in-memory oneLM and extras, never myDb.
				myDb.close();
			}
		}
	}

	private void showResetDialog(String myLocatorName) {
		new AlertDialog.Builder(mContext)
		.setPositiveButton(R.string.button_values_finish, confirmRemovalUpdate)
		.setTitle(mContext.getString(R.string.common_data_no_response_title))
		.setMessage(String.format(mContext.getString(R.string.common_data_no_response_content_removing_locator),  myLocatorName))
		.setCancelable(false)
		.setIcon(R.drawable.state_warn)
		.setOnCancelListener(allCancelListener)
		.create().show();
	}

	private void showDialog() {
		new AlertDialog.Builder(mContext)
		.setPositiveButton(R.string.button_values_finish, confirmUpdate)
		.setTitle(mContext.getString(R.string.common_data_no_response_title))
		.setMessage(String.format(mContext.getString(R.string.common_data_no_response_content),  oneLM.getName()))
		.setCancelable(false)
		.setIcon(R.drawable.state_warn)
		.setOnCancelListener(allCancelListener)
		.create().show();
	}

	/**
	 * Removal case: confirming only closes the dialog and ends the activity, with no broadcasts.
	 */
	DialogInterface.OnClickListener confirmRemovalUpdate = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			shutMe();
		}


	};
	/**
	 * Sends one broadcast to each of the single info, multiple info, multiple map and single big
	 * map screens, each carrying oneLM's id under the same extra key. It then finishes.
	 */
	DialogInterface.OnClickListener confirmUpdate = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();

			Intent i = new Intent(LocatorSingleInfo.LOCATOR_STATUS_EVENT);
			i.putExtra(mContext.getString(R.string.add_single_locator_id),oneLM.get_id());
			mContext.sendBroadcast(i);

			Intent mi = new Intent(LocatorMultipleInfo.LOCATOR_REFRESH_EVENT);
			mi.putExtra(mContext.getString(R.string.add_single_locator_id),oneLM.get_id());
			mContext.sendBroadcast(mi);

			Intent mmi = new Intent(MultipleMap.LOCATOR_REFRESH_EVENT);
			mmi.putExtra(mContext.getString(R.string.add_single_locator_id),oneLM.get_id());
			mContext.sendBroadcast(mmi);

			Intent smmi = new Intent(SingleBigMap.LOCATOR_REFRESH_EVENT);
			smmi.putExtra(mContext.getString(R.string.add_single_locator_id),oneLM.get_id());
			mContext.sendBroadcast(smmi);

			shutMe();
		}


	};
	DialogInterface.OnClickListener allClickCancelListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			shutMe();
		}


	};
	/**
	 * Any cancel of either dialog also ends the activity, so it never stays open without a dialog.
	 */
	DialogInterface.OnCancelListener allCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
			shutMe();
		}


	};

	/**
	 * Every dialog path ends here.
	 */
	private void shutMe() {
		finish();
	}

}
