/*
 * Holder for one rejected image's details; every field is a public string that starts empty.
 */
package com.pelmenix;

public class RejectedImage {

    public String Project = "";
    public String Building = "";
    public String Filename = "";
    public String RejectedBy = "";
    public String Notes = "";
    public String RejectionDateTime = "";
    public String IsPending = "";


}
