package com.pelmenix.entity;

/**
 * An error message for the server. It starts as an empty string rather than null.
 */
public class ErrorPacket {
    public String Message = "";
}
