/*
 * Animates the map's zoom by multiplying the shared image matrix by a fixed factor on each tick
 * until its scale reaches a target, pivoting about a given point. The constructor picks the factor
 * from the speed and flips it for zooming out. Each tick scales MainScreen.matrix, copies it into
 * fmatrix, clamps the last step so the scale lands exactly on the target, and hides overlay
 * layers. On stopping it turns bitmap filtering back on and resyncs the object layer. The timer
 * runs for at most 2000 ms at 1 ms intervals.
 */
package com.blogspot.dordenix.underground.timers;

import android.graphics.Matrix;
import android.os.CountDownTimer;

import com.blogspot.dordenix.underground.MainScreen;
import com.blogspot.dordenix.underground.enums.AnimationSpeed;

public final class ZoomAnimator extends CountDownTimer {

	private final MainScreen mainScr;
	private final float targetScale;
	/**
	 * Per-tick multiplier, greater than 1 to zoom in and less than 1 to zoom out; the final tick
	 * overwrites it with the exact remaining ratio.
	 */
	private float scale;
	private final float atX;
	private final float atY;
	/**
	 * Once set, every later tick returns early while the timer runs on until onFinish.
	 */
	private boolean stopMove = false;

	public ZoomAnimator(final MainScreen mainScreen, final float scaleTarget,
			final float pointX, final float pointY, final AnimationSpeed speed) {
		super(2000, 1);
		if (mainScreen == null) {
			throw new IllegalArgumentException("view is null !!!");
		}

		mainScr = mainScreen;
		targetScale = scaleTarget;

		float koef;
		// Factors run from 1.02 (VERY_SLOW) to 1.06 (VERY_FAST), with 1.07 for any other value,
		// including null.
		if (speed == AnimationSpeed.VERY_SLOW) {
			koef = 1.02f;
		} else if (speed == AnimationSpeed.SLOW) {
			koef = 1.03f;
		} else if (speed == AnimationSpeed.NORMAL) {
			koef = 1.04f;
		} else if (speed == AnimationSpeed.FAST) {
			koef = 1.05f;
		} else if (speed == AnimationSpeed.VERY_FAST) {
			koef = 1.06f;
		} else {
			koef = 1.07f;
		}

		// not zoom in
		if (!(mainScr.fmatrix[Matrix.MSCALE_X] < targetScale)) {
			// zoom out
			koef = 1.0f / koef;
		}

		scale = koef;
		atX = pointX;
		atY = pointY;
		stopMove = false;

		mainScr.view.getDrawable().setFilterBitmap(mainScr.useFsaa);

	}

	@Override
	public void onFinish() {
		if (mainScr.isForeground()) {
			mainScr.syncObjectLayerToMain(false);
		}
	}

	@Override
	public void onTick(long millisUntilFinished) {

		if (!mainScr.isForeground()) {
			return;
		}
		if (mainScr.view == null) {
			return;
		}
		if (stopMove) {
			return;
		}

		boolean scaleChanged = false;

		// zoom in
		if (scale > 1.0f && mainScr.fmatrix[Matrix.MSCALE_X] < targetScale) {
			// out of bounds
			if ((mainScr.fmatrix[Matrix.MSCALE_X] * scale) >= targetScale) {
				// Example: from scale 1.0 to target 2.0 at 1.04, seventeen ticks reach about
				// 1.948. The next step would give about 2.026, so the scale becomes 2.0 / 1.948 ≈
				// 1.027 and lands on exactly 2.0.
				scale = targetScale / mainScr.fmatrix[Matrix.MSCALE_X];
				stopMove = true;
			}
			mainScr.matrix.postScale(scale, scale, atX, atY);
			// Keep fmatrix in step with the matrix, since the next tick reads the current scale
			// from fmatrix[Matrix.MSCALE_X].
			mainScr.matrix.getValues(mainScr.fmatrix);
			scaleChanged = true;
			mainScr.view.setImageMatrix(mainScr.matrix);
		}
		// zoom out
		else if (scale < 1.0f && mainScr.fmatrix[Matrix.MSCALE_X] > targetScale) {
			// out of bounds
			if ((mainScr.fmatrix[Matrix.MSCALE_X] * scale) <= targetScale) {
				scale = targetScale / mainScr.fmatrix[Matrix.MSCALE_X];
				stopMove = true;
			}
			mainScr.matrix.postScale(scale, scale, atX, atY);
			mainScr.matrix.getValues(mainScr.fmatrix);
			mainScr.fixScrollBounds();
			// Writes fmatrix back into the matrix, so the view shows the values as fixScrollBounds
			// leaves them.
			mainScr.matrix.setValues(mainScr.fmatrix);
			scaleChanged = true;
			mainScr.view.setImageMatrix(mainScr.matrix);
		} else {
			// Reached when the scale is already at the target or past it in the chosen direction,
			// for example when the starting scale equals the target.
			stopMove = true;
		}

		if (scaleChanged) {
			mainScr.hideSearchAni();
			mainScr.hideRouteStartPoint();
			mainScr.hideRouteFinishPoint();
			mainScr.hideNearestStation();

			mainScr.hideRoute();
			mainScr.hideFavs();
			mainScr.hideCw();
			mainScr.hideCurPosAni();
		}

		if (stopMove) {
			mainScr.view.getDrawable().setFilterBitmap(true);
			mainScr.view.postInvalidate();
			mainScr.syncObjectLayerToMain(false);
		}
	}

}
