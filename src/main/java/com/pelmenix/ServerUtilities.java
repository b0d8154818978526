package com.pelmenix;

import android.content.Context;

import com.pelmenix.io.WebServiceClient;
import com.google.android.gcm.GCMRegistrar;

/**
 * Tells the server about GCM registration changes.
 */
public final class ServerUtilities {

    /**
     * Sends the registration id with the user name, app version and device id, then records the
     * device as registered on the server.
     */
    static void register(Context context, String regId) {
        new WebServiceClient().UpdateRegistration(Utility.userName, regId, Utility.getCurrVersion(context), Utility.GetID(context));
        GCMRegistrar.setRegisteredOnServer(context, true);
    }

    /**
     * The server has no call for removing a registration, so only the local flag is cleared.
     */
    static void unregister(Context context, String regId) {
        GCMRegistrar.setRegisteredOnServer(context, false);
    }
}
