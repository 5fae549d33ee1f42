/*
 * Waits 100 ms, then moves the StartupWizard one screen forward or back as chosen at construction,
 * and only if the wizard is still in the foreground.
 */
package com.blogspot.dordenix.underground.timers;

import android.os.CountDownTimer;

import com.blogspot.dordenix.underground.StartupWizard;

/**
 * Перелистывание экранов мастера
 */
public final class WizardScreensTimer extends CountDownTimer {

  private StartupWizard wiz = null;
  private boolean goNext = false;

  public WizardScreensTimer(final StartupWizard wizard, final boolean next) {
    // Total time and tick interval are both 100 ms, so onTick does nothing and onFinish does the
    // work once.
    super(100, 100);
    wiz = wizard;
    goNext = next;
  }


  @Override
  public void onTick(final long millisUntilFinished) {

  }

  @Override
  public void onFinish() {
    if (goNext) {
      if (wiz.isForeground()) {
        wiz.nextScreen();
      }
    } else {
      if (wiz.isForeground()) {
        wiz.prevScreen();
      }
    }
  }

}
