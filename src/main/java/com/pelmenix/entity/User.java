package com.pelmenix.entity;

/**
 * A user as the server returns it (filled by Gson) or as the local User table stores it. Password
 * stays null until set, so the empty User returned when no user is found never matches a typed
 * password; CCIPad checks it for null. Every other field starts as an empty string.
 */
public class User {
    public String uID = "";
    public String UserId = "";
    public String UserName = "";
    public String Password;
    public String Type = "";
    public String Phone = "";
}
