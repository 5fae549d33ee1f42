/*
 * Launches the app from a launcher intent and steps through the startup wizard's four pages by
 * clicking each page's next button. It then checks the map that opens afterwards. Countries and
 * cities are picked at list position 0, and the map's App must then report Demo City, with 9
 * stations and a map bitmap 800 pixels wide.
 */
package com.blogspot.dordenix.underground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The idle lets the next page show before the caller looks up that page's views.
     */
    private static void next(Activity wizard, int buttonId) {
        wizard.findViewById(buttonId).performClick();
        Host.idle(300);
    }

    @Test
    public void freshStartGoesThroughTheWizardToTheMapOfTheChosenCity() throws Exception {
        Host.grantInstallPermissions();
        Host host = new Host();
        host.start(Host.launcherIntent());
        // The launcher activity itself is not checked. Only the activity it leads to must be the
        // wizard.
        Activity wizard = host.followNext(20000);
        assertTrue(wizard instanceof StartupWizard);

        next(wizard, R.id.setup_button_next_01);
        shadowOf((ListView) wizard.findViewById(R.id.wiz_countries_list)).performItemClick(0);
        next(wizard, R.id.setup_button_next_02);
        shadowOf((ListView) wizard.findViewById(R.id.wiz_cities_list)).performItemClick(0);
        next(wizard, R.id.setup_button_next_03);
        wizard.findViewById(R.id.setup_button_next_04).performClick();

        Activity main = host.followNext(20000);
        assertTrue(main instanceof MainScreen);
        App app = (App) main.getApplication();
        assertEquals("Demo City", app.getCity().getName().getName());
        assertEquals(9, app.getStations().size());
        // view is read straight from MainScreen, and its drawable is cast to BitmapDrawable, so
        // any other drawable type fails the test.
        BitmapDrawable map = (BitmapDrawable) ((MainScreen) main).view.getDrawable();
        assertNotNull(map);
        assertEquals(800, map.getBitmap().getWidth());
    }
}
