package com.pelmenix;

import android.content.Context;
import android.content.Intent;

/**
 * Shared GCM values and helpers.
 */
public final class CommonUtilities {

    /**
     * Intent used to display a message in the screen.
     */
    static  String DISPLAY_MESSAGE_ACTION =
            "com.google.android.gcm.demo.app.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    static String EXTRA_MESSAGE = "message";
    static String SENDER_ID;
    static String SERVER_URL;
    /**
     * Tag used on log messages.
     */
    static String TAG = "GCMDemo";
    /**
	 * Notifies UI to display a message.
	 * 
	 * @param context
	 *            application's context.
	 * @param message
	 *            message to be displayed.
	 */
    static  void displayMessage(Context context, String message) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }

}
