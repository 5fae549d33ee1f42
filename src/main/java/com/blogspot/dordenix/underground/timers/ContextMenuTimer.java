/*
 * Detects a long press on the map screen and draws a growing tap circle under the finger while the
 * press lasts. initStartXY records the map's translation and sizes the circle before the timer
 * starts. Each tick compares the current translation in MainScreen's fmatrix with that start point
 * and cancels if the touch mode returns to NONE or the map has shifted 15 px or more on either
 * axis. If the press survives to the finish, a preference chooses between a fast station selection
 * and the map context menu. In both cases the tap circle is hidden one second later.
 */
package com.blogspot.dordenix.underground.timers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.blogspot.dordenix.underground.MainScreen;
import com.blogspot.dordenix.underground.commons.Prefs;
import com.blogspot.dordenix.underground.enums.AppPreference;
import com.blogspot.dordenix.underground.enums.TouchState;

/**
 * ContextMenu and TapCircle timer.
 */
public final class ContextMenuTimer extends CountDownTimer {
    /**
     * Screen whose matrix, touch mode, start point and tapCircle view are read on every tick.
     */
    MainScreen mainActivity = null;
    /**
     * Map translation at press start; -1 until initStartXY runs.
     */
    float startX = -1;
    float startY = -1;
    /**
     * Circle diameter in px and its per-tick growth, both set by initStartXY.
     */
    private float tapCircleSize = 0f;
    private float tapCircleInc = 0f;
    /**
     * Once true, ticks and the finish stop acting on the press, although ticks are still counted.
     */
    private boolean canceled = false;
    int tickCount = 0;

    public ContextMenuTimer(Activity activity) {
        // 750 ms in 30 ms steps, about 25 ticks.
        super(750, 30);
        mainActivity = (MainScreen) activity;
        canceled = false;
        tickCount = 0;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Counted before any checks, so the first tick sees 1.
        tickCount++;
        if (!canceled && mainActivity.isForeground()) {
            final float eventX = mainActivity.fmatrix[Matrix.MTRANS_X];
            final float eventY = mainActivity.fmatrix[Matrix.MTRANS_Y];

            //process long click
            if (mainActivity.mode == TouchState.NONE || eventX >= startX + 15 || eventX <= startX - 15
                    || eventY >= startY + 15 || eventY <= startY - 15) {
                // Reached when the finger is lifted or the map moved by 15 px or more, for example
                // startX 200 and eventX 215; a still-active touch hides the circle at once, while
                // a lifted finger hides it after 1 s.
                if (mainActivity.mode != TouchState.NONE) {
                    cancel2(true);
                } else {
                    cancel2(false);
                }

            } else if (mainActivity.mode != TouchState.NONE) {
                // On the first tick the circle is scheduled to appear after 100 ms, and only if
                // the map has not moved by then, so brief taps do not flash it.
                if(tickCount == 1) {
                    mainActivity.tapCircle.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mainActivity != null && mainActivity.isForeground() &&
                                    mainActivity.tapCircle != null) {
                                final float eventX = mainActivity.fmatrix[Matrix.MTRANS_X];
                                final float eventY = mainActivity.fmatrix[Matrix.MTRANS_Y];
                                if (eventX < startX + 15 && eventX > startX - 15
                                        && eventY < startY + 15 && eventY > startY - 15) {
                                    showTapXY(mainActivity.start.x, mainActivity.start.y);
                                }
                            }
                        }
                    }, 100);
                }else if(tickCount > 4) {
                    // From the fifth tick on the circle is redrawn each tick and then grown, so
                    // the next draw is larger by a tenth of its starting size; ticks two to four
                    // leave it unchanged.
                    showTapXY(mainActivity.start.x, mainActivity.start.y);
                    tapCircleSize += tapCircleInc;
                }
            }
        }
    }

    @Override
    public void onFinish() {

        if (!canceled && mainActivity.isForeground()) {
            final float eventX = mainActivity.fmatrix[Matrix.MTRANS_X];
            final float eventY = mainActivity.fmatrix[Matrix.MTRANS_Y];

            if (mainActivity.mode != TouchState.NONE && eventX < startX + 15 && eventX > startX - 15
                    && eventY < startY + 15 && eventY > startY - 15) {
                // Preference chooses the long-press action: station selection or context menu.
                final Boolean isFastStationSelect = Prefs.readBoolean(AppPreference.SET_LONG_TAP_MENU, mainActivity);

                if (isFastStationSelect) { //arrive station
                    ((Vibrator) mainActivity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
                    mainActivity.setSingleClick(false);
                    // Single-click state is cleared before the press position is handled as a
                    // station selection with TRUE.
                    mainActivity.processSingleClick(mainActivity.start.x, mainActivity.start.y, Boolean.TRUE);
                } else { //context menu
                    ((Vibrator) mainActivity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
                    mainActivity.ctxBuilder.showMapMainCtxMenu(mainActivity);
                }
            }

            // Marks this press as handled and resets the tick count.
            canceled = true;
            tickCount = 0;

            // The circle stays visible for 1 s after the finish and is then hidden.
            mainActivity.tapCircle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mainActivity != null &&
                            mainActivity.tapCircle != null) {
                        mainActivity.tapCircle.setVisibility(View.GONE);
                    }
                }
            }, 1000);
        }
    }

    public void initStartXY() {
        startX = mainActivity.fmatrix[Matrix.MTRANS_X];
        startY = mainActivity.fmatrix[Matrix.MTRANS_Y];

        // Starting diameter is the shorter screen side divided by 8.5; on 720x1280 that is about
        // 84.7 px, growing about 8.5 px per tick.
        tapCircleSize = Math.min(mainActivity.screenWidth, mainActivity.screenHeight) / 8.5f;
        tapCircleInc = tapCircleSize / 10;
        canceled = false;
        tickCount = 0;

    }

    /**
     * Stops the press; isNow hides the circle immediately, otherwise it is hidden after 1 s.
     */
    public void cancel2(boolean isNow) {
        canceled = true;
        cancel();
        tickCount = 0;

        if (isNow) {
            mainActivity.tapCircle.setVisibility(View.GONE);
        } else {
            mainActivity.tapCircle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mainActivity != null &&
                                mainActivity.tapCircle != null) {
                            mainActivity.tapCircle.setVisibility(View.GONE);
                        }
                    }
                }, 1000);
        }
    }

    void showTapXY(final float x, final float y) {

        if (mainActivity != null && mainActivity.isForeground() &&
                mainActivity.tapCircle != null) {

            ImageView tapCircle = mainActivity.tapCircle;

            if (tapCircle.getVisibility() != View.VISIBLE) {
                tapCircle.setVisibility(View.VISIBLE);
            }

            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int) tapCircleSize, (int) tapCircleSize);

            // Margins center the square on (x, y); with x 300 and size 80 the left margin is 260
            // and the right margin is screenWidth minus 340.
            rlp.setMargins(
                    (int) (x - tapCircleSize / 2),
                    (int) (y - tapCircleSize / 2),
                    (int) (mainActivity.screenWidth - x - tapCircleSize / 2),
                    (int) (mainActivity.screenHeight - y - tapCircleSize / 2)
            );
            tapCircle.setLayoutParams(rlp);
        }
    }
}
