/*
 * Searches the subway map for up to maxRoutes routes between two stations by depth-first
 * recursion. findRoutes starts goNext from every open link of the start station and runs up to
 * three passes, each with a looser time cap, until some route is found. goNext extends one shared
 * Way and the shared counters stations, transitions and time, then undoes each step on the way
 * back, so the counters always describe the route's current tail. On big maps,
 * setNearestTransitions temporarily edits the links around the start and finish before the search,
 * and unsetNearestTransitions must undo them before the results are trimmed, filtered and sorted.
 * Static helpers compute GPS distance and compass direction.
 */
package com.blogspot.dordenix.underground.commons;

import com.blogspot.dordenix.underground.App;
import com.blogspot.dordenix.underground.compatability.LocaleCpb;
import com.blogspot.dordenix.underground.enums.AppPreference;
import com.blogspot.dordenix.underground.exception.AlreadyInRouteException;
import com.blogspot.dordenix.underground.exception.NotLinkedException;
import com.blogspot.dordenix.underground.jaxb.GpsPositionType;
import com.blogspot.dordenix.underground.jaxb.LinkType;
import com.blogspot.dordenix.underground.jaxb.MapPositionType;
import com.blogspot.dordenix.underground.jaxb.StationType;
import com.blogspot.dordenix.underground.jaxb.Way;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NewRouteBuilder {
    private final App app;
    private final StationType startStation;
    private final StationType finishStation;
    /**
     * Limits checked on every step in goNext; a step that pushes the station or transition count
     * above them is undone at once.
     */
    private final long maxStations;
    private final long maxTransitions;
    private final int maxRoutes;
    /**
     * Running totals for the partial route being explored; goNext adds one step's values on entry
     * and subtracts them when it backtracks.
     */
    private long stations = 0;
    private long transitions = 0;
    private long time = 0;
    /**
     * Time cap for the search, in the seconds that getAllLinks assumes. It is reset at the start
     * of each pass and lowered to the fastest finish time found, so later branches are pruned
     * harder.
     */
    private long bestRouteTime = 3000;

    /**
     * Taken from LocaleCpb.isBigMap and later passed to SubwaySearch.removeTrashRoutes.
     */
    private final boolean isMinTransfers;
    /**
     * Slack factor applied both to bestRouteTime and to each station's best time, so branches
     * somewhat slower than the best are still explored. goNext lowers it as the search runs
     * longer.
     */
    private float mulKoef = 1.225F;

    public NewRouteBuilder(final StationType from, final StationType to, final App iApp, final long maxStat,
                           final long maxTransitions, final int maxRoutes) {
        this.app = iApp;
        startStation = from;
        finishStation = to;
        this.maxStations = maxStat;
        this.maxTransitions = maxTransitions;
        this.maxRoutes = maxRoutes;
        isMinTransfers = LocaleCpb.isBigMap(app);
        mulKoef = isMinTransfers ? 1.125F : 1.225F;
    }

    public List<Way> findRoutes() {
        // Wall-clock start shared by every goNext call, which uses it to tighten mulKoef as time
        // passes.
        final long routesSearchStartTime = System.currentTimeMillis();
        app.prepareStationsToRouteBuild(false);
        // The temporary nearby links are only used on big maps, and only when the user has not
        // turned route optimisation off.
        final boolean optimizeRoute = LocaleCpb.isBigMap(app) &&
                !Prefs.readBoolean(AppPreference.SET_NO_ROUTE_OPTIMIZE, app);
        if (optimizeRoute) {
            setNearestTransitions();
        }
        final List<Way> rv = new ArrayList<Way>();
        bestRouteTime = 3000;
        Way route = new Way(startStation, app.getCurCity());
        // One, not zero, because the new Way already holds the start station.
        stations = 1;
        transitions = 0;
        time = 0;
        // With a best time of 0 at the start, any branch that comes back to it fails goNext's
        // best-time check, because 0 * mulKoef is never greater than time.
        startStation.setBestTime(0L);
        // Links are filtered at elapsed time 0 once, and the same list is reused by all passes.
        final List<LinkType> curStLinks = getAllLinks(startStation, 0);
        for (LinkType lnk : curStLinks) {
            final StationType st = app.getIdxStationById(lnk.getLinkedTo().getId());
            goNext(route, st, rv, routesSearchStartTime);
        }
        // Nothing fitted under the first cap, so a second pass runs with
        // prepareStationsToRouteBuild(true) and a cap of 5250.
        if (rv.isEmpty()) {
            app.prepareStationsToRouteBuild(true);
            bestRouteTime = 5250;
            route = new Way(startStation, app.getCurCity());
            stations = 1;
            transitions = 0;
            time = 0;
            startStation.setBestTime(0L);
            for (LinkType lnk : curStLinks) {
                final StationType st = app.getIdxStationById(lnk.getLinkedTo().getId());
                goNext(route, st, rv, routesSearchStartTime);
            }
            // Last pass, with a cap of 16000 on long-time maps and 9000 otherwise; if this also
            // finds nothing, rv stays empty.
            if (rv.isEmpty()) {
                app.prepareStationsToRouteBuild(true);
                bestRouteTime = LocaleCpb.isLongTimeMap(app) ? 16000 : 9000;
                route = new Way(startStation, app.getCurCity());
                stations = 1;
                transitions = 0;
                time = 0;
                startStation.setBestTime(0L);
                for (LinkType lnk : curStLinks) {
                    final StationType st = app.getIdxStationById(lnk.getLinkedTo().getId());
                    goNext(route, st, rv, routesSearchStartTime);
                }
            }
        }
        // remove transitions
        final List<Way> newRv = new ArrayList<Way>();
        // The map links are restored before post-processing. The found routes are deep copies, so
        // restoring the links does not change them.
        if (optimizeRoute) {
            unsetNearestTransitions();
        }
        if (SubwaySearch.isMayRouteBuild(app)) {
            for (Way r : rv) {
                Way c = r.getFirst();
                if (optimizeRoute) {
                    // Each of the two passes can drop one leading walking transit, unless the
                    // station after it is the finish, and one trailing walking transit, unless the
                    // station before it is the start. At most two are removed from each end.
                    for (int i = 0; i < 2; i++) {
                        if (c.getNextWalkTransit() != null && c.getNextWalkTransit() &&
                                !(c.getNext().getStation().equals(finishStation))) {
                            c = c.getNext();
                            // Detaches the earlier part so that c becomes the first element of the
                            // shortened route.
                            c.clearPrev();
                        }
                        Way l = c.getLast();
                        if (l.getPrevWalkTransit() != null && l.getPrevWalkTransit()
                                && !(l.getPrevious().getStation().equals(startStation))) {
                            l.deleteLastWays(1);
                        }
                    }
                }
                // A route left with a single station after trimming is discarded.
                if (c.getRouteSize() > 1) {
                    newRv.add(c);
                }
            }
            SubwaySearch.removeTrashRoutes(newRv, isMinTransfers);
            // Sorted by Way's natural ordering.
            Collections.sort(newRv);
            // When several routes are wanted and both endpoints are set, they are replaced by the
            // first sorted route's ends, which can differ from the start and finish after
            // trimming.
            if (!newRv.isEmpty() && app.getFromStation() != null && app.getToStation() != null
                    && maxRoutes > 1) {
                app.setFromStation(newRv.get(0).getFirst().getStation());
                app.setToStation(newRv.get(0).getLast().getStation());
            }
        } else {
            // When no route may be built, only the last found route is returned; none found gives
            // an empty list.
            if (!rv.isEmpty()) {
                newRv.addAll(rv.subList(rv.size() - 1, rv.size()));
            }
        }
        return newRv;
    }

    private void goNext(final Way route, final StationType next, final List<Way> rv,
                        final long searchStartTime) {
        // The slack tightens with elapsed time, and the largest threshold is checked first. For
        // example, 7000 ms after the start gives 1.075, and 10000 ms gives 1.035.
        final long curTime = System.currentTimeMillis();
        if (9000L + searchStartTime < curTime) {
            mulKoef = 1.035F;
        } else if (6500L + searchStartTime < curTime) {
            mulKoef = 1.075F;
        } else if (4000L + searchStartTime < curTime) {
            mulKoef = 1.100F;
        }
        Way tmp = null;
        // addNext is called before any counter changes, so an AlreadyInRouteException needs no
        // counter rollback and simply ends this branch.
        try {
            tmp = route.getLast();
            tmp.addNext(new Way(next, app.getCurCity()));
            // Only a walking transit counts as a transition.
            if (tmp.getNextWalkTransit() != null && tmp.getNextWalkTransit()) {
                transitions++;
            }
            stations++;
            time += (tmp.getNextGoTime());
            // Example: with bestRouteTime 3000 and mulKoef 1.225 the limit is 3675, so a step
            // bringing time to 3700 is removed again and the branch ends.
            if (stations > maxStations
                    || transitions > maxTransitions
                    || time > (bestRouteTime * mulKoef)) {
                // getLast is the element just appended; its previous step's values are subtracted
                // so the counters match the route again.
                tmp = tmp.getLast();
                if (tmp.getPrevWalkTransit() != null && tmp.getPrevWalkTransit()) {
                    transitions--;
                }
                time -= (tmp.getPrevGoTime());
                tmp.deleteLastWays(1);
                stations--;
                return;
            }
            // Prunes a station already reached fast enough. Example: with best time 600 and factor
            // 1.1, arriving at 700 stops here, while arriving at 650 continues.
            if ((next.getBestTime() != null)
                    && !(next.getBestTime() * mulKoef > time)) {
                tmp = tmp.getLast();
                if (tmp.getPrevWalkTransit() != null && tmp.getPrevWalkTransit()) {
                    transitions--;
                }
                time -= (tmp.getPrevGoTime());
                tmp.deleteLastWays(1);
                stations--;
                return;
            }
            // Keeps the smallest arrival time seen at this station, so later visits are judged
            // against the fastest one.
            next.setBestTime((next.getBestTime() == null || next.getBestTime() > time) ? time :
                    next.getBestTime());
        } catch (AlreadyInRouteException e) {
            return;
        } catch (NotLinkedException e) {
            throw new IllegalStateException("Bad link in the map, stationId="
                    + next.getId().getId(), e);
        }
        // The finish is not expanded further; the route is offered to the result list and may
        // lower the cap for all remaining branches.
        if (next.equals(finishStation)) {
            addRouteToBestIfNeeded(route, rv);
            if (time < bestRouteTime) {
                bestRouteTime = time;
            }
        } else {
            // Links are filtered by working hours at the moment the route arrives here.
            final List<LinkType> curStLinks = getAllLinks(next, time);
            for (LinkType lnk : curStLinks) {
                final StationType st = app.getIdxStationById(lnk.getLinkedTo().getId());
                if (st == null) {
                    throw new IllegalStateException("Wrong station id = "
                            + lnk.getLinkedTo().getId());
                }
                goNext(route, st, rv, searchStartTime);
            }
        }
        // Undoes this call's own step after all deeper branches return, keeping route and counters
        // balanced for the caller's next link.
        tmp = route.getLast();
        if (tmp.getPrevWalkTransit() != null && tmp.getPrevWalkTransit()) {
            transitions--;
        }
        time -= (tmp.getPrevGoTime());
        tmp.deleteLastWays(1);
        stations--;
    }

    private void addRouteToBestIfNeeded(final Way testedRoute, final List<Way> bestRoutes) {
        // A deep copy is needed because the live route is changed again as the search backtracks.
        Way tested = testedRoute.getFirst().deepCopy(app.getCurCity());
        if (bestRoutes.size() < maxRoutes) {
            bestRoutes.add(tested);
        } else {
            // When the list is full, the slowest stored route is replaced only if the new one is
            // strictly faster. Example: stored 900, 1200 and 1000 seconds with a new route of 1100
            // replaces the 1200 one.
            final long testedTimeSecs = tested.getRouteTimeSecs();
            int worstRouteIdx = -1;
            int i = -1;
            long worstRouteTime = 0;
            for (Way bestOne : bestRoutes) {
                i++;
                long curTimeSecs = bestOne.getRouteTimeSecs();
                // Strict comparison, so among equal worst times the first one is the one chosen.
                if (curTimeSecs > worstRouteTime) {
                    worstRouteIdx = i;
                    worstRouteTime = curTimeSecs;
                }
            }
            if (testedTimeSecs < worstRouteTime) {
                bestRoutes.remove(worstRouteIdx);
                bestRoutes.add(tested);
            }
        }
    }

    private List<LinkType> getAllLinks(final StationType stat, final long curRouteTimeSecs) {
        // find stations links
        final List<LinkType> stCon = stat.getLinkedToStation();
        // find transit links
        final List<LinkType> trCon = stat.getTransitionToStation();
        // check links time
        final List<LinkType> rv = new ArrayList<LinkType>();
        // Station links are added before transit links, and disabled links are skipped in both
        // lists.
        if (stCon != null) {
            // The base clock is the chosen time for departures, or that time less 2400000 ms
            // otherwise. Elapsed route seconds are turned into milliseconds and added to it before
            // the working-hours check.
            final long calcCurTime = (app.curTimeDeparture) ? app.curTime :
                    (app.curTime - 2400000L);
            for (LinkType lnk : stCon) {
                if (!lnk.isDisabled() && lnk.isWorkTime(curRouteTimeSecs * 1000 + calcCurTime)) {
                    rv.add(lnk);
                }
            }
        }
        if (trCon != null) {
            final long calcCurTime = (app.curTimeDeparture) ? app.curTime :
                    (app.curTime - 2400000L);
            for (LinkType lnk : trCon) {
                if (!lnk.isDisabled() && lnk.isWorkTime(curRouteTimeSecs * 1000 + calcCurTime)) {
                    rv.add(lnk);
                }
            }
        }
        return rv;
    }

    /**
     * Calculate distance between 2 points by gps coordinates.
     */
    public static double getDistanceMetresByGps(final GpsPositionType c1, final GpsPositionType c2) {
        // The radius is in metres, so the central angle times it gives metres.
        final double EARTH_RADIUS = 6367444.6571225;
        double c1LatRad = Math.toRadians(c1.getLatitude().getLatitude().floatValue());
        double c1LonRad = Math.toRadians(c1.getLongitude().getLongitude().floatValue());
        double c2LatRad = Math.toRadians(c2.getLatitude().getLatitude().floatValue());
        double c2LonRad = Math.toRadians(c2.getLongitude().getLongitude().floatValue());
        // Haversine formula for the central angle; the coordinates are narrowed to float first,
        // which limits the precision.
        double fi = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin((c2LatRad - c1LatRad) / 2), 2)
                + Math.cos(c2LatRad) * Math.cos(c1LatRad) * Math.pow(Math.sin((c2LonRad - c1LonRad) / 2), 2)));
        return EARTH_RADIUS * fi;
    }

    /**
     * Get direction of ways from station-1 to station-2.
     *
     * @return 1 - station 2 is north, 2 - north-east, 3 - east and so on - to 8: 8 - north-west
     */
    public static int getGpsDirectionFrom1to2(final GpsPositionType c1, final GpsPositionType c2) {
        final float c1Lon = c1.getLongitude().getLongitude();
        final float c2Lon = c2.getLongitude().getLongitude();
        final float c1Lat = c1.getLatitude().getLatitude();
        final float c2Lat = c2.getLatitude().getLatitude();

        final float dx = c2Lon - c1Lon;
        final float dy = c2Lat - c1Lat;

        // Zero dx counts as west and zero dy as south, so two identical points give 5.
        final boolean isWest = (dx <= 0);
        final boolean isEast = (dx > 0);
        final boolean isNorth = (dy > 0);
        final boolean isSouth = (dy <= 0);

        final float adx = Math.abs(dx);
        final float ady = Math.abs(dy);

        // A side is taken into account when it is more than a third of the other. Example: dx=1
        // and dy=2 set both flags, so a point to the north-east gives 2; dx=0 and dy=1 gives 1.
        final boolean isRightLeft = (3 * adx) > ady; // excluding up and down
        final boolean isUpDown = (3 * ady) > adx; // excluding left and right

        return isNorth && !isRightLeft ? 1 : isNorth && isEast && isRightLeft && isUpDown ? 2 :
                isEast && !isUpDown ? 3 : isSouth && isEast && isRightLeft && isUpDown ? 4 :
                        isSouth && !isRightLeft ? 5 : isSouth && isWest && isRightLeft && isUpDown ? 6
                                : isWest && !isUpDown ? 7 : 8;
    }

    /**
     * Temporarily links the start to same-named stations closer than 39 map units with a different
     * id/100 group, and such stations near the finish to the finish. Existing links are set to 1
     * second, with the old stored time kept in tmpBuffer. New links get 0 seconds and are open from
     * hour 0 to 23. unsetNearestTransitions relies on these stored 0 and 1 markers (read before the
     * time coefficient applies) to undo the change, so real links must not have those times.
     */
    private void setNearestTransitions() {
        final MapPositionType fromPos = startStation.getMap();
        final MapPositionType toPos = finishStation.getMap();
        final List<LinkType> fromTrans = startStation.getTransitionToStation();
        final List<StationType> allStats = app.getStations();
        for (StationType st : allStats) {
            if (st.equals(startStation) || st.equals(finishStation)) {
                continue;
            }
            // The distance uses the stations' map x and y, not GPS, and is compared with the 39
            // threshold below.
            final float fromStationDX = Math.abs(st.getMap().getX().longValue()
                    - fromPos.getX().longValue());
            final float fromStationDY = Math.abs(st.getMap().getY().longValue()
                    - fromPos.getY().longValue());
            final float toStationDX = Math.abs(st.getMap().getX().longValue()
                    - toPos.getX().longValue());
            final float toStationDY = Math.abs(st.getMap().getY().longValue()
                    - toPos.getY().longValue());
            final float fromDistance = (float) Math.sqrt((fromStationDX * fromStationDX)
                    + (fromStationDY * fromStationDY));
            final float toDistance = (float) Math.sqrt((toStationDX * toStationDX)
                    + (toStationDY * toStationDY));
            // The station must be near the start, share its name and fall in a different id/100
            // group.
            if (fromDistance < 39 && startStation.getName().equals(st.getName())
                    && !Long.valueOf(startStation.getId().getId().longValue() / 100L)
                    .equals(st.getId().getId() / 100L)) {
                boolean isFromLinked = false;
                if (fromTrans != null) {
                    for (LinkType lnk : fromTrans) {
                        if (lnk.getLinkedTo().getId().equals(st.getId().getId())) {
                            isFromLinked = true;
                            // The original time is saved before the 1-second marker overwrites it,
                            // so unsetNearestTransitions can restore it.
                            lnk.setTmpBuffer(lnk.getStoredTransitTimeSeconds());
                            lnk.setTransitTimeSeconds(1L);
                            break;
                        }
                    }
                }
                if (!isFromLinked) {
                    final LinkType newLnk = new LinkType();
                    newLnk.setDisabled(false);
                    newLnk.setFromHour(0);
                    newLnk.setToHour(23);
                    newLnk.setTransitTimeSeconds(0L);
                    newLnk.setLinkedTo(st.getId());
                    startStation.addTransitionToStation(newLnk);
                }
            }
            // The same test as above but for the finish; here the link goes from the nearby
            // station to the finish.
            if (toDistance < 39 && finishStation.getName().equals(st.getName())
                    && !Long.valueOf(finishStation.getId().getId().longValue() / 100L)
                    .equals(st.getId().getId() / 100L)) {
                final List<LinkType> stTrans = st.getTransitionToStation();
                boolean isStLinked = false;
                if (stTrans != null) {
                    for (LinkType lnk : stTrans) {
                        if (lnk.getLinkedTo().getId().equals(finishStation.getId().getId())) {
                            isStLinked = true;
                            lnk.setTmpBuffer(lnk.getStoredTransitTimeSeconds());
                            lnk.setTransitTimeSeconds(1L);
                            break;
                        }
                    }
                }
                if (!isStLinked) {
                    final LinkType newLnk = new LinkType();
                    newLnk.setDisabled(false);
                    newLnk.setFromHour(0);
                    newLnk.setToHour(23);
                    newLnk.setTransitTimeSeconds(0L);
                    newLnk.setLinkedTo(finishStation.getId());
                    st.addTransitionToStation(newLnk);
                }
            }
        }
    }

    /**
     * Restores the state set by setNearestTransitions: links stored with 0 seconds are removed and
     * links stored with 1 second get their buffered time back. Near the finish, the scan stops at
     * the first added 0-second link, so restoring depends on the order of the links.
     */
    private void unsetNearestTransitions() {
        final MapPositionType toPos = finishStation.getMap();
        final List<LinkType> fromTrans = startStation.getTransitionToStation();
        final List<StationType> allStats = app.getStations();
        // Links are only collected during the loop and removed afterwards, since removing them
        // from the list being iterated would break the iteration.
        final List<LinkType> deletedFromLnk = new ArrayList<LinkType>();
        if (fromTrans != null) {
            for (LinkType lnk : fromTrans) {
                if (Long.valueOf(0L).equals(lnk.getStoredTransitTimeSeconds())) {
                    deletedFromLnk.add(lnk);
                }
                // The 1-second marker means the old time is waiting in tmpBuffer.
                if (Long.valueOf(1L).equals(lnk.getStoredTransitTimeSeconds())) {
                    lnk.setTransitTimeSeconds(lnk.getTmpBuffer());
                    lnk.setTmpBuffer(null);
                }
            }
        }
        if (!deletedFromLnk.isEmpty()) {
            fromTrans.removeAll(deletedFromLnk);
        }
        for (StationType st : allStats) {
            if (st.equals(startStation) || st.equals(finishStation)) {
                continue;
            }
            final float toStationDX = Math.abs(st.getMap().getX().longValue() -
                    toPos.getX().longValue());
            final float toStationDY = Math.abs(st.getMap().getY().longValue() -
                    toPos.getY().longValue());
            final float toDistance = (float) Math.sqrt((toStationDX * toStationDX)
                    + (toStationDY * toStationDY));
            // Repeats setNearestTransitions' finish-side test, so it reaches the same nearby
            // stations that were changed.
            if (toDistance < 39 && finishStation.getName().equals(st.getName())
                    && !Long.valueOf(finishStation.getId().getId().longValue() / 100L)
                    .equals(st.getId().getId() / 100L)) {
                final List<LinkType> stTrans = st.getTransitionToStation();
                LinkType stLink = null;
                if (stTrans != null) {
                    for (LinkType lnk : stTrans) {
                        // An added link is recognised by pointing to the finish with a stored time
                        // of 0.
                        if (lnk.getLinkedTo().getId().equals(finishStation.getId().getId())
                                && Long.valueOf(0L).equals(lnk.getStoredTransitTimeSeconds())) {
                            stLink = lnk;
                            break;
                        }
                        if (Long.valueOf(1L).equals(lnk.getStoredTransitTimeSeconds())) {
                            lnk.setTransitTimeSeconds(lnk.getTmpBuffer());
                            lnk.setTmpBuffer(null);
                        }
                    }
                }
                if (stLink != null) {
                    // Only the single added link found in this station's list is removed.
                    stTrans.remove(stLink);
                }
            }
        }
    }

}
