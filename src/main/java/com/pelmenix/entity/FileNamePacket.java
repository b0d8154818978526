package com.pelmenix.entity;

/**
 * The file names of one project's pictures, joined by "|". Every field starts as an empty string
 * rather than null.
 */
public class FileNamePacket {
    public String FileNames = "";
    public String Project = "";
    public String UserName = "";
}
