/*
 * Answers yes/no questions about the city map loaded in an App, mostly by comparing the city's
 * numeric id with an exact value or with its group, the id integer-divided by 100. These checks
 * are then combined into feature flags: units, map language, map size, line service statuses,
 * parser choice and whether to use an external maps app. A few checks read stored preferences
 * through Prefs and do not look at the city at all. London station and line ids are sorted by
 * numeric range with no App needed, and filterPoi swaps some point-of-interest names for fixed
 * text in two cities.
 */
package com.blogspot.dordenix.underground.compatability;

import com.blogspot.dordenix.underground.App;
import com.blogspot.dordenix.underground.commons.Prefs;
import com.blogspot.dordenix.underground.enums.AppPreference;

/**
 * Locale specific compatibility class
 */
public final class LocaleCpb {

    /**
     * Holds only static checks, so it is never instantiated. Each city id is a country
     * group times 100 plus a city index, with the sign telling two sets of groups apart.
     */
    private LocaleCpb() {
    }

    public static boolean isChina(App app) {
        // Java integer division truncates toward zero, so Beijing's -802 / 100 gives -8 and
        // matches, while 801 / 100 gives 8 and falls to isFrance instead.
        return (app.getCity().getId().getId() / 100) == -8;
    }

    public static boolean isItaly(App app) {
        return (app.getCity().getId().getId() / 100) == -9;
    }

    public static boolean isBeijing(App app) {
        // Unlike the group checks, this is an exact id match, so only one city passes.
        return app.getCity().getId().getId() == -802;
    }

    public static boolean isRome(App app) {
        return app.getCity().getId().getId() == -901;
    }

    public static boolean isMilan(App app) {
        return app.getCity().getId().getId() == -902;
    }

    public static boolean isShanghai(App app) {
        return app.getCity().getId().getId() == -803;
    }

    public static boolean isGuangzhou(App app) {
        return app.getCity().getId().getId() == -804;
    }

    public static boolean isRussia(App app) {
        return (app.getCity().getId().getId() / 100) == 1;
    }

    public static boolean isAthens(App app) {
        // This is a group check, so any id from -799 to -700 counts, not just a single city;
        // isSeoul and isPrague work the same way.
        return (app.getCity().getId().getId() / 100) == -7;
    }

    public static boolean isSeville(App app) {
        return app.getCity().getId().getId() == 604;
    }

    public static boolean isSeoul(App app) {
        return (app.getCity().getId().getId() / 100) == -6;
    }

    public static boolean isBelorussia(App app) {
        return (app.getCity().getId().getId() / 100) == 3;
    }

    public static boolean isUkraine(App app) {
        return (app.getCity().getId().getId() / 100) == 2;
    }

    public static boolean isJapan(App app) {
        return (app.getCity().getId().getId() / 100) == -5;
    }

    public static boolean isPrague(App app) {
        return (app.getCity().getId().getId() / 100) == -4;
    }

    public static boolean isBrazil(App app) {
        return (app.getCity().getId().getId() / 100) == -3;
    }

    public static boolean isMexico(App app) {
        return (app.getCity().getId().getId() / 100) == -2;
    }

    public static boolean isGermany(App app) {
        return (app.getCity().getId().getId() / 100) == -1;
    }

    public static boolean isFrance(App app) {
        return (app.getCity().getId().getId() / 100) == 8;
    }

    public static boolean isUsa(App app) {
        return (app.getCity().getId().getId() / 100) == 4;
    }

    public static boolean isUk(App app) {
        return (app.getCity().getId().getId() / 100) == 5;
    }

    public static boolean isSpain(App app) {
        return (app.getCity().getId().getId() / 100) == 6;
    }

    public static boolean isSingapore(App app) {
        return (app.getCity().getId().getId() / 100) == 9;
    }

    public static boolean isMilesInsteadMetres(App app) {
        // Depends only on the stored preference value and ignores the current city.
        return Prefs.readBoolean("set_english_units", app.getApplicationContext());
    }

    public static boolean isLondon(App app) {
        // Both ids 501 and 502 count as London, but only 502 also passes isLondonNRMap.
        return app.getCity().getId().getId() == 501|| app.getCity().getId().getId() == 502;
    }

    public static boolean isLondonNRMap(App app) {
        return app.getCity().getId().getId() == 502;
    }

    public static boolean isHongKong(App app) {
        return app.getCity().getId().getId() == -801;
    }

