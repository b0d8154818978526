package com.pelmenix.entity;

/**
 * One job as the server lists it; Gson fills the fields by name. Every field starts as an empty
 * string rather than null.
 */
public class Project {
    public String ProjectId = "";
    public String FirstName = "";
    public String Address = "";
    public String Building = "";
    public String Borough = "";
    public String Utility = "";
    public String Status = "";
    public String Priority = "";
    public String Date = "";
    public String Time = "";
    public String ReschDate = "";
    public String ReschTime = "";
    public String ReschNotes = "";
    public String Phone1 = "";
    public String Phone2 = "";
    public String ContactName = "";
    public String ContactTel = "";
    public String Manger = "";
    public String TechComment = "";
}
