/*
 * Plain field holder for one project's status report: project, times, status, comments and user,
 * plus latitude, longitude and picture time for each of five photos (front, exposed, red, green,
 * sign). Every field is a public String that starts empty, so an unset value is an empty string
 * rather than null.
 */
package com.pelmenix;

public class DataPacket {
    public String ProjectID = "";
    public String StartTime  = "";
    public String EndTime  = "";
    public String Status  = "";
    public String TechComments  = "";
    public String UserId  = "";

    public String FrontLatitude  = "";
    public String FrontLongitude  = "";
    public String FrontPictureTime  = "";

    public String ExposedLatitude  = "";
    public String ExposedLongitude  = "";
    public String  ExposedPictureTime = "";

    public String RedLatitude  = "";
    public String RedLongitude  = "";
    public String  RedPictureTime = "";

    public String GreenLatitude  = "";
    public String GreenLongitude  = "";
    public String  GreenPictureTime = "";

    public String SignLatitude  = "";
    public String SignLongitude  = "";
    public String  SignPictureTime = "";
}
