package com.blogspot.dordenix.underground.jaxb;

import java.io.Serializable;

/**
 * Identifier of a data object; objects holding it compare by the id value.
 */
public final class IdType implements Serializable {
	/** Unique classID for Serializable. */
	private static final long serialVersionUID = -2217470618264839146L;
	private Long id = null;

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		IdType that = (IdType) o;

		return id != null ? id.equals(that.id) : that.id == null;
	}
	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}
}
