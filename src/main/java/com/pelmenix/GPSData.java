/*
 * Plain holder for a user's name and position as strings, all starting empty rather than null.
 */
package com.pelmenix;

public class GPSData {
	public String UserName;
	public String Latitude;
	public String Longitude;

	public GPSData()
	{
		this.UserName = "";
		this.Latitude = "";
		this.Longitude = "";
	}
}
