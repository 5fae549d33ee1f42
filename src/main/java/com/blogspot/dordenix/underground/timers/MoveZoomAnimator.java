/*
 * Animates MainScreen's image matrix in one of two ways. With a target scale, it first multiplies
 * the scale by a fixed factor on each tick around the screen center until the target is reached.
 * It then pans in fixed steps until the given map point sits near the screen center. Without a
 * target, it runs in kinetic mode: it pans toward that point with per-axis steps that shrink by
 * 0.8 on each tick. While moving, each tick writes the new matrix into fmatrix and the view and
 * hides the screen's overlay layers. When motion ends or the timer finishes, bitmap filtering is
 * turned back on and syncObjectLayerToMain(false) runs once, guarded by stopMove.
 */
package com.blogspot.dordenix.underground.timers;

import android.graphics.Matrix;
import android.os.CountDownTimer;

import com.blogspot.dordenix.underground.MainScreen;
import com.blogspot.dordenix.underground.enums.AnimationSpeed;

public final class MoveZoomAnimator extends CountDownTimer {

    /**
     * Per-tick pan step for the pan after zooming, in px before multiplying by targetScale.
     */
    private float dmove = 0;
    /**
     * Per-axis kinetic steps, set only from speedX and speedY and decayed each moving tick.
     */
    private float dmoveX = 0;
    private float dmoveY = 0;

    /**
     * Remaining offset from the target point's screen position to the screen center; -1 until
     * calcMoveData runs.
     */
    private float dX = -1;
    private float dY = -1;

    private float moveX = 0;
    private float moveY = 0;
    /**
     * Per-tick zoom factor: above 1 zooms in and below 1 zooms out; the last zoom step replaces it
     * with the exact remaining ratio.
     */
    private float scale;

    private boolean modeZoom = Boolean.TRUE;
    private boolean modeCinetic = Boolean.FALSE;

    /**
     * Set once the end-of-motion restore has run, so it runs only once.
     */
    private boolean stopMove = Boolean.FALSE;

    private final float targetScale;
    private final float zoomScreenX;
    private final float zoomScreenY;
    /**
     * Map point at scale 1; calcMoveData multiplies it by the current scale to find it on screen.
     */
    private final float map100pX;
    private final float map100pY;
    private final MainScreen mainScr;

    /**
     * @param speed       пикселей за анимацию
     */
    public MoveZoomAnimator(final MainScreen screen, final Float scaleTarget,
                            final float mapX, final float mapY,
                            final AnimationSpeed aspeed, final Double speed,
                            final Double speedX, final Double speedY) {

        // 5000 ms when no speed is given, otherwise 400 or 500 ms depending on slowGraphics, with
        // 1 ms ticks requested.
        super((speed == null) ? 5000 : ((screen.slowGraphics) ? 400 : 500), 1);

        modeZoom = Boolean.TRUE;

        if (screen == null) {
            throw new IllegalArgumentException("view is null !!!");
        }
        mainScr = screen;
        // A near-zero scale is reset to 1, so the zoom comparisons and the target-to-current ratio
        // have a usable base.
        if (mainScr.fmatrix[Matrix.MSCALE_X] < 0.001f && mainScr.fmatrix[Matrix.MSCALE_X] > -0.001f) {
            mainScr.fmatrix[Matrix.MSCALE_X] = 1.0f;
            mainScr.fmatrix[Matrix.MSCALE_Y] = 1.0f;
        }

        float koef;
        // Zoom factor per tick rises with speed; at NORMAL, 1.06 takes scale 1 to 2 in 12 ticks,
        // since 1.06^11 is about 1.90 and the 12th step is clamped.
        if (aspeed == AnimationSpeed.VERY_SLOW) {
            koef = 1.04f;
        } else if (aspeed == AnimationSpeed.SLOW) {
            koef = 1.05f;
        } else if (aspeed == AnimationSpeed.NORMAL) {
            koef = 1.06f;
        } else if (aspeed == AnimationSpeed.FAST) {
            koef = 1.07f;
        } else if (aspeed == AnimationSpeed.VERY_FAST) {
            koef = 1.08f;
        } else {
            koef = 1.09f;
        }

        // Pan step in px per tick; NORMAL gives 15, so dmove is 22.5.
        float spd = (aspeed == AnimationSpeed.VERY_SLOW) ? 7f
                : (aspeed == AnimationSpeed.SLOW) ? 10f
                : (aspeed == AnimationSpeed.NORMAL) ? 15f
                : (aspeed == AnimationSpeed.FAST) ? 20f
                : (aspeed == AnimationSpeed.VERY_FAST) ? 25f
                : 30f;

        dmove = spd * 1.5f;

        map100pX = mapX;
        map100pY = mapY;

        zoomScreenX = screen.screenWidth / 2.0f;
        zoomScreenY = screen.screenHeight / 2.0f;

        stopMove = Boolean.FALSE;

        // No target means kinetic mode; targetScale 1 leaves the steps unscaled, and offsets are
        // computed now because there is no zoom phase.
        if (scaleTarget == null) {
            targetScale = 1;
            modeCinetic = Boolean.TRUE;
            calcMoveData();
        } else {
            targetScale = scaleTarget;
        }

        // Zoom direction is chosen once from the scale at construction.
        scale = (mainScr.fmatrix[Matrix.MSCALE_X] < targetScale) ? koef : 1 / koef;

        // An explicit speed overrides the steps; speedX and speedY are unboxed here, so they must
        // be non-null whenever speed is; for example speed 2.0 at NORMAL gives 2 * 50 / 1.06,
        // about 94.3 px.
        if (speed != null) {
            dmove = (float) (speed * 50.0 / koef);
            dmoveX = (float) (speedX * 50.0 / koef);
            dmoveY = (float) (speedY * 50.0 / koef);
        }

        // Filtering follows useFsaa during motion and is switched on when motion stops.
        screen.view.getDrawable().setFilterBitmap(screen.useFsaa);
    }


