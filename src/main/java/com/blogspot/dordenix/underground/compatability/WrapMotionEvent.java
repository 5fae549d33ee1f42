/*
 * Wraps a MotionEvent behind a static factory and passes each reading straight through, so callers
 * reach the event only through the calls exposed here.
 */
package com.blogspot.dordenix.underground.compatability;

import android.view.MotionEvent;

/**
 * Touch event as the map reads it, pointer by pointer.
 */
public final class WrapMotionEvent {
	private final MotionEvent event;

	/**
	 * Private, so wrap is the only way to get an instance.
	 */
	private WrapMotionEvent(MotionEvent event) {
		this.event = event;
	}

	public static WrapMotionEvent wrap(MotionEvent event) {
		return new WrapMotionEvent(event);
	}

	public int getAction() {
		return event.getAction();
	}

	public float getX() {
		return event.getX();
	}

	public float getY() {
		return event.getY();
	}

	/**
	 * pointerIndex is a position among the event's current pointers, not a pointer id.
	 */
	public float getX(int pointerIndex) {
		return event.getX(pointerIndex);
	}

	public float getY(int pointerIndex) {
		return event.getY(pointerIndex);
	}

	public float getXPrecision() {
		return event.getXPrecision();
	}

	public float getYPrecision() {
		return event.getYPrecision();
	}
}
