package com.blogspot.dordenix.underground.enums;

import java.io.Serializable;

/**
 * Speed of the move and zoom animations; the value is what the settings store.
 */
public enum AnimationSpeed implements Serializable {
	VERY_SLOW("-2"),
	SLOW("-1"),
	NORMAL("0"),
	FAST("1"),
	VERY_FAST("2");

	/**
	 * An unset preference reads as "0", which is NORMAL.
	 */
	AnimationSpeed(String val) {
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
	 * Возвращает значение для enum
	 */
	public static AnimationSpeed fromValue(String val) {
		for (AnimationSpeed curEnum : AnimationSpeed.values()) {
			if (curEnum.getValue().equals(val)) { 
				return curEnum; 
			}	
		}
		throw new IllegalArgumentException("Value '" 
				+ val + "' was not found in enum '" + AnimationSpeed.class.getName() + "' !");
	}
}
