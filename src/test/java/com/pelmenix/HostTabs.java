package com.pelmenix;

import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part that shows JobsRoot's tabs: Robolectric's stock shadows of TabActivity and
 * TabHost draw no tabs, so these let the real classes run, and each tab's activity is started
 * with Robolectric.buildActivity in place of the real LocalActivityManager (its window is not
 * added to the window manager: the tab holds its decor view).
 */
public class HostTabs {
    @Implements(TabActivity.class)
    public static class RealTabActivity extends org.robolectric.shadows.ShadowActivity {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(LocalActivityManager.class)
    public static class TabActivityManager {
        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            Class<? extends android.app.Activity> screen = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(android.app.Activity.class);
            return Robolectric.buildActivity(screen, intent).create().start().postCreate(null).resume().get().getWindow();
        }
    }
}
