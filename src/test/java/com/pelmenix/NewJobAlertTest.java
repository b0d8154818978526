/*
 * Writes entries to the two Firebase databases that CCIPad listens to and checks what follows: the
 * entry's flag is reset to 0, a notification mail goes out, and DialogActivity opens with a
 * looping beep that its OK or back key stops. In one database an entry is keyed by user name; in
 * the other, only an entry carrying this device's id fires. Each test counts the mails already
 * received so it checks only its own.
 */
package com.pelmenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.ListAdapter;

import com.pelmenix.stubs.StubServers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

/** The new-job alert: a change in either Firebase database, seen by the listeners CCIPad attaches. */
@RunWith(RobolectricTestRunner.class)
public class NewJobAlertTest extends StubsTest {

    @After
    public void leaveTheJobScreen() {
        // Static state is cleared so a later test does not start as if it were on the job screen.
        Utility.isAtJobScreen = false;
        Utility.currentContext = null;
    }

    /** The texts of the mails received since the first `before` ones. */
    private static List<String> mailsAfter(int before) throws Exception {
        List<String> texts = new ArrayList<>();
        List<MimeMessage> mail = StubServers.mail();
        // The list is cut at the count taken earlier, so only mails sent since then remain.
        for (MimeMessage m : mail.subList(before, mail.size())) texts.add(text(m));
        return texts;
    }

    @Test
    public void ownEntryWithFlagOneMailsBeepsAndOkRefreshesTheJobList() throws Exception {
        CCIPad screen = Robolectric.setupActivity(CCIPad.class);
        Utility.userName = "tech1";
        Constants.currentUser = "101";
        // The job list is open so the refresh can be seen replacing its adapter.
        JobsView list = Robolectric.buildActivity(JobsView.class).setup().get();
        ListAdapter shown = list.getListAdapter();
        // Registers the beep resource with the media player shadow, 500 ms long with no
        // preparation delay, so the alert can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.pelmenix/" + R.raw.beep),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        int mails = StubServers.mail().size();

        // An entry under the user's own name with flag 1 fires even though its imei names another
        // device.
        firebase("newjob-feed.example", "tech1", "{\"imei\":\"other-device\",\"message\":\"m\",\"flag\":1}");
        // The listener resets the flag to 0 once it has handled the entry; waiting for that lets
        // the mail and activity checks run after the handling.
        await(() -> firebase("newjob-feed.example", "tech1/flag", null).equals("0"));
        assertTrue(mailsAfter(mails).get(0).contains("Notification for tech1"));
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), started.getComponent().getClassName());

        DialogActivity dialogScreen = Robolectric.buildActivity(DialogActivity.class, started).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The Job list has been updated!", shadowOf(dialog).getMessage().toString());
        // The alert keeps its player in a static field, which OK must stop, release and clear.
        MediaPlayer beep = Alerts.mMediaPlayer;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(beep).getState());
        assertTrue(beep.isLooping());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(beep).getState());
        assertNull(Alerts.mMediaPlayer);
        assertTrue(dialogScreen.isFinishing());
        // The refresh swaps in a new adapter, which holds 4 jobs here.
        await(() -> list.getListAdapter() != shown);
        assertEquals(4, list.getListAdapter().getCount());
    }

    @Test
    public void backingOutOfTheAlertStopsTheBeepAndLetsTheNextAlertShow() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.pelmenix/" + R.raw.beep),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        Robolectric.buildActivity(DialogActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        MediaPlayer beep = Alerts.mMediaPlayer;
        // Cancelling, as the back key does, ends the beep just as OK does.
        dialog.cancel();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(beep).getState());
        // A second alert must show a new dialog rather than being held back by the cancelled one.
        Robolectric.buildActivity(DialogActivity.class).setup();
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void otherUsersOrDevicesEntriesFlagZeroAndEntriesWithoutImeiDoNothing() throws Exception {
        Robolectric.setupActivity(CCIPad.class);
        Utility.userName = "tech1";
        int mails = StubServers.mail().size();
        // None of these three entries should fire: another user's on another device, one without
        // an imei, and one with flag 0.
        firebase("tracker-store.example", "newjobAlert/tech8", "{\"imei\":\"other-device\",\"message\":\"m\",\"flag\":1}");
        firebase("tracker-store.example", "newjobAlert/tech1", "{\"message\":\"m\",\"flag\":1}");
        firebase("tracker-store.example", "newjobAlert/tech1", "{\"imei\":\"other-device\",\"message\":\"m\",\"flag\":0}");
        // Then an entry for this device, which does fire: the entries before it have been seen.
        firebase("tracker-store.example", "newjobAlert/tech6", "{\"imei\":\"" + Utility.DeviceId + "\",\"flag\":1}");
        // tech6 fires although the login is tech1, because its imei is this device's.
        await(() -> firebase("tracker-store.example", "newjobAlert/tech6/flag", null).equals("0"));

        // The other device's entry kept its flag, and every mail since the count names tech6.
        assertEquals("1", firebase("tracker-store.example", "newjobAlert/tech8/flag", null));
        for (String mail : mailsAfter(mails)) assertTrue(mail, mail.contains("Notification for tech6"));
    }
}
