/*
 * Serializable wrapper around a nullable Float radius, with value equality, a matching hash and a
 * readable string form.
 */
package com.blogspot.dordenix.underground.jaxb;

import java.io.Serializable;

@SuppressWarnings("MagicNumber")
public final class AreaRadiusType implements Serializable {

    private static final long serialVersionUID = -2003791658722872242L;

    /**
     * Null until set; every method below treats null as a legitimate value rather than an error.
     */
    private Float areaRadius;

    public AreaRadiusType() {
        super();
        areaRadius = null;
    }

    public Float getAreaRadius() {
        return areaRadius;
    }

    public void setAreaRadius(final Float areaRadius) {
        this.areaRadius = areaRadius;
    }

    /**
     * Uses Float.equals, so two NaN radii are equal while 0.0f and -0.0f are not; null equals only
     * null.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final AreaRadiusType that = (AreaRadiusType) o;

        return areaRadius != null ? areaRadius.equals(that.areaRadius) : that.areaRadius == null;

    }

    /**
     * Null hashes to 0, consistent with equals treating two null radii as equal.
     */
    @Override
    public int hashCode() {
        return areaRadius != null ? areaRadius.hashCode() : 0;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("AreaRadiusType");
        sb.append("{areaRadius=").append(areaRadius);
        sb.append('}');
        return sb.toString();
    }
}
