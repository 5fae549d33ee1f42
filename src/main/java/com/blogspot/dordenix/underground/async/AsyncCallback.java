package com.blogspot.dordenix.underground.async;

/**
 * A unit of work that is run off the UI thread.
 */
public interface AsyncCallback {
	
	/** Any job here - do it in background!*/
	public void executeBackgroundTask();

	/** Called right after the background task has finished. */
	public void onBackgroundTaskComplete();
}
