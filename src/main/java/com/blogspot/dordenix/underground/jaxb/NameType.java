/*
 * Serializable holder of one name string whose equality and hash follow that string; a null name
 * equals only another null name.
 */
package com.blogspot.dordenix.underground.jaxb;

import java.io.Serializable;

/**
 * Name of a data object.
 */
public final class NameType implements Serializable {
	/** Unique classID for Serializable. */
	private static final long serialVersionUID = 3405563120945523791L;
	private String name = null;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		NameType that = (NameType) o;

		return name != null ? name.equals(that.name) : that.name == null;
	}
	@Override
	public int hashCode() {
		// A null name hashes to 0, which matches equals treating two null names as equal.
		return name != null ? name.hashCode() : 0;
	}
}
