/*
 * Stand-in for the GCM client library (com.google.android.gcm, not served by any registry):
 * the IntentService that turns the push service's intents into the app's callbacks.
 * Only the members this app calls or overrides.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected void onDeletedMessages(Context context, int total) {
    }

    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
            String regId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            if (intent.getStringExtra("unregistered") != null) {
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, intent.getStringExtra("unregistered"));
            } else if (regId != null) {
                GCMRegistrar.setRegistrationId(context, regId);
                onRegistered(context, regId);
            } else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
                // The returned value is dropped, so no retry is ever scheduled, unlike the GCM
                // library, which retries with backoff when this returns true.
                onRecoverableError(context, error);
            } else {
                onError(context, error);
            }
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                onDeletedMessages(context, Integer.parseInt(intent.getStringExtra("total_deleted")));
            } else {
                onMessage(context, intent);
            }
        }
    }
}
