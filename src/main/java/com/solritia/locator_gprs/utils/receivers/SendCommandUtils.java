/*
 * Builds the text of a locator command from a CommandModel and sends it as one SMS, attaching the
 * data that later broadcast handling needs. The constructor loads the leading code and field
 * separator from default shared preferences. sendOneCommand picks a message layout by command type
 * and works out a TimeoutType, locator id and locator name for the sent-status intent. It then
 * stores a MessageLogModel in SMSStatusReceiver's static field and hands the text to SmsManager
 * with sent and delivered PendingIntents. Each call opens its own DBMgr and closes it before
 * returning.
 */
package com.solritia.locator_gprs.utils.receivers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.util.Log;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.utils.models.CommandModel;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.models.MessageLogModel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class SendCommandUtils {

	private Context mContext;
	/**
	 * Leading code put at the start of every prefixed command; the constructor replaces this
	 * initial value with the stored preference or its resource default.
	 */
	private String PRE_SOLRITIA = "*#LRL";
	/**
	 * Separator placed between fields; also replaced in the constructor.
	 */
	private String dataSplitter = ",";
	private String TAG = "SendCommanUtils";
	private SharedPreferences sharePref;

	public SendCommandUtils(Context context) {
		super();
		mContext = context;

		sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);
		// A stored preference takes priority over the resource default here, so a saved leading
		// code or separator is what this instance uses.
		PRE_SOLRITIA = sharePref.getString(
				mContext.getString(R.string.solritia_leading_code),
				mContext.getString(R.string.solritia_leading_code_data));
		dataSplitter = sharePref.getString(
				mContext.getString(R.string.solritia_data_splitter),
				mContext.getString(R.string.solritia_data_splitter_data));
		// Both keys are then overwritten with the resource defaults using a synchronous commit;
		// the fields keep the values read above, and a later instance reads the defaults.
		sharePref
				.edit()
				.putString(
						mContext.getString(R.string.solritia_leading_code),
						mContext.getString(R.string.solritia_leading_code_data))
				.commit();
		sharePref
				.edit()
				.putString(
						mContext.getString(R.string.solritia_data_splitter),
						mContext.getString(R.string.solritia_data_splitter_data))
				.commit();
	}

	/**
	 * Returns false only when an exception is thrown while building or sending; otherwise it
	 * returns true, whether or not the type matched a case and a message went out.
	 */
	public boolean sendOneCommand(CommandModel oneCM) {
		// Clears the shared SMS_PROCESSING_STATUS flag before any work;
		// TmpSMSBactchTimeOutReceiver clears the same flag.
		sharePref.edit().putBoolean("SMS_PROCESSING_STATUS", false).commit();

		boolean msgSend = false;

		// Set false only by the default branch, which makes the send block below be skipped.
		boolean messageCreated = true;
		StringBuffer myMessage = new StringBuffer();
		DBMgr myDBMgr = new DBMgr(mContext);
		Bundle msgBund = new Bundle();
		// TimeoutType means what resend dialog shows when message send times out
		// 0: NoResend // 1: ADD sms // 2 : refresh_sms // 3: remove_sms
		msgBund.putInt("TimeoutType", 0);
		try {
			// Set true for types 0 and 5, which carry the full configuration plus a timestamp; it
			// decides TimeoutType 2 below.
			boolean commandTypeRefreshTimeOut = false;
			try {
				boolean removeLocator = false;
				SmsManager sms = SmsManager.getDefault();
				Log.d(TAG, "SendCommandUtils sendOneCommand start "
						+ oneCM.getReceiverNumber());
				Log.d(TAG, "SendCommandUtils sendOneCommand start "
						+ oneCM.getType());
				// Prefixed layouts start with the leading code, the separator and the type
				// followed by 'A'. With leading code *#LRL and separator ',', type 8 becomes
				// '*#LRL,8A,' followed by the phone to remove.
				switch (oneCM.getType()) {
				case 0:
					Calendar myCal = Calendar.getInstance();
					// Twelve-digit timestamp formatted in UTC, so it does not depend on the
					// phone's own zone; it is the last field.
					SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss");
					f.setTimeZone(TimeZone.getTimeZone("UTC"));
					String myTime = f.format(myCal.getTime());
					Log.d(TAG, "SendCommandUtils sendOneCommand UTC myTime "
							+ myTime);
					commandTypeRefreshTimeOut = true;
					// Fields are positional and follow the getter order below, ending with the
					// receiver number and the time; reordering changes what the receiving device
					// reads in each slot.
					myMessage
							.append(PRE_SOLRITIA)
							.append(dataSplitter)
							.append(oneCM.getType())
							.append("A")
							.append(dataSplitter)
							.append(oneCM.getAlarmDelayTime())
							.append(dataSplitter)
							.append(oneCM.getShakeFlag())
							.append(dataSplitter)
							.append(oneCM.getgSensor())
							.append(dataSplitter)
							.append(oneCM.getQuickLocation())
							.append(dataSplitter)
							.append(oneCM.getTrackInterval())
							.append(dataSplitter)
							.append(oneCM.getAdminPhone())
							.append(dataSplitter)
							.append(oneCM.getAdminPrivilege())
							.append(dataSplitter)
							.append(oneCM.getTrackerPhone1())
							.append(dataSplitter)
							.append(oneCM.getTrackerPrivilege1())
							.append(dataSplitter)
							.append(oneCM.getTrackerPhone2())
							.append(dataSplitter)
							.append(oneCM.getTrackerPrivilege2())
							.append(dataSplitter)
							.append(oneCM.getTrackerPhone3())
							.append(dataSplitter)
							.append(oneCM.getTrackerPrivilege3())
							.append(dataSplitter)
							.append(oneCM.getTrackerPhone4())
							.append(dataSplitter)
							.append(oneCM.getTrackerPrivilege4())
							.append(dataSplitter)
							.append(oneCM.getReceiverNumber())
							.append(dataSplitter).append(myTime);
					break;
				case 1:
					// Settings-only layout with reset-security and security-mode fields and no
					// phone list or timestamp.
					myMessage.append(PRE_SOLRITIA).append(dataSplitter)
							.append(oneCM.getType()).append("A")
							.append(dataSplitter)
							.append(oneCM.getResetSecurity()).append(dataSplitter)
							.append(oneCM.getAlarmDelayTime()).append(dataSplitter)
							.append(oneCM.getShakeFlag()).append(dataSplitter)
							.append(oneCM.getSecurityMode()).append(dataSplitter)
							.append(oneCM.getgSensor()).append(dataSplitter)
							.append(oneCM.getQuickLocation()).append(dataSplitter)
							.append(oneCM.getTrackInterval());
					break;
				case 3:
					// Type 3 is not prefixed: the text is the invitation resource with the locator
					// phone substituted into its format placeholder.
					myMessage.append(String.format(
							mContext.getString(R.string.common_invitation_content),
							oneCM.getLocatorPhone()));
					break;
				case 4:
					myMessage.append(PRE_SOLRITIA).append(dataSplitter)
							.append(oneCM.getType()).append("A")
							.append(dataSplitter);
					// Permission, one phone and its privilege; each is followed by the separator
					// except the last.
					myMessage.append(new StringBuilder(String.valueOf(oneCM
							.getPermission())).append(dataSplitter).toString());
					myMessage.append(new StringBuilder(String.valueOf(oneCM
							.getOnePhone())).append(dataSplitter).toString());
					myMessage.append(oneCM.getOnePrivilege());
					break;
				case 5:
					commandTypeRefreshTimeOut = true;
					Calendar myCal1 = Calendar.getInstance();
					SimpleDateFormat f1 = new SimpleDateFormat("yyMMddHHmmss");
					f1.setTimeZone(TimeZone.getTimeZone("UTC"));
					String myTime1 = f1.format(myCal1.getTime());
					// Same fields as type 0, with the security mode inserted before the alarm
					// delay.
					myMessage.append(PRE_SOLRITIA).append(dataSplitter)
							.append(oneCM.getType()).append("A")
							.append(dataSplitter)
							.append(oneCM.getSecurityMode()).append(dataSplitter)
							.append(oneCM.getAlarmDelayTime()).append(dataSplitter)
							.append(oneCM.getShakeFlag()).append(dataSplitter)
							.append(oneCM.getgSensor()).append(dataSplitter)
							.append(oneCM.getQuickLocation()).append(dataSplitter)
							.append(oneCM.getTrackInterval()).append(dataSplitter)
							.append(oneCM.getAdminPhone()).append(dataSplitter)
							.append(oneCM.getAdminPrivilege()).append(dataSplitter)
							.append(oneCM.getTrackerPhone1()).append(dataSplitter)
							.append(oneCM.getTrackerPrivilege1())
							.append(dataSplitter)
							.append(oneCM.getTrackerPhone2()).append(dataSplitter)
							.append(oneCM.getTrackerPrivilege2())
							.append(dataSplitter)
							.append(oneCM.getTrackerPhone3()).append(dataSplitter)
							.append(oneCM.getTrackerPrivilege3())
							.append(dataSplitter)
							.append(oneCM.getTrackerPhone4()).append(dataSplitter)
							.append(oneCM.getTrackerPrivilege4())
							.append(dataSplitter)
							.append(oneCM.getReceiverNumber()).append(dataSplitter)
							.append(myTime1);
					break;
				case 7:
					// Agent phone and privilege come before the admin and tracker pairs; ends with
					// the receiver number and has no timestamp.
					myMessage.append(PRE_SOLRITIA).append(dataSplitter)
							.append(oneCM.getType()).append("A")
							.append(dataSplitter).append(oneCM.getAgentPhone())
							.append(dataSplitter).append(oneCM.getAgentPrivilege())
							.append(dataSplitter)
							.append(oneCM.getAdminPhone()).append(dataSplitter)
							.append(oneCM.getAdminPrivilege()).append(dataSplitter)
							.append(oneCM.getTrackerPhone1()).append(dataSplitter)
							.append(oneCM.getTrackerPrivilege1())
							.append(dataSplitter)
							.append(oneCM.getTrackerPhone2()).append(dataSplitter)
							.append(oneCM.getTrackerPrivilege2())
							.append(dataSplitter)
							.append(oneCM.getTrackerPhone3()).append(dataSplitter)
							.append(oneCM.getTrackerPrivilege3())
							.append(dataSplitter)
							.append(oneCM.getTrackerPhone4()).append(dataSplitter)
							.append(oneCM.getTrackerPrivilege4())
							.append(dataSplitter)
							.append(oneCM.getReceiverNumber());
					break;
				case 8:
					myMessage.append(PRE_SOLRITIA).append(dataSplitter)
							.append(oneCM.getType()).append("A")
							.append(dataSplitter)
							.append(oneCM.getRemovePhone());
					break;

				case 9:
					// 如果locator為reset, 則設定刪除locator為true
					removeLocator = true;
					// Type 9 sends only the prefix and '9A'; the flag above makes the reset branch
					// below run.
					myMessage.append(PRE_SOLRITIA).append(dataSplitter)
							.append(oneCM.getType()).append("A");

					break;

				default:
					messageCreated = false;
					break;

				}
				// TimeoutType selection: an adding command with a non-empty locator id gets type
				// 1. Otherwise, types 0 or 5 with an id get type 2. A type 9 command with an id
				// then overrides either with type 3. A non-numeric id makes parseLong throw, which
				// ends in a false return.
				if (oneCM.getAddingLocator()) {
					if (oneCM.getLocatorId() != null
							&& !"".equals(oneCM.getLocatorId())) {
						// 當command為加ADD或Refresh 且並帶有locatorId時, 將locatorID帶入bundle中
						msgBund.putLong("oneLocatorId",
								Long.parseLong(oneCM.getLocatorId()));
						msgBund.putInt("TimeoutType", 1);
					}
				}else if (commandTypeRefreshTimeOut
						&& oneCM.getLocatorId() != null
						&& !"".equals(oneCM.getLocatorId())) {
					// bundle裡面帶入refresh_sms type 2
					msgBund.putInt("TimeoutType", 2);
					
					// 當command為加ADD或Refresh 且並帶有locatorId時, 將locatorID帶入bundle中
					msgBund.putLong("oneLocatorId",
							Long.parseLong(oneCM.getLocatorId()));
				}
				Log.d(TAG, "SendCommandUtils removeLocator " + removeLocator);
				if (removeLocator) {
					Log.d(TAG, "SendCommandUtils oneCM.getLocatorId() "
							+ oneCM.getLocatorId());
					Log.d(TAG, "SendCommandUtils oneCM.getLocatorId() "
							+ oneCM.getLocatorId());
					// The locator's name is looked up from the database so the reset dialog can
					// show it.
					if (oneCM.getLocatorId() != null
							&& !"".equals(oneCM.getLocatorId())) {
						LocatorModel oneLM = myDBMgr.getLocatorModel(Long
								.parseLong(oneCM.getLocatorId()));
						Log.d(TAG, "SendCommandUtils oneLM() " + oneLM);
						Log.d(TAG, "SendCommandUtils oneLM() " + oneLM.getName());
						msgBund.putInt("TimeoutType", 3);
						msgBund.putLong("oneLocatorId",
								Long.parseLong(oneCM.getLocatorId()));
						msgBund.putBoolean("callResetDialog", removeLocator);
						msgBund.putString("callResetDialogLocatorName",
								oneLM.getName());

						Log.d(TAG, "SendCommandUtils oneLM() " + oneLM.getName());
					}
				}

				// Only the sent intent carries the bundle; the delivered intent has just its
				// action.
				if (messageCreated) {
					Intent sentIntent = new Intent("SOLRITIA_SMS_SENT");
					Intent deliveredIntent = new Intent(
							"SOLRITIA_SMS_DELIVERED");
					Log.d(TAG, "SendCommandUtils sendOneCommand to "
							+ oneCM.getReceiverNumber());
					Log.d(TAG, "SendCommandUtils commandTypeRefreshTimeOut"
							+ commandTypeRefreshTimeOut);

					Log.d(TAG, "SendCommandUtils sendOneCommand start "
							+ myMessage.toString());
					Log.d(TAG, "SendCommandUtils sendOneCommand start "
							+ myMessage.toString().length());

					msgBund.putString("ReceiverNumber", oneCM.getReceiverNumber());
					msgBund.putString("SendMessage", myMessage.toString());
					sentIntent.putExtras(msgBund);
					// Static handoff to SMSStatusReceiver; a second send before that receiver
					// reads it overwrites the model.
					SMSStatusReceiver.staticMessageLog = new MessageLogModel(oneCM);

					// Request codes are drawn from 0 to 99. A send that draws a code already held
					// by a live PendingIntent for the same action gets that one back, with its
					// extras replaced by this send's.
					PendingIntent sent = PendingIntent.getBroadcast(mContext,
							(int) (Math.random() * 100), sentIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					// Flag 0 with its own random request code; this intent has no extras to
					// update.
					PendingIntent delivered = PendingIntent.getBroadcast(mContext,
							(int) (Math.random() * 100), deliveredIntent, 0);

					// Sent as one text part; a null service-center argument makes SmsManager use
					// the default.
					sms.sendTextMessage(oneCM.getReceiverNumber(), null,
							myMessage.toString(), sent, delivered);

					Log.d(TAG, "SendCommandUtils sendOneCommand sent "
							+ myMessage.toString());

					Log.d(TAG, "SendCommandUtils sendOneCommand db inserted ");

				}

			} catch (Exception e) {
				// Any failure, including the id parsing above, is logged and reported as false;
				// the finally block still closes the database.
				Log.e(TAG, "error sendOneCommand " + e.toString());
				return msgSend;
			}
			msgSend = true;
		} finally {
			// Runs on both returns, so each call's DBMgr is released.
			myDBMgr.close();
		}
		return msgSend;
	}
}
