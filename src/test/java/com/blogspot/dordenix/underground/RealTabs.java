package com.blogspot.dordenix.underground;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part for tab screens: Robolectric's default shadows of TabActivity, TabHost and
 * TabSpec keep the tabs in a TabHost of their own that is never in the window, so a tab's views
 * are not found. These shadows implement nothing, so Android's own tab code runs, as on a device.
 * They are named in robolectric.properties.
 */
public final class RealTabs {
    private RealTabs() {
    }

    @Implements(TabActivity.class)
    public static class Activity extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
