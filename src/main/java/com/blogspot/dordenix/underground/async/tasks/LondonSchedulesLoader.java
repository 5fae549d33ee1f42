/*
 * Fetches London Tube predictions for one station in the background and shows the resulting HTML
 * text in the timetable view on the UI thread. When nothing is found it shows a no-schedules error
 * toast instead. The main screen's dialog is then dismissed.
 */
package com.blogspot.dordenix.underground.async.tasks;

import android.view.Gravity;

import com.blogspot.dordenix.underground.MainScreen;
import com.blogspot.dordenix.underground.R;
import com.blogspot.dordenix.underground.async.AsyncCallback;
import com.blogspot.dordenix.underground.commons.UICommons;
import com.blogspot.dordenix.underground.jaxb.StationType;

public final class LondonSchedulesLoader implements AsyncCallback {

	final MainScreen activity;

	private final StationType station;

	public LondonSchedulesLoader(final MainScreen ctx, final StationType forStation) {
		activity = ctx;
		station = forStation;
	}

	@Override
	public void executeBackgroundTask() {
		// Returns HTML built by LondonTubeInfoLoader, or null on no data or failure.
		final String nextTrain = LondonTubeInfoLoader.getNextTrainsDesc(station);
		if (nextTrain == null) {
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UICommons.showErrToast(activity, activity.getResources().getString(R.string.no_schedules),
								Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 5);
					}
				});
			}
		} else {
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The prediction HTML is the only non-null argument passed.
						UICommons.showTimetablesForLa(activity, null, null, nextTrain, null);
					}
				});
			}
		}
	}

	@Override
	public void onBackgroundTaskComplete() {
		// Dismissal is posted to the UI thread, since this hook runs on the worker thread.
		if (activity != null && activity.dlg != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.dlg.dismiss();
				}
			});
		}
	}
}
