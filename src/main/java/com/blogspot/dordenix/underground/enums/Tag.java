/*
 * Lists the tag names of the program's objects, each constant paired with its string form, and
 * maps strings back to constants. A string that matches no tag raises VersionTooOldException
 * rather than IllegalArgumentException, so callers can tell an unknown tag apart from other
 * errors.
 */
package com.blogspot.dordenix.underground.enums;

import com.blogspot.dordenix.underground.exception.VersionTooOldException;

import java.io.Serializable;

/**
 * Это перечислимый тип тэгов различных объектов.
 */
public enum Tag implements Serializable {
	COUNTRIES("countries"),
	COUNTRY("country"),
	CITY("city"),
	SUBWAY("subway"),
	LINE("line"),
	STATION("station"),
	LINKED_TO_STATION("linked-to-station"),
	GPS("gps"),
	MAP("map"),
	TRANSITION_TO_STATION("transition-to-station"),
	EXIT("exit"),
	TRANSIT("transit"),
	OTHERS("others"),
	MAP_OBJECT("map-object"),
	PROPERTY("property"),
	WAS("was"),
	WA("wa"),
	VERSION_CHANGED_TO_001("version-changed-to-001"),
	VERSION_CHANGED_TO_002("version-changed-to-002"),
	VERSION_CHANGED_TO_003("version-changed-to-003"),
	VERSION_CHANGED_TO_004("version-changed-to-004"),
	VERSION_CHANGED_TO_010("version-changed-to-010"),
	VERSION_CHANGED_TO_020("version-changed-to-020");

	Tag(String val) {
		this.value=val;
	}
	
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

	/**
	 * Возвращает значение для enum
	 * @throws VersionTooOldException 
	 */
	public static Tag fromValue(String val) throws VersionTooOldException {
		// Linear search comparing each constant's string form, e.g. linked-to-station returns
		// LINKED_TO_STATION. A null value matches nothing and ends in the exception.
		for (Tag curEnum : Tag.values()) {
			if (curEnum.getValue().equals(val)) { 
				return curEnum; 
			}	
		}
		throw new VersionTooOldException("Value '" 
				+ val + "' was not found in enum '" + Tag.class.getName() + "' !");
	}
	
	/**
	 * Looks a tag up by its Java constant name instead, e.g. LINKED_TO_STATION, and throws
	 * IllegalArgumentException when no constant has that name.
	 */
	public static Tag fromName(String s) {
		for (Tag curEnum : Tag.values()) {
			if (curEnum.getName().equals(s)) { 
				return curEnum; 
			}	
		}
		throw new IllegalArgumentException("Enum's ellement with name '" 
				+ s + "' was'nt found in enum '" + Tag.class.getName() + "' !");
	}
}
