/*
 * Checks the job lists and the JobsRoot tab host that holds them, against stub servers. Rows are
 * built through each list's adapter and clicked. Results are read from the activities they start,
 * the alert dialogs, the counts written to the app's meta file and the stub storage. logIn picks
 * user 101, whose jobs the stubs serve, and sets a GPS fix.
 */
package com.pelmenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelmenix.entity.Project;
import com.pelmenix.io.FileInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class JobListsTest extends StubsTest {

    @Before
    public void logIn() {
        // User 101 has four install, two MD-MT and two gas jobs in the stubs. User 102, used
        // later, has none.
        Constants.currentUser = "101";
        // A fix is set, and the last test shows that a row click with GPS off opens location
        // settings instead of the job.
        Host.setLocation(40.7, -74.0);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String meta(String key) throws Exception {
        // The lists record their job counts under these keys in the app root's meta file.
        return new FileInfo().ReadKeyFromMetaFile(new FileInfo().GetAppRootFolder(), Constants.metaFileName, key);
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row view each call, so it reflects item data changed after the list was
        // shown.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void jobsRootShowsFourTabsUploadsLeftoverLogsAndRefreshesTheChosenTab() throws Exception {
        File logs = new File(Environment.getExternalStorageDirectory(), "CCIPad/log");
        logs.mkdirs();
        File left = new File(logs, "old.txt");
        Files.write(left.toPath(), "a log".getBytes());
        // Deleting the stored copy first means its later existence proves a new upload.
        File stored = new File("target/firebase-storage/logs/101/old.txt");
        stored.delete();

        JobsRoot root = Robolectric.setupActivity(JobsRoot.class);
        // Opening JobsRoot must upload the leftover log and then delete the local file.
        await(() -> stored.exists() && !left.exists());

        TabHost tabs = root.getTabHost();
        String[][] expected = {{"install", "Install Jobs", JobsView.class.getName()},
                {"drc", "MD-MT Jobs", DRCJobsView.class.getName()},
                {"cell", "Gas-Station Jobs", CellJobsView.class.getName()},
                {"queue", "Image Queue", QueueJobsView.class.getName()}};
        int[] icons = {R.drawable.install, R.drawable.drc, R.drawable.cell, R.drawable.call};
        // Each of the four tabs is checked for tag, label, icon and the activity its content
        // intent names.
        for (int i = 0; i < 4; i++) {
            TabHost.TabSpec spec = shadowOf(tabs).getSpecByTag(expected[i][0]);
            assertEquals(expected[i][1], shadowOf(spec).getIndicatorLabel());
            assertEquals(icons[i], shadowOf(shadowOf(spec).getIndicatorIcon()).getCreatedFromResId());
            assertEquals(expected[i][2], shadowOf(spec).getContentAsIntent().getComponent().getClassName());
        }

        // The host's part: the tab's activity is started as the tab would start it.
        DRCJobsView drc = Robolectric.buildActivity(DRCJobsView.class,
                shadowOf(shadowOf(tabs).getSpecByTag("drc")).getContentAsIntent()).setup().get();
        ListView list = drc.findViewById(R.id.jobListLocal);
        ListAdapter before = list.getAdapter();
        tabs.setCurrentTabByTag("drc");
        // Selecting the MD-MT tab must make that list reload, seen as a new adapter, and mark the
        // MD-MT screen as current.
        await(() -> list.getAdapter() != before);
        assertTrue(Utility.isAtMDMTScreen);
    }

    @Test
    public void eachListShowsTheServersJobsWithTheirCount() throws Exception {
        JobsView install = Robolectric.setupActivity(JobsView.class);
        // Rows come in server order. The star drawable follows each row's status: yellow, green,
        // red, then white for row 3.
        assertEquals(4, install.getListView().getAdapter().getCount());
        View rescheduled = row(install.getListView(), 2);
        assertEquals("P1003", text(rescheduled, R.id.txtProjectId));
        assertEquals("56 Pine Rd", text(rescheduled, R.id.txtJobAddress));
        assertEquals("2026/12/21", text(rescheduled, R.id.txtJobDate));
        assertEquals("Ph#1: 555-1003", text(rescheduled, R.id.txtPh1));
        // The priority label keeps its prefix with nothing after it for this job.
        assertEquals("Priority: ", text(rescheduled, R.id.txtfake1));
        int[] stars = {R.drawable.yellowstar, R.drawable.greenstar, R.drawable.redstar, R.drawable.whitestar};
        for (int i = 0; i < 4; i++) {
            ImageView star = row(install.getListView(), i).findViewById(R.id.imgStar);
            assertEquals(stars[i], shadowOf(star.getDrawable()).getCreatedFromResId());
        }
        // Other statuses, such as "Completed", keep the row layout's star.
        ((Project) install.getListView().getAdapter().getItem(0)).Status = "Completed";
        ImageView completed = row(install.getListView(), 0).findViewById(R.id.imgStar);
        assertEquals(R.drawable.whitestar, shadowOf(completed.getDrawable()).getCreatedFromResId());
        // Loading the install list writes its count, 4, to the meta file.
        assertEquals("4", meta(Constants.iProjectCount));

        DRCJobsView drc = Robolectric.setupActivity(DRCJobsView.class);
        // The MD-MT and gas lists show their own counts, both 2, and MD-MT rows label their button
        // Start.
        assertEquals("Project Count:2", text(drc.getWindow().getDecorView(), R.id.txtPendingProjectCount));
        assertEquals("Start", text(row(drc.findViewById(R.id.jobListLocal), 0), R.id.btnSelect));
        assertEquals("2", meta(Constants.mProjectCount));
        CellJobsView gas = Robolectric.setupActivity(CellJobsView.class);
        assertEquals("Project Count:2", text(gas.getWindow().getDecorView(), R.id.txtPendingProjectCount_cell));

        // Switching to a user with no jobs leaves the lists empty and rewrites the stored counts
        // to 0.
        Constants.currentUser = "102";
        assertEquals(0, Robolectric.setupActivity(JobsView.class).getListView().getAdapter().getCount());
        assertEquals("0", meta(Constants.iProjectCount));
        drc = Robolectric.setupActivity(DRCJobsView.class);
        assertEquals("Project Count:0", text(drc.getWindow().getDecorView(), R.id.txtPendingProjectCount));
    }

    @Test
    public void refreshMenuButtonsAndReturningReloadTheLists() throws Exception {
        JobsView install = Robolectric.setupActivity(JobsView.class);
        ListAdapter before = install.getListView().getAdapter();
        shadowOf(install).clickMenuItem(R.id.mnuRefresh);
        await(() -> install.getListView().getAdapter() != before);

        DRCJobsView drc = Robolectric.setupActivity(DRCJobsView.class);
        ListView drcList = drc.findViewById(R.id.jobListLocal);
        ListAdapter drcBefore = drcList.getAdapter();
        refreshButton(drc).performClick();
        await(() -> drcList.getAdapter() != drcBefore);

        ActivityController<CellJobsView> gas = Robolectric.buildActivity(CellJobsView.class).setup();
        ListView gasList = gas.get().findViewById(R.id.jobListcell);
        ListAdapter gasBefore = gasList.getAdapter();
        gas.pause().stop().restart().start().resume();
        await(() -> gasList.getAdapter() != gasBefore);
    }

    private static View refreshButton(android.app.Activity screen) {
        java.util.ArrayList<View> buttons = new java.util.ArrayList<>();
        // Finds views by their visible text, since the button is located without an id, and takes
        // the first match.
        screen.getWindow().getDecorView().findViewsWithText(buttons, "Refresh", View.FIND_VIEWS_WITH_TEXT);
        return buttons.get(0);
    }

    @Test
    public void rowsOpenTheirJobScreenWithTheExtrasAndKeepTheHighPriorityRule() {
        JobsView install = Robolectric.setupActivity(JobsView.class);
        // Row 0 opens JobTable with the job's id, address and building and the current user.
        row(install.getListView(), 0).findViewById(R.id.btnSelect).performClick();
        Intent job = shadowOf(install).getNextStartedActivity();
        assertEquals(JobTable.class.getName(), job.getComponent().getClassName());
        assertEquals("P1001", job.getStringExtra("ProjectId"));
        assertEquals("12 Elm St", job.getStringExtra("Address"));
        assertEquals("B1", job.getStringExtra("Building"));
        assertEquals("101", job.getStringExtra("UserName"));

        // Row 3 is refused while P1002 waits: the dialog names it and no activity starts. Row 1,
        // which is P1002, opens normally.
        row(install.getListView(), 3).findViewById(R.id.btnSelect).performClick();
        assertEquals("Please select high priority job 'P1002'",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(install).getNextStartedActivity());
        row(install.getListView(), 1).findViewById(R.id.btnSelect).performClick();
        assertEquals("P1002", shadowOf(install).getNextStartedActivity().getStringExtra("ProjectId"));

        // Tapping a row's address starts navigation to that address.
        row(install.getListView(), 0).findViewById(R.id.txtJobAddress).performClick();
        Intent navigation = shadowOf(install).getNextStartedActivity();
        assertEquals("google.navigation:q=12 Elm St", navigation.getDataString());

        DRCJobsView drc = Robolectric.setupActivity(DRCJobsView.class);
        row(drc.findViewById(R.id.jobListLocal), 0).findViewById(R.id.btnSelect).performClick();
        assertEquals(JobDetailMDMT.class.getName(), shadowOf(drc).getNextStartedActivity().getComponent().getClassName());
        CellJobsView gas = Robolectric.setupActivity(CellJobsView.class);
        row(gas.findViewById(R.id.jobListcell), 0).findViewById(R.id.btnSelect).performClick();
        assertEquals(JobDetailGas.class.getName(), shadowOf(gas).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aClickWithGpsOrNetworkOffOpensThatSettingInstead() {
        JobsView install = Robolectric.setupActivity(JobsView.class);
        View select = row(install.getListView(), 0).findViewById(R.id.btnSelect);
        android.location.LocationManager location = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        // With GPS off, the click opens location source settings instead of the job.
        shadowOf(location).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        select.performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(install).getNextStartedActivity().getAction());

        shadowOf(location).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        android.net.ConnectivityManager network = (android.net.ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With GPS back on but no active network, the same click opens wireless settings.
        shadowOf(network).setActiveNetworkInfo(null);
        select.performClick();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(install).getNextStartedActivity().getAction());
    }
}
