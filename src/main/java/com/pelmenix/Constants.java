/*
 * Holds mutable static values shared across the process. Some are key and file names used with the
 * meta file; others are runtime state such as currentUser and the Remote Config flags that CCIPad
 * loads. None of the fields is final, so any class can overwrite them.
 */
package com.pelmenix;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

public class Constants {
		public static String vzManagerName = "";
	public static String sTime = "StartTime";
	public static String eTime = "EndTime";
	public static String reSubmitt = "reSubmitt";
	public static String metaFileName = "meta.txt";
	public static String queueFileName = "queue.txt";
	public static String attemptFileName = "attempt.txt";
	public static String regID = "RegID";
	public static String user = "UserName";
	
	public static String uid = "uid";
    public static String selectedProject = ""; 
	public static String iProjectCount = "InstallProjectCount";
	public static String mProjectCount = "MDMTProjectCount";
	public static String cProjectCount = "CellProjectCount";
	/**
	 * Empty until login succeeds; CCIPad.onResume treats any non-empty value as logged in.
	 */
	public static String currentUser = "";
	public static boolean logEnabled = false;
    public static boolean showUID = false;
	public static FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * This value is used until CCIPad reads logUser from Remote Config.
	 */
	public static String logUser = "sampleuser";

	public static List<RejectedImage> RejectedList;
    public static boolean permLocationFine = false;
	public static boolean permLocationCoarse = false;
	public static boolean permStorageRead = false;
	public static boolean permStorageWrite = false;
	public static boolean permCamera = false;
	public static String PermissionMode = "";

}
