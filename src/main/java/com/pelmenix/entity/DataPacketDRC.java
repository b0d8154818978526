package com.pelmenix.entity;

/**
 * Plain holder for an MD-MT job submission, with one field per value. Every field starts as an
 * empty string rather than null, so an unset value reads as "".
 */
public class DataPacketDRC {
    public String ProjectID = "";
    public String Address = "";
    public String Building = "";
    public String StartTime = "";
    public String EndTime = "";
    public String Status = "";
    public String TechComments = "";
    public String UserId = "";

    public String FrontLatitude = "";
    public String FrontLongitude = "";
    public String FrontPictureTime = "";

    public String BeforeLatitude = "";
    public String BeforeLongitude = "";
    public String BeforePictureTime = "";

    public String InProgressLatitude = "";
    public String InProgressLongitude = "";
    public String InProgressPictureTime = "";

    public String AfterLatitude = "";
    public String AfterLongitude = "";
    public String AfterPictureTime = "";

    public String SignLatitude = "";
    public String SignLongitude = "";
    public String SignPictureTime = "";

    public String Item1 = "";
    public String Item2 = "";
    public String Item3 = "";
    public String Item4 = "";
    public String Item5 = "";
    public String Item6 = "";
    public String Item7 = "";

    public String Qty1 = "";
    public String Qty2 = "";
    public String Qty3 = "";
    public String Qty4 = "";
    public String Qty5 = "";
    public String Qty6 = "";
    public String Qty7 = "";
}
