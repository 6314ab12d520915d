package com.solritia.locator_gprs.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.main.LocatorAdminPage;
import com.solritia.locator_gprs.main.LocatorMain;
import com.solritia.locator_gprs.utils.models.LocalPersonModel;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.models.SMSLogsModel;
import com.solritia.locator_gprs.utils.models.SMSReceiverModel;
import com.solritia.locator_gprs.utils.models.SMSTypes;
import com.solritia.locator_gprs.utils.models.TrackerModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Handles one device reply fetched from the server, and owns the status-bar notifications.
 * A reply is P S code S fields, P and S as SendCommandUtils reads them ("*#LRL" and ","). A report
 * ends with battery S gsensor S interval S position, where position is G S lat S lng (GPS fix) or
 * C S mcc S mnc S lac S cellid, followed by up to 3 neighbour cells as S lac S cellid.
 *   location (Q, 88, 2 or 10):   *#LRL,Q,85,1,0,G,25.033000,121.565400
 *   location by cells:           *#LRL,Q,85,1,0,C,466,92,10310,24561,10310,24562
 *   low battery (12):            *#LRL,12,15,1,0,G,25.033000,121.565400
 *   security state (0, 1 on/0 off): *#LRL,0,1,85,1,0,G,25.033000,121.565400
 *   alarm (11):                  *#LRL,11,80,1,0,G,25.033100,121.565500
 *   power on (14) / off (15):    *#LRL,15,90,1,0,C,466,92,10310,24561
 *   tracking request (4, A or I phone): *#LRL,4,+886912345678,A
 *   tracker removed (8):         *#LRL,8,+886912345678
 * The sender must be a stored locator's phone; anything else is logged and dropped.
 */
public class LocatorMessageProcessing {
	private static String TAG = "LocatorMessageProcessing";
	private static boolean debug = true;

	/**
	 * Values of alertNotification's msg: the alertType they report where one exists (1 paired,
	 * 2 location, 3 security on, 4 security off, 5 alarm, 13 alarm reset, 14/15 power on/off).
	 */
	public static final int NOTIFICATION_SECURITY_ON = 3;
	public static final int NOTIFICATION_TRACKER_REQUEST = 16;
	public static final int NOTIFICATION_TRACKER_REMOVED = 17;

	public void properSMSContent(Context mContext, SMSReceiverModel srm) {
		DBMgr myDb = new DBMgr(mContext);
		try {
			SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);
			String prefix = sharePref.getString(mContext.getString(R.string.solritia_leading_code),
					mContext.getString(R.string.solritia_leading_code_data));
			String splitter = sharePref.getString(mContext.getString(R.string.solritia_data_splitter),
					mContext.getString(R.string.solritia_data_splitter_data));
			String[] d = srm.getMessage().trim().split(Pattern.quote(splitter));
			for (int i = 0; i < d.length; i++) {
				d[i] = d[i].trim();
			}
			LocatorModel oneLM = myDb.getLocatorModelByLocatorPhoneNumber(srm.getFromAddress());
			if (oneLM == null || d.length < 3 || !prefix.equals(d[0])) {
				Log.i(TAG, "dropped from " + srm.getFromAddress() + ": " + srm.getMessage());
				return;
			}
			String code = d[1];
			if (debug) Log.d(TAG, "properSMSContent " + oneLM.getName() + " code " + code);

			if ("4".equals(code) || "8".equals(code)) {
				trackerChange(mContext, myDb, oneLM, d);
				return;
			}

			SMSLogsModel oneEM = new SMSLogsModel();
			oneEM.setReport_type(String.valueOf(DBMgr.SMS_NORMAL_LOG));
			int alertType;
			int next = 2;
			if (String.valueOf(SMSTypes.SMSType0).equals(code)) {
				if (!SMSTypes.SecurityMode_On_Str.equals(d[2]) && !SMSTypes.SecurityMode_Off_Str.equals(d[2])) {
					throw new IllegalArgumentException("security state " + d[2]);
				}
				alertType = SMSTypes.SecurityMode_On_Str.equals(d[2]) ? 3 : 4;
				next = 3;
			} else if (String.valueOf(SMSTypes.SMSTypeAlarm).equals(code)) {
				alertType = 5;
				oneEM.setReport_type(String.valueOf(DBMgr.SMS_ALARM_LOG));
			} else if ("14".equals(code) || "15".equals(code)) {
				alertType = Integer.parseInt(code);
			} else if (SMSTypes.SMSTypeQStr.equals(code) || SMSTypes.SMSTypeQStrInt.equals(code)
					|| String.valueOf(SMSTypes.SMSType2).equals(code) || String.valueOf(SMSTypes.SMSType10).equals(code)
					|| String.valueOf(SMSTypes.LOW_BATTERY).equals(code)) {
				alertType = 2;
			} else {
				throw new IllegalArgumentException("unknown code " + code);
			}
			readReport(d, next, oneEM);

			oneEM.setLocator_id(String.valueOf(oneLM.get_id()));
			oneEM.setSender_phone(srm.getFromAddress());
			oneEM.setOrginalSMSContent(srm.getMessage());
			oneEM.setMessageId(srm.getSmsMessageId());
			oneEM.setSmsTimeMillis(srm.getSmsTimestamp());
			oneEM.setSmsTime(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(srm.getSmsTimestamp())));

