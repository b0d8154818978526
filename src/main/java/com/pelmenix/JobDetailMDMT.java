/*
 * Shows a project's job details from the intent extras and guides capture of four photos in a
 * fixed order (front, before, in progress, after) plus a signature, each a file named after
 * projectNo. init checks which photo files exist to pick currentMode and currentPath; takePicture
 * aims the camera there, and onActivityResult hands the result to onPhotoTaken, which resizes it,
 * makes a thumbnail, fills captions, writes EXIF data and records time and place in the shared
 * packet. clickSubmitt checks completeness and opens a material popup; DoSubmitt finishes packet,
 * queues the files and sends it. A per-project meta file keeps the start time and the resubmit
 * flag.
 */
package com.pelmenix;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.pelmenix.entity.DataPacketDRC;
import com.pelmenix.entity.InitialDataPacket;
import com.pelmenix.io.FileInfo;
import com.pelmenix.io.WebServiceClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Implements LocationListener so GetLocation can register this activity for GPS updates, and
 * Runnable so run can upload the pictures and report the outcome back through handler.
 */
public class JobDetailMDMT extends AppCompatActivity implements LocationListener, Runnable
{
    /**
     * Bundle key under which onSaveInstanceState stores frontTaken and onRestoreInstanceState
     * reads it back.
     */
    protected final String PHOTO_TAKEN = "photo_taken";
    protected TextView txtTechComment;
    protected Spinner spinner;
    protected EditText txtInvoiceNotes;
    protected TextView txtContact;
    protected TextView txtContactTel;
    protected TextView txtProjectId;
    protected TextView txtAddress;
    protected TextView txtTel;
    protected TextView txtManager;
    protected TextView txtAltTel;
    protected TextView txtBorough;
    protected TextView txtUtility;
    protected String userName = "";
    /**
     * Stage the next photo belongs to: FRONT, BEFORE, INPROGRESS, AFTER, or NONE once all four
     * files exist. init sets it, and onPhotoTaken and makeCaption read it to pick which packet
     * fields and views to update.
     */
    protected String currentMode = "FRONT";
    /**
     * Full-size file the camera writes to for the current stage, or NONE when all four files
     * exist; takePicture opens the camera only when it is not NONE.
     */
    protected String currentPath = "";

