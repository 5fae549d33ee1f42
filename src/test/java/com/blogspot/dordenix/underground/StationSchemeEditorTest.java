/*
 * Checks the station scheme screen, which lays out a train's five cars as labels and shows the
 * neighbouring stations on rails to its left and right. cars() turns the car labels into a single
 * string so that a whole layout is compared in one assertion, and rail() reads the rail view's
 * private text field by reflection. The scheme is opened either from a station's menu on the map,
 * with SET_DEV_TOOLS set to true, or directly by intent after the clicked station is set on App.
 * Custom exits are written to the app's database before the map starts.
 */
package com.blogspot.dordenix.underground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.blogspot.dordenix.underground.enums.AppPreference;
import com.blogspot.dordenix.underground.view.VerticalLabelView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StationSchemeEditorTest {
    /**
     * Car label ids in top-to-bottom order. cars() builds its string in this order.
     */
    private static final int[] CARS = {R.id.top_1_vagon, R.id.top_2_vagon, R.id.top_3_vagon,
            R.id.top_4_vagon, R.id.top_5_vagon};

    /** The five car labels, top to bottom; a hidden label reads as "-". */
    private static String cars(Activity scheme) {
        // Each label adds its text, or "-", followed by '/'. Five visible labels A to E would give
        // "A/B/C/D/E/", trailing slash included.
        StringBuilder sb = new StringBuilder();
        for (int id : CARS) {
            TextView car = (TextView) scheme.findViewById(id);
            // Both INVISIBLE and GONE read as "-". Only a VISIBLE label shows its text.
            sb.append(car.getVisibility() == View.VISIBLE ? car.getText() : "-").append('/');
        }
        return sb.toString();
    }

    private static String rail(Activity scheme, int id) throws Exception {
        // If VerticalLabelView has no field named text, getDeclaredField throws
        // NoSuchFieldException and the test errors.
        Field text = VerticalLabelView.class.getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(scheme.findViewById(id));
    }

    /**
     * Sets App's clicked station from the index of the given station id, then starts the editor
     * directly with an explicit intent.
     */
    private static Activity openScheme(Host host, MainScreen main, long stationId) throws Exception {
        ((App) main.getApplication()).setClickedStation(((App) main.getApplication()).getIdxStationById(stationId));
        return host.start(new Intent(main, StationSchemeEditor.class));
    }

    @Test
    public void stationMenuOpensTheSchemeWithExitsAndTransferOnTheirCars() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the value is stored before the map screen is started.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(AppPreference.SET_DEV_TOOLS.getValue(), true).commit();
        Host host = new Host();
        MainScreen main = host.startMap(7, 701);
        MapScreenTest.stationMenu(main, 7010103L, R.string.station_scheme); // Central Square
        Activity scheme = host.followNext(5000);
        assertTrue(scheme instanceof StationSchemeEditor);
        // exit position="1|3", transit position="5" toLine="70102"; the left neighbour (Museum)
        // has the lower id, so the positions are drawn as they are
        assertEquals("Exit/-/Exit/-/Change to Blue Line/", cars(scheme));
        // The left rail names the lower-id neighbour with arrows pointing left. The right rail
        // names the other neighbour with arrows pointing right.
        assertEquals("<<===     Museum", rail(scheme, R.id.left_rails));
        assertEquals("River Bank     ===>>", rail(scheme, R.id.right_rails));
    }

    @Test
    public void carsMirrorByDirectionCustomExitsReplaceTheDataAndNoStationGoesBack() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        app.getS24Database().putCustomStationExit(7010103L, "2", 0L);
        app.getS24Database().putCustomStationExit(7010103L, "4", 70102L);
        Host host = new Host();
        MainScreen main = host.startMap(7, 701);

        // North Gate: one link, to Museum with the higher id, so exit 1 is drawn as car 6 - 1
        Activity scheme = openScheme(host, main, 7010101L);
        assertEquals("-/-/-/-/Exit/", cars(scheme));
        // With no neighbour on that side, the right rail reads End of line.
        assertEquals("End of line     ===>>", rail(scheme, R.id.right_rails));
        // Each scheme is finished and removed from the host before the next station's scheme is
        // started.
        scheme.finish();
        host.removeFinished();

        // Central Square: the stored exit and transfer take the place of the city data's own
        scheme = openScheme(host, main, 7010103L);
        assertEquals("-/Exit/-/Change to Blue Line/-/", cars(scheme));
        scheme.finish();
        host.removeFinished();

        // With no clicked station, the editor must finish at once, show the error toast and lead
        // back to the map.
        app.setClickedStation(null);
        scheme = host.start(new Intent(main, StationSchemeEditor.class));
        assertTrue(scheme.isFinishing());
        // The text is read from the toast's custom view, through its err_toast_text label.
        assertEquals(app.getString(R.string.local_trains_critical_module_error), ((TextView) ShadowToast
                .getLatestToast().getView().findViewById(R.id.err_toast_text)).getText().toString());
        assertTrue(host.followNext(3000) instanceof MainScreen);
    }
}
