package com.blogspot.dordenix.underground.timers;

import android.os.CountDownTimer;

import com.blogspot.dordenix.underground.control.OnScreenSensors;

/**
 * Таймер, регулярно вызывает проверку датчиков, для подключения/отключения слушателей
 */
public final class OnScreenSensorsTimer extends CountDownTimer {

  /**
   * Была ли остановка таймера
   */
  private boolean canceled = false;

  /**
   * Обработчик событий датчиков
   */
  private OnScreenSensors sensors;


  /**
   * Таймер, вызывающий проверку возможности работы датчиков определения точек на экране
   * @param sensor класс, в котором лежат датчики
   */
  public OnScreenSensorsTimer(final OnScreenSensors sensor) {
    // Long.MAX_VALUE makes the countdown effectively endless, so the 3-second ticks keep coming
    // until cancel2() stops them.
    super(Long.MAX_VALUE, 3000);
    sensors = sensor;
    canceled = false;
  }


  @Override
  public void onTick(final long millisUntilFinished) {
    if (!canceled) {
      // Once the sensors report they no longer need updating, the timer stops itself and releases
      // its reference to them.
      if (!sensors.isUpdateSensors()) {
        cancel2();
      }
    }
  }

  @Override
  public void onFinish() {
    canceled = true;
    sensors = null;
  }

  /**
   * Останов таймера с освобождением ссылки на датчики
   */
  public void cancel2() {
    // The flag is set before cancel() so that a tick already queued does nothing and does not
    // reach the nulled sensors.
    canceled = true;
    cancel();
    sensors = null;
  }

}
