package com.pelmenix.entity;

/**
 * Start-of-job values sent to the server. Every field starts as an empty string rather than null.
 */
public class InitialDataPacket {
    public String ProjectID = "";
    public String Building = "";
    public String Address = "";
    public String StartTime = "";
    public String FrontLatitude = "";
    public String FrontLongitude = "";
    public String Notes = "";
    public String TechName = "";
    public String ImageName = "";
    public String UId = "";
}
