/*
 * Fuzzy-matches recognized speech phrases against station, favourite and line names, and formats
 * times for display. Every matcher normalizes both strings with the same character-stripping
 * pattern, then scores them by comparing characters at equal positions, giving a percentage.
 * Station and route pickers keep the best score over all phrases and candidates, stop early once a
 * score passes 99, and accept a result only above 70 (65 for lines). The remaining helpers
 * interleave two strings and format clock or duration values.
 */
package com.blogspot.dordenix.underground.commons;

import android.text.TextUtils;

import com.blogspot.dordenix.underground.jaxb.FavRoute;
import com.blogspot.dordenix.underground.jaxb.LineType;
import com.blogspot.dordenix.underground.jaxb.StationType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class Strings {

    /**
     * Strips whitespace and the listed punctuation so that spacing, dashes, quotes and dots do not
     * affect a comparison.
     */
    private static final Pattern REMOVED_CHARS = Pattern.compile("[\\s\\n\\t~!\";:&\\*\\(\\)\\-_\\+',\\.\\?’`@#\\$%\\^]");

    /**
     * Private constructor blocks instantiation; the class holds only static helpers.
     */
    private Strings() {
    }

    /**
     * Splits each phrase into a departure part (station name matched at the phrase start) and an
     * arrival part (station name matched at the phrase end), and writes the pair into rvFrom and
     * rvTo only when both sides score above 70 and are different stations; otherwise both
     * arguments are left unchanged.
     */
    public static void getBestVoiceRouteStations(StationType rvFrom, StationType rvTo, List<String> vars, List<StationType> allStations, List<StationType> favStations, List<FavRoute> favRoutes) {
        if (vars == null || vars.isEmpty()) {
            return;
        }

        double bestMatchedAPercents = 0;
        StationType bestMatchesAStation = null;

        double bestMatchedBPercents = 0;
        StationType bestMatchesBStation = null;

        if (allStations != null) {
            StationType curStat;
            double curMatchedAPercents;
            double curMatchedBPercents;
            boolean enought = false;
            for (String routeStr : vars) {
                for (Iterator<StationType> stationIterator = allStations.iterator(); stationIterator.hasNext(); ) {
                    curStat = stationIterator.next();

                    // Once a side has passed 99 it scores 0 for later stations, so its best match
                    // cannot be replaced.
                    curMatchedAPercents = bestMatchedAPercents < 99 ? Strings.dirtyEqualsAtStartPercents(curStat.getName().getName(), routeStr) : 0;
                    // Example: station "Lubyanka" against phrase "Arbat to Lubyanka" compares the
                    // last eight cleaned characters, giving 100.
                    curMatchedBPercents = bestMatchedBPercents < 99 ? Strings.dirtyEqualsAtEndPercents(curStat.getName().getName(), routeStr) : 0;

                    if (curMatchedAPercents > bestMatchedAPercents) {
                        bestMatchesAStation = curStat;
                        bestMatchedAPercents = curMatchedAPercents;
                        if (bestMatchedAPercents > 99 && bestMatchedBPercents > 99) {
                            enought = true;
                            // Exits only the station loop; the flag below also ends the phrase
                            // loop.
                            break;
                        }
                    }

                    if (curMatchedBPercents > bestMatchedBPercents) {
                        bestMatchesBStation = curStat;
                        bestMatchedBPercents = curMatchedBPercents;
                        if (bestMatchedAPercents > 99 && bestMatchedBPercents > 99) {
                            enought = true;
                            break;
                        }
                    }
                }
                if (enought) {
                    break;
                }
            }
        }

        // Favourite names are searched only while at least one side is still below 99, and can
        // replace a weaker match from the full station list.
        if (favStations != null && !favStations.isEmpty() && (bestMatchedAPercents < 99 || bestMatchedBPercents < 99)) {
            double curMatchedAPercents;
            double curMatchedBPercents;
            StationType curStat;
            boolean enought = false;
            for (String routeStr : vars) {
                for (Iterator<StationType> stationIterator = favStations.iterator(); stationIterator.hasNext(); ) {
                    curStat = stationIterator.next();

                    curMatchedAPercents = bestMatchedAPercents < 99 ? Strings.dirtyEqualsAtStartPercents(curStat.getFavName(), routeStr) : 0;
                    curMatchedBPercents = bestMatchedBPercents < 99 ? Strings.dirtyEqualsAtEndPercents(curStat.getFavName(), routeStr) : 0;

                    if (curMatchedAPercents > bestMatchedAPercents) {
                        bestMatchesAStation = curStat;
                        bestMatchedAPercents = curMatchedAPercents;
                        if (bestMatchedAPercents > 99 && bestMatchedBPercents > 99) {
                            enought = true;
                            break;
                        }
                    }

                    if (curMatchedBPercents > bestMatchedBPercents) {
                        bestMatchesBStation = curStat;
                        bestMatchedBPercents = curMatchedBPercents;
                        if (bestMatchedAPercents > 99 && bestMatchedBPercents > 99) {
                            enought = true;
                            break;
                        }
                    }
                }
                if (enought) {
                    break;
                }
            }
        }

        // Saved routes are tried when either side is still 70 or less; all earlier station matches
        // are reset here, so if no route scores above 70 nothing is returned.
        if (favRoutes != null && !favRoutes.isEmpty() && allStations != null && (bestMatchedAPercents <= 70 || bestMatchedBPercents <= 70)) {
            double curMatchedPercents;
            bestMatchedAPercents = 0;
            bestMatchedBPercents = 0;
            bestMatchesAStation = null;
            bestMatchesBStation = null;
            Long bestMatchesAStationId = null;
            Long bestMatchesBStationId = null;
            boolean stopSearch = false;
            for (String routeStr : vars) {
                for (FavRoute fr : favRoutes) {
                    // A route is matched against the whole phrase, not its start or end, and
                    // supplies both station ids at once.
                    curMatchedPercents = Strings.dirtyEqualsPercents(fr.getFavName(), routeStr);
                    if (curMatchedPercents > bestMatchedAPercents) {
                        bestMatchedAPercents = curMatchedPercents;
                        bestMatchesAStationId = fr.getStationAId();
                        bestMatchesBStationId = fr.getStationBId();
                        if (bestMatchedAPercents > 99) {
                            stopSearch = true;
                            break;
                        }
                    }
                }
                if (stopSearch) {
                    break;
                }
            }
            if (bestMatchedAPercents > 70) {
                // Both stations are resolved by id from the full list, and the A score is copied
                // to B so the final both-sides check passes.
                bestMatchesAStation = SubwaySearch.findStationById(bestMatchesAStationId, allStations);
                bestMatchesBStation = SubwaySearch.findStationById(bestMatchesBStationId, allStations);
                bestMatchedBPercents = bestMatchedAPercents;
            }
        }

        if (bestMatchedAPercents > 70 && bestMatchedBPercents > 70) {
            // Same station at both ends is rejected, so a phrase naming one station never produces
            // a route.
            if (!bestMatchesAStation.getId().equals(bestMatchesBStation.getId())) {
                rvFrom.setFromOther(bestMatchesAStation);
                rvTo.setFromOther(bestMatchesBStation);
            }
        }
    }

    /**
     * Returns the single station or favourite whose name best matches any phrase, or null when the
     * best score is 70 or less.
     */
    public static StationType getBestVoiceStation(List<String> vars, List<StationType> allStations, List<StationType> favStations) {
        if (vars == null || vars.isEmpty()) {
            return null;
        }

        StationType rv = null;
        double bestMatchedPercents = 0;
        double curMatchedPercents;
        if (allStations != null) {
            boolean enought = false;
            for (String stName : vars) {
                for (StationType curStat : allStations) {
                    curMatchedPercents = Strings.dirtyEqualsPercents(stName, curStat.getName().getName());
                    if (curMatchedPercents > bestMatchedPercents) {
                        rv = curStat;
                        bestMatchedPercents = curMatchedPercents;
                        if (bestMatchedPercents > 99) {
                            enought = true;
                            break;
                        }
                    }
                }
                if (enought) {
                    break;
                }
            }
        }
        // Favourites are compared by their own names and win only with a strictly higher score
        // than the best regular station.
        if (favStations != null && !favStations.isEmpty() && bestMatchedPercents < 99) {
            boolean enought = false;
            for (String stName : vars) {
                for (StationType curStat : favStations) {
                    curMatchedPercents = Strings.dirtyEqualsPercents(stName, curStat.getFavName());
                    if (curMatchedPercents > bestMatchedPercents) {
                        rv = curStat;
                        bestMatchedPercents = curMatchedPercents;
                        if (bestMatchedPercents > 99) {
                            enought = true;
                            break;
                        }
                    }
                }
                if (enought) {
                    break;
                }
            }
        }
        if (bestMatchedPercents <= 70) {
            rv = null;
        }
        return rv;
    }

    /**
     * Explicit space removal comes first; the pattern then drops the remaining whitespace and
     * punctuation before lowercasing.
     */
    private static String removeAnyDotsSpacesAndLowerCase(String str) {
        String rv = str.replace(" ", "");
        return REMOVED_CHARS.matcher(rv).replaceAll("").toLowerCase().trim();
    }

    /**
     * Scores two strings by position-wise equal characters after cleaning, penalized by their
     * length difference and divided by the shorter length.
     */
    public static double dirtyEqualsPercents(String s1, String s2) {
        // Case-insensitive equality of the trimmed originals short-circuits to 100 before any
        // cleaning.
        if (s1.trim().equalsIgnoreCase(s2.trim())) {
            return 100.00;
        }

        String sr1 = Strings.removeAnyDotsSpacesAndLowerCase(s1);
        String sr2 = Strings.removeAnyDotsSpacesAndLowerCase(s2);

        int sr1Len = sr1.length();
        int sr2Len = sr2.length();
        int minLen = Math.min(sr1Len, sr2Len);
        int lenDiff = Math.max(sr1Len, sr2Len) - minLen;

        char c1, c2;
        int matchCount = 0;
        for (int i = 0; i < minLen; i++) {
            c1 = sr1.charAt(i);
            c2 = sr2.charAt(i);
            if (c1 == c2) {
                matchCount++;
            }
        }

        // Example: "Park" and "Parki" clean to "park" and "parki"; four matches minus a length
        // difference of one gives 3, and 3 / 4 yields 75.
        matchCount = matchCount - lenDiff;
        if (matchCount < 0) {
            matchCount = 0;
        }
        // If a string cleans to empty, this divides 0.0 by 0.0 and yields NaN, which fails every
        // greater-than threshold check.
        return ((double) matchCount / (double) minLen) * 100d;
    }

    /**
     * Measures how much of smallStr matches the beginning of bigStr, character by character from
     * index 0.
     */
    public static double dirtyEqualsAtStartPercents(String smallStr, String bigStr) {
        if (smallStr.trim().equalsIgnoreCase(bigStr.trim())) {
            return 100.00;
        }

        smallStr = Strings.removeAnyDotsSpacesAndLowerCase(smallStr);
        bigStr = Strings.removeAnyDotsSpacesAndLowerCase(bigStr);

        int smallLen = smallStr.length();
        int bigLen = bigStr.length();
        // A candidate longer than the phrase cannot be its prefix, so it scores 0.
        if (smallLen > bigLen) {
            return 0;
        }

        char c1, c2;
        int matchCount = 0;
        for (int i = 0; i < smallLen; i++) {
            c1 = smallStr.charAt(i);
            c2 = bigStr.charAt(i);
            if (c1 == c2) {
                matchCount++;
            }
        }

        // Example: "Arbat" against "Arbat to Lubyanka" cleans to "arbat" and "arbattolubyanka";
        // all five characters match, giving 100.
        return 100d * ((double) matchCount / (double) smallLen);
    }

    /**
     * Mirrors the start matcher but aligns smallStr with the end of bigStr.
     */
    public static double dirtyEqualsAtEndPercents(String smallStr, String bigStr) {
        if (smallStr.trim().equalsIgnoreCase(bigStr.trim())) {
            return 100.00;
        }

        smallStr = Strings.removeAnyDotsSpacesAndLowerCase(smallStr);
        bigStr = Strings.removeAnyDotsSpacesAndLowerCase(bigStr);

        int smallLen = smallStr.length();
        int bigLen = bigStr.length();
        if (smallLen > bigLen) {
            return 0;
        }

        char c1, c2;
        int matchCount = 0;
        for (int i = smallLen - 1; i >= 0; i--) {
            c1 = smallStr.charAt(i);
            // Offset bigLen - smallLen shifts the comparison so the last characters of both
            // strings line up.
            c2 = bigStr.charAt(bigLen + i - smallLen);
            if (c1 == c2) {
                matchCount++;
            }
        }

        return 100d * ((double) matchCount / (double) smallLen);
    }

    /**
     * Interleaves the two strings character by character and appends the rest of the longer one;
     * null or empty inputs count as empty.
     */
    public static String mergeByChars(String str1, String str2) {
        StringBuilder rv = new StringBuilder("");
        String s1, s2;

        if (TextUtils.isEmpty(str1) && TextUtils.isEmpty(str2)) {
            s1 = s2 = "";
        } else if (TextUtils.isEmpty(str1) && !TextUtils.isEmpty(str2)) {
            s1 = "";
            s2 = str2;
        } else if (!TextUtils.isEmpty(str1) && TextUtils.isEmpty(str2)) {
            s1 = str1;
            s2 = "";
        } else {
            s1 = str1;
            s2 = str2;
        }

        int s1Len = s1.length();
        int s2Len = s2.length();
        int maxLen = Math.max(s1Len, s2Len);
        for (int i = 0; i < maxLen; i++) {
            if (i < s1Len) {
                // Example: "abc" and "de" give a, d, b, e, then c, i.e. "adbec".
                rv.append(s1.substring(i, i + 1));
            }
            if (i < s2Len) {
                rv.append(s2.substring(i, i + 1));
            }
        }

        return rv.toString();
    }

    /**
     * Collects every station scoring above 70, not only the best one, and returns null instead of
     * an empty list.
     */
    public static List<StationType> getBestMatchedStations(String staName, List<StationType> allStations) {
        List<StationType> rv = new ArrayList<StationType>();
        if (allStations != null) {
            for (StationType curStat : allStations) {
                double curMatchedPercents = Strings.dirtyEqualsPercents(staName, curStat.getName().getName());
                if (curMatchedPercents > 70) {
                    rv.add(curStat);
                }
            }
        }
        if (rv.isEmpty()) {
            rv = null;
        }
        return rv;
    }

    /**
     * Picks the highest-scoring line above 65; on equal scores the earlier line in the list is
     * kept because the comparison is strict.
     */
    public static LineType getBestMatchedLine(String lineName, List<LineType> allLines) {
        LineType rv = null;
        if (allLines != null) {
            double bestMatchedPerc = 0;
            for (LineType curLine : allLines) {
                double curMatchedPercents = Strings.dirtyEqualsPercents(lineName, curLine.getName().getName());
                if (curMatchedPercents > bestMatchedPerc && curMatchedPercents > 65.00) {
                    rv = curLine;
                    bestMatchedPerc = curMatchedPercents;
                }
            }
        }
        return rv;
    }

    /**
     * Returns the first line whose name equals lineName ignoring case, with no fuzzy scoring.
     */
    public static LineType get100PMatchedLine(String lineName, List<LineType> allLines) {
        LineType rv = null;
        if (allLines != null) {
            for (LineType curLine : allLines) {
                if (lineName.equalsIgnoreCase(curLine.getName().getName())) {
                    rv = curLine;
                    break;
                }
            }
        }
        return rv;
    }

    /**
     * Formats hours and minutes on a 24-hour clock; a new formatter is built on each call, and
     * null dates give null.
     */
    public static String formatDateHhMm(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat df = new SimpleDateFormat("HH:mm", new Locale("ru", "RU"));
        return df.format(date);
    }

    /**
     * Converts milliseconds to minutes and zero-padded seconds, with no hour part.
     */
    public static String formatTimeMmSs(int timeMs) {
        int mins = timeMs / (1000 * 60);
        // Example: 125000 ms gives 2 minutes and 125 % 60 = 5 seconds, formatted as "2:05";
        // 3700000 ms gives "61:40" since minutes are not wrapped.
        int secs = (timeMs / 1000) % 60;
        return String.valueOf(mins) + ":" + (secs > 9 ? String.valueOf(secs) : "0" + String.valueOf(secs));
    }

}
