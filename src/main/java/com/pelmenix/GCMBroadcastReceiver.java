/*
 * On each broadcast, stores the intent's message extra in Utility.JobRefreshMode and opens
 * DialogActivity. NEW_TASK is required because a receiver's context is not an Activity. Failures
 * are logged and emailed.
 */
package com.pelmenix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{		
		try
		{
			String msg = intent.getStringExtra("message");
			Utility.JobRefreshMode =msg;
			Intent dialogIntent = new Intent(context, DialogActivity.class);
			dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(dialogIntent);
		}
		catch(Exception e)
		{
			Utility.LogError(e.getMessage());
			Alerts.sendEmail(e.getMessage(), context,"OnReceive method of GCMBroadcastReceiver");
		}
	}
}