    @Override
    public void onTick(long millisUntilFinished) {
        // While the screen is not in the foreground, ticks are skipped but the timer keeps
        // running.
        if (!mainScr.isForeground()) {
            return;
        }

        if (mainScr.view == null) {
            return;
        }


        if (!modeCinetic && modeZoom) {

            if (scale > 1) {

                if (mainScr.fmatrix[Matrix.MSCALE_X] < targetScale) {
                    // The final step is clamped to land exactly on the target; at current 1.9 with
                    // target 2, 1.9 * 1.06 is 2.014, so scale becomes 2 / 1.9, about 1.053.
                    if (mainScr.fmatrix[Matrix.MSCALE_X] * scale >= targetScale) {
                        scale = targetScale / mainScr.fmatrix[Matrix.MSCALE_X];
                        modeZoom = Boolean.FALSE;
                    }
                    mainScr.matrix.postScale(scale, scale, zoomScreenX, zoomScreenY);
                    mainScr.matrix.getValues(mainScr.fmatrix);
                    mainScr.view.setImageMatrix(mainScr.matrix);
                } else {
                    modeZoom = Boolean.FALSE;
                }

                // Pan offsets are computed only after zooming ends, from the new scale.
                if (!modeZoom) {
                    calcMoveData();
                }

            } else if (scale < 1) {

                if (mainScr.fmatrix[Matrix.MSCALE_X] > targetScale) {
                    if (mainScr.fmatrix[Matrix.MSCALE_X] * scale <= targetScale) {
                        scale = targetScale / mainScr.fmatrix[Matrix.MSCALE_X];
                        modeZoom = Boolean.FALSE;
                    }
                    mainScr.matrix.postScale(scale, scale, zoomScreenX, zoomScreenY);
                    mainScr.matrix.getValues(mainScr.fmatrix);

                    // Values are written back to the matrix after fixScrollBounds, so any change
                    // it makes to fmatrix reaches the view.
                    mainScr.fixScrollBounds();
                    mainScr.matrix.setValues(mainScr.fmatrix);
                    mainScr.view.setImageMatrix(mainScr.matrix);

                } else {
                    modeZoom = Boolean.FALSE;
                }

                if (!modeZoom) {
                    calcMoveData();
                }

            }
            mainScr.hideSearchAni();
            mainScr.hideRouteStartPoint();
            mainScr.hideRouteFinishPoint();
            mainScr.hideNearestStation();
            mainScr.hideRoute();
            mainScr.hideFavs();
            mainScr.hideCw();
            mainScr.hideCurPosAni();
        } else if (!modeCinetic) {

            // Pans while either axis lies outside a dead zone of (dmove + 1) * targetScale; with
            // dmove 22.5 and targetScale 2 that is 47 px.
            if (dX > (dmove + 1) * targetScale || dX < -(dmove + 1) * targetScale
                    || dY > (dmove + 1) * targetScale || dY < -(dmove + 1) * targetScale) {

                mainScr.matrix.postTranslate(moveX, moveY);
                mainScr.matrix.getValues(mainScr.fmatrix);

                mainScr.fixScrollBounds();
                mainScr.matrix.setValues(mainScr.fmatrix);
                mainScr.view.setImageMatrix(mainScr.matrix);

                // The applied move is subtracted from the remaining offset.
                dX += (-1 * moveX);
                dY += (-1 * moveY);

                // Each axis stops on its own once inside the dead zone, while the other may keep
                // moving.
                if (dX < (dmove + 1) * targetScale && dX > -(dmove + 1) * targetScale) {
                    moveX = 0;
                }
                if (dY < (dmove + 1) * targetScale && dY > -(dmove + 1) * targetScale) {
                    moveY = 0;
                }
                mainScr.hideSearchAni();
                mainScr.hideRouteStartPoint();
                mainScr.hideRouteFinishPoint();
                mainScr.hideNearestStation();

                mainScr.hideRoute();
                mainScr.hideFavs();
                mainScr.hideCw();
                mainScr.hideCurPosAni();

            } else if (!stopMove) {
                stopMove = Boolean.TRUE;

                mainScr.view.getDrawable().setFilterBitmap(Boolean.TRUE);
                mainScr.view.postInvalidate();
                // Passed false once motion ends; the kinetic branch passes true on every moving
                // tick.
                mainScr.syncObjectLayerToMain(false);
            }

        } else {

            if (dX > (dmoveX + 1) * targetScale || dX < -(dmoveX + 1) * targetScale
                    || dY > (dmoveY + 1) * targetScale || dY < -(dmoveY + 1) * targetScale) {


                // Kinetic offsets are recomputed from the current matrix on each tick because the
                // steps shrink.
                calcMoveData();//пересчитываем данные

                mainScr.matrix.postTranslate(moveX, moveY);

                mainScr.matrix.getValues(mainScr.fmatrix);

                mainScr.fixScrollBounds();
                mainScr.matrix.setValues(mainScr.fmatrix);
                mainScr.view.setImageMatrix(mainScr.matrix);

                dX += (-1 * moveX);
                dY += (-1 * moveY);

                if (dX < (dmoveX + 1) * targetScale && dX > -(dmoveX + 1) * targetScale) {
                    moveX = 0;
                }
                if (dY < (dmoveY + 1) * targetScale && dY > -(dmoveY + 1) * targetScale) {
                    moveY = 0;
                }
                mainScr.hideRoute();
                mainScr.hideSearchAni();
                mainScr.hideRouteStartPoint();
                mainScr.hideRouteFinishPoint();
                mainScr.hideNearestStation();

                mainScr.hideFavs();
                mainScr.hideCw();
                mainScr.hideCurPosAni();
                mainScr.syncObjectLayerToMain(true);

                // Steps decay by 0.8 per tick, for example 94.3, then 75.4, then 60.4; the dead
                // zone shrinks with them.
                dmoveX *= 0.8f;
                dmoveY *= 0.8f;

            } else if (!stopMove) {
                stopMove = Boolean.TRUE;

                mainScr.view.getDrawable().setFilterBitmap(Boolean.TRUE);
                mainScr.view.postInvalidate();
                mainScr.syncObjectLayerToMain(false);
            }

        }

    }


