// Stand-in for the old GCM client library (not served here): registration state kept in SharedPreferences.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * There is no GCM server: {@link #register} sends nothing, and a registration id arrives only
 * through a REGISTRATION intent handled by {@link GCMBaseIntentService}. State lives in the
 * SharedPreferences file {@code gcm_registrar} (keys {@code regId}, {@code onServer}).
 */
public final class GCMRegistrar {

    static final String PREFS = "gcm_registrar";
    static final String KEY_REG_ID = "regId";
    static final String KEY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** Every device that runs this app can take registrations here. */
    public static void checkDevice(Context context) {
    }

    /** Nothing in the manifest is needed by this stand-in. */
    public static void checkManifest(Context context) {
    }

    /** Starts a registration; with no server to ask, nothing more happens here. */
    public static void register(Context context, String... senderIds) {
    }

    /** The stored registration id, or "" when none. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REG_ID, "");
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(KEY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
    }

    static void storeRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(KEY_REG_ID, regId).commit();
    }

    static void clearRegistrationId(Context context) {
        prefs(context).edit().remove(KEY_REG_ID).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
