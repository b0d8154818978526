/*
 * Robolectric tests of the queue screen and the uploader, built on the upload queue that the app
 * keeps on disk. The queue helper saves a photo into a project folder and records its absolute
 * path, with the project, in the queue meta file under the app root. The queued helper reads that
 * file back as a map keyed by path, so tests can check what the screen's buttons and the uploader
 * leave queued. StubsTest starts the servers these calls reach and clears the logged-in user after
 * each test.
 */
package com.pelmenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmenix.io.FileInfo;
import com.pelmenix.io.FileUploader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class QueueJobsViewTest extends StubsTest {

    private static String queue(String project, String name) throws Exception {
        FileInfo info = new FileInfo();
        File photo = new File(info.GetProjectFolder(project), name);
        // Saves a real 320x240 JPEG, not an empty file, so the list row has an image to load as
        // its thumbnail.
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        info.WriteToMetaFile(info.GetAppRootFolder(), Constants.queueFileName, photo.getAbsolutePath(), project);
        return photo.getAbsolutePath();
    }

    private static Map<String, String[]> queued() throws Exception {
        return new FileInfo().ReadMetaFile(new FileInfo().GetAppRootFolder(), Constants.queueFileName);
    }

    private static View button(QueueJobsView screen, int index) {
        // The buttons are siblings of the list in its parent layout. The tests click index 0 to
        // reload the list and index 1 to fetch.
        return ((android.view.ViewGroup) screen.findViewById(R.id.jobListqueue).getParent()).getChildAt(index);
    }

    @Test
    public void queueShowsOneRowPerEntryAndRefreshReloadsIt() throws Exception {
        queue("P1001", "P1001-front.jpg");
        QueueJobsView screen = Robolectric.setupActivity(QueueJobsView.class);
        ListView list = screen.findViewById(R.id.jobListqueue);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("P1001", ((TextView) row.findViewById(R.id.txtProjectQ)).getText().toString());
        // The address stays empty because the queue entry holds only a path and a project.
        assertEquals("", ((TextView) row.findViewById(R.id.txtAddressQ)).getText().toString());
        assertNotNull(((com.pelmenix.entity.QueueHolder) row.getTag()).imageview.getDrawable());

        queue("P1002", "P1002-red.jpg");
        // The count goes from 1 to 2 only after this click, so the adapter must re-read the meta
        // file rather than keep its first load.
        button(screen, 0).performClick();
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void fetchQueuesThisDevicesRequestsInsideTheirProjectFolder() throws Exception {
        QueueJobsView screen = Robolectric.setupActivity(QueueJobsView.class);
        button(screen, 1).performClick();
        FileInfo info = new FileInfo();
        String front = new File(info.GetProjectFolder("P1001"), "P1001-front.jpg").getAbsolutePath();
        // Fetching must leave exactly one queued path: P1001-front.jpg inside the P1001 project
        // folder.
        assertEquals(java.util.Set.of(front), queued().keySet());

        // CCIPad's fetch button queues the server's requests too.
        Robolectric.setupActivity(CCIPad.class).onClick1(null);
        assertTrue(queued().containsKey(new File(info.GetProjectFolder("P1002"), "P1002-red.jpg").getAbsolutePath()));
    }

    @Test
    public void uploadGivesTheServersAnswerAndANetworkFailureKeepsTheImageQueued() throws Throwable {
        String photo = queue("P1001", "P1001-front.jpg");
        assertTrue(new FileUploader().UploadImage(photo, "P1001", "P1001-front.jpg"));
        // withServersDown restarts the servers even if this throws. The MIME upload must return
        // false instead of throwing, and the photo's path must stay in the queue afterwards.
        withServersDown(() -> assertFalse(new FileUploader().UploadImageViaMime(photo, "P1001", "P1001-front.jpg")));
        assertTrue(queued().containsKey(photo));
    }
}
