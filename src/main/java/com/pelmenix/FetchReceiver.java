/*
 * Broadcast receiver that starts ImageFetchService whenever a broadcast it is registered for
 * arrives.
 */
package com.pelmenix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FetchReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, ImageFetchService.class));
	}

}
