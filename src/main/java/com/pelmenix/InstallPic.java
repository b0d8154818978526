package com.pelmenix;

public class InstallPic {

    public byte[] PictureStream;
    public String PictureName = "";
    /**
     * Text flag defaulting to "true". PictureName defaults to empty.
     */
    public String IsFirstChunk = "true";

}
