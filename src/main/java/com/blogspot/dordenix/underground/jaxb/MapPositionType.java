/*
 * Holds stored x and y map coordinates plus a scale. The getters return each coordinate divided by
 * the scale, while equals, hashCode and toString use the raw stored values, so the scale changes
 * what callers read but not identity.
 */
package com.blogspot.dordenix.underground.jaxb;

import java.io.Serializable;

/**
 * Position on map
 */
public final class MapPositionType implements Serializable {
	/** Unique classID for Serializable. */
	private static final long serialVersionUID = 5378200582268858574L;
	private Long x = null;
	private Long y = null;
    private float scale = 1f;

	public Long getX() {
		// Float division truncated toward zero: x 300 with scale 2 gives 150, and with scale 0.5
		// gives 600. A zero scale makes the quotient infinite, which the cast clamps to
		// Long.MAX_VALUE for positive x.
		return (long) (x/scale);
	}
	public void setX(Long x) {
		this.x = x;
	}
	public Long getY() {
		return (long) (y/scale);
	}
	public void setY(Long y) {
		this.y = y;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		MapPositionType that = (MapPositionType) o;

		// Only the raw coordinates are compared; the scale is not part of equality.
		if (x != null ? !x.equals(that.x) : that.x != null) return false;
		if (y != null ? !y.equals(that.y) : that.y != null) return false;

		return true;
	}
	@Override
	public int hashCode() {
		int result = x != null ? x.hashCode() : 0;
		result = 31 * result + (y != null ? y.hashCode() : 0);
		return result;
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("MapPositionType");
		sb.append("{x=").append(x);
		sb.append(", y=").append(y);
		sb.append('}');
		return sb.toString();
	}

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }
}
