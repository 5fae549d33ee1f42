/*
 * Robolectric tests of city-specific features reached from the map's station and object menus.
 * Each test starts a map through Host, drives menus and touches, then checks the broadcasts,
 * started activities, web view loads, toasts and preferences the app leaves behind. The static
 * helpers are shared steps, and several build on MapScreenTest's popup helpers and on Host.idle so
 * queued work has run before results are read. The suburban-train test serves pages from a
 * temporary folder through a local PredictionServer set as the HTTP proxy, and stopServer undoes
 * that after every test.
 */
package com.blogspot.dordenix.underground;

import static com.blogspot.dordenix.underground.MapScreenTest.names;
import static com.blogspot.dordenix.underground.MapScreenTest.pick;
import static com.blogspot.dordenix.underground.MapScreenTest.popup;
import static com.blogspot.dordenix.underground.MapScreenTest.stationMenu;
import static com.blogspot.dordenix.underground.MapScreenTest.texts;
import static com.blogspot.dordenix.underground.MapScreenTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListView;

import com.blogspot.dordenix.underground.commons.Strings;
import com.blogspot.dordenix.underground.commons.UICommons;
import com.blogspot.dordenix.underground.custom.ctxmenu.IconContextMenuItem;
import com.blogspot.dordenix.underground.jaxb.MapObjects;
import com.blogspot.dordenix.underground.jaxb.Way;
import com.blogspot.dordenix.underground.view.LocalTrains;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import predictions.PredictionServer;

/**
 * Los Angeles timetables, next trains in New York and Seoul, suburban trains, the map objects'
 * and places' menus that hand over to the maps app, and London's routes beside its transfers.
 */
@RunWith(RobolectricTestRunner.class)
public class CityExtrasTest {
    /**
     * JUnit makes a new test instance per test method, so each test gets its own Host.
     */
    private final Host host = new Host();

    /**
     * Root of the pages PredictionServer answers with; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder pages = new TemporaryFolder();

    /**
     * Set only by the suburban-train test and null otherwise, hence the null check in stopServer.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        // Runs even when a test fails, so later tests never send HTTP through a server that is
        // gone.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null) {
            // A delay of 0 stops the server without waiting for open exchanges to finish.
            server.stop(0);
        }
    }

    /** Demo City's map after the what's-new dialog. */
    MainScreen startDemo() throws Exception {
        // The Demo City map opens with a what's-new dialog over it, which is dismissed by its
        // positive button before the map is handed back.
        MainScreen m = host.startMap(7, 701);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        return m;
    }

