// Stand-in for the old GCM client library (not served here): dispatches GCM intents to callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Handles {@code com.google.android.c2dm.intent.REGISTRATION} (extras {@code registration_id},
 * {@code unregistered}, {@code error}) and {@code com.google.android.c2dm.intent.RECEIVE}
 * ({@code message_type} "deleted_messages" with {@code total_deleted}, else a message).
 */
public abstract class GCMBaseIntentService extends IntentService {

    private static final String TAG = "GCMBaseIntentService";
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final String[] senderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + String.join(",", senderIds));
        this.senderIds = senderIds.clone();
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    /** Called when the server discarded messages; by default nothing is done. */
    protected void onDeletedMessages(Context context, int total) {
    }

    /**
     * Called for SERVICE_NOT_AVAILABLE. Returning true asks for a retry: that registers again,
     * which here only waits for a later REGISTRATION intent. Returning false reports
     * {@link #onError} instead.
     */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext() != null ? getApplicationContext() : this;
        String action = intent.getAction();
        if (ACTION_REGISTRATION.equals(action)) {
            handleRegistration(context, intent);
        } else if (ACTION_RECEIVE.equals(action)) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                String total = intent.getStringExtra("total_deleted");
                try {
                    onDeletedMessages(context, Integer.parseInt(total));
                } catch (NumberFormatException e) {
                    Log.e(TAG, "bad total_deleted: " + total);
                }
            } else {
                onMessage(context, intent);
            }
        } else {
            Log.w(TAG, "ignoring intent with action " + action);
        }
    }

    private void handleRegistration(Context context, Intent intent) {
        String regId = intent.getStringExtra("registration_id");
        String error = intent.getStringExtra("error");
        String unregistered = intent.getStringExtra("unregistered");
        if (regId != null) {
            GCMRegistrar.storeRegistrationId(context, regId);
            onRegistered(context, regId);
        } else if (unregistered != null) {
            String old = GCMRegistrar.getRegistrationId(context);
            GCMRegistrar.clearRegistrationId(context);
            onUnregistered(context, old);
        } else if (error != null) {
            if ("SERVICE_NOT_AVAILABLE".equals(error)) {
                if (onRecoverableError(context, error)) {
                    GCMRegistrar.register(context, senderIds);
                } else {
                    onError(context, error);
                }
            } else {
                onError(context, error);
            }
        } else {
            Log.w(TAG, "REGISTRATION intent with no id, unregistered or error extra");
        }
    }
}
