/*
 * Writes a GPS position and a server-supplied timestamp into an image's EXIF tags in place. Each
 * method opens the file with ExifInterface, sets string attributes and then calls saveAttributes.
 * Any failure is logged and reported through Alerts instead of being thrown.
 */
package com.pelmenix;

import android.media.ExifInterface;

import com.pelmenix.io.WebServiceClient;

public class ExifHelper 
{
	public void AddGeoInfo(String imagePath,double latitude,double longitude)
	{
		ExifInterface exif;
		try 
		{
			exif = new ExifInterface(imagePath);
			// Signs are dropped here and carried by the reference tags below. For example,
			// latitude 12.5125 gives 12 degrees and floor(0.5125*60)=30 minutes, and the remaining
			// 0.0125 times 3600000 is roughly 45000, which is written over 1000 as 45 seconds.
			double absLongitude = Math.abs(longitude);
		    double absLatitude = Math.abs(latitude);

		    int degLongitude = (int)(Math.floor(absLongitude));
		    int minLongitude = (int)(Math.floor((absLongitude - degLongitude) * 60));
		    // seconds are written in thousandths
		    double secLongitude =( (absLongitude - (degLongitude + (double)minLongitude / 60)) * 3600000.0);
		    int degLatitude = (int)(Math.floor(absLatitude));
		    int minLatitude = (int)(Math.floor((absLatitude - degLatitude) * 60.0d));
		    double secLatitude = (absLatitude - (degLatitude + (double)minLatitude / 60)) * 3600000.0;

			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, degLatitude + "/1," + minLatitude + "/1," + secLatitude + "/1000");
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, degLongitude + "/1," + minLongitude + "/1," + secLongitude + "/1000");
			
			// Zero counts as south here and as west below, because only strictly positive values
			// choose N or E.
			if (latitude > 0) {
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
			} else {
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
			}

			if (longitude > 0) {
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
			} else {
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
			}
				    
			exif.saveAttributes();
			
		} 
		catch (Exception e) 
		{
			Utility.LogError(e.getMessage());
			Alerts.sendEmail(e.getMessage(), "AddGeoInfo");
		}
	}
	public void AddDateTimeInfo(String imagePath) {
		ExifInterface exif;
		try {			
			WebServiceClient wsclient = new WebServiceClient();
			// The same server time string goes into both the date-time tag and the GPS date stamp.
			// The request runs before the file is opened, so a failed call leaves the image
			// unchanged.
			String result = wsclient.GetServerTime();
			exif = new ExifInterface(imagePath);
			exif.setAttribute(ExifInterface.TAG_DATETIME, result);
			exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, result);
			exif.saveAttributes();
		} catch (Exception e) {
			Utility.LogError(e.getMessage());
			Alerts.sendEmail(e.getMessage(), "AddDateTimeInfo");
		}
	}
}
