/*
 * Shows one job's details from the launching intent's extras, takes its four photos in a fixed
 * order (front, red, exposed, green) and a customer signature into the project folder, and submits
 * a DataPacket for the job. onCreate fills the views and calls init, which reads the folder, shows
 * thumbnails and captions for files already there, and picks the next slot in currentMode and
 * currentPath. A tap runs takePicture, which reruns init and opens a camera intent that writes to
 * currentPath; onActivityResult then calls onPhotoTaken, which resizes the photo, makes a
 * thumbnail and caption, and adds EXIF data. Start time, end time and the resubmit flag are kept
 * as keys in projectNo + ".txt" in the project folder through FileInfo. Submitting writes the file
 * paths to the queue meta file and runs LongOperation, which sends packet in the background;
 * packet, the taken flags and the static filesUploaded and errorMessage are shared between these
 * steps.
 */
package com.pelmenix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.pelmenix.entity.InitialDataPacket;
import com.pelmenix.io.FileInfo;
import com.pelmenix.io.FileUploader;
import com.pelmenix.io.WebServiceClient;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The LocationListener callbacks below are empty; the activity is registered only so that
 * requestLocationUpdates has a listener, and positions are read with getLastKnownLocation. The
 * Runnable run method is also empty.
 */
public class JobTable extends AppCompatActivity implements LocationListener, Runnable {
	protected Spinner spinner;
	protected ImageView frontImage;
	protected ImageView redImage;
	protected ImageView greenImage;
	protected ImageView exposedImage;
	/**
	 * Key in the saved-state bundle that holds frontTaken across recreation.
	 */
	protected final String PHOTO_TAKEN="photo_taken";
	protected TextView txtProjectId;
	protected TextView txtAddress;
	protected TextView txtManager;
	protected TextView txtContact;
	protected TextView txtContactTel;
	protected TextView txtTechComment;
	protected TextView txtTel;
	protected TextView txtAltTel;
	protected TextView txtBorough;
	protected TextView txtUtility;
	protected TextView txtReschedDate;
	protected TextView txtReschedTime;
	protected TextView txtReschedNotes;
	/**
	 * Taken from the "UserName" extra; it is sent as packet.UserId and as ip.TechName.
	 */
	protected String userName=""; 
	/**
	 * Holds "FRONT", "RED", "EXPOSED", "GREEN" or "NONE". init sets it, and makeCaption and
	 * onPhotoTaken decide from it which slot's fields and views to update.
	 */
	protected String currentMode ="FRONT";
	/**
	 * Target file for the camera intent; init sets it to "NONE" once all four full-size files
	 * exist.
	 */
	protected String currentPath ="";
	/**
	 * onCreate replaces this default with the project folder path plus "/", and init builds every
	 * image path from it.
	 */
	protected String baseDir ="/sdcard/images/"; 
	/**
	 * Full-size photo path; the Thumb path next to it holds the shown thumbnail. For projectNo
	 * "P12" these are baseDir + "P12-front.jpg" and baseDir + "P12-front-Thumb.jpg".
	 */
	protected String frontPath;
	protected String frontPathThumb;
	
	protected String redPath;
	protected String redPathThumb;
	
	protected String greenPath;
	protected String greenPathThumb;
	
	protected String exposedPath;
	protected String exposedPathThumb;

	protected String signPath;
	/**
	 * Each flag is set by init when the slot's full-size file exists, and by onPhotoTaken; a
	 * delete clears it. clickSubmitt needs all four plus signTaken.
	 */
	protected boolean frontTaken = false;
	protected boolean greenTaken = false;
	protected boolean redTaken = false;
	protected boolean exposedTaken = false;
	protected boolean signTaken = false;
	protected ImageView signImage;
	/**
	 * Set only when the front photo is deleted. A later front tap then skips SaveStartTime, so the
	 * start time stored first is kept; LongOperation clears it after a send.
	 */
	protected boolean photoDeleted = false;
	/**
	 * Collects start and end times, per-photo times and coordinates, status and user, and is sent
	 * whole by LongOperation.
	 */
	public DataPacket packet = new DataPacket(); 
	private LocationManager locationManager;
	private String provider = "";
	private Button btnSubmitt;
	private String currentJobStatus ="";
	/**
	 * Preselected index for getStatus's dialog, replaced by each pick there.
	 */
	int currentStatusChoice = 3;
	ProgressDialog progressDialog;
	/**
	 * Replaced in onCreate by the "ProjectId" extra; it prefixes every file name and names the
	 * project folder and metadata file.
	 */
	String projectNo = "projNo";
	/**
	 * Static, so the text set by LongOperation is also seen by handler.
	 */
	static String errorMessage ="";
	/**
	 * Read from the metadata file in onCreate; when true, clickSubmitt skips the photo and
	 * signature checks.
	 */
	boolean reSubmitt = false;
	/**
	 * Static result of the last send: onPreExecute sets it to false and doInBackground sets it to
	 * true only for an empty reply.
	 */
	static boolean filesUploaded;
	private String currBuilding = "";
	protected TextView txtImageName1;
	protected TextView txtImageName2;
	protected TextView txtImageName3;
	protected TextView txtImageName4;
	
