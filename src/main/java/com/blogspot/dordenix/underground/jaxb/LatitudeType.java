/*
 * Serializable wrapper around a nullable Float latitude with value equality and a readable string.
 */
package com.blogspot.dordenix.underground.jaxb;

import java.io.Serializable;

@SuppressWarnings("MagicNumber")
public final class LatitudeType implements Serializable {

    private static final long serialVersionUID = 7536038246271484824L;

    /**
     * No range check is applied; the setter accepts any Float, including null or NaN.
     */
    private Float latitude;

    public LatitudeType() {
        super();
        latitude = null;
    }

    public Float getLatitude() {
        return latitude;
    }

    public void setLatitude(final Float latitude) {
        this.latitude = latitude;
    }

    /**
     * Float.equals compares bit patterns, so NaN equals NaN and 0.0f differs from -0.0f; null
     * matches only null.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        final LatitudeType that = (LatitudeType) obj;

        return latitude != null ? latitude.equals(that.latitude) : that.latitude == null;

    }

    /**
     * Returns 0 for null, consistent with equals.
     */
    @Override
    public int hashCode() {
        return latitude != null ? latitude.hashCode() : 0;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("LatitudeType");
        sb.append("{latitude=").append(latitude);
        sb.append('}');
        return sb.toString();
    }
}
