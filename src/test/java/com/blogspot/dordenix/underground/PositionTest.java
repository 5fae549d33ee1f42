/*
 * Starts the demo map through Host, confirms its first dialog and feeds it positions by faking
 * system services. These are last-known or simulated GPS fixes, a GSM cell with a signal level,
 * Wi-Fi scan results followed by the scan broadcast, and accelerometer and magnetometer events.
 * Results are read from app state such as the from-station and the trace-route flags, from view
 * positions converted with mapToScreenX and mapToScreenY, and from chip colours and toasts. Spoken
 * text, tray notifications and vibration patterns are checked as well. MapScreenTest helpers move
 * time on and find dialogs and toasts. start() must run first because it sets m and app.
 */
package com.blogspot.dordenix.underground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blogspot.dordenix.underground.commons.SubwaySearch;
import com.blogspot.dordenix.underground.enums.AppPreference;
import com.blogspot.dordenix.underground.jaxb.StationType;
import com.blogspot.dordenix.underground.services.RouteTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.SignalStrengthBuilder;

/**
 * Where am I: GPS and the nearest station, the compass arrow, the start station from cells and
 * Wi-Fi, "I am here", and following a trip on the map and in the RouteTracker service.
 */
@RunWith(RobolectricTestRunner.class)
public class PositionTest {
    /**
     * Station ids of the demo city, used for its database lookups and station menus.
     */
    private static final long MUSEUM = 7010102L, CENTRAL = 7010103L, MARKET = 7010202L;
    private final Host host = new Host();
    private MainScreen m;
    private App app;

    private void start() throws Exception {
        m = host.startMap(7, 701);
        app = (App) m.getApplication();
        // Confirms the dialog the map shows after starting, then lets 100 ms pass.
        MapScreenTest.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MapScreenTest.pass(100);
    }

    /** Back twice leaves the map; the launcher starts the program again. */
    private void startAgain() throws Exception {
        for (int press = 0; press < 2; press++) {
            SettingsTest.back(m);
        }
        // Finished screens are dropped so followNext picks up the main screen of the new launch.
        host.removeFinished();
        host.start(Host.launcherIntent());
        m = (MainScreen) host.followNext(20000);
    }

    private static Object service(String name) {
        return RuntimeEnvironment.getApplication().getSystemService(name);
    }

