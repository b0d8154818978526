package com.pelmenix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelmenix.stubs.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): starts the servers' stand-ins with the sample data, runs the launcher
 * under Robolectric, answers each permission prompt
 * as the user would, and reaches the login screen, saving a PNG of each screen under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServers.start();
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
    }
}
