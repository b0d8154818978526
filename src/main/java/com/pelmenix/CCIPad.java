/*
 * Login screen for the app. onCreate loads the Remote Config flags into Constants, schedules two
 * repeating broadcasts, compares the installed version with the server's and attaches Firebase
 * listeners. The login handler looks the user up through WebServiceClient and checks the typed
 * password. It then starts GCM registration and, once GPS and network are both on, stores the user
 * in the meta file and in Constants.currentUser before opening JobsRoot. onResume asks the Play
 * update service for an update and, when Constants.currentUser is already set, opens JobsRoot
 * straight away. The GCM broadcast receiver is created only during login and is registered and
 * unregistered around resume and pause, using isReceiverRegistered.
 */
package com.pelmenix;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelmenix.entity.ImageRequest;
import com.pelmenix.entity.User;
import com.pelmenix.io.FileInfo;
import com.pelmenix.io.WebServiceClient;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.File;
import java.util.List;

/**
 * The LocationListener callbacks below are all empty, so location updates delivered to this
 * activity have no effect.
 */
public class CCIPad extends Activity implements LocationListener {

    /**
     * Assigned only inside doGCMRegistration and null until then, which registerReceiver checks
     * before registering.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Built in onCreate and reused by onResume and the login handler to open JobsRoot; both
     * callers check it for null first.
     */
    Intent jobs_Intent = null;
    /**
     * Sent to the server by UpdateRegistration at login; it starts empty and is written only by
     * RegisterWithGCM from GCMRegistrar.
     */
    String regId = "";
    /**
     * Request code handed to the Play Services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Local broadcast action the registration receiver is filtered on.
     */
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    /**
     * Keeps registerReceiver from registering the same receiver twice; onPause clears it.
     */
    private boolean isReceiverRegistered;
    /**
     * Preference key the registration receiver reads; a missing key counts as false.
     */
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static int projectsCount = -1;
    /**
     * Replaced by a new instance on every onResume.
     */
    private AppUpdateManager appUpdateManager;
    private FirebaseRemoteConfigSettings mRemoteConfigSettings;
    private FirebaseRemoteConfig mRemoteConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.main);

            // Created before the try body can fail, so a later exception in onCreate still leaves
            // the JobsRoot intent usable by onResume and login.
            jobs_Intent = new Intent(this, JobsRoot.class);

            // Get Remote Config instance.
            mRemoteConfig = FirebaseRemoteConfig.getInstance();

            // Remote Config fetches at most once per hour.
            mRemoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(3600)
                    .build();
            // The settings and defaults are applied asynchronously, so the reads below get
            // whatever values are active at that moment; fetchLogEnable overwrites the same three
            // Constants after a successful fetch.
            mRemoteConfig.setConfigSettingsAsync(mRemoteConfigSettings);

            // Set default Remote Config parameter values.
            mRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
            Constants.logEnabled = mRemoteConfig.getBoolean("logEnabled");
            Constants.showUID = mRemoteConfig.getBoolean("showUID");
            Constants.logUser = mRemoteConfig.getString("logUser");

            // Starts the network fetch; its result lands later in the completion listener, not
            // before the next line.
            fetchLogEnable();

            // Hands this activity to Utility as its context before the alarms, version check and
            // Firebase setup below.
            Utility.setContext(this);
            Log.v("CCIPad","At start of application");
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            Intent i = new Intent(this, AlarmReceiver.class);

            // The first trigger time is the current elapsedRealtime, so the receiver fires at once
            // and then every 300000 ms (1000 * 60 * 5).
            PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, 0);
            // Fire the alarm receiver every five minutes
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime(), 1000 * 60 * 5, pi);
            Log.v("CCIPad","GPS service started");

            Log.v("CCIPad","GCM registered");
            // RegisterWithGCM reads CommonUtilities.SENDER_ID, so it has to be set before that
            // method runs.
            CommonUtilities.SENDER_ID = "YOUR_GCM_SENDER_ID";

            Intent fetch_Intent = new Intent(this, FetchReceiver.class);
            // It has the same request code 0 but a different target class, so Android treats the
            // two PendingIntents as distinct and both alarms stay scheduled.
            PendingIntent fpi = PendingIntent.getBroadcast(this, 0, fetch_Intent, 0);
            // Fire the fetch receiver every five minutes
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime(), 1000 * 60 * 5, fpi);
            // getLocalVersion removes the dots, so "2.1" becomes "21" and parses as 21.0; a server
            // value of "22" parses as 22.0 and shows the new-version alert, while an equal or
            // lower value shows nothing.
            String currVersion = getLocalVersion();
            WebServiceClient client = new WebServiceClient();
            String serVersion = client.GetRemoteVersion();
            client.GetServerTime();
            // A string that does not parse makes Float.valueOf throw NumberFormatException, which
            // jumps to the catch and skips setting the device id and attaching the Firebase
            // events.
            float q = Float.valueOf(currVersion);
            float w = Float.valueOf(serVersion);
            if (w > q)
            {
                Alerts alerts = new Alerts();
                alerts.showNewVersion(this);
            }

                // Stored once here in the static Utility.DeviceId for other screens to read.
                Utility.DeviceId = Utility.GetID(this);
                FirebaseClient firebaseClient = new FirebaseClient();
                firebaseClient.AttachEvent(this);
                firebaseClient.AttachEventAlert(this);
        }
        
        catch ( Exception e)
        { 
        	 // Any step that throws ends onCreate here; the steps after it are skipped, the crash
        	 // is reported, and the message is shown and logged.
        	 Utility.ReportCrash(e);
        	
        	 Alerts alerts = new Alerts();
             alerts.showMessage(this, e.getMessage());
        	
        	 Utility.LogError(e.getMessage());
        } 
    }
    /**
     * Called from the login handler once the password matches. It builds the receiver, registers
     * it, and starts RegistrationIntentService only when checkPlayServices returns true.
     */
    private void doGCMRegistration() { 
        try {
            // Register custom Broadcast receiver to show message on activity
            mRegistrationBroadcastReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // Runs when REGISTRATION_COMPLETE is broadcast. It shows an error alert unless
                    // the default preferences hold SENT_TOKEN_TO_SERVER as true.
                    boolean sentToken = PreferenceManager
                            .getDefaultSharedPreferences(context)
                            .getBoolean(SENT_TOKEN_TO_SERVER, false);
                    if (!sentToken)
                    {  Alerts alerts = new Alerts();
                        alerts.showMessage(CCIPad.this,"error");

                    }
                }
            };
            // Registering BroadcastReceiver
            registerReceiver();

            if (checkPlayServices()) {
                // Start IntentService to register this application with GCM.
                Intent intent = new Intent(this, RegistrationIntentService.class);
                startService(intent);
            }
        } catch (Exception ex) {
            Utility.ReportCrash(ex);
            Alerts alerts = new Alerts();
            alerts.showMessage(this, ex.getMessage());

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        InstallStateUpdatedListener listener= new InstallStateUpdatedListener() {
            @Override
            public void onStateUpdate(InstallState installState) {
                installState.installStatus();
            }
        };
        // Each resume creates a new manager and listener and registers that listener again.
        appUpdateManager = AppUpdateManagerFactory.create(this);

        appUpdateManager.registerListener(listener);

        // If an update is available, it uses the immediate flow when that is allowed, otherwise
        // the flexible flow, and otherwise the immediate flow anyway. A developer-triggered update
        // already in progress is requested again as immediate; any other availability does
        // nothing.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                if(appUpdateInfo.updateAvailability()==UpdateAvailability.UPDATE_AVAILABLE){
                    if(appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)){
                        requestUpdate(appUpdateInfo, AppUpdateType.IMMEDIATE);
                    }else if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)){
                        requestUpdate(appUpdateInfo, AppUpdateType.FLEXIBLE);
                    }
                    else {
                        requestUpdate(appUpdateInfo, AppUpdateType.IMMEDIATE);
                    }
                }else if(appUpdateInfo.updateAvailability()==UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS){
                    requestUpdate(appUpdateInfo, AppUpdateType.IMMEDIATE);
                }


            }
        });


        // Re-registers the receiver that onPause removed. Before login the receiver is still null,
        // so this does nothing.
        registerReceiver();

        // Constants.currentUser is static and set only by a successful login, so coming back to
        // this screen after login opens JobsRoot again.
        if(Constants.currentUser.isEmpty() == false)
        {
            if(jobs_Intent != null) {
                startActivity(jobs_Intent);
            }
        }
    }
    @Override
    protected void onPause() {
        // Clearing the flag lets the next onResume register the receiver again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        isReceiverRegistered = false;
        super.onPause();
    }
    private void registerReceiver(){
        // The receiver exists only once doGCMRegistration (the login) has made it.
        if(!isReceiverRegistered && mRegistrationBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter(REGISTRATION_COMPLETE));
            isReceiverRegistered = true;
        }
    }
    /**
     * Returns true only when Play Services reports SUCCESS. A resolvable error shows the system
     * dialog with request code 9000; an unresolvable one shows an alert and finishes the activity.
     * Both error cases return false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability  googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if(result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            else
            {
                Log.i("", "This device is not supported.");
                Alerts alerts = new Alerts();
                alerts.showMessage(CCIPad.this, "This device is not supported for GCM notifications.");
                finish();
            }
            return false;
        }
        return true;
    }
    /**
     * Returns versionName with its dots removed, for example "3.0.4" gives "304". If the package
     * lookup fails, it returns "-1" after reporting the error.
     */
    public String getLocalVersion()
    {
        String curVersion = "-1";
        try {
            PackageManager mang = getPackageManager();
            String name = getPackageName();

            PackageInfo mPackageInfo = mang.getPackageInfo(name,0);
            curVersion = mPackageInfo.versionName;
            curVersion = curVersion.replace(".", "");
        } catch (PackageManager.NameNotFoundException e) {
            Utility.ReportCrash(e);
            Utility.LogError(e.getMessage());
        }
        return curVersion;
    }
    /**
     * Sends the C2DM REGISTER intent with the sender id. checkDevice and checkManifest throw when
     * GCM is unusable, which lands in the catch and shows a toast. register is called only when no
     * id is stored yet; the id is then read again into regId and shown.
     */
    private void RegisterWithGCM() {

        try {
            Intent registrationintent = new Intent(
                    "com.google.android.c2dm.intent.REGISTER");
            registrationintent.putExtra("app", PendingIntent.getBroadcast(
                    this, 0, new Intent(), 0));
            registrationintent.putExtra("sender", CommonUtilities.SENDER_ID);
            CCIPad.this.startService(registrationintent);

            GCMRegistrar.checkDevice(this);
            GCMRegistrar.checkManifest(this);
            regId = GCMRegistrar.getRegistrationId(this);
            if (regId.equals("")) {
                GCMRegistrar.register(this, CommonUtilities.SENDER_ID);
            } else {
                Log.v("", "Already registered");
            }
            regId = GCMRegistrar.getRegistrationId(this);
            Toast.makeText(this, "Registration ID:"+regId,
                    Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            Utility.ReportCrash(ex);
            Utility.LogError(ex.getMessage());
            Toast.makeText(this, ex.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onClickUpload(View view) {
    }

    /**
     * For each ImageRequest from GetRemoteFetch, it joins the project folder and FileName with "/"
     * (folder /x/P1 and a.jpg give /x/P1/a.jpg). It writes that path with its project into the
     * queue file under the app root. The first failure stops the loop and is reported; an empty
     * list writes nothing.
     */
    public void onClick1(View view) {

        try {
            List<ImageRequest> list = new WebServiceClient().GetRemoteFetch();
            for (int i = 0; i < list.size(); i++) {
                ImageRequest request = list.get(i);
                FileInfo info = new FileInfo();
                File metaFolder = info.GetAppRootFolder();
                String path = info.GetProjectFolder(request.Project).getAbsolutePath() + "/" + request.FileName;
                info.WriteToMetaFile(metaFolder, Constants.queueFileName, path, request.Project);
            }
        } catch (Exception e) {
            Utility.ReportCrash(e);
            Alerts alerts = new Alerts();
            alerts.showMessage(CCIPad.this, e.getMessage());
            Alerts.sendEmail(e.getMessage(), CCIPad.this, "OnClickSubmitt of JobTable");

        }
    }

    /**
     * Writes the name into meta.txt under the key Constants.user ("UserName").
     */
    private void SaveUserName(String userName) {
        try {
            FileInfo info = new FileInfo();
            File folder = info.GetAppRootFolder();
            info.WriteToMetaFile(folder, Constants.metaFileName, Constants.user, userName);
        } catch (Exception e) {
            Utility.ReportCrash(e);
            Utility.LogError(e.getMessage());
            Alerts alerts = new Alerts();
            alerts.showMessage(CCIPad.this, e.getMessage());

        }
    }

    /**
     * Writes the id into meta.txt under the key Constants.uid ("uid"); failures are logged and
     * shown but not reported as crashes.
     */
    private void SaveUserID(String userid) {
        try {
            FileInfo info = new FileInfo();
            File folder = info.GetAppRootFolder();
            info.WriteToMetaFile(folder, Constants.metaFileName, Constants.uid, userid);

        } catch (Exception e) {
            Utility.LogError(e.getMessage());
            Alerts alerts = new Alerts();
            alerts.showMessage(CCIPad.this, e.getMessage());

        }
    }

    /**
     * Login handler for the login button.
     */
    public void onClick(View view) {
        try {

            EditText un = (EditText) findViewById(R.id.txtUserName);
            EditText pw = (EditText) findViewById(R.id.txtPassword);
            String username = un.getText().toString();
            String password = pw.getText().toString();
            WebServiceClient client = new WebServiceClient();
            // The lookup uses only the username; the password is compared locally below.
            User user = client.GeUserFromDB(username, CCIPad.this);

            // A null user or a UserId of "-1" both count as not found.
            if ((user == null) || "-1".equals(user.UserId)) {
                Alerts alerts = new Alerts();
                alerts.showMessage(CCIPad.this, "User Not found");
            } else if (user.Password != null) {
                // Only the stored value is trimmed, so stored "abc " matches typed "abc", but
                // typed "abc " does not match.
                if (user.Password.trim().equals(password)) {
                    String device = "";
                    if (device.trim().equals("\"Invalid\"")) {
                        Alerts alerts = new Alerts();
                        alerts.showMessage(CCIPad.this, "Invalid Device");
                    } else {
                        // Runs on every matching login attempt, before the GPS and network checks.
                        doGCMRegistration();
                        Utility.userName = username;
                        // Login completes only when GPS and network are both on. Otherwise the
                        // matching switch call runs and the handler stops, so a later press
                        // repeats the lookup and the GCM registration.
                        if (Utility.isGPSON(this) == false) {
                            Utility.switchGPSON(this);


                        } else if (Utility.isNetwork(this) == false) {
                            Utility.switchNetworkON(this);
                        } else {
                            String deviceId = Utility.GetID(CCIPad.this);
                            // Sends regId as it stands now, which is the empty string unless
                            // RegisterWithGCM has set it.
                            client.UpdateRegistration(username, regId, Utility.getCurrVersion(this), deviceId);
                            SaveUserName(username);
                            SaveUserID(user.uID);
                            Utility.userId = user.uID;
                            // Static login state: onResume and CellJobsView read it as the current
                            // user.
                            Constants.currentUser = user.uID;
                            // The toast appears only when both Remote Config flags are true.
                            if(Constants.showUID && Constants.logEnabled) {
                                Toast.makeText(this,"User ID for current user: "+Constants.currentUser,Toast.LENGTH_LONG).show();
                            }
                            if(jobs_Intent != null)
                            {
                                startActivity(jobs_Intent);
                            }
                        }

                    }
                } else {
                    Alerts alerts = new Alerts();
                    alerts.showMessage(CCIPad.this, "Invalid UserName or password");
                }

            } else {
                Alerts alerts = new Alerts();
                alerts.showMessage(CCIPad.this, "Invalid UserName or password");
            }

        }

        catch (Exception ex) {
            // Any exception in the login flow is reported, logged, shown and e-mailed, and the
            // user stays on this screen.
            Utility.ReportCrash(ex);
            Utility.LogError(ex.getMessage());
            Alerts alerts = new Alerts();
            alerts.CatchError(CCIPad.this, ex.getMessage());
            Alerts.sendEmail("METHOD:ClickLogin - " + ex.getMessage(), CCIPad.this, "OnClick in CCIPad");

        }

    }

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
     * Looks the user up on a background thread and returns the User, or null on failure;
     * onPostExecute only calls super.
     */
    private class LoginOperation extends AsyncTask<String, String, User> {

        @Override
        protected User doInBackground(String... params) {
            User u = null;
            try {
                String username = params[0];
                WebServiceClient client = new WebServiceClient();
                u = client.GeUserFromDB(username, CCIPad.this);

            } catch (Exception e) {
                // A failed lookup is e-mailed. If the e-mail itself throws, the crash is reported,
                // logged and a second e-mail is tried, and the result stays null.
                try {
                    Alerts.sendEmail(e.getMessage(), CCIPad.this, "run of JobsView");

                } catch (Exception e1) {
                    Utility.ReportCrash(e1);
                    Utility.LogError(e1.getMessage());
                    Alerts.sendEmail(e1.getMessage(), CCIPad.this, "run1 of JobsView");

                }
            }
            return u;
        }

        @Override
        protected void onPostExecute(User result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Starts the Play update flow with request code 500. Any exception from the start call is
     * reported and swallowed, so the app carries on without the update.
     */
    private void requestUpdate(AppUpdateInfo appUpdateInfo, int updateType) {
       try {

           appUpdateManager.startUpdateFlowForResult(
                   appUpdateInfo,
                   updateType,
                   // The current activity making the update request.
                   this,
                   500);
       }
       catch (Exception e) {
           Utility.ReportCrash(e);
       }
    }

    /**
     * Passing the activity to addOnCompleteListener scopes the listener to it. With the one-hour
     * minimum interval set in onCreate, fetches inside that window activate cached values.
     */
    private void fetchLogEnable() {

        mRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        // On success it copies the same three values as onCreate. On failure only
                        // a toast is shown, and Constants keep the values read in onCreate.
                        if (task.isSuccessful()) {

                            Constants.logEnabled = mRemoteConfig.getBoolean("logEnabled");
                            Constants.showUID = mRemoteConfig.getBoolean("showUID");
                            Constants.logUser = mRemoteConfig.getString("logUser");
                        } else {
                            Toast.makeText(CCIPad.this, "Fetch Failed",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