    /**
     * Accuracy is in metres and time in milliseconds; isBetterLocation compares both.
     */
    private static Location fix(String provider, double lat, double lon, float accuracy, long time) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setTime(time);
        return l;
    }

    /** The phone is in the given cell of LAC 701 with the given signal (dBm). */
    private static void cell(int cid, int rssi) {
        TelephonyManager phone = (TelephonyManager) service(Context.TELEPHONY_SERVICE);
        GsmCellLocation location = new GsmCellLocation();
        // The LAC is always 701, the demo map's area, and only the cell id varies.
        location.setLacAndCid(701, cid);
        shadowOf(phone).setCellLocation(location);
        // A single GSM entry carries the RSSI, so the level the app reads comes from it alone.
        shadowOf(phone).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Collections.<CellSignalStrength>singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).build())).build());
    }

    /** The access points the next scan finds: BSSID, level, BSSID, level... */
    private static void spots(Object... bssidLevel) {
        List<ScanResult> found = new ArrayList<ScanResult>();
        // Arguments come in pairs: the BSSID at even indexes and its level at the next index.
        for (int i = 0; i < bssidLevel.length; i += 2) {
            found.add(ShadowScanResult.newInstance("metro", (String) bssidLevel[i], "", (Integer) bssidLevel[i + 1], 2412));
        }
        shadowOf((WifiManager) service(Context.WIFI_SERVICE)).setScanResults(found);
    }

    /** Android announces the results of a scan it made. */
    private static void scanDone() {
        // The broadcast makes the app's receiver read the results set by spots(); the 10 ms pass
        // lets it run.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        MapScreenTest.pass(10);
    }

    private void stationMenu(long stationId, int item) {
        MapScreenTest.stationMenu(m, stationId, item);
    }

    private String name(StationType st) {
        return st == null ? null : st.getName().getName();
    }

    private int chip(int id) {
        // Throws ClassCastException if the chip's background is not a plain colour.
        return ((ColorDrawable) m.findViewById(id).getBackground()).getColor();
    }

    private int color(int id) {
        return m.getResources().getColor(id);
    }

    private String learned(long stationId) {
        List<Integer> cids = new ArrayList<Integer>();
        List<Integer> lacs = new ArrayList<Integer>();
        List<String> spots = new ArrayList<String>();
        app.getS24Database().fillStationCells(stationId, cids, lacs);
        app.getS24Database().fillStationWifi(stationId, spots);
        // Gives e.g. "[10102] [02:00:00:70:01:02]"; the LACs are not shown.
        return cids + " " + spots;
    }

    /** The screen point (x, y) of a map point. */
    private void assertOnScreenAt(View v, float mapX, float mapY) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        assertTrue(v.isShown());
        // A view's centre is its margin plus half its size, and it must lie within 3 px of the
        // mapped point.
        assertEquals(m.mapToScreenX(mapX), lp.leftMargin + lp.width / 2, 3f);
        assertEquals(m.mapToScreenY(mapY), lp.topMargin + lp.height / 2, 3f);
    }

    @Test
    public void gpsMarksTheNearestStationLocateMeMovesThereTheChipsShowTheSourcesAndTheArrowAsksForAWalk() throws Exception {
        start();
        m.findViewById(R.id.map_obj_go_direction).performClick();
        // With no fix yet, tapping the arrow only tells the user a nearest station is unknown.
        assertEquals(m.getString(R.string.near_stat_txt) + "|", MapScreenTest.toast());

        // A fix at Central Square is known: "locate me" switches GPS on and moves the map there.
        LocationManager locations = (LocationManager) service(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                fix(LocationManager.GPS_PROVIDER, 50.0172, 10.0168, 20, System.currentTimeMillis()));
        m.findViewById(R.id.id_btn_locate_call).performClick();
        // 6 s gives GPS time to start and the map time to pan to the station.
        MapScreenTest.pass(6000);
        assertTrue(app.isListenGps());
        assertEquals("Central Square", name(app.getFromStation()));
        // The map pans until the station is within a step (about 24 px) of the screen's centre.
        assertEquals(m.screenWidth / 2, m.mapToScreenX(350), 25f);
        assertEquals(m.screenHeight / 2, m.mapToScreenY(400), 25f);
        TextView text = m.findViewById(R.id.map_obj_go_direction_txt);
        assertEquals("Central Square ~ " + m.getString(R.string.near_stat_dist_zero), text.getText().toString());

        // The new fix lies north-west of Central Square, so the text says the station is about
        // 0.46 km to the south-east.
        shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER, 50.0200, 10.0130, 20, System.currentTimeMillis()));
        MapScreenTest.pass(10);
        assertEquals("Central Square ~ 0.46 km to the south-east", text.getText().toString());
        assertTrue(m.findViewById(R.id.map_obj_nearest_station).isShown());
        MapScreenTest.pass(3000);
        // After 3 s the chips read: GPS working (green), no cell (red), Wi-Fi not in use (grey).
        assertEquals(color(R.color.ok_green), chip(R.id.nav_state_gps));
        assertEquals(color(R.color.err_red), chip(R.id.nav_state_gsm));
        assertEquals(color(R.color.disabled_grey), chip(R.id.nav_state_wifi));

        m.findViewById(R.id.map_obj_go_direction).performClick();
        Intent walk = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, walk.getAction());
        // Coordinates are rounded to three decimals: 50.0200 becomes 50.02 and 10.0130 becomes
        // 10.013, while the station gives 50.017,10.017.
        assertEquals("http://maps.google.com/maps?saddr=50.02,10.013&daddr=50.017,10.017&dirflg=w", walk.getDataString());

        shadowOf(m).clickMenuItem(R.id.main_menu_gps_on_off);
        assertEquals(m.getString(R.string.gps_off) + "|", MapScreenTest.toast());
        // Switching GPS off also hides the nearest-station marker.
        assertFalse(m.findViewById(R.id.map_obj_nearest_station).isShown());
        MapScreenTest.pass(3000);
        assertEquals(color(R.color.disabled_grey), chip(R.id.nav_state_gps));
    }

    private void compass(SensorManager sensors, float... magneticField) {
        // Gravity along z means the phone lies flat; the gravity reading is sent before the field
        // so the heading can be computed from both.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0f, 0f, 9.81f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(magneticField).build());
    }

    @Test
    public void magnetometerAndAccelerometerTurnTheArrowTowardsTheNearestStation() throws Exception {
        start();
        SensorManager sensors = (SensorManager) service(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf((LocationManager) service(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                fix(LocationManager.GPS_PROVIDER, 50.0200, 10.0130, 20, System.currentTimeMillis()));
        shadowOf(m).clickMenuItem(R.id.main_menu_gps_on_off);
        ImageView arrow = m.findViewById(R.id.map_obj_go_direction);
        assertTrue(arrow.isShown());

        // Expected angle is bearing minus heading: 135 - 0 = 135 here, 135 - (-90) = 225 facing
        // west, and 135 - (-45) = 180 for the diagonal field.
        compass(sensors, 0f, 22f, -40f); // the top of the phone points north; the station is south-east
        assertEquals(135, m.rotateDegree);
        assertEquals(10, ((RelativeLayout.LayoutParams) arrow.getLayoutParams()).leftMargin);
        compass(sensors, 22f, 0f, -40f); // the top of the phone points west
        assertEquals(225, m.rotateDegree);
        compass(sensors, 15.5f, 15.5f, -40f);
        assertEquals(180, m.rotateDegree);
        assertEquals(20, ((RelativeLayout.LayoutParams) arrow.getLayoutParams()).leftMargin);
        assertEquals(64, arrow.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void theRouteStartIsTheStationOfTheAccessPointsInRangeOrElseOfTheCell() throws Exception {
        // The stronger spot is not known to the app, so only Central's spot counts; Wi-Fi wins
        // over Market's cell 10202.
        spots("02:00:00:70:01:03", -60, "02:00:00:00:00:99", -50);
        start();
        cell(10202, -75); // the network reports once the program listens
        Host.idle(1000);
        assertEquals("Central Square", name(app.getFromStation()));
        assertTrue(m.routeStartPoint.isShown());

        // With no spots in range after the restart, the cell decides and Market becomes the start.
        spots();
        startAgain();
        Host.idle(1000);
        assertEquals("Market", name(app.getFromStation()));
    }

    @Test
    public void imHereSavesTheCellAndAccessPointsForTheStationDeletesThemAndRefusesAWeakSignal() throws Exception {
        spots("02:00:00:70:01:02", -65);
        start();
        cell(10102, -75);
        stationMenu(MUSEUM, R.string.ctx_menu_im_here);
        Host.idle(300);
        assertTrue(MapScreenTest.texts(MapScreenTest.dialog().getWindow().getDecorView()).contains(m.getString(R.string.dlg_im_here_msg)));
        MapScreenTest.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(400);
        assertEquals(m.getString(R.string.save_gsm_station_saved_ok) + " Museum|", MapScreenTest.toast());
        assertEquals("[10102] [02:00:00:70:01:02]", learned(MUSEUM));

        stationMenu(MUSEUM, R.string.ctx_menu_im_here);
        Host.idle(300);
        // The negative button removes the station's learned cell and spots.
        MapScreenTest.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle(400);
        assertEquals(m.getString(R.string.im_here_deleted) + " Museum|", MapScreenTest.toast());
        assertEquals("[] []", learned(MUSEUM));

        // At -105 dBm the signal is too weak, and the empty scan leaves no spots, so nothing is
        // saved.
        cell(10102, -105);
        spots();
        scanDone();
        stationMenu(MUSEUM, R.string.ctx_menu_im_here);
        Host.idle(300);
        MapScreenTest.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(400);
        assertEquals(m.getString(R.string.save_gsm_station_bad_signal) + "|", MapScreenTest.toast());
        assertEquals("[] []", learned(MUSEUM));
    }

    @Test
    public void eachStartListensForWifiScanResultsOnce() throws Exception {
        spots("02:00:00:70:01:03", -60);
        start();
        startAgain(); // the start clears the program and its Wi-Fi lock
        MapScreenTest.pass(3000);
        // After two starts there must be exactly one scan-results receiver; a second would double
        // every scan.
        assertEquals(2, app.getWifiState());
        int listening = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.getIntentFilter().hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                listening++;
            }
        }
        assertEquals(1, listening);
    }

    /** The trip's clock (the wall clock) moves on by the given seconds. */
    private void tripPasses(long secs) {
        // Moving both trip times back simulates elapsed time without touching the clock; the 1.6 s
        // pass lets the map refresh.
        app.setTraceRouteStartTime(app.getTraceRouteStartTime() - secs * 1000);
        app.setTraceRouteEndTime(app.getTraceRouteEndTime() - secs * 1000);
        MapScreenTest.pass(1600);
    }

    @Test
    public void followingATripMovesTheMarkerFixesItByTheCellAndInTheBackgroundNotifiesSpeaksAndVibrates() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(AppPreference.SET_VOICE_ROUTE_TRACKING.getValue(), true).commit();
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        start();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        stationMenu(7010101L, R.string.station_menu_route_from);
        stationMenu(7010204L, R.string.station_menu_route_to);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.selTimeBtnCurTime).performClick();
        // Waits until the route has been computed before tracking starts from the start point.
        MapScreenTest.until(() -> app.getSelectedRoute() != null);
        m.routeStartPoint.performClick();
        MapScreenTest.pick(m.getString(R.string.scan_my_position));
        MapScreenTest.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MapScreenTest.pass(1100);
        assertTrue(app.isTraceRoute());
        assertEquals(m.getString(R.string.speach_engine_start_route_tracking), shadowOf(tts).getLastSpokenText());
        View marker = m.findViewById(R.id.map_cur_pos_animation);
        assertOnScreenAt(marker, 200, 120); // North Gate

        tripPasses(200); // 80 s into the 150 s ride from Museum to Central Square
        // Museum (250,250) to Central (350,400) in 150 s: at 80 s the marker is at about (303.3,
        // 330).
        assertOnScreenAt(marker, 250 + 100 * 80 / 150f, 250 + 150 * 80 / 150f);
        assertEquals(m.getString(R.string.navy_next_transition) + "|", MapScreenTest.toast());
        // The cell of Central Square is seen: the trip is fixed to it (7.5 s past it, to Market).
        cell(10103, -75);
        // The cell pins the trip to Central; 10.5 s later it is 7.5 s into the 108 s ride to
        // Market, about (352.1, 402.1).
        MapScreenTest.pass(10500);
        assertOnScreenAt(marker, 350 + 30 * 7.5f / 108, 400 + 30 * 7.5f / 108);

        // The map goes to the background: the tracker service shows the trip in the tray.
        shadowOf(m).clickMenuItem(R.id.main_menu_settings);
        host.followNext(2000);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RouteTracker.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run a started service, so it is built from the same intent and
        // given its start command.
        ServiceController<RouteTracker> tracker = Robolectric.buildService(RouteTracker.class, started).create().startCommand(0, 1);
        NotificationManager tray = (NotificationManager) service(Context.NOTIFICATION_SERVICE);
        Notification ongoing = shadowOf(tracker.get()).getLastForegroundNotification();
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.layout.rt_notification_layout, ongoing.contentView.getLayoutId());
        Host.idle(3100); // reminders start 3 s after the service
        tripPasses(150);
        MapScreenTest.pass(1600);
        // Notification 2405 holds the ongoing trip view, while id 0 carries the latest reminder
        // text.
        String progress = MapScreenTest.texts(shadowOf(tray).getNotification(2405).contentView.apply(app, null));
        assertTrue(progress, progress.startsWith("Market > University|"));
        assertEquals("One station to go.", shadowOf(shadowOf(tray).getNotification(0)).getContentText());
        Vibrator vibrator = (Vibrator) service(Context.VIBRATOR_SERVICE);
        // One station before the exit gives a 20-entry pattern; arriving gives 27.
        assertEquals(20, shadowOf(vibrator).getPattern().length);
        // Entry 0 is the start announcement, so entries 1 and 2 are the station name and the exit
        // warning.
        assertEquals(List.of("Station Market.", m.getString(R.string.navy_exit_before_1)),
                shadowOf(tts).getSpokenTextList().subList(1, 3));

        // Moves the trip 5 s past its end time so the arrival is announced.
        tripPasses((app.getTraceRouteEndTime() - System.currentTimeMillis()) / 1000 + 5);
        assertEquals(m.getString(R.string.speach_engine_finish_station), shadowOf(tts).getLastSpokenText());
        assertEquals(27, shadowOf(vibrator).getPattern().length);
        assertEquals(m.getString(R.string.speach_engine_finish_station), shadowOf(shadowOf(tray).getNotification(0)).getContentText());
        tripPasses(30);
        // 30 s after arrival the service stops itself and tracking ends.
        assertTrue(shadowOf(tracker.get()).isStoppedBySelf());
        assertFalse(app.isTraceRoute());

        SettingsTest.back(host.top());
        host.removeFinished();
        // Returning from settings to the map stops the tracker service.
        assertEquals(RouteTracker.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void nearestStationDistanceSummedSignalsChooseTheStationAndABetterFixIsNewerOrMoreAccurate() throws Exception {
        start();
        Map<Double, StationType> nearest = SubwaySearch.findNearestStationAndDistance(
                fix("gps", 50.0245, 10.0095, 0, 0), app.getStations());
        // The map has a single entry, keyed by the distance in metres.
        double metres = nearest.keySet().iterator().next();
        assertEquals("Museum", name(nearest.get(metres)));
        assertEquals(66.4, metres, 0.5);

        // Cells: Central Square has two (10 + 10 ASU), Market one.
        List<Integer> cids = Arrays.asList(10103, 10203, 10202);
        List<Integer> lacs = Arrays.asList(701, 701, 701);
        // Signals add up per station: with 10, 10 and 15, Central has 20 against Market's 15; with
        // 5, 5 and 15, Central has 10 and Market wins.
        assertEquals(CENTRAL, (long) app.getS24Database().getGsmStationId(cids, lacs, Arrays.asList(10, 10, 15)));
        assertEquals(MARKET, (long) app.getS24Database().getGsmStationId(cids, lacs, Arrays.asList(5, 5, 15)));
        // An unknown cell gives no station.
        assertNull(app.getS24Database().getGsmStationId(Arrays.asList(555), Arrays.asList(701), Arrays.asList(31)));

        // Access points: level + 120 each; levels of -2 dBm and above are ignored.
        app.getS24Database().putWifiStation(CENTRAL, "02:00:00:70:01:33", true);
        spots("02:00:00:70:01:03", -100, "02:00:00:70:01:33", -100, "02:00:00:70:01:01", -85);
        scanDone();
        // Central's two spots give 20 + 20 = 40 against 35 for 7010101 at -85 dBm.
        assertEquals(CENTRAL, (long) app.getS24Database().getWifiStationId());
        spots("02:00:00:70:01:03", -100, "02:00:00:70:01:33", -100, "02:00:00:70:01:01", -75);
        scanDone();
        // At -75 dBm, 7010101 scores 45 and beats 40.
        assertEquals(7010101L, (long) app.getS24Database().getWifiStationId());
        spots("02:00:00:70:01:03", -100, "02:00:00:70:01:01", 0);
        scanDone();
        // Level 0 is ignored, so Central's single spot at 20 wins.
        assertEquals(CENTRAL, (long) app.getS24Database().getWifiStationId());

        long t = System.currentTimeMillis();
        m.currentBestLocation = fix("gps", 50, 10, 50, t);
        assertTrue("more accurate, even older", m.isBetterLocation(fix("network", 50, 10, 40, t - 60000)));
        assertFalse("over two minutes older", m.isBetterLocation(fix("gps", 50, 10, 1, t - 121000)));
        assertTrue("over two minutes newer", m.isBetterLocation(fix("network", 50, 10, 5000, t + 121000)));
        assertTrue("newer, as accurate", m.isBetterLocation(fix("network", 50, 10, 50, t + 1000)));
        assertTrue("newer, up to 200 m worse, same provider", m.isBetterLocation(fix("gps", 50, 10, 250, t + 1000)));
        assertFalse("newer, worse, other provider", m.isBetterLocation(fix("network", 50, 10, 60, t + 1000)));
        // Accuracy 250 against 50 is exactly 200 m worse and passes; 251 is 201 m worse and fails.
        assertFalse("newer, over 200 m worse", m.isBetterLocation(fix("gps", 50, 10, 251, t + 1000)));
    }
}
