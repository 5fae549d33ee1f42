/*
 * Tests the fuzzy text matching in Strings on three stations built by station(). It covers
 * letter-by-letter scores over whole texts and over their starts and ends, best-station lookup
 * from a typed name, and voice search. Voice search picks one station, or a start and end pair,
 * from recognised phrases, where favourite names and saved routes can also match. route() gives
 * getBestVoiceRouteStations two empty StationType objects, which it fills in place; route() then
 * reads their ids, or null where no id was set.
 */
package com.blogspot.dordenix.underground.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.blogspot.dordenix.underground.jaxb.FavRoute;
import com.blogspot.dordenix.underground.jaxb.IdType;
import com.blogspot.dordenix.underground.jaxb.NameType;
import com.blogspot.dordenix.underground.jaxb.StationType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class StringsTest {

    /**
     * Sets only id and name, each wrapped in IdType and NameType, as read back through
     * getId().getId() and getName().getName().
     */
    static StationType station(long id, String name) {
        StationType st = new StationType();
        IdType idType = new IdType();
        idType.setId(id);
        st.setId(idType);
        NameType nameType = new NameType();
        nameType.setName(name);
        st.setName(nameType);
        return st;
    }

    private final List<StationType> stations = Arrays.asList(
            station(1L, "Park Avenue"), station(2L, "Central Square"), station(3L, "River Bank"));

    @Test
    public void voiceSearchPicksTheStationAPhraseNamesAndNoneForAnUnknownPhrase() {
        // "zentral square" differs from "Central Square" in one letter, so station 2 wins.
        // "harbour" scores too low against all three names, and the result is null.
        assertEquals(Long.valueOf(2L), Strings.getBestVoiceStation(
                Arrays.asList("zentral square"), stations, new ArrayList<StationType>()).getId().getId());
        assertNull(Strings.getBestVoiceStation(
                Arrays.asList("harbour"), stations, new ArrayList<StationType>()));
    }

    @Test
    public void fuzzyScoresIgnoreCaseSpacesAndPunctuationAndCountLettersInPlace() {
        assertEquals(100, Strings.dirtyEqualsPercents("Park-Avenue.", "park avenue"), 0.01);
        // Three of four letters match in place: 3 / 4 = 75%.
        assertEquals(75, Strings.dirtyEqualsPercents("abcd", "abce"), 0.01);
        // each extra letter of the longer text costs one matched letter
        assertEquals(100d / 3, Strings.dirtyEqualsPercents("abc", "abcde"), 0.01);
        assertEquals(100, Strings.dirtyEqualsAtStartPercents("Park", "park avenue to river bank"), 0.01);
        assertEquals(100, Strings.dirtyEqualsAtEndPercents("River Bank", "park avenue to river bank"), 0.01);
        // Both texts end in "bank", but the first is the longer one here, and the end score is 0.
        assertEquals(0, Strings.dirtyEqualsAtEndPercents("West River Bank", "bank"), 0.01);
        assertEquals("Central Square", Strings.getBestMatchedStations("Sentral Square", stations).get(0).getName().getName());
        // When no station scores well enough, the result is null rather than an empty list.
        assertNull(Strings.getBestMatchedStations("Zoo", stations));
    }

    @Test
    public void voiceStationComesFromTheBestPhraseAndAFavouriteNameWinsOnlyWithAHigherScore() {
        // With several phrases, the best-scoring one decides: the exact "Park Avenue" beats the
        // misheard "parc avenoo".
        assertEquals(Long.valueOf(1L), Strings.getBestVoiceStation(Arrays.asList("parc avenoo", "Park Avenue"),
                stations, new ArrayList<StationType>()).getId().getId());
        StationType home = station(3L, "River Bank");
        home.setFavName("Home");
        assertEquals(Long.valueOf(3L), Strings.getBestVoiceStation(Arrays.asList("home"), stations,
                Arrays.asList(home)).getId().getId());
        StationType bank = station(1L, "Park Avenue");
        bank.setFavName("River Bank");
        // The favourite named "River Bank" ties with station 3's real name, and a tie does not let
        // a favourite win, so station 3 is picked, not station 1.
        assertEquals(Long.valueOf(3L), Strings.getBestVoiceStation(Arrays.asList("river bank"), stations,
                Arrays.asList(bank)).getId().getId());
    }

    private Long[] route(String phrase, List<StationType> favStations, List<FavRoute> favRoutes) {
        StationType from = new StationType();
        StationType to = new StationType();
        Strings.getBestVoiceRouteStations(from, to, Arrays.asList(phrase), stations, favStations, favRoutes);
        return new Long[] {from.getId() == null ? null : from.getId().getId(),
                to.getId() == null ? null : to.getId().getId()};
    }

    @Test
    public void routePhraseNamesTheStartThenTheEndAndNeedsTwoDifferentStations() {
        List<StationType> noFavs = Collections.emptyList();
        List<FavRoute> noRoutes = Collections.emptyList();
        assertEquals(Arrays.asList(1L, 3L), Arrays.asList(route("Park Avenue to River Bank", noFavs, noRoutes)));
        // The start and end are found without the word "to" too, and the typo "sguare" still
        // reaches Central Square.
        assertEquals(Arrays.asList(3L, 2L), Arrays.asList(route("river bank central sguare", noFavs, noRoutes)));
        // one end only, the same station twice, or no station at all: nothing is set
        for (String phrase : Arrays.asList("Park Avenue to the zoo", "Park Avenue Park Avenue", "the zoo")) {
            Long[] ends = route(phrase, noFavs, noRoutes);
            assertTrue(phrase, ends[0] == null && ends[1] == null);
        }
        // an end may be a favourite's name, and the whole phrase may name a saved route
        StationType home = station(2L, "Central Square");
        home.setFavName("Home");
        assertEquals(Arrays.asList(2L, 3L), Arrays.asList(route("Home to River Bank", Arrays.asList(home), noRoutes)));
        // A saved route with its name and the ids of its start (1) and end (3); the phrase matches
        // its name regardless of case.
        FavRoute work = new FavRoute("Way to work", 1L, 3L, 0, 0, 0, 0, 0);
        assertEquals(Arrays.asList(1L, 3L), Arrays.asList(route("way to work", noFavs, Arrays.asList(work))));
    }
}
