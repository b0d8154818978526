/*
 * Robolectric tests for screens that need no servers: the beep screen's sound and its close
 * button, and whether the test, experiments and job detail screens inflate their layouts, menu and
 * button handlers. The @After hook clears Utility.currentContext, because Experiments stores
 * itself there and a static field would otherwise carry one test's activity into the next.
 */
package com.pelmenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {

    @After
    public void forgetTheScreen() {
        Utility.currentContext = null;
    }

    private static ViewGroup content(Activity activity) {
        // The content frame's first child is the root of the layout the activity set.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void projectBeepPlaysTheBeepOnceAndOkCloses() {
        // ShadowMediaPlayer can prepare only a data source it has media info for. This registers
        // the beep resource URI with a 500 ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.pelmenix/" + R.raw.beep),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        ProjectBeep screen = Robolectric.setupActivity(ProjectBeep.class);
        MediaPlayer beep = screen.mMediaPlayer;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(beep).getState());
        // Idling for 1 s passes the 500 ms duration, so playback must have completed by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(beep).getState());

        // The layout root's first child acts as OK. Clicking it must finish the screen, release
        // the player (state END) and clear the field.
        content(screen).getChildAt(0).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(beep).getState());
        assertNull(screen.mMediaPlayer);
    }

    @Test
    public void testExperimentsAndJobDetailExShowTheirLayouts() {
        assertTrue(content(Robolectric.setupActivity(TestActivity.class)) instanceof LinearLayout);

        Experiments experiments = Robolectric.setupActivity(Experiments.class);
        assertSame(experiments, Utility.currentContext);
        // performClick returns true only if the button has a click listener.
        assertTrue(experiments.findViewById(R.id.btnExp).performClick());

        JobDetailEx detail = Robolectric.setupActivity(JobDetailEx.class);
        assertFalse(detail.findViewById(R.id.imageFront) == null || detail.findViewById(R.id.btnSubmitt_drc) == null);
        assertEquals("Submit", shadowOf(detail).getOptionsMenu().findItem(R.id.mnu_submitt).getTitle().toString());
    }
}
