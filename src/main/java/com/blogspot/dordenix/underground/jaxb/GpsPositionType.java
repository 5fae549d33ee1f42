/*
 * Mutable GPS position composed of separate longitude, latitude and radius wrappers, any of which
 * may be null. Equality and hashing delegate to those wrappers, so two positions match only when
 * all three components are equal or both null.
 */
package com.blogspot.dordenix.underground.jaxb;

import java.io.Serializable;

@SuppressWarnings("MagicNumber")
public final class GpsPositionType implements Serializable {

    private static final long serialVersionUID = 5120642252949750474L;

    private LongitudeType longitude;

    private LatitudeType latitude;

    /**
     * Optional radius, null until set; it takes part in equality just like the coordinates.
     */
    private AreaRadiusType radiusMetres;

    public GpsPositionType() {
        super();
        longitude = null;
        latitude = null;
        radiusMetres = null;
    }

    public LatitudeType getLatitude() {
        return latitude;
    }

    public void setLatitude(final LatitudeType latitude) {
        this.latitude = latitude;
    }

    public LongitudeType getLongitude() {
        return longitude;
    }

    public void setLongitude(final LongitudeType longitude) {
        this.longitude = longitude;
    }

    public AreaRadiusType getRadiusMetres() {
        return radiusMetres;
    }

    public void setRadiusMetres(final AreaRadiusType radiusMetres) {
        this.radiusMetres = radiusMetres;
    }

    /**
     * A component that is null on one side and set on the other makes the positions unequal, even
     * if the set wrapper itself holds a null value.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final GpsPositionType that = (GpsPositionType) o;

        return (latitude != null ? latitude.equals(that.latitude) : that.latitude == null)
                && (longitude != null ? longitude.equals(that.longitude) : that.longitude == null)
                && (radiusMetres != null ? radiusMetres.equals(that.radiusMetres) : that.radiusMetres == null);

    }

    /**
     * Hashes longitude first, then latitude, then radius, multiplying by 31 at each step; a
     * position with all three null hashes to 0.
     */
    @Override
    public int hashCode() {
        int result = longitude != null ? longitude.hashCode() : 0;
        result = 31 * result + (latitude != null ? latitude.hashCode() : 0);
        result = 31 * result + (radiusMetres != null ? radiusMetres.hashCode() : 0);
        return result;
    }

    /**
     * Relies on each wrapper's own toString, so nested values appear as, for example,
     * LatitudeType{latitude=51.5}.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("GpsPositionType");
        sb.append("{latitude=").append(latitude);
        sb.append(", longitude=").append(longitude);
        sb.append(", radiusMetres=").append(radiusMetres);
        sb.append('}');
        return sb.toString();
    }
}
