/*
 * Drives CustomPermissionScreen under Robolectric through its whole permission sequence. The test
 * taps the prompt's sibling view once per permission and grants each request through
 * Host.grantPrompted. It checks that the requests come in a fixed order, and then expects the
 * screen to start CCIPad and finish.
 */
package com.pelmenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomPermissionScreenTest {

    @Test
    public void asksForEachPermissionInTurnThenOpensLogin() {
        CustomPermissionScreen screen = Robolectric.setupActivity(CustomPermissionScreen.class);
        TextView prompt = screen.findViewById(R.id.txtPermission);
        assertEquals("You need to enable Camera Permission", prompt.getText().toString());

        String[] order = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION};
        // Each tap must raise a request for exactly the next permission in this order. Granting it
        // through Host lets the screen move on to its following prompt.
        for (String permission : order) {
            ((ViewGroup) prompt.getParent()).getChildAt(1).performClick();
            assertArrayEquals(new String[]{permission}, Host.grantPrompted(screen).requestedPermissions);
        }

        // After the fifth grant the screen asks for nothing more, so the next activity it started
        // must be CCIPad.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(CCIPad.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
