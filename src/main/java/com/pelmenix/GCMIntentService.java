/*
 * Handles Google Cloud Messaging callbacks. On registration, the id is saved to the app's meta
 * file and reported both to the push server and to the web service, along with user name, app
 * version and device id. On unregistration, the push server is told only if it had recorded the
 * registration. An incoming message stores its text in Utility.JobRefreshMode and opens
 * DialogActivity, while a deleted-messages notice raises a status bar notification. Each callback
 * catches its own exceptions, logs them and shows a toast.
 */
package com.pelmenix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.pelmenix.io.FileInfo;
import com.pelmenix.io.WebServiceClient;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "GCMIntentService";

    public GCMIntentService() {
        // The base class is given the sender id it registers against.
        super(CommonUtilities.SENDER_ID);
    }

    /**
     * Method called on device registered
     **/
    @Override
    protected void onRegistered(Context context, String registrationId) {
    	try
    	{
    	FileInfo fi = new FileInfo();
        // The id is saved locally first, so it is kept even if the server calls below fail.
        fi.WriteToMetaFile(fi.GetAppRootFolder(), Constants.metaFileName, Constants.regID, registrationId);
    	
    	Log.i(TAG, "Device registered: regId = " + registrationId);
        CommonUtilities.displayMessage(context, getString(R.string.gcm_registered));
        ServerUtilities.register(context, registrationId);
        WebServiceClient ws = new WebServiceClient();
        String devId = "";
        // If the device id can't be read, the failure is only logged and the update below still
        // runs with an empty device id.
        try {
        	devId = Utility.GetID(context);
        } catch (Exception e) {
        	Utility.LogError(e.getMessage());
        }
        ws.UpdateRegistration(Utility.userName,registrationId,Utility.getCurrVersion(this),devId);
    }
    catch(Exception e)
	{
		Utility.LogError(e.getMessage());
		Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
	}
    }

    /**
     * Method called on device un registred
     * */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
    	try
    	{
    		Log.i(TAG, "Device unregistered");
            CommonUtilities.displayMessage(context, getString(R.string.gcm_unregistered));
            // The server is called only when GCMRegistrar records that it was told of this
            // registration.
            if (GCMRegistrar.isRegisteredOnServer(context)) {
                ServerUtilities.unregister(context, registrationId);
            } else {
                Log.i(TAG, "Ignoring unregister callback");
            }
    	}
    	catch(Exception e)
    	{
    		Utility.LogError(e.getMessage());
    		Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
    	}
    }

    /**
     * Method called on Receiving a new message
     * */
    @Override
    protected void onMessage(Context context, Intent intent) {
    	try
    	{
	    	Log.i(TAG, "Received message");    		
	    	String msg = intent.getStringExtra("message");
	    	// The same handling as GCMBroadcastReceiver: the text overwrites any earlier value in
	    	// shared static state, and NEW_TASK lets a service start an activity.
	    	Utility.JobRefreshMode =msg;
	    	Intent dialogIntent = new Intent(context, DialogActivity.class);
	    	dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	    context.startActivity(dialogIntent);
    	}
	    catch(Exception e)
		{
			Utility.LogError(e.getMessage());
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
    }

    /**
     * Method called on receiving a deleted message
     * */
    @Override
    protected void onDeletedMessages(Context context, int total) {    	
        try
        {
	    	Log.i(TAG, "Received deleted messages notification");
	        // total is the number of messages the server dropped, formatted into the gcm_deleted
	        // string.
	        String message = getString(R.string.gcm_deleted, total);
	        CommonUtilities.displayMessage(context, message);
	        // notifies user
	        generateNotification(context, message);
        }
	    catch(Exception e)
		{
			Utility.LogError(e.getMessage());
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
    }

    /**
     * Method called on Error
     * */
    @Override
    public void onError(Context context, String errorId) {    	
        try
        {
	    	Log.i(TAG, "Received error: " + errorId);
	        CommonUtilities.displayMessage(context, getString(R.string.gcm_error, errorId));
        }
	    catch(Exception e)
		{
			Utility.LogError(e.getMessage());
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
    	try
    	{
	    	// log message
	        Log.i(TAG, "Received recoverable error: " + errorId);
	        CommonUtilities.displayMessage(context, getString(R.string.gcm_recoverable_error,
	                errorId));
    	}
	    catch(Exception e)
	    {
	    	Utility.LogError(e.getMessage());
	    	Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
	    }
        // Returning the base class's value leaves the decision on retrying to it once the message
        // has been shown.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    private static void generateNotification(Context context, String message) {   
    	try
    	{
	        long when = System.currentTimeMillis();
	        NotificationManager notificationManager = (NotificationManager)
	                context.getSystemService(Context.NOTIFICATION_SERVICE);
	        Notification notification = new Notification(R.drawable.ic_stat_gcm, message, when);
	        context.getString(R.string.app_name);
	        Intent notificationIntent = new Intent(context, CCIPad.class);
	        // set intent so it does not start a new activity
	        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
	                Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        // Request code 0 and notification id 0 are fixed, so each new notification replaces
	        // the one before it.
	        notification.contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
	        // AUTO_CANCEL removes the notification once the user taps it.
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	
	        notificationManager.notify(0, notification);
    	}
		catch(Exception e)
		{
			Utility.LogError(e.getMessage());
		}
    }    
}
