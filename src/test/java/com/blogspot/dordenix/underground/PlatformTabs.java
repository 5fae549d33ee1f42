package com.blogspot.dordenix.underground;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part for tabbed screens: Robolectric's own TabActivity/TabHost shadows hand out a
 * detached TabHost and never attach tab contents, so a TabActivity cannot find its tabs' views.
 * These empty shadows (named in robolectric.properties) replace them, so Android's own TabActivity,
 * TabHost and TabSpec code runs, as on a device.
 */
public final class PlatformTabs {
    private PlatformTabs() {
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
