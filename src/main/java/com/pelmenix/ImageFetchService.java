package com.pelmenix;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.pelmenix.entity.ImageRequest;
import com.pelmenix.io.FileInfo;
import com.pelmenix.io.FileUploader;
import com.pelmenix.io.WebServiceClient;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Started service that polls on a Timer; onBind returns null, so clients can only start it, not
 * bind to it.
 */
public class ImageFetchService extends Service {

	
	private final int TIMER_DELAY = 1000;
	private final int TIMER_PERIOD = 10000;
	long lasttime =-1;
	
	boolean isInUpload = false;

	Timer monitoringTimer;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		startMonitoringTimer();
		super.onStart(intent, startId);
	}
	
	/**
	 * The first call only records the time and returns true. After that it returns true, and
	 * resets the mark, once more than 30000 ms have passed. With 10000 ms ticks this fires about
	 * every third or fourth tick.
	 */
	public boolean isTimePassed() 
	{
		boolean b = false;
		if(lasttime==-1)
		{
			lasttime = System.currentTimeMillis();
			return true;
		}
		try
		{
			long st = System.currentTimeMillis();
			Log.v("Fetch_LOG_", String.valueOf(st));
			long timediff = st-lasttime;
			Log.v("Fetch_LOG_", String.valueOf(timediff));
			// Strictly greater: a gap of exactly 30000 ms waits for the next tick.
			if((timediff-30000)>0)
			{
				lasttime = System.currentTimeMillis();
				Log.v("Fetch_LOG_","HIT");
				b = true;
						
			}
		}
		catch(Exception ex)
		{
			Utility.LogError(ex.getMessage());
		}
		return b;
		
	  
	}

	private void startMonitoringTimer() {
		monitoringTimer = new Timer();
		monitoringTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				try {

					if(isTimePassed())
					{
						// The queue upload is skipped while userName is empty, but the remote
						// fetch below still runs.
						if(!"".equals(Utility.userName))
						{
							// Get Queue and upload queue file here.
							FileInfo fileinfo = new FileInfo();
							
							try
							{
								WebServiceClient webservice = new WebServiceClient();
								// Quotes are stripped from the response before parsing. Only
								// "true" (any case) gives true; any other text gives false.
								Boolean queueFlag = Boolean.valueOf(webservice.GetQueueFlag(Utility.userName).replace("\"", "").trim());
								if(queueFlag == true)
								{
									// Create file uploader
									FileUploader fileuploader = new FileUploader();
									
									File f = fileinfo.GetAppRootFolder();
									File storageRoot = Environment.getExternalStorageDirectory();
									
									
									String filepath =f.getAbsolutePath()+"/"+Constants.queueFileName;
									String geolocationPath =storageRoot.getAbsolutePath()+"/"+"geolocation";
									
									// The geolocation file at the external storage root is
									// uploaded before the queue file in the app root folder.
									fileuploader.UploadQueueFile(geolocationPath, "geolocation", Utility.userName);
									
									fileuploader.UploadQueueFile(filepath, Constants.queueFileName,Utility.userName);
								}
							}
							catch(Exception ex)
							{
								Utility.LogError(ex.getMessage());
							}
						}
						WebServiceClient webservice = new WebServiceClient();
						List<ImageRequest> lstImageRequest = webservice.GetRemoteFetch();
						int lastIndex =lstImageRequest.size()-1;
						for(int i=0;i<lstImageRequest.size();i++)
						{
							ImageRequest r = lstImageRequest.get(i);
							if(i==lastIndex)
							{
								r = lstImageRequest.get(i);
							}
							String filepath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/CCIPad";
							File root = new File(filepath);
							File f = new File(filepath+"/"+r.Project);
					        if(f.exists())
					        {    
					        	FileInfo fileInfo = new FileInfo();
					            filepath = f.getAbsolutePath()+"/"+r.FileName;
					            File imageFile = new File(filepath);
					            // Canonical containment keeps a Project or FileName holding ".."
					            // from reaching files outside CCIPad.
					            if(imageFile.exists() && isInsideFolder(root, imageFile))
					            {
					            	ProcessUpload(filepath, r.Project, r.FileName);
					            	// At most one file is uploaded per tick: the first request
					            	// whose file exists.
					            	break;
					            }
					        }
						}
					}
				} catch (Exception ex) {
					// Failures on a tick go to the error file in the app root, and the timer keeps
					// running.
					try {
						FileInfo info = new FileInfo();
						info.WriteErrorFile(info.GetAppRootFolder(), ex.getMessage());
					} catch (Exception e) {
						Utility.LogError(e.getMessage());
					}
				}

			}

		}, TIMER_DELAY, TIMER_PERIOD);
	}

	/**
	 * The trailing separator stops a sibling such as "CCIPad2" from matching "CCIPad". A path that
	 * cannot be canonicalized counts as outside.
	 */
	private boolean isInsideFolder(File folder, File file)
	{
		try
		{
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		}
		catch(IOException ex)
		{
			return false;
		}
	}
	/**
	 * Process upload of file
	 * @param filepath
	 * @param projectname
	 * @param filename
	 */
	
	private void ProcessUpload(String filepath, String projectname , String filename)
	{
		// Guard flag. It is cleared after every attempt, whatever the upload returned.
		if(isInUpload == false)
		{
			isInUpload = true;
			String file = filename;
			// For a known suffix, the upload name becomes project plus suffix, e.g. "x-before.jpg"
			// in project P becomes "P-before.jpg". Other names are sent unchanged.
			if(filepath.endsWith("-before.jpg"))
			{
				file = projectname+	"-before.jpg";	
			}
			else if(filepath.endsWith("-after.jpg"))
			{
				file = projectname+	"-after.jpg";
			}
			else if(filepath.endsWith("-inprogress.jpg"))
			{
				file = projectname+	"-inprogress.jpg";
			}
			else if(filepath.endsWith("-front.jpg"))
			{
				file = projectname+	"-front.jpg";
			}
			else if(filepath.endsWith("-green.jpg"))
			{
				file = projectname+	"-green.jpg";
			}
			else if(filepath.endsWith("-red.jpg"))
			{
				file = projectname+	"-red.jpg";
			}
			else if(filepath.endsWith("-exposed.jpg"))
			{
				file = projectname+	"-exposed.jpg";
			}
			else if(filepath.endsWith("-sign.jpg"))
			{
				file = projectname+	"-sign.jpg";
			}
			// Create file uploader
            FileUploader fileuploader = new FileUploader();
            // Call upload image 
            isInUpload = fileuploader.UploadImageViaMime(filepath, projectname, file);
            isInUpload = false;
		}
	}



}
