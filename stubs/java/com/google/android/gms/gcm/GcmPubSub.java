// Stand-in for the gms GcmPubSub client (not served here): records topic subscriptions in SharedPreferences.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * There is no topic server: {@link #subscribe} adds the topic to the string set {@code topics}
 * in the SharedPreferences file {@code gms_gcm_pubsub}.
 */
public class GcmPubSub {

    static final String PREFS = "gms_gcm_pubsub";
    static final String KEY_TOPICS = "topics";
    private static final Pattern TOPIC = Pattern.compile("/topics/[a-zA-Z0-9\\-_.~%]{1,900}");

    private final Context context;

    private GcmPubSub(Context context) {
        this.context = context;
    }

    public static GcmPubSub getInstance(Context context) {
        Context app = context.getApplicationContext();
        return new GcmPubSub(app != null ? app : context);
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (registrationToken == null || registrationToken.isEmpty()) {
            throw new IllegalArgumentException("invalid registration token: " + registrationToken);
        }
        if (topic == null || !TOPIC.matcher(topic).matches()) {
            throw new IllegalArgumentException("invalid topic name: " + topic);
        }
        synchronized (GcmPubSub.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            Set<String> topics = new HashSet<>(prefs.getStringSet(KEY_TOPICS, new HashSet<String>()));
            topics.add(topic);
            if (!prefs.edit().putStringSet(KEY_TOPICS, topics).commit()) {
                throw new IOException("could not store the subscription");
            }
        }
    }
}
