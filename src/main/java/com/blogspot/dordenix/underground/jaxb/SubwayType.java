/*
 * Holds a transit system's lines together with external-map settings, a point-of-interest hint, a
 * high-resolution flag and a lazily created table of intermediate map points keyed by station
 * pair. Lines are either set as a whole or appended one at a time, and receiveAllStations flattens
 * them into one sorted list. Intermediate points are stored per direction, so each pair is kept
 * twice, A to B and B to A, with both lists sharing the same point objects. Equality, hashing and
 * toString use only the line list and the three external-map strings.
 */
package com.blogspot.dordenix.underground.jaxb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Содержит данные метро - линии со станциями и сведения о внешней карте.
 */
public final class SubwayType implements Serializable {
	private static final long serialVersionUID = 8161936253796429660L;

	private List<LineType> line = null;
	private String extMapPic = null;
	private String extMapPackage = null;
	private String extMapData = null;
	private String poiHint = null;
	/**
	 * Boxed so that an unset flag stays null; isHiResMap reads null as false.
	 */
	private Boolean hiResMap = null;
	/**
	 * Промежуточные точки на карте между парами станций
	 */
	private Map<FavRoute, List<MapPositionType>> waPoints = null;

    public boolean isHiResMap() {
        return (hiResMap != null && hiResMap);
    }

    public void setHiResMap(Boolean hiResMap) {
        this.hiResMap = hiResMap;
    }

    public List<LineType> getLine() {
        return line;
    }

    public void setLine(List<LineType> newLines) {
        this.line = newLines;
    }

    /**
     * Creates the list on first use, so addLine works on a fresh object whose line is still null.
     */
    public void addLine(LineType lineToAdd) {
        if (this.line == null) {
            this.line = new ArrayList<LineType>();
        }
        this.line.add(lineToAdd);
    }

    public String getExtMapPic() {
        return extMapPic;
    }

    public void setExtMapPic(String pic) {
        this.extMapPic = pic;
    }

    public String getExtMapPackage() {
        return extMapPackage;
    }

    public void setExtMapPackage(String packageName) {
        this.extMapPackage = packageName;
    }

    public String getExtMapData() {
        return extMapData;
    }

    public void setExtMapData(String data) {
        this.extMapData = data;
    }

    public String getPoiHint() {
        // Returns an empty string instead of null, so callers can append or display the hint
        // without a null check.
        return (poiHint == null)?"":poiHint;
    }

    public void setPoiHint(String poiHint) {
        this.poiHint = poiHint;
    }

    /**
     * @return Возвращает все станции по всем линиям с сортировкой
     */
    public List<StationType> receiveAllStations() {
        List<StationType> allStations = new ArrayList<StationType>();
        // Stations are gathered line by line, so a station object listed on two lines appears
        // twice; the sort then uses StationType's natural order.
        for (LineType lineType : this.line) {
            allStations.addAll(lineType.getStation());
        }
        Collections.sort(allStations);
        return allStations;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SubwayType that = (SubwayType)o;

        // poiHint, hiResMap and waPoints take no part in equality, and hashCode below combines the
        // same four fields with the usual 31 multiplier, so equal objects hash alike.
        if (extMapData != null?!extMapData.equals(that.extMapData):that.extMapData != null) return false;
        if (extMapPackage != null?!extMapPackage.equals(that.extMapPackage):that.extMapPackage != null) return false;
        if (extMapPic != null?!extMapPic.equals(that.extMapPic):that.extMapPic != null) return false;
        if (line != null?!line.equals(that.line):that.line != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        result = (line != null)?line.hashCode():0;
        result = 31 * result + (extMapPic != null?extMapPic.hashCode():0);
        result = 31 * result + (extMapPackage != null?extMapPackage.hashCode():0);
        result = 31 * result + (extMapData != null?extMapData.hashCode():0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SubwayType");
        sb.append("{extMapData='").append(extMapData).append('\'');
        sb.append(", line=").append(line);
        sb.append(", extMapPic='").append(extMapPic).append('\'');
        sb.append(", extMapPackage='").append(extMapPackage).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Добавляет промежуточную точку между станциями A и B для обоих направлений.
     * @param stationAId id станции A
     * @param stationBId id станции B
     */
    public void putNewWaPoint(Long stationAId, Long stationBId, Long x, Long y) {
        if (this.waPoints == null) {
            waPoints = new HashMap<FavRoute, List<MapPositionType>>();
        }
        // Keys carry only the two station ids, with the remaining arguments fixed at null and
        // zero, so getAdditionalWaPoints must build its keys the same way to find them.
        final FavRoute aToBLine = new FavRoute(null, stationAId, stationBId, 0L, 0L, 0L, 0L, 0L);
        final FavRoute bToALine = new FavRoute(null, stationBId, stationAId, 0L, 0L, 0L, 0L, 0L);
        final MapPositionType pointBetweenAB = new MapPositionType();
        pointBetweenAB.setX(x);
        pointBetweenAB.setY(y);
        pointBetweenAB.setScale(1f);
        final List<MapPositionType> ffRouteWayPoints = waPoints.get(aToBLine);
        final List<MapPositionType> fwRouteWayPoints = waPoints.get(bToALine);
        // Appends only when both directions already have lists: the point goes to the end of A to
        // B and to the front of B to A, so after adding p1 then p2, A to B reads p1, p2 and B to A
        // reads p2, p1.
        if (ffRouteWayPoints != null && fwRouteWayPoints != null) {
            ffRouteWayPoints.add(pointBetweenAB);
            fwRouteWayPoints.add(0, pointBetweenAB);
        } else {
            // If either direction lacks a list, both directions get new one-point lists, replacing
            // any list already stored for the other direction.
            final List<MapPositionType> ffMpList = new ArrayList<MapPositionType>();
            final List<MapPositionType> fwMpList = new ArrayList<MapPositionType>();
            ffMpList.add(pointBetweenAB);
            waPoints.put(aToBLine, ffMpList);
            fwMpList.add(pointBetweenAB);
            waPoints.put(bToALine, fwMpList);
        }
    }

    public List<MapPositionType> getAdditionalWaPoints(Long apId, Long bpId) {
        // Creates the map on first call so the lookup below never runs on null; the result is null
        // when no points were stored for the pair in this direction.
        if (this.waPoints == null) {
            waPoints = new HashMap<FavRoute, List<MapPositionType>>();
        }
        final FavRoute key = new FavRoute(null,
                apId,
                bpId, 0L, 0L, 0L, 0L, 0L);
        return waPoints.get(key);
    }

    /**
     * Empties the map but keeps it, so hasWa then returns false.
     */
    public void clearWas() {
        if (this.waPoints != null) {
            this.waPoints.clear();
        }
    }

    public boolean hasWa() {
        return (this.waPoints != null && !this.waPoints.isEmpty());
    }

}
