/*
 * Lists the attribute names used on the program's objects, pairing each constant with its string
 * form, such as geoCode for GEO_CODE. Some forms use hyphens, such as ext-map-pic.
 */
package com.blogspot.dordenix.underground.enums;

import java.io.Serializable;

/**
 * Это перечислимый тип атрибутов различных объектов.
 */
public enum Attr implements Serializable {
	ID("id"), 
	NAME("name"), 
	GEO_CODE("geoCode"),
	ICON("icon"),
	SCHEDULES_URI("schedulesUri"),
	EXT_MAP_PIC("ext-map-pic"),
	EXT_PACKAGE_NAME("ext-package-name"),
	LINKED_TO("linkedTo"),
	TRANSIT_TIME_SECONDS("transitTimeSeconds"),
	LONGITUDE("longitude"),
	LATITUDE("latitude"),
	RADIUS_METRES("radiusMetres"),
	X("x"),
	Y("y"),
	FROM("from"),
	TO("to"),
	EXT_MAP_DATA("ext-map-data"),
	POSITION("position"),
	TO_LINE("toLine"),
	URL("url"),
	START_HOUR("startHour"),
	END_HOUR("endHour"),
	TRAIN_SPEED_MS("trainSpeedMs"),
	POI_HINT("poi-hint"),
	HI_RES_KOEF("hi-res-koef"),
	DAYS("days");
	
	Attr(String val) {
		this.value=val;
	}
	
	/**
	 * Set by the constructor. setValue changes it for all users, since each constant is one shared
	 * instance.
	 */
	private String value = null;

	/**
	 * Возвращает значение по умолчанию
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Устанавливает значение по умолчанию
	 * @param value
	 */
	public void setValue(String value) {
		this.value = value;
	}
	
	public String getName() {
		return this.name();
	}
}
