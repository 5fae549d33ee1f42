/*
 * Station record: id, name, GPS and map positions, two lists of outgoing LinkType (linked and
 * transition), a transit set, an exit, favourite marking, and the distance and bestTime values.
 * Identity is the id alone. compareTo orders by favourite name when both stations are favourites
 * and by station name otherwise. The lists and the set stay null until a setter or an add method
 * creates them.
 */
package com.blogspot.dordenix.underground.jaxb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tube station (full info)
 */
public final class StationType implements Serializable, Comparable<StationType> {
	/** Unique classID for Serializable. */
	private static final long serialVersionUID = 9002023127641915183L;
	private List<LinkType> linkedToStation = null;
	private List<LinkType> transitionToStation = null;
	private GpsPositionType gps = null;
	private MapPositionType map = null;
	/**
	 * distance and bestTime are not copied by setFromOther and are not part of equality.
	 */
	private Double distance = null;
	private IdType id = null;
	private NameType name = null;
	private String icon = null;
    private TransitType exit = null;
    private Set<TransitType> transit = null;
    private Boolean favore = false;
    private String favName = null;
    private Long bestTime = null;
    private String schedulesUrl = null;

    /**
     * Copies references, not contents, so both stations share the same lists, set and position
     * objects. distance and bestTime keep their current values.
     */
    public void setFromOther(StationType other) {
        this.linkedToStation = other.linkedToStation;
        this.transitionToStation = other.transitionToStation;
        this.gps = other.gps;
        this.map = other.map;
        this.id = other.id;
        this.name = other.name;
        this.icon = other.icon;
        this.favore = other.favore;
        this.favName = other.favName;
        this.exit = other.exit;
        this.transit = other.transit;
        this.schedulesUrl = other.schedulesUrl;
    }

    public String getSchedulesUrl() {
        return schedulesUrl;
    }

    public void setSchedulesUrl(String schedulesUrl) {
        this.schedulesUrl = schedulesUrl;
    }

    public GpsPositionType getGps() {
		return gps;
	}
	public void setGps(GpsPositionType gps) {
		this.gps = gps;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public IdType getId() {
		return id;
	}
	public void setId(IdType id) {
		this.id = id;
	}
    public Long getBestTime() {
        return bestTime;
    }
    public void setBestTime(Long bestTime) {
        this.bestTime = bestTime;
    }
	public List<LinkType> getLinkedToStation() {
		return linkedToStation;
	}
	public void setLinkedToStation(List<LinkType> linkedToStation) {
		this.linkedToStation = linkedToStation;
	}
    /**
     * Creates the list on first add. Order is kept and duplicates are allowed.
     */
    public void addLinkedToStation(LinkType link) {
        if(linkedToStation == null) {
            linkedToStation = new ArrayList<LinkType>();
        }
        linkedToStation.add(link);
    }
    public void addTransitionToStation(LinkType link) {
        if(transitionToStation == null) {
            transitionToStation = new ArrayList<LinkType>();
        }
        transitionToStation.add(link);
    }

    public MapPositionType getMap() {
		return map;
	}
	public void setMap(MapPositionType map) {
		this.map = map;
	}
	public NameType getName() {
		return name;
    }
	public void setName(NameType name) {
		this.name = name;
	}
	public List<LinkType> getTransitionToStation() {
		return transitionToStation;
	}
	public void setTransitionToStation(List<LinkType> transitionToStation) {
		this.transitionToStation = transitionToStation;
	}

    public TransitType getExit() {
        return exit;
    }

    public void setExit(TransitType exit) {
        this.exit = exit;
    }

    public Set<TransitType> getTransit() {
        return transit;
    }

    public void setTransit(Set<TransitType> transit) {
        this.transit = transit;
    }

    /**
     * HashSet drops an element that equals one already present.
     */
    public void addTransit(TransitType transitType) {
        if(transit == null) {
            transit = new HashSet<TransitType>();
        }
        this.transit.add(transitType);
    }

    @Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		StationType that = (StationType) o;

		// Only the id is compared, so two records with different links or names but the same id
		// are equal. hashCode uses the id too.
		if (id != null ? !id.equals(that.id) : that.id != null) return false;

		return true;
	}
	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}
	
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("StationType");
		sb.append("{gps=").append(gps);
		sb.append(", linkedToStation=").append(linkedToStation);
		sb.append(", transitionToStation=").append(transitionToStation);
		sb.append(", map=").append(map);
		sb.append(", id=").append(id);
		sb.append(", name=").append(name);
		sb.append(", icon=").append(icon);
		sb.append('}');
		return sb.toString();
	}

    @Override
    public int compareTo(StationType o) {
        // If only one station is a favourite, comparison falls back to names, so favourites are
        // not grouped first. For example, a favourite "Home" against a non-favourite "Bank"
        // compares "Home" with "Bank".
        if(this.favore && o.isFavore()) {
            return this.favName.compareTo(o.getFavName());
        } else {
            return name.getName().compareTo(o.getName().getName());
        }
    }

    public String getFavName() {
        return favName;
    }

    public void setFavName(String favName) {
        this.favName = favName;
    }

    public boolean isFavore() {
        return favore;
    }

    public void setFavore(boolean favore) {
        this.favore = favore;
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }
}
