/*
 * Serializable wrapper around a single nullable longitude. Its equals, hashCode and toString all
 * work on that one value.
 */
package com.blogspot.dordenix.underground.jaxb;

import java.io.Serializable;

/**
 * Longitude
 */
public final class LongitudeType implements Serializable {
	/** Unique classID for Serializable. */
	private static final long serialVersionUID = -4763908118026191088L;
	private Float longitude = null;

	public Float getLongitude() {
		return longitude;
	}
	public void setLongitude(Float longitude) {
		this.longitude = longitude;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;

		LongitudeType that = (LongitudeType) obj;

		// Float.equals is used rather than ==, so NaN equals NaN and 0.0f differs from -0.0f. A
		// null longitude equals only another null longitude.
		if (longitude != null ? !longitude.equals(that.longitude) : that.longitude != null) return false;

		return true;
	}
	@Override
	public int hashCode() {
		return longitude != null ? longitude.hashCode() : 0;
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("LongitudeType");
		sb.append("{longitude=").append(longitude);
		sb.append('}');
		return sb.toString();
	}
}
