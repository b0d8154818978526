package com.pelmenix.entity;

/**
 * A remote request for one picture of a project; Gson fills the fields by name. Every field starts
 * as an empty string rather than null.
 */
public class ImageRequest {
    public String Project = "";
    public String FileName = "";
    public String AndroidId = "";
}
