/*
 * Looks up DC next-train text for one station in the background, shows it as an info toast, or
 * shows a no-schedules error toast when nothing is found. Afterwards it dismisses the activity's
 * dialog. Toasts and the dismissal are posted with runOnUiThread because both callback methods run
 * on the worker thread.
 */
package com.blogspot.dordenix.underground.async.tasks;

import android.view.Gravity;

import com.blogspot.dordenix.underground.App;
import com.blogspot.dordenix.underground.MainScreen;
import com.blogspot.dordenix.underground.R;
import com.blogspot.dordenix.underground.async.AsyncCallback;
import com.blogspot.dordenix.underground.commons.UICommons;
import com.blogspot.dordenix.underground.jaxb.StationType;

public final class DcSchedulesLoader implements AsyncCallback {
	private final App app;

	final MainScreen activity;

	private final StationType station;

	public DcSchedulesLoader(App ap, MainScreen ctx, StationType forStation) {
		app = ap;
		activity = ctx;
		station = forStation;
	}

	@Override
	public void executeBackgroundTask() {
		// The network fetch happens here on the worker thread; a null result covers both no
		// matching trains and a failure.
		final String nextTrain = DcMetroStatusLoader.getNextTrainsDesc(station, app);
		if (nextTrain == null) {
			// With no activity the result is dropped silently.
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
						UICommons.showInfoToast(activity, nextTrain, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 5);
					}
				});
			}
		}
	}

	@Override
	public void onBackgroundTaskComplete() {
		// Runs after the toast has been posted, so the dialog is dismissed whether or not a
		// schedule was found.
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
