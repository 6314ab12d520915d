/*
 * Schedules one-shot wake-up alarms that hand a locator id and a wall-clock time to broadcast
 * receivers. It also switches a locator's security mode: it asks for confirmation first when the
 * locator requires it, then saves a transitional status, sends a command built from the locator
 * and its tracker rows, and broadcasts a refresh to three screens. changingSecurityMode,
 * displayConfirmSecurityDialog and the dialog listeners share three fields, and the listeners read
 * them only after the dialog has been shown. It also resolves addresses for SMS location records
 * and maps device control codes to admin or notification codes and alarm states.
 */
package com.solritia.locator_gprs.utils;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.Toast;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.main.LocatorMultipleInfo;
import com.solritia.locator_gprs.main.MultipleMap;
import com.solritia.locator_gprs.main.SingleBigMap;
import com.solritia.locator_gprs.utils.models.CommandModel;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.models.SMSLogsModel;
import com.solritia.locator_gprs.utils.models.SecurityLogModel;
import com.solritia.locator_gprs.utils.models.TrackerModel;
import com.solritia.locator_gprs.utils.receivers.LocatorAddingTimeoutReceiver;
import com.solritia.locator_gprs.utils.receivers.LocatorTimeOutReceiver;
import com.solritia.locator_gprs.utils.receivers.SendCommandUtils;
import com.solritia.locator_gprs.views.SecurityCheckView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class LocatorUtils {
	private Context mContext;
	private String TAG = "LocatorUtils";
	/**
	 * The locator being switched, set by changingSecurityMode. The confirm listener replaces it
	 * with a fresh copy loaded from the database by its id.
	 */
	private LocatorModel finalLocatorModel =  null;
	/**
	 * The result that changingSecurityMode returns. The dialog listeners overwrite it later, after
	 * the user answers.
	 */
	private boolean actualTurnOnOrOffSecurity = false;
	/**
	 * The confirm checkbox inside the security check view. It is set in
	 * displayConfirmSecurityDialog before the dialog is shown, so it is never null when the
	 * positive button runs.
	 */
	private CheckBox myDialogConfirm = null;

	public LocatorUtils(Context aContext) {
		mContext = aContext;
	}

	/**
	 * myTimeId is an absolute time in milliseconds on the System.currentTimeMillis clock, because
	 * the alarm uses RTC_WAKEUP. It is also passed as an extra so the receiver can tell which
	 * timeout fired.
	 */
	public void settingAddingLocatorTimeOut(long locatorId, long myTimeId) {
		DBMgr myDb = new DBMgr(mContext);
		Log.d("ADDTIMEOUT", "display adding locator settingAddingLocatorTimeOut start locatorId " + locatorId);
		try {
			/**
			 * setting time out into the adding locator intent
			 */
			Log.d("ADDTIMEOUT", "display adding locator settingAddingLocatorTimeOut timer set after " + myTimeId);
			Intent intent = new Intent(mContext,
					LocatorAddingTimeoutReceiver.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Bundle subBund = new Bundle();
			subBund.putLong("myTimeId", myTimeId);
			subBund.putLong("oneLocatorId", locatorId);
			// Always false here; the receiver reads this key from the extras.
			subBund.putBoolean("greaterThanAMinute", false);
			intent.putExtras(subBund);
			// The intent data carries the locator id and time, so separate calls get separate
			// PendingIntents. FLAG_ONE_SHOT lets each PendingIntent be sent only once.
			intent.setData(Uri.fromParts("timeout", locatorId + "/" + myTimeId, null));
			// The request code is a random int from 0 to 99, since (int)(Math.random() * 100)
			// truncates values below 100.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext,
					(int) (Math.random() * 100), intent,
					PendingIntent.FLAG_ONE_SHOT);
			AlarmManager alarmManager = (AlarmManager) mContext
					.getSystemService(Context.ALARM_SERVICE);
			// set() replaces any alarm already registered with an equal PendingIntent. The device
			// is woken at or after myTimeId to deliver the broadcast.
			alarmManager.set(AlarmManager.RTC_WAKEUP, myTimeId, pendingIntent);
			Log.d("ADDTIMEOUT", "display adding locator settingAddingLocatorTimeOut timer set " + myTimeId);
			Log.d("ADDTIMEOUT", "display adding locator settingAddingLocatorTimeOut timer set " + locatorId);
		} catch (Exception e) {
			Log.e(TAG, "settingTimeOut error " + e.toString());
		} finally {
			myDb.close();
		}

	}

	/**
	 * Same alarm as above, sent to LocatorTimeOutReceiver with only the id and time extras. It
	 * sets no intent data, and extras do not make PendingIntents differ, so calls are told apart
	 * only by the random request code.
	 */
	public void settingTimeOut(long locatorId, long myTimeId) {
		DBMgr myDb = new DBMgr(mContext);
		try {
			/**
			 * setting time out with only locatorId
			 */
			Intent intent = new Intent(mContext, LocatorTimeOutReceiver.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Bundle subBund = new Bundle();
			subBund.putLong("myTimeId", myTimeId);
			subBund.putLong("oneLocatorId", locatorId);
			intent.putExtras(subBund);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext,
					(int) (Math.random() * 100), intent,
					PendingIntent.FLAG_ONE_SHOT);
			AlarmManager alarmManager = (AlarmManager) mContext
					.getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC_WAKEUP, myTimeId, pendingIntent);
		} catch (Exception e) {
			Log.e(TAG, "settingTimeOut error " + e.toString());
		} finally {
			myDb.close();
		}
	}

	/**
	 * Overload that also tells the receiver whether to show its reset dialog (removal) and which
	 * locator name to show in it.
	 */
	public void settingTimeOut(long locatorId, boolean removal,
			String locatorName, long myTimeId) {
		DBMgr myDb = new DBMgr(mContext);
		try {
			/**
			 * setting time out for locator Name
			 */
			Intent intent = new Intent(mContext, LocatorTimeOutReceiver.class);
			Bundle subBund = new Bundle();
			subBund.putLong("myTimeId", myTimeId);
			subBund.putLong("oneLocatorId", locatorId);
			subBund.putBoolean("callResetDialog", removal);
			subBund.putString("callResetDialogLocatorName", locatorName);
			intent.putExtras(subBund);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext,
					(int) (Math.random() * 100), intent,
					PendingIntent.FLAG_ONE_SHOT);
			AlarmManager alarmManager = (AlarmManager) mContext
					.getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC_WAKEUP, myTimeId, pendingIntent);
		} catch (Exception e) {
			Log.e(TAG, "settingTimeOut error " + e.toString());
		} finally {
			myDb.close();
		}
	}

	/**
	 * change security mode here
	 * 
	 * @param onlyLocatorModel
	 */
	public boolean changingSecurityMode(final LocatorModel onlyLocatorModel) {
		// Kept in a field because the confirm dialog's listeners run later and need the same
		// locator (they read it again for what the checklist saved).
		finalLocatorModel = onlyLocatorModel;
		// A confirm flag of "1" means the user must pass the security checklist before security is
		// turned on. Turning it off never asks.
		boolean confirmBeforeStartingSecurity = false;
		if ("1".equals(onlyLocatorModel.getConfirmFlag())) {
			confirmBeforeStartingSecurity = true;
		}
		// only switch when security is fully off (0) or fully on (1)
		if (onlyLocatorModel.getStatusInt() == 0
				|| onlyLocatorModel.getStatusInt() == 1) {
			// Example: a confirm flag of "1" with status 0 shows the dialog and returns false at
			// once. The same locator with status 1 is switched off directly and returns true. For
			// status 2 or 3 nothing is done, and the field keeps its earlier value.
			if (confirmBeforeStartingSecurity
					&& onlyLocatorModel.getStatusInt() == 0) {
				actualTurnOnOrOffSecurity = false;
				displayConfirmSecurityDialog(onlyLocatorModel);
			} else {
				DBMgr myLocalDB = new DBMgr(mContext);
				try {
					// turnOnOffSecurity catches its own exceptions, so this catch sees only what
					// it lets through.
					turnOnOffSecurity(onlyLocatorModel);
				} catch (Exception e) {
					Log.e(TAG, "alarmControlModeIV button clicked error "
							+ e.toString());
				} finally {
					myLocalDB.close();
				}
				actualTurnOnOrOffSecurity = true;
			}
		}
		// When the dialog is shown, this returns false, not the user's choice.
		// The dialog listeners set the field only after this method has returned.
		return actualTurnOnOrOffSecurity;
	}

	/**
	 * Negative button: nothing is saved or sent, and the flag records that no switch happened.
	 */
	DialogInterface.OnClickListener allClickCancelListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			actualTurnOnOrOffSecurity = false;
			dialog.dismiss();
		}
	};
	/**
	 * Back key or touch outside the dialog: handled like the cancel button.
	 */
	DialogInterface.OnCancelListener allCancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			actualTurnOnOrOffSecurity = false;
			dialog.dismiss();
		}
	};
	/**
	 * Positive button. A checked box stores confirm flag "0", so the next turn-on skips this
	 * dialog. An unchecked box stores "1". The reloaded model is saved before the switch, and its
	 * stored status decides the direction.
	 */
	DialogInterface.OnClickListener confirmTurningOnSecurity = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			actualTurnOnOrOffSecurity = true;
			DBMgr myDB = new DBMgr(mContext);
			try {
				finalLocatorModel = myDB.getLocatorModel(finalLocatorModel.get_id());
				if (myDialogConfirm.isChecked()) {
					finalLocatorModel.setConfirmFlag("0");
				} else {
					finalLocatorModel.setConfirmFlag("1");
				}
				myDB.updateLocator(finalLocatorModel);
				turnOnOffSecurity(finalLocatorModel);
			} catch (Exception e) {
				Log.e(TAG, "error in  confirmTurningOnSecurity " + e.toString());
			} finally {
				myDB.close();
			}
			dialog.dismiss();
		}
	};

	/**
	 * display confirm security dialog
	 */
	private void displayConfirmSecurityDialog(LocatorModel onlyLocatorModel) {
		// The view is built for this locator's id, and its checkbox is captured into the field
		// before show(), because the positive listener reads it.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		SecurityCheckView scv = new SecurityCheckView(mContext,
				onlyLocatorModel.get_id());
		myDialogConfirm = (CheckBox) scv
				.findViewById(R.id.security_check_list_details_confirmCheck);
		builder.setView(scv);
		builder.setTitle(mContext
				.getString(R.string.common_data_security_check_title));
		builder.setPositiveButton(R.string.button_values_complete,
				confirmTurningOnSecurity);
		builder.setNegativeButton(R.string.button_values_cancel,
				allClickCancelListener);
		builder.setTitle(mContext
				.getString(R.string.common_data_security_check_title));
		// Only the cancel listener runs for dismissal by back or outside touch; neither button
		// listener fires.
		builder.setOnCancelListener(allCancelListener);
		AlertDialog alertConfirm = builder.create();
		alertConfirm.show();
	}

	/**
	 * turn on off security before to where it refresh locator list and then
	 * display map refresh
	 * 
	 * @param onlyLocatorModel
	 */
	private void turnOnOffSecurity(LocatorModel onlyLocatorModel) {
		// Builds a type 5 command from the locator's own settings, then adds tracker phones. The
		// new transitional status is saved before the command is sent, so screens refreshed by the
		// broadcasts below read it.
		DBMgr myLocalDB = new DBMgr(mContext);
		try {
			SendCommandUtils scu = new SendCommandUtils(mContext);
			CommandModel oneCM = new CommandModel();
			oneCM.setPhoneNumber(onlyLocatorModel.getPhone());
			oneCM.setType(5);
			oneCM.setReceiverNumber(onlyLocatorModel.getPhone());
			oneCM.setLocatorId(onlyLocatorModel.get_id());
			oneCM.setPhoneNumber(onlyLocatorModel.getPhone());
			oneCM.setgSensor(onlyLocatorModel.getLocatorGSensor());
			oneCM.setTrackInterval(onlyLocatorModel.getInterval());
			oneCM.setAlarmDelayTime(onlyLocatorModel.getReactionTime());
			oneCM.setQuickLocation(onlyLocatorModel.getQuickLocation());
			oneCM.setShakeFlag(onlyLocatorModel.getShakeFlag());
			// getCommandDetails fills the same model with admin and tracker phones and privileges
			// and returns it.
			oneCM = this.getCommandDetails(oneCM);
			Log.d(TAG, " switching security_mode "
					+ onlyLocatorModel.getStatusInt());
			// Status 1 (on) sends security mode 0 and stores status 2. Status 0 (off) sends mode
			// 1, stores status 3, and opens a security log entry. Any other status sends nothing
			// and shows a toast.
			if (onlyLocatorModel.getStatusInt() == 1) {
				oneCM.setSecurityMode(0);
				onlyLocatorModel.setStatus(2);
				Log.d(TAG, " switching security_mode SecurityMode_SwitchingOnToOff "
						+ onlyLocatorModel.getStatusInt());
				myLocalDB.updateLocator(onlyLocatorModel);
				Log.d(TAG, " switching security_mode db update "
						+ onlyLocatorModel.getStatusInt());
				scu.sendOneCommand(oneCM);
			} else if (onlyLocatorModel.getStatusInt() == 0) {
				oneCM.setSecurityMode(1);
				Log.d(TAG, " switching security_mode SecurityMode_SwitchingOffToOn "
						+ onlyLocatorModel.getStatusInt());
				onlyLocatorModel.setStatus(3);
				Log.d(TAG, " switching security_mode db nlyLocatorModelUpdate "
						+ onlyLocatorModel.getStatusInt());
				myLocalDB.updateLocator(onlyLocatorModel);
				Log.d(TAG, " switching security_mode db update "
						+ onlyLocatorModel.getStatusInt());
				scu.sendOneCommand(oneCM);
				SecurityLogModel slM = new SecurityLogModel();
				slM.setLocatorId(onlyLocatorModel.get_id());
				slM.setReceiver_phone(onlyLocatorModel.getPhone());
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy/MM/dd HH:mm:ss");
				slM.setStarttime(sdf.format(Calendar.getInstance().getTime()));
				slM.setC_SecurityLogs_sms_time_millis(Calendar
						.getInstance().getTimeInMillis());
				// Each turn-on inserts a new log row with batch 1, a formatted start time and the
				// same moment in milliseconds.
				slM.setBatch(1);
				myLocalDB.insertSecurityLog(slM);
			} else {
				Toast.makeText(mContext,
						"Switching mode ,please wait",
						Toast.LENGTH_LONG).show();
			}
			// The refresh broadcasts run on every path, the toast case included. They carry the
			// locator id under a key taken from a string resource.
			Intent mmi = new Intent(MultipleMap.LOCATOR_REFRESH_EVENT);
			mmi.putExtra(mContext.getString(R.string.add_single_locator_id),
					onlyLocatorModel.get_id());
			mContext.sendBroadcast(mmi);
			Intent smmi = new Intent(SingleBigMap.LOCATOR_REFRESH_EVENT);
			smmi.putExtra(mContext.getString(R.string.add_single_locator_id),
					onlyLocatorModel.get_id());
			mContext.sendBroadcast(smmi);

			Intent ssmmi = new Intent(
					LocatorMultipleInfo.LOCATOR_REFRESH_EVENT);
			ssmmi.putExtra(mContext.getString(R.string.add_single_locator_id),
					onlyLocatorModel.get_id());
			mContext.sendBroadcast(ssmmi);
		} catch (Exception e) {
			Log.e(TAG, "alarmControlModeIV button clicked error "
					+ e.toString());
		} finally {
			myLocalDB.close();
		}
	}

	/**
	 * Loading data in commandSendModel
	 *
	 */
	public CommandModel getCommandDetails(CommandModel oneCM) {
		// Reads this locator's tracker rows whose status is '1' and copies their phones and
		// control types into oneCM. Fields with no matching row keep their earlier values. If the
		// query fails, the model comes back only partly filled.
		DBMgr myDB = new DBMgr(mContext);
		Cursor trackerCursor = null;
		Log.d(TAG, "getCommandDetails  start " + oneCM.getType());
		try {
			if ((trackerCursor = myDB.selectWhere("Tracker",
					"locator_id = '"
							+ oneCM.getLocatorId() + "' AND "
							+ "status ='1' ", "sequence")) != null) {
				if (trackerCursor != null && trackerCursor.getCount() > 0) {
					Log.d(TAG,"trackerCursor count " + trackerCursor.getCount());
					HashMap<String, TrackerModel> allMyTrackers  = new HashMap<String, TrackerModel>();
					TrackerModel oneTM;
					trackerCursor.moveToFirst();
					while (!trackerCursor.isAfterLast()) {
						oneTM = new TrackerModel(trackerCursor);
						Log.d(TAG,"trackerCursor getC_Tracker_name " + oneTM.getC_Tracker_name());
						Log.d(TAG,"trackerCursor get_id " + oneTM.get_id());
						Log.d(TAG,"trackerCursor get_id " + oneTM.getC_Tracker_admin());
						Log.d(TAG,"trackerCursor get_id " + oneTM.getC_Tracker_sequence());

						allMyTrackers.put(oneTM.get_id() + "", oneTM);
						// Admin codes "3" and "7" give the admin slot. When several rows match,
						// the last row read wins.
						if (oneTM.getC_Tracker_admin().equals("3")
								|| oneTM.getC_Tracker_admin().equals("7")) {
							// admin
							Log.d(TAG,"trackerCursor get_id " + oneTM.get_id());
							oneCM.setAdminPhone(oneTM.getC_Tracker_phone());
							oneCM.setAdminPrivilege(oneTM
									.getC_Tracker_control_type());
						} else if(oneTM.getC_Tracker_admin().equals("-1") 
								&& oneTM.getC_Tracker_status().equals(2)) {
							Log.d(TAG,"trackerCursor get_id " + oneTM.get_id());
							oneCM.setAdminPhone("-1");
							oneCM.setAdminPrivilege("-1");
						}  else {
							// notification
							switch (oneTM.getC_Tracker_sequence()) {
							case 2:
								oneCM.setTrackerPhone1(oneTM.getC_Tracker_phone());
								oneCM.setTrackerPrivilege1(oneTM.getC_Tracker_control_type());
								break;
							case 3:
								oneCM.setTrackerPhone2(oneTM.getC_Tracker_phone());
								oneCM.setTrackerPrivilege2(oneTM.getC_Tracker_control_type());
								break;
							case 4:
								oneCM.setTrackerPhone3(oneTM.getC_Tracker_phone());
								oneCM.setTrackerPrivilege3(oneTM.getC_Tracker_control_type());
								break;
							case 5:
								oneCM.setTrackerPhone4(oneTM.getC_Tracker_phone());
								oneCM.setTrackerPrivilege4(oneTM.getC_Tracker_control_type());
								break;
							}
						}
						trackerCursor.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getting all trackers error " + e.toString());
		} finally {
			// The cursor and database are closed even after an exception, and the model is still
			// returned.
			if (trackerCursor != null) {
				trackerCursor.close();
			}
			myDB.close();
		}
		return oneCM;
	}
	
	public void parseOneSMSModel(SMSLogsModel oneEM) {
		DBMgr myDb = new DBMgr(mContext);
		try {
			// The literal.equals(x) form gives false for a null latitude instead of throwing, so a
			// null reaches the later != null check. A latitude of exactly "0.000000" counts as
			// having no position.
			if (!"".equals(oneEM.getLat()) && !"".equals(oneEM.getLng())
					&& ! "na".equals(oneEM.getLat()) && ! "na".equals(oneEM.getLng())
					&& !"0.000000".equals(oneEM.getLat()) && oneEM.getLat() != null
					&& !"null".equalsIgnoreCase(oneEM.getLat())) {
				// A stored record with the same coordinates is reused first, so repeat positions
				// avoid a server lookup.
				SMSLogsModel dbSMSModel = myDb.getLocalAddressByLatLng(oneEM, mContext);
				if (dbSMSModel == null) {
					String oneAddress = MapUtils.getAddressFromServer(mContext,oneEM);
					Log.d(TAG, "Entering getAddressFromServer oneAddress " + oneAddress);
					if (oneAddress != null && !oneAddress.equals("")) {
						oneEM.setParsed(1);
						oneEM.setAddress(oneAddress);
						myDb.updateSMSLogModel(oneEM);
					}
					// If the server gives null or an empty address, MapUtils.getAddress is the
					// fallback. A record is marked parsed and saved only when some address was
					// found.
					if (oneAddress == null || "".equals(oneAddress)) {
						String myAddress = MapUtils.getAddress(mContext, oneEM);
						if (!"".equals(myAddress)) {
							oneEM.setParsed(1);
							oneEM.setAddress(myAddress);
							myDb.updateSMSLogModel(oneEM);
						}
					}
				} else {
					oneEM.setAddress(dbSMSModel.getAddress());
					oneEM.setAccuracy(dbSMSModel.getAccuracy());
					Log.d(TAG, "Entering latlng part dbSMSModel != null dbSMSModel.getAddress() "
									+ dbSMSModel.getAddress());
					Log.d(TAG, "Entering latlng part dbSMSModel != null oneEM "+ oneEM.getAddress());
					// The cached address and accuracy are copied onto this record, and the record
					// is saved only if that address is not empty.
					if (!"".equals(oneEM.getAddress())) {
						oneEM.setParsed(1);
						myDb.updateSMSLogModel(oneEM);
					}
				}
			} else {
				// Without usable coordinates, MapUtils.JSONLocationInfoNew builds the model that
				// is saved, and the passed record is not updated directly.
				SMSLogsModel model = MapUtils.JSONLocationInfoNew(mContext, oneEM);
				if (!"".equals(model.getAddress())) {
					model.setParsed(1);
					myDb.updateSMSLogModel(model);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "parseOneSMSModel error " + e.toString());
		} finally {
			myDb.close();
		}
	}

	/**
	 * Control codes come in pairs. For device type "A", the digits 0 to 7 pair as (0,1), (2,3),
	 * (4,5) and (6,7). Other devices use (8,9), (A,B), (C,D) and (E,F). Notification mode returns
	 * the odd member and admin mode the even one. Example: "4" gives "5" for notification and "4"
	 * for admin. Unmatched codes return "1".
	 */
	public String processCurrentControlType(String deviceType,
			String currentControl, boolean alarmNotification) {
		String tmpType = "1";
		if (alarmNotification) {
			// notification
			if (deviceType.equals("A")) {
				// Integer.parseInt throws NumberFormatException for a non-numeric code given with
				// device type "A".
				int myCurrentType = Integer.parseInt(currentControl);
				switch (myCurrentType) {
				case 0:
				case 1:
					tmpType = "1";
					break;
				case 2:
				case 3:
					tmpType = "3";
					break;
				case 4:
				case 5:
					tmpType = "5";
					break;
				case 6:
				case 7:
					tmpType = "7";
					break;
				}
			} else {
				if (currentControl.equals("F") || currentControl.equals("E")) {
					tmpType = "F";
				} else if (currentControl.equals("D")
						|| currentControl.equals("C")) {
					tmpType = "D";
				} else if (currentControl.equals("B")
						|| currentControl.equals("A")) {
					tmpType = "B";
				} else if (currentControl.equals("9")
						|| currentControl.equals("8")) {
					tmpType = "9";
				}
			}
		} else {
			// admin
			if (deviceType.equals("A")) {
				int myCurrentType = Integer.parseInt(currentControl);
				switch (myCurrentType) {
				case 0:
				case 1:
					tmpType = "0";
					break;
				case 2:
				case 3:
					tmpType = "2";
					break;
				case 4:
				case 5:
					tmpType = "4";
					break;
				case 6:
				case 7:
					tmpType = "6";
					break;
				}
			} else {
				if (currentControl.equals("F") || currentControl.equals("E")) {
					tmpType = "E";
				} else if (currentControl.equals("D")
						|| currentControl.equals("C")) {
					tmpType = "C";
				} else if (currentControl.equals("B")
						|| currentControl.equals("A")) {
					tmpType = "A";
				} else if (currentControl.equals("9")
						|| currentControl.equals("8")) {
					tmpType = "8";
				}
			}
		}
		return tmpType;
	}

	/**
	 * Returns "I" for the codes 8, 9 and A to F, and "A" for anything else, including 0 to 7.
	 */
	private String getMyControlType(String oneControl) {
		String deviceType = "A";
		if (oneControl.equals("F") || oneControl.equals("D")
				|| oneControl.equals("B") || oneControl.equals("9")
				|| oneControl.equals("E") || oneControl.equals("C")
				|| oneControl.equals("A") || oneControl.equals("8")) {
			deviceType = "I";
		}
		return deviceType;
	}
	
	/**
	 * Returns the code's lowest bit when it is read as a hex digit: odd codes (1, 3, 5, 7, 9, B,
	 * D, F) give "1" and even ones give "0". So notification codes from processCurrentControlType
	 * always give "1" and admin codes give "0".
	 */
	public String getAlarmState(String currentControl) {
		String tmpType = "1";
		if (getMyControlType(currentControl).equals("A")) {
			// Codes that are neither listed letters nor digits come here, so parseInt throws for
			// them. A numeric code above 7 matches no case and keeps the default "1".
			int myCurrentType = Integer.parseInt(currentControl);
			switch (myCurrentType) {
			case 0:
			case 2:
			case 4:
			case 6:
				tmpType = "0";
				break;
			case 1:
			case 3:
			case 5:
			case 7:
				tmpType = "1";
				break;
			}
		} else {
			if (currentControl.equals("F") || currentControl.equals("D") ||  
					currentControl.equals("B") || currentControl.equals("9")) {
				// alarm
				tmpType = "1";
			} else {
				tmpType = "0";
			}
		}
		return tmpType;
	}
}