    protected ImageView frontImage;
    protected ImageView beforeImage;
    protected ImageView inprogressImage;
    protected ImageView afterImage;
    protected ImageView signImage;
    /**
     * Full-size photo paths, baseDir + projectNo + a stage suffix, such as baseDir +
     * 1234-front.jpg for project 1234; init sets them on every call. signPath is set in onCreate
     * only for a resubmit, and by takeSign.
     */
    protected String frontPath;
    protected String beforePath;
    protected String inprogressPath;
    protected String afterPath;
    protected String signPath;
    /**
     * Thumbnail paths beside the full-size files; onPhotoTaken writes them and init prefers them
     * when showing a stage.
     */
    protected String frontPathThumb;
    protected String beforePathThumb;
    protected String inprogressPathThumb;
    protected String afterPathThumb;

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
     * Replaced in onCreate by the project folder path plus a trailing slash, so file names can be
     * appended directly.
     */
    protected String baseDir = "/sdcard/images/";
    private String currBuilding = "";
    /**
     * Per-stage capture flags: init sets one when that stage's image decodes, onPhotoTaken sets it
     * after a capture, and the Delete menu item clears it. A first submit needs all four plus
     * signTaken.
     */
    protected boolean frontTaken = false;
    protected boolean beforeTaken = false;
    protected boolean inprogressTaken = false;
    protected boolean afterTaken = false;
    protected boolean signTaken = false;
    /**
     * Set only when the front photo is deleted; while set, onPhotoTaken leaves the saved start
     * time alone on a new front capture. Cleared once the packet has been sent.
     */
    protected boolean photoDeleted = false;
    /**
     * Shared across the screen: makeCaption and onPhotoTaken record per-stage times and
     * coordinates, onPhotoTaken sets StartTime on a front capture, and DoSubmitt fills the
     * remaining fields before sending it.
     */
    public DataPacketDRC packet = new DataPacketDRC();
    private LocationManager locationManager ;
    private String provider = "";
    /**
     * clickSubmitt sets this to 3 before opening the popup; DoSubmitt copies it into packet.Status
     * and sends only when it is 3.
     */
    private String currentJobStatus = "";
    int currentStatusChoice = 3;
    /**
     * Comes from the ProjectId extra; it names the project folder, every photo file and the
     * projectNo.txt meta file.
     */
    String projectNo = "projNo";
    /**
     * Read from the meta file's resubmit key in onCreate; when true, clickSubmitt skips the notes,
     * photo and signature checks. run sets it after a failed upload, and a successful send clears
     * it.
     */
    boolean reSubmitt = false;
    private Button btnSubmitt;
    /**
     * Which image opened the context menu, set by onCreateContextMenu and read by the View and
     * Delete handlers; while it is NONE those handlers do nothing.
     */
    String currentImageUnderMenu = "NONE";
    /**
     * Static, so its value outlives this activity instance. DoSubmitt sets it true and run sets it
     * by the upload outcome; the handler and DoSubmitt send the packet only when it is true.
     */
    static boolean filesUploaded;
    ProgressDialog progressDialog;
    /**
     * Message shown when run's upload fails; an empty value means nothing is shown.
     */
    static String errorMessage = "";
    /**
     * building goes into packet.Building at submit, while currBuilding, read from the same extra,
     * goes into each initial packet sent after a capture.
     */
    String building = "";
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_detail_drc_ex);
        Utility.setContext(this);
        // Any failure during setup, such as a missing extras bundle, lands in the catch below,
        // which logs, shows and emails it and leaves the remaining views unbound.
        try
        {
            Bundle extras = getIntent().getExtras();
            // Clears Utility's screen flags while this screen is open; onBackPressed sets
            // isAtJobScreen back to true.
            Utility.isAtJobScreen = false;
            Utility.isAtMDMTScreen = false;
            Utility.isAtCellSceen = false;
            btnSubmitt = (Button)findViewById(R.id.btnSubmitt_drc);
            txtProjectId = (TextView)findViewById(R.id.txtFirst);
            projectNo = extras.getString("ProjectId");
            FileInfo fInfo = new FileInfo();
            // init builds every photo path from baseDir, so it must be set before init runs.
            baseDir = fInfo.GetProjectFolder(projectNo).getAbsolutePath();
            baseDir += "/";
            // Read before init, because in the resubmit case signPath and signImage are set here
            // and init decodes signPath into signImage to show the saved signature.
            reSubmitt = IsReSubmitt();
            if (reSubmitt)
            {
                btnSubmitt.setText("Re Submitt");
                signPath = baseDir + projectNo+ "-sign.jpg";
                signImage = (ImageView) findViewById(R.id.imageSign);
            }
            String firstName = extras.getString("FirstName");
            txtProjectId.setText(firstName);
            // Gives focus to the project text view, so the screen does not open with focus in an
            // editable field.
            txtProjectId.setFocusable(true);
            txtProjectId.setFocusableInTouchMode(true);
            txtProjectId.requestFocus();
            final EditText txtNotesComments =  (EditText)findViewById(R.id.txtNotesComments);

            txtAddress = (TextView)findViewById(R.id.txtAddress);
            String address = extras.getString("Address");
            txtAddress.setText(address);

            txtTel = (TextView)findViewById(R.id.txtTel);
            String telNo = extras.getString("Phone1");
            txtTel.setText(telNo);

            txtAltTel = (TextView)findViewById(R.id.txtAltTel);
            String telNo2 = extras.getString("Phone2");
            txtAltTel.setText(telNo2);

            txtBorough = (TextView)findViewById(R.id.txtBorough);
            String borough = extras.getString("Borough");
            txtBorough.setText(borough);

            txtUtility = (TextView)findViewById(R.id.txtUtility);
            String utility = extras.getString("Utility");
            txtUtility.setText(utility);

            txtContact = (TextView)findViewById(R.id.txtContact);
            String contact = extras.getString("ContactName");
            txtContact.setText(contact);

            txtContactTel = (TextView)findViewById(R.id.txtContactTel);
            String contactTel = extras.getString("ContactTel");
            txtContactTel.setText(contactTel);

            txtManager = (TextView)findViewById(R.id.txtManager);
            // The extra key is read exactly as spelled; the sender must use the same key.
            String mgr = extras.getString("Manger");
            txtManager.setText(mgr);

            txtTechComment = (TextView)findViewById(R.id.txtTechComment_drc);
            String txtTechCmnt = extras.getString("TechComment");
            txtTechComment.setText(txtTechCmnt);


            txtInvoiceNotes = (EditText)findViewById(R.id.txtInvoiceNotes);
            TextView lblInvoiceNotes = (TextView)findViewById(R.id.lblComments);
            building = extras.getString("Building");
            String status = extras.getString("Status");

            currBuilding = extras.getString("Building");
            userName = extras.getString("UserName");
            // Caption rows for the four stages, numbered 1 to 4 in stage order: front, before, in
            // progress, after; each has a name, time and position view.
            txtImageName1 = (TextView)findViewById(R.id.imageName1);
            txtImageName2 = (TextView)findViewById(R.id.imageName2);
            txtImageName3 = (TextView)findViewById(R.id.imageName3);
            txtImageName4 = (TextView)findViewById(R.id.imageName4);

            txtImageTime1 = (TextView)findViewById(R.id.imageTime1);
            txtImageTime2 = (TextView)findViewById(R.id.imageTime2);
            txtImageTime3 = (TextView)findViewById(R.id.imageTime3);
            txtImageTime4 = (TextView)findViewById(R.id.imageTime4);

            txtImagePosition1 = (TextView)findViewById(R.id.imagePosition1);
            txtImagePosition2 = (TextView)findViewById(R.id.imagePosition2);
            txtImagePosition3 = (TextView)findViewById(R.id.imagePosition3);
            txtImagePosition4 = (TextView)findViewById(R.id.imagePosition4);


            // init binds frontImage and the other stage views, so it must run before they are
            // registered and given listeners below; it also picks the first stage with no file.
            init();
            // Bound again here so signImage is set even when this is not a resubmit.
            signImage = (ImageView) findViewById(R.id.imageSign);
            registerForContextMenu(frontImage);
            registerForContextMenu(beforeImage);
            registerForContextMenu(inprogressImage);
            registerForContextMenu(afterImage);

            // Each of the four images starts the camera for whatever stage init chose, not for the
            // image that was tapped.
            frontImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    takePicture();
                }
            });

            beforeImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    takePicture();
                }
            });

            inprogressImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    takePicture();
                }
            });

            afterImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    takePicture();
                }
            });

            // The signature view opens the signature dialog through takeSign.
            signImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    takeSign();
                }
            });


        } catch (Exception e)
        {
            Utility.LogError(e.getMessage());
            Alerts m = new Alerts();
            m.showMessage(this, e.getMessage());
            Alerts.sendEmail(e.getMessage(), "Constructor MDMT");
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.job_drc_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {

            // Submit from the action bar runs the same checks as the submit button.
            case R.id.mnu_submitt:
                clickSubmitt();
                return true;
            // Ids 0 and 1 match the View and Delete items onCreateContextMenu adds, so these cases
            // repeat onContextItemSelected and act on currentImageUnderMenu.
            case 0: {
                // VIEW
                Alerts m = new Alerts();
                if (this.currentImageUnderMenu == "FRONT")
                    m.ShowImage(this, this.frontPath);
                else if (this.currentImageUnderMenu == "BEFORE")
                    m.ShowImage(this, this.beforePath);
                else if (this.currentImageUnderMenu == "INPROGRESS")
                    m.ShowImage(this, this.inprogressPath);
                else if (this.currentImageUnderMenu == "AFTER")
                    m.ShowImage(this, this.afterPath);
            }
            return true;

            case 1:
            {
                // DELETE
                if (this.currentImageUnderMenu == "FRONT") {
                    DeleteFile(this.frontPath);
                    this.frontTaken = false;
                    frontImage.setImageBitmap(null);
                    photoDeleted = true;
                } else if(this.currentImageUnderMenu == "BEFORE") {
                    DeleteFile(this.beforePath);
                    this.beforeTaken = false;
                    beforeImage.setImageBitmap(null);
                }
                else if(this.currentImageUnderMenu == "INPROGRESS") {
                    DeleteFile(this.inprogressPath);
                    this.inprogressTaken = false;
                    inprogressImage.setImageBitmap(null);
                }
                else if(this.currentImageUnderMenu == "AFTER") {
                    DeleteFile(this.afterPath);
                    this.afterTaken = false;
                    afterImage.setImageBitmap(null);
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Marks the job list screen as current again before leaving, undoing the flag cleared in
        // onCreate.
        Utility.isAtJobScreen = true;
        super.onBackPressed();
    }



    /**
     * Registers this activity for GPS updates, at least 1000 ms and 500 m apart, each time it is
     * called; onDestroy removes the registration. It returns the last GPS fix, which may be null,
     * and is null without the location permission. The listener callbacks below do nothing.
     */
    public Location GetLocation()
    {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria cr = new Criteria();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
        {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 500, this);
        }
        else
            return null;

        // The chosen provider is kept in the provider field, but the fix below is read from GPS by
        // name.
        provider = locationManager.getBestProvider(cr, false);

        // A cached fix, which may be old or null; no new fix is awaited here.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return location;
    }
    /**
     * Receives the empty message run sends after its uploads and finishes the submit: with
     * filesUploaded it sends packet, lowers the project count and clears the saved start time;
     * otherwise it shows errorMessage. The handler is created while the activity is constructed,
     * so handleMessage runs on that thread's looper and may update views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try
            {
                if (filesUploaded)
                {
                    WebServiceClient ws = new WebServiceClient();
                    ws.sendDataPacket(JobDetailMDMT.this, packet);
                    CCIPad.projectsCount--;
                    photoDeleted = false;
                }
                // progressDialog is created only in DoSubmitt; if it is still null here, the
                // exception goes to the catch below.
                progressDialog.dismiss();
                if (filesUploaded)
                {
                    btnSubmitt.setText("Submitt");
                    reSubmitt = false;
                    Alerts.showMessage(JobDetailMDMT.this, "Status Updated at server!",userName);
                    FileInfo fi = new FileInfo();
                    // Writes an empty start time for the project, so a later DoSubmitt that finds
                    // packet.StartTime empty reads back an empty value.
                    fi.WriteToMetaFile(fi.GetProjectFolder(projectNo), projectNo + ".txt", Constants.sTime, "");
                } else {
                    if (errorMessage!= "") {
                        Alerts a = new Alerts();
                        a.showMessage(JobDetailMDMT.this, errorMessage);
                    }
                }
            }
            catch (Exception e)
            {
                Utility.LogError(e.getMessage());
                Alerts m = new Alerts();
                m.showMessage(JobDetailMDMT.this, e.getMessage());
            }
        }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // Each of the four images gets the same two items, View with id 0 and Delete with id 1, in
        // that order; only the header and currentImageUnderMenu differ.
        if (v.getId() == R.id.imageFront) {
            menu.setHeaderTitle("FrontImage");
            String[] menuItems = {"View", "Delete"};
            for (int i = 0; i<menuItems.length; i++) {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
            // Recorded here because the item handlers receive only the menu item, not the view it
            // was opened on.
            this.currentImageUnderMenu = "FRONT";

        } else if (v.getId() == R.id.imageBefore) {
            menu.setHeaderTitle("BeforeImage");
            String[] menuItems = {"View", "Delete"};
            for (int i = 0; i<menuItems.length; i++) {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
            this.currentImageUnderMenu = "BEFORE";

        } else if (v.getId() == R.id.imageProgress) {
            menu.setHeaderTitle("InProgressImage");
            String[] menuItems = {"View", "Delete"};
            for (int i = 0; i<menuItems.length; i++) {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
            this.currentImageUnderMenu = "INPROGRESS";
        } else if (v.getId() == R.id.imageAfter) {
            menu.setHeaderTitle("RedImage");
            String[] menuItems = {"View", "Delete"};
            for (int i = 0; i<menuItems.length; i++) {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
            this.currentImageUnderMenu = "AFTER";
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Item id 0 shows the full-size file for currentImageUnderMenu and id 1 deletes it; any
        // other id is ignored but still reported as handled by returning true.
        int menuItemIndex = item.getItemId();
        Alerts m = null;
        switch (menuItemIndex) {
            case 0: {
                // VIEW
                m = new Alerts();
                if (this.currentImageUnderMenu == "FRONT")
                    m.ShowImage(this, this.frontPath);
                else if (this.currentImageUnderMenu == "BEFORE")
                    m.ShowImage(this, this.beforePath);
                else if (this.currentImageUnderMenu == "INPROGRESS")
                    m.ShowImage(this, this.inprogressPath);
                else if (this.currentImageUnderMenu == "AFTER")
                    m.ShowImage(this, this.afterPath);
            }
            break;

            case 1:
            {
                // DELETE
                if (this.currentImageUnderMenu == "FRONT") {
                    // Only the full-size file is removed and the thumbnail stays. Since init tests
                    // the full-size files, the deleted stage becomes the next capture. Example:
                    // deleting BEFORE with all four present makes the next init stop at BEFORE,
                    // without reloading the in-progress or after images.
                    DeleteFile(this.frontPath);
                    this.frontTaken = false;
                    frontImage.setImageBitmap(null);
                    // Only the front deletion sets photoDeleted, so a new front photo keeps the
                    // start time already saved in the meta file.
                    photoDeleted = true;
                } else if(this.currentImageUnderMenu == "BEFORE") {
                    DeleteFile(this.beforePath);
                    this.beforeTaken = false;
                    beforeImage.setImageBitmap(null);
                }
                else if(this.currentImageUnderMenu == "INPROGRESS") {
                    DeleteFile(this.inprogressPath);
                    this.inprogressTaken = false;
                    inprogressImage.setImageBitmap(null);
                }
                else if(this.currentImageUnderMenu == "AFTER") {
                    DeleteFile(this.afterPath);
                    this.afterTaken = false;
                    afterImage.setImageBitmap(null);
                }
            }
            break;
        }
        return true;
    }
    /**
     * A missing file is ignored, and the result of delete is not checked.
     */
    private void DeleteFile(String path)
    {
        File file = null;
        file = new File(path);
        if (file.exists())
            file.delete();
    }
    /**
     * Takes a View so it can serve as a click handler; it does the same as tapping the signature
     * image.
     */
    public void OnCustSign(View v) {
        takeSign();
    }
    private void takeSign()
    {
        try
        {
            // Recomputed from baseDir and projectNo each time, giving the same file name onCreate
            // uses for a resubmit.
            signPath = baseDir + projectNo+ "-sign.jpg";
            Alerts.showSign(JobDetailMDMT.this, signPath, signImage, this);
            // The message depends on the value signTaken has right after showSign returns.
            if( signTaken ) {
                Alerts m = new Alerts();
                m.showMessage(this, "Sign Taken");

            }
        } catch (Exception e)
        {
            Utility.LogError(e.getMessage());
            Alerts m = new Alerts();
            m.showMessage(this, e.getMessage());
            Alerts.sendEmail("METHOD:OnCustSign - " + e.getMessage(), this, "OnCustSign of JobDetailMDMT");
        }
    }

    /**
     * Builds an image-capture intent that writes to currentPath through a FileProvider content
     * URI, with the authority taken from string resources, and starts it with request code 0. The
     * title travels as an extra. If no app can handle the intent, nothing happens and no message
     * is shown.
     */
    private void InitIntentCamera(String title)
    {
        try
        {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File file = new File(currentPath);
            Uri imgUri = FileProvider.getUriForFile(
                    getApplicationContext(),
                    getString(R.string.file_provider_authority),
                    file);
            // On API level 21 and below, the camera app is given access by placing the URI in clip
            // data together with read and write grant flags.
            if (Build.VERSION.SDK_INT <= 21) {
                intent.setClipData(ClipData.newRawUri("", imgUri));
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.putExtra( MediaStore.EXTRA_OUTPUT, imgUri);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("title", title);
            if (intent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                startActivityForResult(intent, 0);
            }
        }catch (Exception ex)
        {
            Utility.LogError(ex.getMessage());
            Alerts m = new Alerts();
            m.showMessage(this, ex.getMessage());
        }
    }

    /**
     * Takes a View so it can serve as a click handler for the same capture as tapping a stage
     * image.
     */
    public  void OnClickCamera(View v)
    {
        takePicture();
    }

    private void takePicture() {
        try
        {
            String title = "";
            // init runs again before every capture, so the stage follows the files on disk; once
            // the front photo is written, the next call picks BEFORE.
            title = init();
            if (currentPath !="NONE") {
                InitIntentCamera(title);
            }
            else
            {
                Alerts m = new Alerts();
                m.showMessage(this, "All picture are taken already for this project");
            }
        }catch (Exception ex)
        {
            Utility.LogError(ex.getMessage());
            Alerts m = new Alerts();
            m.showMessage(this, ex.getMessage());
            Alerts.sendEmail("METHOD:OnClickCamera - " + ex.getMessage(), this, "OnClickCamera of JobDetailMDMT");
        }
    }

    /**
     * Returns three empty caption entries in slots 0 to 2, the same shape makeCaption returns;
     * imageLocation is not read.
     */
    private ArrayList<String>makeCaption1(String imageLocation)
    {
        ArrayList<String> caption = new ArrayList<>();
        caption.add(0, "");
        caption.add(1, "");
        caption.add(2, "");

        return caption;
    }
    /**
     * Returns address, local file time and "Lat:..-Long:.." in slots 0 to 2. Example:
     * "Lat:40.7-Long:-73.9". The list is empty if the file is missing or anything fails before the
     * three entries are added. As a side effect, it stores the stage's coordinates and picture
     * time in packet, unless the stage has a picture time there already: a caption of an earlier
     * photo keeps them, and onPhotoTaken clears the time for a new photo.
     */
    private ArrayList<String>makeCaption(String imageLocation)
    {
        ArrayList<String> caption = new ArrayList<String>();

        try
        {
            File imageFile = new File(imageLocation);
            if (imageFile.exists())
            {
                // The caption shows the file's local modification time, while packet gets
                // Utility's server time below.
                long time = imageFile.lastModified();
                Date date = new Date();
                date.setTime(time);
                // Every caption asks for a location, so every call also registers this activity
                // for GPS updates again.
                Location location = GetLocation();
                if (currentMode == "FRONT" && packet.FrontPictureTime.equals(""))
                {
                    // Without a location, only the picture time is set and the stage's coordinates
                    // keep their previous values.
                    if (location!=null)
                    {
                        packet.FrontLatitude = String.valueOf(location.getLatitude());
                        packet.FrontLongitude = String.valueOf(location.getLongitude());
                    }
                    packet.FrontPictureTime = Utility.getServerDateTime();
                }
                else if (currentMode == "BEFORE" && packet.BeforePictureTime.equals(""))
                {
                    if (location!=null) {
                        packet.BeforeLatitude = String.valueOf(location.getLatitude());
                        packet.BeforeLongitude = String.valueOf(location.getLongitude());
                    }
                    packet.BeforePictureTime = Utility.getServerDateTime();
                }
                else if (currentMode == "INPROGRESS" && packet.InProgressPictureTime.equals(""))
                {
                    if (location!=null) {
                        packet.InProgressLatitude = String.valueOf(location.getLatitude());
                        packet.InProgressLongitude = String.valueOf(location.getLongitude());
                    }
                    packet.InProgressPictureTime = Utility.getServerDateTime();
                }
                else if (currentMode == "AFTER" && packet.AfterPictureTime.equals(""))
                {
                    if (location!=null) {
                        packet.AfterLatitude = String.valueOf(location.getLatitude());
                        packet.AfterLongitude = String.valueOf(location.getLongitude());
                    }
                    packet.AfterPictureTime = Utility.getServerDateTime();
                }

                String positionInfo = "";
                // Without a location, slot 2 is an empty string, so the position view is cleared.
                if (location!=null)
                    positionInfo = "Lat:" + String.valueOf(location.getLatitude()) + "-" + "Long:" + String.valueOf(location.getLongitude());
                // The dash suffixes on slots 0 and 1 become part of the text shown in the views.
                caption.add(0, txtAddress.getText() + "-");
                caption.add(1, date.toLocaleString() + "-");
                caption.add(2, positionInfo);


            }
        }catch (Exception ex) {
            Alerts m = new Alerts();
            Utility.LogError(ex.getMessage());
            m.showMessage(this, ex.getMessage());
            Alerts.sendEmail("METHOD:makeCaption - " + ex.getMessage(), this, "makeCaption of JobDetailMDMT");
        }
        return caption;
    }

    /**
     * Recomputes all stage paths from baseDir and projectNo, binds the four stage views, and shows
     * the saved signature and each existing photo with its caption. It then sets currentMode and
     * currentPath to the first stage without a file and returns the camera title for it. The title
     * is empty when all four files exist.
     */
    private String init()
    {
        String title = "";
        File baseFile = new File(baseDir);
        // mkdir creates only the last folder, so the parent of baseDir must already exist.
        if (!baseFile.exists())
        {
            baseFile.mkdir();
        }else
        {
            if(!baseFile.isDirectory()) {
                baseFile.mkdir();
            }
        }

        frontPath = baseDir + projectNo + "-front.jpg";
        beforePath = baseDir + projectNo + "-before.jpg";
        inprogressPath = baseDir + projectNo + "-inprogress.jpg";
        afterPath = baseDir + projectNo + "-after.jpg";

        frontPathThumb = baseDir + projectNo + "-front-Thumb.jpg";
        beforePathThumb = baseDir + projectNo + "-before-Thumb.jpg";
        inprogressPathThumb = baseDir + projectNo + "-inprogress-Thumb.jpg";
        afterPathThumb = baseDir + projectNo + "-after-Thumb.jpg";


        File frontFile = new File(frontPath);
        File beforeFile = new File(beforePath);
        File inprogressFile = new File(inprogressPath);
        File afterFile = new File(afterPath);


        frontImage = (ImageView)findViewById(R.id.imageFront);
        beforeImage = (ImageView)findViewById(R.id.imageBefore);
        inprogressImage = (ImageView)findViewById(R.id.imageProgress);
        afterImage = (ImageView)findViewById(R.id.imageAfter);


        // Default for the case where the front file is missing.
        currentPath  = frontPath;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at half the width and height, a quarter of the pixels: a 1600 by 1200 file
        // becomes an 800 by 600 bitmap.
        options.inSampleSize = 2;
        Bitmap bmp;
        // The signature is shown only when the file at signPath decodes to a bitmap.
        bmp = BitmapFactory.decodeFile(signPath, options);
        if (bmp != null)
        {
            signImage.setImageBitmap(bmp);
        }
        // Stages are checked as a chain: a later stage is examined only when every earlier file
        // exists, and the first missing file decides the stage. Example: front and before exist
        // but in progress does not, so the mode is INPROGRESS with the title Take a picture during
        // progress, and the after file is never checked.
        if (frontFile.exists()) {

            File ft = new File(frontPathThumb);
            // The thumbnail is preferred when present; otherwise the full-size file is decoded.
            if (ft.exists()) bmp = BitmapFactory.decodeFile(frontPathThumb, options);
            else bmp = BitmapFactory.decodeFile(frontPath, options);
            // If the image fails to decode, the flag stays unset and no caption is shown, but the
            // chain still moves on to the next stage.
            if (bmp != null) {
                this.frontTaken = true;
                frontImage.setImageBitmap(bmp);
                // Set before makeCaption so its packet update goes to this stage; the final value
                // is set at the end of the chain.
                currentMode = "FRONT";
                ArrayList<String> caption = makeCaption(frontPath);
                txtImageName1.setText(caption.get(0).toString());
                txtImageTime1.setText(caption.get(1).toString());
                txtImagePosition1.setText(caption.get(2).toString());
            }
            if (beforeFile.exists()) {
                ft = new File(beforePathThumb);
                if (ft.exists()) bmp = BitmapFactory.decodeFile(beforePathThumb, options);
                else bmp = BitmapFactory.decodeFile(beforePath, options);
                if (bmp != null) {
                    this.beforeTaken = true;
                    beforeImage.setImageBitmap(bmp);
                    currentMode = "BEFORE";
                    ArrayList<String> caption = makeCaption(beforePath);
                    txtImageName2.setText(caption.get(0).toString());
                    txtImageTime2.setText(caption.get(1).toString());
                    txtImagePosition2.setText(caption.get(2).toString());

                }
                if (inprogressFile.exists()) {
                    ft = new File(inprogressPathThumb);
                    if (ft.exists()) bmp = BitmapFactory.decodeFile(inprogressPathThumb, options);
                    else bmp = BitmapFactory.decodeFile(inprogressPath, options);
                    if (bmp != null) {
                        this.inprogressTaken = true;
                        inprogressImage.setImageBitmap(bmp);
                        currentMode = "INPROGRESS";
                        ArrayList<String> caption = makeCaption(inprogressPath);
                        txtImageName3.setText(caption.get(0).toString());
                        txtImageTime3.setText(caption.get(1).toString());
                        txtImagePosition3.setText(caption.get(2).toString());
                    }

                    if (afterFile.exists()) {
                        ft = new File(afterPathThumb);
                        if (ft.exists()) bmp = BitmapFactory.decodeFile(afterPathThumb, options);
                        else bmp = BitmapFactory.decodeFile(afterPath, options);
                        if (bmp != null) {
                            this.afterTaken = true;
                            afterImage.setImageBitmap(bmp);
                            currentMode = "AFTER";
                            ArrayList<String> caption = makeCaption(afterPath);
                            txtImageName4.setText(caption.get(0).toString());
                            txtImageTime4.setText(caption.get(1).toString());
                            txtImagePosition4.setText(caption.get(2).toString());

                        }
                        // All four files exist, so NONE keeps takePicture from opening the camera.
                        currentPath =  "NONE";
                        currentMode = "NONE";
                        title = "";
                    } else {
                        // Example: front, before and in progress exist but after does not, so the
                        // next capture is AFTER with the restoration title.
                        currentMode = "AFTER";
                        currentPath = afterPath;
                        title = "Take a picture after restoration";
                    }
                } else {
                    currentMode = "INPROGRESS";
                    currentPath = inprogressPath;
                    title = "Take a picture during progress";
                }
            } else {
                currentMode = "BEFORE";
                currentPath = beforePath;
                title = "Take a picture before work";
            }
        }else
        {
            currentMode = "FRONT";
            currentPath = frontPath;
            title = "Take a picture of the Front of the building";
        }
        return title;
    }

    /**
     * Builds the same capture intent as InitIntentCamera for currentPath, without the title extra
     * or the single-top flag; its result also arrives in onActivityResult.
     */
    protected void startCameraActivity() {
        try
        {
            File file = new File(currentPath);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri imgUri = FileProvider.getUriForFile(
                    getApplicationContext(),
                    getString(R.string.file_provider_authority),
                    file);
            if (Build.VERSION.SDK_INT <= 21) {
                intent.setClipData(ClipData.newRawUri("", imgUri));
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
            if (intent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                startActivityForResult(intent, 0);
            }
        }catch (Exception ex)
        {
            Utility.LogError(ex.getMessage());
            Alerts m = new Alerts();
            m.showMessage(this, ex.getMessage());
            Alerts.sendEmail("METHOD:startCameraActivity - "+ ex.getMessage(),this, "starCameraActivity of JobDetailMDMT" );
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data) {
        // Only the result code is examined, not the request code. Both OK and cancel go to
        // onPhotoTaken, which does nothing unless the stage file exists; other result codes are
        // ignored.
        switch( resultCode) {

            case Activity.RESULT_OK:

                onPhotoTaken( data );

                break;

            case Activity.RESULT_CANCELED:

                Log.i( "MakeMachine", "User cancelled" );

                onPhotoTaken( data );

                break;
        }
    }


    /**
     * data is not read. The camera writes straight to the file passed as EXTRA_OUTPUT, and
     * currentMode, set by the last init, decides which stage this result belongs to. Nothing is
     * done when that stage's file does not exist, as after a cancelled capture.
     */
    protected void onPhotoTaken( Intent data) {
        try
        {
            if (!new File(currentPath).exists())
                return;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            FileInfo fi = new FileInfo();
            // Fetched once for the EXIF tags; makeCaption asks again for the caption and the
            // packet coordinates.
            Location location = GetLocation();
            // *************** FRONT MODE ****************
            if( currentMode == "FRONT" )
            {
                // Only the front capture sets packet.StartTime; later stages send whatever
                // StartTime packet already holds, which is empty if the screen was recreated after
                // the front photo.
                frontTaken = true;
                // *************** SAVING STARTING TIME ****************
                packet.StartTime = Utility.getServerDateTime();
                // *************** SENDING STARTING INFO TO SERVER ****************
                LongSendInitialOperation sendStartTime = new LongSendInitialOperation();
                // Parameter order must match doInBackground: user id, start time, project number,
                // building.
                sendStartTime.execute(new String[] {Utility.userId, packet.StartTime, projectNo, currBuilding});

                // The upload-size copy replaces the captured file in place, and the thumbnail is
                // then made from that resized file.
                fi.ResizeToUpload(frontPath, frontPath);
                fi.ResizeToThumb(frontPath, frontPathThumb);
                File file = null;
                file = new File(frontPathThumb);
                Bitmap newBmp;
                // Falls back to the full-size file when no thumbnail was written.
                if (file.exists()) {
                    newBmp = BitmapFactory.decodeFile(frontPathThumb, options);
                    frontImage.setImageBitmap(newBmp);
                }else
                {
                    newBmp = BitmapFactory.decodeFile(frontPath, options);
                    frontImage.setImageBitmap(newBmp);
                }
                // After a front photo was deleted, a retake keeps the start time already saved in
                // the meta file, while the in-memory packet.StartTime set above still changes.
                if (!photoDeleted) SaveStartTime(packet.StartTime);

                // A new photo gets a new time and place in packet.
                packet.FrontPictureTime = "";
                ArrayList<String> caption = makeCaption(frontPath);

                txtImageName1.setText(caption.get(0).toString());
                txtImageTime1.setText(caption.get(1).toString());
                txtImagePosition1.setText(caption.get(2).toString());
                try
                {
                    // EXIF tags go into the full-size file after resizing; without a location, the
                    // coordinates are written as 0.0, 0.0. A failure here is printed and does not
                    // undo the capture.
                    ExifHelper ef = new ExifHelper();
                    if (location!=null )
                        ef.AddGeoInfo(frontPath, location.getLatitude(), location.getLongitude());
                    else
                        ef.AddGeoInfo(frontPath, 0.0, 0.0);
                    ef.AddDateTimeInfo(frontPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // *************** BEFORE MODE ****************
            else if( currentMode == "BEFORE" )
            {
                // The initial packet is sent again for every stage, carrying the StartTime set at
                // the front capture.
                beforeTaken = true;
                // *************** SENDING STARTING INFO TO SERVER ****************
                LongSendInitialOperation sendStartTime = new LongSendInitialOperation();
                sendStartTime.execute(new String[] {Utility.userId, packet.StartTime, projectNo, currBuilding});
                fi.ResizeToUpload(beforePath, beforePath);
                fi.ResizeToThumb(beforePath, beforePathThumb);
                File file = null;
                file = new File(beforePathThumb);
                Bitmap newBmp;
                if (file.exists()) {
                    newBmp = BitmapFactory.decodeFile(beforePathThumb, options);
                    beforeImage.setImageBitmap(newBmp);
                }else
                {
                    newBmp = BitmapFactory.decodeFile(beforePath, options);
                    beforeImage.setImageBitmap(newBmp);
                }
                packet.BeforePictureTime = "";
                ArrayList<String> caption = makeCaption(beforePath);
                txtImageName2.setText(caption.get(0).toString());
                txtImageTime2.setText(caption.get(1).toString());
                txtImagePosition2.setText(caption.get(2).toString());
                try
                {
                    ExifHelper ef = new ExifHelper();

                    if (location!=null )
                        ef.AddGeoInfo(beforePath, location.getLatitude(), location.getLongitude());
                    else
                        ef.AddGeoInfo(beforePath, 0.0, 0.0);

                    ef.AddDateTimeInfo(beforePath);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // *************** INPROGRESS MODE ****************
            else if( currentMode == "INPROGRESS" )
            {
                inprogressTaken = true;
                // *************** SENDING STARTING INFO TO SERVER ****************
                LongSendInitialOperation sendStartTime = new LongSendInitialOperation();
                sendStartTime.execute(new String[] {Utility.userId, packet.StartTime, projectNo, currBuilding});

                fi.ResizeToUpload(inprogressPath, inprogressPath);
                fi.ResizeToThumb(inprogressPath, inprogressPathThumb);
                File file = null;
                file = new File(inprogressPathThumb);
                Bitmap newBmp;
                if (file.exists()) {
                    newBmp = BitmapFactory.decodeFile(inprogressPathThumb, options);
                    inprogressImage.setImageBitmap(newBmp);
                }else
                {
                    newBmp = BitmapFactory.decodeFile(inprogressPath, options);
                    inprogressImage.setImageBitmap(newBmp);
                }
                packet.InProgressPictureTime = "";
                ArrayList<String> caption = makeCaption(inprogressPath);
                txtImageName3.setText(caption.get(0).toString());
                txtImageTime3.setText(caption.get(1).toString());
                txtImagePosition3.setText(caption.get(2).toString());
                try
                {
                    ExifHelper ef = new ExifHelper();

                    if (location!=null )
                        ef.AddGeoInfo(inprogressPath, location.getLatitude(), location.getLongitude());
                    else
                        ef.AddGeoInfo(inprogressPath, 0.0, 0.0);

                    ef.AddDateTimeInfo(inprogressPath);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // *************** AFTER MODE ****************
            else if( currentMode == "AFTER" )
            {
                afterTaken = true;
                // *************** SENDING STARTING INFO TO SERVER ****************
                LongSendInitialOperation sendStartTime = new LongSendInitialOperation();
                sendStartTime.execute(new String[] {Utility.userId, packet.StartTime, projectNo, currBuilding});
                fi.ResizeToUpload(afterPath, afterPath);
                fi.ResizeToThumb(afterPath, afterPathThumb);
                File file = null;
                file = new File(afterPathThumb);
                Bitmap newBmp;
                if (file.exists()) {
                    newBmp = BitmapFactory.decodeFile(afterPathThumb, options);
                    afterImage.setImageBitmap(newBmp);
                }else
                {
                    newBmp = BitmapFactory.decodeFile(afterPath, options);
                    afterImage.setImageBitmap(newBmp);
                }
                packet.AfterPictureTime = "";
                ArrayList<String> caption = makeCaption(afterPath);
                txtImageName4.setText(caption.get(0).toString());
                txtImageTime4.setText(caption.get(1).toString());
                txtImagePosition4.setText(caption.get(2).toString());
                try
                {
                    ExifHelper ef = new ExifHelper();

                    if (location!=null )
                        ef.AddGeoInfo(afterPath, location.getLatitude(), location.getLongitude());
                    else
                        ef.AddGeoInfo(afterPath, 0.0, 0.0);

                    ef.AddDateTimeInfo(afterPath);

                } catch (Exception e) {
                    // Only this stage also logs EXIF failures through Utility.
                    Utility.LogError(e.getMessage());
                    e.printStackTrace();
                }
            }
        }catch (Exception e)
        {
            // Any other failure is logged and shown, and the remaining steps for that stage are
            // skipped.
            Utility.LogError(e.getMessage());
            Alerts a = new Alerts();
            a.showMessage(this, e.getMessage());
        }
    } // protected void onPhotoTaken()


    /**
     * Shows the packet's start and end times; EndTime is set only in DoSubmitt.
     */
    public void OnClickSubmitt1(View v)
    {
        Alerts m = new Alerts();
        m.showMessage(this, this.packet.StartTime + " - end " + this.packet.EndTime);

    }
    public  void OnClickSubmitt(View view)
    {
        clickSubmitt();
    }
    /**
     * Checks the job before opening the material popup with status 3. A resubmit skips every
     * check. Otherwise the notes must be non-empty, all four stage flags set and the signature
     * taken, in that order, and each failure shows its own message. Example: notes filled, three
     * photos and a signature give Please take all four pictures first.
     */
    private void clickSubmitt() {

        try
        {
            if (reSubmitt) {
                currentJobStatus = "3";
                Alerts.showMaterialPopup(this, this);

            } else {

                Alerts m = new Alerts();
                // Notes are checked first, so missing notes hide the photo and signature messages.
                if (txtInvoiceNotes.getText().toString().equals("")){
                    m.showMessage(JobDetailMDMT.this, "Please enter notes first");
                    return;
                }
                // Submitt first time
                if(this.frontTaken == true && this.beforeTaken  == true && this.afterTaken  == true && this.inprogressTaken  == true )
                {
                    if (!signTaken)
                    {

                        m.showMessage(JobDetailMDMT.this, "Please first take customer sign");
                        return;
                    }
                    currentJobStatus = "3";
                    Alerts.showMaterialPopup(this, this);


                }
                else
                {

                    m.showMessage(JobDetailMDMT.this, "Please take all four pictures first");
                }
            }
        } catch (Exception e)
        {
            Utility.LogError(e.getMessage());
            Alerts m = new Alerts();
            m.showMessage(this, e.getMessage());
            Alerts.sendEmail("METHOD:ClickSubmitt - " + e.getMessage(),this, "OnClickSubmitt of JobDetailMDMT" );
        }
    }
    /**
     * Completes packet from the screen and sends it; status 3 is the only status that sends
     * anything. The start time falls back to the meta file when packet has none, as after the
     * screen was recreated. The five file paths are added to the app's queue file rather than
     * uploaded here, and sendDataPacket is called directly from this method.
     */
    public void DoSubmitt()
    {

        try
        {
            // A failure while reading the saved start time is reported but does not stop the submit
            try
            {
                if (packet.StartTime.equals("")) {
                    FileInfo fi = new FileInfo();
                    File projectFolder = fi.GetProjectFolder(this.projectNo);
                    packet.StartTime = fi.ReadKeyFromMetaFile(projectFolder, projectNo + ".txt", Constants.sTime);
                }
            } catch (Exception e)
            {
                Utility.LogError(e.getMessage());
                Alerts.sendEmail("METHOD:DoSubmitt - " + e.getMessage(), this, "DoSubmitt of JobDetailMDMT");
            }
            // End time is taken at submit, from the same server-time helper as the other times.
            packet.EndTime = Utility.getServerDateTime();
            packet.Status = currentJobStatus;
            packet.ProjectID = this.projectNo;
            // Example: tech comment leak and notes replaced valve give VZ:leak - Tech
            // Comments:replaced valve.
            packet.TechComments =  "VZ:" + txtTechComment.getText().toString() + " - Tech Comments:" + txtInvoiceNotes.getText().toString();
            packet.Address = txtAddress.getText().toString();
            packet.Building = this.building;
            packet.UserId = userName;

            // Any other status leaves packet filled in but sends nothing and shows no dialog.
            if ( ( currentJobStatus == "3")) {


                // Not cancelable, so it stays until it is dismissed below.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Uploading at server... Please wait");
                progressDialog.setCancelable(false);
                progressDialog.show();

                FileInfo ff = new FileInfo();
                File appRoot = ff.GetAppRootFolder();

                String address = txtAddress.getText().toString();
                // Each path is added to the queue file in the app root folder together with
                // projectNo, in the order front, before, in progress, after, sign.
                ff.WriteToMetaFile(appRoot, Constants.queueFileName, frontPath, projectNo );
                ff.WriteToMetaFile(appRoot, Constants.queueFileName, beforePath, projectNo );
                ff.WriteToMetaFile(appRoot, Constants.queueFileName, inprogressPath, projectNo );
                ff.WriteToMetaFile(appRoot, Constants.queueFileName, afterPath, projectNo );
                ff.WriteToMetaFile(appRoot, Constants.queueFileName, signPath, projectNo );
                // Set true here, so the block below goes on to send the packet.
                filesUploaded = true;


                try
                {
                    if (filesUploaded)
                    {
                        WebServiceClient ws = new WebServiceClient();
                        ws.sendDataPacket(JobDetailMDMT.this, packet);
                        // Lowers the shared project count once for each sent packet.
                        CCIPad.projectsCount--;
                        photoDeleted = false;
                    }
                    progressDialog.dismiss();
                    if (filesUploaded)
                    {
                        btnSubmitt.setText("Submitt");
                        reSubmitt = false;
                        Alerts.showMessage(JobDetailMDMT.this, "Status Updated at server!",userName);
                        // Clears the saved start time after a successful send.
                        ff.WriteToMetaFile(ff.GetProjectFolder(projectNo), projectNo + ".txt", Constants.sTime, "");
                    } else {
                        if (errorMessage!= "") {
                            Alerts a = new Alerts();
                            a.showMessage(JobDetailMDMT.this, errorMessage);
                            Alerts.sendEmail(errorMessage, "Submitt MDMT");
                        }
                    }
                }
                catch (Exception e)
                {
                    Utility.LogError(e.getMessage());
                    Alerts m = new Alerts();
                    m.showMessage(JobDetailMDMT.this, e.getMessage());

                    Alerts.sendEmail(e.getMessage(), "Submitt MDMT");
                }
            }
        } catch (Exception e) {
            Utility.LogError(e.getMessage());
            Alerts m = new Alerts();
            m.showMessage(JobDetailMDMT.this, e.getMessage());
            Alerts.sendEmail("METHOD:DoSubmitt2 - " + e.getMessage(), this, "DoSubmitt1 of JobDetailMDMT");
        }

    }

    /**
     * Uploads the five files one after another under their project names. The first failure skips
     * the rest, sets errorMessage, saves the resubmit flag in the meta file and sets reSubmitt, so
     * both the next launch and the next submit skip the completeness checks. handler then receives
     * an empty message after either outcome and finishes the submit on its own thread.
     */
    @Override
    public void run()
    {
        try
        {
            Utility.uploadDRCPic(frontPath, projectNo + "-front.jpg", JobDetailMDMT.this);
            Utility.uploadDRCPic(beforePath,projectNo + "-before.jpg",JobDetailMDMT.this);
            Utility.uploadDRCPic(inprogressPath,projectNo + "-inprogress.jpg",JobDetailMDMT.this);
            Utility.uploadDRCPic(afterPath,projectNo + "-after.jpg",JobDetailMDMT.this);
            // The signature is uploaded as projectNo-Sign.jpg with a capital S, while the local
            // file ends in -sign.jpg.
            Utility.uploadDRCPic(signPath,projectNo + "-Sign.jpg",JobDetailMDMT.this);
            filesUploaded = true;
        } catch (Exception e)
        {
            Utility.LogError(e.getMessage());
            filesUploaded = false;
            errorMessage = "There is not enough signal to submit the pictures right now. Please try again when you have more bars.";
            Alerts.sendEmail("METHOD:run - " + e.getMessage(), this, "run of JobDetailMDMT");
            SaveResumbitt();
            reSubmitt = true;
        }
        handler.sendEmptyMessage(0);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Log message.
        Log.i( "MakeMachine", "onRestoreInstanceState()" );

        // Runs after onCreate, so currentMode is whatever init chose for the recreated screen, not
        // the stage that was being captured; that stage has no file yet, so onPhotoTaken does
        // nothing.
        if( savedInstanceState.getBoolean( PHOTO_TAKEN )) {

            onPhotoTaken( null );
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Only frontTaken is saved; onCreate and init rebuild the other flags, paths and views
        // from the files, and packet is a new object again.
        outState.putBoolean(PHOTO_TAKEN, frontTaken);
    }
    @Override
    protected void onDestroy() {
        // locationManager is null if GetLocation never ran, and then there is nothing to remove.
        if (locationManager != null)
            locationManager.removeUpdates(this);
        super.onDestroy();
    }
    /**
     * Location changes are not used here; GetLocation reads the last known GPS fix instead.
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

    /**
     * Stores the start time under Constants.sTime in projectNo.txt in the project folder;
     * DoSubmitt reads it back when packet has no start time. Failures are shown and emailed but
     * not passed on.
     */
    private void SaveStartTime(String sTime)
    {
        try
        {
            FileInfo fi = new FileInfo();
            fi.WriteToMetaFile(fi.GetProjectFolder(projectNo), projectNo + ".txt", Constants.sTime, sTime);
        } catch (Exception ex)
        {
            Utility.LogError(ex.getMessage());
            Alerts m = new Alerts();
            m.showMessage(this, ex.getMessage());
            Alerts.sendEmail("METHOD:SaveStartTime - " + ex.getMessage(),this, "Savestarttime of JobDetailMDMT" );
        }
    }
    /**
     * Reads the stored start time the same way; if reading throws, the error is reported and an
     * empty string is returned.
     */
    private String GetStartTime()
    {
        String sTime = "";
        try
        {
            FileInfo fi = new FileInfo();
            sTime = fi.ReadKeyFromMetaFile(fi.GetProjectFolder(projectNo), projectNo + ".txt", Constants.sTime);
        } catch (Exception ex)
        {
            Utility.LogError(ex.getMessage());
            Alerts m = new Alerts();
            m.showMessage(this, ex.getMessage());
            Alerts.sendEmail("METHOD:GetStartTime - " + ex.getMessage(),this, "GetStarttime of JobDetailMDMT" );
        }
        return sTime;
    }
    /**
     * Reads the end-time key from the same meta file; a failure is only logged and gives an empty
     * string.
     */
    private String GetEndTime()
    {
        String eTime = "";
        try
        {
            FileInfo fi = new FileInfo();
            eTime = fi.ReadKeyFromMetaFile(fi.GetProjectFolder(projectNo), projectNo + ".txt", Constants.eTime);
        } catch (Exception ex)
        {
            Utility.LogError(ex.getMessage());
        }
        return eTime;
    }
    /**
     * True only when the stored resubmit value is exactly true. If reading throws, or returns null
     * so that toString throws, the error is logged and the result is false.
     */
    private boolean IsReSubmitt()
    {
        boolean rSubmitt = false;
        try
        {
            FileInfo fi = new FileInfo();
            rSubmitt =  fi.ReadKeyFromMetaFile(fi.GetProjectFolder(projectNo), projectNo + ".txt", Constants.reSubmitt).toString().equals("true");
        } catch (Exception ex)
        {
            Utility.LogError(ex.getMessage());
        }
        return rSubmitt;
    }
    /**
     * Writes true under the resubmit key; run calls it after a failed upload, and IsReSubmitt
     * reads it on the next launch.
     */
    public void SaveResumbitt()
    {
        try
        {
            FileInfo fi = new FileInfo();
            fi.WriteToMetaFile(fi.GetProjectFolder(projectNo), projectNo + ".txt", Constants.reSubmitt, "true");
        } catch (Exception ex)
        {
            Utility.LogError(ex.getMessage());
            Alerts m = new Alerts();
            m.showMessage(this, ex.getMessage());
        }
    }
    /**
     * Writes false under the same key, which makes IsReSubmitt return false.
     */
    public void DeleteResumbitt()
    {
        try
        {
            FileInfo fi = new FileInfo();
            fi.WriteToMetaFile(fi.GetProjectFolder(projectNo), projectNo + ".txt", Constants.reSubmitt, "false");
        } catch (Exception ex)
        {
            Utility.LogError(ex.getMessage());
            Alerts m = new Alerts();
            m.showMessage(this, ex.getMessage());
        }
    }


    /**
     * Sends the initial packet on AsyncTask's background thread, so the network call stays off the
     * UI thread. It publishes no progress, and its result is always an empty string.
     */
    private class LongSendInitialOperation extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                // *************** SENDING STARTING INFO TO SERVER ****************
                InitialDataPacket initPacket = new InitialDataPacket();
                initPacket.UId = params[0];
                initPacket.StartTime = params[1];
                initPacket.ProjectID = params[2];
                initPacket.Building = params[3];


                WebServiceClient ws = new WebServiceClient();
                ws.sendInitialDataPacket(JobDetailMDMT.this, initPacket);

            }catch (Exception ex)
            {
                // Failures are logged and emailed only; nothing tells the screen that the initial
                // packet was not sent.
                Utility.LogError(ex.getMessage());
                Alerts.sendEmail(ex.getMessage(), JobDetailMDMT.this, "run of JobDetailMDMT");
            }
            return "";
        }
    }
}
