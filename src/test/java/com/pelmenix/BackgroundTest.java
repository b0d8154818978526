package com.pelmenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelmenix.stubs.StubServers;
import com.pelmenix.stubs.TabletService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The two five-minute alarms of CCIPad: FetchReceiver (background upload) and AlarmReceiver (GPS report). */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends StubsTest {

    /** Fires CCIPad's alarm for the receiver, as the alarm manager would. */
    private static CCIPad fire(CCIPad screen, Class<?> receiver) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName()))
                alarms.fireAlarm(alarm);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return screen;
    }

    /** One fetch alarm: starts the service FetchReceiver asks for and waits for its first tick's image upload. */
    private static void fetchTick(CCIPad screen) throws Exception {
        int before = StubServers.calls("Handler.ashx").size();
        Intent started = shadowOf(fire(screen, FetchReceiver.class)).getNextStartedService();
        assertEquals(ImageFetchService.class.getName(), started.getComponent().getClassName());
        ImageFetchService service = Robolectric.buildService(ImageFetchService.class, started).create().startCommand(0, 1).get();
        try {
            await(() -> StubServers.calls("Handler.ashx").size() > before);
        } finally {
            service.monitoringTimer.cancel();
        }
    }

    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), text.getBytes()).toFile();
    }

    @Test
    public void fetchAlarmUploadsQueueFilesAndTheFirstRequestedImageInsideCCIPad() throws Exception {
        JsonObject data = JsonParser.parseString(Files.readString(StubServers.dataFile().toPath())).getAsJsonObject();
        JsonArray requests = new JsonArray();
        for (String[] r : new String[][]{{"P9", "P9-front.jpg"}, {"..", "secret-front.jpg"}, {"P1", "x-front.jpg"}, {"P2", "P2-red.jpg"}}) {
            JsonObject o = new JsonObject();
            o.addProperty("Project", r[0]);
            o.addProperty("FileName", r[1]);
            requests.add(o);
        }
        data.add("remoteFetch", requests);
        File file = write(new File("target/stubs-remote-fetch.json").getAbsoluteFile(), data.toString());
        StubServers.stop();
        System.setProperty("stubs.data", file.getPath());
        try {
            StubServers.start();
            File root = Environment.getExternalStorageDirectory();
            write(new File(root, "secret-front.jpg"), "secret");
            write(new File(root, "CCIPad/P1/x-front.jpg"), "front of P1");
            write(new File(root, "CCIPad/P2/P2-red.jpg"), "red of P2");
            write(new File(root, "geolocation"), "40.7,-73.9");
            write(new File(root, "CCIPad/queue.txt"), "queued");
            CCIPad screen = Robolectric.setupActivity(CCIPad.class);

            Utility.userName = "tech1";
            fetchTick(screen);
            List<TabletService.Call> queue = StubServers.calls("QueueHandler.ashx");
            assertEquals(List.of("queue/tech1", "geolocation"), queue.get(0).args);
            assertEquals(List.of("queue/tech1", "queue.txt"), queue.get(1).args);
            assertEquals("queued", Files.readString(new File(StubServers.uploads(), "queue/tech1/queue.txt").toPath()));
            List<TabletService.Call> images = StubServers.calls("Handler.ashx");
            assertEquals(1, images.size());
            assertEquals(List.of("P1", "P1-front.jpg"), images.get(0).args);
            assertEquals("front of P1", Files.readString(new File(StubServers.uploads(), "P1/P1-front.jpg").toPath()));

            // No queue files for a user whose flag is false, nor with nobody logged in.
            Utility.userName = "tech3";
            fetchTick(screen);
            Utility.userName = "";
            fetchTick(screen);
            assertEquals(2, StubServers.calls("QueueHandler.ashx").size());
            for (TabletService.Call c : StubServers.calls("Handler.ashx"))
                assertEquals(List.of("P1", "P1-front.jpg"), c.args);
            assertArrayEquals(new String[]{"P1"}, StubServers.uploads().list((d, n) -> !n.equals("queue")));
        } finally {
            StubServers.stop();
            System.clearProperty("stubs.data");
            StubServers.start();
        }
    }

    @Test
    public void gpsAlarmSendsTheLoggedInUsersFixOnlyWhenThereIsOne() throws Exception {
        CCIPad screen = Robolectric.setupActivity(CCIPad.class);
        Utility.userName = "tech2";
        fire(screen, AlarmReceiver.class);
        Host.setLocation(40.75, -73.98);
        Utility.userName = "";
        fire(screen, AlarmReceiver.class);
        Utility.userName = "tech1";
        Utility.userId = "101";
        fire(screen, AlarmReceiver.class);

        await(() -> firebase("tracker-store.example", "gps/tech1/color", null).equals("\"gps\""));
        JsonObject fix = JsonParser.parseString(firebase("tracker-store.example", "gps/tech1", null)).getAsJsonObject();
        assertEquals(List.of("40.75", "-73.98", "101"), List.of(fix.get("lat").getAsString(),
                fix.get("long").getAsString(), fix.get("techid").getAsString()));
        assertEquals("null", firebase("tracker-store.example", "gps/tech2", null));
        List<TabletService.Call> sent = StubServers.calls("UploadGPSLog");
        assertEquals(1, sent.size());
        assertEquals("{\"Latitude\":\"40.75\",\"Longitude\":\"-73.98\",\"UserName\":\"tech1\"}", sent.get(0).body);
    }
}
