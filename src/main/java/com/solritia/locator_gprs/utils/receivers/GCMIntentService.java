/*
 * Receives Google Cloud Messaging callbacks and turns them into app broadcasts or a service start.
 * Registration success and failures are reported through LocatorMain action broadcasts. Every
 * incoming message and every deleted-messages notice goes through startReceiverService, which
 * first scans the running services so that a ServerAckReceiver service already running is not
 * started again. Plain errors are only logged.
 */
package com.solritia.locator_gprs.utils.receivers;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.solritia.locator_gprs.R;
import com.solritia.locator_gprs.main.LocatorMain;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "GCMIntentService";

    public GCMIntentService() {
        super(SENDER_ID);
    }

    static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered");
         
        // Notify user
        Intent intent = new Intent(LocatorMain.GCM_REGISTRATION_SUCCESS);
        intent.putExtra("message", getString(R.string.gcm_registered));
        context.sendBroadcast(intent);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device unregistered");

        // Unregistration is reported with the same action as a recoverable error but without a
        // message extra, so receivers of that action must allow for the extra being missing.
        Intent intent = new Intent(LocatorMain.REGISTRATION_ERROR);
        context.sendBroadcast(intent);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.d(TAG, "Received message");
        Bundle extras = intent.getExtras();
        // The message payload is only logged; its content does not change what happens next.
        String message = extras.toString();
        Log.d(TAG, "message : " + message);
        startReceiverService(context);
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification");
        startReceiverService(context);
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.i(TAG, "Received recoverable error: " + errorId);

        // Notify user
        Intent intent = new Intent(LocatorMain.REGISTRATION_ERROR);
        intent.putExtra("message", errorId);
        context.sendBroadcast(intent);
        Log.i(TAG, " sendBroadcast = " );
        // The base implementation's result tells the library whether to retry the failed
        // operation.
        return super.onRecoverableError(context, errorId);
    }
    private void startReceiverService(Context context) {
    	Log.d(TAG , "set  service");
		Intent mAckService = new Intent();
        Bundle bundle = new Bundle();
        String From = "GCMIntentService";
        // The caller's name is stored under From so the started service receives it in its intent
        // extras.
        bundle.putString("From", From);	       
        mAckService.putExtras(bundle);
        mAckService.setClass(context, ServerAckReceiver.class);
        // Skips the start call when a ServerAckReceiver instance is already listed as running.
        if (!isMyServiceRunning()) {
        	Log.d(TAG , "start service");
        	context.startService(mAckService);
        }else{
        	Log.i(TAG, "service is running!!");
        }
    }
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name against every running service the system reports.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ServerAckReceiver.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
