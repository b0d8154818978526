/*
 * Broadcasts the push service's REGISTRATION and RECEIVE intents to the app, lets the GCM
 * library's receiver start GCMIntentService, runs it, and checks the registration calls, the saved
 * registration id, display broadcasts, notifications and started activities. The last test logs in
 * through CCIPad instead and runs the RegistrationIntentService the login starts, checking the
 * token it sends, the topic subscription and the sent-token preference, and the error dialog when
 * sending or subscribing fails. A fresh LocalBroadcastManager before each test and a cleared
 * refresh mode after it keep tests apart.
 */
package com.pelmenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.iid.InstanceID;
import com.pelmenix.io.FileInfo;
import com.pelmenix.stubs.StubServers;
import com.pelmenix.stubs.TabletService;

import org.json.JSONObject;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The c2dm intents, sent as the push service sends them, through the GCM library's receiver to
 * GCMIntentService; and RegistrationIntentService, started by the login.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends StubsTest {
    /**
     * The c2dm actions: REGISTRATION carries registration results and errors, RECEIVE carries
     * messages.
     */
    static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    final Application app = RuntimeEnvironment.getApplication();

    /** LocalBroadcastManager keeps the first test's application and receivers; Android has one per process. */
    @Before
    public void freshLocalBroadcasts() {
        // Clearing the singleton makes its next use build one for this test's application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void clearMessage() {
        // The message handler stores the pushed text here; it is cleared so a later test starts
        // with none.
        Utility.JobRefreshMode = "";
    }

    /** Broadcasts a c2dm intent to the app, then runs each service that its receivers started; returns the last. */
    private Service push(Intent intent) throws Exception {
        // The category is the app's package name, as c2dm broadcasts carry it, so the app's
        // receiver matches the intent.
        app.sendBroadcast(intent.addCategory(app.getPackageName()));
        // Idling delivers the broadcast, and the receiver then starts the service.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Service service = null;
        while (shadowOf(app).peekNextStartedService() != null) service = Host.runStartedService();
        return service;
    }

    /** The texts of the display broadcasts sent so far. */
    private List<String> displayed() {
        List<String> texts = new ArrayList<>();
        // Keeps only DISPLAY_MESSAGE_ACTION broadcasts, in sending order, by their message extra.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (CommonUtilities.DISPLAY_MESSAGE_ACTION.equals(i.getAction())) texts.add(i.getStringExtra("message"));
        return texts;
    }

    @Test
    public void registrationSavesTheIdAndUnregistrationReachesTheServerOnlyWhenRegistered() throws Exception {
        Utility.userName = "tech1";
        // Counting first lets the test look only at calls made after this point.
        int before = StubServers.calls("UpdateRegistrationEx").size();
        push(new Intent(REGISTRATION).putExtra("registration_id", "reg-42"));
        // One registration leads to two UpdateRegistrationEx calls with the same arguments: user,
        // registration id, 1.0 and the device id.
        await(() -> StubServers.calls("UpdateRegistrationEx").size() == before + 2);
        List<TabletService.Call> calls = StubServers.calls("UpdateRegistrationEx");
        assertEquals(List.of("tech1", "reg-42", "1.0", Utility.GetID(app)), calls.get(before).args);
        assertEquals(calls.get(before).args, calls.get(before + 1).args);
        // The registration id is saved in the app's meta file under the regID key.
        assertEquals("reg-42", new FileInfo().ReadMetaFile(new FileInfo().GetAppRootFolder(), Constants.metaFileName).get(Constants.regID)[0]);
        assertTrue(GCMRegistrar.isRegisteredOnServer(app));
        assertEquals(List.of("Device registered with GCM"), displayed());
        // Registration starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        // The first unregister clears the server registration; the second arrives when nothing is
        // registered and is only logged as ignored, yet both display the unregistered message.
        push(new Intent(REGISTRATION).putExtra("unregistered", "reg-42"));
        await(() -> !GCMRegistrar.isRegisteredOnServer(app));
        push(new Intent(REGISTRATION).putExtra("unregistered", "reg-42"));
        await(() -> ShadowLog.getLogsForTag("GCMIntentService").stream().anyMatch(l -> l.msg.equals("Ignoring unregister callback")));
        assertEquals(2, displayed().stream().filter("Device unregistered from GCM"::equals).count());
    }

    @Test
    public void aMessageOpensTheDialogOnce() throws Exception {
        // A plain message runs GCMIntentService, which stores the text as the refresh mode, opens
        // DialogActivity and stops itself.
        Service service = push(new Intent(RECEIVE).putExtra("message", "refresh"));
        assertTrue(service instanceof GCMIntentService);
        await(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(DialogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("refresh", Utility.JobRefreshMode);
        // No second activity start, so the dialog opens once per message.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void deletedMessagesAndErrorsSendTheirDisplayBroadcasts() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The deleted-messages push reports its count, 3, and is the one that raises a
        // notification; the two registration errors are only displayed, one as unrecoverable and
        // one as recoverable.
        push(new Intent(RECEIVE).putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
        push(new Intent(REGISTRATION).putExtra("error", "ACCOUNT_MISSING"));
        push(new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        await(() -> displayed().size() == 3 && shadowOf(notifications).size() == 1);
        assertTrue(displayed().containsAll(List.of("Server deleted 3 pending messages", "GCM error: ACCOUNT_MISSING",
                "GCM recoverable error: SERVICE_NOT_AVAILABLE")));
        assertEquals("Server deleted 3 pending messages", shadowOf(notifications).getNotification(0).tickerText.toString());
        // Tapping the notification opens CCIPad.
        assertEquals(CCIPad.class.getName(), shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theLoginsRegistrationServiceSendsTheTokenSubscribesAndTellsCCIPad() throws Throwable {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        CCIPad screen = Robolectric.setupActivity(CCIPad.class);
        logIn(screen);
        // A successful run sets the sent-token flag and shows no error dialog.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(RegistrationIntentService.SENT_TOKEN_TO_SERVER, false));
        assertEquals(0, errors());
        List<TabletService.Call> calls = StubServers.calls("UpdateRegistrationGCM");
        JSONObject sent = new JSONObject(calls.get(calls.size() - 1).body);
        assertEquals("tech1", sent.getString("Username"));
        // The token sent must be the one InstanceID returns for this sender and scope.
        assertEquals(InstanceID.getInstance(app).getToken("YOUR_GCM_SENDER_ID", "GCM", null), sent.getString("Registrationid"));
        assertEquals(Utility.DeviceId, sent.getString("Imei"));
        // Subscribing records /topics/global in the pubsub preferences.
        assertTrue(app.getSharedPreferences("gms_gcm_pubsub", 0).getStringSet("topics", null).contains("/topics/global"));

        // With the tablet service down the update fails: the flag goes false and CCIPad shows its error.
        withServersDown(() -> {
            // Here the service is started directly rather than by a login.
            app.startService(new Intent(app, RegistrationIntentService.class));
            Service service = Host.runStartedService();
            await(() -> shadowOf(service).isStoppedBySelf());
            shadowOf(android.os.Looper.getMainLooper()).idle();
        });
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(RegistrationIntentService.SENT_TOKEN_TO_SERVER, true));
        assertEquals(1, errors());

        // A device whose InstanceID holds no token fails the subscription: the flag goes false and
        // CCIPad, told that registration is done, shows its error.
        app.getSharedPreferences("gms_instance_id", 0).edit().putString("token|YOUR_GCM_SENDER_ID|GCM", "").commit();
        logIn(screen);
        assertEquals(2, errors());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(RegistrationIntentService.SENT_TOKEN_TO_SERVER, true));
    }

    /** Logs in as tech1; Android runs the service that the login started, and the main thread takes its broadcast. */
    private static void logIn(CCIPad screen) throws Exception {
        ((EditText) screen.findViewById(R.id.txtUserName)).setText("tech1");
        ((EditText) screen.findViewById(R.id.txtPassword)).setText("pass1");
        // The login runs through the screen's click handler, called with no view.
        screen.onClick(null);
        Service service = Host.runStartedService();
        // The first service the login started must be RegistrationIntentService.
        assertTrue(service instanceof RegistrationIntentService);
        await(() -> shadowOf(service).isStoppedBySelf());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static long errors() {
        // Counts every alert dialog shown so far in the test whose message is exactly error, so
        // within a test the count only grows.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && "error".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count();
    }
}
