/*
 * Drives the job screen from a logged-in start with a GPS fix, opening each job through its list
 * row's Select button. Each test taps images, signs, presses buttons or menu items, then checks
 * the screen's text, the files in the project folder, the project meta file, the upload queue and
 * the recorded service calls. A photo is taken by tapping an image, checking which file the camera
 * was asked to write, and handing back a 1600 by 1200 capture, so every size assertion traces back
 * to that capture. The static project selection and manager name are cleared after each test.
 */
package com.pelmenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmenix.entity.Project;
import com.pelmenix.io.FileInfo;
import com.pelmenix.io.WebServiceClient;
import com.pelmenix.stubs.StubServers;
import com.pelmenix.stubs.TabletService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The install job screen, opened as a job row's Select button opens it, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobTableTest extends StubsTest {

    @Before
    public void loggedInWithGpsAndCamera() throws Exception {
        // The position 40.5, -73.25 is what the captions, EXIF tags and packet latitudes below are
        // checked against.
        logInWithGpsAndCamera(40.5, -73.25);
    }

    @After
    public void clearSelection() {
        // Cleared after each test so a later test does not inherit this job's selection.
        Constants.selectedProject = "";
        Constants.vzManagerName = "";
    }

    private static Project job(String id) {
        // Finds the job among user 101's projects by id; an unknown id fails the test with that id
        // as the message.
        for (Project p : new WebServiceClient().GetProjects("101")) if (p.ProjectId.equals(id)) return p;
        throw new AssertionError(id);
    }

    /** Opens the job as the Install list does: its row's Select button starts JobTable. */
    private static JobTable open(Project job) {
        JobsView list = Robolectric.setupActivity(JobsView.class);
        // An adapter holding only this job makes row 0 its row; the current user and the list
        // activity are set on it before the row's Select button is clicked.
        JobItemAdapter rows = new JobItemAdapter(list, R.layout.job_row, List.of(job));
        rows.userName = Constants.currentUser;
        rows.activity = list;
        rows.getView(0, null, list.getListView()).findViewById(R.id.btnSelect).performClick();
        // The Select click's intent becomes the launch intent of the job screen built below.
        Intent select = shadowOf(list).getNextStartedActivity();
        shadowOf(list).getNextStartedActivityForResult(); // the host records every start here too
        return Robolectric.buildActivity(JobTable.class, select).setup().get();
    }

    private static void idle() {
        // Runs the main looper's queued tasks, so work the last click posted has happened before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown yet; String.valueOf turns the shown
        // CharSequence into a string that can be compared.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void tap(JobTable screen, int id) {
        // Clicks, then idles, so a dialog or camera request caused by the click is in place when
        // the caller checks.
        screen.findViewById(id).performClick();
        idle();
    }

    /** Clicks the layout's button with this label. */
    private static void press(JobTable screen, String label) {
        // The labelled buttons are looked up among the sign image's siblings; every child Button
        // whose text equals the label is clicked, and nothing is clicked when no label matches.
        ViewGroup column = (ViewGroup) screen.findViewById(R.id.imageSign).getParent();
        for (int i = 0; i < column.getChildCount(); i++)
            if (column.getChildAt(i) instanceof Button && ((Button) column.getChildAt(i)).getText().toString().equals(label))
                column.getChildAt(i).performClick();
        idle();
    }

    /** The file the camera was asked to write, or null when no camera was opened. */
    private static String cameraTarget(JobTable screen) {
        ShadowActivity.IntentForResult request = shadowOf(screen).peekNextStartedActivityForResult();
        // Peeking leaves the request queued; the file name is the last path segment of the
        // EXTRA_OUTPUT uri that the camera intent carries.
        return request == null ? null : ((Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
    }

    /** Taps the image, checks the camera opens for the expected file and takes the photo. */
    private static void shoot(JobTable screen, int image, String expected) throws Exception {
        tap(screen, image);
        // Checked before the photo is returned, so a tap that opened no camera or asked for
        // another file fails here.
        assertEquals(expected, cameraTarget(screen));
        // Every capture is 1600 by 1200, the size the resize assertions start from.
        Host.takePhoto(screen, 1600, 1200);
        idle();
    }

    private static void takeAll(JobTable screen, String project) throws Exception {
        // From the second shot on, the tapped image and the expected file differ: each tap yields
        // the next photo in the fixed order front, red, exposed, green, whichever image is tapped.
        shoot(screen, R.id.imageFront, project + "-front.jpg");
        shoot(screen, R.id.imageGreen, project + "-red.jpg");
        shoot(screen, R.id.imageRed, project + "-exposed.jpg");
        shoot(screen, R.id.imageExposed, project + "-green.jpg");
    }

    /** Signs in the signature dialog with one stroke and confirms. */
    private static void sign(JobTable screen) {
        // Tapping the sign image opens a dialog whose view is the drawing pad.
        tap(screen, R.id.imageSign);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View pad = shadowOf(dialog).getView();
        assertTrue(pad instanceof DrawView);
        // One stroke from (100,200) through (350,250) to (600,300); the signature test looks for
        // ink at x = 350 around y = 250.
        int[][] stroke = {{MotionEvent.ACTION_DOWN, 100, 200}, {MotionEvent.ACTION_MOVE, 350, 250}, {MotionEvent.ACTION_UP, 600, 300}};
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state, so each row
        // supplies action, x and y.
        for (int[] e : stroke) pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1], e[2], 0));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static File file(String project, String name) throws Exception {
        return new File(new FileInfo().GetProjectFolder(project), name);
    }

    private static String meta(String project, String key) throws Exception {
        // Reads one key from the project's meta file, named after the project with a .txt suffix,
        // in the project folder.
        return new FileInfo().ReadKeyFromMetaFile(new FileInfo().GetProjectFolder(project), project + ".txt", key);
    }

    private static Map<String, String[]> queue() throws Exception {
        // The upload queue is the queue meta file in the app root; its keys are file paths, and
        // the attempt test expects the first value of an entry to be the project id.
        return new FileInfo().ReadMetaFile(new FileInfo().GetAppRootFolder(), Constants.queueFileName);
    }

    private static JSONObject lastBody(String call) throws Exception {
        // Only the latest call with this name counts; with none recorded, get(-1) throws and the
        // test fails.
        List<TabletService.Call> calls = StubServers.calls(call);
        return new JSONObject(calls.get(calls.size() - 1).body);
    }

    private static int[] size(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Decoding only the bounds reads width and height without loading pixels; a file that
        // cannot be decoded leaves the width at -1.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        return new int[]{bounds.outWidth, bounds.outHeight};
    }

    @Test
    public void theRowsExtrasFillTheScreen() {
        JobTable screen = open(job("P1003"));
        int[] ids = {R.id.txtFirst, R.id.txtAddress, R.id.txtTel, R.id.txtAltTel, R.id.txtBorough, R.id.txtUtility,
                R.id.txtContact, R.id.txtContactTel, R.id.txtManager, R.id.txtTechComment, R.id.txtReschDate,
                R.id.txtReschTime, R.id.txtReschNotes};
        // The two arrays pair up by index: the view at ids[i] must show shown[i], with empty
        // strings for fields this job leaves blank.
        String[] shown = {"Cid", "56 Pine Rd", "555-1003", "", "Brooklyn", "Gas", "Cid Brown", "555-1003",
                "Mark Manager", "", "2026/12/21", "14:30", "Customer away"};
        for (int i = 0; i < ids.length; i++)
            assertEquals(shown[i], ((TextView) screen.findViewById(ids[i])).getText().toString());
    }

    @Test
    public void frontPhotoStartsTheJobAndIsResizedCaptionedAndTagged() throws Exception {
        // Clearing the start time first means the one read back later can only come from this
        // test's front photo.
        firebase("tracker-store.example", "starttime/P1001", "null");
        JobTable screen = open(job("P1001"));
        shoot(screen, R.id.imageFront, "P1001-front.jpg");

        // The meta file's start time must equal the StartTime of the initial packet and, quoted as
        // a JSON string, the value Firebase ends up holding.
        String start = meta("P1001", Constants.sTime);
        JSONObject initial = lastBody("UploadDataPacketInitial");
        assertEquals(List.of("101", start, "P1001", "B1"), List.of(initial.getString("UId"),
                initial.getString("StartTime"), initial.getString("ProjectID"), initial.getString("Building")));
        await(() -> firebase("tracker-store.example", "starttime/P1001/datetime", null).equals("\"" + start + "\""));

        String front = file("P1001", "P1001-front.jpg").getPath();
        // 1600 by 1200 scaled by 0.81 gives 1296 by 972, keeping the 4:3 ratio; the thumbnail is
        // 200 by 150.
        assertArrayEquals(new int[]{1296, 972}, size(front));
        assertArrayEquals(new int[]{200, 150}, size(file("P1001", "P1001-front-Thumb.jpg").getPath()));
        assertNotNull(((ImageView) screen.findViewById(R.id.imageFront)).getDrawable());
        // Each caption line ends in a dash: the job's address, then a time, then the GPS position.
        assertEquals("12 Elm St-", ((TextView) screen.findViewById(R.id.imageName1)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.imageTime1)).getText().toString().matches(".*\\d\\d:\\d\\d.*-"));
        assertEquals("Lat:40.5-Long:-73.25", ((TextView) screen.findViewById(R.id.imagePosition1)).getText().toString());
        float[] place = new float[2];
        ExifInterface exif = new ExifInterface(front);
        // getLatLong fills the array and returns true only when GPS tags were written.
        assertTrue(exif.getLatLong(place));
        assertArrayEquals(new float[]{40.5f, -73.25f}, place, 0.0001f);
        assertTrue(exif.getAttribute(ExifInterface.TAG_DATETIME).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void frontPhotoOfAJobTheServiceRefusesOpensNoCamera() throws Exception {
        Project unknown = job("P1001");
        // Changing the id makes a job the service refuses; the initial packet still goes out with
        // that id before the screen gives up.
        unknown.ProjectId = "P9999";
        JobTable screen = open(unknown);
        tap(screen, R.id.imageFront);
        assertEquals("P9999", lastBody("UploadDataPacketInitial").getString("ProjectID"));
        // A refusal shows the signal message and leaves the camera unopened.
        assertEquals("You have not enough internet bars, please take front picture again when you have enough bars", message());
        assertNull(cameraTarget(screen));
    }

    @Test
    public void photosFollowTheirOrderWhicheverImageIsTapped() throws Exception {
        JobTable screen = open(job("P1001"));
        takeAll(screen, "P1001");
        for (String name : new String[]{"red", "exposed", "green"})
            assertArrayEquals(new int[]{1296, 972}, size(file("P1001", "P1001-" + name + ".jpg").getPath()));
        // After all four photos, a tap on any image only reports that they are taken.
        tap(screen, R.id.imageGreen);
        assertEquals("All picture are taken already for this project", message());
        assertNull(cameraTarget(screen));
    }

    @Test
    public void aCancelledCaptureOrARotationMarksNoPhotoAndAClosedScreenStopsGps() throws Exception {
        // A controller of its own lets the test recreate the screen; it is launched with the
        // intent of a screen opened the usual way.
        ActivityController<JobTable> controller = Robolectric.buildActivity(JobTable.class, open(job("P1001")).getIntent()).setup();
        JobTable screen = controller.get();
        tap(screen, R.id.imageFront);
        // A cancelled capture must leave the front flag unset, so the next tap still asks for the
        // front file.
        cancelPhoto(screen);
        assertFalse(screen.frontTaken);
        shoot(screen, R.id.imageFront, "P1001-front.jpg");
        // Once a photo is taken, the screen is registered for GPS updates.
        assertTrue(gpsListeners().contains(screen));

        // Recreating destroys the first instance, which must leave the GPS listeners, and the new
        // instance starts with no red photo marked.
        JobTable rotated = controller.recreate().get();
        assertFalse(rotated.redTaken);
        assertFalse(gpsListeners().contains(screen));
    }

    @Test
    public void laterPhotosAndReopeningKeepEachPhotosPlace() throws Exception {
        JobTable screen = open(job("P1001"));
        shoot(screen, R.id.imageFront, "P1001-front.jpg");
        // Moving the device after the front photo shows which fix each photo kept: 40.5 for the
        // front, 41.0 for the rest.
        Host.setLocation(41, -74);
        shoot(screen, R.id.imageRed, "P1001-red.jpg");
        // Tapping the red image again asks for the next file in order, not for red.
        shoot(screen, R.id.imageRed, "P1001-exposed.jpg");
        shoot(screen, R.id.imageRed, "P1001-green.jpg");
        assertEquals(List.of("40.5", "41.0"), List.of(screen.packet.FrontLatitude, screen.packet.RedLatitude));
        // A freshly opened screen has the green photo's latitude in its packet.
        assertEquals("41.0", open(job("P1001")).packet.GreenLatitude);
    }

    @Test
    public void contextMenuViewsAndDeletesAPhotoWhichTheNextTapRetakes() throws Exception {
        JobTable screen = open(job("P1001"));
        takeAll(screen, "P1001");
        ImageView red = screen.findViewById(R.id.imageRed);

        // A long click opens the photo's context menu; item 0 views the photo and item 1 deletes
        // it.
        red.performLongClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        ImageView shown = (ImageView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The viewer shows the photo at a quarter of its width: 1296 / 4 = 324 pixels.
        assertEquals(1296 / 4, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());

        red.performLongClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertFalse(file("P1001", "P1001-red.jpg").exists());
        // After deletion the file is gone and the image holds an empty bitmap.
        assertNull(((BitmapDrawable) red.getDrawable()).getBitmap());
        // With red missing, tapping any image asks for red again, the first gap in the order.
        tap(screen, R.id.imageGreen);
        assertEquals("P1001-red.jpg", cameraTarget(screen));
    }

    @Test
    public void signatureTakesStrokesSavesShowsAndStampsTheSign() throws Exception {
        JobTable screen = open(job("P1001"));
        sign(screen);
        Bitmap signature = BitmapFactory.decodeFile(file("P1001", "P1001-sign.jpg").getPath());
        int darkest = 255;
        // & 0xff keeps the lowest byte of the ARGB pixel, the blue channel; scanning x = 350 from
        // y = 230 to 269 crosses the stroke's middle point at (350, 250).
        for (int y = 230; y < 270; y++) darkest = Math.min(darkest, signature.getPixel(350, y) & 0xff);
        assertTrue("the stroke is in the saved signature", darkest < 128);
        assertNotNull(((ImageView) screen.findViewById(R.id.imageSign)).getDrawable());
        assertTrue(screen.signTaken);
        // Signing stamps the sign's position and time into the packet and writes the end time to
        // the meta file.
        assertEquals(List.of("40.5", "-73.25"), List.of(screen.packet.SignLatitude, screen.packet.SignLongitude));
        assertFalse(screen.packet.SignPictureTime.isEmpty());
        assertFalse(meta("P1001", Constants.eTime).isEmpty());
    }

    @Test
    public void submitNeedsFourPhotosAndTheSignThenQueuesAndSends() throws Exception {
        JobTable screen = open(job("P1002"));
        // Submitting with nothing taken stops at the photo check.
        press(screen, "Submit");
        assertEquals("Please take all four pictures first", message());
        takeAll(screen, "P1002");
        // The menu item runs the same checks as the Submit button; this time they stop at the
        // missing signature.
        shadowOf(screen).clickMenuItem(R.id.mnu_submitt);
        idle();
        assertEquals("Please first take customer sign", message());
        sign(screen);

        press(screen, "Submit");
        // The submit finishes in the background, so the test waits for the success dialog.
        await(() -> "Status Updated at server!".equals(message()));
        Set<String> queued = queue().keySet();
        // All five images, the four photos and the sign, are queued under their full paths.
        for (String name : new String[]{"front", "red", "exposed", "green", "sign"})
            assertTrue(name, queued.contains(file("P1002", "P1002-" + name + ".jpg").getPath()));
        JSONObject sent = lastBody("UploadDataPacketExtended");
        // The extended packet carries the meta file's start and end times next to the job's status
        // and comment and user 101.
        assertEquals(List.of("P1002", meta("P1002", Constants.sTime), meta("P1002", Constants.eTime), "3", "Call first", "101"),
                List.of(sent.getString("ProjectID"), sent.getString("StartTime"), sent.getString("EndTime"),
                        sent.getString("Status"), sent.getString("TechComments"), sent.getString("UserId")));
        for (String photo : new String[]{"Front", "Red", "Exposed", "Green"}) {
            assertEquals(List.of("40.5", "-73.25"), List.of(sent.getString(photo + "Latitude"), sent.getString(photo + "Longitude")));
            assertFalse(sent.getString(photo + "PictureTime").isEmpty());
        }

        // OK on the success dialog returns to the job lists as user 101.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent lists = shadowOf(screen).getNextStartedActivity();
        assertEquals(JobsRoot.class.getName(), lists.getComponent().getClassName());
        assertEquals("101", lists.getStringExtra("UserName"));
    }

    @Test
    public void aFailedSendIsKeptAndReopeningSubmitsWithoutTheChecks() throws Throwable {
        Project p1001 = job("P1001");
        JobTable screen = open(p1001);
        takeAll(screen, "P1001");
        sign(screen);
        // With the servers down, the submit passes its checks, fails to send and marks the project
        // for resubmission.
        withServersDown(() -> {
            press(screen, "Submit");
            await(() -> message().contains("There is not enough signal to submit the pictures right now."));
        });
        assertEquals("true", meta("P1001", Constants.reSubmitt));

        // Removing the signature before reopening shows that the resubmit path skips the photo and
        // sign checks: the send still succeeds and clears the flag.
        assertTrue(file("P1001", "P1001-sign.jpg").delete());
        JobTable reopened = open(p1001);
        shadowOf(reopened).clickMenuItem(R.id.mnu_submitt);
        await(() -> "Status Updated at server!".equals(message()));
        assertEquals("P1001", lastBody("UploadDataPacketExtended").getString("ProjectID"));
        assertEquals("false", meta("P1001", Constants.reSubmitt));
    }

    @Test
    public void submitAttemptNeedsTheFrontPhotoThenRecordsCopiesAndQueuesIt() throws Exception {
        JobTable screen = open(job("P1001"));
        // An attempt needs only the front photo; without it the screen says so.
        press(screen, "Submit Attempt");
        assertEquals("Please take front picture first", message());
        shoot(screen, R.id.imageFront, "P1001-front.jpg");

        shadowOf(screen).clickMenuItem(R.id.mnu_submitt_attempt);
        idle();
        JSONObject attempt = lastBody("MakeAttempt");
        assertEquals(List.of("P1001", "P1001-front.jpg", meta("P1001", Constants.sTime), "101", "12 Elm St", "B1", "40.5", "-73.25"),
                List.of(attempt.getString("ProjectID"), attempt.getString("ImageName"), attempt.getString("StartTime"),
                        attempt.getString("UId"), attempt.getString("Address"), attempt.getString("Building"),
                        attempt.getString("FrontLatitude"), attempt.getString("FrontLongitude")));
        // The copy's name is the front photo's base name plus the attempt number the service
        // returns, trimmed, inside the Attemp folder.
        String number = new WebServiceClient().getAttemptNo(screen, "P1001").trim();
        File copy = file("P1001", "Attemp/P1001-front" + number + ".jpg");
        // The copy matches the front photo byte for byte and is queued under the project's id.
        assertArrayEquals(Files.readAllBytes(file("P1001", "P1001-front.jpg").toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals("P1001", queue().get(copy.getPath())[0]);
        // A front photo that is gone gives no path.
        assertEquals("", new FileInfo().MoveToAttemptFolder("P1002", "P1002-front.jpg", number));
    }
}
