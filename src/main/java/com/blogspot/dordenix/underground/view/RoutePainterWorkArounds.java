package com.blogspot.dordenix.underground.view;

import com.blogspot.dordenix.underground.jaxb.MapPositionType;
import com.blogspot.dordenix.underground.jaxb.SubwayType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bend points a route line passes between two neighbouring stations, taken from the subway data
 * and scaled as the city's stations are.
 */
public final class RoutePainterWorkArounds {
    private final Long cityId;
    private final float scale;
    private final SubwayType subway;
    private final Map<String, List<MapPositionType>> scaled = new HashMap<String, List<MapPositionType>>();

    public RoutePainterWorkArounds(Long cityId, float scale, SubwayType subway) {
        this.cityId = cityId;
        this.scale = scale;
        this.subway = subway;
    }

    public void clear() {
        scaled.clear();
    }

    /**
     * Returns null when the subway has no bend points between the two stations.
     */
    public List<MapPositionType> getAdditionalWaPoints(Long fromId, Long toId) {
        if (subway == null) {
            return null;
        }
        final String key = cityId + ":" + fromId + ":" + toId;
        List<MapPositionType> points = scaled.get(key);
        if (points == null) {
            final List<MapPositionType> raw = subway.getAdditionalWaPoints(fromId, toId);
            if (raw == null) {
                return null;
            }
            points = new ArrayList<MapPositionType>(raw.size());
            for (MapPositionType point : raw) {
                final MapPositionType copy = new MapPositionType();
                copy.setX(point.getX());
                copy.setY(point.getY());
                copy.setScale(scale);
                points.add(copy);
            }
            scaled.put(key, points);
        }
        return points;
    }
}
