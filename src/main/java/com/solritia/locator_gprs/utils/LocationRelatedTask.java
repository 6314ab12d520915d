/*
 * Fills in the address for one received locator SMS log, saves it, then updates that locator's
 * record and notifies other parts of the app according to an alert type. doInBackground takes five
 * positional arguments, sets the SMS_PROCESSING_STATUS preference to true, runs the four-argument
 * accquireAddressLatLng for that message, and then replays every row queued in T_TMP_SMSLogs
 * through the same method before deleting those rows. The address is resolved in one of two ways.
 * If the coordinates are missing, it comes from MapUtils.JSONLocationInfoNew. Otherwise the code
 * asks DBMgr for a stored match, then MapUtils.getAddressFromServer, then the platform Geocoder
 * with timed retries. The static mContext and sharePref fields are shared by all the static
 * methods, so doInBackground or the context-taking overload must set them before the four-argument
 * overload runs.
 */
package com.solritia.locator_gprs.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.db.DBMgr;
import com.solritia.locator_gprs.main.EfficientDBAlarmMap;
import com.solritia.locator_gprs.main.LocatorMultipleInfo;
import com.solritia.locator_gprs.main.LocatorSingleInfo;
import com.solritia.locator_gprs.main.MultipleMap;
import com.solritia.locator_gprs.main.SingleBigMap;
import com.solritia.locator_gprs.utils.models.LocatorModel;
import com.solritia.locator_gprs.utils.models.SMSLogsModel;
import com.solritia.locator_gprs.utils.models.SecurityLogModel;
import com.solritia.locator_gprs.utils.models.TrackerModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Raw AsyncTask, so params, progress and result are all Object: doInBackground casts each
 * positional argument itself and returns null as the result.
 */
public class LocationRelatedTask extends AsyncTask {
    private static String TAG = "LocationRelatedTask";
    /**
     * Static so the static accquireAddressLatLng overloads and checkNetworkAvailable can reach it
     * without an instance; the most recent caller's context replaces any earlier one.
     */
    private static Context mContext;
    /**
     * Default SharedPreferences of mContext; every finally block in this class writes
     * SMS_PROCESSING_STATUS=false through it, so it must be non-null before accquireAddressLatLng
     * runs or those finally blocks throw.
     */
    private static SharedPreferences sharePref;
    /**
     * Gates most of the Log.d and Log.i calls; several log lines ignore it and print regardless.
     */
    private static boolean debug = true;

    /**
     * Arguments must be, in order: Context, SMSLogsModel, LocatorModel, a boxed Long log id and a
     * boxed Integer alert type. A wrong type or a shorter array throws before the status flag is
     * set.
     */
    @Override
    protected Object doInBackground(Object... params) {
        // update db sms model lat lng
        //update db locator model status-last_sms_log
        //update ui broadcast

        mContext = (Context) params[0];
        SMSLogsModel oneEM = (SMSLogsModel) params[1];
        LocatorModel oneLM = (LocatorModel) params[2];
        // Casting Object to long unboxes a Long; a boxed Integer in this slot throws
        // ClassCastException, so callers must pass a long value.
        long smsLogDbId = (long) params[3];
        // The same rule applies here: only a boxed Integer unboxes to int, so a Long or Short in
        // this slot throws ClassCastException.
        int displayType = (int) params[4];
        if (debug) Log.d(TAG, "smsLogDbId " + smsLogDbId);
        if (debug) Log.d(TAG, "displayType " + displayType);

        // Re-read on each run from the passed context, replacing what an earlier run left in the
        // static field.
        sharePref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // commit() writes synchronously, which is acceptable on this background thread. The
        // finally blocks inside accquireAddressLatLng reset the flag to false, so it already reads
        // false while the queue below is drained.
        sharePref.edit().putBoolean("SMS_PROCESSING_STATUS", true).commit();

        if (debug) Log.d(TAG, "tmpCursor " + sharePref);
        if (debug) Log.d(TAG, "oneLM " + oneLM.getName() + "..." + oneLM.get_id());

        // The message passed in is handled before any queued ones.
        accquireAddressLatLng(oneEM,
                oneLM,
                smsLogDbId,
                displayType);

        // Then replays messages queued in T_TMP_SMSLogs, ordered by their stored create time.
        checkingTmpDBData();
        sharePref.edit().putBoolean("SMS_PROCESSING_STATUS", false).commit();
        return null;
    }

