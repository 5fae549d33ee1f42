package com.blogspot.dordenix.underground.compatability;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * ViewFlipper of the map's animated markers that survives being detached while its receiver is
 * already gone.
 */
public final class ViewFlipperBugs extends ViewFlipper {

	public ViewFlipperBugs(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();
		} catch (IllegalArgumentException e) {
			stopFlipping();
		}
	}
}
