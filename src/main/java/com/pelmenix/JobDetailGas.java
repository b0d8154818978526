/*
 * Shows a photo checklist for the selected project: seventeen thumbnail slots, each tied to one
 * file in the project folder under the app root. Tapping a slot opens the camera aimed at that
 * file, or a signature dialog for the signature slot. The camera result then refreshes the
 * thumbnail, raises takenScreenPic and writes EXIF location and time. TakePicture hands the slot
 * to onActivityResult and onPhotoTaken only through lastImagePath and lastpicName, and
 * imageViewList maps each file name back to its view. Submitting is refused until takenScreenPic
 * reaches totalScreenPic; after that, the names of all files in the folder are sent to the web
 * service.
 */
package com.pelmenix;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.pelmenix.entity.FileNamePacket;
import com.pelmenix.io.FileInfo;
import com.pelmenix.io.WebServiceClient;

import java.io.File;
import java.util.Hashtable;

public class JobDetailGas extends AppCompatActivity implements LocationListener{

    /**
     * Full path the camera writes to; onActivityResult tags this file with EXIF data and
     * onPhotoTaken decodes it.
     */
    String lastImagePath;
	/**
	 * Slot file name, used as the key into imageViewList.
	 */
	String lastpicName;
	/**
	 * Project folder; InitializeLayoutControls sets it before the first Add call, and Add builds
	 * each slot path from it.
	 */
	String currentPath;
	private LocationManager locationManager;
	private String provider = "";
	int lastChoice = -1;
	Utility utility = new Utility();
	/**
	 * Keyed by slot file name; the seventeen names passed to Add are all distinct, so no view is
	 * replaced.
	 */
	Hashtable<String, ImageView> imageViewList = new Hashtable<String, ImageView>();
	/**
	 * Matches the seventeen Add calls in InitializeLayoutControls; OnClickSubmitt compares
	 * takenScreenPic against it, so the two must change together.
	 */
	private int totalScreenPic = 17;       
	/**
	 * Counted once for each slot whose file exists and is not dirty when the screen opens, and
	 * once for each other slot when its photo is taken.
	 */
	public int takenScreenPic = 0;            
	public boolean signTaken = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, since InitializeLayoutControls looks up the section
		// containers by id.
		setContentView(R.layout.job_detail_gas);
		
