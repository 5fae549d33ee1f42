/*
 * Holds a static String-array range copy that delegates to Arrays.copyOfRange.
 */
package com.blogspot.dordenix.underground.compatability;

import java.util.Arrays;

/**
 * Array helpers.
 */
public final class WrapArrays {

	private WrapArrays() {
	}

	/**
	 * Slots past the end of original come back null.
	 */
	public static String[] copyOfRange(String[] original, int from, int to) {
		return Arrays.copyOfRange(original, from, to);
	}
}
