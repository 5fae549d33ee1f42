/*
 * Asks the Los Angeles map to show timetables for one station by sending a broadcast that carries
 * the station id. It then dismisses the main screen's dialog on the UI thread. This loader does no
 * data loading of its own.
 */
package com.blogspot.dordenix.underground.async.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.blogspot.dordenix.underground.MainScreen;
import com.blogspot.dordenix.underground.async.AsyncCallback;

public final class LaTimetablesLoader implements AsyncCallback {

	final MainScreen ms;

	private final long stationId;

	public LaTimetablesLoader(MainScreen mainScreen, final long stationId) {
		ms = mainScreen;
		this.stationId = stationId;
	}

	@Override
	public void executeBackgroundTask() {
		// Only the broadcast is sent; whatever receives it produces the timetable.
		sendShowTimetablesBroadcast(ms.getApplicationContext());
	}

	@Override
	public void onBackgroundTaskComplete() {
		if (ms.dlg != null) {
			ms.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ms.dlg.dismiss();
				}
			});
		}
	}

	/**
	 * The action string is also used as the extra's key, and the value is the long station id.
	 */
	public void sendShowTimetablesBroadcast(final Context c) {
		Context applicationContext = c.getApplicationContext();
		Intent i = new Intent();
		i.setAction("com.blogspot.dordenix.underground.maps.losangeles.ttShow");
		i.putExtra("com.blogspot.dordenix.underground.maps.losangeles.ttShow", stationId);
		// From API 12 on, this flag lets the broadcast reach receivers in apps that are in the
		// stopped state.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}
		applicationContext.sendBroadcast(i);
	}
}