		try{
			// A screen recreated while the camera was open gets back the slot the result is for.
			if (savedInstanceState != null) {
				lastImagePath = savedInstanceState.getString("lastImagePath");
				lastpicName = savedInstanceState.getString("lastpicName");
			}
			/* Initialize all controls on layout */
			InitializeLayoutControls();
			// The Address extra is put by JobItemAdapter when it opens this screen; without extras
			// the getString call throws and the catch below shows the message.
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();         
	        
	        TextView txtFirst = (TextView) findViewById(R.id.txtFirst_gas);        
	        txtFirst.setText(Constants.selectedProject);
	        
	        TextView txtAddress = (TextView) findViewById(R.id.txtAddress_gas);
	                
	        txtFirst.setFocusable(true);
	        txtFirst.setFocusableInTouchMode(true);
	        txtFirst.requestFocus();
	        
	        txtAddress.setText(extras.getString("Address"));              
		}
		catch(Exception ex)
		{
			// A failure here leaves the screen open with whatever slots were built before it.
			utility.LogError(ex.getMessage());
			new Alerts().showMessage(this, ex.getMessage());
		}
	}
    /**
     * Inflates one slot row, appends it to the given section, loads its thumbnail if the file
     * already exists, and wires the tap that takes or retakes it.
     */
    private void Add(LinearLayout linear, final String strTitle, final String filename)
    {
    	String path;
        final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rowView = inflater.inflate(R.layout.pic_item, null);
        // Fixed 200 by 100 pixel cell with a 10 pixel left gap between slots.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(200, 100);
        params.setMargins(10,0,0, 0);
        final TextView lbl = (TextView)rowView.findViewById(R.id.txtTitle);
        lbl.setText(strTitle);
        linear.addView(rowView,params);
        path = currentPath +"/"+filename;
        File imgFile = new File(path);
        final ImageView img = (ImageView)rowView.findViewById(R.id.thumbImage);
        final ComplexEntity entity = new  ComplexEntity();
       
        		
        // A slot counts as taken only if its file exists and utility.IsInDirty does not report the
        // name. Otherwise the thumbnail keeps the inflated default and entity Path stays unset, so
        // onPhotoTaken counts the slot once its photo is taken.
        if(imgFile.exists())
       {
    	    entity.Name = filename;	                
    	    if(!utility.IsInDirty(entity.Name))
    	    {
    	      entity.Path =imgFile.getAbsolutePath();
    	      BitmapFactory.Options options = new BitmapFactory.Options();
    	      // A sample size of 4 decodes a quarter of each side, so a 4000 by 3000 photo becomes
    	      // a 1000 by 750 thumbnail; RGB_565 uses 2 bytes per pixel instead of the default 4,
    	      // about 1.5 MB here.
    	      options.inSampleSize = 4;
    	      options.inPreferredConfig = Bitmap.Config.RGB_565;    
    	      img.setImageBitmap(BitmapFactory.decodeFile(entity.Path,options));
    	      takenScreenPic++;
    	    }
     }        
     entity.ImgView = img;	        
     // The tag carries the entity so onPhotoTaken can read and update its Path from the view
     // alone.
     img.setTag(entity);	        
     imageViewList.put(filename, img);
     registerForContextMenu(img);
     
     img.setOnClickListener(new View.OnClickListener() {
  		@Override
  		public void onClick(View v) {
  			try{
  				 if(currentPath !="NONE")
  				 {	        		   
  					   // Only a name ending in sign.jpg opens the signature dialog with the file
  					   // path and thumbnail; every other slot goes to the camera.
  					   if (filename.endsWith("sign.jpg")) 
	        			   Alerts.showSign(JobDetailGas.this,currentPath + "/" + filename,img,JobDetailGas.this);   
	        		   else
	  					   TakePicture(0,filename); 
  				 }
  				 else 
  					new Alerts().showMessage(JobDetailGas.this, "All picture are taken already for this project");   				 	  					
  			  }
  			  
                 catch(Exception ex)
  			   {
  			    utility.LogError(ex.getMessage());
  			    new Alerts().showMessage(JobDetailGas.this, ex.getMessage());
  			   }
  			}
  	   });  
    }
	private void InitializeLayoutControls()
	{
		try{
			FileInfo fileInfo = new FileInfo();
			// Constants.selectedProject is set by JobItemAdapter before this screen starts, so
			// each project gets its own folder.
			currentPath = fileInfo.GetAppRootFolder().getAbsolutePath()+"/"+Constants.selectedProject;			
			File f = new File(currentPath);
			// mkdir creates only the last level, so the app root folder must already exist.
			if(!f.exists())
			   f.mkdir();
			
			// Five sections take 6, 3, 3, 2 and 3 slots, seventeen in all.
			LinearLayout layout = (LinearLayout)findViewById(R.id.layout_gas_side);
      
			
			Add(layout, "STATION FRONT", "station_front.jpg");
			Add(layout, "STATION SIDE 1","station_side_1.jpg");
			Add(layout, "STATION SIDE 2","station_side_2.jpg");
			Add(layout, "STATION BACK", "station_back.jpg");
			Add(layout, "STATION NAME","station_name_1.jpg");
			Add(layout, "STATION NAME","station_name_2.jpg");
						 
			layout = (LinearLayout)findViewById(R.id.layout_gas_utility);
	        
			Add(layout, "UTILITY ROOM 1","u_room_1.jpg");
			Add(layout, "UTILITY ROOM 2","u_room_2.jpg");
			Add(layout, "UTILITY ROOM 3","u_room_3.jpg");
			
			layout = (LinearLayout)findViewById(R.id.layout_gas_panel);
	        
			Add(layout, "PANEL 1","panel_1.jpg");
			Add(layout, "PANEL 2","panel_2.jpg");
			Add(layout, "PANEL 3","panel_3.jpg");
			
			layout = (LinearLayout)findViewById(R.id.layout_gas_meter);
	        
			Add(layout, "METER 1", "meter_1.jpg");
			Add(layout, "METER 2", "meter_2.jpg");
			
			layout = (LinearLayout)findViewById(R.id.layout_gas_pts);
	        
			Add(layout, "PTS LOC 1", "pts_loc_1.jpg");
			Add(layout, "PTS LOC 2", "pts_loc_2.jpg");		
			// Its name ends in sign.jpg, so the tap handler in Add routes it to the signature
			// dialog rather than the camera.
			Add(layout, "Customer Sign", "sign.jpg");
			
	       
		}
		catch(Exception ex)
		{
			utility.LogError(ex.getMessage());
			new Alerts().showMessage(this, ex.getMessage());
		}
	}
	public void OnClickSubmitt(View view)
	{	
		try{
			// For example, with 16 of 17 slots counted the user gets the reminder and nothing is
			// sent.
			if (takenScreenPic < totalScreenPic )
				new Alerts().showMessage(this, "Please take all pictures of this screen first");   			
	        else 
	        {
	        	String fileNames="";	        	
                // This local currentPath shadows the field and is rebuilt the same way from the
                // app root and selected project.
                String currentPath = new FileInfo().GetAppRootFolder().getAbsolutePath()+"/"+Constants.selectedProject;                
                File dir = new File(currentPath);
                // listFiles returns null when the folder is missing or unreadable; an empty name
                // list is then still sent.
                File[] files = dir.listFiles();                                                      
				if (files != null) 
                   for (int i = 0; i < files.length; ++i) {
                       File file = files[i];
                       // Every file in the folder is listed, not only slot files, each followed by
                       // a bar, so meter_1.jpg and sign.jpg give "meter_1.jpg|sign.jpg|", in the
                       // order listFiles returns them.
                       if (file.isFile()) 
                    	   fileNames += file.getName()+"|";
                   }
				WebServiceClient client = new WebServiceClient();
				FileNamePacket packet = new FileNamePacket();
				packet.FileNames = fileNames;
				packet.Project = Constants.selectedProject;
				packet.UserName = Utility.userName;  
				client.sendFileNamesPacket(packet);
			}
			
  		  }
		  catch(Exception ex)
		  {
			utility.LogError(ex.getMessage());
 		    new Alerts().showMessage(this, ex.getMessage());
		  }
	}
	/**
	 * The target path and name are stored in fields, and kept in the saved state, because the
	 * camera result identifies the slot only through lastImagePath and lastpicName.
	 */
	public void TakePicture(int index, String picName) { 		
		try{
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	        lastImagePath = currentPath+"/"+picName;
	        lastpicName = picName;
	  		
	        File file  = new File(lastImagePath);
			
			// getUriForFile throws IllegalArgumentException if the path lies outside the
			// provider's configured roots; the catch below then reports it.
			Uri outputFileUri = FileProvider.getUriForFile(getApplicationContext(),
					getString(R.string.file_provider_authority),
					file);
			
			// On API 21 and below the content URI is also placed in ClipData with read and write
			// grants so the camera app may write to it.
			if (Build.VERSION.SDK_INT <= 21) {
				cameraIntent.setClipData(ClipData.newRawUri("", outputFileUri));
				cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			
	        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
	        cameraIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        cameraIntent.putExtra("title","TAKE PICTURE");
		// If no app handles image capture, nothing starts and no message is shown; the request
		// code is 0.
		if (cameraIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
			startActivityForResult(cameraIntent, 0);
		}
		}
		catch(Exception ex)
		{
			utility.LogError(ex.getMessage());
			new Alerts().showMessage(this, ex.getMessage());
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("lastImagePath", lastImagePath);
		outState.putString("lastpicName", lastpicName);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Switches on resultCode, not requestCode. A cancel still runs onPhotoTaken, which counts the
		// slot only if its file exists.
		switch (resultCode)
		{
		    case Activity.RESULT_CANCELED:
		    	Log.i("MakeMachine", "User cancelled");
		    	onPhotoTaken(data);
		    	break;	     
		    case Activity.RESULT_OK:           
           	   // onPhotoTaken runs before the EXIF edits, so the thumbnail is decoded from the
           	   // file as the camera wrote it.
           	   onPhotoTaken(data);
                try{ 
		           Location location = GetLocation();
		           ExifHelper exif = new ExifHelper();
		           // Without a fix the photo is tagged with latitude and longitude 0.0.
		           if(location!=null)
		        	  exif.AddGeoInfo(lastImagePath, location.getLatitude(), location.getLongitude());
		           else
		        	  exif.AddGeoInfo(lastImagePath, 0.0, 0.0);
		           exif.AddDateTimeInfo(lastImagePath);
                }
		        catch(Exception ex)
		        {
		         // EXIF failures are only logged; the thumbnail and counter are already updated.
		         utility.LogError(ex.getMessage());
		        }     
		    break;
		}
	}
	protected void onPhotoTaken(Intent data)
	{			
		try{
			      // If lastpicName names no slot, or no file was written, nothing changes.
			      ImageView img = imageViewList.get(lastpicName);
			      if(img!=null && new File(lastImagePath).exists())
			      {
			     	  BitmapFactory.Options options = new BitmapFactory.Options();
			          options.inSampleSize = 4;
			          options.inPreferredConfig = Bitmap.Config.RGB_565;
			          img.setImageBitmap(BitmapFactory.decodeFile(lastImagePath,options));
			          ComplexEntity entity = (ComplexEntity)img.getTag();
			          // A retake of a slot already counted counts no more.
			          if(entity.Path.equals(""))
			        	  takenScreenPic++;
			          entity.Path = lastImagePath;
			          img.setTag(entity);
			      } 	   
        }
		catch(Exception ex)
		{
			utility.LogError(ex.getMessage());
			new Alerts().showMessage(this, ex.getMessage());
		}
	}
	/**
	 * Registers this activity for GPS updates at most every 2000 ms or 5000 m, then returns the
	 * cached GPS fix, which can be null, and is null without the location permission. onDestroy
	 * removes the registration.
	 */
	public Location GetLocation()
	 {	
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED)
			return null;
		// The permission was checked just above; each call repeats the registration for this same
		// listener.
		locationManager.requestLocationUpdates("gps", 2000, 5000, this);
		provider = locationManager.getBestProvider(criteria, false);
		// The fix is read from the gps provider's cache; no new fix is awaited, so it can be stale
		// or null.
		Location location = locationManager.getLastKnownLocation("gps");
		return location;
	 }
	@Override
	protected void onDestroy() {
		// locationManager stays null if GetLocation never ran, as when no photo was confirmed.
		if (locationManager != null)
			locationManager.removeUpdates(this);
		super.onDestroy();
	}
	/**
	 * Updates arrive here and are ignored; GetLocation only reads the last known fix.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}
	@Override
	public void onProviderDisabled(String provider) {
	}
	@Override
	public void onProviderEnabled(String provider) {
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
