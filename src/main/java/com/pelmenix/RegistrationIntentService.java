package com.pelmenix;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelmenix.io.WebServiceClient;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * IntentService runs onHandleIntent on a worker thread, so the blocking token and network calls
 * can run here.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        String token = null;
        try {
            InstanceID instanceID = InstanceID.getInstance(this);

            token = instanceID.getToken("YOUR_GCM_SENDER_ID",
                    "GCM", null);

            Log.i(TAG, "GCM Registration Token received");

            // sendRegistrationToServer throws when the update failed, so the flag below becomes
            // true only when the server took the token.
            sendRegistrationToServer(token);

            // Subscribe to topic channels
            subscribeTopics(token);

            // Remember whether the token reached the server.
            sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            // Any failure while fetching the token, sending it or subscribing records false.
            sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
        }
        // Tells CCIPad, which then reads the flag above.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(REGISTRATION_COMPLETE));
    }

    private void sendRegistrationToServer(String token) throws IOException {
        WebServiceClient wc = new WebServiceClient();
        try {
            String result = wc.UpdateRegistrationGCM(Utility.userName, token, Utility.getCurrVersion(this), Utility.DeviceId);
            if (!result.contains("true"))
                throw new IOException(result);

        } catch (Exception ex) {
            Utility.LogError(ex.getMessage());
            throw new IOException(ex.getMessage(), ex);
        }
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            // With TOPICS as given, this subscribes to "/topics/global".
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