			// Our own granted tracker row, found as LocationRelatedTask finds it: an alarm seen by a
			// normal tracker (control type 0 or 1) is report type 2.
			LocalPersonModel lpm = myDb.getLocalPerson();
			TrackerModel myTM = lpm == null ? null : myDb.getLocatorTrackerModelByPhone(oneLM.get_id(), lpm.getC_LocalPerson_phone());
			if (alertType == 5 && myTM != null
					&& ("0".equals(myTM.getC_Tracker_control_type()) || "1".equals(myTM.getC_Tracker_control_type()))) {
				oneEM.setReport_type("2");
			}

			long smsLogId = myDb.insertSMSLogs(oneEM);
			if (smsLogId <= 0) {
				Log.e(TAG, "properSMSContent SMSLogs insert failed " + srm.getMessage());
				return;
			}
			oneEM.setSid(smsLogId);

			if (alertType == 2 && oneLM.getAuth_statusInt() == 0) {
				// The device confirms pairing: LocatorAdd's placeholder row becomes this phone's
				// granted owner row.
				TrackerModel placeholder = myDb.getTrackerModelByLocatorId(oneLM.get_id());
				if (placeholder != null && SMSTypes.Tracker_Waiting.equals(placeholder.getC_Tracker_status())) {
					placeholder.setC_Tracker_admin("7");
					placeholder.setC_Tracker_control_type(SMSTypes.ALARM_ON_MANAGER);
					placeholder.setC_Tracker_alarm_notify("1");
					placeholder.setC_Tracker_status(SMSTypes.Tracker_Allowed);
					myDb.updateTrackerDetails(placeholder);
				}
			} else if (alertType == 3) {
				oneLM.setStatus(SMSTypes.SecurityMode_On);
				myDb.updateLocator(oneLM);
			} else if (alertType == 4) {
				oneLM.setStatus(SMSTypes.SecurityMode_Off);
				oneLM.setAlarm_status(SMSTypes.ALARM_OFF_STATUS);
				myDb.updateLocator(oneLM);
				myDb.updateSecurityEndTime(oneLM.get_id());
			} else if (alertType == 15) {
				myDb.updateAnySecurityOnPowerOff(mContext, oneLM.get_id());
			}
			if (String.valueOf(SMSTypes.LOW_BATTERY).equals(code)) {
				alertNotification(SMSTypes.LOW_BATTERY, SMSTypes.LOW_BATTERY, mContext, oneLM);
			}

