/*
 * Value object naming a target line and a set of integer positions for a transfer to it; both
 * fields start null and are set through plain setters, and equality, hashing and toString use
 * exactly these two fields.
 */
package com.blogspot.dordenix.underground.jaxb;

import java.io.Serializable;
import java.util.Set;

/**
 * Переход на линию toLine с набором позиций
 */
public final class TransitType implements Serializable {
    private static final long serialVersionUID = -6194311306010729929L;

    private Set<Integer> positions = null;
    private Long toLine = null;

    /**
     * The setter stores the given set and this getter returns it as is, with no copy.
     */
    public Set<Integer> getPositions() {
        return positions;
    }

    public void setPositions(Set<Integer> newPositions) {
        this.positions = newPositions;
    }

    public Long getToLine() {
        return toLine;
    }

    public void setToLine(Long newToLine) {
        this.toLine = newToLine;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        TransitType that = (TransitType)obj;

        // Null fields compare equal only to null, so two fresh instances are equal and both hash
        // to 0.
        if (positions != null?!positions.equals(that.positions):that.positions != null) return false;
        if (toLine != null?!toLine.equals(that.toLine):that.toLine != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        result = (positions != null?positions.hashCode():0);
        result = 31 * result + (toLine != null?toLine.hashCode():0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("TransitType");
        sb.append("{positions=").append(positions);
        sb.append(", toLine=").append(toLine);
        sb.append('}');
        return sb.toString();
    }
}
