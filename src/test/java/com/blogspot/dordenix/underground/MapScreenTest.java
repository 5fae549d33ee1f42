/*
 * Exercises the Demo City map screen through touch, keys, menus and direct calls. Before each test
 * a fresh Host opens the map and presses the positive button of the newest dialog. The helpers map
 * scheme points to the screen through the view's matrix, build multi-pointer MotionEvents, send
 * keys through the decor view, and read popup titles and visible texts by walking view trees. pass
 * only moves the looper's clock, while Host.idle and until also wait in real time, so background
 * work such as the route builder can post its results. Two tests call NewRouteBuilder and
 * SubwaySearch directly on the app's loaded city.
 */
package com.blogspot.dordenix.underground;

import static android.graphics.Matrix.MSCALE_X;
import static android.graphics.Matrix.MTRANS_X;
import static android.graphics.Matrix.MTRANS_Y;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.blogspot.dordenix.underground.commons.NewRouteBuilder;
import com.blogspot.dordenix.underground.commons.SubwaySearch;
import com.blogspot.dordenix.underground.jaxb.StationType;
import com.blogspot.dordenix.underground.jaxb.Way;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The map screen on Demo City, driven by touch, keys and its menus. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    /**
     * A new Host per test instance, so no activity stack carries over between tests.
     */
    private final Host host = new Host();
    private MainScreen m;
    private App app;

    @Before
    public void startOnDemoCity() throws Exception {
        m = host.startMap(7, 701);
        app = (App) m.getApplication();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pass(100);
    }

    /** Lets looper time pass (timers, posted work). */
    static void pass(long ms) {
        // The fake clock moves on and the tasks due run, but no real time passes, so a background
        // thread gets no chance to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits (real time, at most 5 s) for background work such as the route builder. */
    static void until(BooleanSupplier done) {
        // At most 100 rounds of 50 ms; the final assert fails the test if the condition never
        // holds.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Host.idle(50);
        }
        assertTrue(done.getAsBoolean());
    }

    float[] values() {
        float[] v = new float[9];
        // The nine values of the screen's 3x3 matrix; the tests index them with the Matrix
        // constants.
        m.matrix.getValues(v);
        return v;
    }

    void touch(int action, float... xy) {
        // Coordinates come in x,y pairs, one pointer per pair, and each pointer's id is its index.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now, precision is 1, and meta state, buttons, device,
        // edge flags, source and flags are zero.
        m.view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** A short tap on the map point (x, y) of the scheme, then the single-click wait. */
    void tapMap(float x, float y) {
        float[] v = values();
        // MSCALE_X is applied to y as well, so this relies on the same scale on both axes. For
        // example, with scale 2 and translation (-50, 10), scheme point (250, 250) lands on screen
        // at (450, 510).
        float sx = x * v[MSCALE_X] + v[MTRANS_X];
        float sy = y * v[MSCALE_X] + v[MTRANS_Y];
        touch(MotionEvent.ACTION_DOWN, sx, sy);
        touch(MotionEvent.ACTION_UP, sx, sy);
        // Moves the looper 400 ms so the screen's delayed single-click handling runs before the
        // caller reads the popup.
        pass(400);
    }

    void key(int code) {
        // Goes through the decor view, so the keys reach the window the way hardware keys do.
        View decor = m.getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        pass(100);
    }

    static String texts(View v) {
        if (v instanceof TextView) {
            // Any visible TextView, buttons included, adds its text and a '|', and a hidden one
            // adds nothing; for example, a layout showing only "Demo City" gives "Demo City|".
            return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() + "|" : "";
        }
        StringBuilder sb = new StringBuilder();
        // Children are visited depth-first in order, and a view that is neither a TextView nor a
        // group gives an empty string.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** Titles of the popup menu on screen (the first is its header). */
    static List<String> popup() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        List<String> rv = new ArrayList<String>();
        ViewGroup tracks = (ViewGroup) p.getContentView().findViewById(R.id.tracks);
        // Gives an empty list if the latest popup is closed or has no tracks container.
        for (int i = 0; p.isShowing() && tracks != null && i < tracks.getChildCount(); i++) {
            rv.add(((TextView) tracks.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
        }
        return rv;
    }

    /** Opens the station's menu as a tap on the station does (processSingleClick) and picks the item. */
    static void stationMenu(MainScreen m, long stationId, int title) {
        App app = (App) m.getApplication();
        // The clicked station is set by its index, which is looked up from the id.
        app.setClickedStation(app.getIdxStationById(stationId));
        m.ctxBuilder.showStationCtxMenu(m, false);
        pick(m.getString(title));
    }

    static void pick(String title) {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup tracks = (ViewGroup) p.getContentView().findViewById(R.id.tracks);
        // A title that is not in the menu gives index -1 and so no child, and the test fails with
        // an exception.
        tracks.getChildAt(popup().indexOf(title)).performClick();
        pass(200);
    }

    static String toast() {
        return texts(ShadowToast.getLatestToast().getView());
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Museum → Market from the station menus, leaving now; waits for the route on screen. */
    void buildMuseumToMarket() {
        // Scheme point (250, 250) is Museum and (380, 430) is Market.
        tapMap(250, 250);
        pick(m.getString(R.string.station_menu_route_from));
        Host.idle(1100); // taps within a second of the last one are ignored
        tapMap(380, 430);
        pick(m.getString(R.string.station_menu_route_to));
        leaveNow();
    }

    /** "Leave at" in the time-select window, then waits for the route on screen. */
    void leaveNow() {
        View timeSelect = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // This is the latest popup, the one opened by the second station pick.
        timeSelect.findViewById(R.id.selTimeBtnCurTime).performClick();
        until(() -> app.getSelectedRoute() != null && m.findViewById(R.id.id_route_info_lo).isShown());
    }

    void longPress(float x, float y) {
        // The press lasts 300 ms of real time plus 800 ms of looper time before the release, which
        // makes it a long press rather than a tap.
        touch(MotionEvent.ACTION_DOWN, x, y);
        Host.idle(300);
        pass(800);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void dragFlingPinchDoubleTapButtonsKeysAndTrackballMoveTheMapAndARestartKeepsIt() throws Exception {
        // The start scale; the later pinch is checked against twice this value.
        float cover = values()[MSCALE_X];
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        Host.idle(100);
        touch(MotionEvent.ACTION_MOVE, 150, 200);
        // A 50 px drag to the left moves the translation from 0 to -50.
        assertEquals(-50f, values()[MTRANS_X], 0.01f);
        touch(MotionEvent.ACTION_UP, 150, 200);
        pass(600);
        assertTrue("the fling carries on", values()[MTRANS_X] < -50f);

        // The real-time idle keeps the next gesture apart from the fling.
        Host.idle(300);
        touch(MotionEvent.ACTION_DOWN, 140, 200);
        // The second pointer's index is packed into the action's pointer-index bits.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 200, 180, 200);
        touch(MotionEvent.ACTION_MOVE, 100, 200, 180, 200);
        // The fingers start 40 px apart (140 to 180) and move to 80 px apart (100 to 180), so the
        // ratio of 2 doubles the scale.
        assertEquals(2 * cover, values()[MSCALE_X], 0.001f);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 180, 200);
        touch(MotionEvent.ACTION_UP, 100, 200);

        Host.idle(300);
        touch(MotionEvent.ACTION_DOWN, 160, 200);
        touch(MotionEvent.ACTION_UP, 160, 200);
        touch(MotionEvent.ACTION_DOWN, 160, 200);
        touch(MotionEvent.ACTION_UP, 160, 200);
        assertEquals("double tap: 100 %", m.normScale, values()[MSCALE_X], 0.001f);

        // One zoom-out step divides the scale by 1.4.
        m.findViewById(R.id.id_btn_zoom_out).performClick();
        pass(2000);
        assertEquals(m.normScale / 1.4f, values()[MSCALE_X], 0.001f);
        Host.idle(600); // a zoom the other way within 500 ms is ignored
        // Volume up zooms one 1.4 step the other way, back to normScale.
        key(KeyEvent.KEYCODE_VOLUME_UP);
        pass(2000);
        assertEquals(m.normScale, values()[MSCALE_X], 0.001f);

        float x = values()[MTRANS_X];
        long t = SystemClock.uptimeMillis();
        m.dispatchTrackballEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, -1f, 0f, 0));
        // A trackball move of -1 on x shifts the map 20 px.
        assertEquals(x - 20f, values()[MTRANS_X], 0.01f);

        float[] before = values();
        m.finish();
        host.removeFinished();
        // A fresh MainScreen is built after the old one is destroyed, so the matrix can only come
        // from what was saved.
        m = (MainScreen) host.start(new Intent(app, MainScreen.class));
        pass(100);
        float[] after = values();
        assertEquals(before[MSCALE_X], after[MSCALE_X], 0.001f);
        // The translations may differ by up to half a pixel after the restore.
        assertEquals(before[MTRANS_X], after[MTRANS_X], 0.5f);
        assertEquals(before[MTRANS_Y], after[MTRANS_Y], 0.5f);
    }

    @Test
    public void tapsOpenTheStationMenuAChooserAndTheObjectMenuLongPressTheRecentRoutesAndTheScreenClosesAfterwards() {
        tapMap(250, 250);
        List<String> menu = popup();
        assertEquals("Museum", menu.get(0));
        assertTrue(menu.contains(m.getString(R.string.station_menu_route_from)));
        assertTrue(menu.contains(m.getString(R.string.station_menu_route_to)));

        Host.idle(1100);
        // The point lies within reach of two stations, so a chooser listing both opens first.
        tapMap(365, 415); // between Central Square and Market
        assertEquals(List.of(m.getString(R.string.refine_your_choice), "Central Square", "Market"), popup());
        pick("Market");
        // Picking Market from the chooser opens Market's own station menu.
        assertEquals("Market", popup().get(0));

        Host.idle(1100);
        // A map object rather than a station, so its menu has object entries.
        tapMap(560, 520);
        assertEquals(List.of("Railway Station", "Train times", m.getString(R.string.get_mo_route_to),
                m.getString(R.string.get_mo_map_search)), popup());

        // The top-left corner holds no station, and no route has been built yet.
        longPress(20, 20);
        assertEquals(m.getString(R.string.msg_no_last_routes) + "|", toast());

        assertFalse(m.isFinishing());
        pass(10000);
        assertTrue("unsigned build: the map closes 10 s after a tap", m.isFinishing());
    }

    @Test
    public void fromHereAndToHereBuildARouteThatIsDrawnTitledAndOfferedAgainOnLongPress() {
        buildMuseumToMarket();
        Way route = app.getSelectedRoute();
        assertEquals("Museum", route.getFirst().getStation().getName().getName());
        assertEquals("Market", route.getLast().getStation().getName().getName());
        assertEquals(1, app.getRoutes().size());
        long secs = route.getRouteTimeSecs();
        // The route time shows as minutes and seconds; 258 s, for example, formats as "04:18".
        assertEquals(String.format("%02d:%02d|1|1(1)|", secs / 60, secs % 60), texts(m.findViewById(R.id.id_route_info_lo)));
        assertTrue(m.routeStartPoint.isShown() && m.routeFinishPoint.isShown());
        // arrows drawn: the move that fits the route to the screen may still be running
        until(() -> ((ViewGroup) m.findViewById(R.id.map_objects_layer)).getChildCount() > 8);
        assertTrue("fitted to the screen", values()[MSCALE_X] > m.normScale);

        m.routeStartPoint.performClick();
        pick(m.getString(R.string.route_point_clear_route));
        assertEquals(null, app.getSelectedRoute());
        // Once the route is cleared, a long press lists the recent routes; there is one entry
        // here, and choosing it asks for the time again.
        longPress(20, 20);
        AlertDialog recent = dialog();
        assertEquals(1, recent.getListView().getCount());
        shadowOf(recent).clickOnItem(0);
        leaveNow();
        assertEquals("Market", app.getSelectedRoute().getLast().getStation().getName().getName());
    }

    @Test
    public void routePinMenuShowsDetailsAndStationsReversesClearsAndTheArrowsSwitchRoutes() {
        buildMuseumToMarket();
        m.routeStartPoint.performClick();
        assertEquals(m.getString(R.string.route_point_ctx_menu_title) + ": Museum", popup().get(0));
        pick(m.getString(R.string.route_point_info));
        // The info dialog holds both station names, counts and a distance in km.
        String info = texts(dialog().getWindow().getDecorView());
        assertTrue(info, info.contains("Museum|Market|") && info.contains("|1|") && info.contains("|3|")
                && info.contains(" km ("));
        // The negative button leads on to the dialog that lists the stations.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        pass(100);
        ListView rows = (ListView) dialog().findViewById(R.id.id_small_station_list);
        String list = "";
        for (int i = 0; i < rows.getCount(); i++) {
            list += texts(rows.getAdapter().getView(i, null, rows));
        }
        // Red Line from Museum at +00:00 through Central Square, then Blue Line to Market.
        assertTrue(list, list.matches("Red Line\\|Museum\\|\\+00:00.*Central Square\\|.*Blue Line\\|Market\\|.*"));
        dialog().dismiss();

        // A second route (the unsigned build keeps one per search) to switch to with the arrows.
        Way other = new NewRouteBuilder(app.getIdxStationById(7010101L),
                app.getIdxStationById(7010204L), app, 70, 4, 8).findRoutes().get(0);
        app.getRoutes().add(other);
        m.zoomButtonsHide.enableNavyRouteButtons();
        m.findViewById(R.id.id_btn_next_route).performClick();
        assertEquals(other, app.getSelectedRoute());
        assertEquals("North Gate", app.getFromStation().getName().getName());
        // The info row's tail changes from "1(1)" to "2(2)".
        assertTrue(texts(m.findViewById(R.id.id_route_info_lo)).endsWith("|2(2)|"));
        // The next arrow is disabled on the last route.
        assertFalse(m.findViewById(R.id.id_btn_next_route).isEnabled());
        m.findViewById(R.id.id_btn_prev_route).performClick();
        assertEquals("Museum", app.getFromStation().getName().getName());

        // With the time question off, reversing builds at once, without leaveNow.
        PreferenceManager.getDefaultSharedPreferences(m).edit().putBoolean("disable_route_time_selection", true).commit();
        m.routeFinishPoint.performClick();
        pick(m.getString(R.string.route_point_back_route));
        until(() -> "Market".equals(app.getSelectedRoute().getFirst().getStation().getName().getName()));
        assertEquals("Museum", app.getSelectedRoute().getLast().getStation().getName().getName());

        m.routeStartPoint.performClick();
        pick(m.getString(R.string.route_point_clear_route));
        assertTrue(app.getSelectedRoute() == null && app.getFromStation() == null && !m.routeStartPoint.isShown());
        // With no route, the header shows the city name again.
        assertEquals("Demo City|", texts(m.findViewById(R.id.id_city_name)));
    }

    @Test
    public void menuKeyOpensTheOptionsAboutShowsRouteAsksTheSearchForTheEndsAndBackTwiceLeaves() throws Exception {
        // The first start already stored the current version as seen, which the About text
        // repeats.
        assertEquals(m.getString(R.string.about_app_ver), PreferenceManager.getDefaultSharedPreferences(m)
                .getString("set_what_is_new_version", null));
        key(KeyEvent.KEYCODE_MENU);
        assertEquals(List.of("Find station", "Route", "Send route", "GPS on/off", "Metro by address", "Settings",
                "About"), popup());
        pick("About");
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(m.getString(R.string.about_app_ver)));
        dialog().dismiss();
        key(KeyEvent.KEYCODE_MENU);
        pick("Route");
        // The search screen is only recorded as started, not run by the Host, so the test sets
        // both ends itself.
        Intent search = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StationSearchScreen.class.getName(), search.getComponent().getClassName());
        assertEquals("start_for_sta", search.getStringExtra("start_for"));
        // The search screen sets both ends and comes back asking for the route.
        app.setFromStation(app.getIdxStationById(7010101L));
        app.setToStation(app.getIdxStationById(7010204L));
        // Host.start hands this intent to the running map if its launch mode allows reuse.
        host.start(new Intent(app, MainScreen.class).putExtra("build_route", true)
                .putExtra("timeStamp", System.currentTimeMillis()).setAction(""));
        m.getWindow().getDecorView().dispatchWindowFocusChanged(true); // focus comes back to the map
        pass(100);
        leaveNow();
        assertEquals("East Harbour", app.getSelectedRoute().getLast().getStation().getName().getName());

        key(KeyEvent.KEYCODE_BACK);
        // The first back press only shows the exit notice.
        assertEquals(m.getString(R.string.exit_notifycation) + "|", toast());
        assertFalse(m.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(m.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sendRouteHandsTheTextAndAPictureOfTheRouteToAChooser() throws Exception {
        buildMuseumToMarket();
        key(KeyEvent.KEYCODE_MENU);
        pick(m.getString(R.string.main_menu_send_route));
        // Item 1 of the send dialog is the choice that attaches the picture.
        shadowOf(dialog()).clickOnItem(1);
        pass(400);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent, which carries the text and the PNG's file
        // path.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Museum"));
        byte[] png = Files.readAllBytes(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath());
        Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
        // Rows of 160 dpi / 2.9: train, Museum, Central Square, walk, train, Market.
        assertEquals(6 * 55, picture.getHeight());
    }

    Way route(long from, long to, int hour) {
        // Today at the given hour, minute 0; the app takes this as a departure time and updates
        // its transition times for it before building.
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, 0);
        app.curTime = at.getTimeInMillis();
        app.curTimeDeparture = true;
        app.updateTransitionTime(null, at.getTime());
        List<Way> routes = new NewRouteBuilder(app.getIdxStationById(from), app.getIdxStationById(to), app, 70, 4, 8)
                .findRoutes();
        // The route built is therefore the only one in the list.
        assertEquals("the unsigned build keeps the last route found", 1, routes.size());
        return routes.get(0);
    }

    static String names(Way w) {
        StringBuilder sb = new StringBuilder();
        // The route is a linked list walked from getFirst through getNext.
        for (Way i = w.getFirst(); i != null; i = i.getNext()) {
            sb.append(i.getStation().getName().getName()).append('|');
        }
        return sb.toString();
    }

    @Test
    public void routeBuilderCountsRideAndTransferTimesAndSkipsALinkClosedAtThatHour() {
        Way change = route(7010102L, 7010202L, 12);
        assertEquals("Museum|Central Square|Market|", names(change));
        assertEquals(1, change.getRouteTransitWalksCount());
        assertEquals("150 s ride + 180 s transfer at 0.6", 258L, (long) change.getRouteTimeSecs());

        Way day = route(7010104L, 7010105L, 12);
        // At noon the direct link takes 160 s.
        assertEquals("River Bank|South Park|", names(day));
        assertEquals(160L, (long) day.getRouteTimeSecs());
        Way night = route(7010104L, 7010105L, 23);
        // At 23:00 the direct link is closed, so the route runs around through five other
        // stations, taking 1198 s in all.
        assertEquals("River Bank|Central Square|Market|University|East Harbour|South Park|", names(night));
        assertEquals(140L + 108 + 180 + 170 + 600, (long) night.getRouteTimeSecs());
    }

    @Test
    public void tappedStationSearchKeepsTheHitsWithinTheBandOfTheNearest() {
        List<String> hits = new ArrayList<String>();
        for (StationType st : SubwaySearch.findNearestClickedStations(365, 415, 1f, 0f, 0f, app, 1f)) {
            hits.add(st.getName().getName());
        }
        // At (365, 415) both stations fall within the band of the nearest one.
        assertEquals(List.of("Central Square", "Market"), hits);
        List<StationType> near = SubwaySearch.findNearestClickedStations(355, 405, 1f, 0f, 0f, app, 2f);
        assertEquals("Market is in reach (50) but 28 past the nearest (band 20)", 1, near.size());
        assertEquals("Central Square", near.get(0).getName().getName());
        // No station is within reach of (300, 300), so the list is empty.
        assertTrue(SubwaySearch.findNearestClickedStations(300, 300, 1f, 0f, 0f, app, 1f).isEmpty());
        // Map objects are searched on the city alone; exactly one lies near (280, 260).
        assertEquals(1, SubwaySearch.findNearestClickedMapObjs(280, 260, 0.5f, 0f, 0f, app.getCity(), 1f).size());
    }

    @Test
    public void zoomStopsAtTwiceTheNormalScaleAndAtTheScaleThatCoversTheScreen() {
        View in = m.findViewById(R.id.id_btn_zoom_in);
        View out = m.findViewById(R.id.id_btn_zoom_out);
        // The smallest scale at which the image fills both axes of the screen; for example, a
        // 480x800 screen and a 1000x1000 image give max(0.48, 0.8) = 0.8.
        float cover = Math.max(m.screenWidth / m.imageWidth, m.screenHeight / m.imageHeight);
        for (int i = 0; i < 6; i++) {
            in.performClick();
            pass(2000);
        }
        // Six presses at 1.4 each reach the cap of twice normScale, after which the zoom-in button
        // is disabled.
        assertEquals(2 * m.normScale, values()[MSCALE_X], 0.001f);
        assertFalse(in.isEnabled());
        // Waits past the 500 ms guard against zooming the other way.
        Host.idle(600);
        for (int i = 0; i < 6; i++) {
            out.performClick();
            pass(2000);
        }
        assertEquals(cover, values()[MSCALE_X], 0.001f);
        assertFalse(out.isEnabled());

        Host.idle(300);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 300, 300);
        // Both translations stay at or below 0, so a sum of 0 means each is 0.
        assertEquals("the map's left and top edges stay at the screen's", 0f, values()[MTRANS_X] + values()[MTRANS_Y], 0.01f);
        touch(MotionEvent.ACTION_MOVE, -300, -300);
        // At the cover scale the drag stops at screen size minus scaled image size; with the
        // numbers above that is 480 - 1000*0.8 = -320.
        assertEquals(m.screenWidth - m.imageWidth * cover, values()[MTRANS_X], 0.01f);
        assertEquals(m.screenHeight - m.imageHeight * cover, values()[MTRANS_Y], 0.01f);
    }
}