	protected TextView txtImageTime1;
	protected TextView txtImageTime2;
	protected TextView txtImageTime3;
	protected TextView txtImageTime4;
	protected TextView txtImagePosition1;
	protected TextView txtImagePosition2;
	protected TextView txtImagePosition3;
	protected TextView txtImagePosition4;
	/**
	 * Written by onCreateContextMenu and read by both item handlers, so View and Delete act on the
	 * image whose menu opened last.
	 */
	String currentImageUnderMenu = "NONE";
	/**
	 * Set true by a "true" reply to the front tap, or by init finding a readable front thumbnail.
	 */
	boolean isStartTimeValid=false;
	/**
	 * Filled and sent by clickAttempt; between calls it keeps its field values, coordinates
	 * included.
	 */
	public InitialDataPacket ip = new InitialDataPacket(); 
	@Override
    public void onCreate(Bundle state) {
        super.onCreate(state);				
        setContentView(R.layout.job_table_ex);
        // Any exception here, such as a null Bundle when the intent has no extras, is logged,
        // shown and mailed, and the screen keeps whatever views were set by then.
        try{
        	Intent appLaunchedIntent = getIntent();
			Bundle b = appLaunchedIntent.getExtras();
			// onBackPressed sets isAtJobScreen back to true when this screen is left.
			Utility.isAtJobScreen = false;
			Utility.isAtMDMTScreen = false;
			Utility.isAtCellSceen = false;
			Utility.isAtQueueSceen = false;
			Utility.setContext(this);
			
			txtProjectId = (TextView) this.findViewById(R.id.txtFirst);
			projectNo = b.getString("ProjectId");
			// baseDir has to be set before init runs, because every photo and signature path is
			// built from it.
			baseDir =  new FileInfo().GetProjectFolder(projectNo).getAbsolutePath() + "/"; 
			// IsReSubmitt reads the metadata file named after projectNo, so it must follow the
			// line that reads the "ProjectId" extra.
			reSubmitt = IsReSubmitt();
			if (reSubmitt)
			{
				signPath = baseDir + projectNo + "-sign.jpg"; 
				signImage = (ImageView) findViewById(R.id.imageSign);

			}					
			String firstName = b.getString("FirstName");
			txtProjectId.setText(firstName);
			// Focus goes to the first text view rather than the notes field.
			txtProjectId.setFocusable(true);
			txtProjectId.setFocusableInTouchMode(true);
			txtProjectId.requestFocus();
			
			EditText notesComments = (EditText)this.findViewById(R.id.txtNotesComments);
			
	    	txtAddress = (TextView) this.findViewById(R.id.txtAddress);
	    	String s = b.getString("Address");
	    	txtAddress.setText(s);
	    	
			txtTel = (TextView) this.findViewById(R.id.txtTel);
			s = b.getString("Phone1");
	    	txtTel.setText(s);
	    	
	    	txtAltTel = (TextView) this.findViewById(R.id.txtAltTel);
	    	s = b.getString("Phone2");
	    	txtAltTel.setText(s);
	    	
			txtBorough = (TextView) this.findViewById(R.id.txtBorough);
			s = b.getString("Borough");
	    	txtBorough.setText(s);
	    	
			txtUtility = (TextView) this.findViewById(R.id.txtUtility);
			s = b.getString("Utility");
	    	txtUtility.setText(s);
	    	
	    	txtContact = (TextView) this.findViewById(R.id.txtContact);
	    	s = b.getString("ContactName");
	    	txtContact.setText(s);
	    	
	    	txtContactTel = (TextView) this.findViewById(R.id.txtContactTel);
	    	s = b.getString("ContactTel");
	    	txtContactTel.setText(s);
	    	
	    	txtManager = (TextView) this.findViewById(R.id.txtManager);
	    	s = b.getString("Manger");
	    	txtManager.setText(s);
	    	
	    	txtTechComment = (TextView) this.findViewById(R.id.txtTechComment);
	    	s = b.getString("TechComment");
	    	txtTechComment.setText(s);
	    	
	    	txtReschedDate = (TextView) this.findViewById(R.id.txtReschDate);
	    	s = b.getString("ReschedDate");
	    	txtReschedDate.setText(s);
	    	
	    	txtReschedTime = (TextView) this.findViewById(R.id.txtReschTime);
	    	s = b.getString("ReschedTime");
	    	txtReschedTime.setText(s);
	    	
	    	txtReschedNotes = (TextView) this.findViewById(R.id.txtReschNotes);
	    	s = b.getString("ReschedNotes");
	    	txtReschedNotes.setText(s);
	    	
	    	b.getString("Status");
	    	
	    	currBuilding = b.getString("Building");
	    	userName =  b.getString("UserName");
	    	
	    	txtImageName1 = (TextView) this.findViewById(R.id.imageName1);
	    	txtImageName2 = (TextView) this.findViewById(R.id.imageName2);
	    	txtImageName3 = (TextView) this.findViewById(R.id.imageName3);
	    	txtImageName4 = (TextView) this.findViewById(R.id.imageName4);
	    	
	    	txtImageTime1 = (TextView) this.findViewById(R.id.imageTime1);
	    	txtImageTime2 = (TextView) this.findViewById(R.id.imageTime2);
	    	txtImageTime3 = (TextView) this.findViewById(R.id.imageTime3);
	    	txtImageTime4 = (TextView) this.findViewById(R.id.imageTime4);
	    	
	    	txtImagePosition1 = (TextView) this.findViewById(R.id.imagePosition1);
	    	txtImagePosition2 = (TextView) this.findViewById(R.id.imagePosition2);
	    	txtImagePosition3 = (TextView) this.findViewById(R.id.imagePosition3);
	    	txtImagePosition4 = (TextView) this.findViewById(R.id.imagePosition4);
	    	
	    	// init writes captions into the image text views found above and assigns frontImage
	    	// and the other image views, so it must run after those lookups and before the
	    	// listeners below are attached.
	    	init();
			
			signImage = (ImageView) findViewById(R.id.imageSign);
	    	// Only the four photo views get a context menu; the signature view does not.
	    	registerForContextMenu(frontImage);
	    	registerForContextMenu(exposedImage);
	    	registerForContextMenu(redImage);
	    	registerForContextMenu(greenImage);
	    	// A front tap first records a start time and reports it to the server. The camera
	    	// opens only when the reply contains "true"; otherwise the user is asked to try again
	    	// with a better signal.
	    	frontImage.setOnClickListener(new View.OnClickListener() {
	    	    @Override
	    	    public void onClick(View v) {
	    	    	
    	    		// getDateTime asks the server for the time first and uses device time only if
    	    		// the reply is empty.
    	    		packet.StartTime = getDateTime();
    	    		if (!photoDeleted)
    	    			SaveStartTime(packet.StartTime );
    	    		
    	    		// This local packet hides the packet field, which is why the field is written
    	    		// as JobTable.this.packet.
    	    		InitialDataPacket packet = new InitialDataPacket(); 
    		    	packet.UId = Utility.userId;
    	    		packet.StartTime = JobTable.this.packet.StartTime;
    	    		packet.ProjectID = JobTable.this.projectNo;
    	    		packet.Building= JobTable.this.currBuilding;
    	    		WebServiceClient ws = new WebServiceClient();
    	    		String result = ws.sendInitialDataPacket(JobTable.this, packet);
    	    		
    	    		// The start time is also pushed through this client whatever the web service
    	    		// replies.
    	    		FirebaseClient client = new FirebaseClient();
    	    		client.UpdateStartTimeToFirebase(JobTable.this, JobTable.this.projectNo, JobTable.this.packet.StartTime);
    	    		if (result.contains("true"))
    	    		{
	    	    		isStartTimeValid = true;
	    	    		takePicture();
    	    		}
    	    		else
    	    		{
    	    			isStartTimeValid = false;
    	    			Alerts alert = new Alerts();
                		alert.showMessage(JobTable.this, "You have not enough internet bars, please take front picture again when you have enough bars");
    	    		}
	    	    }
	    	});
	    	
	    	// Like the other photo taps, this calls takePicture, which photographs the slot init
	    	// picks next and not always the slot that was tapped.
	    	redImage.setOnClickListener(new View.OnClickListener() {
	    	    @Override
	    	    public void onClick(View v) {
	    	    	takePicture(); 
	    	    }
	    	});
	    	
	    	exposedImage.setOnClickListener(new View.OnClickListener() {
	    	    @Override
	    	    public void onClick(View v) {
	    	    	takePicture(); 
	    	    }
	    	});
	    	
	    	greenImage.setOnClickListener(new View.OnClickListener() {
	    	    @Override
	    	    public void onClick(View v) {
	    	    	takePicture(); 
	    	    }
	    	});
	    	
	    	signImage.setOnClickListener(new View.OnClickListener() {
	    	    @Override
	    	    public void onClick(View v) {
	    	    	takeSign();
	    	    }
	    	});
	    	
        }
        catch(Exception e)
        {
        	Utility.LogError(e.getMessage());
        	Alerts alert = new Alerts();
    		alert.showMessage(this, e.getMessage());
    		Alerts.sendEmail(e.getMessage(), this,"Create of JobTable");
        }
    }
	/**
	 * Raises the job-screen flag that onCreate cleared, then leaves the screen.
	 */
	@Override
	public void onBackPressed()
	{
		Utility.isAtJobScreen = true;
		super.onBackPressed();
	}
	/**
	 * Walks the views above the content frame by exact class match against internal framework
	 * class names, and gives each action menu item its left icon at intrinsic size with no top or
	 * bottom padding. Below API 17, on an unexpected layout, or when a class cannot be found, it
	 * returns with nothing changed.
	 */
	static public void updateActionBar(Activity activity) {
        if (Build.VERSION.SDK_INT < 17) {
            return;
        }

        try {
            View rootView = activity.findViewById(android.R.id.content);

            // Expects the content FrameLayout to sit inside a LinearLayout that also holds the
            // action bar container.
            if(!(rootView instanceof FrameLayout)) {
                return;
            }

            ViewParent parentView = rootView.getParent();

            if (!(parentView instanceof LinearLayout)) {
                return;
            }

            LinearLayout parentLinearLayout = (LinearLayout) parentView;
            // Class.forName throws when one of these internal classes is absent; the catch below
            // then returns silently.
            Class<?> actionBarContainerClass = Class.forName("com.android.internal.widget.ActionBarContainer");
            Class<?> actionBarViewClass = Class.forName("com.android.internal.widget.ActionBarView");
            Class<?> actionMenuViewClass = Class.forName("com.android.internal.view.menu.ActionMenuView");
            Class<?> actionMenuItemViewClass = Class.forName("com.android.internal.view.menu.ActionMenuItemView");
            // Each child is checked; only one whose exact class is the action bar container is
            // searched further.
            for (int i = 0, linearLayoutChildrenCount = parentLinearLayout.getChildCount(); i < linearLayoutChildrenCount; ++i) {
                handleParentLinearLayoutChild(
                        actionBarContainerClass,
                        actionBarViewClass,
                        actionMenuViewClass,
                        actionMenuItemViewClass,
                        parentLinearLayout.getChildAt(i)
                );
            }
        }
        catch(Exception e) {
            return;
        }
    }

