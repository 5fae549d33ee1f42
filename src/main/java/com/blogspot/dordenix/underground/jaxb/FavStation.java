/*
 * Serializable favorite pairing a name with one station id; equality and hashing use both,
 * ordering uses the name alone.
 */
package com.blogspot.dordenix.underground.jaxb;

import java.io.Serializable;

@SuppressWarnings("MagicNumber")
public final class FavStation implements Serializable, Comparable<FavStation> {

    private static final long serialVersionUID = 6515899221193597585L;

    private String favName;

    private Long stationId;

    /**
     * Private, so callers outside the class must provide the name and the station id.
     */
    private FavStation() {
        super();
        stationId = null;
        favName = null;
    }

    public FavStation(final String favName, final Long stationId) {
        super();
        this.favName = favName;
        this.stationId = stationId;
    }

    public String getFavName() {
        return favName;
    }

    public void setFavName(final String favName) {
        this.favName = favName;
    }

    public Long getStationId() {
        return stationId;
    }

    public void setStationId(final Long stationId) {
        this.stationId = stationId;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final FavStation that = (FavStation) o;

        // A null name or id on both sides counts as a match; a null on one side only makes them
        // unequal.
        return (favName != null ? favName.equals(that.favName) : that.favName == null)
                && (stationId != null ? stationId.equals(that.stationId) : that.stationId == null);

    }

    /**
     * For station id 7 and a null name: 7, then 31*7+0 = 217.
     */
    @Override
    public int hashCode() {
        int result = stationId != null ? stationId.hashCode() : 0;
        result = 31 * result + (favName != null ? favName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("FavStation");
        sb.append("{favName='").append(favName).append('\'');
        sb.append(", stationId=").append(stationId);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Throws NullPointerException if either name is null; stations with equal names compare as 0
     * whatever their ids.
     */
    @Override
    public int compareTo(final FavStation another) {
        return favName.compareTo(another.getFavName());
    }
}
