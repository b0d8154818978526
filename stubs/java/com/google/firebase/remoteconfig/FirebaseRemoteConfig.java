// Stand-in for Firebase Remote Config (not served here): serves the app's in-app defaults; there is no remote backend.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Values come from a defaults XML resource
 * ({@code <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>}), read with
 * the resources of the running application. Defaults are applied before
 * {@link #setDefaultsAsync(int)} returns, so they can be read right away.
 */
public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> values = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        synchronized (this) {
            this.settings = settings;
        }
        return Tasks.forResult(null);
    }

    /** Reads the defaults XML resource; fails when there is no application or the XML is bad. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        try {
            Context context = currentApplication();
            Map<String, String> read = new HashMap<>();
            XmlResourceParser parser = context.getResources().getXml(resourceId);
            try {
                String tag = null, key = null, value = null;
                for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
                    if (ev == XmlPullParser.START_TAG) {
                        tag = parser.getName();
                        if ("entry".equals(tag)) {
                            key = null;
                            value = null;
                        }
                    } else if (ev == XmlPullParser.TEXT) {
                        if ("key".equals(tag)) {
                            key = parser.getText().trim();
                        } else if ("value".equals(tag)) {
                            value = parser.getText();
                        }
                    } else if (ev == XmlPullParser.END_TAG) {
                        if ("entry".equals(parser.getName()) && key != null && !key.isEmpty()) {
                            read.put(key, value == null ? "" : value);
                        }
                        tag = null;
                    }
                }
            } finally {
                parser.close();
            }
            synchronized (this) {
                values.putAll(read);
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /**
     * There is no backend to fetch from: the values in force (the defaults) stay active and the
     * task succeeds with false, meaning nothing new was activated.
     */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    /** True for "true", "1", "yes", "y" or "on" (any case); false otherwise or when missing. */
    public synchronized boolean getBoolean(String key) {
        String v = values.get(key);
        if (v == null) {
            return false;
        }
        v = v.trim().toLowerCase(java.util.Locale.ROOT);
        return v.equals("true") || v.equals("1") || v.equals("yes") || v.equals("y") || v.equals("on");
    }

    /** The value, or "" when missing. */
    public synchronized String getString(String key) {
        String v = values.get(key);
        return v == null ? "" : v;
    }

    private static Context currentApplication() throws Exception {
        Object app = Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
        if (app == null) {
            throw new IllegalStateException("no running application to read the defaults from");
        }
        return (Context) app;
    }
}
