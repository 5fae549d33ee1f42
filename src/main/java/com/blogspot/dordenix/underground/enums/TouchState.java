package com.blogspot.dordenix.underground.enums;

import java.io.Serializable;

/**
 * Здесь хранятся состояния канвы 
 */
public enum TouchState implements Serializable {
	NONE(0),
	DRAG(1),
	ZOOM(2),
	DOUBLE_TAP(3);
	
	TouchState(Integer val) {
		this.value=val;
	}
	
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
}
