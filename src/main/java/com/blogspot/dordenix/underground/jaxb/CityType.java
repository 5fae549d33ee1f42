/*
 * Mutable city record grouping a subway, an id, a name and a growable list of map objects.
 * Equality and hashing look only at id, while natural ordering compares the name values, so
 * callers sorting cities need every name set.
 */
package com.blogspot.dordenix.underground.jaxb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("MagicNumber")
public final class CityType implements Serializable, Comparable<CityType> {

    private static final long serialVersionUID = -3889264687592594118L;

    private SubwayType subway;

    private IdType id;

    private NameType name;

    /**
     * Null until setMapObjects or the first addMapObject; the getter hands back this same list, so
     * edits through it affect the city.
     */
    private List<MapObjects> mapObjects;

    public CityType() {
        super();
        subway = null;
        id = null;
        name = null;
        mapObjects = null;
    }

    public SubwayType getSubway() {
        return subway;
    }

    public void setSubway(final SubwayType subway) {
        this.subway = subway;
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

    public List<MapObjects> getMapObjects() {
        return mapObjects;
    }

    public void setMapObjects(final List<MapObjects> mapObjects) {
        this.mapObjects = mapObjects;
    }

    /**
     * Creates the backing list lazily on the first call; if a list was supplied through
     * setMapObjects, the object is appended to that caller-owned list.
     */
    public void addMapObject(final MapObjects mapObj) {
        if (mapObjects == null) {
            mapObjects = new ArrayList<>();
        }
        mapObjects.add(mapObj);
    }

    /**
     * Two cities with the same id are equal regardless of subway, name or map objects; two cities
     * with null ids are also equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final CityType cityType = (CityType) o;

        return id != null ? id.equals(cityType.id) : cityType.id == null;

    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Map objects are left out of the text.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CityType");
        sb.append("{id=").append(id);
        sb.append(", subway=").append(subway);
        sb.append(", name=").append(name);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Throws NullPointerException when either city's name is null. Cities whose name values
     * compare equal yield 0 even when their ids differ, so a sorted set ordered this way keeps
     * only one of them.
     */
    @Override
    public int compareTo(final CityType another) {
        return name.getName().compareTo(another.getName().getName());
    }
}
