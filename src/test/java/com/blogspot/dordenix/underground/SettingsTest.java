/*
 * Drives the settings screen of a running map the way a user would: a menu click opens it, rows
 * are tapped in its ListView, dialog entries and buttons are clicked, and Back arrives as a key
 * event. Each helper calls Host.idle after acting, so listeners posted to the looper have run
 * before the test reads preferences, dialogs or started activities. dialog() reads whichever
 * dialog was shown last, so tap, choose and press depend on being called in the order the screen
 * opens its dialogs. Both tests start from the map of city 701 in country 7 and change country and
 * city through list preferences.
 */
package com.blogspot.dordenix.underground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.widget.ListView;

import com.blogspot.dordenix.underground.commons.Prefs;
import com.blogspot.dordenix.underground.commons.SubwaySearch;
import com.blogspot.dordenix.underground.enums.AnimationSpeed;
import com.blogspot.dordenix.underground.enums.AppPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Settings opened from the map's menu: lists filled in code, and where Back leads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Taps the row of the preference with the given key, as a user taps it in the list. */
    static void tap(PreferenceActivity screen, String key) {
        // Searches the adapter's items by position and clicks the first Preference whose key
        // matches. Items that are not preferences, and preferences with another key, are skipped.
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // key is the receiver of equals, so a preference with a null key never matches, while
            // a null key argument throws.
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                shadowOf(list).performItemClick(i);
                Host.idle(100);
                return;
            }
        }
        // Reaching this line means no adapter item carried the key, so the test fails at the tap
        // rather than at a later, less clear assertion.
        throw new AssertionError("no preference " + key);
    }

    /**
     * The dialog shown last is cast to AlertDialog, so any other kind of dialog on top makes the
     * cast throw.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the dialog on top; its listener runs from the looper. */
    static void press(int button) {
        dialog().getButton(button).performClick();
        Host.idle(100);
    }

    /**
     * Back goes through the screen's own key handling, and the idle lets any warning dialog or
     * started activity appear before the caller checks for it.
     */
    static void back(Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.idle(100);
    }

    /** Taps a list preference and picks the entry with the given value in its dialog. */
    private static void choose(SettingsScreen settings, AppPreference key, String value) {
        // The tap opens the preference's entry dialog, which dialog() then returns.
        tap(settings, key.getValue());
        ListPreference list = (ListPreference) settings.findPreference(key.getValue());
        // findIndexOfValue gives the entry's position for the stored value, or -1 when the value
        // is not among the entries.
        shadowOf(dialog()).clickOnItem(list.findIndexOfValue(value));
        Host.idle(100);
    }

    private static SettingsScreen openSettings(Host host, MainScreen main) throws Exception {
        // The result of followNext is cast to SettingsScreen, so the test fails at once if the
        // menu item started some other activity.
        shadowOf(main).clickMenuItem(R.id.main_menu_settings);
        return (SettingsScreen) host.followNext(2000);
    }

    @Test
    public void aNewCityChosenInSettingsIsLoadedAndTheMapComesBack() throws Exception {
        Host host = new Host();
        SettingsScreen settings = openSettings(host, host.startMap(7, 701));
        choose(settings, AppPreference.SET_MZ_ANI_SPEED, AnimationSpeed.VERY_FAST.getValue());
        // The chosen entry is read back from shared preferences through Prefs, using the settings
        // screen as the context.
        assertEquals("2", Prefs.readString(AppPreference.SET_MZ_ANI_SPEED, settings));

        // A new country clears the city: Back then only warns.
        choose(settings, AppPreference.SET_SEL_COUNTRY, "4");
        back(settings);
        assertEquals(settings.getString(R.string.dialog_city_not_sel_msg), shadowOf(dialog()).getMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming the warning must not start an activity. peek leaves the queue untouched, and
        // null means nothing was started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        choose(settings, AppPreference.SET_SEL_CITY, "402");
        back(settings);
        // Once country 4 and city 402 are both set, Back leads to a map screen whose App reports
        // the new city by name.
        MainScreen map = (MainScreen) host.followNext(10000);
        assertEquals("New York", ((App) map.getApplication()).getCity().getName().getName());
    }

    @Test
    public void backWithoutChangeKeepsTheCityAndAMissingMapPackageSendsToTheMarket() throws Exception {
        Host host = new Host();
        MainScreen main = host.startMap(7, 701);
        App app = (App) main.getApplication();
        // Back straight after opening, with no preference changed.
        back(openSettings(host, main));
        main = (MainScreen) host.followNext(2000);
        assertEquals(Long.valueOf(701), app.getSelectCityId());

        // New York's map package is not installed on this phone.
        SubwaySearch.findCityById(402L, app.getCountries()).getSubway().setExtMapPackage("com.example.nycmap");
        // This makes the same change of country and city as the first test, but the city now names
        // a map package, so Back asks to download it instead of returning to the map.
        SettingsScreen settings = openSettings(host, main);
        choose(settings, AppPreference.SET_SEL_COUNTRY, "4");
        choose(settings, AppPreference.SET_SEL_CITY, "402");
        back(settings);
        assertEquals(settings.getString(R.string.dialog_downl_map_msg), shadowOf(dialog()).getMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        // getNextStartedActivity takes the intent off the queue. It must be a VIEW of a market URI
        // built from the package name set above.
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.nycmap", market.getDataString());
        // The settings screen stays open behind the market intent.
        assertFalse(settings.isFinishing());
    }
}
