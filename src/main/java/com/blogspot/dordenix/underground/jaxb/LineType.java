/*
 * Mutable line record holding its stations, an id, a name, an icon and a train speed. As with
 * cities and countries, equality and hashing use only the id, while ordering compares name values.
 */
package com.blogspot.dordenix.underground.jaxb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("MagicNumber")
public final class LineType implements Serializable, Comparable<LineType> {

    private static final long serialVersionUID = -6935387973716475637L;

    /**
     * Null until setStation or addStation; getStation returns this list itself, so stations keep
     * the order they were added and changes through the getter affect the line.
     */
    private List<StationType> station;

    private IdType id;

    private NameType name;

    private String icon;

    /**
     * Boxed, so an unset speed stays null; no unit conversion is applied here.
     */
    private Integer trainSpeedMs;

    public LineType() {
        super();
        station = null;
        id = null;
        name = null;
        icon = null;
        trainSpeedMs = null;
    }

    public List<StationType> getStation() {
        return station;
    }

    public void setStation(final List<StationType> station) {
        this.station = station;
    }

    /**
     * Creates the list on the first call; later stations are appended in call order, into the
     * caller's list if one was set.
     */
    public void addStation(final StationType station) {
        if (this.station == null) {
            this.station = new ArrayList<>();
        }
        this.station.add(station);
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(final String icon) {
        this.icon = icon;
    }

    public IdType getId() {
        return id;
    }

    public void setId(final IdType id) {
        this.id = id;
    }

    public NameType getName() {
        return name;
    }

    public void setName(final NameType name) {
        this.name = name;
    }

    public Integer getTrainSpeedMs() {
        return trainSpeedMs;
    }

    public void setTrainSpeedMs(final Integer trainSpeedMs) {
        this.trainSpeedMs = trainSpeedMs;
    }

    /**
     * Stations, name, icon and speed are ignored, so a line redefined under the same id still
     * compares equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final LineType lineType = (LineType) o;

        return id != null ? id.equals(lineType.id) : lineType.id == null;

    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Train speed is not included in the text.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("LineType");
        sb.append("{icon=").append(icon);
        sb.append(", station=").append(station);
        sb.append(", id=").append(id);
        sb.append(", name=").append(name);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Throws NullPointerException if either line has no name; lines with equal name values compare
     * as 0 whatever their ids.
     */
    @Override
    public int compareTo(final LineType another) {
        return name.getName().compareTo(another.getName().getName());
    }
}
