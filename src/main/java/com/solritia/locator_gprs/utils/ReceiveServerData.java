/*
 * Fetches the messages the server still holds for this device, processes each one, and
 * acknowledges it, all as chained HTTP requests. `getAllNotAckMessage` loads the context,
 * preferences and uid into static fields, then requests the ids of unacknowledged messages. For
 * each id it calls `getMessageInfo`, which fetches the content and hands it to
 * `LocatorMessageProcessing`. After processing, `receiveAckStatus` reports the message back with
 * the same uid. The other two methods read the statics that the first sets, so they depend on it
 * having run. Each method catches its own exceptions and only logs them.
 */
package com.solritia.locator_gprs.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.utils.models.SMSReceiverModel;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReceiveServerData {
	public static String TAG = "ReceiveServerData";
	/**
	 * When true, URLs, parameters and responses are logged at each step.
	 */
	public static boolean debug = true;
	private static String uid = "";
	private static SharedPreferences sharePref;
	public static Context mContext;
	
	public static final String PARAM_UID = "uid";
	public static final String PARAM_MSGID = "msgId";
	public static final String PARAM_COUNT = "count";
	public static final String PARAM_UNIQUE_MESSAFE_ID = "uniqueMessageId";

	public static final String CONT = "cont";
	public static final String RESULT = "result";
	public static final String STATUS = "status";
	public static final String ACK_SUCCESS = "success";
	public static final String ACK_ERROR = "error";
	public static final String UID = "uid";
	public static final String I_SMS = "iSMS";
	public static final String I_MsgId = "iMsgId";
	
	public static void getAllNotAckMessage(Context context, Bundle bundle) {
		try {
			mContext = context;
			sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);
			// Without a stored uid the empty string is still sent as the `uid` parameter.
			uid = sharePref.getString(
					mContext.getString(R.string.Solritia_LACS_UID),
					"");
			String url = mContext.getString(R.string.SolritiaRegistrationServerDomain)
					+ mContext.getString(R.string.GetNoAckMessageActionUrl);
			if (debug)
				Log.d(TAG, " getAllNotAckMessage Url " + url);
			HttpClientAgent hca = new HttpClientAgent(url);
			hca.addParams(UID, uid);
			hca.doHttp();
			if (hca.getHttpResponse() != null) {
				String resp = hca.getHttpResponse();
				if (debug)
					Log.d(TAG, " getAllNotAckMessage Response : " + resp);
				if (resp != null && !"".equals(resp)) {
					JSONObject json = new JSONObject(resp);
					// The server sends `count` as a string. A non-numeric value throws here and
					// abandons the whole batch through the outer catch.
					if(json.opt(PARAM_COUNT) != null){
						int myLocalCount= Integer.parseInt(json.getString(PARAM_COUNT));
						
						if (debug)
							Log.d(TAG, " getAllNotAckMessage myLocalCount " + myLocalCount);
						if (myLocalCount>0){
							if(json.optJSONArray(RESULT) != null){
								JSONArray arrayResult = json.getJSONArray(RESULT);
								// Each array element's string form is used as a message id.
								// Because `getMessageInfo` catches its own errors, one failing id
								// does not stop the remaining ones.
								for(int i=0;i<arrayResult.length();i++){
									if (debug)
										Log.d(TAG, " resultArray "+ i + " " + arrayResult.get(i).toString());
									getMessageInfo(arrayResult.get(i).toString(), bundle);
								}
							}
						}else{
							if (debug)
								Log.i(TAG, " getAllNotAckMessage myLocalCount " + myLocalCount);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getAllNotAckMessage " + e.toString());
		}
	}
	
	public static void getMessageInfo(String messageId,Bundle bundle) {
		try {
			String url = mContext.getString(R.string.SolritiaRegistrationServerDomain)
					+ mContext.getString(R.string.GetMessageInfoUrl);
			if (debug)
				Log.d(TAG, " getMessageInfo Url " + url);
			if (debug)
				Log.d(TAG, " getMessageInfo messageId " + messageId);
			HttpClientAgent hca = new HttpClientAgent(url);
			hca.addParams(PARAM_MSGID, messageId);
			hca.doHttp();
			if (hca.getHttpResponse() != null) {
				String resp = hca.getHttpResponse();
				if (debug)
					Log.d(TAG, " getMessageInfo Response " + resp);
				if (resp != null && !"".equals(resp)) {
					JSONObject json = new JSONObject(resp);
					if(json.opt(PARAM_COUNT) != null){
						int myLocalCount= Integer.parseInt(json.getString(PARAM_COUNT));
						
						if (debug)
							Log.d(TAG, " getMessageInfo myLocalCount " + myLocalCount);
						if (myLocalCount>0){
							if(json.optJSONArray(RESULT) != null){
								JSONArray arrayResult = json.getJSONArray(RESULT);
								JSONObject oneResult = null;
					            // One processor instance handles every result in this reply.
					            LocatorMessageProcessing lmp = new LocatorMessageProcessing();
								for(int i=0;i<arrayResult.length();i++){

									oneResult = arrayResult.getJSONObject(i);
									if (debug)
										Log.d(TAG, " getMessageInfo oneResult "+ oneResult.toString());
									// msgId has the form "<id>,<yyMMddHHmmss>,<sender>"
									String msgId = oneResult.getString(PARAM_MSGID);
									// With no locale or time zone given, the twelve-digit
									// timestamp is read in the device's default time zone and
									// turned into epoch milliseconds.
									SimpleDateFormat sDate = new SimpleDateFormat("yyMMddHHmmss");
									SMSReceiverModel srm=new SMSReceiverModel();
									// A `msgId` with fewer than three comma-separated parts throws
									// here. The exception skips the rest of this reply's results
									// and sends no ack for them.
									srm.setSmsMessageId(msgId.split(",")[0].toString());
									srm.setSmsTimestamp(sDate.parse(msgId.split(",")[1]).getTime());
									srm.setFromAddress(msgId.split(",")[2].toString());
									srm.setMessage(oneResult.getString(CONT));
									if (debug)
										Log.d(TAG, " SOURCE_PHONE_NO "
												+ srm.getFromAddress());
									if (debug)
										Log.d(TAG, " RECEIVE_DATETIME "
												+ srm.getSmsTimestamp());
									if (debug)
										Log.d(TAG, " cont "
												+ srm.getMessage());
									// The ack runs only after processing returns, and it uses the
									// first part of `msgId` rather than the whole string. If
									// processing throws, no ack is sent for that message.
									lmp.properSMSContent(mContext, srm);
									receiveAckStatus(srm.getSmsMessageId());
								}
							}
						}else{
							if (debug)
								Log.i(TAG, " getMessageInfo myLocalCount " + myLocalCount);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getMessageInfo " + e.toString());
		}
	}
	
	public static void receiveAckStatus(String messageId){
		try{
			String url = mContext.getString(R.string.SolritiaRegistrationServerDomain)
					+ mContext.getString(R.string.ReceiveAckStatusActionUrl);
			
			HttpClientAgent hca = new HttpClientAgent(url);
			hca.addParams(PARAM_MSGID, messageId);
			hca.addParams(UID, uid);
			if (debug)
				Log.d(TAG, " receiveAckStatus url " + url );
			if (debug)
				Log.d(TAG, " receiveAckStatus PARAM_MSGID " + messageId );
			if (debug)
				Log.d(TAG, " receiveAckStatus PARAM_UID " + uid );
			hca.doHttp();
			if (hca.getHttpResponse() != null) {
				String resp = hca.getHttpResponse();
				if (debug)
					Log.d(TAG, " receiveAckStatus Response " + resp);
				if (resp != null && !"".equals(resp)) {
					JSONObject json = new JSONObject(resp);
					// The status is only logged, at debug level for "success" and info level
					// otherwise. No result reaches the caller, so a rejected ack goes unnoticed
					// outside the log.
					if (json.opt(STATUS) != null) {
						String ackStatus = json.getString(STATUS);
						if (debug)
							Log.d(TAG, " ackStatus " + ackStatus);
						if (ACK_SUCCESS.equals(ackStatus)) {
							if (debug)
								Log.d(TAG, " receiveAckStatus ACK_SUCCESS "
										+ ackStatus);
						} else {
							if (debug)
								Log.i(TAG, " receiveAckStatus ACK_SUCCESS "
										+ ackStatus);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "receiveAckStatus " + e.toString());
		}
	}

}