    /**
     * For each T_TMP_SMSLogs row, the stored locator id and SMS log id are turned back into models
     * through DBMgr. Each row then runs through the four-argument accquireAddressLatLng with its
     * stored alert type. Row ids are collected and deleted only after the whole walk, so an
     * exception midway leaves every row in the table, including those already processed.
     */
    private void checkingTmpDBData() {
        if (debug) Log.d(TAG, "checkingTmpDBData start ");

        Cursor tmpCursor = null;
        ArrayList<Long> allDeleteTmpDB = new ArrayList<Long>();

        DBMgr tmpDb = null;

        try {
            tmpDb = new DBMgr(mContext);
            tmpCursor = tmpDb.selectWhere("T_TMP_SMSLogs", "", "C_TMP_SMSLogs_createtime");

            if (debug) Log.d(TAG, "tmpCursor " + tmpCursor);

            // A null cursor or zero rows skips the walk; the delete loop then runs over an empty
            // list and does nothing.
            if (tmpCursor != null && tmpCursor.getCount() > 0) {
                tmpCursor.moveToFirst();

                while (!tmpCursor.isAfterLast()) {
                    long tmpDBId = tmpCursor.getLong(tmpCursor.getColumnIndex("_id"));
                    long locatorId = tmpCursor.getLong(tmpCursor.getColumnIndex("C_TMP_SMSLogs_locatorId"));
                    long smsLogDbId = tmpCursor.getLong(tmpCursor.getColumnIndex("C_TMP_SMSLogs_smsLog_ID"));
                    int displayType = tmpCursor.getInt(tmpCursor.getColumnIndex("C_TMP_SMSLogs_alert_type"));

                    LocatorModel oneLM = tmpDb.getLocatorModel(locatorId);
                    SMSLogsModel oneEM = tmpDb.getlocatorLastSMSLogModelBySMSLogId(smsLogDbId, mContext);

                    // Each call opens and closes its own DBMgr instances and resets the status
                    // flag in its own finally blocks, independent of tmpDb here.
                    accquireAddressLatLng(oneEM, oneLM, smsLogDbId, displayType);

                    allDeleteTmpDB.add(tmpDBId);

                    tmpCursor.moveToNext();
                }
            }

            // Deletes run only after the cursor has been fully read, one call per collected id.
            for (int i = 0; i < allDeleteTmpDB.size(); i++) {
                tmpDb.deleteOneTmp(allDeleteTmpDB.get(i));
            }

        } catch (Exception e) {
            Log.e(TAG, "checkingTmpDBData error " + e.toString());
            // The failure path clears the flag, and the finally below clears it again either way.
            sharePref.edit().putBoolean("SMS_PROCESSING_STATUS", false).commit();
        } finally {
            // The cursor is closed before its DBMgr, and both are null-checked because
            // construction or the query may have thrown first.
            if (tmpCursor != null) tmpCursor.close();
            if (tmpDb != null) tmpDb.close();
            sharePref.edit().putBoolean("SMS_PROCESSING_STATUS", false).commit();
        }
    }

    /**
     * Returns true only when an active network exists and reports isAvailable(). Any exception,
     * such as a null mContext, is swallowed and yields false, so the callers then take their
     * offline branch.
     */
    private static boolean checkNetworkAvailable() {
        boolean netDataAvailable = false;

        try {
            ConnectivityManager conMan = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = conMan.getActiveNetworkInfo();

            if (info != null && info.isAvailable()) {
                netDataAvailable = true;
            }
        } catch (Exception e) {

        }

        return netDataAvailable;
    }

    /**
     * Runs on the UI thread after doInBackground returns and clears the flag once more, so the
     * last write of a whole run is false.
     */
    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (debug) Log.d(TAG, "LocationRelatedTask post ");

        sharePref.edit().putBoolean("SMS_PROCESSING_STATUS", false).commit();

