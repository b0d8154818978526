/*
 * Runs the MD-MT, gas-station and cell job screens against stub servers. Each test opens a job
 * from its list activity, fakes camera shots and GPS fixes through Host, and answers dialogs with
 * the small helpers below. It then checks the files written to the project folder, the calls
 * StubServers recorded and the mail it received. Call counts are read before each action, so
 * assertions look only at calls the test itself caused. resetJob clears the static fields the
 * screens set, so one test's job state does not carry into the next.
 */
package com.pelmenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelmenix.entity.ViewHolder;
import com.pelmenix.io.FileInfo;
import com.pelmenix.io.WebServiceClient;
import com.pelmenix.stubs.StubServers;
import com.pelmenix.stubs.TabletService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/** The MD-MT (JobDetailMDMT), gas-station (JobDetailGas) and cell (JobDetailCell) job screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobDetailScreensTest extends StubsTest {

    /**
     * The gas screen's 17 slot file names in screen order. The last slot is filled by the OK
     * dialog rather than the camera, which is why the tests photograph only the first 16.
     */
    static final String[] GAS_SLOTS = {"station_front.jpg", "station_side_1.jpg", "station_side_2.jpg",
            "station_back.jpg", "station_name_1.jpg", "station_name_2.jpg", "u_room_1.jpg", "u_room_2.jpg",
            "u_room_3.jpg", "panel_1.jpg", "panel_2.jpg", "panel_3.jpg", "meter_1.jpg", "meter_2.jpg",
            "pts_loc_1.jpg", "pts_loc_2.jpg", "sign.jpg"};

    @Before
    public void logIn() throws Exception {
        // The tests expect this fix back as "Lat:40.75-Long:-73.5". Its positive latitude and
        // negative longitude give the N and W EXIF refs asserted later.
        logInWithGpsAndCamera(40.75, -73.5);
    }

    @After
    public void resetJob() {
        // Static job state set by the screens is reset here, so a screen opened in the next test
        // starts from no project, no current screen and no counts.
        Constants.vzManagerName = "";
        Constants.selectedProject = "";
        Utility.isAtJobScreen = Utility.isAtMDMTScreen = Utility.isAtCellSceen = false;
        Utility.currentContext = null;
        Utility.currentMDMTJobs = 0;
        CCIPad.projectsCount = -1;
        JobDetailMDMT.filesUploaded = false;
    }

    /** Taps Start/Select on the list's first row and starts the screen it asks for. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T startFromList(Class<? extends Activity> list, int listId, Class<T> expected) {
        // Sets the list up fully, builds row 0 through the adapter and taps its btnSelect. The
        // intent the list started must name expected. That same intent then builds the detail
        // screen, so the screen gets the extras a real start would pass.
        Activity screen = Robolectric.setupActivity(list);
        ListView rows = screen.findViewById(listId);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.btnSelect).performClick();
        Intent start = shadowOf(screen).getNextStartedActivity();
        assertEquals(expected.getName(), start.getComponent().getClassName());
        return Robolectric.buildActivity(expected, start).setup().get();
    }

    private static AlertDialog dialog() {
        // Idling first lets dialogs posted by click handlers show before the latest one is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the click lets any follow-up dialog or work posted by the handler run
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Seeds a project folder with a blank 400x300 JPEG, so a photo looks already taken when the
     * screen opens.
     */
    private static void jpeg(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static int count(String call) throws Exception {
        return StubServers.calls(call).size();
    }

    /**
     * Requires exactly one new call since the snapshot and returns it. For example, before = 3
     * needs 4 calls and returns calls.get(3).
     */
    private static TabletService.Call last(String call, int before) throws Exception {
        List<TabletService.Call> calls = StubServers.calls(call);
        assertEquals(before + 1, calls.size());
        return calls.get(before);
    }

    private static int width(File image) {
        // With inJustDecodeBounds set, decodeFile loads no pixels and only fills outWidth with the
        // file's stored width.
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), size);
        return size.outWidth;
    }

    // ---------------------------------------------------------------- MD-MT

    @Test
    public void mdmtJobTakesFourPhotosAndTheSignAndSubmitsWithMaterialAndManager() throws Exception {
        // Snapshots of the stub call counts, so later checks see only the uploads this test
        // caused.
        int initial = count("UploadDataPacketInitial"), drc = count("UploadDataPacketDRC");
        JobDetailMDMT screen = startFromList(DRCJobsView.class, R.id.jobListLocal, JobDetailMDMT.class);
        assertEquals("Eve", text(screen, R.id.txtFirst));
        assertEquals("9 Birch Ct", text(screen, R.id.txtAddress));
        assertEquals("Mark Manager", text(screen, R.id.txtManager));

        // Each click starts a capture request and Host.takePhoto answers it with a 2000x1500 JPEG.
        // The four clicks therefore give the front, before, in-progress and after photos in that
        // order.
        for (int image : new int[]{R.id.imageFront, R.id.imageBefore, R.id.imageProgress, R.id.imageAfter}) {
            screen.findViewById(image).performClick();
            Host.takePhoto(screen, 2000, 1500);
        }
        File folder = new FileInfo().GetProjectFolder("D2001");
        for (String kind : new String[]{"front", "before", "inprogress", "after"}) {
            File photo = new File(folder, "D2001-" + kind + ".jpg");
            // The 2000-wide shot must be stored at 1296 wide beside a 200-wide thumbnail, with the
            // fix's N latitude ref in its EXIF.
            assertEquals(1296, width(photo));
            assertEquals(200, width(new File(folder, "D2001-" + kind + "-Thumb.jpg")));
            assertEquals("N", new ExifInterface(photo.getPath()).getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        }
        assertEquals("9 Birch Ct-", text(screen, R.id.imageName4));
        assertEquals("Lat:40.75-Long:-73.5", text(screen, R.id.imagePosition1));
        // The screen's start time must also have been written to the project's meta file, which
        // submit clears again further down.
        assertEquals(screen.packet.StartTime, new FileInfo().ReadKeyFromMetaFile(folder, "D2001.txt", Constants.sTime));
        // Uploads finish off the main thread, so await polls until four initial packets have
        // arrived.
        await(() -> count("UploadDataPacketInitial") == initial + 4);
        assertTrue(StubServers.calls("UploadDataPacketInitial").get(initial + 3).body.contains("\"ProjectID\":\"D2001\""));

        // Tapping the sign image opens a dialog, and its OK is what saves D2001-sign.jpg.
        screen.findViewById(R.id.imageSign).performClick();
        ok();
        assertTrue(new File(folder, "D2001-sign.jpg").exists());
        ((EditText) screen.findViewById(R.id.txtInvoiceNotes)).setText("done");
        screen.findViewById(R.id.btnSubmitt_drc).performClick();

        AlertDialog popup = dialog();
        Spinner managers = popup.findViewById(R.id.spnManager);
        // The manager spinner offers two entries and preselects the job's manager.
        assertEquals(2, managers.getCount());
        assertEquals("Mark Manager", managers.getSelectedItem());
        ((CheckBox) popup.findViewById(R.id.chkSel)).setChecked(true);
        ((EditText) popup.findViewById(R.id.txtQty1)).setText("3");
        ((EditText) popup.findViewById(R.id.txtQty2)).setText("-2");
        // The packet checked below carries Item1 with quantity 3 and empty Item2 and Qty2, so the
        // -2 typed here is not sent.
        ok();

        // The latest dialog reports the server update. The one shown just before it names the
        // project, which is why shown.size() - 2 is read.
        assertEquals("Status Updated at server!", message());
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        assertEquals("Status updated for project D2001",
                shadowOf((AlertDialog) shown.get(shown.size() - 2)).getMessage().toString());
        JsonObject packet = JsonParser.parseString(last("UploadDataPacketDRC", drc).body).getAsJsonObject();
        assertEquals("Item 1|3||", packet.get("Item1").getAsString() + "|" + packet.get("Qty1").getAsString()
                + "|" + packet.get("Item2").getAsString() + "|" + packet.get("Qty2").getAsString());
        // TechComments joins a VZ part of the job with the notes typed above.
        assertEquals("VZ:Check the meter - Tech Comments:done", packet.get("TechComments").getAsString());
        // Each of the five images, keyed by its full path, must be queued under project D2001 in
        // the app root's queue file.
        Map<String, String[]> queue = new FileInfo().ReadMetaFile(new FileInfo().GetAppRootFolder(), Constants.queueFileName);
        for (String kind : new String[]{"front", "before", "inprogress", "after", "sign"})
            assertEquals("D2001", queue.get(new File(folder, "D2001-" + kind + ".jpg").getPath())[0]);
        // Submitting clears the start time kept in the job's meta file.
        assertEquals("", new FileInfo().ReadKeyFromMetaFile(folder, "D2001.txt", Constants.sTime));
        List<TabletService.Call> manager = StubServers.calls("UpdateManager");
        // The last UpdateManager call must carry the chosen manager, then the project.
        assertEquals(List.of("Mark Manager", "D2001"), manager.get(manager.size() - 1).args);

        screen.OnClickSubmitt1(null);
        // Calling this handler directly after the submit only reports the packet's start and end
        // times.
        assertEquals(screen.packet.StartTime + " - end " + screen.packet.EndTime, message());
    }

    @Test
    public void mdmtMarksOnlyTakenStagesSendsTheNewStartAndKeepsEachPhotosPlace() throws Exception {
        int initial = count("UploadDataPacketInitial");
        // The screen is rebuilt from the list's intent inside a controller, so the test can
        // recreate it at the end.
        ActivityController<JobDetailMDMT> controller = Robolectric.buildActivity(JobDetailMDMT.class,
                startFromList(DRCJobsView.class, R.id.jobListLocal, JobDetailMDMT.class).getIntent()).setup();
        JobDetailMDMT screen = controller.get();
        screen.findViewById(R.id.imageFront).performClick();
        cancelPhoto(screen);
        // A cancelled capture must not mark the front stage as taken.
        assertFalse(screen.frontTaken);

        screen.findViewById(R.id.imageFront).performClick();
        Host.takePhoto(screen, 400, 300);
        await(() -> count("UploadDataPacketInitial") == initial + 1);
        // The first initial packet must carry the start time the screen holds.
        assertEquals(screen.packet.StartTime, JsonParser.parseString(last("UploadDataPacketInitial", initial).body)
                .getAsJsonObject().get("StartTime").getAsString());
        // Moving the fix before the second shot shows that each photo records the fix current when
        // it was taken: 40.75 for front, 41.0 for before.
        Host.setLocation(41, -74);
        screen.findViewById(R.id.imageBefore).performClick();
        Host.takePhoto(screen, 400, 300);
        assertEquals(List.of("40.75", "41.0"), List.of(screen.packet.FrontLatitude, screen.packet.BeforeLatitude));

        // The recreated instance starts with in-progress untaken, and the old instance must no
        // longer be registered for GPS updates.
        assertFalse(controller.recreate().get().inprogressTaken);
        assertFalse(gpsListeners().contains(screen));
    }

    @Test
    public void mdmtSubmitAsksForNotesPhotosSignAndTheManagerCheckInTurn() throws Exception {
        // All four photos are on disk before the screen opens, so only notes and the sign are
        // missing at first.
        File folder = new FileInfo().GetProjectFolder("D2001");
        for (String kind : new String[]{"front", "before", "inprogress", "after"})
            jpeg(new File(folder, "D2001-" + kind + ".jpg"));
        int drc = count("UploadDataPacketDRC");
        JobDetailMDMT screen = startFromList(DRCJobsView.class, R.id.jobListLocal, JobDetailMDMT.class);
        View submit = screen.findViewById(R.id.btnSubmitt_drc);

        // Submit checks run in a fixed order: notes first, then the sign.
        submit.performClick();
        assertEquals("Please enter notes first", message());
        ((EditText) screen.findViewById(R.id.txtInvoiceNotes)).setText("done");
        submit.performClick();
        assertEquals("Please first take customer sign", message());

        // Long-click menu item 0 shows the photo in an ImageView dialog. Item 1 deletes the file,
        // so the four-photos check fails again.
        screen.findViewById(R.id.imageAfter).performLongClick();
        shadowOf(dialog()).clickOnItem(0);
        assertNotNull(((ImageView) shadowOf(dialog()).getView()).getDrawable());
        screen.findViewById(R.id.imageAfter).performLongClick();
        shadowOf(dialog()).clickOnItem(1);
        assertFalse(new File(folder, "D2001-after.jpg").exists());
        submit.performClick();
        assertEquals("Please take all four pictures first", message());

        // With a new front shot and the sign, submit gets past the photo checks to the manager
        // dialog. Its OK asks for the manager check, and confirming that starts no activity and
        // sends no DRC packet.
        screen.findViewById(R.id.imageFront).performClick();
        Host.takePhoto(screen, 400, 300);
        screen.findViewById(R.id.imageSign).performClick();
        ok();
        submit.performClick();
        ok();
        assertTrue(message().startsWith("Please check first the"));
        shadowOf(screen).clearNextStartedActivities();
        ok();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(drc, count("UploadDataPacketDRC"));
    }

    @Test
    public void mdmtJobKeptForResubmissionSkipsTheChecks() throws Exception {
        // A true reSubmitt flag in the job's meta file relabels the button. The menu submit then
        // goes straight to the manager dialog, with none of the notes, photo or sign checks.
        new FileInfo().WriteToMetaFile(new FileInfo().GetProjectFolder("D2001"), "D2001.txt", Constants.reSubmitt, "true");
        JobDetailMDMT screen = startFromList(DRCJobsView.class, R.id.jobListLocal, JobDetailMDMT.class);
        assertEquals("Re Submitt", ((Button) screen.findViewById(R.id.btnSubmitt_drc)).getText().toString());
        shadowOf(screen).clickMenuItem(R.id.mnu_submitt);
        assertNotNull(dialog().findViewById(R.id.spnManager));
    }

    // ---------------------------------------------------------------- gas station

    /** The 17 slots' image views in screen order. */
    private static List<ImageView> gasSlots(JobDetailGas screen) {
        // Gathers the thumbImage of every child of the five layouts, 17 in screen order. Index 16
        // is the slot filled through a dialog.
        List<ImageView> slots = new java.util.ArrayList<>();
        for (int id : new int[]{R.id.layout_gas_side, R.id.layout_gas_utility, R.id.layout_gas_panel,
                R.id.layout_gas_meter, R.id.layout_gas_pts}) {
            ViewGroup layout = screen.findViewById(id);
            for (int i = 0; i < layout.getChildCount(); i++)
                slots.add(layout.getChildAt(i).findViewById(R.id.thumbImage));
        }
        return slots;
    }

    private static JsonObject fileNamesSent(int before) throws Exception {
        // Parses the single new UploadFileNames call made since the snapshot.
        return JsonParser.parseString(last("UploadFileNames", before).body).getAsJsonObject();
    }

    @Test
    public void gasJobTakesSixteenPhotosAndTheSignAndSendsTheFileNames() throws Exception {
        int before = count("UploadFileNames");
        JobDetailGas screen = startFromList(CellJobsView.class, R.id.jobListcell, JobDetailGas.class);
        assertEquals("G3001", text(screen, R.id.txtFirst_gas));
        assertEquals("1 Station Rd", text(screen, R.id.txtAddress_gas));
        List<ImageView> slots = gasSlots(screen);
        assertEquals(17, slots.size());
        // Each of the 16 camera slots must show its image as soon as the shot returns.
        for (ImageView slot : slots.subList(0, 16)) {
            slot.performClick();
            Host.takePhoto(screen, 640, 480);
            assertNotNull(slot.getDrawable());
        }
        slots.get(16).performClick();
        ok();

        screen.OnClickSubmitt(null);
        JsonObject packet = fileNamesSent(before);
        Set<String> expected = new HashSet<>(Arrays.asList(GAS_SLOTS));
        expected.add("G3001.txt");
        // FileNames is joined with a trailing pipe. Because split drops the trailing empty string,
        // the set holds the 17 slot names plus the G3001.txt meta file.
        assertTrue(packet.get("FileNames").getAsString().endsWith("|"));
        assertEquals(expected, new HashSet<>(Arrays.asList(packet.get("FileNames").getAsString().split("\\|"))));
        assertEquals("G3001", packet.get("Project").getAsString());
        assertEquals("tech1", packet.get("UserName").getAsString());
        File photo = new File(new FileInfo().GetProjectFolder("G3001"), "meter_2.jpg");
        // The fix's negative longitude must give a W ref in the last meter photo's EXIF.
        assertEquals("W", new ExifInterface(photo.getPath()).getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
    }

    @Test
    public void gasCountsASlotOnceAndNotWhenTheCameraIsCancelled() throws Exception {
        ActivityController<JobDetailGas> controller = Robolectric.buildActivity(JobDetailGas.class,
                startFromList(CellJobsView.class, R.id.jobListcell, JobDetailGas.class).getIntent()).setup();
        JobDetailGas screen = controller.get();
        ImageView slot = gasSlots(screen).get(0);
        slot.performClick();
        cancelPhoto(screen);
        // A cancelled capture adds nothing to the taken count.
        assertEquals(0, screen.takenScreenPic);
        // Photographing the same slot twice still counts it once, so the count is 1. The two sign
        // dialogs then add only one more, giving 2.
        for (int take = 0; take < 2; take++) {
            slot.performClick();
            Host.takePhoto(screen, 640, 480);
        }
        assertEquals(1, screen.takenScreenPic);
        for (int sign = 0; sign < 2; sign++) {
            gasSlots(screen).get(16).performClick();
            ok();
        }
        assertEquals(2, screen.takenScreenPic);
        // Destroying the screen must unregister it as a GPS listener.
        controller.destroy();
        assertFalse(gpsListeners().contains(screen));
    }

    @Test
    public void gasSubmitRefusesUntilAllSlotsAreTakenCountingThoseOnDisk() throws Exception {
        File folder = new FileInfo().GetProjectFolder("G3001");
        // The first 16 slots are seeded on disk, so submit counts them as taken and only the sign
        // is missing.
        for (String slot : Arrays.copyOf(GAS_SLOTS, 16))
            jpeg(new File(folder, slot));
        int before = count("UploadFileNames");
        JobDetailGas screen = startFromList(CellJobsView.class, R.id.jobListcell, JobDetailGas.class);
        screen.OnClickSubmitt(null);
        assertEquals("Please take all pictures of this screen first", message());
        // The refused submit must not upload any file names.
        assertEquals(before, count("UploadFileNames"));

        gasSlots(screen).get(16).performClick();
        ok();
        screen.OnClickSubmitt(null);
        assertEquals("G3001", fileNamesSent(before).get("Project").getAsString());
    }

    // ---------------------------------------------------------------- cell

    @Test
    public void cellJobShowsThePicturesAddsDeletesAndMailsThem() throws Exception {
        // Two photos are seeded, so the gallery starts with two entries.
        File folder = new FileInfo().GetProjectFolder("C4001");
        jpeg(new File(folder, "old1.jpg"));
        jpeg(new File(folder, "old2.jpg"));
        // JobDetailCell gets the extras that JobItemAdapter.onClick puts for a row.
        CellJobsView list = Robolectric.setupActivity(CellJobsView.class);
        // The adapter is built directly from the stub's cell projects for user 101, with the
        // fields its click handler reads set by hand.
        JobItemAdapter adapter = new JobItemAdapter(list, R.layout.job_row, new WebServiceClient().GetCELLProjects("101"));
        adapter.userName = Constants.currentUser;
        adapter.IsCellList = true;
        adapter.activity = list;
        adapter.getView(0, null, null).findViewById(R.id.btnSelect).performClick();
        // The row's extras are kept and only the target class is replaced with JobDetailCell.
        Intent start = shadowOf(list).getNextStartedActivity().setClass(list, JobDetailCell.class);
        JobDetailCell screen = Robolectric.buildActivity(JobDetailCell.class, start).setup().get();
        assertEquals("Ida", text(screen, R.id.txtFirst_cell));
        assertEquals("3 Tower Way", text(screen, R.id.txtAddress_cell));
        GridView grid = screen.findViewById(R.id.picsGallary);
        assertEquals(2, grid.getAdapter().getCount());

        // A camera shot adds a third file. The grid is looked up again before counting, since the
        // screen may rebuild it.
        screen.OnClickCamera(null);
        Host.takePhoto(screen, 640, 480);
        grid = screen.findViewById(R.id.picsGallary);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(3, folder.list().length);

        // Tapping a thumbnail opens it through a content: URI. Ticking its checkbox marks it, and
        // onDelImages removes only marked files, leaving 2.
        View first = grid.getAdapter().getView(0, null, grid);
        ((ViewHolder) first.getTag()).imageview.performClick();
        assertEquals("content", shadowOf(screen).getNextStartedActivity().getData().getScheme());
        ((ViewHolder) first.getTag()).checkbox.performClick();
        screen.onDelImages(null);
        assertEquals(2, folder.list().length);
        assertEquals(2, ((GridView) screen.findViewById(R.id.picsGallary)).getAdapter().getCount());

        // Submit must send exactly one mail, with this subject and with every file left in the
        // folder attached.
        int before = StubServers.mail().size();
        screen.findViewById(R.id.btnSubmitt_cell).performClick();
        assertEquals("Images updated on server successfully", message());
        List<MimeMessage> mail = StubServers.mail();
        assertEquals(before + 1, mail.size());
        MimeMessage sent = mail.get(before);
        assertEquals("3 Tower Way <> C4001 <> 2009 <> Pics 263 <> Job Pictures", sent.getSubject());
        Set<String> attached = new HashSet<>();
        MimeMultipart parts = (MimeMultipart) sent.getContent();
        for (int i = 0; i < parts.getCount(); i++)
            if (parts.getBodyPart(i).getFileName() != null)
                attached.add(new File(parts.getBodyPart(i).getFileName()).getName());
        assertEquals(new HashSet<>(Arrays.asList(folder.list())), attached);
    }
}
