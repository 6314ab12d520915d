/*
 * Polls a registration server for messages not yet acknowledged, processes each one, acknowledges
 * it, and then schedules the next poll. onHandleIntent stores the service as the static context
 * and calls getAllNotAckMessage. That method posts the saved UID, reads a count and result list,
 * and calls getMessageInfo for each id. getMessageInfo fetches the message bodies, turns each into
 * an SMSReceiverModel for LocatorMessageProcessing, and then calls receiveAckStatus. All three
 * static methods read mContext, which must be set first, and receiveAckStatus sends the uid that
 * getAllNotAckMessage stored.
 */
package com.solritia.locator_gprs.utils.receivers;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.utils.HttpClientAgent;
import com.solritia.locator_gprs.utils.LocatorMessageProcessing;
import com.solritia.locator_gprs.utils.models.SMSReceiverModel;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerAckReceiver extends IntentService {
    public static String TAG = "ServerAckReceiver";
    /**
     * Gates the detail logging in every method; errors are logged regardless.
     */
    public static boolean debug = true;
    public static final String RESULT = "result";
    public static final String STATUS = "status";
    /**
     * JSON key holding a message body in getMessageInfo results.
     */
    public static final String CONT = "cont";
    public static final String ACK_SUCCESS = "success";
    public static final String ACK_ERROR = "error";

    public static final String I_SMS = "iSMS";
    public static final String I_MsgId = "iMsgId";

    public static final String UID = "uid";
    public static final String PARAM_UNIQUE_MESSAFE_ID = "uniqueMessageId";
    public static final String PARAM_UID = "uid";
    public static final String PARAM_COUNT = "count";
    public static final String PARAM_MSGID = "msgId";
    /**
     * Shared by all the static methods for resources, preferences and the alarm service; it must
     * be set, as onHandleIntent does, before any of them runs.
     */
    public static Context mContext;
    private static SharedPreferences sharePref;

    /**
     * Read in getAllNotAckMessage and reused by receiveAckStatus; it stays empty until a UID is
     * stored in preferences.
     */
    private static String uid = "";



    /**
     * IntentService needs a no-argument constructor; the name passed up labels its worker thread.
     */
    public ServerAckReceiver() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Start Service");
        Bundle extras = intent.getExtras();

        // Logs the From extra, so the starting intent must carry extras.
        Log.d(TAG, "extras" + extras.getString("From"));
        mContext = this;
        // Passes null for both arguments; the methods below work from the static context.
        getAllNotAckMessage(null, null);
    }

    /**
     * Works from the static mContext rather than its context argument, so mContext must already be
     * set.
     */
    public static void getAllNotAckMessage(Context context, Bundle extras) {
        try {
            sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);
            uid = sharePref.getString(mContext.getString(R.string.Solritia_LACS_UID), "");
            // With no stored UID no request is made, but the finally block still schedules the
            // next poll.
            if (!uid.equals("")) {

                String url = new StringBuilder().append(
                        mContext.getString(R.string.SolritiaRegistrationServerDomain))
                        .append(mContext.getString(R.string.GetNoAckMessageActionUrl)).toString();
                if (debug)
                    Log.d(TAG, " getAllNotAckMessage Url " + url);
                HttpClientAgent hca = new HttpClientAgent(url);
                hca.addParams(PARAM_UID, uid);
                if (debug)
                    Log.d(TAG, " getAllNotAckMessage uid " + uid);
                hca.doHttp();
                // A null response ends this poll; it is rescheduled in the finally block like any
                // other outcome.
                if (hca.getHttpResponse() != null) {
                    String resp = hca.getHttpResponse();
                    if (debug)
                        Log.d(TAG, " getAllNotAckMessage Response : " + resp);

                    if (resp != null && !"".equals(resp)) {
                        JSONObject json = new JSONObject(resp);

                        // Response format: a count field, read as a string and parsed to int, and
                        // a result array of message ids; the array is read only when count is
                        // above zero.
                        if (json.opt(PARAM_COUNT) != null) {
                            int myLocalCount = Integer
                                    .parseInt(json.getString(PARAM_COUNT));
                            if (debug)
                                Log.d(TAG, " getAllNotAckMessage myLocalCount "
                                        + myLocalCount);
                            if (myLocalCount > 0) {
                                if (json.optJSONArray(RESULT) != null) {
                                    JSONArray arrayResult = json
                                            .getJSONArray(RESULT);
                                    for (int i = 0; i < arrayResult.length(); i++) {

                                        if (debug)
                                            Log.d(TAG,
                                                    " resultArray "
                                                            + i
                                                            + " "
                                                            + arrayResult.get(i)
                                                            .toString());
                                        // Each element's string form is taken as a message id; a
                                        // failure inside getMessageInfo is caught there and does
                                        // not stop this loop.
                                        getMessageInfo(arrayResult.get(i)
                                                .toString(), extras);

                                    }

                                }

                            } else {
                                if (debug)
                                    Log.i(TAG,
                                            " getAllNotAckMessage myLocalCount "
                                                    + myLocalCount);

                            }

                        }

                    }

                }

            }
        } catch (Exception e) {
            // A network, JSON or number-format error here skips the remaining ids until the next
            // poll.
            Log.e(TAG, "getAllNotAckMessage " + e.toString());
        } finally {
            // Reschedule the periodic check in 30 minutes
            Intent intent = new Intent(mContext, LocatorTimerReceiver.class);
            // Request code 101 with the same intent yields the same PendingIntent each run, so
            // setRepeating replaces the earlier alarm rather than adding another.
            PendingIntent sender = PendingIntent.getBroadcast(mContext,
                    101, intent, 0);
            AlarmManager alarm = (AlarmManager) mContext
                    .getSystemService(Context.ALARM_SERVICE);
            // First trigger 30 minutes from now (30 × 60 × 1000 = 1,800,000 ms), then every 30
            // minutes, waking the device.
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, System
                            .currentTimeMillis() + 30 * 60 * 1000L,
                    30 * 60 * 1000L, sender);
        }

    }

    /**
     * Fetches the details for one id and processes every returned message; an exception in any
     * element ends the loop for the rest of that id's results.
     */
    public static void getMessageInfo(String messageId, Bundle extras) {
        try {
            String url = new StringBuilder().append(
                    mContext.getString(R.string.SolritiaRegistrationServerDomain))
                    .append(mContext.getString(R.string.GetMessageInfoUrl))
                    .toString();
            if (debug)
                Log.d(TAG, new StringBuilder().append(" getMessageInfo Url ")
                        .append(url).toString());
            if (debug)
                Log.d(TAG, new StringBuilder()
                        .append(" getMessageInfo messageId ").append(messageId)
                        .toString());

            HttpClientAgent hca = new HttpClientAgent(url);
            hca.addParams(PARAM_MSGID, messageId);
            hca.doHttp();
            if (hca.getHttpResponse() != null) {
                String resp = hca.getHttpResponse();
                if (debug)
                    Log.d(TAG, new StringBuilder()
                            .append(" getMessageInfo Response ").append(resp)
                            .toString());

                if (resp != null && !"".equals(resp)) {
                    // Same count and result keys as the list call, but each result here is an
                    // object with msgId and cont.
                    JSONObject json = new JSONObject(resp);
                    if (json.opt(PARAM_COUNT) != null) {
                        int myLocalCount = Integer
                                .parseInt(json.getString(PARAM_COUNT));
                        if (debug)
                            Log.d(TAG, new StringBuilder()
                                    .append(" getMessageInfo myLocalCount ")
                                    .append(myLocalCount).toString());
                        if (myLocalCount > 0) {
                            if (json.optJSONArray(RESULT) != null) {
                                JSONArray arrayResult = json
                                        .getJSONArray(RESULT);
                                // One processor instance is reused for all results of this call.
                                LocatorMessageProcessing lmp = new LocatorMessageProcessing();
                                for (int i = 0; i < arrayResult.length(); i++) {
                                    JSONObject oneResult = arrayResult
                                            .getJSONObject(i);
                                    if (debug)
                                        Log.d(TAG,
                                                " getMessageInfo oneResult "
                                                        + oneResult.toString());

                                    // msgId holds "<id>,<yyMMddHHmmss GMT>,<sender>"
                                    String msgId = oneResult.getString("msgId");
                                    SimpleDateFormat sDate;
                                    sDate = new SimpleDateFormat("yyMMddHHmmss");
                                    sDate.setTimeZone(TimeZone
                                            .getTimeZone("GMT"));
                                    SMSReceiverModel srm = new SMSReceiverModel();
                                    // For msgId '42,T,P', index 0 gives '42' and index 2 gives
                                    // 'P', while index 1 is parsed as GMT into epoch milliseconds.
                                    // Fewer than three fields or a malformed time throws and is
                                    // caught below.
                                    srm.setSmsMessageId(msgId.split(",")[0]
                                            .toString());
                                    srm.setSmsTimestamp(sDate.parse(
                                            msgId.split(",")[1]).getTime());

                                    srm.setFromAddress(msgId.split(",")[2]
                                            .toString());

                                    srm.setMessage(oneResult.getString(CONT));
                                    if (debug)
                                        Log.d(TAG,
                                                " MessageID "
                                                        + srm.getSmsMessageId());

                                    if (debug)
                                        Log.d(TAG,
                                                " SOURCE_PHONE_NO "
                                                        + srm.getFromAddress());

                                    if (debug)
                                        Log.d(TAG,
                                                " RECEIVE_DATETIME "
                                                        + srm.getSmsTimestamp());

                                    if (debug)
                                        Log.d(TAG, " cont " + srm.getMessage());

                                    // Processing runs before the acknowledgement, so a message is
                                    // acknowledged only if properSMSContent returns without
                                    // throwing.
                                    lmp.properSMSContent(mContext, srm);
                                    receiveAckStatus(srm.getSmsMessageId());

                                }
                            }

                        } else {
                            if (debug)
                                Log.i(TAG, new StringBuilder()
                                        .append(" getMessageInfo myLocalCount ")
                                        .append(myLocalCount).toString());

                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getMessageInfo " + e.toString());
        }

    }

    /**
     * Tells the server the message was handled, sending the id and the static uid; the returned
     * status is only logged, and nothing is retried.
     */
    public static void receiveAckStatus(String messageId) {
        try {
            String url = new StringBuilder()
                    .append(mContext
                            .getString(R.string.SolritiaRegistrationServerDomain))
                    .append(mContext.getString(R.string.ReceiveAckStatusActionUrl))
                    .toString();
            HttpClientAgent hca = new HttpClientAgent(url);
            hca.addParams(PARAM_MSGID, messageId);
            hca.addParams(PARAM_UID, uid);
            if (debug)
                Log.d(TAG, " receiveAckStatus url " + url);
            if (debug)
                Log.d(TAG, " receiveAckStatus PARAM_MSGID " + messageId);
            if (debug)
                Log.d(TAG, " receiveAckStatus PARAM_UID " + uid);
            hca.doHttp();
            if (hca.getHttpResponse() != null) {
                String resp = hca.getHttpResponse();
                if (debug)
                    Log.d(TAG, " receiveAckStatus Response " + resp);
                if (resp != null && !"".equals(resp)) {
                    JSONObject json = new JSONObject(resp);
                    // Only the status key is read; 'success' and any other value differ just in
                    // log level.
                    if (json.opt(STATUS) != null) {
                        String ackStatus = json.getString(STATUS);
                        if (debug)
                            Log.d(TAG, " ackStatus " + ackStatus);
                        if (ackStatus.equals(ACK_SUCCESS)) {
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
