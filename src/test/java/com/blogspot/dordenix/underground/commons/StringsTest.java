package com.blogspot.dordenix.underground.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.blogspot.dordenix.underground.jaxb.IdType;
import com.blogspot.dordenix.underground.jaxb.NameType;
import com.blogspot.dordenix.underground.jaxb.StationType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StringsTest {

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
        assertEquals(Long.valueOf(2L), Strings.getBestVoiceStation(
                Arrays.asList("zentral square"), stations, new ArrayList<StationType>()).getId().getId());
        assertNull(Strings.getBestVoiceStation(
                Arrays.asList("harbour"), stations, new ArrayList<StationType>()));
    }
}
