/*
 * Serializable record of a named pair of station ids, identified by all three values together. It
 * is built through the public three-argument constructor, can be changed afterwards through its
 * setters, and sorts by favorite name alone.
 */
package com.blogspot.dordenix.underground.jaxb;

import java.io.Serializable;

@SuppressWarnings("MagicNumber")
public final class ClosedWalk implements Serializable, Comparable<ClosedWalk> {

    private static final long serialVersionUID = -2247902620037337212L;

    /**
     * Boxed ids, so either station may be null; equals and hashCode accept that.
     */
    private Long stationAId;

    private Long stationBId;

    private String favName;

    /**
     * Private, so code outside this class must supply name and both ids explicitly.
     */
    private ClosedWalk() {
        super();
        stationAId = null;
        stationBId = null;
        favName = null;
    }

    public ClosedWalk(final String favName, final Long stationAId, final Long stationBId) {
        super();
        this.favName = favName;
        this.stationAId = stationAId;
        this.stationBId = stationBId;
    }

    public String getFavName() {
        return favName;
    }

    public void setFavName(final String favName) {
        this.favName = favName;
    }

    public Long getStationAId() {
        return stationAId;
    }

    public void setStationAId(final Long aId) {
        this.stationAId = aId;
    }

    public Long getStationBId() {
        return stationBId;
    }

    public void setStationBId(final Long bId) {
        this.stationBId = bId;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final ClosedWalk that = (ClosedWalk) o;

        // The order of the ids matters: a walk from A to B is not equal to the same-named walk
        // from B to A.
        return (favName != null ? favName.equals(that.favName) : that.favName == null)
                && (stationAId != null ? stationAId.equals(that.stationAId) : that.stationAId == null)
                && (stationBId != null ? stationBId.equals(that.stationBId) : that.stationBId == null);

    }

    /**
     * Combines the fields with the usual 31 multiplier; for ids 1 and 2 and a null name: 1, then
     * 31*1+2 = 33, then 31*33+0 = 1023.
     */
    @Override
    public int hashCode() {
        int result = stationAId != null ? stationAId.hashCode() : 0;
        result = 31 * result + (stationBId != null ? stationBId.hashCode() : 0);
        result = 31 * result + (favName != null ? favName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ClosedWalk");
        sb.append("{favName='").append(favName).append('\'');
        sb.append(", stationAId=").append(stationAId);
        sb.append(", stationBId=").append(stationBId);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Throws NullPointerException if either name is null; walks with equal names compare as 0 even
     * when their stations differ.
     */
    @Override
    public int compareTo(final ClosedWalk another) {
        return favName.compareTo(another.getFavName());
    }
}
