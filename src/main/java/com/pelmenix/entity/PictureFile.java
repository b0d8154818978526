package com.pelmenix.entity;

/**
 * One picture sent whole: PictureStream holds the file's bytes as Base64 text and PictureSize its
 * length in bytes. Every field starts as an empty string rather than null.
 */
public class PictureFile {
    public String PictureName = "";
    public String PictureSize = "";
    public String PictureStream = "";
}
