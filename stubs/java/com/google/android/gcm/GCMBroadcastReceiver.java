// Stand-in for the old GCM client library (not served here): hands the c2dm intents to the app's service.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Starts {@code <package>.GCMIntentService} with each REGISTRATION and RECEIVE intent it gets. */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClassName(context, context.getPackageName() + ".GCMIntentService"));
    }
}
