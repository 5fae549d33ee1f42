package com.blogspot.dordenix.underground;

import static android.graphics.Matrix.MSCALE_X;
import static android.graphics.Matrix.MSCALE_Y;
import static android.graphics.Matrix.MTRANS_X;
import static android.graphics.Matrix.MTRANS_Y;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.blogspot.dordenix.underground.async.AsyncCallback;
import com.blogspot.dordenix.underground.commons.CustomWaitWindow;
import com.blogspot.dordenix.underground.commons.Prefs;
import com.blogspot.dordenix.underground.compatability.ViewFlipperBugs;
import com.blogspot.dordenix.underground.compatability.WrapMotionEvent;
import com.blogspot.dordenix.underground.enums.AlertedDialog;
import com.blogspot.dordenix.underground.enums.AnimationSpeed;
import com.blogspot.dordenix.underground.enums.AppPreference;
import com.blogspot.dordenix.underground.enums.TouchState;
import com.blogspot.dordenix.underground.services.RouteTracker;
import com.blogspot.dordenix.underground.timers.ContextMenuTimer;
import com.blogspot.dordenix.underground.timers.OnScreenSensorsTimer;
import com.blogspot.dordenix.underground.timers.RouteFollowerTimer;
import com.blogspot.dordenix.underground.timers.SingleClickWaiter;
import com.blogspot.dordenix.underground.timers.ZoomAnimator;
import com.blogspot.dordenix.underground.timers.ZoomButtons;

public final class MainScreen extends Activity implements View.OnTouchListener, AsyncCallback {
	
	/*
	 * Map related fields
	 */

	// These matrices will be used to move and zoom image
	public final Matrix matrix = new Matrix();
	public final Matrix savedMatrix = new Matrix(); 
	
	// States
	public TouchState mode = TouchState.NONE;
	
	// Remember some things for zooming
	public final PointF start = new PointF();
	public final PointF mid = new PointF();
	public float oldDist = 1f;
	public float screenWidth = -1f;
	public float screenHeight = -1f;
	public float imageWidth = -1f;
	public float imageHeight = -1f;
	public final float[] fmatrix = new float[9];
	public ImageView view = null; // represents the main map which was zoomed.
	public long lastTapTime = -1; // when last tap is occurred;
	public boolean lastZoomIn = true; // this property is true when last zoom was IN (+).
	public ZoomButtons zoomButtonsHide = null;
	ContextMenuTimer ctxMenuTimer = null;
	long lastZoomTime = -1; // when last zoom occurred
	private float minAllowedZoom = 0;
	public ViewFlipperBugs searchAnimation = null;
	private ViewFlipperBugs curPosAnimation = null;
	private boolean singleClick = false;
	public CustomWaitWindow dlg = null; // may be null.
	public Dialog alert = null;
	AnimationSpeed animSpeed = null;
	LocationManager gpsLm = null;
	LocationListener locationLis = null;
	SensorManager sman = null;
	SensorEventListener magnetlistener = null;
	public RouteFollowerTimer curPosition = null;
	
	private boolean isCineticNeeded = true;
	boolean foreground = false;
	private OnScreenSensorsTimer sensorsTimer = null;
	App app = null;
	public boolean useFsaa = false;
	