    public static boolean isMoscow(App app) {
        return app.getCity().getId().getId() == 101;
    }

    public static boolean isTokyo(App app) {
        return app.getCity().getId().getId() == -501;
    }

    public static boolean isOsaka(App app) {
        return app.getCity().getId().getId() == -502;
    }

    public static boolean isParis(App app) {
        return app.getCity().getId().getId() == 801;
    }

    public static boolean isMapOfMoscow(App app) {
        // True for exactly the ids 101, 110 and 111.
        return isMoscow(app) || isMskLebedev(app) || isMskPartizan(app);
    }

    public static boolean isValencia(App app) {
        return app.getCity().getId().getId() == 603;
    }

    public static boolean isNewYork(App app) {
        return app.getCity().getId().getId() == 402;
    }

    public static boolean isWashington(App app) {
        return app.getCity().getId().getId() == 403;
    }

    public static boolean isLosAngeles(App app) {
        return app.getCity().getId().getId() == 401;
    }

    public static boolean isMskLebedev(App app) {
        return app.getCity().getId().getId() == 110;
    }

    public static boolean isMskPartizan(App app) {
        return app.getCity().getId().getId() == 111;
    }

    public static boolean isBerlin(App app) {
        return app.getCity().getId().getId() == -101;
    }

    public static boolean isMunich(App app) {
        return app.getCity().getId().getId() == -102;
    }

    public static boolean isNuremberg(App app) {
        return app.getCity().getId().getId() == -103;
    }

    public static boolean isEnglishSpeakingMap(App app) {
        // true on most English speaking map
        return isUsa(app) || isUk(app) || isCanada(app) || isSingapore(app) || isBrazil(app) || isPrague(app) || isTokyo(app) || isAthens(app) || isSeoul(app) || isOsaka(app)
                || isChina(app) || isItaly(app);
    }

    public static boolean isCanada(App app) {
        // Canada is Toronto's exact id 701 only, not a group.
        return isToronto(app);
    }

    public static boolean isSpanishSpeakingMap(App app) {
        // true on most Spanish speaking map
        return isSpain(app) || isMexico(app);
    }

    public static boolean isFranceSpeakingMap(App app) {
        return isFrance(app);
    }

    public static boolean isGermanySpeakingMap(App app) {
        return isGermany(app);
    }

    public static boolean isBigMap(App app) {
        return isLondon(app) || isNewYork(app) || isParis(app) || isBerlin(app) || isMunich(app) || isTokyo(app) || isSeoul(app) || isShanghai(app);
    }

    public static boolean isLondonNRStationId(long stationId) {
        // The comparison is strict, so 5021500 gives false and 5021501 gives true.
        return stationId > 5021500;
    }

    public static boolean isLondonTubeOnlyStationId(long stationId) {
        // Both bounds are exclusive; each range equals 501 or 502 times 10000 plus 100 to 1400.
        // For example, 5010500 is tube-only, while 5010100 and 5011400 are not.
        return ((stationId < 5011400) && (stationId > 5010100)) ||
                ((stationId < 5021400) && (stationId > 5020100));
    }

    public static boolean isLondonTubeOnlyLine(long lineId) {
        // Same scheme at line scale, 501 or 502 times 100 plus 0 to 14, bounds exclusive: 50105 is
        // true, while 50100 and 50114 are false.
        return ((lineId < 50114) && (lineId > 50100)) ||
                ((lineId < 50214) && (lineId > 50200));
    }

    public static boolean hasLinesServiceStatuses(App app) {
        return isLondon(app) || isNewYork(app) || isWashington(app);
    }

    public static boolean hasStationsBadInfo(App app) {
        return isLondon(app) || isWashington(app);
    }

    public static boolean isStationConstructedMap(App app) {
        // Always false, whatever the app.
        return false;
    }

    public static boolean isMadrid(App app) {
        return app.getCity().getId().getId()== 601;
	}

    public static boolean isToronto(App app) {
        return app.getCity().getId().getId()== 701;
    }

    public static boolean isEkb(App app) {
        return app.getCity().getId().getId()== 103;
    }

    public static boolean isKazan(App app) {
        return app.getCity().getId().getId()== 104;
    }

    public static boolean isNNov(App app) {
        return app.getCity().getId().getId()== 105;
    }

    public static boolean isNovosib(App app) {
        return app.getCity().getId().getId()== 106;
    }

