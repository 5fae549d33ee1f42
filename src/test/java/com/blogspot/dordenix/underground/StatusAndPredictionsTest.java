/*
 * Runs the app under Robolectric to check line and station status and next-train predictions for
 * London, New York and Washington. Status comes from a MapStatusProvider registered under a map
 * package's authority, which answers each query by the URI's last path segment with a one-row
 * cursor. Predictions come from XML files that serve writes into a temporary folder and that
 * PredictionServer serves; serve points the http.proxyHost and http.proxyPort system properties at
 * that server. startWhenStatusLoaded waits for the status before assertions, statusDialog and
 * toast read results back out of views, and stopServer clears the proxy and stops the server after
 * each test.
 */
package com.blogspot.dordenix.underground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.blogspot.dordenix.underground.view.TimeTablesLa;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import predictions.PredictionServer;

/**
 * Line status from the map packages' providers, next trains from the replacement TrackerNet and
 * WMATA servers (stubs/predictions) reached through the JVM's proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusAndPredictionsTest {

    /** The status provider of a city's map package, as Android gives it for the installed map. */
    static final class MapStatusProvider extends ContentProvider {
        /**
         * Keyed by the last URI path segment, such as "badlines" or "badstations": index 0 holds
         * the column names and index 1 the values of the single row.
         */
        final Map<String, String[][]> answers = new HashMap<String, String[][]>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection, arguments and order are all ignored, so every query for a
            // segment gets the same one-row cursor.
            String[][] answer = answers.get(uri.getLastPathSegment());
            MatrixCursor cursor = new MatrixCursor(answer[0]);
            cursor.addRow(answer[1]);
            return cursor;
        }

        /**
         * Only query answers anything; getType and insert give null, and delete and update report
         * zero rows.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * The folder the server serves feed files from; JUnit creates it before each test and deletes
     * it afterwards.
     */
    @Rule
    public TemporaryFolder feeds = new TemporaryFolder();

    /**
     * Stays null in tests that never call serve, which is why stopServer checks it.
     */
    private HttpServer server;

    /**
     * Registers the provider with Robolectric's content resolver under
     * "com.blogspot.dordenix.underground.maps.<map>.StationsStatusesReceiver", holding one answer
     * for path. It returns the provider so a caller can add more answers, as the London test does
     * for "badstations".
     */
    private static MapStatusProvider installMap(String map, String path, String[] columns, String[] row) {
        MapStatusProvider provider = new MapStatusProvider();
        provider.answers.put(path, new String[][] {columns, row});
        ShadowContentResolver.registerProviderInternal(
                "com.blogspot.dordenix.underground.maps." + map + ".StationsStatusesReceiver", provider);
        return provider;
    }

    /** Writes feed files (path under the folder, XML) and starts the server; the proxy points at it. */
    private void serve(String... pathAndXml) throws Exception {
        // Arguments alternate path and XML, so i steps by two. For example
        // serve("PredictionSummary/C", a, "PredictionSummary/B", b) writes
        // <root>/PredictionSummary/C.xml and <root>/PredictionSummary/B.xml. An odd count leaves a
        // path with no XML, and reading i + 1 then throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pathAndXml.length; i += 2) {
            File file = new File(feeds.getRoot(), pathAndXml[i] + ".xml");
            // Creates nested folders such as PredictionSummary before the write needs them.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), pathAndXml[i + 1].getBytes("UTF-8"));
        }
        // Port 0 lets the system pick a free port; the port actually chosen is read back from
        // getAddress for the proxy setting.
        server = PredictionServer.start(new InetSocketAddress("127.0.0.1", 0), feeds.getRoot());
        // java.net's HTTP handler sends plain-http requests to the host and port in these
        // properties, so requests reach the local server without any change to the URLs.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        // Cleared after every test, so a later test that never calls serve does not send requests
        // to a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null) {
            // A delay of 0 stops the server without waiting for open exchanges to finish.
            server.stop(0);
        }
    }

    /**
     * Polls at most 50 times, idling 100 ms each time (about five seconds), until getBadLines is
     * non-null, then idles a further 300 ms. If the status never loads, the loop ends without
     * failing, and the test's assertions decide.
     */
    private static MainScreen startWhenStatusLoaded(Host host, long country, long city) throws Exception {
        MainScreen main = host.startMap(country, city);
        App app = (App) main.getApplication();
        for (int i = 0; i < 50 && app.getBadLines() == null; i++) {
            Host.idle(100);
        }
        Host.idle(300);
        return main;
    }

    /** The tube-status button's dialog, one "line: status" a row. */
    private static String statusDialog(MainScreen main) {
        main.findViewById(R.id.id_btn_tube_status_bad).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.id_small_station_list);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing no recycled view makes the adapter build every row, including rows the
            // ListView has not laid out. Each row yields, for example, "Central: Minor delays".
            View row = list.getAdapter().getView(i, null, list);
            sb.append(((TextView) row.findViewById(R.id.small_custom_list_row_text)).getText()).append(": ")
                    .append(((TextView) row.findViewById(R.id.small_custom_list_row_time)).getText()).append('\n');
        }
        dialog.dismiss();
        return sb.toString();
    }

    /**
     * The 1.5 s of idle gives the request and its result, a toast or a new activity, time to
     * arrive before the caller asserts.
     */
    private static void pickFromStationMenu(MainScreen main, long stationId, int title) {
        MapScreenTest.stationMenu(main, stationId, title);
        Host.idle(1500);
    }

    /**
     * Reads the text view with textId inside the latest toast's view; in these tests errors use
     * err_toast_text and train lists use info_toast_text.
     */
    private static String toast(int textId) {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(textId)).getText().toString();
    }

    @Test
    public void londonStatusMarksClosedStationsAndTheTubeStatusDialogListsTheLines() throws Exception {
        // Each value has the form name=status, stored in a column named after the line or station.
        installMap("london", "badlines", new String[] {"Central"}, new String[] {"Central=Minor delays"})
                .answers.put("badstations", new String[][] {{"Oxford Circus"}, {"Oxford Circus=Station closed"}});
        MainScreen main = startWhenStatusLoaded(new Host(), 5, 501);
        assertTrue(((App) main.getApplication()).isStatusDataReady);

        // both Oxford Circus platforms (Central and Bakerloo) carry the "closed" mark on the map
        ViewGroup layer = (ViewGroup) main.findViewById(R.id.map_objects_layer);
        // Counts the ImageViews in the layer whose bitmap has the same pixels as the decoded stop
        // drawable, so marks drawn with other drawables are not counted.
        int marks = 0;
        for (int i = 0; i < layer.getChildCount(); i++) {
            View v = layer.getChildAt(i);
            if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap()
                    .sameAs(BitmapFactory.decodeResource(main.getResources(), R.drawable.stop))) {
                marks++;
            }
        }
        assertEquals(2, marks);
        // Bakerloo was never named by the provider, yet it is listed with "Good service"; the
        // lines come in alphabetical order.
        assertEquals("Bakerloo: Good service\nCentral: Minor delays\n", statusDialog(main));

        // Station 5010702 is the Bakerloo-line Oxford Circus, not the Central one (5010102). The
        // warning is still shown, so the station's status reaches both of its platforms.
        pickFromStationMenu(main, 5010702L, R.string.london_show_warnings);
        assertEquals("[Oxford Circus] Station closed", toast(R.id.err_toast_text));
    }

    @Test
    public void newYorkProviderErrorLeavesTheStatusNotReady() throws Exception {
        // An "error" column holding a message is the failure answer. After it, the status stays
        // not ready and every line reads "Data not available now."
        installMap("nyc", "badlines", new String[] {"error"}, new String[] {"no connection"});
        MainScreen main = startWhenStatusLoaded(new Host(), 4, 402);
        assertFalse(((App) main.getApplication()).isStatusDataReady);
        // SIR and JFK go last
        assertEquals("Route 1: Data not available now.\nRoute A: Data not available now.\n"
                + "Route SIR: Data not available now.\nRoute JFK: Data not available now.\n", statusDialog(main));
    }

    @Test
    public void washingtonLineCodesMarkTheirLineAndStationNamesTheirStationAndItsLine() throws Exception {
        serve("GetPrediction/All", "<AIMPredictionResp><Trains/></AIMPredictionResp>");
        // "RD" is a line code and "Federal Triangle" a station name. Only the station becomes a
        // bad station, so the list below has one entry. The dialog shows Blue, the station's line,
        // with the station's status, and Red with the status of its code.
        installMap("dc", "badstations", new String[] {"RD", "Federal Triangle"},
                new String[] {"RD=Single tracking", "Federal Triangle=Escalator out"});
        MainScreen main = startWhenStatusLoaded(new Host(), 4, 403);
        App app = (App) main.getApplication();
        assertEquals(1, app.getBadStations().size());
        // Bad stations are indexed by getIdxStationById; 4030203 is the Federal Triangle platform
        // whose value is kept whole, name included.
        assertEquals("Federal Triangle=Escalator out", app.getBadStations().get(app.getIdxStationById(4030203L)));
        assertEquals("Blue: Escalator out\nRed: Single tracking\n", statusDialog(main));
    }

    @Test
    public void londonNextTrainsOpenTheTimetablePageAndNoneGivesNoSchedules() throws Exception {
        // The page drops the trailing period of the station name, shows a train whose C is "-" as
        // "Boarding now..", and shows a platform with no trains as "no info..".
        String trackerNetC = "<ROOT><Time TimeStamp=\"2026/12/18 10:00:00\"/>"
                + "<S Code=\"BDS\" N=\"Bond Street.\"><P N=\"Westbound - Platform 1\"><T C=\"1:00\" DE=\"Ealing Broadway\"/></P></S>"
                + "<S Code=\"OXC\" N=\"Oxford Circus.\">"
                + "<P N=\"Westbound - Platform 1\"><T C=\"-\" DE=\"Ealing Broadway\"/><T C=\"2:30\" DE=\"West Ruislip\"/></P>"
                + "<P N=\"Eastbound - Platform 2\"/></S></ROOT>";
        // One feed is kept per line letter: C for Central and B for Bakerloo. The B feed has no
        // stations, which gives the no-schedules toast below.
        serve("PredictionSummary/C", trackerNetC, "PredictionSummary/B", "<ROOT/>");
        Host host = new Host();
        MainScreen main = host.startMap(5, 501);

        pickFromStationMenu(main, 5010102L, R.string.next_train); // Oxford Circus, Central
        Activity page = host.followNext(5000);
        assertTrue(page instanceof TimeTablesLa);
        // Robolectric's WebView shadow records the last loadDataWithBaseURL call, so the generated
        // HTML can be read without rendering it.
        String html = shadowOf((WebView) page.findViewById(R.id.local_trains_web)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h3>Oxford Circus</h3>"));
        assertTrue(html, html.contains("<p><u>Westbound - Platform 1</u><br/>Boarding now.. -> to Ealing Broadway<br/>"
                + "2:30 -> to West Ruislip<br/><br/><u>Eastbound - Platform 2</u><br/>no info..<br/></p>"));

        page.findViewById(R.id.local_trains_back_btn).performClick();
        // The MainScreen is fetched again after going back instead of reusing the earlier
        // reference.
        main = (MainScreen) host.followNext(5000);
        pickFromStationMenu(main, 5010701L, R.string.next_train); // Regent's Park, Bakerloo: empty feed
        assertEquals(main.getString(R.string.no_schedules), toast(R.id.err_toast_text));
    }

    @Test
    public void washingtonNextTrainsShowAsToastOneLineADestinationOfTheStationsLine() throws Exception {
        // The first %s is the destination, the second an optional Line element (empty to leave it
        // out) and the third the Min value; every train sits at location A01, Metro Center.
        String train = "<AIMPredictionTrainInfo><Car>6</Car><DestinationName>%s</DestinationName>%s"
                + "<LocationCode>A01</LocationCode><LocationName>Metro Center</LocationName><Min>%s</Min></AIMPredictionTrainInfo>";
        serve("GetPrediction/All", "<AIMPredictionResp xmlns=\"http://www.wmata.com\"><Trains>"
                + String.format(train, "No Passenger", "", "5") // no Line: skipped
                + String.format(train, "Glenmont", "<Line>RD</Line>", "3")
                + String.format(train, "Franconia-Springfield", "<Line>BL</Line>", "4") // other line
                + String.format(train, "Shady Grove", "<Line>RD</Line>", "BRD")
                + String.format(train, "Glenmont", "<Line>RD</Line>", "9") // destination listed already
                + "</Trains></AIMPredictionResp>");
        MainScreen main = new Host().startMap(4, 403);

        pickFromStationMenu(main, 4030102L, R.string.next_train); // Metro Center, Red
        // Only RD trains that have a Line count, and each destination appears once, from its first
        // train in feed order: Glenmont at 3 wins over the later 9. A Min of "BRD" is shown
        // without "Min".
        assertEquals("NEXT TRAIN\nTo Glenmont: 3 Min\nTo Shady Grove: BRD", toast(R.id.info_toast_text));
        // No train in the feed is located at Farragut West (4030201), so it gets the no-schedules
        // error toast instead.
        pickFromStationMenu(main, 4030201L, R.string.next_train); // Farragut West: no prediction
        assertEquals(main.getString(R.string.no_schedules), toast(R.id.err_toast_text));
    }
}