			MapUtils.getAddress(mContext, oneEM, oneLM, smsLogId, alertType);
		} catch (Exception e) {
			Log.e(TAG, "properSMSContent dropped " + srm.getMessage() + " " + e.toString());
		} finally {
			myDb.close();
		}
	}

	/**
	 * Reads battery, gsensor, interval and the position from d[i] on; throws on a malformed report.
	 */
	private static void readReport(String[] d, int i, SMSLogsModel oneEM) {
		oneEM.setBattery(String.valueOf(Integer.parseInt(d[i])));
		oneEM.setgSensor(d[i + 1]);
		oneEM.setTrackInterval(d[i + 2]);
		oneEM.setLocation_type(d[i + 3]);
		if ("G".equals(d[i + 3]) && d.length == i + 6) {
			Double.parseDouble(d[i + 4]);
			Double.parseDouble(d[i + 5]);
			oneEM.setLat(d[i + 4]);
			oneEM.setLng(d[i + 5]);
			oneEM.setObtained(DBMgr.SMS_OBTAINED_GPS);
		} else if ("C".equals(d[i + 3]) && d.length >= i + 8 && d.length <= i + 14 && (d.length - i) % 2 == 0) {
			for (int n = i + 4; n < d.length; n++) {
				Integer.parseInt(d[n]);
			}
			oneEM.setMcc(d[i + 4]);
			oneEM.setMnc(d[i + 5]);
			oneEM.setLac(d[i + 6]);
			oneEM.setCellid(d[i + 7]);
			oneEM.setObtained(DBMgr.SMS_NOT_OBTAINED_GPS);
			// neighbour cells share the serving cell's network
			if (d.length > i + 8) {
				oneEM.setMcc1(d[i + 4]);
				oneEM.setMnc1(d[i + 5]);
				oneEM.setLac1(d[i + 8]);
				oneEM.setCellid1(d[i + 9]);
			}
			if (d.length > i + 10) {
				oneEM.setMcc2(d[i + 4]);
				oneEM.setMnc2(d[i + 5]);
				oneEM.setLac2(d[i + 10]);
				oneEM.setCellid2(d[i + 11]);
			}
			if (d.length > i + 12) {
				oneEM.setMcc3(d[i + 4]);
				oneEM.setMnc3(d[i + 5]);
				oneEM.setLac3(d[i + 12]);
				oneEM.setCellid3(d[i + 13]);
			}
		} else {
			throw new IllegalArgumentException("position");
		}
	}

	/**
	 * Code 4: a phone asks to track the locator; it waits (status 2) for the user's Allow/Deny.
	 * Code 8: the device removed a tracker (status 3).
	 */
	private static void trackerChange(Context mContext, DBMgr myDb, LocatorModel oneLM, String[] d) {
		String phone = d[2];
		TrackerModel oneTM = myDb.getLocatorModelByPhoneNumber(phone, oneLM.get_id());
		if ("4".equals(d[1])) {
			if (d.length != 4 || (!SMSTypes.ANDROID_TYPE.equals(d[3]) && !SMSTypes.IPHONE_TYPE.equals(d[3]))) {
				throw new IllegalArgumentException("tracking request");
			}
			if (oneTM == null) {
				TrackerModel tm = new TrackerModel();
				tm.setC_Tracker_locator_id(oneLM.get_id());
				tm.setC_Tracker_locator_phone(oneLM.getPhone());
				tm.setC_Tracker_name(phone);
				tm.setC_Tracker_phone(phone);
				tm.setC_Tracker_admin("0");
				tm.setC_Tracker_control_type(SMSTypes.ANDROID_TYPE.equals(d[3]) ? "0" : "8");
				tm.setC_Tracker_alarm_notify("0");
				tm.setC_Tracker_device_type(d[3]);
				tm.setC_Tracker_status(SMSTypes.Tracker_Waiting);
				tm.setC_Tracker_sequence(myDb.getTrackerCnt(oneLM.get_id()));
				tm.setC_Tracker_deleted(0);
				myDb.insertTracker(tm);
			} else {
				myDb.updateTrackerStatusOnly(oneTM.get_id(), SMSTypes.Tracker_Waiting);
			}
			showNotification(4, NOTIFICATION_TRACKER_REQUEST, mContext, oneLM, phone);
		} else {
			if (d.length != 3 || oneTM == null) {
				throw new IllegalArgumentException("tracker removal");
			}
			myDb.deleteUpdateAllTrackerData(oneLM.get_id(), oneTM.getC_Tracker_phone());
			showNotification(8, NOTIFICATION_TRACKER_REMOVED, mContext, oneLM, phone);
		}
		mContext.sendBroadcast(new Intent(LocatorAdminPage.TRACKER_REFRESHED_CHANGE));
	}

	/**
	 * Posts one notification per category and locator; a newer one of the same pair replaces it.
	 */
	public static void alertNotification(int category, int msg, Context mContext, LocatorModel oneLM) {
		showNotification(category, msg, mContext, oneLM, "");
	}

	/**
	 * The texts are format strings: %1$s the locator's name, %2$s the tracker's phone.
	 */
	private static void showNotification(int category, int msg, Context mContext, LocatorModel oneLM, String phone) {
		try {
			int title;
			int text;
			switch (msg) {
			case 1:
				title = R.string.add_single_locator_added_title;
				text = R.string.add_single_locator_added;
				break;
			case 2:
				title = R.string.add_single_locator_location_refreshed_title;
				text = R.string.add_single_locator_location_refreshed;
				break;
			case NOTIFICATION_SECURITY_ON:
			case 13:
				title = R.string.status_security_on;
				text = R.string.status_security_on_content;
				break;
			case 4:
				title = R.string.status_security_off;
				text = R.string.status_security_off_content;
				break;
			case 5:
				title = R.string.add_single_locator_location_alarm_report_title;
				text = R.string.add_single_locator_location_alarm_report;
				break;
			case SMSTypes.LOW_BATTERY:
				title = R.string.common_data_low_battery_title;
				text = R.string.common_data_low_battery_text;
				break;
			case 14:
				title = R.string.common_data_locator_power_on_title;
				text = R.string.common_data_locator_power_on;
				break;
			case 15:
				title = R.string.common_data_locator_power_off_title;
				text = R.string.common_data_locator_power_off;
				break;
			case NOTIFICATION_TRACKER_REQUEST:
				title = R.string.common_data_tracker_request_status_title;
				text = R.string.common_data_tracker_request_status_text;
				break;
			case NOTIFICATION_TRACKER_REMOVED:
				title = R.string.common_data_tracker_removed_status_title;
				text = R.string.common_data_tracker_removed_status_text;
				break;
			default:
				Log.i(TAG, "alertNotification no text for " + category + "/" + msg);
				return;
			}
			SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);
			String ringTone = sharePref.getString(mContext.getString(R.string.pref_settings_notice_ringtone), "");
			Uri sound = ringTone.trim().length() == 0 ? Settings.System.DEFAULT_NOTIFICATION_URI : Uri.parse(ringTone);

			Intent mainIntent = new Intent(mContext, LocatorMain.class);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String content = mContext.getString(text, oneLM.getName(), phone);
			Notification.Builder nb = new Notification.Builder(mContext)
					.setSmallIcon(R.drawable.ic_launcher)
					.setTicker(content)
					.setContentTitle(mContext.getString(title))
					.setContentText(content)
					.setSound(sound)
					.setAutoCancel(true)
					.setContentIntent(PendingIntent.getActivity(mContext, 0, mainIntent, 0));
			if (sharePref.getBoolean(mContext.getString(R.string.pref_locator_notification_shake_status), false)) {
				nb.setDefaults(Notification.DEFAULT_VIBRATE);
			}
			// An alarm reset (13) replaces the alarm's notification (11).
			int id = (category == 13 ? 11 : category) * 1000 + (int) (oneLM.get_id() % 1000);
			NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(id, nb.getNotification());
			if (debug) Log.d(TAG, "alertNotification " + category + "/" + msg + " " + content);
		} catch (Exception e) {
			Log.e(TAG, "alertNotification error " + e.toString());
		}
	}

	/**
	 * Clears every notification this app posted.
	 */
	public static void startResetting(Context mContext) {
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}
}
