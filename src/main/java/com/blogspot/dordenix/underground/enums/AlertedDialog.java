/*
 * Names the dialogs the application tracks as its alerted dialog. Each one is paired with an
 * integer code, and a dialog can be looked up by that code or by its constant name.
 */
package com.blogspot.dordenix.underground.enums;

import java.io.Serializable;

/**
 * Здесь хранятся имена диалогов по умолчанию (а какие нафиг еще? J)
 */
public enum AlertedDialog implements Serializable {
	NONE(0),
	DLG_CLEAR_ROUTE(1),
	DLG_FAV_STATION(2),
	DLG_FAV_ROUTE(3),
	DLG_ROUTE_INFO(4),
	DLG_DEL_FAV_CONFIRM(5),	
	DLG_ROUTE_INFO2(6),
	DLG_SEL_NEAREST_STAT(7);
	
	AlertedDialog(Integer val) {
		this.value=val;
	}
	
	/**
	 * Set by the constructor. setValue changes it for the whole process, because each enum
	 * constant is a single shared instance.
	 */
	private Integer value = null;

	/**
	 * Возвращает значение по умолчанию
	 */
	public Integer getValue() {
		return value;
	}

	/**
	 * Устанавливает значение по умолчанию
	 * @param value
	 */
	public void setValue(Integer value) {
		this.value = value;
	}
	
	public String getName() {
		return this.name();
	}
	
	/**
	 * Linear search by code, e.g. fromValue(4) returns DLG_ROUTE_INFO. A null or unknown code
	 * matches nothing and throws IllegalArgumentException.
	 */
	public static AlertedDialog fromValue(Integer val) {
		for (AlertedDialog curEnum : AlertedDialog.values()) {
			if (curEnum.getValue().equals(val)) { 
				return curEnum; 
			}	
		}
		throw new IllegalArgumentException("Value '" 
				+ val + "' was not found in enum '" + AlertedDialog.class.getName() + "' !");
	}
	
	/**
	 * Matches the Java constant name, such as DLG_FAV_ROUTE, not the integer code.
	 */
	public static AlertedDialog fromName(String s) {
		for (AlertedDialog curEnum : AlertedDialog.values()) {
			if (curEnum.getName().equals(s)) { 
				return curEnum; 
			}	
		}
		throw new IllegalArgumentException("Enum's ellement with name '" 
				+ s + "' was'nt found in enum '" + AlertedDialog.class.getName() + "' !");
	}
}
