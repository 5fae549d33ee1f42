/*
 * Colors the backgrounds of three status labels on the main screen, for GSM, Wi-Fi and GPS, from
 * values read from the application object and the main screen. The constructor looks the labels up
 * once in the main screen's layout, so that layout must already be set. Each call to
 * isUpdateSensors repaints all three labels.
 */
package com.blogspot.dordenix.underground.control;

import android.widget.TextView;

import com.blogspot.dordenix.underground.App;
import com.blogspot.dordenix.underground.MainScreen;
import com.blogspot.dordenix.underground.R;

/**
 * Показывает цветом значки состояния различных датчиков
 */
public final class OnScreenSensors {
	private final TextView gsmSensor;
	private final TextView wifiSensor;
	private final TextView gpsSensor;
	private final MainScreen ms;
	private final App app;
	
	/**
	 * 
	 * @param mainScr главный класс
	 */
	public OnScreenSensors(MainScreen mainScr) {
		ms = mainScr;
		app = (App) ms.getApplication();
		gsmSensor = (TextView)ms.findViewById(R.id.nav_state_gsm);
		wifiSensor = (TextView)ms.findViewById(R.id.nav_state_wifi);
		gpsSensor = (TextView)ms.findViewById(R.id.nav_state_gps);
	}
	
	/**
	 * Выставляет фоновый цвет различных датчиков навигации:
	 * <ul>
	 * <li>Красный - Ошибка; </li>
	 * <li>Желтый - не очень; </li>
	 * <li>Зеленый - хорошо; </li>
	 * </ul>
	 * 
	 * @return Правда, если главный экран на переднем плане и датчики обновлены
	 */
	public  boolean isUpdateSensors() {
		// Returns before touching any view, so a false result tells the caller that nothing was
		// repainted.
		if(!ms.isForeground()) return false;
		int lac = app.getLastLac();
		int cid = app.getLastCid();
		int asu = app.getLastAsu();
		// GSM is red when either cell value is -1, or the signal value is 99 or below 6. Otherwise
		// above 17 is green and 6 to 17 is yellow, e.g. 12 gives yellow and 18 gives green.
		if(asu == 99 || lac == -1 || cid == -1 || asu < 6) {
			gsmSensor.setBackgroundColor(ms.getResources().getColor(R.color.err_red));
		} else {
			if(asu > 17) {
				gsmSensor.setBackgroundColor(ms.getResources().getColor(R.color.ok_green));
			} else {
				gsmSensor.setBackgroundColor(ms.getResources().getColor(R.color.warn_yellow));
			}
		}
		// Wi-Fi: -1 is red, 0 grey, 1 yellow, and any other value, even one below -1, is green.
		int wifiState = app.getWifiState();
		if(wifiState == -1) {
			wifiSensor.setBackgroundColor(ms.getResources().getColor(R.color.err_red));
		} else if(wifiState == 0) {
			wifiSensor.setBackgroundColor(ms.getResources().getColor(R.color.disabled_grey));
		} else if(wifiState == 1) {
			wifiSensor.setBackgroundColor(ms.getResources().getColor(R.color.warn_yellow));
		} else {
			wifiSensor.setBackgroundColor(ms.getResources().getColor(R.color.ok_green));
		}
		// GPS is grey when the application is not listening for GPS. Otherwise a state below 1 is
		// red, exactly 1 is yellow, and 2 or more is green.
		if(app.isListenGps()) {
			int gpsState = ms.getGpsSensorsState();
			if(gpsState < 1) {
				gpsSensor.setBackgroundColor(ms.getResources().getColor(R.color.err_red));
			} else if(gpsState == 1) {
				gpsSensor.setBackgroundColor(ms.getResources().getColor(R.color.warn_yellow));
			} else {
				gpsSensor.setBackgroundColor(ms.getResources().getColor(R.color.ok_green));
			}
		} else {
			gpsSensor.setBackgroundColor(ms.getResources().getColor(R.color.disabled_grey));
		}
		return true;
	}
}
