/*
 * Callback pair signalling a station event from a timer or from GSM.
 */
package com.blogspot.dordenix.underground.timers;

public interface NavyEvent {

    void onTimerStation();

    void onGsmStation();

}
