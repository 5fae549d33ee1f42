/*
 * Describes one connection from a station to another station. It holds the travel time, an
 * hour-of-day window, a disabled flag and a time coefficient. It answers two questions for the
 * code that reads it: how long the hop takes and whether it runs at a given moment. setLinkedTo
 * also sets a transient flag from the target id, and isWorkTime reads that flag, so the target
 * must be set through that setter for the flag to be right. Equality and hashing use only the
 * target and the stored time.
 */
package com.blogspot.dordenix.underground.jaxb;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Link with another station
 */
public final class LinkType implements Serializable {
	/** Unique classID for Serializable. */
	private static final long serialVersionUID = -2050514348645539366L;
	private IdType linkedTo = null;
	private Long transitTimeSeconds = null;
    private Boolean disabled = false;
    /**
     * fromHour and toHour form an inclusive hour-of-day window (0 to 23). The defaults cover the
     * whole day.
     */
    private Integer fromHour = 0;
    private Integer toHour = 23;
    private Long tmpBuffer = null;
    /**
     * Multiplies the stored time in getTransitTimeSeconds. A value of 1 leaves the time unchanged.
     */
    private Float timeKoeff = 1f;

	// stations in msk
    private transient boolean isMsk = false;

    public LinkType() {
        timeKoeff = 1f;
    }

    public Long getTmpBuffer() {
        return tmpBuffer;
    }

    public void setTmpBuffer(Long tmpBuffer) {
        this.tmpBuffer = tmpBuffer;
    }

    public IdType getLinkedTo() {
		return linkedTo;
	}
	public void setLinkedTo(IdType linkedTo) {
		this.linkedTo = linkedTo;
        // A null target leaves the flag at its previous value.
        if(linkedTo != null) {
            // Integer division: an id of 1011234 gives ctId 101 and lnId 10112. The flag is set
            // when ctId is one of the three listed values and lnId is none of the three excluded
            // ones.
            long ctId = linkedTo.getId()/10000L;
            long lnId = linkedTo.getId()/100L;
            isMsk = (ctId == 101L || ctId == 110L || ctId == 111L)
                    && lnId != 11013L && lnId != 10113L && lnId != 11113L;
        }
	}
    public Long getTransitTimeSeconds() {
		if(transitTimeSeconds == null) {
			// With no stored time, a fixed default is returned and the coefficient is not applied.
			return 157L;
		} else if (timeKoeff == null || (timeKoeff > 0.95f && timeKoeff < 1.05f)) {
            return transitTimeSeconds;
        } else {
            return (long) (transitTimeSeconds * timeKoeff);
        }
	}
	/** The time as stored, before the default and the coefficient apply. */
	public Long getStoredTransitTimeSeconds() {
		return transitTimeSeconds;
	}
	public void setTransitTimeSeconds(Long transitTimeSeconds) {
		this.transitTimeSeconds = transitTimeSeconds;
	}

    public Float getTimeKoeff() {
        return timeKoeff;
    }

    public void setTimeKoeff(Float timeKoeff) {
        this.timeKoeff = timeKoeff;
    }

    public Integer getFromHour() {
        return fromHour;
    }

    public void setFromHour(Integer fromHour) {
        this.fromHour = fromHour;
    }

    public Integer getToHour() {
        return toHour;
    }

    public void setToHour(Integer toHour) {
        this.toHour = toHour;
    }

    @Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;

		LinkType linkType = (LinkType) obj;

		// Hours, the disabled flag and the coefficient are ignored, so two links with different
		// schedules are equal. hashCode uses the same two fields.
		if (linkedTo != null ? !linkedTo.equals(linkType.linkedTo) : linkType.linkedTo != null) return false;
		if (transitTimeSeconds != null ? !transitTimeSeconds.equals(linkType.transitTimeSeconds) : linkType.transitTimeSeconds != null)
			return false;

		return true;
	}
	@Override
	public int hashCode() {
		int result = linkedTo != null ? linkedTo.hashCode() : 0;
		result = 31 * result + (transitTimeSeconds != null ? transitTimeSeconds.hashCode() : 0);
		return result;
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("LinkType");
		sb.append("{disabled=").append(disabled);
		sb.append(", linkedTo=").append(linkedTo);
		sb.append(", transitTimeSeconds=").append(transitTimeSeconds);
        sb.append(", fromHour=").append(fromHour);
        sb.append(", toHour=").append(toHour);
        sb.append(", tmpBuffer=").append(tmpBuffer);
		sb.append('}');
		return sb.toString();
	}

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Reads the hour in the device's default time zone. A null time means the current moment.
     */
    private int getCurrentHour(Long curTime) {
        Calendar cal = Calendar.getInstance();
        if(curTime != null) {
            cal.setTimeInMillis(curTime);
        }
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    public boolean isWorkTime(Long curTime) {
        int curHour = getCurrentHour(curTime);
        // Inclusive at both ends: a 6–23 window accepts hour 23 and rejects hour 5. A flagged link
        // is also accepted at hour 0. If fromHour is greater than toHour, no hour passes except
        // that hour-0 case.
        return ((curHour >= fromHour && curHour <= toHour) || (isMsk && curHour == 0));
    }
}
