/*
 * Shows every stored locator in a list, rebuilds that list whenever the screen resumes or a status
 * broadcast arrives, and turns taps, long presses and menu picks into new screens, device commands
 * and database changes. Each path that changes data (sending a refresh command, changing security
 * mode, deleting a locator, receiving a broadcast) ends in refreshData, which builds a new
 * adapter. Before that, onResume hands over to LocatorMain when the adapter holds at most one
 * entry. Refresh commands mark the locator with a refresh request of "1", and the long-press menu
 * reads that mark to drop its renew and security entries while it is set. Database helpers are
 * opened for each action and closed in finally blocks.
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
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.adapters.LocatorAdapter;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.LocatorUtils;
import com.solritia.locator_gprs.utils.MessageDialog;
import com.solritia.locator_gprs.utils.models.CommandModel;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.models.TrackerModel;
import com.solritia.locator_gprs.utils.receivers.SendCommandUtils;

/**
 * The activity is its own listener for the title button and the list, so onClick checks the view
 * id and the item handlers look up the model by list position.
 */
public class LocatorMultipleInfo extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener,
		AdapterView.OnItemLongClickListener, View.OnLongClickListener {
	/**
	 * Intent actions matched by LocatorStatusReceiver; onResume registers the status, security and
	 * refresh actions.
	 */
	public static String LOCATOR_STATUS_EVENT = "LOCATOR_STATUS_EVENT";
	public static String LOCATOR_SECURITY_EVENT = "LOCATOR_SECURITY_EVENT";
	public static String LOCATOR_REFRESH_EVENT = "REFRESH_EVENT";
	public static String LOCATOR_ADDED = "LOCATOR_ADDED";

	private String TAG = "LocatorMultipleInfo";
	private Context mContext;
	/**
	 * Replaced on every refresh; the item handlers read the tapped LocatorModel from it by
	 * position, so it has to be the adapter the list is showing.
	 */
	private LocatorAdapter la = null;
	/**
	 * Created and registered in onResume, unregistered in onPause.
	 */
	private LocatorStatusReceiver lsr = null;
	private ListView multiple_locator_main_listView;
	private ImageView btn_menu_map;
	/**
	 * Set in onCreate and read by refreshData, the menus and the item handlers, all of which run
	 * after onCreate.
	 */
	private SharedPreferences sharePref;
	/**
	 * Id passed to showDialog(int) when the locator limit is reached and matched again in
	 * onCreateDialog.
	 */
	private int LOCATOR_MAX_DIALOG = 1;

	@Override
	public void onResume() {
		super.onResume();
		la = new LocatorAdapter(mContext);
			// A count of 0 or 1 starts LocatorMain with the bypass-password extra set to false and
			// finishes this screen; the receiver registration and refresh below still run during
			// this call.
			if (la.getCount() <= 1) {
				Intent oneI = new Intent(mContext, LocatorMain.class);
				Bundle oneBund = new Bundle();
				oneBund.putBoolean(mContext.getString(R.string.bypass_password_key), false);
				oneI.putExtras(oneBund);
				// setFlags replaces any earlier flags, so NO_HISTORY is set first and the other
				// two are added to it.
				oneI.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				oneI.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				oneI.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mContext.startActivity(oneI);
				Log.d(TAG, "Resume");
				finish();
			}
		// A registration error is only logged; the list is still rebuilt below.
		try {
			IntentFilter suf = new IntentFilter(LOCATOR_STATUS_EVENT);
			suf.addAction(LOCATOR_SECURITY_EVENT);
			suf.addAction(LOCATOR_REFRESH_EVENT);
			lsr = new LocatorStatusReceiver();
			registerReceiver(lsr, suf);
		} catch (Exception e) {
			Log.e(TAG,"LocatorMultipleInfo onResume error " + e.toString());
		}

		refreshData();

	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		// Pairs with the registration in onResume; lsr is null only if onResume has not yet
		// created a receiver.
		if(lsr!=null)
			unregisterReceiver(lsr);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "close");
	}

	/**
	 * Shows the one-time no-data notice when the CellIDNoData preference is true, then sets a
	 * newly built LocatorAdapter on the list.
	 */
	private void refreshData() {
		mContext = this;
		Log.d(TAG,"CellIDNoData " + sharePref.getBoolean("CellIDNoData", false));
		// showDialog resets this preference to false, so the notice appears once each time the
		// flag is set.
		if(sharePref.getBoolean("CellIDNoData", false)){
			showDialog();
		}
		multiple_locator_main_listView.invalidateViews();
		la = new LocatorAdapter(mContext);
		multiple_locator_main_listView.setAdapter(la);
		multiple_locator_main_listView.invalidate();
	}

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// mContext has to be set before the preferences, the adapter and the later handlers use
		// it.
		mContext = this;
		setContentView(R.layout.multiple_locator_main);
		sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);

		btn_menu_map = (ImageButton) this
				.findViewById(R.id.title_top_setting_button);
		btn_menu_map.setBackgroundResource(R.drawable.btn_map_anim);
		btn_menu_map.setOnClickListener(this);

		multiple_locator_main_listView = (ListView) this
				.findViewById(R.id.multiple_locator_main_listView);
		la = new LocatorAdapter(mContext);

		multiple_locator_main_listView.setAdapter(la);
		multiple_locator_main_listView.setOnItemClickListener(this);
		multiple_locator_main_listView.setOnItemLongClickListener(this);
		multiple_locator_main_listView.setOnLongClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.locator_main_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// The about group is hidden and the refresh-all group shown, so the shared menu resource
		// fits this screen.
		menu.setGroupVisible(R.id.locator_main_menu_id_locator_about, false);

		menu.setGroupVisible(R.id.locator_main_menu_id_refresh_all, true);

		return true;
	}

	/**
	 * Copies the locator's phone, G-sensor, interval, reaction time, quick-location, id and shake
	 * flag into a type-0 CommandModel whose receiver is that same phone, lets
	 * LocatorUtils.getCommandDetails return the completed command, sends it through
	 * SendCommandUtils, then saves the pending-refresh mark.
	 */
	private void sendSingleCommand(LocatorModel oneSingleData) {
		LocatorUtils lu = new LocatorUtils(mContext);
		SendCommandUtils scu = new SendCommandUtils(mContext);
		CommandModel oneCM = new CommandModel();

		oneCM.setPhoneNumber(oneSingleData.getPhone());
		oneCM.setType(0);
		oneCM.setReceiverNumber(oneSingleData.getPhone());
		oneCM.setgSensor(oneSingleData.getLocatorGSensor());
		oneCM.setTrackInterval(oneSingleData.getInterval());
		oneCM.setAlarmDelayTime(oneSingleData.getReactionTime());
		oneCM.setQuickLocation(oneSingleData.getQuickLocation());
		oneCM.setLocatorId(oneSingleData.get_id());
		oneCM.setShakeFlag(oneSingleData.getShakeFlag());

		Log.d(TAG,"sendSingleCommand() getLocatorGSensor " + oneSingleData.getLocatorGSensor());
		Log.d(TAG,"sendSingleCommand() getInterval" + oneSingleData.getInterval());
		
		oneCM.setLocatorId(oneSingleData.get_id());
		// The returned model replaces oneCM, so whatever getCommandDetails builds is what gets
		// sent.
		oneCM = lu.getCommandDetails(oneCM);
		scu.sendOneCommand(oneCM);
		DBMgr localDB = new DBMgr(mContext);
		// If the update fails, the error is only logged; the command has already gone out at that
		// point, so the list will not show the pending mark.
		try {
			// mark the locator as waiting for a refresh
			oneSingleData.setRefreshRequest("1");
			// The stored "1" is what onItemLongClick checks to hide the renew and security
			// entries.
			localDB.updateLocator(oneSingleData);
		} catch (Exception e) {
			Log.e(TAG," update Locator refreshing request error " + e.toString());
		} finally {
			localDB.close();
		}
	}

	/**
	 * Returns true for the three handled items and false for any other id, so those are reported
	 * as not handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bDone = true;

		switch (item.getItemId()) {
		case R.id.locator_main_menu_item_id_add_locator:
			DBMgr cntDB = new DBMgr(mContext);
			try {
				int count = cntDB.selectLocatorCnt();

				// Caps locators at five: a count of 5 shows the limit dialog, while a count of 4
				// opens LocatorExplain.
				if (count >= 5) {
					showDialog(LOCATOR_MAX_DIALOG);
				} else {
					Intent locatorAdd = new Intent();
					locatorAdd.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					locatorAdd.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					locatorAdd.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					locatorAdd.setClass(this, LocatorExplain.class);
					startActivity(locatorAdd);
				}

			} catch (Exception e) {
				// If counting fails, the error is logged and neither the dialog nor LocatorExplain
				// appears.
				Log.e(TAG, "too many locator error " + e.toString());
			} finally {
				cntDB.close();
			}

			break;
		case R.id.locator_main_menu_item_id_refresh_all:
			Log.d(TAG,
					"locator_main_menu_id_refresh_all locator_main_menu_id_refresh_all start ");

			Boolean bConfirm = sharePref.getBoolean(mContext.getString(R.string.pref_locator_dialogconfirm),
							false);

			// A stored true skips the confirmation; the checkbox state is saved only when the
			// positive button is pressed.
			if (!bConfirm) {

				final MessageDialog mDialog = new MessageDialog(mContext);
				mDialog.positiveButton = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// commit writes synchronously, so the choice is stored before
						// refreshAllData starts sending.
						sharePref
								.edit()
								.putBoolean(
										mContext.getString(R.string.pref_locator_dialogconfirm),
										mDialog.getDialogConfirm.isChecked())
								.commit();
						refreshAllData();
					}
				};
				mDialog.buildConfirmDialog();
				mDialog.show();
			} else {
				refreshAllData();
			}

			break;
		case R.id.locator_main_menu_item_id_setting_only:{
			Intent locatorDetails = new Intent();
			locatorDetails.setClass(this, LocatorAppSetting.class);
			startActivity(locatorDetails);
			break;}
		default:
			bDone = false;
			break;
		}
		return bDone;
	}

	/**
	 * Sends one refresh command for each row of the Locator table, in cursor order; an exception
	 * stops the loop, and the finally block still closes everything and rebuilds the list, so rows
	 * already marked show their pending state.
	 */
	private void refreshAllData() {
		DBMgr myDB = new DBMgr(mContext);
		Cursor locatorCursor = null;
		try {
			locatorCursor = myDB.select("Locator");

			Log.d(TAG,"locator_main_menu_id_refresh_all locator_main_menu_id_refresh_all start "+ locatorCursor);

			if (locatorCursor != null && locatorCursor.getCount() > 0) {

				locatorCursor.moveToFirst();
				while (!(locatorCursor.isAfterLast())) {
					LocatorModel oneLM = new LocatorModel(locatorCursor);
					if (oneLM != null) {
						sendSingleCommand(oneLM);
					}
					locatorCursor.moveToNext();

				}

			}
		} catch (Exception e) {
			Log.e(TAG, "locator_main_menu_id_refresh_all error " + e.toString());
		} finally {
			if (locatorCursor != null)
				locatorCursor.close();
			myDB.close();
			refreshData();
		}
	}

	
	/**
	 * Deletes the locator through deleteAllLocatorData and rebuilds the list in finally, so this
	 * happens even when the deletion throws.
	 */
	private void cancelLocator(long locatorId) {
		DBMgr myDB = new DBMgr(mContext);
		try {
			myDB.deleteAllLocatorData(locatorId);
		} catch (Exception e) {
			Log.e(TAG, "cancelLocator id " + locatorId + "..." + e.toString());
		} finally {
			myDB.close();
			refreshData();
		}
		
	}

	/**
	 * Only the locator-limit dialog is built here; any other id goes to the base Activity.
	 */
	protected Dialog onCreateDialog(int id) {
		if (id == LOCATOR_MAX_DIALOG) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(mContext.getString(R.string.common_max_locator_reached_title));
			builder.setMessage(mContext.getString(R.string.common_max_locator_reached_message));

			builder.setNegativeButton(R.string.button_values_complete1,
					allClickCancelListener);
			builder.setOnCancelListener(allCancelListener);

			return builder.create();
		}
		else {
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Negative button of the limit dialog; it only dismisses the dialog.
	 */
	DialogInterface.OnClickListener allClickCancelListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();

		}
	};

	/**
	 * Cancel handler shared by the limit dialog and the long-press menu.
	 */
	DialogInterface.OnCancelListener allCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();

		}
	};

	/**
	 * Builds an action menu for one locator by choosing an item array from its state, removes
	 * entries while a refresh is pending, and dispatches the chosen entry by its text.
	 */
	public boolean onItemLongClick(AdapterView<?> allViews, View view,
				int position, long id) {
		Log.d(TAG, "onItemClick position" + position);

		final LocatorModel oneSingleData = la.getItem(position);
		Log.d(TAG, "onItemClick oneSingleData.getRefreshRequest()"+ oneSingleData.getRefreshRequest());
		Log.d(TAG, "onItemClick getStatusInt()" + oneSingleData.getStatusInt());
		String[] tmpItems;
		String[] tmpString;

		int i;
		int j;
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// The tracker row is read and the database closed before the menu is shown; any lookup
		// error is treated as having no tracker row.
		DBMgr myDb = new DBMgr(mContext);
		TrackerModel finalOnlyTrackerModel = null;
		try {
			finalOnlyTrackerModel = myDb.getTrackerModelByLocatorId(oneSingleData.get_id());
		} catch (Exception e) {
			finalOnlyTrackerModel = null;
		} finally {
			myDb.close();
		}
		boolean cancelOnly = false;
		boolean noSecurity = false;
		// Branch order matters: a locator whose OOO value is "0" gets the power-off list even if
		// its auth status is 0 or it has a tracker row.
		if (oneSingleData.getLocatorOOO().equals("0")) {
			tmpItems = mContext.getResources().getStringArray(
					R.array.locator_power_off_functions);
			noSecurity = true;
		} else if (oneSingleData.getAuth_statusInt() == 0) {
			// requesting locator
			tmpItems = mContext.getResources().getStringArray(
					R.array.locator_cancel_functions);
			cancelOnly = true;
		} else if (finalOnlyTrackerModel != null) {
			
			// Control types 4, 5, 0 and 1 get the tracker list with no security toggle; any other
			// type keeps slot 0 as the toggle, labelled start when the status is 0 and stop
			// otherwise.
			if("4".equals(finalOnlyTrackerModel.getC_Tracker_control_type())||
					"5".equals(finalOnlyTrackerModel.getC_Tracker_control_type())||
					"0".equals(finalOnlyTrackerModel.getC_Tracker_control_type())||
					"1".equals(finalOnlyTrackerModel.getC_Tracker_control_type())){
				
				tmpItems = mContext.getResources().getStringArray(
						R.array.locator_functions_tracker);
				noSecurity = true;
			}else{
				tmpItems = mContext.getResources().getStringArray(
						R.array.locator_functions);
				if (oneSingleData.getStatusInt() == 0) {
					tmpItems[0] = mContext.getString(R.string.common_data_start_security_title);
				} else {
					tmpItems[0] = mContext.getString(R.string.common_data_stop_security_title);
				}
			}
			
		} else {
			tmpItems = mContext.getResources().getStringArray(R.array.locator_functions);
		}
		if (oneSingleData.getRefreshRequest().equals("1")) {
			// is requesting refresh
			if (noSecurity || cancelOnly) {
				tmpString = new String[tmpItems.length - 1];
			} else {
				tmpString = new String[tmpItems.length - 2];
			}
			j = 0;
			for (i = 0; i < tmpItems.length; i++) {

				if (!tmpItems[i].equals(getString(R.string.item_array_renew))
						&& !tmpItems[i].equals(mContext
								.getString(R.string.common_data_start_security_title))
						&& !tmpItems[i].equals(mContext
								.getString(R.string.common_data_stop_security_title))) {
					tmpString[j] = tmpItems[i];

					j = j + 1;
				}
			}
		} else {
			tmpString = tmpItems;
		}
		// Final copy so the click listener can map which back to the label that was shown.
		final String[] items = tmpString;
		Log.d(TAG, "onItemClick position" + tmpString.length);

		builder.setTitle(oneSingleData.getName());
		builder.setItems(tmpString,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							final int which) {
						Log.d(TAG, "longClick on " + which + " "
								+ items[which]);
						Intent oneIntent = new Intent();
						Bundle oneBundle = new Bundle();
						DBMgr myDB = new DBMgr(mContext);
						LocatorUtils lu = new LocatorUtils(mContext);
						try {
							// Entries are matched by label, not by position, because the removals
							// above shift positions.
							if (items[which]
									.toString()
									.equals(getString(R.string.item_array_renew))) {
								
								// Uses the same skip-confirmation preference as the refresh-all
								// menu item.
								Boolean bConfirm = sharePref
										.getBoolean(mContext.getString(R.string.pref_locator_dialogconfirm),
												false);

								if (!bConfirm) {
									final MessageDialog mDialog = new MessageDialog(
											mContext);
									mDialog.positiveButton = new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											sharePref
													.edit()
													.putBoolean(
															mContext.getString(R.string.pref_locator_dialogconfirm),
															mDialog.getDialogConfirm
																	.isChecked())
													.commit();
											sendSingleCommand(oneSingleData);
											// refreshData runs after the send so the new adapter
											// reflects the pending mark just stored.
											refreshData();
										}
									};
									mDialog.buildConfirmDialog();
									mDialog.show();
								} else {

									sendSingleCommand(oneSingleData);
									refreshData();
								}

							} else if (items[which]
									.toString()
									.equals(getString(R.string.item_array_logs))) {
								Intent oneIntent1 = new Intent();
								oneIntent1.setClass(mContext,LocatorHistory.class);
								oneIntent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

								Bundle oneBundle1 = new Bundle();
								// LocatorHistory and LocatorSetting both receive the locator id
								// under the add_single_locator_id key.
								oneBundle1.putLong(mContext.getString(R.string.add_single_locator_id),
										oneSingleData.get_id());

								oneIntent1.putExtras(oneBundle1);

								startActivity(oneIntent1);
							} else if (items[which]
									.toString()
									.equals(getString(R.string.item_array_cancel))) {
								 cancelLocator(oneSingleData.get_id());
							} else if (items[which]
									.toString()
									.equals(getString(R.string.item_array_locator_settings))) {
								oneIntent.setClass(mContext,LocatorSetting.class);
								oneIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								oneBundle.putLong(mContext.getString(R.string.add_single_locator_id),oneSingleData.get_id());
								oneIntent.putExtras(oneBundle);
								startActivity(oneIntent);
							} else if (items[which].toString().equals(
									getString(R.string.common_data_start_security_title))) {
								// Start and stop both go through changingSecurityMode; the label
								// only reflects the current status.
								lu.changingSecurityMode(oneSingleData);
								refreshData();
							} else if (items[which].toString().equals(
									getString(R.string.common_data_stop_security_title))) {
								lu.changingSecurityMode(oneSingleData);
								refreshData();
							}

						} catch (Exception e) {
							Log.e(TAG, "longClick action error " + e.toString());
						} finally {
							myDB.close();
						}
					}
				});
		builder.setOnCancelListener(allCancelListener).create().show();

		// Returning true means the long click is reported as consumed.
		return true;
	}

	/**
	 * Opens the alarm map when the locator shows an active alarm; otherwise it opens the locator's
	 * detail screen.
	 */
	public void onItemClick(AdapterView<?> allViews, View view, int position,
			long id) {
		Log.d(TAG, "onItemClick position" + position);
		Log.d(TAG, "onItemClick id" + id);
		Log.d(TAG, "onItemClick locatorId "
				+ la.getItem(position).get_id());
		LocatorModel oneLM = la.getItem(position);
		Log.d(TAG, "onItemClick oneLM.getAlarm_status() "
				+ oneLM.getAlarm_status());

		boolean normalTrackerHasAlarm = false;
		
		// A report type of "2" on the locator's last SMS log blocks the alarm path; any lookup
		// error leaves the flag false.
		DBMgr myDB = new DBMgr(mContext);
		try{
			if(myDB.getlocatorLastSMSLogModelBySMSLogId(oneLM.getLastSmslogId(),mContext).getReport_type().equals("2")){
				normalTrackerHasAlarm = true;
			}
		}catch(Exception e){
			
		}finally{
			myDB.close();
		}
		
		// All five conditions must hold: alarm status "1", accept alarm "1", status 1, auth status
		// 1 and no type-2 report open the map, while status 2 or auth status 3 alone sends the tap
		// to LocatorSingleInfo instead.
		if (!oneLM.getAlarm_status().equals("0")
				&& !oneLM.getAcceptAlarm().equals("0")
				&& oneLM.getStatusInt() != 2
				&& oneLM.getAuth_statusInt() != 3
				&& !normalTrackerHasAlarm) {

			Intent alarmIntent = new Intent(mContext, EfficientDBAlarmMap.class);
			alarmIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			alarmIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			Bundle bundle = new Bundle();
			bundle.putString(
					mContext.getString(R.string.report_location_locator_id),
					String.valueOf(oneLM.get_id()));
			bundle.putString(
					mContext.getString(R.string.report_location_displayTop),
					"true");
			bundle.putString(mContext.getString(R.string.report_location_alarm),
					"true");

			alarmIntent.putExtras(bundle);
			mContext.startActivity(alarmIntent);
			Log.d(TAG, " sending sending alarm activity");

			// Security status "1" is recorded in preferences once the alarm map has been started.
			sharePref
					.edit()
					.putString(
							mContext.getString(R.string.pref_locator_security_status),
							"1").commit();
		} else {
			Intent singleLocatorIntent = new Intent(this,LocatorSingleInfo.class);
			singleLocatorIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			singleLocatorIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			long locatorId = la.getItem(position).get_id();
			Bundle oneBund = new Bundle();
			oneBund.putLong(mContext.getString(R.string.add_single_locator_id),locatorId);

			// These extras are passed as the strings "false", not as booleans.
			oneBund.putString(mContext.getString(R.string.add_single_waiting_status),"false");
			oneBund.putString(mContext.getString(R.string.adding_criteria),"false");
			
			Log.d(TAG, "onItemClick id"+ mContext.getString(R.string.report_location_locator_id));

			singleLocatorIntent.putExtras(oneBund);

			startActivity(singleLocatorIntent);
		}

	}

	@Override
	public void onClick(View oneView) {
		Log.d(TAG, "onClick ");

		// Only the title button is handled; it opens MultipleMap with an empty singleOnly extra.
		switch (oneView.getId()) {
		case R.id.title_top_setting_button:
			Intent intent = new Intent(mContext, MultipleMap.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Bundle myBund = new Bundle();
			myBund.putString("singleOnly", "");
			intent.putExtras(myBund);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
			break;
		}

	}

	/**
	 * Each handled action ends in refreshData; a receiver registered without a handler runs on the
	 * main thread, so the list is rebuilt there.
	 */
	public class LocatorStatusReceiver extends BroadcastReceiver {
		/**
		 * Stays -1 in this code; it only appears in the security-event log line.
		 */
		long locatorId = -1;
		private LocatorModel onlyLocatorModel = null;

		@Override
		public void onReceive(Context ctx, Intent intent) {
			Log.d(TAG, "LocatorMultipleInfo LocatorStatusReceiver  "+ intent.getAction() + ".."+ LOCATOR_SECURITY_EVENT);
			if (intent.getAction().equalsIgnoreCase(LOCATOR_ADDED)) {
				Log.d(TAG,"LocatorMultipleInfo LocatorStatusReceiver LOCATOR_ADDED "+ LOCATOR_ADDED);

				refreshData();
			} else if (intent.getAction().equalsIgnoreCase(LOCATOR_REFRESH_EVENT)) {
				Log.d(TAG,"LocatorMultipleInfo LocatorStatusReceiver LOCATOR_REFRESH_EVENT "+ LOCATOR_REFRESH_EVENT);

				refreshData();
			} else if (intent.getAction().equalsIgnoreCase(LOCATOR_SECURITY_EVENT)) {
				Log.d(TAG,"LocatorMultipleInfo LocatorStatusReceiver  locatorId"+ locatorId);
				refreshData();
			}

		}
	}

	private void showDialog() {
		Log.d(TAG, "showDialog ");
		// The flag is cleared before the dialog is shown, so the next refresh does not show it
		// again; the positive button's handler is empty.
		sharePref.edit().putBoolean("CellIDNoData", false).commit();
		final MessageDialog mDialog = new MessageDialog(mContext);
		mDialog.positiveButton = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		};

		mDialog.buildMessageDialog();
		mDialog.show();
	}

	@Override
	public boolean onLongClick(View v) {
		Log.d(TAG, "onLongClick ");
		// Returns false, so a long press on the list view itself is not reported as consumed; long
		// presses on list items go to onItemLongClick.
		return false;
	}

}
