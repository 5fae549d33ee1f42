/*
 * Checks what App does after a refused licence check, depending on the "errorMlcc3" time in the
 * default shared preferences. With no time stored, App still sets allow, and the latest dialog
 * after the route button is not a refusal. With a time more than a day old, allow is false, and
 * that button shows the security-check dialog. Both tests start map 7/701 and read the dialog
 * through mapActionDialog.
 */
package com.blogspot.dordenix.underground.jaxb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;

import com.blogspot.dordenix.underground.App;
import com.blogspot.dordenix.underground.Host;
import com.blogspot.dordenix.underground.MainScreen;
import com.blogspot.dordenix.underground.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The licence stand-in always refuses; the program's own grace rules decide what follows. */
@RunWith(RobolectricTestRunner.class)
public class MlccTest {

    private static AlertDialog mapActionDialog(MainScreen main) {
        main.findViewById(R.id.id_btn_get_route).performClick();
        Host.idle(200);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void insideTheGracePeriodTheRefusedProgramGoesOn() throws Exception {
        MainScreen main = new Host().startMap(7, 701);
        App app = (App) main.getApplication();
        assertTrue(app.licenseCheked);
        assertTrue(app.allow);
        // The latest dialog is the what's-new one of the first start, not a refusal.
        assertEquals(main.getString(R.string.what_is_new), shadowOf(mapActionDialog(main)).getTitle());
    }

    @Test
    public void aDayAfterInstallWithNoEarlierAllowTheNextMapActionShowsTheRefusal() throws Exception {
        // 25 × 3600 × 1000 ms = 90,000,000 ms, 25 hours before now, just past a full day.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("errorMlcc3", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        MainScreen main = new Host().startMap(7, 701);
        App app = (App) main.getApplication();
        assertTrue(app.licenseCheked);
        assertFalse(app.allow);
        AlertDialog dialog = mapActionDialog(main);
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.security_check_fail_dlg_title), shadowOf(dialog).getTitle());
    }
}
