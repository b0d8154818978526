package com.pelmenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.EditText;

import com.pelmenix.io.FileInfo;
import com.pelmenix.io.FileUploader;
import com.pelmenix.stubs.StubServers;
import com.pelmenix.stubs.TabletService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

@RunWith(RobolectricTestRunner.class)
public class CCIPadTest extends StubsTest {

    private CCIPad start() {
        return Robolectric.setupActivity(CCIPad.class);
    }

    private String lastMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private CCIPad login(String name, String password) {
        CCIPad screen = start();
        ((EditText) screen.findViewById(R.id.txtUserName)).setText(name);
        ((EditText) screen.findViewById(R.id.txtPassword)).setText(password);
        screen.onClick(null);
        return screen;
    }

    @Test
    public void startSetsBothAlarmsAndShowsNoDialogForTheSameVersion() {
        start();
        assertNull(lastMessage());
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        java.util.Set<String> receivers = new java.util.HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            assertEquals(5 * 60 * 1000, alarm.getIntervalMs());
            receivers.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        assertEquals(java.util.Set.of(AlarmReceiver.class.getName(), FetchReceiver.class.getName()), receivers);
    }

    @Test
    public void newerPublishedVersionOffersTheStore() throws Exception {
        String sample = new String(Files.readAllBytes(StubServers.dataFile().toPath()), StandardCharsets.UTF_8);
        File newer = new File("target/stubs-newer-version.json");
        Files.write(newer.toPath(), sample.replaceFirst("\"version\"\\s*:\\s*\"?10\"?", "\"version\": 11").getBytes(StandardCharsets.UTF_8));
        StubServers.stop();
        System.setProperty("stubs.data", newer.getAbsolutePath());
        try {
            StubServers.start();
            CCIPad screen = start();
            assertEquals("There is a new version please update", lastMessage());
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals("market://details?id=com.pelmenix", shadowOf(screen).getNextStartedActivity().getDataString());
        } finally {
            StubServers.stop();
            System.clearProperty("stubs.data");
            StubServers.start();
        }
    }

    @Test
    public void startAttachesBothNewJobListenersToTheDatabases() throws Exception {
        start();
        String entry = "{\"imei\":\"" + Utility.DeviceId + "\",\"message\":\"m\",\"flag\":1}";
        firebase("newjob-feed.example", "tech9", entry);
        firebase("tracker-store.example", "newjobAlert/tech9", entry);
        await(() -> firebase("newjob-feed.example", "tech9/flag", null).equals("0")
                && firebase("tracker-store.example", "newjobAlert/tech9/flag", null).equals("0"));
    }

    @Test
    public void loggedInUserGoesStraightToTheJobLists() {
        Constants.currentUser = "101";
        CCIPad screen = start();
        assertEquals(JobsRoot.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginRefusesUnknownNamesWrongPasswordsAndEmptyFields() {
        login("nobody", "pass1");
        assertEquals("User Not found", lastMessage());
        login("tech1", "wrong");
        assertEquals("Invalid UserName or password", lastMessage());
        CCIPad screen = login("", "");
        assertEquals("User Not found", lastMessage());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void goodLoginRegistersSavesTheUserAndOpensTheJobLists() throws Exception {
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        CCIPad screen = login("tech1", "pass1");

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(JobsRoot.class.getName(), next.getComponent().getClassName());
        List<TabletService.Call> registrations = StubServers.calls("UpdateRegistrationEx");
        assertEquals(List.of("tech1", "-", "1.0", Utility.GetID(screen)), registrations.get(registrations.size() - 1).args);
        Map<String, String[]> meta = new FileInfo().ReadMetaFile(new FileInfo().GetAppRootFolder(), Constants.metaFileName);
        assertEquals("tech1", meta.get(Constants.user)[0]);
        assertEquals("101", meta.get(Constants.uid)[0]);

        // A name with a space is found too.
        login("field tech", "pass3");
        assertEquals("103", Constants.currentUser);
    }

    @Test
    public void aTableMailIsSentAsHtml() throws Exception {
        EmailUtils mail = new EmailUtils("alerts@mailer.example", "<SMTP_PASSWORD>");
        mail.setFrom("alerts@mailer.example");
        mail.setTo(new String[]{"dev@mailer.example"});
        mail.setSubject("Jobs");
        mail.addMessage("job 7");
        mail.finishMessage();
        int before = StubServers.mail().size();
        assertTrue(mail.send());
        MimeMessage sent = StubServers.mail().get(before);
        assertTrue(((MimeMultipart) sent.getContent()).getBodyPart(0).isMimeType("text/html"));
        assertTrue(text(sent).contains("<tr><td>job 7</td></tr></table></body></html>"));
    }

    @Test
    public void aFailingUploadMailsTheError() throws Exception {
        Utility.userName = "tech1";
        int before = StubServers.mail().size();
        new FileUploader().UploadQueueFile("/no/such/file.txt", "geolocation", "tech1");
        List<MimeMessage> mail = StubServers.mail();
        assertEquals(before + 1, mail.size());
        MimeMessage sent = mail.get(mail.size() - 1);
        assertEquals("Tablet Error for User:tech1", sent.getSubject());
        assertTrue(text(sent).contains("ERROR at location :UploadQueueFile- Error Detail:"));
    }
}
