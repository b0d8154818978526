/*
 * Walks the user through granting camera, storage and location permissions one at a time before
 * opening the CCIPad screen. Each onResume runs Request_Permission, which finds the first missing
 * permission in a fixed order, stores its key in Constants.PermissionMode and shows a matching
 * prompt through initLayout. A tap handled by onEnable requests the permission named by that
 * shared key. onRequestPermissionsResult then records grants in Constants flags and checks again.
 * Once all five are granted, the activity starts CCIPad and finishes itself.
 */
package com.pelmenix;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class CustomPermissionScreen extends AppCompatActivity {
    int permissionCount=0;
    /**
     * Request codes passed to requestPermissions in onEnable and matched in
     * onRequestPermissionsResult; the five values differ, so each result can be traced back to its
     * request.
     */
    final int MY_PERMISSIONS_REQUEST_CAMERA = 10;
    final int MY_PERMISSIONS_REQUEST_READ_STORAGE=20;
    final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE=25;
    final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 30;
    final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 35;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any failure while inflating the layout is reported through Utility.ReportCrash and shown
        // to the user as an alert rather than propagating.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_permission_screen);
            permissionCount = 0;

            Bundle extras = new Bundle();
            extras.putString("TestKey", "Test Value");
        }
        catch(Exception ex)
        {
            Utility.ReportCrash(ex);
            new Alerts().showMessage(this, ex.getMessage());
        }
    }

    @Override
    protected void onResume() {
        // Checking on every resume means that whenever the activity returns to the foreground,
        // such as after the system permission dialog closes, the next missing permission is shown
        // or the app moves on.
        super.onResume();
        Request_Permission();

    }

    private void initLayout(String id)
    {
        // The mode is recorded here as well, so onEnable requests the same permission that the
        // prompt text names.
        Constants.PermissionMode = id;
        // The camera prompt is set only while camera is still ungranted; the other four keys set
        // their text unconditionally, since Request_Permission passes a key only when its
        // permission is missing.
        if((id == "CAMERA") && (ContextCompat.checkSelfPermission(CustomPermissionScreen.this,
                android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED))
        {

            TextView permissionText = (TextView) findViewById(R.id.txtPermission);
            permissionText.setText("You need to enable Camera Permission");
        }
        if (id=="READ_STORAGE")
        {
            TextView permissionText = (TextView) findViewById(R.id.txtPermission);
            permissionText.setText("You need to enable READ_STORAGE Permission");

        }
        if (id=="WRITE_STORAGE")
        {
            TextView permissionText = (TextView) findViewById(R.id.txtPermission);
            permissionText.setText("You need to enable WRITE_STORAGE Permission");
        }
        if (id=="FINE_LOCATION")
        {
            TextView permissionText = (TextView) findViewById(R.id.txtPermission);
            permissionText.setText("You need to enable FINE_LOCATION Permission");
        }
        if (id=="COARSE_LOCATION")
        {
            TextView permissionText = (TextView) findViewById(R.id.txtPermission);
            permissionText.setText("You need to enable COARSE_LOCATION Permission");
        }

    }

    /**
     * Requests the single permission named by Constants.PermissionMode with its matching request
     * code; the answer arrives asynchronously in onRequestPermissionsResult. If the mode matches
     * none of the five keys, nothing is requested.
     */
    public void onEnable(View view)
    {
        try {
            if (Constants.PermissionMode == "CAMERA") {
                ActivityCompat.requestPermissions(CustomPermissionScreen.this,
                        new String[]{android.Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_CAMERA);
            } else if (Constants.PermissionMode == "READ_STORAGE") {
                ActivityCompat.requestPermissions(CustomPermissionScreen.this,
                        new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_STORAGE);

            } else if (Constants.PermissionMode == "WRITE_STORAGE") {
                ActivityCompat.requestPermissions(CustomPermissionScreen.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_STORAGE);

            } else if (Constants.PermissionMode == "FINE_LOCATION") {
                ActivityCompat.requestPermissions(CustomPermissionScreen.this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);

            } else if (Constants.PermissionMode == "COARSE_LOCATION") {
                ActivityCompat.requestPermissions(CustomPermissionScreen.this,
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);

            }

        }
        catch(Exception ex)
        {
            Utility.ReportCrash(ex);
            new Alerts().showMessage(this, ex.getMessage());
        }

    }

    /**
     * The order of the checks sets the order of the prompts: camera, write storage, read storage,
     * fine location, coarse location. Only the first ungranted one is handled per call. For
     * example, with camera granted and write storage missing, the mode becomes WRITE_STORAGE and
     * the later checks are skipped.
     */
    private void Request_Permission()
    {
        if (ContextCompat.checkSelfPermission(CustomPermissionScreen.this,
                android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {


            Constants.PermissionMode = "CAMERA";
            initLayout(Constants.PermissionMode);
        }

        else if (ContextCompat.checkSelfPermission(CustomPermissionScreen.this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {


            Constants.PermissionMode = "WRITE_STORAGE";

            initLayout(Constants.PermissionMode);
        }
        else if (ContextCompat.checkSelfPermission(CustomPermissionScreen.this,
                android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {


            Constants.PermissionMode = "READ_STORAGE";

            initLayout(Constants.PermissionMode);
        }
        else if (ContextCompat.checkSelfPermission(CustomPermissionScreen.this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {


            Constants.PermissionMode = "FINE_LOCATION";

            initLayout(Constants.PermissionMode);
        }
        else if (ContextCompat.checkSelfPermission(CustomPermissionScreen.this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {


            Constants.PermissionMode = "COARSE_LOCATION";

            initLayout(Constants.PermissionMode);
        }
        else
        {
            // All five checks passed, so the main screen starts, and finish removes this activity
            // so that Back does not return to it.
            Intent intent = new Intent(this, CCIPad.class);
                startActivity(intent);
                finish();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        try {

            // Each case deliberately falls through to the ones below it
            switch (requestCode) {
                // Example: a granted FINE_LOCATION request (code 35) sets all five Constants flags
                // through the fall-through, while a granted CAMERA request (code 10) sets only
                // permCamera. An empty grantResults, as when the request is interrupted, sets
                // nothing.
                case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Constants.permLocationFine = true;
                    }
                case MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Constants.permLocationCoarse = true;
                    }
                case MY_PERMISSIONS_REQUEST_READ_STORAGE:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Constants.permStorageRead = true;
                    }
                case MY_PERMISSIONS_REQUEST_WRITE_STORAGE:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Constants.permStorageWrite = true;
                    }
                case MY_PERMISSIONS_REQUEST_CAMERA:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Constants.permCamera = true;
                    }
            }
            // Re-checks the real permission state rather than the flags, so a denial leaves the
            // same prompt on screen and a grant moves on to the next missing permission.
            Request_Permission();
        }
        catch(Exception ex)
        {
            Utility.ReportCrash(ex);
        }
    }
}