    public static boolean isSamara(App app) {
        return app.getCity().getId().getId()== 107;
    }

    public static boolean isDnepropetrovsk(App app) {
        return app.getCity().getId().getId() == 202;
    }

    public static boolean isKharkov(App app) {
        return app.getCity().getId().getId() == 203;
    }

    public static boolean isMinsk(App app) {
        return app.getCity().getId().getId() == 301;
    }

    public static boolean isKiev(App app) {
        return app.getCity().getId().getId() == 201;
    }

    public static boolean isPiter(App app) {
        return app.getCity().getId().getId() == 102;
    }

    //collisions in POI for MapOfMoscow parser :(
    public static String filterPoi(String poi, App app) {
        // A null name returns before the city is looked up, so app is not read in that case.
        if (poi == null) {
            return null;
        }

        if (LocaleCpb.isMapOfMoscow(app)) {
            // The two arrays are parallel: a match at position i returns replacedTo[i], so they
            // must stay the same length and in the same order.
            String[] poiToReplace = {"европейский", "мавзолей", "колокол", "пушка", "покровский", "лужники", "киноцентр на красной пресне"};
            String[] replacedTo = {"Метро Киевская", "Метро Охотный Ряд", "Метро Александровский Сад",
                    "Метро Александровский Сад", "Метро Охотный Ряд", "Метро Спортивная", "Метро Краснопресненская"};

            int i = 0;
            for (String poiRep : poiToReplace) {
                // The input is lowercased and searched as a substring, so patterns must be written
                // in lowercase. The first pattern in array order wins when a name contains
                // several.
                if (poi.toLowerCase().contains(poiRep)) {
                    return replacedTo[i];
                }
                // Keeps i aligned with the position of poiRep so the right replacement is picked.
                i++;
            }
        }
        else if (LocaleCpb.isPiter(app)) {
            // Same parallel-array substring scheme, applied when isPiter is true.
            String[] poiToReplace = {"аврора"};
            String[] replacedTo = {"Петроградская набережная, д.2"};

            int i = 0;
            for (String poiRep : poiToReplace) {
                if (poi.toLowerCase().contains(poiRep)) {
                    return replacedTo[i];
                }
                i++;
            }
        }

        // With no match, or a city outside both branches, the name comes back unchanged with its
        // original casing.
        return poi;
    }

    public static boolean isNewParser(long cityId) {
        // Takes a raw id rather than an App: every negative id is true, and so are 402 and 604.
        // For example, -101 gives true and 401 gives false.
        return (cityId == 402 || cityId == 604 || cityId < 0);
    }

    public static boolean hasWiFiNav(App app) {
        // True for every city except the three ids covered by isMapOfMoscow.
        return !LocaleCpb.isMapOfMoscow(app);
    }

    public static boolean isLongTimeMap(App app) {
        // maps with long time build flow
        return isLosAngeles(app) || isBrazil(app) || isSeoul(app);
    }

    public static boolean isTimeSelect(App app) {
        // Negated, so time selection is on unless the disabling preference is stored as true.
        return !Prefs.readBoolean(AppPreference.DISABLE_ROUTE_TIME_SELECTION, app.getApplicationContext());
    }

    public static boolean isGoodMatchedStations(App app) {
        // True unless the city matches one of the listed checks. China excludes the whole -8xx
        // group but only Rome's -901 is excluded, so Milan at -902 still gives true.
        return (!LocaleCpb.isNewYork(app) && !LocaleCpb.isParis(app) && !LocaleCpb.isSingapore(app) && !LocaleCpb.isTokyo(app)  && !LocaleCpb.isAthens(app)  && !LocaleCpb.isSeoul(app) && !LocaleCpb.isOsaka(app) && !LocaleCpb.isChina(app) && !LocaleCpb.isRome(app) );
    }

    public static boolean isYandexMapsInsteadGoogle(App app) {
        // All three conditions must hold: the package is installed, the city id group is 1, 2 or
        // 3, and the preference is enabled.
        boolean yandexMapsInstalled = App.isPackageInstalled("ru.yandex.yandexmaps", app);
        boolean cityIsCoveredByYandexMaps = isRussia(app) || isUkraine(app) || isBelorussia(app);
        boolean ymEnabled =  Prefs.readBoolean(AppPreference.SET_YANDEX_MAPS, app.getApplicationContext());
        return (yandexMapsInstalled && cityIsCoveredByYandexMaps && ymEnabled);
    }


}
