/*
 * Builds a tabbed screen that hosts four job or queue activities, after sending leftover log files
 * to cloud storage and possibly starting a new logcat capture. Log files in the CCIPad/log folder
 * on external storage are uploaded under logs/ followed by the current user. Each file is deleted
 * only after its upload succeeds, so a failed file is retried on a later launch. When logging is
 * enabled for the configured user, logcat writes into a new file in that folder, which a later
 * launch uploads. Tab changes set the Utility screen flags and refresh the list of the activity
 * held in Utility.currentContext.
 */
package com.pelmenix;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.TabHost;
import android.widget.Toast;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.IOException;

public class JobsRoot extends TabActivity implements TabHost.OnTabChangeListener
{	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        try{
        	setContentView(R.layout.root);
        	Log.d("MyTAG","Current User: "+Constants.currentUser);

			try {
				// Each user's logs go under their own folder in the default storage bucket.
				StorageReference logReference = FirebaseStorage.getInstance().getReference().child("logs/" + Constants.currentUser);
				// 1. Ensure that the storage is available for read/write
				if (isExternalStorageWritable()) {
					// 2. Working directory for this app
					File dir = new File(Environment.getExternalStorageDirectory() + "/CCIPad");

					if (!dir.exists()) {
						dir.mkdir();
					}

					// When the log folder is new it is only created; uploads run only when it
					// already existed.
					File logdir = new File(dir + "/log");
					if (!logdir.exists()) {
						logdir.mkdir();
					} else {

						// Check if log files exist, and upload them
						File currentPath = new File(logdir.getAbsolutePath());
						File[] files = currentPath.listFiles();
						if (files != null)
						for (int i = 0; i < files.length; ++i) {
							final File file = files[i];
							if (file.isFile()) {
								final StorageReference fileRef = logReference.child(file.getName());

								fileRef.getMetadata()
										.addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
											@Override
											public void onSuccess(StorageMetadata storageMetadata) {
											}
										})
										.addOnFailureListener(new OnFailureListener() {
											@Override
											public void onFailure(Exception e) {
											}
										});


								// The continuation rethrows a failed upload so the complete
								// listener sees the failure; on success it fetches the download
								// URL, and only then is the local file deleted.
								fileRef.putFile(Uri.fromFile(file))
										.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
											@Override
											public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) throws Exception {
												if (!task.isSuccessful()) {
													throw task.getException();
												}
												return fileRef.getDownloadUrl();
											}
										})
										.addOnCompleteListener(new OnCompleteListener<Uri>() {
											@Override
											public void onComplete(Task<Uri> task) {
												if (task.isSuccessful()) {
													Uri downloadUri = task.getResult();
													Log.d("MyTAG", "File Uploaded: " + downloadUri);
													file.delete();
												}
												else
													Toast.makeText(JobsRoot.this, "upload failed: " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
											}
										});
							}
						}
					}

					if (Constants.logEnabled && Constants.currentUser.equals(Constants.logUser.toString())) {
						// 3. Find the file if it exists
						File file_main = new File(logdir, "logcat" + System.currentTimeMillis() + ".txt");
						if (!file_main.exists()) {
							// 4. Create the log file
							file_main.createNewFile();
						}

						// 5. Begin collection of logs
						Runtime.getRuntime().exec("logcat -f " + file_main);
						Log.d("MyTAG", "Logging Enabled! ");
					} else
						Log.d("MyTAG", "Logging Disabled! ");



				} else if (isExternalStorageReadable()) {
					// only readable
					Log.d("MyTAG", "External Storage Readable!");
				} else {
					// neither readable or writable
					Log.d("MyTAG", "External Storage Not Accessible!");
				}
			} catch (IOException e) {
				// Only IOException is handled here, and tab setup still runs after it; other
				// exceptions reach the outer catch and skip the tabs.
				Log.d("MyTAG", "External Storage IO ERROR! " + e.getMessage());
				e.printStackTrace();
				new Alerts().showMessage(this, e.getMessage());
			}

        	// Utility.setContext receives the host activity before the tabs and their activities
        	// are created.
        	Utility.setContext(this);
        	Resources res = getResources(); // Resource object to get Drawables
            TabHost tabHost = getTabHost();  // The activity TabHost
            TabHost.TabSpec spec;  // Resusable TabSpec for each tab
            Intent intent;  // Reusable Intent for each tab

            // Create an Intent to launch an Activity for the tab (to be reused)
            intent = new Intent().setClass(this, JobsView.class);

            // Initialize a TabSpec for each tab and add it to the TabHost
            spec = tabHost.newTabSpec("install")
            		.setIndicator("Install Jobs", res.getDrawable(R.drawable.install))
            		.setContent(intent);

            tabHost.addTab(spec);

            // Do the same for the other tabs
            intent = new Intent().setClass(this, DRCJobsView.class);
      
            spec = tabHost.newTabSpec("drc")
        	.setIndicator("MD-MT Jobs", res.getDrawable(R.drawable.drc))
        	.setContent(intent);

            tabHost.addTab(spec);
            
            
            intent = new Intent().setClass(this, CellJobsView.class);
            
            spec = tabHost.newTabSpec("cell")
        	.setIndicator("Gas-Station Jobs", res.getDrawable(R.drawable.cell))
        	.setContent(intent);

            tabHost.addTab(spec);
            
            intent = new Intent().setClass(this, QueueJobsView.class);
            
            spec = tabHost.newTabSpec("queue")
        	.setIndicator("Image Queue", res.getDrawable(R.drawable.call))
        	.setContent(intent);

            tabHost.addTab(spec);

                      
           // The listener is attached after the first tab is selected, so startup does not run
           // onTabChanged or its refresh.
           tabHost.setCurrentTab(0);
           tabHost.setOnTabChangedListener(this);         
        }
        catch(Exception ex)
        {
        	Utility.LogError(ex.getMessage());
        	new Alerts().showMessage(this, ex.getMessage());
        }
   }
  private void OnTabChangeListener() {
   
    }          
  @Override
  public void onTabChanged(String tabId) {
    try{
      // Each branch sets exactly one screen flag and refreshes the activity in
      // Utility.currentContext, cast to that tab's type; a mismatch throws ClassCastException,
      // which the catch shows. The queue tab changes no flag and refreshes nothing.
      if (tabId == "install") // Install Jobs
      {
         Utility.isAtJobScreen = true;
         Utility.isAtMDMTScreen = false;
         Utility.isAtCellSceen = false;
         ((JobsView) Utility.currentContext).refreshProjects();
     }
     else if (tabId == "drc") // DRC start
     {
       Utility.isAtJobScreen = false;
       Utility.isAtMDMTScreen = true;
       Utility.isAtCellSceen = false;
       ((DRCJobsView) Utility.currentContext).refreshProjects();
      }
     else if (tabId == "cell") // CELL start   
      {      	
       Utility.isAtJobScreen = false;
       Utility.isAtMDMTScreen = false;
       Utility.isAtCellSceen = true;
       ((CellJobsView) Utility.currentContext).refreshProjects();
      }
	 }
	 catch(Exception ex)
	 {
	     Utility.LogError(ex.getMessage());
   	     new Alerts().showMessage(this, ex.getMessage());
	 }
	}

	/**
	 * Writable only in the MEDIA_MOUNTED state.
	 */
	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Readable also when mounted read-only.
	 */
	public boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) ||
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}


    
}
