/*
 * Serializable container for a list of countries, with equality and hashing delegated to that
 * list.
 */
package com.blogspot.dordenix.underground.jaxb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("MagicNumber")
public final class CountriesType implements Serializable {

    private static final long serialVersionUID = 5530714936209442138L;

    /**
     * Null until setCountry or addCountry; getCountry returns this same list rather than a copy.
     */
    private List<CountryType> country;

    public CountriesType() {
        super();
        country = null;
    }

    public List<CountryType> getCountry() {
        return country;
    }

    public void setCountry(final List<CountryType> country) {
        this.country = country;
    }

    /**
     * Allocates the list on first use, so a container that has only ever been added to never
     * exposes null.
     */
    public void addCountry(final CountryType country) {
        if (this.country == null) {
            this.country = new ArrayList<>();
        }
        this.country.add(country);
    }

    /**
     * Compares lists element by element in order via List.equals, so a null list and an empty list
     * are not equal, and reordered countries make two containers unequal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final CountriesType that = (CountriesType) o;

        return country != null ? country.equals(that.country) : that.country == null;

    }

    @Override
    public int hashCode() {
        return country != null ? country.hashCode() : 0;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CountriesType");
        sb.append("{country=").append(country);
        sb.append('}');
        return sb.toString();
    }
}
