/*
 * Immutable favorite route between two station ids, built from plain long values. The constructor
 * decodes numeric flags to booleans and millisecond timestamps to Calendar instances; after that
 * only getters are offered. Equality and hashing cover every field, while ordering uses the
 * favorite name only.
 */
package com.blogspot.dordenix.underground.jaxb;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

@SuppressWarnings("MagicNumber")
public final class FavRoute implements Serializable, Comparable<FavRoute> {

    private static final long serialVersionUID = -2247902620037337212L;

    private final String favName;

    /**
     * Station ids and the week-day value are primitives stored exactly as passed, without
     * decoding.
     */
    private final long stationAId;

    private final long stationBId;

    private final boolean autoRoute;

    private final Calendar autoRouteStartTime;

    private final Calendar autoRouteEndTime;

    private final long autoRouteWeekDays;

    private final boolean autoRouteAutoStart;

    /**
     * Each long flag becomes true only when it equals exactly 1; 0, 2 or -1 all give false. Times
     * are milliseconds since the epoch, read into calendars using the default time zone and
     * locale, so 0 gives the epoch instant in local time.
     */
    public FavRoute(final String name, final long stationAId, final long stationBId, final long autoRoute
            , final long autoRouteStartTime, final long autoRouteEndTime, final long autoRouteWeekDays
            , final long autoRouteAutoStart) {
        super();
        this.favName = name;
        this.stationAId = stationAId;
        this.stationBId = stationBId;
        this.autoRoute = autoRoute == 1;

        // Each time gets its own Calendar, so the two fields never share state.
        this.autoRouteStartTime = Calendar.getInstance();
        this.autoRouteStartTime.setTime(new Date(autoRouteStartTime));

        this.autoRouteEndTime = Calendar.getInstance();
        this.autoRouteEndTime.setTime(new Date(autoRouteEndTime));

        this.autoRouteWeekDays = autoRouteWeekDays;

        this.autoRouteAutoStart = autoRouteAutoStart == 1;
    }

    public String getFavName() {
        return favName;
    }

    public long getStationAId() {
        return stationAId;
    }

    public long getStationBId() {
        return stationBId;
    }

    public boolean isAutoRoute() {
        return autoRoute;
    }

    public boolean isAutoRouteAutoStart() {
        return autoRouteAutoStart;
    }

    /**
     * Returns the held Calendar itself; changing it alters this route's end time and its hash
     * code.
     */
    public Calendar getAutoRouteEndTime() {
        return autoRouteEndTime;
    }

    /**
     * As with the end time, the returned Calendar is this route's own instance.
     */
    public Calendar getAutoRouteStartTime() {
        return autoRouteStartTime;
    }

    public long getAutoRouteWeekDays() {
        return autoRouteWeekDays;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final FavRoute favRoute = (FavRoute) o;

        // Calendar.equals compares both the instant and calendar settings such as the time zone,
        // so routes built under different default zones can differ even with identical timestamps.
        return autoRoute == favRoute.autoRoute
                && autoRouteAutoStart == favRoute.autoRouteAutoStart
                && autoRouteWeekDays == favRoute.autoRouteWeekDays
                && stationAId == favRoute.stationAId
                && stationBId == favRoute.stationBId
                && (autoRouteEndTime != null ? autoRouteEndTime.equals(favRoute.autoRouteEndTime)
                : favRoute.autoRouteEndTime == null)
                && (autoRouteStartTime != null ? autoRouteStartTime.equals(favRoute.autoRouteStartTime)
                : favRoute.autoRouteStartTime == null)
                && (favName != null ? favName.equals(favRoute.favName) : favRoute.favName == null);

    }

    /**
     * Folds each long as high bits XOR low bits, like Long.hashCode; for station ids 5 and 7 the
     * first two steps give 5 and 31*5+7 = 162.
     */
    @Override
    public int hashCode() {
        int result = (int) (stationAId ^ (stationAId >>> 32));
        result = 31 * result + (int) (stationBId ^ (stationBId >>> 32));
        result = 31 * result + (favName != null ? favName.hashCode() : 0);
        result = 31 * result + (autoRoute ? 1 : 0);
        result = 31 * result + (autoRouteStartTime != null ? autoRouteStartTime.hashCode() : 0);
        result = 31 * result + (autoRouteEndTime != null ? autoRouteEndTime.hashCode() : 0);
        result = 31 * result + (int) (autoRouteWeekDays ^ (autoRouteWeekDays >>> 32));
        result = 31 * result + (autoRouteAutoStart ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("FavRoute");
        sb.append("{autoRoute=").append(autoRoute);
        sb.append(", stationAId=").append(stationAId);
        sb.append(", stationBId=").append(stationBId);
        sb.append(", favName='").append(favName).append('\'');
        sb.append(", autoRouteStartTime=").append(autoRouteStartTime);
        sb.append(", autoRouteEndTime=").append(autoRouteEndTime);
        sb.append(", autoRouteWeekDays=").append(autoRouteWeekDays);
        sb.append(", autoRouteAutoStart=").append(autoRouteAutoStart);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Throws NullPointerException when either name is null; equal names compare as 0 even if the
     * stations or schedule differ.
     */
    @Override
    public int compareTo(final FavRoute another) {
        return favName.compareTo(another.getFavName());
    }
}