    /** A short tap on the scheme point (x, y). */
    static void tap(MainScreen m, float x, float y) {
        // Maps scheme coordinates to screen pixels with the map's matrix: v[0] is the x scale,
        // used for y as well, and v[2] and v[5] are the translations. For example, with scale 2
        // and translation (10, 20), the scheme point (560, 520) lands at (1130, 1060).
        float[] v = new float[9];
        m.matrix.getValues(v);
        float sx = x * v[0] + v[2];
        float sy = y * v[0] + v[5];
        // DOWN and UP share one timestamp and one position, so the gesture reads as a tap and not
        // as a drag or a long press.
        long t = SystemClock.uptimeMillis();
        m.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx, sy, 0));
        m.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, sx, sy, 0));
        MapScreenTest.pass(400);
    }

    /**
     * Each page these tests open shows its content in the view local_trains_web, and the shadow
     * records what was last loaded into it.
     */
    static ShadowWebView web(Activity page) {
        return shadowOf((WebView) page.findViewById(R.id.local_trains_web));
    }

    /**
     * The expected strings end in '|' because texts joins the toast's texts that way.
     */
    static String toast() {
        return texts(ShadowToast.getLatestToast().getView());
    }

    /** The launcher's install-shortcut broadcast last sent: the intent the shortcut starts. */
    static Intent shortcut() {
        // Takes the last broadcast sent, so callers read it right after choosing the add-shortcut
        // item.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent install = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        // The intent the shortcut starts travels as the EXTRA_SHORTCUT_INTENT extra of the install
        // broadcast.
        return install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
    }

    /** Picks a title in the popup that the page's menu button opens. */
    static void menu(Activity page, String title) {
        // The page's menu button opens a popup, and pick chooses the title within it.
        page.findViewById(R.id.id_btn_menu_call).performClick();
        pick(title);
    }

    /**
     * Same as MapScreenTest.stationMenu, followed by Host.idle(500) so work the chosen item starts
     * has run before the caller checks its results.
     */
    static void stationMenu(MainScreen m, long stationId, int title) {
        MapScreenTest.stationMenu(m, stationId, title);
        Host.idle(500);
    }

    /** The station id of the last timetable request broadcast to the Los Angeles map. */
    static long ttShow() {
        // Scans every broadcast and keeps the id from the last one with this action, so 0 means
        // none was sent.
        String action = "com.blogspot.dordenix.underground.maps.losangeles.ttShow";
        long id = 0;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                // Each matching broadcast must carry FLAG_INCLUDE_STOPPED_PACKAGES so it also
                // reaches the Los Angeles map when that app has never been run.
                assertEquals(Intent.FLAG_INCLUDE_STOPPED_PACKAGES, i.getFlags() & Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                // The station id travels in an extra keyed by the action string itself.
                id = i.getLongExtra(action, 0);
            }
        }
        return id;
    }

    /** Route from here, route to here and leave now from the station menus; the route shown. */
    private static String route(MainScreen m, long from, long to) {
        App app = (App) m.getApplication();
        // The previous route is kept so the wait below ends only on a new Way, not on the one left
        // by an earlier call.
        Way before = app.getSelectedRoute();
        stationMenu(m, from, R.string.station_menu_route_from);
        stationMenu(m, to, R.string.station_menu_route_to);
        // The time-choice popup that "route to" opens is answered with its current-time button,
        // which starts the search for leaving now.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.selTimeBtnCurTime).performClick();
        until(() -> app.getSelectedRoute() != null && app.getSelectedRoute() != before);
        // Station names joined by names, then the route time in seconds, so equal strings mean the
        // same path and the same time.
        return names(app.getSelectedRoute()) + app.getSelectedRoute().getRouteTimeSecs();
    }

    /**
     * Bond Street to Regent's Park must change at Oxford Circus, which appears twice (arrival and
     * departure line). Asking again after an unrelated route must give exactly the same string, so
     * an earlier search leaves the transfer as the city data gave it.
     */
    @Test
    public void londonRouteFromATransferStationLeavesTheTransferAsTheCityDataGaveIt() throws Exception {
        MainScreen m = host.startMap(5, 501);
        String viaTransfer = route(m, 5010101L, 5010701L); // Bond Street -> Regent's Park
        assertTrue(viaTransfer, viaTransfer.startsWith("Bond Street|Oxford Circus|Oxford Circus|Regent's Park|"));
        assertTrue(route(m, 5010102L, 5010103L).startsWith("Oxford Circus|Tottenham Court Road|"));
        assertEquals(viaTransfer, route(m, 5010101L, 5010701L));
    }

    @Test
    public void losAngelesTimetableIsAskedOfTheMapItsPageShowsBothDirectionsAndItsShortcutAsksAgain() throws Exception {
        MainScreen m = host.startMap(4, 401);
        // Choosing the timetable item only broadcasts a request to the Los Angeles map; the times
        // come back later through showTimetablesForLa.
        stationMenu(m, 4010103L, R.string.la_timetables); // 7th St/Metro Center, Red Line
        assertEquals(4010103L, ttShow());
        assertFalse("the wait window is gone", shadowOf(m.getApplication()).getLatestPopupWindow().isShowing());

        // The map hands back the timetable of both directions.
        long now = System.currentTimeMillis();
        // gone is 4 h ago, next is 10 min ahead and later is 45 min ahead: one passed time, the
        // first to come and a later one.
        Date gone = new Date(now - 4 * 3600000L);
        Date next = new Date(now + 600000L);
        Date later = new Date(now + 2700000L);
        // The first list is the direction to Union Station and the second the direction to Pico,
        // as the page headings show.
        UICommons.showTimetablesForLa(m, new ArrayList<Date>(List.of(gone, next, later)),
                new ArrayList<Date>(List.of(later)), "Union Station", "Pico");
        Activity page = host.followNext(5000);
        String html = web(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h3>7th St/Metro Center</h3>") && html.contains("background: #cc0000;")
                && html.contains("Red Line</span> to Union Station"));
        // passed, the first to come (marked), then upcoming ones, greener the sooner
        assertTrue(html, html.contains("<p><span style=\"color:#cccccc;\">" + Strings.formatDateHhMm(gone)
                + "</span>, <span style=\"text-decoration:underline;background:#ffff00;color:#007700;\">"
                + Strings.formatDateHhMm(next) + "</span>, <span style=\"text-decoration:underline;color:#009900;\">"
                + Strings.formatDateHhMm(later) + "</span></p>"));
        // The switch button shows the other direction, whose only time is later; being the first
        // to come there, it gets the yellow mark.
        page.findViewById(R.id.id_btn_switch_elektrichka).performClick();
        html = web(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("to Pico") && html.contains("<p><span style=\"text-decoration:underline;"
                + "background:#ffff00;color:#009900;\">" + Strings.formatDateHhMm(later) + "</span></p>"));

        menu(page, page.getString(R.string.local_trains_menu_add_shortcut));
        Intent shortcut = shortcut();
        page.findViewById(R.id.local_trains_back_btn).performClick();
        host.followNext(5000);
        // Broadcasts are cleared first, so the id that ttShow finds next can only come from the
        // request the shortcut starts.
        shadowOf(m.getApplication()).clearBroadcastIntents();
        host.start(shortcut);
        host.followNext(20000);
        Host.idle(1000);
        assertEquals(4010103L, ttShow());
    }

    @Test
    public void newYorkNextTrainOpensTheLinesPageRefreshesItAndItsShortcutOpensItAgain() throws Exception {
        MainScreen m = host.startMap(4, 402);
        stationMenu(m, 4020202L, R.string.next_train); // 42 St - Port Authority Bus Terminal, A
        Activity page = host.followNext(5000);
        // The next-train page replaces the map, which finishes.
        assertTrue(page instanceof NYCNextTrain);
        assertTrue(m.isFinishing());
        String mta = "http://apps.mta.info/trainTime/desktopClock_new1.html";
        ShadowWebView web = web(page);
        assertEquals(mta, web.getLastLoadedUrl());
        // When the page has loaded, its script is asked for the station list of the line.
        WebView view = (WebView) page.findViewById(R.id.local_trains_web);
        // Robolectric runs no page script, so the test calls onPageFinished itself; the client
        // answers by loading a javascript: URL that asks for the station lists of lines '1' and
        // 'A'.
        web.getWebViewClient().onPageFinished(view, mta);
        String script = "javascript:(function() { makeStationList('1');makeStationList('A'); })()";
        assertEquals(script, web.getLastLoadedUrl());

        // Reloading from the internet loads the same page, and its finish brings the same script
        // again.
        menu(page, page.getString(R.string.local_trains_load_from_inet));
        assertEquals(mta, web.getLastLoadedUrl());
        web.getWebViewClient().onPageFinished(view, mta);
        assertEquals(script, web.getLastLoadedUrl());

        menu(page, page.getString(R.string.local_trains_menu_add_shortcut));
        Activity again = host.start(shortcut());
        // The shortcut reopens the page with the station's name in its header.
        assertEquals("42 St - Port Authority Bus Terminal|",
                texts(again.findViewById(R.id.id_city_name)));
        assertEquals(mta, web(again).getLastLoadedUrl());
        // A page opened by shortcut has no map behind it, so back starts StartupScreen.
        again.findViewById(R.id.local_trains_back_btn).performClick();
        assertEquals(StartupScreen.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void seoulNextTrainOpensTheStationIndexOfItsInitialAndFindsTheStationsTimetableByItsLatinName() throws Exception {
        MainScreen m = host.startMap(-6, -601);
        stationMenu(m, -6010102L, R.string.next_train); // Seoul Station/서울역, Line 1
        Activity page = host.followNext(5000);
        ShadowWebView web = web(page);
        // The first load is the station-index page, and its URL is checked exactly.
        assertEquals("http://1.231.20.100/program/Eng/Subway/Train/Station_select.jsp?kw=19&strPageName=Timetable"
                + "&PramCD=NIL&PramNM=NIL&flag=NIL&main=Y", web.getLastLoadedUrl());
        web.getWebViewClient().onPageFinished((WebView) page.findViewById(R.id.local_trains_web), web.getLastLoadedUrl());
        String script = web.getLastLoadedUrl();
        // After that page loads, the script searches the page's HTML in lower case for the
        // station's Latin name, then builds the timetable URL with a placeholder token in place of
        // the station id.
        assertTrue(script, script.startsWith("javascript:(function() { var srcCode = document.body.innerHTML.toLowerCase();"
                + "var idLnkIdx = srcCode.indexOf(\"send_it_res(\\'seoul station\\',\");"));
        assertTrue(script, script.contains("var goUrl = 'http://1.231.20.100/program/Train/Station/Eng/timeTable.jsp?week=1"
                + "&code_div=G&menuID=002008001&station=*#STAT_ID#*&stationName='+encodeURI('Seoul Station')+'&lang=e';"));
    }

    /** The items of the list menu on screen (a dialog). */
    static List<String> listMenu() {
        // Titles of the latest dialog's list, each item being an IconContextMenuItem.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> rv = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rv.add(((IconContextMenuItem) list.getAdapter().getItem(i)).text.toString());
        }
        return rv;
    }

    static void listPick(String title) {
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks by the title's position in listMenu, so the title must be present and its first
        // match is the one clicked.
        shadowOf(menu).clickOnItem(listMenu().indexOf(title));
        Host.idle(300);
    }

    /**
     * Robolectric hands each started intent out once, so every call sees the next start after the
     * previous one.
     */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** An app the maps are handed to, installed with an activity for the action. */
    static void install(String pkg, String activity, String action, String... schemes) {
        // Registers an activity with an intent filter of the default category, so implicit intents
        // with this action and one of these schemes resolve to it; with no schemes, the filter
        // matches only intents that carry no data.
        ComponentName c = new ComponentName(pkg, activity);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(c);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        pm.addIntentFilterForActivity(c, filter);
    }

    @Test
    public void objectAndPlacesMenusHandThePlaceToTheMapsAppGoogleOrWhereTheSettingAndCityAllowYandex() throws Exception {
        MainScreen m = startDemo();
        App app = (App) m.getApplication();
        MapObjects railway = app.getCity().getMapObjects().get(0);
        // The tap on the railway object's place opens its popup, whose "Train times" entry opens
        // the object's web page.
        tap(m, 560, 520);
        pick("Train times");
        assertEquals("https://www.example.org/demo-city/trains", started().getDataString());
        m.ctxBuilder.showMoCtxMenu(m, railway);
        // "Route to" needs a start station; with none set, it only shows a toast.
        pick(m.getString(R.string.get_mo_route_to));
        assertEquals(m.getString(R.string.get_mo_route_no_start_point) + "|", toast());

        // With activity checking on, a start that no installed activity can take fails, so the app
        // shows the maps-absent toast instead.
        shadowOf(app).checkActivities(true); // no maps app yet
        m.ctxBuilder.showMoCtxMenu(m, railway);
        pick(m.getString(R.string.get_mo_map_search));
        assertEquals(m.getString(R.string.poi_google_maps_absent) + "|", toast());
        install("com.google.android.apps.maps", "com.google.android.maps.MapsActivity", Intent.ACTION_VIEW, "geo", "http");
        m.ctxBuilder.showMoCtxMenu(m, railway);
        pick(m.getString(R.string.get_mo_map_search));
        // The object's coordinates appear with four decimals in a geo: search at zoom 23.
        assertEquals("geo:0,0?z=23&q=50.0120,10.0380", started().getDataString());
        // Museum becomes the start station, so "route to" now sends a directions URL from the
        // station's coordinates to the object's coordinates.
        app.setFromStation(app.getIdxStationById(7010102L)); // Museum
        m.ctxBuilder.showMoCtxMenu(m, railway);
        pick(m.getString(R.string.get_mo_route_to));
        Intent walk = started();
        assertEquals("com.google.android.maps.MapsActivity", walk.getComponent().getClassName());
        assertEquals("http://maps.google.com/maps?saddr=50.024,10.01&daddr=50.0120,10.0380&dirflg=r", walk.getDataString());

        stationMenu(m, 7010102L, R.string.st_menu_poi);
        // The places menu lists the place categories, then "Show on map" and a free-text entry.
        assertEquals(List.of("Entertainment", "Sport", "Food", "Shops", "Tourism", "Show on map", "My POI.."), listMenu());
        listPick("Food");
        // The first place offered in the category is searched for near the station.
        String food = listMenu().get(0);
        listPick(food);
        assertEquals("geo:0,0?z=19&q=" + food + " close to 50.024,10.01", started().getDataString());
        stationMenu(m, 7010102L, R.string.st_menu_poi);
        listPick("My POI..");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        // Accepting the free-text dialog without typing searches its hint, Cafe.
        assertEquals("left empty: the hint", "geo:0,0?z=19&q=Cafe close to 50.024,10.01", started().getDataString());

        // Yandex Maps installed and chosen: only for a city it covers (Russia, Ukraine, Belarus).
        install("ru.yandex.yandexmaps", "ru.yandex.yandexmaps.MapActivity", "ru.yandex.yandexmaps.action.BUILD_ROUTE_ON_MAP");
        // With the setting on, Demo City still goes to Google, since its city id is not among
        // those the Yandex choice covers.
        PreferenceManager.getDefaultSharedPreferences(m).edit().putBoolean("set_yandex_maps", true).commit();
        m.ctxBuilder.showMoCtxMenu(m, railway);
        pick(m.getString(R.string.get_mo_route_to));
        assertEquals("com.google.android.maps.MapsActivity", started().getComponent().getClassName());
        // A city id of 101 makes the Yandex choice apply, and the route then goes to its action
        // with the coordinates as float extras.
        app.getCity().getId().setId(101L);
        m.ctxBuilder.showMoCtxMenu(m, railway);
        pick(m.getString(R.string.get_mo_route_to));
        Intent yandex = started();
        assertEquals("ru.yandex.yandexmaps.action.BUILD_ROUTE_ON_MAP", yandex.getAction());
        // lat_to is the object's latitude and lon_from is Museum's longitude.
        assertEquals(50.012f, yandex.getFloatExtra("lat_to", 0), 0.0001f);
        assertEquals(10.01f, yandex.getFloatExtra("lon_from", 0), 0.0001f);
    }

    @Test
    public void suburbanPlatformShowsItsTimetableSwapsDirectionCachesBothWaysClearsAndMakesAShortcut() throws Exception {
        Files.createDirectories(new File(pages.getRoot(), "search").toPath());
        // One page for each direction, stored under the search folder of the served root.
        Files.write(new File(pages.getRoot(), "search/2000001-2000002.html").toPath(), "<p>#1 Harbour 10:05</p>".getBytes());
        Files.write(new File(pages.getRoot(), "search/2000002-2000001.html").toPath(), "<p>Central 10:20?</p>".getBytes());
        // Port 0 lets the system choose a free port, which is then read back for the proxy
        // setting.
        server = PredictionServer.start(new InetSocketAddress("127.0.0.1", 0), pages.getRoot());
        // Plain HTTP from this JVM goes through the local server, so requests to the example host
        // are answered from the temporary folder.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        String url = "http://rasp.example.org/search?station_from=2000001&station_to=2000002";

        MainScreen m = startDemo();
        // The tap on the Harbour Line platform opens a popup titled with its name, with a
        // suburban-trains entry.
        tap(m, 150, 650);
        assertEquals("Harbour Line Platform", popup().get(0));
        pick("Suburban trains");
        Activity page = host.followNext(5000);
        assertTrue(page instanceof LocalTrains);
        assertTrue(m.isFinishing());
        // The platform's URL is loaded with &mode=all appended.
        assertEquals(url + "&mode=all", web(page).getLastLoadedUrl());

        page.findViewById(R.id.id_btn_switch_elektrichka).performClick();
        assertEquals("http://rasp.example.org/search?station_from=2000002&station_to=2000001&mode=all",
                web(page).getLastLoadedUrl());
        // Caching fetches both directions. The forward page is stored under its URL without
        // &mode=all, and the reverse page under "2" plus that URL, each with a newline added.
        page.findViewById(R.id.local_trains_cache_btn).performClick();
        Host.idle(1000);
        assertEquals(page.getString(R.string.local_trains_saved_to_cache) + "|", toast());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(page);
        assertEquals("<p>#1 Harbour 10:05</p>\n", prefs.getString(url, null));
        assertEquals("<p>Central 10:20?</p>\n", prefs.getString("2" + url, null));

        // Swapping back now shows the saved page, its '#' and '?' escaped for the page data.
        page.findViewById(R.id.id_btn_switch_elektrichka).performClick();
        // The swap back now loads the forward page from the cache as page data instead of fetching
        // its URL.
        assertEquals("<p>%231 Harbour 10:05</p>\n", web(page).getLastLoadDataWithBaseURL().data);

        menu(page, page.getString(R.string.local_trains_remove_from_cache));
        // Removing from the cache deletes the keys of both directions.
        assertFalse(prefs.contains(url) || prefs.contains("2" + url));

        menu(page, page.getString(R.string.local_trains_menu_add_shortcut));
        Activity again = host.start(shortcut());
        // The shortcut reopens the platform's URL with &mode=all.
        assertEquals(url + "&mode=all", web(again).getLastLoadedUrl());
        again.findViewById(R.id.local_trains_back_btn).performClick();
        assertEquals(StartupScreen.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pagesNeedTheirExtrasSwapOnlyUrlsNamingBothStationsAndSeoulKeysOnTheLatinName() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), LocalTrains.class)
                .putExtra("url", "http://rasp.example.org/search?station_from=2000001");
        // Without the name extra, the page finishes at once and shows the critical-module-error
        // toast.
        assertTrue(host.start(open).isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.local_trains_critical_module_error) + "|",
                toast());
        Activity page = host.start(open.putExtra("name", "Harbour"));
        // A URL without station_to cannot be reversed, so swapping reloads the same station with
        // &mode=all added.
        page.findViewById(R.id.id_btn_switch_elektrichka).performClick();
        assertEquals("no station_to: nothing else loaded", "http://rasp.example.org/search?station_from=2000001&mode=all",
                web(page).getLastLoadedUrl());

        // NYCNextTrain is built directly, outside any activity lifecycle, to check its name
        // helpers alone.
        NYCNextTrain seoul = new NYCNextTrain();
        // Keeps the part before '/', drops the quotes and trims the spaces: " Dongdaemun
        // 'History'/동대문 " becomes "Dongdaemun History".
        assertEquals("Dongdaemun History", seoul.getPureLatName(" Dongdaemun 'History'/동대문 "));
        assertEquals(4, seoul.latToNum("Dongdaemun"));
        assertEquals(1, seoul.latToNum(" "));
    }
}
