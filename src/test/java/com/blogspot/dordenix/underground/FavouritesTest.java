/*
 * Drives the favourites features end to end through Robolectric. Each test starts the program
 * through its own Host on country 7, city 701, and acts through station and route popups, dialogs,
 * the favourites screen and launch intents. It then checks the app's database, its selected route
 * and the error toasts. The helpers wrap MapScreenTest's popup handling and add Host.idle pauses,
 * so that posted work and the background route build can finish before the next step. The tests
 * share no state, and the schedule test reads the wall clock and the shadow telephony service.
 */
package com.blogspot.dordenix.underground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.blogspot.dordenix.underground.custom.ctxmenu.IconContextMenuItem;
import com.blogspot.dordenix.underground.enums.AppPreference;
import com.blogspot.dordenix.underground.jaxb.FavRoute;
import com.blogspot.dordenix.underground.jaxb.Way;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SignalStrengthBuilder;

/** Favourite stations and routes, auto-routes, the favourites screen and route shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
    /**
     * Station ids of the city every test starts on; assertRoute and the database calls compare
     * them with the long inside getId().getId().
     */
    private static final long NORTH_GATE = 7010101L, MUSEUM = 7010102L, CENTRAL = 7010103L,
            EAST_HARBOUR = 7010204L;

    /** Clicks the item of the open station or route menu (a popup) with the given title. */
    private static void pick(int title) {
        // MapScreenTest.pick matches a menu row by its visible text, so the resource id is turned
        // into that text first; the 300 ms idle lets the click's posted work run.
        MapScreenTest.pick(RuntimeEnvironment.getApplication().getString(title));
        Host.idle(300);
    }

    /** The station menu as a tap on the station opens it (MainScreen.processSingleClick). */
    private static void stationMenu(MainScreen main, long stationId, int item) {
        // Sets the clicked station and shows its menu directly, so no scheme coordinates and no
        // one-second guard between taps are needed.
        MapScreenTest.stationMenu(main, stationId, item);
        Host.idle(300);
    }

    /** Answers the trip time question with "now". */
    private static void departNow() {
        // The time question is the latest popup once both ends are set; "now" starts the route
        // build in the background, hence the longer 1.5 s idle.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.selTimeBtnCurTime).performClick();
        Host.idle(1500);
    }

    private static AlertDialog dialog() {
        // Only the newest dialog is returned, so callers fetch it again after any step that may
        // show another.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(200);
    }

    private static String errToast() {
        // Needs a toast to have been shown; the text comes from the custom toast view's own field
        // rather than from a plain toast message.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.err_toast_text)).getText().toString();
    }

    private static void assertRoute(App app, long from, long to) {
        // Only checks that some route is selected and that both ends match; the path and its time
        // are not compared.
        Way route = app.getSelectedRoute();
        assertNotNull(route);
        assertEquals(from, app.getFromStation().getId().getId().longValue());
        assertEquals(to, app.getToStation().getId().getId().longValue());
    }

    @Test
    public void stationMenuStoresANamedFavouriteAndTheMapMarksIt() throws Exception {
        MainScreen main = new Host().startMap(7, 701);
        App app = (App) main.getApplication();
        // A favourite named "Home" exists before the menu is used, so that name counts as taken.
        app.getS24Database().putFavStation(NORTH_GATE, "Home");
        int marks = ((ViewGroup) main.findViewById(R.id.map_objects_layer)).getChildCount();

        // The dialog offers the station's own name as the default.
        stationMenu(main, MUSEUM, R.string.station_menu_do_favorite);
        EditText name = dialog().findViewById(R.id.fav_stat_fav_name);
        assertEquals("Museum", name.getText().toString());
        name.setText("Home");
        ok(dialog());
        // A duplicate name is rejected with a toast that quotes it.
        assertEquals(app.getString(R.string.fav_stat_wrong_name_msg2) + " \"Home\"!", errToast());
        // After focus returns to the window, the name field is looked up again in whatever dialog
        // is now newest.
        main.onWindowFocusChanged(true);
        name = dialog().findViewById(R.id.fav_stat_fav_name);
        // A blank name gets the other message, and nothing is stored for Museum.
        name.setText(" ");
        ok(dialog());
        assertEquals(app.getString(R.string.fav_stat_wrong_name_msg), errToast());
        assertNull(app.getS24Database().getOneFavStation(MUSEUM));

        main.onWindowFocusChanged(true);
        name = dialog().findViewById(R.id.fav_stat_fav_name);
        name.setText("My museum");
        ok(dialog());
        assertEquals("My museum", app.getS24Database().getOneFavStation(MUSEUM).getFavName());
        // Now two favourites are stored, and the map layer has two more children than the count
        // taken at the start.
        assertEquals(2, app.getFavStations().size());
        assertEquals(marks + 2, ((ViewGroup) main.findViewById(R.id.map_objects_layer)).getChildCount());
    }

    @Test
    public void routeFavouriteWithAScheduleIsBuiltByItselfWhenTheMapStartsInItsWindow() throws Exception {
        // The window stored below is 00:00-23:59 of today, both ends excluded: keep the day's
        // first minute and its last ones out of the run.
        Calendar now = Calendar.getInstance();
        // Waits while the minute of the day is 0 or at least 1437 (23:57). For example, at 23:58
        // the value is 23*60+58 = 1438, so the loop sleeps until 00:01, when the value is 1.
        while (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) < 1
                || now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) >= 23 * 60 + 57) {
            Thread.sleep(1000);
            now = Calendar.getInstance();
        }
        Host host = new Host();
        MainScreen main = host.startMap(7, 701);
        App app = (App) main.getApplication();
        stationMenu(main, NORTH_GATE, R.string.station_menu_route_from);
        stationMenu(main, EAST_HARBOUR, R.string.station_menu_route_to);
        departNow();
        main.routeStartPoint.performClick();
        // The start pin's menu offers to save the current route as a favourite.
        pick(R.string.route_point_fav_route);

        AlertDialog dlg = dialog();
        ((EditText) dlg.findViewById(R.id.fav_route_edit_name)).setText("To work");
        ((CheckBox) dlg.findViewById(R.id.fav_route_build_auto)).setChecked(true);
        TimePicker from = dlg.findViewById(R.id.fav_route_auto_from);
        TimePicker to = dlg.findViewById(R.id.fav_route_auto_to);
        from.setCurrentHour(0);
        from.setCurrentMinute(0);
        to.setCurrentHour(23);
        to.setCurrentMinute(59);
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so slot 0 is unused and each
        // slot after it holds the checkbox of that day.
        int[] days = {0, R.id.fav_route_at_su, R.id.fav_route_at_mo, R.id.fav_route_at_tu, R.id.fav_route_at_we,
            R.id.fav_route_at_th, R.id.fav_route_at_fr, R.id.fav_route_at_sa};
        ((CheckBox) dlg.findViewById(days[now.get(Calendar.DAY_OF_WEEK)])).setChecked(true);
        ((CheckBox) dlg.findViewById(R.id.fav_route_auto_tracking)).setChecked(true);
        // Saving stores the route under its two ends, with both the auto-route flag and the
        // auto-start flag set.
        ok(dlg);
        FavRoute stored = app.getS24Database().getOneFavRoute(NORTH_GATE, EAST_HARBOUR);
        assertEquals("To work", stored.getFavName());
        assertTrue(stored.isAutoRoute());
        assertTrue(stored.isAutoRouteAutoStart());
        assertEquals(23, stored.getAutoRouteEndTime().get(Calendar.HOUR_OF_DAY));

        main.routeStartPoint.performClick();
        pick(R.string.route_point_clear_route);
        assertNull(app.getSelectedRoute());
        // The first back press only shows the exit notice and the second one finishes the map;
        // removeFinished then takes it off the Host's stack.
        for (int press = 0; press < 2; press++) {
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        assertTrue(main.isFinishing());
        host.removeFinished();

        // Later the user opens the program at North Gate, a cell learned for that station.
        app.getS24Database().putGsmStation(NORTH_GATE, Arrays.asList(10101), Arrays.asList(701), true);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(701, 10101);
        shadowOf(phone).setCellLocation(cell);
        shadowOf(phone).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Collections.<CellSignalStrength>singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-85).build())).build());
        // A plain launcher start with no route extras; the 2 s idle covers the automatic build.
        host.start(Host.launcherIntent());
        assertTrue(host.followNext(20000) instanceof MainScreen);
        Host.idle(2000);
        assertRoute(app, NORTH_GATE, EAST_HARBOUR);
        // The route is built and tracking is on without any tap, because the saved window and
        // today's checkbox match the current time.
        assertTrue(app.isTraceRoute());
    }

    @Test
    public void favouritesScreenShowsEditsDeletesAndPutsAShortcutOnTheHomeScreen() throws Exception {
        Host host = new Host();
        MainScreen main = host.startMap(7, 701);
        App app = (App) main.getApplication();
        // Two favourite routes in opposite directions; "To work" ends up at list index 1, which
        // the later edit check relies on.
        app.getS24Database().putFavRoute(EAST_HARBOUR, NORTH_GATE, "Home", 0, 0, 0, 0, 0);
        app.getS24Database().putFavRoute(NORTH_GATE, EAST_HARBOUR, "To work", 0, 0, 0, 0, 0);
        app.getS24Database().putFavStation(CENTRAL, "Centre");

        main.findViewById(R.id.id_btn_list_routes).performClick();
        FavouritesScreen fav = (FavouritesScreen) host.followNext(5000);
        ListView routes = fav.findViewById(R.id.id_routes_list_fav);
        assertEquals(2, routes.getAdapter().getCount());
        // The click selects row 1, the long click opens its icon context menu as a dialog, and the
        // later menu items act on the selected row.
        shadowOf(routes).performItemClick(1);
        routes.getOnItemLongClickListener().onItemLongClick(routes, null, 1, 1);
        ListView menu = dialog().getListView();
        // The menu entry is found by its text, so the test does not depend on where it sits in the
        // list.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (fav.getString(R.string.fav_menu_cr_shortcut).equals(((IconContextMenuItem) menu.getAdapter().getItem(i)).text)) {
                shadowOf(menu).performItemClick(i);
            }
        }
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The install request is the last broadcast sent.
        Intent install = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("To work", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The shortcut targets StartupScreen with the same extras that startFromShortcut sends.
        assertEquals(StartupScreen.class.getName(), shortcut.getComponent().getClassName());
        assertTrue(shortcut.getBooleanExtra("build_route", false));
        assertEquals(NORTH_GATE, shortcut.getLongExtra("route_from", 0));
        assertEquals(EAST_HARBOUR, shortcut.getLongExtra("route_to", 0));

        fav.onOptionsItemSelected(new RoboMenuItem(R.id.fav_menu_edit_this_route));
        ((EditText) dialog().findViewById(R.id.fav_route_edit_name)).setText("Work");
        ok(dialog());
        assertEquals("Work", ((FavRoute) routes.getAdapter().getItem(1)).getFavName());

        // Row 0 is "Home" (East Harbour to North Gate); deleting it leaves one route.
        shadowOf(routes).performItemClick(0);
        fav.onOptionsItemSelected(new RoboMenuItem(R.id.fav_menu_del));
        ok(dialog());
        assertEquals(1, routes.getAdapter().getCount());
        assertNull(app.getS24Database().getOneFavRoute(EAST_HARBOUR, NORTH_GATE));

        shadowOf(routes).performItemClick(0);
        fav.onOptionsItemSelected(new RoboMenuItem(R.id.fav_menu_show_on_map));
        // assertSame shows that the running map instance gets the intent; Host.start reuses an
        // activity only for singleTop or singleTask.
        assertSame(main, host.followNext(5000));
        Host.idle(500);
        departNow();
        assertRoute(app, NORTH_GATE, EAST_HARBOUR);

        main.findViewById(R.id.id_btn_list_routes).performClick();
        fav = (FavouritesScreen) host.followNext(5000);
        // Tab 1 lists the favourite stations.
        fav.tabHost.setCurrentTab(1);
        ListView stations = fav.findViewById(R.id.id_search_station_list_fav);
        assertEquals(1, stations.getAdapter().getCount());
        shadowOf(stations).performItemClick(0);
        fav.onOptionsItemSelected(new RoboMenuItem(R.id.fav_menu_show_on_map));
        host.followNext(5000);
        // Showing a station on the map makes it the search station instead of setting route ends.
        assertEquals(CENTRAL, app.getSearchStation().getId().getId().longValue());
    }

    private static App startFromShortcut(long from, long to) throws Exception {
        // The same preferences that Host.startMap writes, but no SIM is inserted and the program
        // is launched with the shortcut's extras instead of the launcher intent.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(AppPreference.SET_SEL_COUNTRY.getValue(), "7")
                .putString(AppPreference.SET_SEL_CITY.getValue(), "701").commit();
        Host.grantInstallPermissions();
        Host host = new Host();
        host.start(new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(), StartupScreen.class))
                .putExtra("build_route", true).putExtra("route_from", from).putExtra("route_to", to));
        assertTrue(host.followNext(20000) instanceof MainScreen);
        Host.idle(500);
        // The application is reached through the map activity on top of the Host's stack.
        return (App) host.top().getApplication();
    }

    @Test
    public void routeShortcutOpensTheMapWithItsRouteBuilt() throws Exception {
        App app = startFromShortcut(NORTH_GATE, EAST_HARBOUR);
        departNow();
        assertRoute(app, NORTH_GATE, EAST_HARBOUR);
    }

    @Test
    public void shortcutToAnUnknownStationSaysSoAndStartsWithoutARoute() throws Exception {
        // 7019999L matches no station in the city, so the shortcut's route cannot be built.
        App app = startFromShortcut(NORTH_GATE, 7019999L);
        assertEquals(app.getString(R.string.shortcut_route_failed), errToast());
        assertNull(app.getFromStation());
        // The failure leaves no start station and no route, while the map itself still opens.
        assertNull(app.getSelectedRoute());
    }
}
