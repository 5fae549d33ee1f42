/*
 * Robolectric tests that call SubwayDatabase's favourite-station and favourite-route methods
 * directly and read the results back through App's lists. Each test starts the Demo City map
 * first, so App has a current city to filter by.
 */
package com.blogspot.dordenix.underground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.blogspot.dordenix.underground.database.SubwayDatabase;
import com.blogspot.dordenix.underground.exception.NotUniqueException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the favourites tables on the program's SQLite database, as App lists them. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesDatabaseTest {
    /**
     * The first three ids are Demo City stations; NEW_YORK_STATION belongs to another city, so
     * favourites that name it stay out of Demo City's lists.
     */
    private static final long NORTH_GATE = 7010101L, MUSEUM = 7010102L, EAST_HARBOUR = 7010204L,
            NEW_YORK_STATION = 4020101L;

    @Test
    public void eachCityListsOnlyItsOwnFavouritesAndNamesAreUniqueWithinACity() throws Exception {
        App app = (App) new Host().startMap(7, 701).getApplication();
        SubwayDatabase db = app.getS24Database();
        // "Home" is saved in two cities without a clash, and a route ending in another city is
        // left out, so each list holds one entry.
        db.putFavStation(NEW_YORK_STATION, "Home");
        db.putFavStation(NORTH_GATE, "Home");
        db.putFavRoute(NORTH_GATE, NEW_YORK_STATION, "Far", 0, 0, 0, 0, 0);
        db.putFavRoute(NORTH_GATE, EAST_HARBOUR, "Work", 0, 0, 0, 0, 0);
        assertEquals(1, app.getFavStations().size());
        assertEquals("Home", app.getFavStations().get(0).getFavName());
        assertEquals(1, app.getFavRoutes().size());
        assertEquals("Work", app.getFavRoutes().get(0).getFavName());
        // A clashing name throws NotUniqueException and stores nothing for the new station; routes
        // follow the same rule below.
        try {
            db.putFavStation(MUSEUM, "Home");
            fail("a second station of the city named Home");
        } catch (NotUniqueException expected) {
            assertNull(db.getOneFavStation(MUSEUM));
        }
        try {
            db.putFavRoute(EAST_HARBOUR, NORTH_GATE, "Work", 0, 0, 0, 0, 0);
            fail("a second route of the city named Work");
        } catch (NotUniqueException expected) {
            assertNull(db.getOneFavRoute(EAST_HARBOUR, NORTH_GATE));
        }
    }

    @Test
    public void savingTheSameStationOrRouteReplacesItAndDeleteRemovesOnlyThatRow() throws Exception {
        App app = (App) new Host().startMap(7, 701).getApplication();
        SubwayDatabase db = app.getS24Database();
        // Saving the same station again replaces its row, so only the last name, Art, remains.
        db.putFavStation(MUSEUM, "Museum");
        db.putFavStation(MUSEUM, "Museum");
        db.putFavStation(MUSEUM, "Art");
        db.putFavRoute(NORTH_GATE, EAST_HARBOUR, "Work", 0, 0, 0, 0, 0);
        // Saving the same from-to pair replaces the route, name and numbers alike; the fourth
        // number after the name is what getAutoRouteWeekDays returns.
        db.putFavRoute(NORTH_GATE, EAST_HARBOUR, "Office", 1, 0, 0, 10, 0);
        db.putFavRoute(EAST_HARBOUR, NORTH_GATE, "Home", 0, 0, 0, 0, 0);
        assertEquals(1, app.getFavStations().size());
        assertEquals("Art", app.getFavStations().get(0).getFavName());
        assertEquals(2, app.getFavRoutes().size());
        assertEquals(10, db.getOneFavRoute(NORTH_GATE, EAST_HARBOUR).getAutoRouteWeekDays());

        // Deletion matches the direction: the reverse route Home stays.
        db.deleteFavRoute(NORTH_GATE, EAST_HARBOUR);
        db.deleteFavStation(MUSEUM);
        assertEquals(1, app.getFavRoutes().size());
        assertEquals("Home", app.getFavRoutes().get(0).getFavName());
        assertEquals(0, app.getFavStations().size());
    }
}
