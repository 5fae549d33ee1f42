package com.blogspot.dordenix.underground.timers;

import android.app.Activity;
import android.os.CountDownTimer;

import com.blogspot.dordenix.underground.MainScreen;

/**
 * Таймер, вызывающий обработку одиночного клика, если за отведенный интервал времени
 * не было обнаружено еще одного нажатия.
 */
public final class SingleClickWaiter extends CountDownTimer {

  /**
   * Обработка кликов на экране
   */
  private final MainScreen mainActivity;

  /**
   * Координаты нажатого место
   */
  private final float x, y;

  /**
   * Таймер ожидания одиночного клика
   * @param mActivity активити, которое обработчило нажатие на экран
   * @param clickX xy-координаты клика
   * @param clickY xy-координаты клика
   */
  public SingleClickWaiter(final Activity mActivity, final float clickX, final float clickY) {
    // 300 ms is the window for a second tap. If double-click handling clears the single-click flag
    // before then, the single click is dropped.
    super(300, 300);
    mainActivity = (MainScreen) mActivity;
    x = clickX;
    y = clickY;
  }


  @Override
  public void onTick(final long millisUntilFinished) {
  }

  @Override
  public void onFinish() {
    // The click is ignored if the activity went to the background during the wait, so no popup
    // opens over another screen.
    if (mainActivity.isForeground()) {
      if (mainActivity.isSingleClick()) {
        mainActivity.setSingleClick(false);
        mainActivity.processSingleClick(x, y, false); //вызывает popups
      }
    }
  }

}
