package com.pelmenix;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import com.pelmenix.stubs.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.function.ThrowingRunnable;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;

import javax.mail.internet.MimeMessage;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base of the tests that run against the servers' stand-ins; resets the app's static state. */
public abstract class StubsTest {

    @BeforeClass
    public static void startStubs() throws Exception {
        StubServers.start();
    }

    /**
     * tech1 (uid 101) is logged in, and the device has a GPS fix at the given place, the location
     * permission that the launcher asks for, and a camera app.
     */
    static void logInWithGpsAndCamera(double latitude, double longitude) throws Exception {
        Utility.userName = "tech1";
        Utility.userId = "101";
        Constants.currentUser = "101";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Host.setLocation(latitude, longitude);
        Host.installCamera();
    }

    /** The user backs out of the camera that the activity opened last. */
    static void cancelPhoto(Activity activity) {
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    }

    /** The listeners registered for location updates. */
    static List<LocationListener> gpsListeners() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .getLocationUpdateListeners();
    }

    /** The device the app expects has its external storage mounted; Robolectric's has it removed. */
    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void logOut() {
        Constants.currentUser = "";
        Utility.userName = "";
        Utility.userId = "";
    }

    /** Reads or (with a body) puts a value of a Firebase stand-in over its REST access. */
    static String firebase(String host, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://" + host + "/" + path + ".json").openConnection();
        if (body != null) {
            c.setRequestMethod("PUT");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    /** Runs the steps with the servers' stand-ins down, as on a device without a network. */
    static void withServersDown(ThrowingRunnable steps) throws Throwable {
        StubServers.stop();
        try {
            steps.run();
        } finally {
            StubServers.start();
        }
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    static String text(MimeMessage message) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        return out.toString("UTF-8");
    }
}