	/* 
	 * Unregisters the GPS and magnetic sensor listeners.
	 */
	private void unRegisterGps() {
		// Both the manager and its listener are cleared, so a second call does nothing.
		if (gpsLm!=null && locationLis!=null) {
			gpsLm.removeUpdates(locationLis);
			gpsLm = null;
			locationLis = null;
		}
		if (sman!=null && magnetlistener!=null) {
			sman.unregisterListener(magnetlistener);
			sman = null;
			magnetlistener = null;
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && foreground) {
			initBounds();
			
			if (view != null) {
				// Waits 50 ms after focus returns, then runs the resume work only if the activity
				// is still in the foreground.
				view.postDelayed(new Runnable() {
					@Override public void run() {
						if (foreground) {
							MainScreen.this.postEachResume();
						}
					}
				}, 50);
			}
			
			showIfNeededFavStationDialog(false);
			showIfNeededFavRouteDialog(false);
			showIfNeededRouteInfoDialog(false);
			showIfNeededRouteInfo2Dialog(false);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onPause() {
		foreground = false;
		// The nearest-station dialog state is cleared on pause so it is not shown again, while
		// other alerted dialogs keep their state for re-showing on focus.
		if (alert!=null && app.getAlertedDialog()!=AlertedDialog.NONE) {
			if (app.getAlertedDialog() == AlertedDialog.DLG_SEL_NEAREST_STAT) {
				app.setAlertedDialog(AlertedDialog.NONE);
			}
			alert.dismiss();
		}
		
		if (app.isListenGps() && !app.isTraceRoute()) {
			gpsOnOff(true);
			app.setListenGps(true);
		}
		
		// Stop all animations.
		if (searchAnimation != null) {
			searchAnimation.stopFlipping();
		}
		
		if (curPosAnimation != null) {
			curPosAnimation.stopFlipping();
		}
		
		if (curPosition != null) {
			curPosition.cancel3();
			curPosition = null;
		}
		
		// The tracker service runs only if route tracing ends more than 3 seconds from now;
		// otherwise it is stopped so no background work stays alive.
		if (app.isTraceRoute() && app.getTraceRouteEndTime() > (System.currentTimeMillis() + 3000)) {
			// Keep the device awake while tracking the route.
			app.lockPower();
			
			Intent myIntent = new Intent(this, RouteTracker.class);
			startService(myIntent);
		}
		else {
            Intent myIntent = new Intent(this, RouteTracker.class);
			stopService(myIntent);
		}
		super.onPause();
	}
	 
	@Override
	protected void onStop() {
		// Save scroll position to preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The map position and zoom are stored here and read back by initBounds when the screen is
		// next laid out.
		prefs.edit()
			.putFloat(AppPreference.SET_LAST_X.getValue(), getRotatedMapX())
			.putFloat(AppPreference.SET_LAST_Y.getValue(), getRotatedMapY())
			.putFloat(AppPreference.SET_LAST_ZOOM.getValue(), getRotatedMapZoom())
			.commit();
		
		if (dlg != null) {
			dlg.dismiss();
		}

		if (sensorsTimer != null) {
			sensorsTimer.cancel2();
			sensorsTimer = null;
		}
		
		super.onStop();
	}
	
	// The End of Life Cycle Callbacks
	//
	/////////////////////////////////////////////////////////////////////////
	
	
	@Override
	public boolean onTouch(View v, MotionEvent eve) {
		// wrap the event for multitouch compatibility
		if (view != null) {
			WrapMotionEvent event = WrapMotionEvent.wrap(eve);
			
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			
			case MotionEvent.ACTION_DOWN: {
				view.getDrawable().setFilterBitmap(useFsaa);
				
				stopCinetic();
				
				long curTapTime = System.currentTimeMillis();
				savedMatrix.set(matrix);
				start.set(event.getX(), event.getY());
				// Two DOWN events less than 251 ms apart start a DOUBLE_TAP gesture instead of a
				// drag; lastTapTime is updated afterwards so the next tap is measured from this
				// one.
				mode = curTapTime - lastTapTime < 251 ? TouchState.DOUBLE_TAP : TouchState.DRAG;
				lastTapTime = curTapTime;
				
				// start timer for zoom in (+, -) buttons hide.
				zoomButtonsHide.showZoomButtons();
				zoomButtonsHide.cancel2();
				zoomButtonsHide.start2();
				
				// Start context menu timer too.
				ctxMenuTimer.cancel2(true);
				ctxMenuTimer.initStartXY();
				ctxMenuTimer.start();
				
				isCineticNeeded = true;
				
				break;
			}
			
			case MotionEvent.ACTION_POINTER_DOWN: {
				view.getDrawable().setFilterBitmap(useFsaa);
				
				oldDist = spacing(event);
				// Two fingers closer than 20 dp are ignored, so the pinch neither starts nor
				// cancels the context menu.
				if (oldDist > 20f * this.density) {
					// Stop context menu timers.
					ctxMenuTimer.cancel2(true);
					
					savedMatrix.set(matrix);
					midPoint(mid, event);
					mode = TouchState.ZOOM;
					isCineticNeeded = false;
				}
				break;
			}
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP: {
				view.getDrawable().setFilterBitmap(true);
				view.invalidate();
				
				ctxMenuTimer.cancel2(false);
				
				long curTapTime = System.currentTimeMillis();
				// Only a release within 251 ms of the second DOWN counts as a double tap and
				// resets to normScale; a longer hold was a vertical drag-zoom and keeps its scale.
				if (mode == TouchState.DOUBLE_TAP && curTapTime - lastTapTime < 251) {
					singleClick = false;
					hideRoute();
					hideFavs();
					hideCw();
					hideRouteFinishPoint();
					hideRouteStartPoint();
					hideSearchAni();
					hideCurPosAni();
					hideNearestStation();
					// Zoom to 100%
					zoom100Percents(start.x, start.y);
				}
				
				// The zoom-in button stays enabled just below the 2 * normScale cap.
				if (fmatrix[MSCALE_X] < (1.95f * normScale)) {
					zoomButtonsHide.enableZoomInButton();
				}
				else {
					zoomButtonsHide.disableZoomInButton();
				}
				
				float downLimScale;
				if ((screenHeight / imageHeight) > (screenWidth / imageWidth)) {
					downLimScale = screenHeight / imageHeight;
				}
				else {
					downLimScale = screenWidth / imageWidth;
				}
				// The zoom-out button is disabled within 0.05 of the cover scale, matching the
				// lower limit isZoomOut clamps to.
				if (fmatrix[MSCALE_X] > (downLimScale + 0.05f)) {
					zoomButtonsHide.enableZoomOutButton();
				}
				else {
					zoomButtonsHide.disableZoomOutButton();
				}
				
				// A short tap with no double tap vibrates and starts a SingleClickWaiter;
				// otherwise the overlay layer is synced and, if no route is selected, the drag
				// ends with a kinetic scroll.
				if (mode != TouchState.DOUBLE_TAP && isScreenClicked(lastTapTime, System.currentTimeMillis(), start.x, start.y, event.getX(), event.getY())) {
					Vibrator vibr = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					vibr.vibrate(30);
					new SingleClickWaiter(MainScreen.this, start.x, start.y).start();
					singleClick = true;
				}
				else {
					syncObjectLayerToMain(false);
					
					// If no zooming occurs and no route is selected
					if (mode != TouchState.DOUBLE_TAP && isCineticNeeded && app.getSelectedRoute() == null) {
						// Here we need scroll the screen with cinetic effect.
						cineticScroll(lastTapTime, System.currentTimeMillis(), start.x, start.y, event.getX(), event.getY());
						isCineticNeeded = false;
					}
				}
				
				mode = TouchState.NONE;
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if (mode == TouchState.DRAG) {
					float dX = event.getX() - start.x;
					float dY = event.getY() - start.y;
					float distance = (float)Math.sqrt(dX * dX + dY * dY);
					// Moves shorter than 20 dp from the touch start do not pan, so a tap with
					// slight jitter still counts as a click.
					if (distance < 20f * this.density) {
						break;
					}
					matrix.set(savedMatrix);
					matrix.postTranslate(dX, dY);
					
					matrix.getValues(fmatrix); // we need to make all things we need before fixing scroll bounds.
					
					fixScrollBounds();
					
					// this must be called after fixing scroll bounds.
					matrix.setValues(fmatrix); 

					view.setImageMatrix(matrix);

					hideSearchAni();
					hideRouteStartPoint();
					hideRouteFinishPoint();
					hideNearestStation();
					hideRoute();
					hideFavs();
					hideCw();
					syncObjectLayerToMain(true);
				}
				else if (mode == TouchState.ZOOM) {
					float newDist = spacing(event);
					if (newDist > 20f * this.density) {
						matrix.set(savedMatrix);
						// Do not need to save old distance.
						float scale = newDist / oldDist;
						// Important: must be called AFTER matrix set.
						matrix.postScale(scale, scale, mid.x, mid.y);
						
						matrix.getValues(fmatrix); // Important: Must be before next calculations.
						
						boolean scaleMore = true;
						// width.
						if (imageWidth * fmatrix[MSCALE_X] < screenWidth) {
							// The scale is never allowed below the value where the image exactly
							// covers the screen width; both axes are kept equal so the map does
							// not stretch.
							fmatrix[MSCALE_X] = screenWidth / imageWidth;
							fmatrix[MSCALE_Y] = fmatrix[MSCALE_X];
							scaleMore = false;
						}
						// height.
						if (imageHeight * fmatrix[MSCALE_Y] < screenHeight) {
							fmatrix[MSCALE_Y] = screenHeight / imageHeight;
							fmatrix[MSCALE_X] = fmatrix[MSCALE_Y];
							scaleMore = false;
						}
						// zoom IN
						if (fmatrix[MSCALE_X] > normScale * 1.99f || fmatrix[MSCALE_Y] > normScale * 1.99f) {
							// Post-scaling by target over current brings both axes back to exactly
							// 2 * normScale, the upper zoom limit that isZoomIn also uses.
							matrix.postScale(2.0f * normScale / fmatrix[MSCALE_X], 2.0f * normScale / fmatrix[MSCALE_Y], mid.x, mid.y);
							matrix.getValues(fmatrix);
							scaleMore = false;
						}
						
						fixScrollBounds();

						// this must be called after fixing scroll bounds.
						matrix.setValues(fmatrix);
						
						if (scaleMore) {
							view.setImageMatrix(matrix);
						}
						else {
							// When any limit was hit, the change is dropped and the matrix returns
							// to the last applied one, so the map does not jump to a clamped scale
							// mid-gesture.
							matrix.set(view.getImageMatrix()); // restore matrix scale.
							matrix.getValues(fmatrix); // make sure that values restored.
						}
						
						hideSearchAni();
						hideRouteStartPoint();
						hideRouteFinishPoint();
						hideNearestStation();
						hideRoute();
						hideFavs();
						hideCw();
						syncObjectLayerToMain(true);
					}
				}
				else if (mode == TouchState.DOUBLE_TAP) {
					singleClick = false;
					
					ctxMenuTimer.cancel2(true);
					
					float newDist = spacingY(start, event);
					matrix.set(savedMatrix);
					// Do not need to save old distance.
					float delt = newDist / (screenHeight / 4);
					float scale = 1f + delt;
					if (scale < 1f) {
						// Upward drags give a negative delt, so subtracting half of it again makes
						// zoom-out 1.5 times steeper; delt -0.4 gives scale 0.4 rather than 0.6.
						scale -= (delt / 2f); // more soft falling.
					}
					// Important: must be called AFTER matrix set.
					matrix.postScale(scale, scale, start.x, start.y); // Always using original start point.
					
					matrix.getValues(fmatrix); // Important: Must be before next calculations.
					
					boolean scaleMore = true;
					// width.
					if (imageWidth * fmatrix[MSCALE_X] < screenWidth) {
						fmatrix[MSCALE_X] = screenWidth / imageWidth;
						fmatrix[MSCALE_Y] = fmatrix[MSCALE_X];
						scaleMore = false;
					}
					// height.
					if (imageHeight * fmatrix[MSCALE_Y] < screenHeight) {
						fmatrix[MSCALE_Y] = screenHeight / imageHeight;
						fmatrix[MSCALE_X] = fmatrix[MSCALE_Y];
						scaleMore = false;
					}
					if (fmatrix[MSCALE_X] > normScale * 1.99f || fmatrix[MSCALE_Y] > normScale * 1.99f) {
						matrix.postScale(2.0f * normScale / fmatrix[MSCALE_X], 2.0f * normScale / fmatrix[MSCALE_Y], start.x, start.y);
						matrix.getValues(fmatrix);
						scaleMore = false;
					}
					
					fixScrollBounds();

					// this must be called after fixing scroll bounds.
					matrix.setValues(fmatrix);

					if (scaleMore) {
						view.setImageMatrix(matrix);
					}
					else {
						matrix.set(view.getImageMatrix()); // restore matrix scale.
						matrix.getValues(fmatrix); // make sure that values restored.
					}
					
					hideSearchAni();
					hideRouteStartPoint();
					hideRouteFinishPoint();
					hideNearestStation();
					hideRoute();
					hideFavs();
					hideCw();
					syncObjectLayerToMain(true);
				}
				break;
			}
			}
		}

		return true;
	}

	/**
	 * Determine the space between the first two fingers
	 */
	private float spacing(WrapMotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}
	
	/**
	 * Determine the space between two points
	 * by Y axis.
	 */
	private float spacingY(PointF point, WrapMotionEvent event) {
		float newY = event.getY(0);
		return newY - point.y;
	}

	/**
	 * Calculate the mid point of the first two fingers
	 */
	private void midPoint(PointF point, WrapMotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
	
	public void zoom100Percents(float atX, float atY) {
		if (view != null) {
			// Starts from the matrix saved at touch-down, so the reset is computed from the scale
			// before the gesture.
			matrix.set(savedMatrix);
			
			matrix.getValues(fmatrix);
						
			// Set scale to actual
			matrix.postScale(normScale / fmatrix[MSCALE_X], normScale / fmatrix[MSCALE_Y], atX, atY);
			
			matrix.getValues(fmatrix);
			
			fixScrollBounds();
			
			// this must be called after fixing scroll bounds.
			matrix.setValues(fmatrix); 
			
			view.setImageMatrix(matrix);
		}
	}
	
	public boolean isZoomIn(float atX, float atY) {
		long curTime = System.currentTimeMillis();
		// A zoom-out less than 500 ms earlier blocks this zoom-in, so two opposite zoom taps
		// cannot start competing animations; it returns true to keep the button enabled.
		if (lastZoomIn==false && (System.currentTimeMillis() - lastZoomTime) < 500) {
			return true;
		}
		else {
			lastZoomTime = curTime;
			lastZoomIn = true;
			matrix.set(savedMatrix);
			matrix.getValues(fmatrix);
			float scale = 1.4f;
			float targetScale;
			if ((fmatrix[MSCALE_X] * scale) > (2f * normScale)) {
				targetScale = 2f * normScale;
			}
			else {
				targetScale = fmatrix[MSCALE_X] * scale;
			}
			ZoomAnimator za = new ZoomAnimator(this, targetScale, atX, atY, animSpeed);
			za.start();
			// Returns whether further zoom-in is still possible; each step is a factor of 1.4
			// capped at 2 * normScale.
			return targetScale < 2f * normScale;
		}
	}
	
	public boolean isZoomOut(float atX, float atY) {
		long curTime = System.currentTimeMillis();
		if (lastZoomIn==true && (System.currentTimeMillis() - lastZoomTime) < 500) {
			return true;
		}
		else {
			lastZoomTime = curTime;
			lastZoomIn = false;
			matrix.set(savedMatrix);
			matrix.getValues(fmatrix);
			float scale = 1f / 1.4f;
			float downLimitedScale;
			if ((screenHeight / imageHeight) > (screenWidth / imageWidth)) {
				downLimitedScale = screenHeight / imageHeight;
			}
			else {
				downLimitedScale = screenWidth / imageWidth;
			}
			float targetScale;
			// Each zoom-out divides the scale by 1.4, but never below the scale at which the image
			// covers the screen.
			if ((fmatrix[MSCALE_X] * scale) < downLimitedScale) {
				targetScale = downLimitedScale;
			}
			else {
				targetScale = fmatrix[MSCALE_X] * scale;
			}
			ZoomAnimator za = new ZoomAnimator(this, targetScale, atX, atY, animSpeed);
			za.start();
			return targetScale > downLimitedScale;
		}
	}
	
	/**
	 * Clamps the translation in fmatrix so the scaled image always covers the screen: the left/top
	 * edge is at most 0 and the right/bottom edge at least the screen size. For example, with a
	 * 480 px screen, a 1000 px image and scale 1, MTRANS_X stays in [-520, 0]. Callers must fill
	 * fmatrix from the matrix first and write it back after.
	 */
	public void fixScrollBounds() {
		// Horizontal scroll bound.
		if (fmatrix[MTRANS_X] > 0) {
			fmatrix[MTRANS_X] = 0;
		}
		else if (fmatrix[MTRANS_X] < (screenWidth - imageWidth*fmatrix[MSCALE_X])) {
			fmatrix[MTRANS_X] = (screenWidth - imageWidth*fmatrix[MSCALE_X]);
		}
		// Vertical scroll bound.
		if (fmatrix[MTRANS_Y] > 0) {
			fmatrix[MTRANS_Y] = 0;
		}
		else if (fmatrix[MTRANS_Y] < (screenHeight - imageHeight*fmatrix[MSCALE_Y])) {
			fmatrix[MTRANS_Y] = (screenHeight - imageHeight*fmatrix[MSCALE_Y]);
		}
	}
	
	/**
	 * Set screen and image bounds to the corresponding variables.
	 * Set zoom bounds (downlimited, uplimited).
	 */
	private void initBounds() {
		// Runs only once: screenWidth starts at -1 and becomes the measured width here, so later
		// focus changes skip all of this.
		if (this.screenWidth < 0 && view != null) {
			this.screenWidth = view.getMeasuredWidth();
			this.screenHeight = view.getMeasuredHeight();
			Drawable drw = view.getDrawable();
			if (drw != null) {
				Rect bounds = drw.getBounds();
				if (bounds != null) {
					this.imageHeight = bounds.height();
					this.imageWidth = bounds.width();
				}
			}
			
			// Initialize normal scale.
			// Normal scale is a 100% level, but it can be bigger than screen.
			if (screenHeight > imageHeight || screenWidth > imageWidth) {
				// When the image is smaller than the screen on some axis, 100% is the fill ratio
				// plus 0.1, so the base zoom level slightly exceeds the screen size.
				float xk = ((float)screenWidth / (float)imageWidth) + 0.1f;
				float yk = ((float)screenHeight / (float)imageHeight) + 0.1f;
				normScale = Math.max(xk, yk);
			}
			else {
				normScale = 1.0f;
			}
			
			// Initialize minimal zoom allowed.
			// After this minimal zooming screen will start to move beyond borders.
			if (screenWidth / imageWidth > screenHeight / imageHeight) {
				minAllowedZoom = screenWidth / imageWidth;
			}
			else {
				minAllowedZoom = screenHeight / imageHeight;
			}
			
			float mx = Prefs.readFloat(AppPreference.SET_LAST_X, this);
			float my = Prefs.readFloat(AppPreference.SET_LAST_Y, this);
			float mz;
			
			// A saved zoom below the cover scale (including a missing or zero preference) is
			// raised to minAllowedZoom.
			if (Prefs.readFloat(AppPreference.SET_LAST_ZOOM, this) < minAllowedZoom) {
				mz = minAllowedZoom;
			}
			else {
				mz = Prefs.readFloat(AppPreference.SET_LAST_ZOOM, this);
			}
			
			// Restart the zoom buttons hide timer.
			this.zoomButtonsHide.cancel2();
			this.zoomButtonsHide.start2();
			
			float zoomScreenX = this.screenWidth / 2f;
			float zoomScreenY = this.screenHeight / 2f;
			
			// Set scale to actual
			this.zoom100Percents(zoomScreenX, zoomScreenY);
			
			// Zoom to the saved zoom level.
			matrix.postScale(mz, mz, zoomScreenX, zoomScreenY);
			
			matrix.getValues(fmatrix);
			
			// Fix bounds.
			fixScrollBounds();
			
			// this must be called after fixing scroll bounds.
			matrix.setValues(fmatrix); 
			
			view.setImageMatrix(matrix);
			
			// The saved map point is converted to screen coordinates and the map is shifted so
			// that point lands at the screen centre; both axes use the X scale because scales are
			// kept equal.
			float scaledMapX = mx * fmatrix[MSCALE_X];
			float scaledMapY = my * fmatrix[MSCALE_X];
			float targetCurPosX = fmatrix[MTRANS_X] + scaledMapX;
			float targetCurPosY = fmatrix[MTRANS_Y] + scaledMapY;
			
			// Move screen to the saved position.
			float dX = zoomScreenX - targetCurPosX;
			float dY = zoomScreenY - targetCurPosY;
			matrix.postTranslate(dX, dY);
			
			matrix.getValues(fmatrix); // we need to make all things we need before fixing scroll bounds.
			
			fixScrollBounds();
			
			// this must be called after fixing scroll bounds.
			matrix.setValues(fmatrix); 
			
			view.setImageMatrix(matrix);
			
			// show a dialog with "What is new?" text if needed.
			boolean isWhatNewExist = Prefs.isPrefExist(AppPreference.SET_WHAT_IS_NEW_VERSION, this);
			if (isWhatNewExist) {
				String whatNewDbVer = Prefs.readString(AppPreference.SET_WHAT_IS_NEW_VERSION, this);
				String whatNewCurVer = this.getResources().getString(R.string.about_app_ver);
				if (whatNewDbVer.equals(whatNewCurVer) == false) {
					this.showWhatNewDlg();
				}
			}
			else {
				this.showWhatNewDlg();
			}
			
			hideSearchAni();
			hideRouteStartPoint();
			hideRouteFinishPoint();
			hideNearestStation();
			hideRoute();
			hideFavs();
			hideCw();
			hideCurPosAni();
			syncObjectLayerToMain(false);
			
			// Do not place ANY initializations after that code:
			postCreateComplete();
		}
	}
	
	/** Scale treated as the 100% zoom level. */
	public float normScale = 1.0f;
	// Screen density.
	float density = 1.0f;
}
