/*
 * Runs the first AsyncCallback passed to execute, on the AsyncTask worker thread: its background
 * work, then its completion hook.
 */
package com.blogspot.dordenix.underground.async;

import android.os.AsyncTask;

public final class BackgroundTaskExecutor extends AsyncTask<AsyncCallback, Long, Long> {

	@Override
	protected Long doInBackground(AsyncCallback... params) {
		params[0].executeBackgroundTask();
		params[0].onBackgroundTaskComplete();
		return 0L;
	}

}
