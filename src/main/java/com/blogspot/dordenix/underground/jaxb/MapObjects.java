package com.blogspot.dordenix.underground.jaxb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Object drawn on the map besides stations (a place of interest, a railway station); its
 * properties reuse StationType as holders.
 */
public final class MapObjects implements Serializable {
	/** Unique classID for Serializable. */
	private static final long serialVersionUID = -4417231094532211370L;
	/** Its place on the map, scaled as the stations' places are. */
	private final MapPositionType position = new MapPositionType();
	private String icon = null;
	private String name = null;
	private String geoCode = null;
	private final List<StationType> properties = new ArrayList<StationType>();

	public Long getX() {
		return position.getX();
	}
	public void setX(Long x) {
		position.setX(x);
	}
	public Long getY() {
		return position.getY();
	}
	public void setY(Long y) {
		position.setY(y);
	}
	public void setScale(float scale) {
		position.setScale(scale);
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getGeoCode() {
		return geoCode;
	}
	public void setGeoCode(String geoCode) {
		this.geoCode = geoCode;
	}
	public List<StationType> getProperties() {
		return properties;
	}
	public void addProperty(StationType property) {
		properties.add(property);
	}
}