    static private void handleParentLinearLayoutChild(
            Class<?> actionBarContainerClass,
            Class<?> actionBarViewClass,
            Class<?> actionMenuViewClass,
            Class<?> actionMenuItemViewClass,
            View parentLinearLayoutChild) {
        if (parentLinearLayoutChild instanceof FrameLayout) {
            // getClass().equals matches the exact class only, so subclasses are not handled.
            if (parentLinearLayoutChild.getClass().equals(actionBarContainerClass)) {
                FrameLayout actionBarContainer = (FrameLayout) parentLinearLayoutChild;
                for (int i = 0, actionBarContainerChildrenCount = actionBarContainer.getChildCount(); i < actionBarContainerChildrenCount; ++i) {
                    handleActionBarContainerChild(
                            actionBarViewClass,
                            actionMenuViewClass,
                            actionMenuItemViewClass,
                            actionBarContainer.getChildAt(i)
                    );
                }
            }
        }
        else {
            return;
        }
    }

    static private void handleActionBarContainerChild(
            Class<?> actionBarViewClass,
            Class<?> actionMenuViewClass,
            Class<?> actionMenuItemViewClass,
            View actionBarContainerChild) {
        if (actionBarContainerChild instanceof ViewGroup) {
            if (actionBarContainerChild.getClass().equals(actionBarViewClass)) {
                ViewGroup actionBarView = (ViewGroup) actionBarContainerChild;
                // A ViewGroup has a single hierarchy listener, so this replaces any existing one.
                // It lets menu views added later get the same handling as those present now.
                actionBarView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        handleActionBarViewChild(
                                child,
                                actionMenuViewClass,
                                actionMenuItemViewClass
                        );
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                    }
                });
                // Children already present when the listener is set are handled at once.
                for (int i = 0, actionBarViewChildrenCount = actionBarView.getChildCount(); i < actionBarViewChildrenCount; ++i) {
                    handleActionBarViewChild(
                            actionBarView.getChildAt(i),
                            actionMenuViewClass,
                            actionMenuItemViewClass
                    );
                }
            }
        }
        else {
            return;
        }
    }

    static private void handleActionBarViewChild(
            View actionBarViewChild,
            Class<?> actionMenuViewClass,
            final Class<?> actionMenuItemViewClass) {
        try {
            if (actionBarViewChild instanceof LinearLayout) {
                if (actionBarViewChild.getClass().equals(actionMenuViewClass)) {
                    LinearLayout actionMenuView = (LinearLayout) actionBarViewChild;
                    // Menu item views added after this point go through the same handling when
                    // they appear.
                    actionMenuView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                        @Override
                        public void onChildViewAdded(View parent, View child) {
                            handleActionMenuViewChild(
                                    child,
                                    actionMenuItemViewClass
                            );
                        }

                        @Override
                        public void onChildViewRemoved(View parent, View child) {
                        }
                    });
                    // Items already in the menu view are handled now, since the listener sees only
                    // later additions.
                    for (int i = 0, actionMenuViewChildrenCount = actionMenuView.getChildCount(); i < actionMenuViewChildrenCount; ++i) {
                        handleActionMenuViewChild(
                                actionMenuView.getChildAt(i),
                                actionMenuItemViewClass
                        );
                    }
                }
            }
            else {
                return;
            }
        }
        catch(Exception e) {
            return;
        }
    }

    static private void handleActionMenuViewChild(
            View actionMenuViewChild,
            Class<?> actionMenuItemViewClass) {
        try {
        	
            if (actionMenuViewChild instanceof TextView) {
                if (actionMenuViewChild.getClass().equals(actionMenuItemViewClass)) {
                    TextView actionMenuItemView = (TextView) actionMenuViewChild;
                    // Index 0 is the left compound drawable. When an item has none, setBounds
                    // throws on null and the catch skips that item.
                    Drawable drawable = actionMenuItemView.getCompoundDrawables()[0];
                    // setCompoundDrawables uses the bounds as set, so the bounds are fixed to the
                    // drawable's intrinsic size first.
                    drawable.setBounds(
                            0, 0,
                            drawable.getIntrinsicWidth(),
                            drawable.getIntrinsicHeight()
                    );
                    actionMenuItemView.setCompoundDrawables(
                            drawable,
                            null,
                            null,
                            null
                    );
                    // Keeps the left and right padding and sets top and bottom to zero.
                    actionMenuItemView.setPadding(
                    		actionMenuItemView.getPaddingLeft(),
                            0,
                            actionMenuItemView.getPaddingRight(),
                            0
                    );
                    // Redraws and remeasures the item with the new drawable and padding.
                    actionMenuItemView.invalidate();
                    actionMenuItemView.requestLayout();
                }
            }
        }
        catch(Exception e) {
            return;
        }
    }
	
	
	/**
	 * Each call registers this activity for GPS updates at least 1000 ms and 500 m apart; onDestroy
	 * removes the registration. It returns the last known GPS fix, which is null when the device
	 * has none yet or the location permission is not granted, so callers must handle null.
	 */
	public Location GetLocation() {
		  locationManager =(LocationManager) getSystemService(Context.LOCATION_SERVICE);
		  Criteria  criteria  = new Criteria();
		  if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				  != PackageManager.PERMISSION_GRANTED)
			  return null;
		  locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 500, this);
		  provider = locationManager.getBestProvider(criteria, false);
		  Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		  return location;
		}
	
	/**
	 * Each of the four photo views gets the same two items and records its slot in
	 * currentImageUnderMenu for the item handler.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
	  
	    if (v.getId() == R.id.imageFront) {
	        menu.setHeaderTitle("FrontImage");
	        String[] menuItems = {"View", "Delete"};
	        for (int i = 0; i<menuItems.length; i++) {
	            // Item ids equal their index, so id 0 is View and id 1 is Delete in
	            // onContextItemSelected.
	            menu.add(Menu.NONE, i, i, menuItems[i]);
	        }
	        currentImageUnderMenu = "FRONT";
	    }
	    else if (v.getId() == R.id.imageExposed) {
	        menu.setHeaderTitle("ExposedImage");
	        String[] menuItems = {"View", "Delete"};
	        for (int i = 0; i<menuItems.length; i++) {
	            menu.add(Menu.NONE, i, i, menuItems[i]);
	        }
	        currentImageUnderMenu = "EXPOSED";
	    }
	    else if (v.getId() == R.id.imageGreen) {
	        menu.setHeaderTitle("GreenImage");
	        String[] menuItems = {"View", "Delete"};
	        for (int i = 0; i<menuItems.length; i++) {
	            menu.add(Menu.NONE, i, i, menuItems[i]);
	        }
	        currentImageUnderMenu = "GREEN";
	    }
	    
	    else if (v.getId() == R.id.imageRed) {
	        menu.setHeaderTitle("RedImage");
	        String[] menuItems = {"View", "Delete"};
	        for (int i = 0; i<menuItems.length; i++) {
	            menu.add(Menu.NONE, i, i, menuItems[i]);
	        }
	        currentImageUnderMenu = "RED";
	    }
	}
		
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    int menuItemIndex = item.getItemId();
	    // 0 = View, 1 = Delete
	   
	    if (menuItemIndex == 0) {
	    	Alerts alert = new Alerts();
	    	if (currentImageUnderMenu=="FRONT") {
		    	alert.ShowImage(this, frontPath);
		    }
		    else if (currentImageUnderMenu == "RED") {
		    	alert.ShowImage(this,redPath);
		    }
		    else if (currentImageUnderMenu == "GREEN") {
		    	alert.ShowImage(this,greenPath);
		    }
		    else if (currentImageUnderMenu == "EXPOSED") {
		    	alert.ShowImage(this,exposedPath);
		    }
	    }
	    
	    else if (menuItemIndex == 1) {
	    	if (currentImageUnderMenu == "FRONT") {
		    	DeleteFile(frontPath);
				frontTaken = false;
				frontImage.setImageBitmap(null);
				// Only a deleted front photo sets photoDeleted, which keeps the stored start time
				// on the next front tap.
				photoDeleted = true;
		    }
		    else if (currentImageUnderMenu == "RED") {
		    	DeleteFile(redPath);
				redTaken = false;
				redImage.setImageBitmap(null);
		    }
		    else if (currentImageUnderMenu == "GREEN") {
		    	DeleteFile(greenPath);
				greenTaken = false;
				greenImage.setImageBitmap(null);
		    }
		    else if (currentImageUnderMenu == "EXPOSED") {
		    	DeleteFile(exposedPath);
				exposedTaken = false;
				exposedImage.setImageBitmap(null);
		    }
	    }
	    // Returns true for every item, so no other handler sees it.
	    return true;
	}
	
	/**
	 * Prepares the Menu Options
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	/**
	 * Called On Creation of Menu Option, Shows the Actual Menu
	 */
	@Override
	 public boolean onCreateOptionsMenu(Menu menu) 
	 {
	        // Inflates job_install_menu, whose submit and attempt items onOptionsItemSelected
	        // handles.
	        MenuInflater inflater = getMenuInflater();	       
	        inflater.inflate(R.menu.job_install_menu, menu);
	       	return super.onCreateOptionsMenu(menu);
	 }
	
	/**
	 * Handles The Menu Item Selection
	 * and Take appropriate actions
	 */
	    @Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Handle item selection
			
			switch (item.getItemId()) {
			// Ids 0 and 1 repeat the context-menu View and Delete actions for the slot last stored
			// in currentImageUnderMenu.
			case 0:
				Alerts alert = new Alerts();
				if (currentImageUnderMenu=="FRONT") {
			    	alert.ShowImage(this, frontPath);
			    }
			    else if (currentImageUnderMenu == "RED") {
			    	alert.ShowImage(this,redPath);
			    }
			    else if (currentImageUnderMenu == "GREEN") {
			    	alert.ShowImage(this,greenPath);
			    }
			    else if (currentImageUnderMenu == "EXPOSED") {
			    	alert.ShowImage(this,exposedPath);
			    }
				return true;
			case 1:
				if (currentImageUnderMenu == "FRONT") {
			    	DeleteFile(frontPath);
					frontTaken = false;
					frontImage.setImageBitmap(null);
					photoDeleted = true;
			    }
			    else if (currentImageUnderMenu == "RED") {
			    	DeleteFile(redPath);
					redTaken = false;
					redImage.setImageBitmap(null);
			    }
			    else if (currentImageUnderMenu == "GREEN") {
			    	DeleteFile(greenPath);
					greenTaken = false;
					greenImage.setImageBitmap(null);
			    }
			    else if (currentImageUnderMenu == "EXPOSED") {
			    	DeleteFile(exposedPath);
					exposedTaken = false;
					exposedImage.setImageBitmap(null);
			    }
				return true;
			// The two menu items call the same private methods as the button handlers.
			case R.id.mnu_submitt:
				clickSubmitt();
				return true;
			case R.id.mnu_submitt_attempt:
				clickAttempt();
				return true;
			default:
				return super.onOptionsItemSelected(item);
			}
	    }
	
	/**
	 * Does nothing when the file is missing; the result of delete is not checked.
	 */
	private void DeleteFile(String path)
	{
		File file = new File(path);
		if(file.exists()){
		    file.delete();
		 }
	}
	
	/**
	 * Has the single View parameter that android:onClick handlers need, like the other public
	 * On... methods.
	 */
	public void OnCustSign(View view)
	{
		takeSign();
	}
	
	/**
	 * Builds the signature path from baseDir and projectNo and lets Alerts.showSign take the
	 * signature into that file and signImage.
	 */
	private void takeSign()
	{
		try
		{
			signPath = baseDir + projectNo + "-sign.jpg"; 
        	Alerts.showSign(this, signPath, signImage, this);
			// signTaken is read right after showSign returns, so it holds the value from the last
			// init, not necessarily the outcome of this signing.
			if (signTaken )
			{
				Alerts alert = new Alerts();
        		alert.showMessage(this, "Sign Taken");
			}
			
		}
		catch(Exception e)
		{
			Utility.LogError(e.getMessage());
			Alerts alert = new Alerts();
    		alert.showMessage(this, e.getMessage());
    		Alerts.sendEmail(e.getMessage(), this,"OnCustSign of JobTable");
		}
	}
	
	
	public void OnClickSubmittAttempt(View view)
	{
		clickAttempt();
	}
	
	/**
	 * Needs a front photo only. It fills ip from the views, the stored start time and the last GPS
	 * fix, sends an attempt, asks for the attempt number, moves the front image into that
	 * attempt's folder and queues the folder path in the queue meta file.
	 */
	private void clickAttempt()
	{
		try
		{
			Alerts alert = new Alerts();
			if (!frontTaken )
    		{
    			alert.showMessage(this, "Please take front picture first");
    		}
			else
			{
				ip.Address = txtAddress.getText().toString();
				ip.Building = currBuilding;
				ip.ProjectID =  projectNo;
				// Uses the same name pattern as init's front file, so it names the photo moved
				// below.
				ip.ImageName = projectNo + "-front.jpg";
				ip.StartTime = GetStartTime();
				ip.TechName =   userName;
				ip.Notes = "";
				ip.UId = Utility.userId;
				// When no fix is available the coordinates already in ip stay unchanged.
				Location loc = GetLocation();
	    		
	    		if (loc!=null)
	    		{
	    			ip.FrontLatitude = String.valueOf(loc.getLatitude());
	    			ip.FrontLongitude = String.valueOf(loc.getLongitude());
	    		}
	    		
				WebServiceClient ws = new WebServiceClient(); 
				ws.makeAttempt(this, ip);
				String attemptNo = ws.getAttemptNo(this, projectNo);
				// Removes surrounding whitespace and every double quote: a reply of "\"2\"\n"
				// becomes 2.
				attemptNo = attemptNo.trim().replace("\"", "");
			
				FileUploader uploader = new FileUploader();
				FileInfo info = new FileInfo();
				File rootFolder =info.GetAppRootFolder();
				String imageFolder = info.MoveToAttemptFolder(projectNo, projectNo + "-front.jpg", attemptNo);
				// The moved folder path is the key and projectNo the value, the same key-value
				// order that DoSubmitt uses when it queues photo paths.
				info.WriteToMetaFile(rootFolder, Constants.queueFileName, imageFolder, projectNo);
				
			}
		}
		catch(Exception e)
		{
			Utility.LogError(e.getMessage());
			Alerts alert = new Alerts();
    		alert.showMessage(this, e.getMessage());
		}
	}
	
	
	public void OnClickSubmitt(View view)
	{
		clickSubmitt();
	}
	
	/**
	 * A resubmission sends at once; otherwise the four photos are checked before the signature,
	 * and only the first missing item is reported.
	 */
	private void clickSubmitt()
	{
		try
		{
			if (reSubmitt )
    			{
					// Status "3" is the only value for which DoSubmitt uploads anything.
					currentJobStatus = "3";
					DoSubmitt();
    			}
			else 
    		{
				Alerts alert = new Alerts();
				if (!frontTaken || !exposedTaken || !greenTaken || !redTaken)
	    		{
	    			alert.showMessage(this, "Please take all four pictures first");
	    		}
	    		else if (!signTaken)
	    		{
	    			alert.showMessage(this, "Please first take customer sign");
	    		}
	    		else
	    		{
	    			currentJobStatus = "3";
	    			DoSubmitt();
	    		}
    		}
		}
		catch(Exception e)
		{
			Utility.LogError(e.getMessage());
			Alerts alert = new Alerts();
    		alert.showMessage(this, e.getMessage());
    		Alerts.sendEmail(e.getMessage(), this,"OnClickSubmitt of JobTable");
		}
	}
	
	/**
	 * Completes packet with times, status, project, comments and user. For status "3" it shows a
	 * progress dialog that cannot be cancelled, queues the five file paths and starts
	 * LongOperation; for any other status packet is filled but nothing is sent.
	 */
	public void DoSubmitt()
	{
		try 
    	{
			try
			{
				// An empty start time is filled from the metadata file, and GetStartTime falls
				// back to the current time. If StartTime is null the equals check throws, and the
				// inner catch logs and mails it while submission goes on.
				if (packet.StartTime=="")
				{
					packet.StartTime = GetStartTime();
				}
				if (packet.StartTime.equals(""))
				{
					packet.StartTime = GetStartTime();
				}
			}
			catch(Exception ex)
			{
				
				Utility.LogError(ex.getMessage());
				Alerts.sendEmail(ex.getMessage(), this,"DoSubmitt of JobTable");
			}
    		
    		// On a first submission an empty stored end time becomes now; on a resubmission an
    		// empty end time is sent empty.
    		packet.EndTime = GetEndTime();
    		if (!reSubmitt)
    		{
    			if (packet.EndTime.equals(""))
    			{
    				packet.EndTime = getDateTime();
    			}	
    		}
    		
    		packet.Status = currentJobStatus;
    		packet.ProjectID = projectNo;
    		
    		packet.TechComments = (String)txtTechComment.getText();
    		
    		packet.UserId = userName;
    		
    		if (currentJobStatus =="3")
    		{
    			// LongOperation's onPostExecute dismisses this dialog.
    			progressDialog = new ProgressDialog(JobTable.this);
                progressDialog.setMessage("Uploading at server... Please wait");
                progressDialog.setCancelable(false);
                progressDialog.show();
                
                	FileInfo info = new FileInfo();
    				File rootFolder =info.GetAppRootFolder();
    				String address = txtAddress.getText().toString();
    				// Each path is written as a key with projectNo as its value, in the order
    				// front, green, red, exposed, signature.
    				info.WriteToMetaFile(rootFolder, Constants.queueFileName, frontPath, projectNo);
    				info.WriteToMetaFile(rootFolder, Constants.queueFileName, greenPath, projectNo);
    				info.WriteToMetaFile(rootFolder, Constants.queueFileName, redPath, projectNo);
    				info.WriteToMetaFile(rootFolder, Constants.queueFileName, exposedPath, projectNo);
    				info.WriteToMetaFile(rootFolder, Constants.queueFileName, signPath , projectNo);
    			
    				// doInBackground does not read the argument; it sends the packet field.
    				new LongOperation().execute("");	
    		}
    	}
		catch(Exception e)
		{
			Utility.LogError(e.getMessage());
			Alerts alert = new Alerts();
    		alert.showMessage(this, e.getMessage());
    		Alerts.sendEmail(e.getMessage(), this,"DoSubmitt1 of JobTable");
		}
	}
	
	/**
	 * Works on the attempt meta file, not the queue file: on success fileId is removed if that
	 * file exists, and on failure fileId is recorded with the value "FAILED".
	 */
	public void updateStatusOnUpload(String fileId, boolean success )
	{
		
		try
		{
			FileInfo info = new FileInfo(); 
			File rootFolder =info.GetAppRootFolder();
			File f = new File(rootFolder, Constants.attemptFileName);
			if (success )
			{
				if (f.exists())
					info.RemoveKeyFromMetaFile(rootFolder, Constants.attemptFileName, fileId);
			}
			else
			{
				info.WriteToMetaFile(rootFolder, Constants.attemptFileName, fileId, "FAILED");
			}
		}
		catch(Exception e)
		{
			Utility.LogError(e.getMessage());
			Alerts alert = new Alerts();
    		alert.showMessage(this, e.getMessage());
    		
		}
	}
	
	/**
	 * Offers two choices; picking "Pending" sets status "1" and "No Access" sets "6", then the
	 * dialog closes and DoSubmitt runs, which sends nothing for these statuses.
	 */
	private void getStatus()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	String[] subJobList = {"Pending","No Access"};
        builder.setTitle("Select Status");
        builder.setSingleChoiceItems(subJobList, currentStatusChoice, new DialogInterface.OnClickListener() 
        { 
        	public void onClick(DialogInterface dialog, int item) {
        		currentStatusChoice = item;
                if (currentStatusChoice==0)
                {
                	currentJobStatus = "1";
                }
               	else if(currentStatusChoice==1)
                {
               		currentJobStatus = "6";
                	
                }
                
                dialog.dismiss();
                DoSubmitt();
        }
    }); 
	
    	builder.show();
		
	}
	
	
	
	public void OnClickCamera(View view)
	{
		takePicture();
	}
	
	/**
	 * init reruns on each tap, so the slot comes from the files now on disk; when all four exist
	 * currentPath is "NONE" and only a message is shown.
	 */
	private void takePicture()
	{
		try
		{	
			String msg = "";
										
			msg = init();
			
			if (currentPath != "NONE")
			{
				// msg is init's prompt for the chosen slot and goes into the camera intent.
				InitIntentCamera(msg);
			}
			else
			{
				Alerts alert = new Alerts();
        		alert.showMessage(this, "All picture are taken already for this project");
			}
				
		}
		catch(Exception e)
		{
			Utility.LogError(e.getMessage());
			Alerts alert = new Alerts();
    		alert.showMessage(this, e.getMessage());
    		Alerts.sendEmail(e.getMessage(), this,"onClickCamera of JobTable");
		}
	}

	/**
	 * Returns the address, the file time and the GPS text, in that order; the first two each end
	 * in "-". The list is empty when the file is missing or anything throws. As a side effect it
	 * writes the location and a fresh time into packet for currentMode, unless that slot has a
	 * picture time there already: a caption of an earlier photo keeps them, and onPhotoTaken
	 * clears the time for a new photo. The fields updated follow currentMode even when fileName
	 * belongs to another slot, so init sets currentMode to each slot before its caption.
	 */
	private ArrayList<String> makeCaption(String fileName)
	{
		ArrayList<String> listReturn = new ArrayList<String>();
		try 
		{
			File imageToProcess = new File(fileName);
	    	 if (imageToProcess.exists() )
	    	 {
	         	
		    	 // The caption time is the file's modification time, not the time stored in
		    	 // packet.
		    	 long DateOfFile = imageToProcess.lastModified();
		    	 Date fileDate = new Date();
	    	    fileDate.setTime(DateOfFile);
	    	    
	    	    Location loc = GetLocation();
	    		
	    		 if (currentMode=="FRONT" && packet.FrontPictureTime.equals(""))
		    		{
			    		if (loc!=null)
			    		{
			    			packet.FrontLatitude = String.valueOf(loc.getLatitude());
			    			packet.FrontLongitude = String.valueOf(loc.getLongitude());
			    		}
		    			
		    			packet.FrontPictureTime = getDateTime();
		    		}
		    		else if (currentMode=="RED" && packet.RedPictureTime.equals(""))
		    		{
		    			if (loc!=null)
			    		{
		    				packet.RedLatitude = String.valueOf(loc.getLatitude());
		    				packet.RedLongitude = String.valueOf(loc.getLongitude());
			    		
			    		}
		    			
		    			packet.RedPictureTime = getDateTime();
		    		}
		    		else if (currentMode== "GREEN" && packet.GreenPictureTime.equals(""))
		    		{
		    			if (loc!=null)
			    		{
		    				packet.GreenLatitude = String.valueOf(loc.getLatitude());
		    				packet.GreenLongitude = String.valueOf(loc.getLongitude());
			    			
			    		}
		    			
		    			packet.GreenPictureTime = getDateTime();
		    		}
		    		else if (currentMode== "EXPOSED" && packet.ExposedPictureTime.equals(""))
		    		{
		    			if (loc!=null)
			    		{
		    				packet.ExposedLatitude = String.valueOf(loc.getLatitude());
		    				packet.ExposedLongitude = String.valueOf(loc.getLongitude());
			    		}
		    			
		    			packet.ExposedPictureTime = getDateTime();
		    		}
	    		
	    		// With a fix, e.g. latitude 40.5 and longitude -73.25, this gives
	    		// "Lat:40.5-Long:-73.25"; without one it stays empty.
	    		String gps = ""; 
	    	    if (loc!=null)
	    	    {
	    	    	gps = "Lat:" + String.valueOf(loc.getLatitude()) + "-" + "Long:" + String.valueOf(loc.getLongitude());
	    	    }
	    	    
	    	    // Callers read indexes 0 to 2 without checking size; they call this only after
	    	    // making sure the file exists, so the list is filled unless something here throws.
	    	    listReturn.add(0,txtAddress.getText() + "-");
	    	    listReturn.add(1,fileDate.toLocaleString() + "-");
	    	    listReturn.add(2,gps);
	    	   
	    	 }
		}
		catch(Exception e)
		{
			Utility.LogError(e.getMessage());
			Alerts alert = new Alerts();
    		alert.showMessage(this, e.getMessage());
    		Alerts.sendEmail(e.getMessage(), this,"makeCaption of JobTable");
		}
    	return listReturn;
    
	}
	
	private String init()
	{
		String msg ="";
		
		
		// Creates the project folder when missing; mkdir makes only the last level of the path.
		File f = new File(baseDir);
		if (!f.exists())
		{
			f.mkdir();
		}
		else if (!f.isDirectory())
		{
			f.mkdir();
		}	
			
		// Paths follow baseDir + projectNo + "-<slot>.jpg", with "-<slot>-Thumb.jpg" for
		// thumbnails, so a given project always uses the same files.
		frontPath = baseDir + projectNo + "-front.jpg"; 
		greenPath = baseDir + projectNo + "-green.jpg";
		redPath = baseDir + projectNo + "-red.jpg";
		exposedPath = baseDir + projectNo + "-exposed.jpg";
		
		frontPathThumb = baseDir + projectNo + "-front-Thumb.jpg"; 
		greenPathThumb = baseDir + projectNo + "-green-Thumb.jpg";
		redPathThumb = baseDir + projectNo + "-red-Thumb.jpg";
		exposedPathThumb = baseDir + projectNo + "-exposed-Thumb.jpg";
		
		signPath = baseDir + projectNo + "-sign.jpg"; 
    	
		
    	File fFront = new File(frontPath);
		File fGreen = new File(greenPath);
		File fRed = new File(redPath);
		File fExposed = new File(exposedPath);
    	frontImage = (ImageView) this.findViewById(R.id.imageFront);
    	greenImage = (ImageView) this.findViewById(R.id.imageGreen);
    	redImage = (ImageView) this.findViewById(R.id.imageRed);
    	exposedImage = (ImageView) this.findViewById(R.id.imageExposed);
    	signImage = (ImageView) findViewById(R.id.imageSign);
   	
    	// Front is the default; the checks below replace it with the first slot whose full-size
    	// file is missing.
    	currentPath = frontPath;

    	 // One Options object is reused for the signature and every thumbnail decoded below.
    	 BitmapFactory.Options options = new BitmapFactory.Options();
         options.inPreferredConfig = Bitmap.Config.ALPHA_8;
         options.inPurgeable=true;
            // decodeFile returns null when the file is missing or cannot be decoded, so signTaken
            // is set only for a readable signature file.
            Bitmap signBmp = BitmapFactory.decodeFile(signPath,options); 
	  		if (signBmp!=null)
	  		{
	  			signImage.setImageBitmap(signBmp);
	  			signTaken = true;
	  		}	 
            
    	// Each later slot is checked only when the earlier full-size file exists, and the first
    	// missing one becomes the target. For example, with front and red present and exposed
    	// missing, the mode becomes "EXPOSED" and green is not checked even if its file exists.
    	if (fFront.exists())
    	{   
	    	// The taken flag follows the full-size file; the thumbnail only decides whether an
	    	// image and caption are shown.
	    	frontTaken = true;
	    	
	    	Bitmap bmp = BitmapFactory.decodeFile(frontPathThumb,options); 
	  		if (bmp!=null )
	  		{
	  			frontImage.setImageBitmap(bmp);
	  			// A readable front thumbnail counts as a valid start time without asking the
	  			// server again.
	  			isStartTimeValid = true;
	  			// currentMode must be set before makeCaption, because makeCaption updates the
	  			// packet fields of currentMode.
	  			currentMode ="FRONT";
	  			//make caption for front window
	  			ArrayList<String> returnString = makeCaption(frontPath);
	  			
	  			txtImageName1.setText(returnString.get(0).toString());
	  			txtImageTime1.setText(returnString.get(1).toString());
	  			txtImagePosition1.setText(returnString.get(2).toString());
	  			
	  		}
	  		
		  	if (fRed.exists())
	    	{  
		    	redTaken = true;
		  				    	
		    	bmp = BitmapFactory.decodeFile(redPathThumb,options); 
		  		if (bmp!=null  )
		  		{
		  			redImage.setImageBitmap(bmp);
		  			currentMode ="RED";
		  			ArrayList<String> returnString = makeCaption(redPath);
		  			txtImageName2.setText(returnString.get(0).toString());
		  			txtImageTime2.setText(returnString.get(1).toString());
		  			txtImagePosition2.setText(returnString.get(2).toString());
		  		}
		  		
		  		
		  		if (fExposed.exists())
		    	{  
			    	exposedTaken = true;
			    	
			    	bmp = BitmapFactory.decodeFile(exposedPathThumb,options); 
			  		if (bmp!=null   )
			  		{
			  			exposedImage.setImageBitmap(bmp);
			  			currentMode ="EXPOSED";
			  			ArrayList<String> returnString = makeCaption(exposedPath);
			  			txtImageName3.setText(returnString.get(0).toString());
			  			txtImageTime3.setText(returnString.get(1).toString());
			  			txtImagePosition3.setText(returnString.get(2).toString());
			  		}
			  		
			    	if (fGreen.exists())
			    	{  
				    	greenTaken = true;
				    	
				    	bmp = BitmapFactory.decodeFile(greenPathThumb,options); 
				  		if (bmp!=null   )
				  		{
				  			greenImage.setImageBitmap(bmp);
				  			currentMode ="GREEN";
				  			ArrayList<String> returnString = makeCaption(greenPath);
				  			txtImageName4.setText(returnString.get(0).toString());
				  			txtImageTime4.setText(returnString.get(1).toString());
				  			txtImagePosition4.setText(returnString.get(2).toString());
				  		}
				    	// All four files exist, so no slot is left and takePicture refuses to open
				    	// the camera.
				    	currentPath = "NONE";
			  			currentMode = "NONE";
			  			msg = "";
				    	
			    	}
			    	else
			    	{
	  					currentMode = "GREEN";
		  				currentPath = greenPath;
		  				msg = "Take a picture with Green Light";
			    	}
			    	
			    	
				}
				else
				{
	  				//take a picture of exposed circuit
	  				currentMode = "EXPOSED";
	  				currentPath = exposedPath;
	  				msg = "Take a picture with exposed circuit";
					
				}
				
	  		}
			else
			{
	  			//take a picture with red
	  			currentMode = "RED";
  				currentPath = redPath;
  				msg = "Take a picture with Red Light";
			
			}
    		
	  	}
	  	else
	  	{
	  		//take a picture of front
			currentMode = "FRONT";
			currentPath = frontPath;
			msg = "Take a picture of the Front of the building";
	  	}
	  	// Returns the prompt for the chosen slot, or "" when every photo exists.
	  	return msg;
	}
	
	/**
	 * Builds a capture intent whose output is a FileProvider content URI for currentPath, using
	 * the authority from the file_provider_authority string resource.
	 */
	private void InitIntentCamera(String msg)
	{
		try
		{
			Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		    File f = new File(currentPath);
		    Uri imageUri = FileProvider.getUriForFile(
		            getApplicationContext(),
		            getString(R.string.file_provider_authority),
		            f);
			// On API 21 and lower the URI is also set as ClipData with read and write grant flags,
			// which pass the URI permission on to the camera app.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP){
				intent.setClipData(ClipData.newRawUri("", imageUri));
			    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, imageUri);
		    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    intent.putExtra("title",msg);
		    
		    // When no app can handle the capture intent, nothing happens and the user gets no
		    // message.
		    if (intent.resolveActivity(JobTable.this.getApplicationContext().getPackageManager()) != null) 
		    {
		        // Request code 0; onActivityResult does not check it and decides only by result
		        // code.
		        startActivityForResult(intent, 0);
		    }
		}
		catch(Exception e)
		{
			Utility.LogError(e.getMessage());
			Alerts alert = new Alerts();
    		alert.showMessage(this, e.getMessage());
		}
	 }
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Both OK and CANCELED reach onPhotoTaken, which acts only when currentPath's file exists;
		// any other result code is ignored.
		switch (resultCode)
		{
			case Activity.RESULT_OK:
			{
				onPhotoTaken(data);
				break;
			}
			
			case Activity.RESULT_CANCELED:
			{
				Log.i("MakeMachine", "User cancelled");
				onPhotoTaken(data);
			}
		}
	}
	
	/**
	 * Uses the server's time string as returned; only when it is empty does it format device time
	 * as "yyyy/MM/dd HH:mm:ss".
	 */
	public String getDateTime()
	{
		WebServiceClient ws = new WebServiceClient();
		String  time = ws.GetServerTime();
		if (time.equals(""))
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			GregorianCalendar cal = new GregorianCalendar();
			time = sdf.format(cal.getTime());
		}
		return time;
	}
	
	/**
	 * Stores the start time under Constants.sTime in the project's projectNo + ".txt" metadata
	 * file, where GetStartTime reads it.
	 */
	private void SaveStartTime(String date)
	{
		try
		{
			FileInfo info = new FileInfo(); 
			File rootFolder =info.GetProjectFolder(projectNo);
			info.WriteToMetaFile(rootFolder, projectNo + ".txt" , Constants.sTime, date);
		}
		catch(Exception e)
		{
			Utility.LogError(e.getMessage());
			Alerts alert = new Alerts();
    		alert.showMessage(this, e.getMessage());
    		Alerts.sendEmail(e.getMessage(), this,"SaveStartTime of JobTable");
		}
	}
	/**
	 * Returns the stored start time, or the current time, which is not saved, when the stored
	 * value is empty; it returns "" if reading throws.
	 */
	private String GetStartTime()
	{
		String time = "";
		try
		{
			FileInfo info = new FileInfo(); 
			File rootFolder =info.GetProjectFolder(projectNo);
			time =  info.ReadKeyFromMetaFile(rootFolder, projectNo + ".txt" , Constants.sTime);
			
			if (time =="")
			{
				time = getDateTime();
			}
			
		}
		catch(Exception e)
		{
			Utility.LogError(e.getMessage());
			Alerts alert = new Alerts();
    		alert.showMessage(this, e.getMessage());
    		Alerts.sendEmail(e.getMessage(), this,"GetStarttime of JobTable");
		}
		return time;		
	}
	
	/**
	 * Stores the current time under Constants.eTime, where GetEndTime reads it.
	 */
	public void SaveEndTime()
	{
		try
		{
			String time = getDateTime();
			FileInfo info = new FileInfo(); 
			File rootFolder =info.GetProjectFolder(projectNo);
			info.WriteToMetaFile(rootFolder,  projectNo + ".txt", Constants.eTime, time);
			
		}
		catch(Exception e)
		{
			Utility.LogError(e.getMessage());
			Alerts alert = new Alerts();
    		alert.showMessage(this, e.getMessage());
		}
	}
	
	/**
	 * Marks the job for resubmission in the metadata file; IsReSubmitt reads this on the next
	 * onCreate.
	 */
	public void SaveResumbitt()
	{
		try
		{
			FileInfo info = new FileInfo(); 
			File rootFolder =info.GetProjectFolder(projectNo);
			info.WriteToMetaFile(rootFolder,  projectNo + ".txt", Constants.reSubmitt, "true");
			
		}
		catch(Exception e)
		{
			Utility.LogError(e.getMessage());
			Alerts alert = new Alerts();
    		alert.showMessage(this, e.getMessage());
		}
	}
	
	/**
	 * Stores "false" rather than removing the key; IsReSubmitt treats any value but "true" as
	 * false.
	 */
	public void DeleteResumbitt()
	{
		try
		{
			FileInfo info = new FileInfo(); 
			File rootFolder =info.GetProjectFolder(projectNo);
			info.WriteToMetaFile(rootFolder,  projectNo + ".txt", Constants.reSubmitt, "false");
			
		}
		catch(Exception e)
		{
			Utility.LogError(e.getMessage());
			Alerts alert = new Alerts();
    		alert.showMessage(this, e.getMessage());
		}
	}
	
	/**
	 * Unlike GetStartTime it has no fallback, and it returns "" when reading throws.
	 */
	private String GetEndTime()
	{
		String time ="";
		try
		{
			FileInfo info = new FileInfo(); 
			File rootFolder =info.GetProjectFolder(projectNo);
			time =  info.ReadKeyFromMetaFile(rootFolder, projectNo + ".txt" , Constants.eTime);
		}
		catch(Exception e)
		{
			Utility.LogError(e.getMessage());
		}
		return time;
	}
	
	/**
	 * Only an exact "true" counts; a missing value or a failed read gives false.
	 */
	private boolean IsReSubmitt()
	{
		boolean submitt = false;
		try
		{
			FileInfo info = new FileInfo(); 
			File rootFolder =info.GetProjectFolder(projectNo);
			String reSubmit =  info.ReadKeyFromMetaFile(rootFolder, projectNo + ".txt" , Constants.reSubmitt);
			submitt = reSubmit.toString().equals("true");
		}
		catch(Exception e)
		{
			Utility.LogError(e.getMessage());
		}
		return submitt;
	}
	
	protected void onPhotoTaken(Intent data)
	{
		try
		{
			// Nothing is done when the slot's file does not exist, as after a cancelled capture.
			if (!new File(currentPath).exists())
				return;
			// The same decode options as init, so photos just taken look like those loaded at
			// start.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ALPHA_8;
			options.inPurgeable=true;
			FileInfo info= new FileInfo();
			if (currentMode == "FRONT")
			{
				frontTaken = true;
				// The photo is first resized in place and the thumbnail is made from the resized
				// file; if no thumbnail appears, the full-size file is shown instead.
				info.ResizeToUpload(frontPath, frontPath);
				info.ResizeToThumb(frontPath, frontPathThumb);
				if (new File(frontPathThumb).exists())
				{	
					Bitmap bmp = BitmapFactory.decodeFile(frontPathThumb,options); 
			  		frontImage.setImageBitmap(bmp);
				}
				else
				{
		  			Bitmap bmp = BitmapFactory.decodeFile(frontPath,options); 
			  		frontImage.setImageBitmap(bmp);
				}
	  			
	  			// A new photo gets a new time and place in packet.
	  			packet.FrontPictureTime = "";
	  			// With the time cleared just above, makeCaption writes a fresh time and place for
	  			// the front slot.
	  			ArrayList<String> returnString = makeCaption(frontPath);
	  			txtImageName1.setText(returnString.get(0).toString());
	  			txtImageTime1.setText(returnString.get(1).toString());
	  			txtImagePosition1.setText(returnString.get(2).toString());
	  			
	  			// EXIF failures are mailed and do not stop the rest; with no fix the coordinates
	  			// are written as 0, 0.
	  			try 
				{
					//adding to exif
					Location loc = GetLocation();
					ExifHelper ex = new ExifHelper();
					
					if (loc!=null)
					{
						ex.AddGeoInfo(frontPath, loc.getLatitude(), loc.getLongitude());
					}
					else
					{
						ex.AddGeoInfo(frontPath, 0, 0);
					}
					ex.AddDateTimeInfo(frontPath);
			       
				} catch (Exception e) 
				{
					
					Alerts.sendEmail(e.getMessage(),"loation at front");
				}
	  			
			}
	    	else if (currentMode == "RED")
	    	{
	    		redTaken = true;
	    		
		    	// Same steps as the front branch for the red slot, shown in the second caption
		    	// row.
		    	info.ResizeToUpload(redPath, redPath);
	    		info.ResizeToThumb(redPath, redPathThumb);
	    		
	    		if (new File(redPathThumb).exists())
				{
		    		Bitmap bmp = BitmapFactory.decodeFile(redPathThumb,options); 
			  		redImage.setImageBitmap(bmp);
				}
		  		else
	    		{
		  			Bitmap bmp = BitmapFactory.decodeFile(redPath,options);
			  		redImage.setImageBitmap(bmp);
	    		}
		  		
		  		 packet.RedPictureTime = "";
		  		 ArrayList<String> returnString = makeCaption(redPath);
			  		txtImageName2.setText(returnString.get(0).toString());
		  			txtImageTime2.setText(returnString.get(1).toString());
		  			txtImagePosition2.setText(returnString.get(2).toString());
		  		
		  			try 
					{
						Location loc = GetLocation();
						ExifHelper ex = new ExifHelper();
						
						if (loc!=null)
						{
							ex.AddGeoInfo(redPath, loc.getLatitude(), loc.getLongitude());
						}
						else
						{
							ex.AddGeoInfo(redPath, 0, 0);
						}
						ex.AddDateTimeInfo(redPath);	
				    
					} catch (Exception e) 
					{
						Utility.LogError(e.getMessage());
						Alerts.sendEmail(e.getMessage(),"loation at red");
					}
	    	}
		    else if (currentMode == "GREEN")
		    {
		    	greenTaken = true;
		    	// Green captions go to the fourth row and exposed to the third, matching the row
		    	// init uses for each slot.
		    	info.ResizeToUpload(greenPath, greenPath);
	    		info.ResizeToThumb(greenPath, greenPathThumb);
		    	
	    		if (new File(greenPathThumb).exists())
				{
		    		Bitmap bmp = BitmapFactory.decodeFile(greenPathThumb,options); 
			  		greenImage.setImageBitmap(bmp);
				}
		  		else
	    		{
		  			Bitmap bmp = BitmapFactory.decodeFile(greenPath,options); 
			  		greenImage.setImageBitmap(bmp);	
	    		}
		  		 
		  		packet.GreenPictureTime = "";
		  		ArrayList<String> returnString = makeCaption(greenPath);
			  		txtImageName4.setText(returnString.get(0).toString());
		  			txtImageTime4.setText(returnString.get(1).toString());
		  			txtImagePosition4.setText(returnString.get(2).toString());
		    	
		  			try 
					{
		  				Location loc = GetLocation();
						ExifHelper ex = new ExifHelper();
						
						if (loc!=null)
						{
							ex.AddGeoInfo(greenPath, loc.getLatitude(), loc.getLongitude());
						}
						else
						{
							ex.AddGeoInfo(greenPath, 0, 0);
						}
						ex.AddDateTimeInfo(greenPath);	
				    
					} catch (Exception e) 
					{
						Utility.LogError(e.getMessage());
						Alerts.sendEmail(e.getMessage(),"loation at green");
					}
		    }
		    else if (currentMode == "EXPOSED")
		    {
		    	exposedTaken = true;
		    	
		    	// Same steps as the front branch for the exposed slot, shown in the third caption
		    	// row.
		    	info.ResizeToUpload(exposedPath, exposedPath);
	    		info.ResizeToThumb(exposedPath, exposedPathThumb);
	    		if (new File(exposedPathThumb).exists())
				{
		    		
		    		Bitmap bmp = BitmapFactory.decodeFile(exposedPathThumb,options); 
			  		exposedImage.setImageBitmap(bmp);
				}
		  		else
	    		{
		  			Bitmap bmp = BitmapFactory.decodeFile(exposedPath,options); 
			  		exposedImage.setImageBitmap(bmp);
	    		}
		  		
		  		 packet.ExposedPictureTime = "";
		  		 ArrayList<String> returnString = makeCaption(exposedPath);
		    	 txtImageName3.setText(returnString.get(0).toString());
		    	 txtImageTime3.setText(returnString.get(1).toString());
		    	 txtImagePosition3.setText(returnString.get(2).toString());
		    	 
		    	 try 
					{
			  		Location loc = GetLocation();
					ExifHelper ex = new ExifHelper();
					
					if (loc!=null)
					{
						ex.AddGeoInfo(exposedPath, loc.getLatitude(), loc.getLongitude());
					}
					else
					{
						ex.AddGeoInfo(exposedPath, 0, 0);
					}
					ex.AddDateTimeInfo(exposedPath);	
			       
				} catch (Exception e) 
				{
					Utility.LogError(e.getMessage());
					Alerts.sendEmail(e.getMessage(),"loation at exposed");
				}
		    }
		}
		catch(Exception e)
		{
			Utility.LogError(e.getMessage());
			Alerts alert = new Alerts();
    		alert.showMessage(this, e.getMessage());
		}
	
	}

	
	/**
	 * Sends packet off the UI thread. onPreExecute clears filesUploaded, doInBackground sends and
	 * records the outcome, and onPostExecute closes the dialog that DoSubmitt opened and reports
	 * the outcome.
	 */
	private class LongOperation extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... params) 
		{
			   String response = "";
			    
		    	try
		    	{
		    		WebServiceClient ws = new WebServiceClient();
		            response = ws.sendDataPacket(packet, JobTable.this);
		    	    photoDeleted = false;
		    	    // An empty reply means success; any other reply is treated as a failure whose
		    	    // text is shown to the user.
		    	    if (response.equals(""))
		    	    {
		    	    	// The shared projectsCount is lowered once for each successful send.
		    	    	CCIPad.projectsCount--;
		    	        filesUploaded = true;
		    	    }
		    	    else
		    	    {
		    	    	errorMessage = "There is not enough signal to submit the pictures right now. Please try again when you have more bars.";
		    	    	// The reply is kept ahead of the fixed message, e.g. "timeout" becomes
		    	    	// "timeout There is not enough signal...".
		    	    	response += " " + errorMessage;
		    	    	// sendDataPacket reports a failed send in its answer rather than throwing, so the
		    	    	// job is kept for resubmission here as well.
		    	    	SaveResumbitt();
		    	    	reSubmitt = true;
		    	    }
		    	}
		    	catch (Exception e) 
		    	{
		        	Utility.LogError(e.getMessage());
		        	filesUploaded = false;
		    	    errorMessage = "There is not enough signal to submit the pictures right now. Please try again when you have more bars.";
		    	    response = errorMessage;
		        	Alerts.sendEmail(e.getMessage(),JobTable.this,"run of JobTable");
		    		SaveResumbitt();
				    reSubmitt = true;
					
		    	}
		    	
			    // Returns "true" on success and the failure text otherwise; onPostExecute picks
			    // its branch from the static filesUploaded flag and uses the result only as the
			    // failure text.
			    if (!filesUploaded)
			    	return response;
			    else
			    return String.valueOf(filesUploaded) ;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			progressDialog.dismiss();
			if (filesUploaded )
		    {
				 // Clears the stored resubmit flag so the next onCreate does a normal submission.
				 DeleteResumbitt();
				 reSubmitt= false;
				 Alerts.showMessage(JobTable.this,"Status Updated at server!",userName);
		    }
			else
		    {
		    	Alerts alert = new Alerts();
		    	alert.showMessage(JobTable.this, result);
			}
		}
		@Override
        protected void onPreExecute() {
            filesUploaded = false;
        }

		private void publishProgress(String value) {
		}
	
		@Override
		protected void onProgressUpdate(String... values) {
		}
	}
	
	/**
	 * Expects values in the order user id, start time, project id, building; a shorter array
	 * throws inside the try and is logged. It always returns "".
	 */
	private class LongSendInitialOperation extends AsyncTask<String, String, String>
	{ 
		@Override
		protected String doInBackground(String... values) {
			try
			{
				InitialDataPacket packet = new InitialDataPacket(); 
		    	packet.UId = values[0];
		    	packet.StartTime = values[1];
		    	packet.ProjectID = values[2];
		    	packet.Building = values[3];
		    	WebServiceClient ws = new WebServiceClient();
				ws.sendInitialDataPacket(JobTable.this, packet);
			} 
			catch (Exception e) 	
			{
				Utility.LogError(e.getMessage());
            	Alerts.sendEmail(e.getMessage(),"run of JobTable");
			}
			return "";
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle state) { 
	    Log.i("MakeMachine","onRestoreInstanceState()"); 
	    // onCreate has already run init by now, so currentMode and currentPath reflect the files
	    // on disk.
	    if (state.getBoolean(PHOTO_TAKEN)) {
	        onPhotoTaken(null);
	    } 
	} 
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Only frontTaken is saved. If it was set, onRestoreInstanceState reruns onPhotoTaken for
		// whatever currentMode holds; init chose a slot with no file yet, so that does nothing.
		outState.putBoolean(PHOTO_TAKEN,frontTaken);	
	}

	@Override
	protected void onDestroy() {
		// locationManager stays null until GetLocation has run; this removes the updates every
		// GetLocation call registered.
		if (locationManager != null)
			locationManager.removeUpdates(this);
		super.onDestroy();
	}
	/**
	 * Position changes are not used; GetLocation reads the last known fix each time it is called.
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
	@Override
	public void run() {
	}
	/**
	 * Created with the no-argument constructor, so it is bound to the thread that builds the
	 * activity. On a message it sends packet again when filesUploaded is true, closes the progress
	 * dialog, and shows either success or the static errorMessage when that is not empty.
	 */
	private Handler handler = new Handler() 
	{
        @Override
        public void handleMessage(Message msg) 
        {
        	if (filesUploaded )
    	    {
        		WebServiceClient ws = new WebServiceClient();
	            String  response = ws.sendDataPacket(packet, JobTable.this);
	    	    CCIPad.projectsCount--;
	    	    photoDeleted = false;
    	    }
    	    progressDialog.dismiss();
		    if (filesUploaded )
		    {
		    	DeleteResumbitt();
		    	reSubmitt= false;
		    	Alerts.showMessage(JobTable.this, "Status Updated at server!",userName);
		    }
			else if (errorMessage!="")
		    {
		    	Alerts alert = new Alerts();
		    	
		    	alert.showMessage(JobTable.this, errorMessage);
			}
        }
	};
}