        Log.d(TAG, "LocationRelatedTask post ");
    }

    /**
     * Sets the shared static context and preferences before the lookup, whose finally blocks
     * write to them.
     */
    public static void accquireAddressLatLng(Context mmContext, SMSLogsModel oneEM, LocatorModel oneLM, long smsLogDbId, int displayType) {
        mContext = mmContext;
        sharePref = PreferenceManager.getDefaultSharedPreferences(mmContext);
        // Delegates with unchanged arguments; the static fields keep mmContext and its preferences
        // for later calls.
        accquireAddressLatLng(oneEM, oneLM, smsLogDbId, displayType);
    }

    /**
     * Works in two phases, each with its own DBMgr closed in its own finally. The first fills in
     * oneEM's address, accuracy, obtained and parsed fields; the second saves the log and applies
     * the locator changes for displayType. Both finally blocks clear SMS_PROCESSING_STATUS. DBMgr
     * creation and setSid run before any try, so a null oneEM or a failing DBMgr throws straight
     * to the caller.
     */
    public static void accquireAddressLatLng(SMSLogsModel oneEM, LocatorModel oneLM, long smsLogDbId, int displayType) {
        // Collects Geocoder address text; it stays empty unless the Geocoder fallback finds a
        // line.
        String tmpAddr = "";
        SMSLogsModel dbSMSModel = null;
        DBMgr myDb = new DBMgr(mContext);
        oneEM.setSid(smsLogDbId);
        try {

            // Built up front for the first Geocoder attempt; each retry replaces it with a fresh
            // instance.
            Geocoder myLocation = new Geocoder(mContext, Locale.getDefault());
            Log.i(TAG, "MapUtils getAddress Locale.getDefault() " + Locale.getDefault());
            Log.i(TAG, "MapUtils getAddress getLat " + oneEM.getLat());
            Log.i(TAG, "MapUtils getAddress getLng " + oneEM.getLng());
            Log.i(TAG, "MapUtils getAddress getCellId " + oneEM.getCellid());
            Log.i(TAG, "MapUtils getAddress getLac " + oneEM.getLac());

            // Coordinates count as missing when lat or lng is empty or "na", lat is "0.000000" or
            // null, or lng is the text "null" in any case. For example, lat "0.000000" with lng
            // "121.5" takes this branch. Comparisons are written literal-first, so a null lat
            // returns false from equals instead of throwing before its own null check.
            if ("".equals(oneEM.getLat()) || "".equals(oneEM.getLng()) || "na".equals(oneEM.getLat())
                    || "na".equals(oneEM.getLng()) || "0.000000".equals(oneEM.getLat()) || oneEM.getLat() == null
                    || "null".equalsIgnoreCase(oneEM.getLng())) {
                Log.d(TAG, "Entering cellId part start ");
                if (dbSMSModel == null) {
                    Log.d(TAG, "Entering cellId part start dbSMSModel == null");
                    // check network connection
                    if (checkNetworkAvailable() == true) {
                        oneEM = MapUtils.JSONLocationInfoNew(mContext, oneEM);
                        if (!"".equals(oneEM.getAddress())) {
                            oneEM.setParsed(1);
                        }
                        oneEM.setObtained("0");
                    } else {
                        // Without a network the log is saved with no address and parsed 0.
                        oneEM.setObtained("0");
                        oneEM.setParsed(0);
                    }
                } else {
                    String oneAddress = dbSMSModel.getAddress();
                    try {
                        oneAddress = dbSMSModel.getAddress().substring(0, dbSMSModel.getAddress().indexOf("\n"));
                    } catch (Exception e) {

                    }
                    oneEM.setAddress(oneAddress);
                    oneEM.setAccuracy(dbSMSModel.getAccuracy());
                    oneEM.setLat(dbSMSModel.getLat());
                    oneEM.setLng(dbSMSModel.getLng());

                    if (dbSMSModel.getAccuracy().equals("0")) {
                        oneEM.setObtained("1");
                    } else {
                        oneEM.setObtained("0");
                    }

                    if (!"".equals(oneEM.getAddress())) {
                        oneEM.setParsed(1);
                    }

                    Log.d(TAG, "Entering cellId part start dbSMSModel !=null " + dbSMSModel.getAddress());
                }
            } else {
                Log.d(TAG, "Entering latlng part start ");

                // check db for the address
                // return address if find otherwise going to check network connection
                dbSMSModel = myDb.getLocalAddressByLatLng(oneEM, mContext);
                if (dbSMSModel != null) {
                    Log.d(TAG, "Entering latlng part dbSMSModel != null ");

                    oneEM.setAddress(dbSMSModel.getAddress());
                    oneEM.setAccuracy(dbSMSModel.getAccuracy());

                    // Obtained mirrors the stored accuracy: "0" gives obtained "1", and any other
                    // value gives "0". A null stored accuracy throws here into the outer catch.
                    if (dbSMSModel.getAccuracy().equals("0")) {
                        oneEM.setObtained("1");
                    } else {
                        oneEM.setObtained("0");
                    }

                    Log.d(TAG, "Entering latlng part dbSMSModel != null dbSMSModel.getAddress() " + dbSMSModel.getAddress());
                    Log.d(TAG, "Entering latlng part dbSMSModel != null oneEM " + oneEM.getAddress());

                    if (!"".equals(oneEM.getAddress())) {
                        oneEM.setParsed(1);
                    }
                } else {
                    if (checkNetworkAvailable() == true) {
                        // A non-null, non-empty server answer marks the log obtained and parsed
                        // and skips the Geocoder block.
                        String oneAddress = MapUtils.getAddressFromServer(mContext, oneEM);
                        Log.d(TAG, "Entering getAddressFromServer oneAddress " + oneAddress);

                        if (oneAddress != null && !oneAddress.equals("")) {
                            oneEM.setObtained("1");
                            oneEM.setParsed(1);

                            oneEM.setAddress(oneAddress);
                        }

                        // if the server can't return an address, fall back to the Geocoder
                        if (oneAddress == null || "".equals(oneAddress)) {
                            Log.d(TAG, "Entering latlng part dbSMSModel == null ");

                            // Counts failed retries; the loop below stops when it reaches 3.
                            int look3Address_Iter = 0;
                            List<Address> myList = null;
                            try {
                                // The first attempt asks for one result. A non-numeric coordinate
                                // makes Double.parseDouble throw here and in every retry, so such
                                // input waits through all three sleeps before giving up.
                                myList = myLocation.getFromLocation(Double.parseDouble(oneEM.getLat()), Double.parseDouble(oneEM.getLng()), 1);
                            } catch (Exception e) {
                                Log.e(TAG, "First Try Map failed " + e.toString());
                                Log.e(TAG, "First Try Map failed " + oneEM.getLat());
                                Log.e(TAG, "First Try Map failed " + oneEM.getLng());

                                // retry up to three times, five seconds apart
                                while (look3Address_Iter < 3) {
                                    try {
                                        // Worst case, this blocks the background thread 3 × 5 s =
                                        // 15 s beyond the first attempt. Each retry asks a new
                                        // Geocoder for up to five results.
                                        Thread.sleep(5000);
                                        myLocation = new Geocoder(mContext, Locale.getDefault());

                                        myList = myLocation.getFromLocation(
                                                Double.parseDouble(oneEM.getLat()), Double.parseDouble(oneEM.getLng()), 5);
                                    } catch (Exception ex) {
                                        Log.i(TAG, "GPS Map retrying " + look3Address_Iter);
                                        Log.i(TAG, "GPS Map retrying " + ex.getMessage());
                                    } finally {
                                        // Runs after every attempt, whether or not it threw. A
                                        // null list counts as a failure; any non-null list ends
                                        // the loop, even an empty one.
                                        if (myList == null) {
                                            look3Address_Iter++;
                                        } else {
                                            break;
                                        }
                                    }
                                }
                            }

                            Log.i(TAG, "myList" + myList);
                            // An empty list skips the loop and leaves tmpAddr empty, which marks
                            // the log unparsed below.
                            if (myList != null) {
                                if (debug) Log.i(TAG, "addressLists" + myList.size());

                                for (Address oneAdd : myList) {
                                    if (oneAdd != null) {
                                        Log.i(TAG, "addressLists oneAdd.describeContents()" + oneAdd.describeContents());
                                        Log.i(TAG, "addressLists getFeatureName()" + oneAdd.getFeatureName());
                                        Log.i(TAG, "addressLists getAdminArea()" + oneAdd.getAdminArea());
                                        Log.i(TAG, "addressLists oneAdd.getCountryName()" + oneAdd.getCountryName());
                                        Log.i(TAG, "addressLists getSubAdminArea()" + oneAdd.getSubAdminArea());
                                        Log.i(TAG, "addressLists getThoroughfare()" + oneAdd.getThoroughfare());
                                        Log.i(TAG, "addressLists getAdminArea()" + oneAdd.getAdminArea());

                                        try {
                                            if (oneAdd.getAddressLine(0) != null) {
                                                Log.i(TAG, "addressLists getAddressLine()" + oneAdd.getAddressLine(0));
                                                tmpAddr += oneAdd.getAddressLine(0);
                                            }
                                            if (oneAdd.getAddressLine(1) != null) {
                                                Log.i(TAG, "addressLists getAddressLine(1)" + oneAdd.getAddressLine(1));
                                                tmpAddr += oneAdd.getAddressLine(1);
                                            }
                                        } catch (Exception e) {

                                        }

                                        // No text from this Address moves on to the next one; any
                                        // text ends the scan.
                                        if ("".equals(tmpAddr)) {
                                            try {
                                                tmpAddr = oneAdd.getAddressLine(0) != null ? oneAdd.getAddressLine(0) : "";
                                            } catch (Exception e) {

                                            }

                                            continue;
                                        } else {
                                            break;
                                        }
                                    }
                                }
                            } else {
                                Log.i(TAG, "myList is null" + myList);
                            }


                            Log.i(TAG, "myList is oneEM.getLat() " + oneEM.getLat() + ".." + oneEM.getLat());

                            // Parsed follows whether the Geocoder produced text, and the address
                            // field is overwritten only when it did.
                            if ("".equals(tmpAddr)) {
                                oneEM.setParsed(0);
                            } else {
                                oneEM.setParsed(1);
                                oneEM.setAddress(tmpAddr);
                            }

                            // Obtained here comes from oneEM's own accuracy rather than a stored
                            // record; a null accuracy throws into the outer catch.
                            if (oneEM.getAccuracy().equals("0")) {
                                oneEM.setObtained("1");
                            } else {
                                oneEM.setObtained("0");
                            }
                        }
                    } else {
                        // With no stored match and no network, the log is saved without an address
                        // and parsed 0.
                        oneEM.setParsed(0);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in the lookup sets accuracy to 0, and processing still goes on to the
            // save and the locator updates below.
            Log.e(TAG, "MapUtils getAddress EventsModel error " + e.toString());
            oneEM.setAccuracy(0);
        } finally {
            Log.i(TAG, "Returning getAddress finally " + oneEM.getLat() + ".." + oneEM.getLng());
            Log.i(TAG, "Returning getAddress finally " + oneEM.getAccuracy() + ".." + oneEM.getAddress());

            // This phase's DBMgr is closed here; the save phase below opens a fresh one.
            myDb.close();
            // The flag is cleared here even though the save and the locator updates have not run
            // yet.
            sharePref.edit().putBoolean("SMS_PROCESSING_STATUS", false).commit();
        }

        myDb = new DBMgr(mContext);

        try {
            // Set again because oneEM may have been replaced by the model returned from
            // MapUtils.JSONLocationInfoNew.
            oneEM.setSid(smsLogDbId);

            Log.d(TAG, "LocationRelatedTask post smsLogDbId " + smsLogDbId);
            Log.d(TAG, "LocationRelatedTask post getLat " + oneEM.getLat());
            Log.d(TAG, "LocationRelatedTask post getAddress " + oneEM.getAddress());

            // The looked-up fields are saved for every displayType, including values the switch
            // does not handle. Case 5 saves again after setting the batch.
            myDb.updateSMSLogModel(oneEM);

            // Cases 2, 3, 4, 5, 14 and 15 set fixed locator fields, save them with updateLocator,
            // may raise notifications through LocatorMessageProcessing.alertNotification and send
            // refresh broadcasts. Any other value ends after the log save.
            switch (displayType) {
                case 2: {
                    // Auth status 0 raises a notification and the stored value becomes "3"; any
                    // other value becomes "1". The auth-status check after updateLocator reads
                    // this value back.
                    if (oneLM.getAuth_statusInt() == 0) {
                        LocatorMessageProcessing.alertNotification(0,
                                1,
                                mContext,
                                oneLM);
                        oneLM.setAuth_status("3");
                    } else {
                        oneLM.setAuth_status("1");
                    }
                    oneLM.setLastSmslogId(smsLogDbId);
                    oneLM.setRefreshRequest("0");
                    oneLM.setAcceptAlarm("1");
                    oneLM.setLocatorOOO("1");

                    Log.d(TAG, " oneLM getAlarm_status  " + oneLM.getAlarm_status());
                    Log.d(TAG, " oneLM getAlarm_status  " + oneLM.getAlarm_status());
                    Log.d(TAG, " oneLM getAlarm_status  " + oneLM.getAlarm_status());
                    Log.d(TAG, " oneLM getAlarm_status  " + oneLM.getAlarm_status());
                    Log.d(TAG, " oneLM getStatusInt  " + oneLM.getStatusInt());
                    Log.d(TAG, " oneLM getStatusInt  " + oneLM.getStatusInt());
                    Log.d(TAG, " oneLM getAlarm_status  " + oneLM.getAlarm_status());

                    // check control type

                    DBMgr xxDB = new DBMgr(mContext);
                    // Takes this phone's number from the first T_LocalPerson row, then the first
                    // active Tracker row for this locator whose phone contains it. If
                    // T_LocalPerson is empty, the pattern is '%%' and matches any active tracker
                    // of the locator.
                    Cursor myLocalCursor = null;
                    Cursor myTrackerCursor = null;
                    String myLocalPhone = "";
                    TrackerModel finalOnlyTrackerModel = null;

                    try {
                        myLocalCursor = xxDB.select("T_LocalPerson");
                        if (myLocalCursor != null && myLocalCursor.getCount() > 0) {
                            myLocalCursor.moveToFirst();

                            myLocalPhone = myLocalCursor.getString(myLocalCursor.getColumnIndex("C_LocalPerson_phone"));
                        }

                        // escape quotes for the SQL literal
                        myLocalPhone = String.valueOf(myLocalPhone).replace("'", "''");

                        // retrieve the tracker model
                        myTrackerCursor = xxDB.selectWhere("Tracker", "phone LIKE '%" + myLocalPhone + "%' AND " +
                                "locator_id ='" + oneLM.get_id() + "' AND " +
                                "status ='1' ");

                        if (myTrackerCursor != null && myTrackerCursor.getCount() > 0) {
                            myTrackerCursor.moveToFirst();

                            // Only the first matching Tracker row is used.
                            finalOnlyTrackerModel = new TrackerModel(myTrackerCursor);
                        }

                    } catch (Exception e) {

                    } finally {
                        // Lookup errors are swallowed, leaving finalOnlyTrackerModel null, which
                        // only suppresses the control-type notification below.
                        if (myLocalCursor != null) myLocalCursor.close();
                        if (myTrackerCursor != null) myTrackerCursor.close();
                        xxDB.close();
                    }

                    NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);


                    // Skipped when alarm status is "3". Otherwise status 1 gets the security-on
                    // notification. Statuses other than 0 and 1 get notification 5/4 only when the
                    // tracker's control type is "0" or "1". Status 0 gets nothing here.
                    if (!oneLM.getAlarm_status().equals("3")) {
                        if (oneLM.getStatusInt() == 1) {
                            LocatorMessageProcessing.alertNotification(5,
                                    LocatorMessageProcessing.NOTIFICATION_SECURITY_ON,
                                    mContext,
                                    oneLM);
                        } else if (oneLM.getStatusInt() != 1 && oneLM.getStatusInt() != 0) {
                            if (finalOnlyTrackerModel != null && (finalOnlyTrackerModel.getC_Tracker_control_type().equals("0") ||
                                    finalOnlyTrackerModel.getC_Tracker_control_type().equals("1"))) {
                                LocatorMessageProcessing.alertNotification(5,
                                        4,
                                        mContext,
                                        oneLM);
                            }
                        }
                    }

                    // Saves the fields set above before the follow-up notification and broadcasts.
                    myDb.updateLocator(oneLM);

                    if (oneLM.getAuth_statusInt() != 3) {
                        LocatorMessageProcessing.alertNotification(10,
                                2,
                                mContext,
                                oneLM);
                    }

                    //  singleInfo refresh event
                    Intent i = new Intent(LocatorSingleInfo.LOCATOR_STATUS_EVENT);
                    // Four broadcasts follow, each with the same extra key and locator id but a
                    // different receiver's action string.
                    i.putExtra(mContext.getString(R.string.add_single_locator_id), oneLM.get_id());
                    mContext.sendBroadcast(i);

                    // multiple info refresh
                    Intent mi = new Intent(LocatorMultipleInfo.LOCATOR_REFRESH_EVENT);
                    mi.putExtra(mContext.getString(R.string.add_single_locator_id), oneLM.get_id());
                    mContext.sendBroadcast(mi);

                    // multiple map refresh
                    Intent mmi = new Intent(MultipleMap.LOCATOR_REFRESH_EVENT);
                    mmi.putExtra(mContext.getString(R.string.add_single_locator_id), oneLM.get_id());
                    mContext.sendBroadcast(mmi);

                    // single big map refresh
                    Intent smmi = new Intent(SingleBigMap.LOCATOR_REFRESH_EVENT);
                    smmi.putExtra(mContext.getString(R.string.add_single_locator_id), oneLM.get_id());
                    mContext.sendBroadcast(smmi);

                    try {
                        // alarm check
                        Log.d(TAG, " oneLM checkAlarms  oneLM.getAlarm_status() " + oneLM.getAlarm_status());

                        // Alarm status "0": if DBMgr names a locator for the current security
                        // status, its security log is ended.
                        if (oneLM.getAlarm_status().equals("0")) { // turn off the old alarm
                            long oneLocatorAlarmId = myDb.getOneLocatorSecurityStatus(oneLM.get_id(), mContext);
                            Log.d(TAG, " oneLM checkAlarms  oneLocatorAlarmId " + oneLocatorAlarmId);

                            LocatorModel tlm = myDb.getLocatorModel(oneLocatorAlarmId);

                            Log.d(TAG, " oneLM checkAlarms  tlm " + tlm);
                            Log.d(TAG, " oneLM checkAlarms  tlm " + tlm);
                            if (tlm != null) {
                                myDb.updateSecurityEndTime(tlm.get_id());
                            }
                        }

                        // alarm switch intent start
                        Intent dbiAlarm = new Intent(EfficientDBAlarmMap.LOCATOR_ALARM_SWITCH_EVENT);
                        // The switch broadcast goes out whatever the alarm status is, but an
                        // exception in the lookup above skips it.
                        dbiAlarm.putExtra(mContext.getString(R.string.report_location_locator_id), oneLM.get_id());
                        mContext.sendBroadcast(dbiAlarm);
                        // alarm switch intent end
                    } catch (Exception eee) {
                        Log.e(TAG, " oneLM checkAlarms  error " + eee.toString());
                    }

                    break;
                }
                // Cases 2 and 3 are braced, so each has its own scope for the intent variable names.
                case 3: {
                    // Only the log id, request and auth fields change. Notification 5/3 is raised,
                    // and the single-info broadcast uses the security event action rather than the
                    // status event.
                    oneLM.setLastSmslogId(smsLogDbId);
                    oneLM.setRefreshRequest("0");
                    oneLM.setAuth_status("1");

                    myDb.updateLocator(oneLM);

                    LocatorMessageProcessing.alertNotification(5,
                            3,
                            mContext,
                            oneLM);

                    Intent i = new Intent(LocatorSingleInfo.LOCATOR_SECURITY_EVENT);
                    i.putExtra(mContext.getString(R.string.add_single_locator_id), oneLM.get_id());
                    mContext.sendBroadcast(i);

                    // multiple info refresh
                    Intent mi = new Intent(LocatorMultipleInfo.LOCATOR_REFRESH_EVENT);
                    mi.putExtra(mContext.getString(R.string.add_single_locator_id), oneLM.get_id());
                    mContext.sendBroadcast(mi);

                    // multiple map refresh
                    Intent mmi = new Intent(MultipleMap.LOCATOR_REFRESH_EVENT);
                    mmi.putExtra(mContext.getString(R.string.add_single_locator_id), oneLM.get_id());
                    mContext.sendBroadcast(mmi);

                    // single big map refresh
                    Intent smmi = new Intent(SingleBigMap.LOCATOR_REFRESH_EVENT);
                    smmi.putExtra(mContext.getString(R.string.add_single_locator_id), oneLM.get_id());
                    mContext.sendBroadcast(smmi);

                    break;
                }
                // Like case 3, but it also resets alarm status to "0" and accept-alarm to "1", and
                // it adds the alarm switch broadcast. Unbraced, so its variable names must differ
                // from those of the later unbraced cases.
                case 4:

                    oneLM.setLastSmslogId(smsLogDbId);
                    oneLM.setAlarm_status("0");
                    oneLM.setRefreshRequest("0");
                    oneLM.setAcceptAlarm("1");
                    oneLM.setAuth_status("1");

                    myDb.updateLocator(oneLM);

                    LocatorMessageProcessing.alertNotification(5,
                            4,
                            mContext,
                            oneLM);

                    //  singleInfo refresh event
                    Intent ucSI = new Intent(LocatorSingleInfo.LOCATOR_SECURITY_EVENT);
                    ucSI.putExtra(mContext.getString(R.string.add_single_locator_id), oneLM.get_id());
                    mContext.sendBroadcast(ucSI);

                    // multiple info refresh
                    Intent ucMI = new Intent(LocatorMultipleInfo.LOCATOR_REFRESH_EVENT);
                    ucMI.putExtra(mContext.getString(R.string.add_single_locator_id), oneLM.get_id());
                    mContext.sendBroadcast(ucMI);

                    // alarm switch intent start
                    Intent dbiAlarm = new Intent(EfficientDBAlarmMap.LOCATOR_ALARM_SWITCH_EVENT);
                    dbiAlarm.putExtra(mContext.getString(R.string.report_location_locator_id), oneLM.get_id());
                    mContext.sendBroadcast(dbiAlarm);
                    // alarm switch intent end

                    // multiple map refresh
                    Intent ucmmi = new Intent(MultipleMap.LOCATOR_REFRESH_EVENT);
                    ucmmi.putExtra(mContext.getString(R.string.add_single_locator_id), oneLM.get_id());
                    mContext.sendBroadcast(ucmmi);

                    // single big map refresh
                    Intent ucsmmi = new Intent(SingleBigMap.LOCATOR_REFRESH_EVENT);
                    ucsmmi.putExtra(mContext.getString(R.string.add_single_locator_id), oneLM.get_id());
                    mContext.sendBroadcast(ucsmmi);

                    break;
                // Attaches the log to an alarm batch, arms the locator, then may notify, start or
                // update the alarm map activity.
                case 5:
                    DBMgr myLocalDB = new DBMgr(mContext);
                    // Stays -1 if the batch lookup or the insert throws, and is then stored on the
                    // log as "-1".
                    long oneBatch = -1;

                    try {
                        oneBatch = myDb.getLocatorAlarmBatchId(oneLM.get_id());

                        // A negative id means no open batch, so a new security log is inserted
                        // with batch 1 and the current time, and its return value becomes the
                        // batch.
                        if (oneBatch < 0) {
                            SecurityLogModel slM = new SecurityLogModel();

                            slM.setLocatorId(oneLM.get_id());
                            slM.setReceiver_phone(oneLM.getPhone());
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                            slM.setStarttime(sdf.format(Calendar.getInstance().getTime()));
                            slM.setBatch(1);
                            slM.setC_SecurityLogs_sms_time_millis(Calendar.getInstance().getTimeInMillis());

                            // The insert goes through a separate DBMgr, closed in the finally
                            // below, while myDb stays open for the later updates.
                            oneBatch = myLocalDB.insertSecurityLog(slM);
                        }
                    } catch (Exception ee) {
                        Log.e(TAG, "adding security logs error ::" + ee.toString());
                    } finally {
                        myLocalDB.close();
                    }

                    oneEM.setBatch(String.valueOf(oneBatch));

                    myDb.updateSMSLogModel(oneEM);

                    oneLM.setRefreshRequest("0");
                    oneLM.setAuth_status("1");
                    oneLM.setStatus("1");
                    oneLM.setAlarm_status("1");
                    oneLM.setLocatorOOO("1");
                    oneLM.setLastSmslogId(smsLogDbId);

                    // The fields just set, including status "1" and alarm status "1", are saved
                    // before the notification checks.
                    myDb.updateLocator(oneLM);


                    // The value "1" is read as the alarm map already being in front, with "0" as
                    // the default. This code sets it to "1" after starting that activity.
                    String myStatus = sharePref.getString(mContext.getString(R.string.pref_locator_security_status), "0");

                    Log.d(TAG, " oneLM alarm activity myStatus " + myStatus);

                    Log.d(TAG, " oneLM activity myStatus " + oneLM.getAcceptAlarm());

                    // send notification
                    if (oneLM.getLocatorOOO().equals("1") && oneLM.getStatusInt() == 1 && oneLM.getAcceptAlarm().equals("1")) {

                        // The same tracker lookup as in case 2, except that the Tracker query runs
                        // on myDb while T_LocalPerson is read through xxDBM.
                        DBMgr xxDBM = new DBMgr(mContext);
                        Cursor myLocalAtrCursor = null;
                        Cursor myTrackerAtrCursor = null;
                        String myLocalAtrPhone = "";
                        TrackerModel finalOnlyATRTrackerModel = null;

                        try {
                            myLocalAtrCursor = xxDBM.select("T_LocalPerson");
                            if (myLocalAtrCursor != null && myLocalAtrCursor.getCount() > 0) {
                                myLocalAtrCursor.moveToFirst();

                                myLocalAtrPhone = myLocalAtrCursor.getString(myLocalAtrCursor.getColumnIndex("C_LocalPerson_phone"));
                            }

                            // escape quotes for the SQL literal
                            myLocalAtrPhone = String.valueOf(myLocalAtrPhone).replace("'", "''");

                            myTrackerAtrCursor = myDb.selectWhere("Tracker", "phone LIKE '%" + myLocalAtrPhone + "%' AND " +
                                    "locator_id ='" + oneLM.get_id() + "' AND " +
                                    "status ='1' ");

                            if (myTrackerAtrCursor != null && myTrackerAtrCursor.getCount() > 0) {
                                myTrackerAtrCursor.moveToFirst();

                                finalOnlyATRTrackerModel = new TrackerModel(myTrackerAtrCursor);
                            }
                        } catch (Exception e) {

                        } finally {
                            if (myLocalAtrCursor != null) myLocalAtrCursor.close();
                            if (myTrackerAtrCursor != null) myTrackerAtrCursor.close();
                            xxDBM.close();
                        }

                        // control type "0": notification only
                        if (finalOnlyATRTrackerModel != null && finalOnlyATRTrackerModel.getC_Tracker_control_type().equals("0")) {
                            LocatorMessageProcessing.alertNotification(11,
                                    5,
                                    mContext,
                                    oneLM);
                        } else {
                            // If the alarm map is flagged as showing, the location goes to it by
                            // broadcast. Otherwise, when status is neither 0 nor 2, the activity
                            // is started with the same data plus displayTop and alarm flags.
                            // Notification 11/5 follows in both paths.
                            if ("1".equals(myStatus)) {
                                // Activity is currently on the top
                                Log.d(TAG, " sending sending alarm alarm events");

                                Intent ai = new Intent(EfficientDBAlarmMap.LOCATOR_ALARM_REPORT_EVENT);

                                ai.putExtra(mContext.getString(R.string.report_location_locator_id), String.valueOf(oneLM.get_id()));
                                ai.putExtra(mContext.getString(R.string.report_location_lat), oneEM.getLat());
                                ai.putExtra(mContext.getString(R.string.report_location_lng), oneEM.getLng());
                                ai.putExtra(mContext.getString(R.string.report_location_displayTime), oneEM.getSmsTime());
                                ai.putExtra(mContext.getString(R.string.report_location_oneAddress), oneEM.getAddress());
                                ai.putExtra(mContext.getString(R.string.report_location_myAcc), oneEM.getAccuracy());
                                ai.putExtra(mContext.getString(R.string.report_location_myBattery), oneEM.getBattery());
                                mContext.sendBroadcast(ai);
                            } else {
                                if (oneLM.getStatusInt() != 2 && oneLM.getStatusInt() != 0) {
                                    // NEW_TASK is needed because mContext need not be an Activity.
                                    // SINGLE_TOP with CLEAR_TOP reuses an existing
                                    // EfficientDBAlarmMap on top of its task, handing the extras
                                    // to onNewIntent instead of creating a second instance.
                                    Intent ai = new Intent(mContext, EfficientDBAlarmMap.class);
                                    ai.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    ai.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    ai.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    Bundle b = new Bundle();
                                    b.putString(mContext.getString(R.string.report_location_locator_id), String.valueOf(oneLM.get_id()));
                                    b.putString(mContext.getString(R.string.report_location_lat), oneEM.getLat());
                                    b.putString(mContext.getString(R.string.report_location_lng), oneEM.getLng());
                                    b.putString(mContext.getString(R.string.report_location_displayTime), oneEM.getSmsTime());
                                    b.putString(mContext.getString(R.string.report_location_oneAddress), oneEM.getAddress());
                                    b.putString(mContext.getString(R.string.report_location_myAcc), oneEM.getAccuracy());
                                    b.putString(mContext.getString(R.string.report_location_displayTop), "true");
                                    b.putString(mContext.getString(R.string.report_location_alarm), "true");
                                    b.putString(mContext.getString(R.string.report_location_myBattery), oneEM.getBattery());

                                    ai.putExtras(b);

                                    mContext.startActivity(ai);

                                    Log.d(TAG, " sending sending alarm activity");

                                    // Later alarms now broadcast to the open map instead of
                                    // starting it again; nothing in this class resets it to "0".
                                    sharePref.edit().putString(mContext.getString(R.string.pref_locator_security_status), "1").commit();
                                }
                            }
                            LocatorMessageProcessing.alertNotification(11,
                                    5,
                                    mContext,
                                    oneLM);
                        }
                    }

                    // START Intent for single info
                    Intent scB = new Intent(LocatorSingleInfo.LOCATOR_STATUS_EVENT);
                    // The single-info status broadcast goes out on every case-5 path, whether or
                    // not the notification block ran.
                    scB.putExtra(mContext.getString(R.string.add_single_locator_id), oneLM.get_id());
                    mContext.sendBroadcast(scB);

                    break;

                case 14:
                    myDb.updateSMSLogModel(oneEM);

                    // Status becomes 1 when quick location is "1" or "3", and 0 otherwise. Alarm
                    // fields are reset, then notification 88/14 and four broadcasts follow,
                    // including the alarm switch.
                    if (oneLM.getQuickLocation().equals("1") || oneLM.getQuickLocation().equals("3")) {
                        oneLM.setStatus(1);
                    } else {
                        oneLM.setStatus(0);
                    }
                    oneLM.setLastSmslogId(smsLogDbId);
                    oneLM.setRefreshRequest("0");
                    oneLM.setAuth_status("1");
                    oneLM.setLocatorOOO("1");
                    oneLM.setAcceptAlarm("1");
                    oneLM.setAlarm_status("0");

                    myDb.updateLocator(oneLM);

                    LocatorMessageProcessing.alertNotification(88,
                            14,
                            mContext,
                            oneLM);

                    // START Intent for single info
                    Intent ai = new Intent(LocatorSingleInfo.LOCATOR_STATUS_EVENT);
                    ai.putExtra(mContext.getString(R.string.add_single_locator_id), oneLM.get_id());
                    mContext.sendBroadcast(ai);

                    // multiple info refresh
                    Intent mumi = new Intent(LocatorMultipleInfo.LOCATOR_REFRESH_EVENT);
                    mumi.putExtra(mContext.getString(R.string.add_single_locator_id), oneLM.get_id());
                    mContext.sendBroadcast(mumi);

                    // multiple map refresh
                    Intent mummi = new Intent(MultipleMap.LOCATOR_REFRESH_EVENT);
                    mummi.putExtra(mContext.getString(R.string.add_single_locator_id), oneLM.get_id());
                    mContext.sendBroadcast(mummi);

                    // alarm switch intent start
                    Intent alarmInte = new Intent(EfficientDBAlarmMap.LOCATOR_ALARM_SWITCH_EVENT);
                    alarmInte.putExtra(mContext.getString(R.string.report_location_locator_id), oneLM.get_id());
                    mContext.sendBroadcast(alarmInte);
                    // alarm switch intent end

                    break;

                case 15:
                    // Turns the locator off with status 0, locator OOO "0" and alarm "0". Its
                    // security log is ended before notification 88/15, and unlike case 14 no alarm
                    // switch broadcast is sent.
                    oneLM.setLastSmslogId(smsLogDbId);
                    oneLM.setStatus(0);
                    oneLM.setRefreshRequest("0");
                    oneLM.setAuth_status("1");
                    oneLM.setLocatorOOO("0");
                    oneLM.setAcceptAlarm("1");
                    oneLM.setAlarm_status("0");

                    myDb.updateLocator(oneLM);
                    myDb.updateSecurityEndTime(oneLM.get_id());

                    LocatorMessageProcessing.alertNotification(88,
                            15,
                            mContext,
                            oneLM);

                    // START Intent for single info
                    Intent abdai = new Intent(LocatorSingleInfo.LOCATOR_STATUS_EVENT);
                    abdai.putExtra(mContext.getString(R.string.add_single_locator_id), oneLM.get_id());
                    mContext.sendBroadcast(abdai);

                    // multiple info refresh
                    Intent abdmi = new Intent(LocatorMultipleInfo.LOCATOR_REFRESH_EVENT);
                    abdmi.putExtra(mContext.getString(R.string.add_single_locator_id), oneLM.get_id());
                    mContext.sendBroadcast(abdmi);

                    // multiple map refresh
                    Intent dbdmmi = new Intent(MultipleMap.LOCATOR_REFRESH_EVENT);
                    dbdmmi.putExtra(mContext.getString(R.string.add_single_locator_id), oneLM.get_id());
                    mContext.sendBroadcast(dbdmmi);

                    break;
            }
        } catch (Exception e) {
            // A failure stops the rest of the current case; steps already done, such as the log
            // save or updateLocator, stay in place.
            Log.e(TAG, "UploadMemoTask onPostExecute error " + e.toString());
            sharePref.edit().putBoolean("SMS_PROCESSING_STATUS", false).commit();
        } finally {
            // Closes the save phase's DBMgr; the other DBMgr instances opened in the cases were
            // closed in their own finally blocks.
            myDb.close();
            sharePref.edit().putBoolean("SMS_PROCESSING_STATUS", false).commit();
        }
    }
}
