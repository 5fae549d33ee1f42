/*
 * Mutable country record holding its cities, an id, a name and an icon string. Identity rests on
 * the id only and ordering on the name value, the same scheme the city type uses.
 */
package com.blogspot.dordenix.underground.jaxb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("MagicNumber")
public final class CountryType implements Serializable, Comparable<CountryType> {

    private static final long serialVersionUID = 5433472591561352203L;

    /**
     * Null until setCity or addCity; getCity exposes this list itself, so changes through it
     * affect the country.
     */
    private List<CityType> city;

    private IdType id;

    private NameType name;

    private String icon;

    public CountryType() {
        super();
        city = null;
        id = null;
        name = null;
        icon = null;
    }

    public List<CityType> getCity() {
        return city;
    }

    public void setCity(final List<CityType> city) {
        this.city = city;
    }

    /**
     * Lazily creates the list; after setCity, added cities go into the caller's list.
     */
    public void addCity(final CityType city) {
        if (this.city == null) {
            this.city = new ArrayList<>();
        }
        this.city.add(city);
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

    /**
     * Cities, name and icon are ignored: any two countries with equal ids, or both with null ids,
     * are equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final CountryType that = (CountryType) o;

        return id != null ? id.equals(that.id) : that.id == null;

    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Includes the full city list, so each city's own text, with its subway and name, is expanded
     * inline.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CountryType");
        sb.append("{city=").append(city);
        sb.append(", id=").append(id);
        sb.append(", name=").append(name);
        sb.append(", icon=").append(icon);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Throws NullPointerException if either country has no name.
     */
    @Override
    public int compareTo(final CountryType another) {
        return name.getName().compareTo(another.getName().getName());
    }
}
