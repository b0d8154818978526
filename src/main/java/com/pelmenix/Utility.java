package com.pelmenix;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.firebase.client.Firebase;
import com.pelmenix.entity.PictureFile;
import com.pelmenix.entity.Project;
import com.pelmenix.io.FileInfo;
import com.pelmenix.io.WebServiceClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Shared static state (logged-in user, device id, which job list is showing) and small helpers.
 */
public class Utility {

	private static final String TAG = "Utility";

	/**
	 * Login name, set by CCIPad on login. "" means nobody is logged in.
	 */
	public static String userName = "";
	/**
	 * The logged-in user's uID from the server.
	 */
	public static String userId = "";
	public static String DeviceId = "";
	/**
	 * Last push message, stored before DialogActivity is started.
	 */
	public static String JobRefreshMode = "";
	/**
	 * The screen last passed to setContext or set by a job list's onResume.
	 */
	public static Context currentContext;
	public static int currentMDMTJobs = 0;
	/**
	 * Install job count from the last list load.
	 */
	public static int appJobs = 0;
	public static boolean isAtJobScreen = false;
	public static boolean isAtMDMTScreen = false;
	public static boolean isAtCellSceen = false;
	public static boolean isAtQueueSceen = false;

	/**
	 * Logs to logcat and appends to Error.txt in the app root folder. Called from catch blocks, so
	 * it never throws; a null message is logged as "null". When the app root folder does not exist
	 * yet, only logcat gets the message.
	 */
	public static void LogError(String message)
	{
		try
		{
			Log.e(TAG, String.valueOf(message));
			// Built here rather than through FileInfo.GetAppRootFolder, whose catch calls back
			// into LogError.
			File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CCIPad");
			new FileInfo().WriteErrorFile(root, message);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Could not write the error file", e);
		}
	}

	/**
	 * There is no crash reporting service, so the throwable goes to logcat only.
	 */
	public static void ReportCrash(Throwable e)
	{
		Log.e(TAG, "Crash reported", e);
	}

	/**
	 * Sets the current screen and gives the Firebase client its Android context. Firebase keeps
	 * the application context from the first call only.
	 */
	public static void setContext(Context context)
	{
		currentContext = context;
		Firebase.setAndroidContext(context);
	}

	/**
	 * The device's ANDROID_ID, or "unknown" when the system has none.
	 */
	public static String GetID(Context context)
	{
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null)
			id = Build.UNKNOWN;
		return id;
	}

	/**
	 * The app's versionName, or "" when it cannot be read.
	 */
	public static String getCurrVersion(Context context)
	{
		return Alerts.getCurrVersion(context);
	}

	/**
	 * Device time as yyyy/MM/dd HH:mm:ss.
	 */
	public static String getDateTime()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		GregorianCalendar cal = new GregorianCalendar();
		return sdf.format(cal.getTime());
	}

	/**
	 * Server time as the server formats it, or device time from getDateTime when the server gives
	 * nothing.
	 */
	public static String getServerDateTime()
	{
		String time = new WebServiceClient().GetServerTime();
		if (time.equals(""))
			time = getDateTime();
		return time;
	}

	public static boolean isGPSON(Context context)
	{
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Opens the location settings so the user can turn GPS on.
	 */
	public static void switchGPSON(Context context)
	{
		context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	/**
	 * True when there is an active, connected network.
	 */
	public static boolean isNetwork(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Opens the wireless settings so the user can connect.
	 */
	public static void switchNetworkON(Context context)
	{
		context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}

	public static void setAppJobs(int jobs)
	{
		appJobs = jobs;
	}

	public static String readInputStreamAsString(InputStream in) throws IOException
	{
		return WebServiceClient.readInputStreamAsString(in);
	}

	/**
	 * Sends the whole file at path to the server as fileName through WebServiceClient.UploadFile.
	 * Throws when the file cannot be read, so a caller uploading several files stops at the first
	 * missing one.
	 */
	public static void uploadDRCPic(String path, String fileName, Context context) throws Exception
	{
		FileInputStream in = new FileInputStream(path);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		int len;
		while ((len = in.read(chunk)) > 0)
			buf.write(chunk, 0, len);
		in.close();

		PictureFile picture = new PictureFile();
		picture.PictureName = fileName;
		picture.PictureSize = String.valueOf(buf.size());
		picture.PictureStream = Base64.encodeToString(buf.toByteArray(), Base64.NO_WRAP);
		new WebServiceClient().UploadFile(picture, context);
	}

	/**
	 * The ProjectId of the job with the highest priority, which is the lowest Priority number, for
	 * example "1" before "2". Jobs with an empty Priority are skipped, and so are null entries and
	 * Priority values that are not numbers (those are logged). Returns "" when no job has a
	 * priority; on a tie the first job in the list wins.
	 */
	public String GetHighPriorityJob(List<Project> jobs)
	{
		String jobId = "";
		int highest = Integer.MAX_VALUE;
		for (Project job : jobs)
		{
			if (job == null || job.Priority.equals(""))
				continue;
			try
			{
				int priority = Integer.parseInt(job.Priority.trim());
				if (priority < highest)
				{
					highest = priority;
					jobId = job.ProjectId;
				}
			}
			catch (Exception e)
			{
				LogError(e.getMessage());
			}
		}
		return jobId;
	}

	/**
	 * True when the list holds a null entry, which GetHighPriorityJob could not rank.
	 */
	public boolean IsAnyNull(List<Project> jobs)
	{
		return jobs.contains(null);
	}

	/**
	 * True when fileName of the selected project is in Constants.RejectedList, so its picture has
	 * to be taken again. False while no rejected list has been loaded.
	 */
	public boolean IsInDirty(String fileName)
	{
		if (Constants.RejectedList == null)
			return false;
		for (RejectedImage image : Constants.RejectedList)
		{
			if (image.Project.equals(Constants.selectedProject) && image.Filename.equals(fileName))
				return true;
		}
		return false;
	}
}
