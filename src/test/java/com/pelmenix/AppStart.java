package com.pelmenix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelmenix.stubs.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's start (README): starts the servers' stand-ins with the sample data, runs the launcher
 * under Robolectric, answers each permission prompt as the user would, reaches the login screen,
 * logs in as the sample's tech1 and shows the four job lists' tabs, saving a PNG of each screen
 * under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {HostTabs.RealTabActivity.class, HostTabs.RealTabHost.class, HostTabs.RealTabSpec.class,
        HostTabs.TabActivityManager.class})
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServers.start();
        // The device as the app expects it: Play services present (HostPlayServices) and storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CustomPermissionScreen screen = Robolectric.setupActivity(CustomPermissionScreen.class);
        TextView prompt = screen.findViewById(R.id.txtPermission);
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Each prompt's request opens the system's permission screen; the walk ends on CCIPad.
        for (int step = 1; next == null || next.getComponent() == null; step++) {
            System.out.println("Prompt " + step + ": " + prompt.getText());
            Host.screenshot(screen, "permission-" + step);
            ((ViewGroup) prompt.getParent()).getChildAt(1).performClick();
            Host.grantPrompted(screen);
            next = shadowOf(screen).getNextStartedActivity();
        }
        assertEquals(CCIPad.class.getName(), next.getComponent().getClassName());
        CCIPad login = Robolectric.buildActivity(CCIPad.class, next).setup().get();
        System.out.println("Login screen: " + Host.screenshot(login, "login"));

        // The technician logs in with the sample data's user and sees the job lists' tabs.
        Host.setLocation(40.7, -74.0);
        ((EditText) login.findViewById(R.id.txtUserName)).setText("tech1");
        ((EditText) login.findViewById(R.id.txtPassword)).setText("pass1");
        login.onClick(null);
        // Android starts the GCM registration service that the login started.
        Host.runStartedService();
        StubsTest.await(() -> !StubServers.calls("UpdateRegistrationGCM").isEmpty());
        System.out.println("GCM registration sent: " + StubServers.calls("UpdateRegistrationGCM"));
        JobsRoot root = Robolectric.buildActivity(JobsRoot.class, shadowOf(login).getNextStartedActivity()).setup().get();
        String[] tabs = {"install", "drc", "cell", "queue"};
        for (int i = 0; i < tabs.length; i++) {
            root.getTabHost().setCurrentTab(i);
            System.out.println("Job lists, tab " + tabs[i] + ": " + Host.screenshot(root, "jobs-" + tabs[i]));
        }
    }
}
