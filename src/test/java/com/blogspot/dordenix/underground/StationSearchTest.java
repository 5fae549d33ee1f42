/*
 * Exercises the map's ways of finding a station: by name through the filtered list, as a route in
 * two steps, from the favourites tab, through geocoded text or an address, and by voice. Every
 * test starts the map of city 701 in country 7 and then checks what App reports as the found
 * station or selected route, and for single stations where the map puts its search marker.
 * Geocoding is answered by a proxy that replaces the platform's location binder service, and every
 * other call passes through to the real service. restorePlatformLocation puts the real binder back
 * after each test. JUnit creates a new instance for each test, so app, host and the saved service
 * are fresh every time.
 */
package com.blogspot.dordenix.underground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.ILocationManager;
import android.location.provider.ForwardGeocodeRequest;
import android.location.provider.IGeocodeCallback;
import android.os.ServiceManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.blogspot.dordenix.underground.custom.ctxmenu.IconContextMenuItem;
import com.blogspot.dordenix.underground.jaxb.StationType;
import com.blogspot.dordenix.underground.jaxb.Way;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StationSearchTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final ILocationManager platformLocation =
            ILocationManager.Stub.asInterface(ServiceManager.getService("location"));

    /**
     * The platform's geocoding service knows one place: a name starting with the given one lies at
     * the given point; other names find nothing.
     */
    private void geocoderKnows(final String place, final double lat, final double lon) {
        // Registers a dynamic proxy under the name location. Binder lookups made after this point
        // get the proxy instead of the platform service.
        ShadowServiceManager.addBinderService("location", ILocationManager.class, (ILocationManager) Proxy
                .newProxyInstance(ILocationManager.class.getClassLoader(), new Class<?>[] {ILocationManager.class},
                        (proxy, method, args) -> {
                            // Any method other than forwardGeocode goes to the saved platform
                            // service with the same arguments.
                            if (!method.getName().equals("forwardGeocode")) {
                                return method.invoke(platformLocation, args);
                            }
                            ForwardGeocodeRequest request = (ForwardGeocodeRequest) args[0];
                            List<Address> found = new ArrayList<Address>();
                            // Matching is by prefix and is case-sensitive: "Opera House, Main St"
                            // finds the place, while "opera house" finds nothing.
                            if (request.getLocationName().startsWith(place)) {
                                Address address = new Address(request.getLocale());
                                address.setLatitude(lat);
                                address.setLongitude(lon);
                                found.add(address);
                            }
                            ((IGeocodeCallback) args[1]).onResults(found);
                            // Results reach the caller only through the callback, as an empty list
                            // when nothing matched. The proxy itself returns null, as for a void
                            // call.
                            return null;
                        }));
    }

    @After
    public void restorePlatformLocation() {
        ShadowServiceManager.addBinderService("location", ILocationManager.class, platformLocation);
    }

    /**
     * Joins the names of the adapter's items, each followed by ';', so two rows give "Market;South
     * Park;". Every item must be a StationType, or the cast throws.
     */
    private static String rows(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(((StationType) list.getAdapter().getItem(i)).getName().getName()).append(';');
        }
        return names.toString();
    }

    /** Types into the station list's filter, which leaves the one station named, and picks it. */
    private static void pick(Activity search, String typed, String name) {
        ListView list = (ListView) search.findViewById(R.id.id_search_station_list);
        list.setFilterText(typed);
        // The idle lets the filter run before the rows are read. The assertion then requires
        // exactly one remaining row, and position 0 is clicked.
        Host.idle(300);
        assertEquals(name + ";", rows(list));
        shadowOf(list).performItemClick(0);
    }

    /** Leaves the search screen with its search/next/finish button; Android focuses the map again. */
    private Activity leave(Activity search) throws Exception {
        // The same button serves for search, next and finish. Which screen it leads to depends on
        // the step this search screen is on.
        search.findViewById(R.id.id_search_station_btn).performClick();
        Activity next = host.followNext(5000);
        if (next instanceof MainScreen) {
            // The map is told it has focus again, as Android does when an activity above it
            // closes. The idle lets the map's move to the station finish before the marker is
            // checked.
            next.onWindowFocusChanged(true);
            Host.idle(1500);
        }
        return next;
    }

    private static List<TextView> popupItems() {
        // Reads the latest popup window shown in the app and collects the title label of each
        // child of its tracks group, in order.
        ViewGroup tracks = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.tracks);
        List<TextView> items = new ArrayList<TextView>();
        for (int i = 0; i < tracks.getChildCount(); i++) {
            items.add((TextView) tracks.getChildAt(i).findViewById(R.id.tv_title));
        }
        return items;
    }

    /** The map has moved the station to the middle of the screen (to within one step of its pan). */
    private static void assertMarkerAtCentre(MainScreen main) {
        View marker = main.findViewById(R.id.map_obj_search_animation);
        assertEquals(View.VISIBLE, marker.getVisibility());
        ViewGroup.MarginLayoutParams at = (ViewGroup.MarginLayoutParams) marker.getLayoutParams();
        // The marker's centre is its left margin plus half its width. With a map 800 wide and a
        // marker 50 wide, the left margin must lie between 350 and 400.
        assertEquals(main.view.getWidth() / 2, at.leftMargin + at.width / 2, 25);
        assertEquals(main.view.getHeight() / 2, at.topMargin + at.height / 2, 25);
    }

    @Test
    public void nameSearchFiltersTheListAndTheMapMovesToTheChosenStationWithItsMenu() throws Exception {
        MainScreen main = host.startMap(7, 701);
        main.findViewById(R.id.id_city_name).performClick();
        Activity search = host.followNext(5000);
        ListView list = (ListView) search.findViewById(R.id.id_search_station_list);
        // Before filtering, the list holds the city's nine stations.
        assertEquals(9, list.getAdapter().getCount());
        // the filter ignores case and accents and matches anywhere in the name
        list.setFilterText("ÁRK");
        Host.idle(300);
        assertEquals("Market;South Park;", rows(list));
        // The leave button stays invisible until a row is picked.
        assertEquals(View.INVISIBLE, search.findViewById(R.id.id_search_station_btn).getVisibility());
        shadowOf(list).performItemClick(0);
        assertEquals(View.VISIBLE, search.findViewById(R.id.id_search_station_btn).getVisibility());

        // Identity check: leaving returns to the same map instance, not a new one.
        assertTrue(leave(search) == main);
        assertEquals("Market", app.getSearchStation().getName().getName());
        assertMarkerAtCentre(main);
        main.findViewById(R.id.map_obj_search_animation).performClick();
        // Clicking the marker opens a popup whose first item names the found station.
        assertEquals("Found: Market", popupItems().get(0).getText().toString());
    }

    @Test
    public void routeSearchAsksForTheStartThenTheEndAndTheMapBuildsThatRoute() throws Exception {
        MainScreen main = host.startMap(7, 701);
        main.findViewById(R.id.id_btn_get_route).performClick();
        Activity stepA = host.followNext(5000);
        // The first step is recognised by its window title.
        assertEquals(app.getString(R.string.route_a_station_wnd_titile), stepA.getTitle().toString());
        pick(stepA, "north", "North Gate");
        // Leaving step A starts step B rather than returning to the map.
        Activity stepB = leave(stepA);
        assertEquals(app.getString(R.string.route_b_station_wnd_titile), stepB.getTitle().toString());
        pick(stepB, "harb", "East Harbour");
        assertTrue(leave(stepB) == main);

        // the map asks for the trip time; "now" builds the route
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.selTimeBtnCurTime).performClick();
        // Clicking the current-time button in the latest popup starts building the route. The idle
        // lets it finish before the route is read.
        Host.idle(2000);
        Way route = app.getSelectedRoute();
        assertEquals("North Gate", route.getFirst().getStation().getName().getName());
        assertEquals("East Harbour", route.getLast().getStation().getName().getName());
    }

    @Test
    public void favouritesTabListsFavouriteStationsToPick() throws Exception {
        MainScreen main = host.startMap(7, 701);
        // Stored after the map starts but before the search screen opens. The stored label Campus
        // differs from the station's name, which is read back below as University.
        app.getS24Database().putFavStation(7010203L, "Campus");
        main.findViewById(R.id.id_city_name).performClick();
        Activity search = host.followNext(5000);
        ((TabActivity) search).getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
        // Child 1 of the tab widget is the favourites tab. Its list is checked as visible after
        // that tab is clicked.
        ListView favs = (ListView) search.findViewById(R.id.id_search_station_list_fav);
        assertEquals(View.VISIBLE, favs.getVisibility());
        assertEquals(1, favs.getAdapter().getCount());
        shadowOf(favs).performItemClick(0);
        leave(search);
        assertEquals("University", app.getSearchStation().getName().getName());
        assertMarkerAtCentre(main);
    }

    @Test
    public void textNamingNoStationIsGeocodedAndTheFiveNearestStationsAreOffered() throws Exception {
        // The place Opera House is given this latitude and longitude, and the nearest stations are
        // measured from that point.
        geocoderKnows("Opera House", 50.0168, 10.0180);
        MainScreen main = host.startMap(7, 701);
        main.findViewById(R.id.id_city_name).performClick();
        Activity search = host.followNext(5000);
        ListView list = (ListView) search.findViewById(R.id.id_search_station_list);
        // No station's name contains this text, so the list is filled from the geocoder's answer
        // instead of by name.
        list.setFilterText("Opera House");
        Host.idle(1000);
        // nearest first; the other four stations of the city are farther away
        assertEquals("Market;Central Square;River Bank;Museum;University;", rows(list));
    }

    @Test
    public void metroNearAnAddressOffersTheNearestStationsInAMenu() throws Exception {
        geocoderKnows("Opera House", 50.0168, 10.0180);
        MainScreen main = host.startMap(7, 701);
        shadowOf(main).clickMenuItem(R.id.main_menu_find_metro_by_address);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        // The address field is the first child of the first child of the dialog's custom panel.
        ViewGroup editor = (ViewGroup) ((ViewGroup) edit.findViewById(android.R.id.custom)).getChildAt(0);
        ((EditText) editor.getChildAt(0)).setText("Opera House");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(1000);

        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Five nearest stations, as in the filter fallback. Each item's text puts the rounded
        // distance on a second line.
        assertEquals(5, menu.getListView().getAdapter().getCount());
        IconContextMenuItem second = (IconContextMenuItem) menu.getListView().getAdapter().getItem(1);
        assertEquals("Central Square\n(~74 m)", second.text.toString());
        shadowOf(menu.getListView()).performItemClick(1);
        // Picking from the menu returns focus to the map, as Android would once the dialog closes.
        main.onWindowFocusChanged(true);
        Host.idle(1500);
        assertEquals("Central Square", app.getSearchStation().getName().getName());
        assertMarkerAtCentre(main);
    }

    @Test
    public void voiceSearchPicksAStationOrARouteFromTheRecognisedPhrases() throws Exception {
        MainScreen main = host.startMap(7, 701);
        // A ResolveInfo for the recognizer intent makes the package manager report a speech
        // recognizer, so the voice button starts one for a result.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), new ResolveInfo());
        main.findViewById(R.id.id_btn_voice_search).performClick();
        Intent recognizer = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());

        // Neither phrase is exactly a station's name, yet Museum is picked from them.
        shadowOf(main).receiveResult(recognizer, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("Newseum", "Museam"))));
        main.onWindowFocusChanged(true);
        Host.idle(1500);
        assertEquals("Museum", app.getSearchStation().getName().getName());
        assertMarkerAtCentre(main);

        // A phrase naming two stations joined by "to" builds a route instead of searching for one
        // station.
        shadowOf(main).receiveResult(recognizer, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("North Gate to East Harbour"))));
        // No focus change is sent here, and the idle alone lets the route be built.
        Host.idle(2000);
        assertEquals("North Gate", app.getSelectedRoute().getFirst().getStation().getName().getName());
        assertEquals("East Harbour", app.getSelectedRoute().getLast().getStation().getName().getName());

        // a recognizer that gives no phrase list: nothing was found
        shadowOf(main).receiveResult(recognizer, Activity.RESULT_OK, new Intent());
        assertEquals(app.getString(R.string.voice_search_not_matches), ((TextView) ShadowToast.getLatestToast()
                .getView().findViewById(R.id.err_toast_text)).getText().toString());
    }
}
