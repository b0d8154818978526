package com.pelmenix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.pelmenix.io.WebServiceClient;

/**
 * Fired by CCIPad's five-minute alarm. While a user is logged in, it reports the last known
 * location to the server and to Firebase; with no fix it sends nothing.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try
		{
			if(!"".equals(Utility.userName))
			{
				LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				// GPS first; the network fix is used only when GPS has none.
				Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (location == null)
					location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (location != null)
				{
					GPSData data = new GPSData();
					data.UserName = Utility.userName;
					data.Latitude = String.valueOf(location.getLatitude());
					data.Longitude = String.valueOf(location.getLongitude());
					new WebServiceClient().sendGPSPacket(data, context);
					// Keyed by user name; the provider of the fix ("gps" or "network") goes in as
					// the text.
					new FirebaseClient().UpdateGPSToFirebase(Utility.userName, data.Latitude, data.Longitude, location.getProvider(), Utility.userId);
				}
			}
		}
		catch(Exception e)
		{
			Utility.LogError(e.getMessage());
		}
	}
}