    @Override
    public void onFinish() {
        // A move the timer ends before its stop branch ran still gets its object layer back.
        final boolean restoreObjects = !stopMove;
        stopMove = Boolean.TRUE;

        if (mainScr.isForeground()) {
            mainScr.view.getDrawable().setFilterBitmap(Boolean.TRUE);
            mainScr.view.postInvalidate();
            if (restoreObjects) {
                mainScr.syncObjectLayerToMain(false);
            }
        }
    }


    private void calcMoveData() {

        float scaledMapX = map100pX * mainScr.fmatrix[Matrix.MSCALE_X];
        // Y also uses MSCALE_X; the zoom steps here scale both axes equally.
        float scaledMapY = map100pY * mainScr.fmatrix[Matrix.MSCALE_X];

        float targetCurPosX = mainScr.fmatrix[Matrix.MTRANS_X] + scaledMapX;
        float targetCurPosY = mainScr.fmatrix[Matrix.MTRANS_Y] + scaledMapY;

        // Example: scale 2, mapX 300 and transX -100 put the point at 500; with a center of 360,
        // dX is -140, which is beyond the 47 px dead zone, so moveX is -22.5 * 2 = -45.
        dX = zoomScreenX - targetCurPosX;
        dY = zoomScreenY - targetCurPosY;

        if (modeCinetic) {

            moveX = (dX > (dmoveX + 1) * targetScale) ? dmoveX * targetScale
                    : (dX < -(dmoveX + 1) * targetScale) ? (-dmoveX) * targetScale
                    : 0;
            moveY = (dY > (dmoveY + 1) * targetScale) ? dmoveY * targetScale
                    : (dY < -(dmoveY + 1) * targetScale) ? (-dmoveY) * targetScale
                    : 0;

        } else {

            moveX = (dX > (dmove + 1) * targetScale) ? dmove * targetScale
                    : (dX < -(dmove + 1) * targetScale) ? (-dmove) * targetScale
                    : 0;
            moveY = (dY > (dmove + 1) * targetScale) ? dmove * targetScale
                    : (dY < -(dmove + 1) * targetScale) ? (-dmove) * targetScale
                    : 0;
        }

    }


    /**
     * Stops the timer; modeZoom false ends the zoom phase and stopMove true keeps the
     * end-of-motion restore from running.
     */
    public void cancel2() {
        cancel();
        modeZoom = Boolean.FALSE;
        stopMove = Boolean.TRUE;
    }

}
