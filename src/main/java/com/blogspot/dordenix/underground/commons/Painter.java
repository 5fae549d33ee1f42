/*
 * Builds station-icon drawables with a color tint. Each builder loads a red or grey base drawable
 * and calls mutate() so its filter does not change other users of the same resource. It then
 * composes a ColorMatrix, with a hue rotation first and a brightness offset second, and sets it as
 * the drawable's color filter. getIconFromStr maps a name to a numbered drawable, to one of the
 * fixed hue and brightness presets, or to a drawable found by its resource name.
 */
package com.blogspot.dordenix.underground.commons;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;

import com.blogspot.dordenix.underground.R;

public final class Painter {

	private Painter() {
	}

	// Rotates the hue by the given angle in degrees, clamped to [-180, 180]
	public static void adjustHue(ColorMatrix cm, float value) {
		// Clamps the angle, then converts degrees to radians: 90 becomes π/2, and 400 is clamped
		// to 180 and becomes π.
		value = cleanValue(value, 180f) / 180f * (float) Math.PI;
		float cosVal = (float) Math.cos(value);
		float sinVal = (float) Math.sin(value);
		// These luminance weights sum to 1, and the sin terms of each row cancel, so each row sums
		// to 1 and any grey (r = g = b) passes through unchanged.
		float lumR = 0.213f;
		float lumG = 0.715f;
		float lumB = 0.072f;
		// A row-major 4x5 matrix in which each row is R, G, B, A plus an offset. The offsets are
		// zero and the alpha row copies alpha unchanged.
		float[] mat = new float[] {
				lumR + cosVal * (1 - lumR) + sinVal * (-lumR),
				lumG + cosVal * (-lumG) + sinVal * (-lumG),
				lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
				lumR + cosVal * (-lumR) + sinVal * (0.143f),
				lumG + cosVal * (1 - lumG) + sinVal * (0.140f),
				lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
				lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)),
				lumG + cosVal * (-lumG) + sinVal * (lumG),
				lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0, 0, 0,
				0, 1, 0, 0, 0, 0, 0, 1 };
		// postConcat applies the rotation after whatever cm already holds.
		cm.postConcat(new ColorMatrix(mat));
	}

	public static void adjustBrightness(ColorMatrix cm, float value) {
		// Reduces to b = -127.5 * value, so positive values darken and negative values lighten:
		// 0.7 gives -89.25 and -0.2 gives 25.5.
		float b = value + 1;
		b = 255 * (-0.5f * b + 0.5f);

		// Indices 4, 9 and 14 are the offset column of the R, G and B rows. They are overwritten,
		// not added to, so any earlier offset in cm is replaced, and cm.set writes the array back.
		float[] mat = cm.getArray();

		mat[4] = b; // Don't change the relation between any two factors!!!
		mat[9] = b; // Don't change the relation between any two factors!!!
		mat[14] = b;// Don't change the relation between any two factors!!!
		cm.set(mat);
	}

	/**
	 * Clamps pVal to [-pLimit, pLimit].
	 */
	private static float cleanValue(float pVal, float pLimit) {
		return Math.min(pLimit, Math.max(-pLimit, pVal));
	}

	/**
	 * Hue runs before brightness, so the brightness offsets end up in the combined matrix instead
	 * of being rotated by the hue step.
	 */
	public static Drawable getHDrawableColor(Activity ctx, float hueValue, float brightValue) {
		Drawable d = ctx.getResources().getDrawable(R.drawable.ic_list_station_h_red)
				.mutate();
		ColorMatrix cm = new ColorMatrix();
		adjustHue(cm, hueValue);
		adjustBrightness(cm, brightValue);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
		d.setColorFilter(filter);
		return d;
	}

	public static Drawable getVDrawableColor(Activity ctx, float hueValue, float brightValue) {
		Drawable d = ctx.getResources().getDrawable(R.drawable.ic_list_station_v_red)
				.mutate();
		ColorMatrix cm = new ColorMatrix();
		adjustHue(cm, hueValue);
		adjustBrightness(cm, brightValue);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
		d.setColorFilter(filter);
		return d;
	}

	/**
	 * The grey base gets no hue rotation, only the brightness offset.
	 */
	public static Drawable getHDrawableMono(Activity ctx, float brightValue) {
		Drawable d = ctx.getResources().getDrawable(R.drawable.ic_list_station_h_grey)
				.mutate();
		ColorMatrix cm = new ColorMatrix();
		adjustBrightness(cm, brightValue);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
		d.setColorFilter(filter);
		return d;
	}

	public static Drawable getVDrawableMono(Activity ctx, float brightValue) {
		Drawable d = ctx.getResources().getDrawable(R.drawable.ic_list_station_v_grey)
				.mutate();
		ColorMatrix cm = new ColorMatrix();
		adjustBrightness(cm, brightValue);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
		d.setColorFilter(filter);
		return d;
	}

	/**
	 * A null name returns null.
	 */
	public static Drawable getIconFromStr(String str, Activity ctx) {
		if (str == null) {
			return null;
		} else {
			Drawable d = null;
			float bright = 0.7f;
			// Only the listed short names are read as "a" + name, so "6x" loads "a6x". Other names
			// under three characters go on to the lookup below.
			if (str.length() < 3) {
				if ("1".equals(str) || "2".equals(str) || "3".equals(str)
						|| "4".equals(str) || "5".equals(str) || "6".equals(str)
						|| "6x".equals(str) || "7".equals(str)
						|| "7x".equals(str)) {
					d = readDrawable("a" + str, ctx);
				}
			}
			// d is still null here only when the numbered branch did not apply.
			if (d == null) {
				if ("black_h".equals(str)) {
					d = getHDrawableMono(ctx, bright);
				} else if ("black_v".equals(str)) {
					d = getVDrawableMono(ctx, bright);
				} else if ("ic_list_station_h_blue".equals(str)) {
					d = getHDrawableColor(ctx, -143, 0);
				} else if ("ic_list_station_h_brown".equals(str)) {
					d = getHDrawableColor(ctx, 48, -0.2f);
				} else if ("ic_list_station_h_cyan".equals(str)) {
					d = getHDrawableColor(ctx, -180, -0.4f);
				} else if ("ic_list_station_h_green".equals(str)) {
					d = getHDrawableColor(ctx, 112, -0.2f);
				} else if ("ic_list_station_h_light_cyan".equals(str)) {
					d = getHDrawableColor(ctx, -180, -0.8f);
				} else if ("ic_list_station_h_light_green".equals(str)) {
					d = getHDrawableColor(ctx, 112, -0.9f);
				} else if ("ic_list_station_h_orange".equals(str)) {
					d = getHDrawableColor(ctx, 38, -0.7f);
				} else if ("ic_list_station_h_purple".equals(str)) {
					d = getHDrawableColor(ctx, -70, 0f);
				} else if ("ic_list_station_h_very_cyan".equals(str)) {
					d = getHDrawableColor(ctx, -180, -1.2f);
				} else if ("ic_list_station_h_yellow".equals(str)) {
					d = getHDrawableColor(ctx, 60, -1.2f);
				} else if ("ic_list_station_v_blue".equals(str)) {
					d = getVDrawableColor(ctx, -143, 0);
				} else if ("ic_list_station_v_brown".equals(str)) {
					d = getVDrawableColor(ctx, 48, -0.2f);
				} else if ("ic_list_station_v_cyan".equals(str)) {
					d = getVDrawableColor(ctx, -180, -0.4f);
				} else if ("ic_list_station_v_green".equals(str)) {
					d = getVDrawableColor(ctx, 112, -0.2f);
				} else if ("ic_list_station_v_light_cyan".equals(str)) {
					d = getVDrawableColor(ctx, -180, -0.8f);
				} else if ("ic_list_station_v_light_green".equals(str)) {
					d = getVDrawableColor(ctx, 112, -0.9f);
				} else if ("ic_list_station_v_orange".equals(str)) {
					d = getVDrawableColor(ctx, 38, -0.7f);
				} else if ("ic_list_station_v_purple".equals(str)) {
					d = getVDrawableColor(ctx, -70, 0f);
				} else if ("ic_list_station_v_very_cyan".equals(str)) {
					d = getVDrawableColor(ctx, -180, -1.2f);
				} else if ("ic_list_station_v_yellow".equals(str)) {
					d = getVDrawableColor(ctx, 60, -1.2f);
				} else if ("rose_h".equals(str)) {
					d = getHDrawableColor(ctx, -40, -0.5f);
				} else if ("rose_v".equals(str)) {
					d = getVDrawableColor(ctx, -40, -0.5f);
				} else {
					// Any other name is taken as a drawable resource name, and an unknown name
					// ends in a RuntimeException from readDrawable.
					d = readDrawable(str, ctx);
				}
			}
			return d;
		}
	}

	/**
	 * getIdentifier returns 0 for an unknown name, and getDrawable then throws NotFoundException.
	 * That exception is rethrown unchecked with the name, so this method never returns null.
	 */
	public static Drawable readDrawable(String resName, Activity ctx) {
		Drawable r = null;
		try {
			r = ctx.getResources().getDrawable(
					ctx.getResources().getIdentifier(resName, "drawable",
							ctx.getPackageName()));
		} catch (Resources.NotFoundException e) {
			throw new RuntimeException("Resource not found: " + resName, e);
		}
		return r;
	}

}
