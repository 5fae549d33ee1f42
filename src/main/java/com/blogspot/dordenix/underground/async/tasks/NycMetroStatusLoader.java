/*
 * Loads New York line disruptions from the map's content provider into the App's bad-line map.
 * executeBackgroundTask clears app.isStatusDataReady and fills the map only while it is still
 * null; onBackgroundTaskComplete then marks the data ready unless the provider returned an "error"
 * column.
 */
package com.blogspot.dordenix.underground.async.tasks;

import android.database.Cursor;
import android.net.Uri;

import com.blogspot.dordenix.underground.App;
import com.blogspot.dordenix.underground.async.AsyncCallback;
import com.blogspot.dordenix.underground.commons.Strings;
import com.blogspot.dordenix.underground.compatability.LocaleCpb;
import com.blogspot.dordenix.underground.jaxb.LineType;

import java.util.HashMap;
import java.util.Map;

public final class NycMetroStatusLoader implements AsyncCallback {

	/**
	 * Set by an "error" column and read by onBackgroundTaskComplete.
	 */
	private boolean isError = false;

	private final App app;

	public NycMetroStatusLoader(final App ap) {
		app = ap;
	}

	@Override
	public void executeBackgroundTask() {
		app.isStatusDataReady = false;
		isError = false;
		Cursor resolvedCursor = null;
		// Once a map has been stored, later runs skip the provider and the data counts as ready.
		if (app.getBadLines() == null) {
			if (LocaleCpb.isNewYork(app)) {
				String[] linesNames = null;
				// Each column is a line and its first-row value is the disruption description.
				Uri queryUri = Uri.parse("content://com.blogspot.dordenix.underground.maps.nyc.StationsStatusesReceiver/badlines");
				resolvedCursor = app.getContentResolver().query(queryUri, null, null, null, null);
				if (resolvedCursor != null) {
					linesNames = resolvedCursor.getColumnNames();
					Map<LineType, String> badLines = new HashMap<LineType, String>();
					if (resolvedCursor.moveToFirst()) {
						// Tracks the column position of lineName; incremented before each read.
						int i = -1;
						for (String lineName : linesNames) {
							if ("error".equalsIgnoreCase(lineName)) {
								isError = true;
								break;
							}
							i++;
							String description = resolvedCursor.getString(i);
							// The first four characters of each column name are dropped before
							// matching, so every column must be at least four characters long or
							// substring throws.
							LineType badLine = Strings.get100PMatchedLine(lineName.substring(4),
									app.getCity().getSubway().getLine());
							if (badLine != null) {
								badLines.put(badLine, description);
							}
						}
						// Not reached for an empty cursor, leaving the map null so the next run
						// tries again.
						app.setBadLines(badLines);
					}
				}
				if (resolvedCursor != null) {
					resolvedCursor.close();
				}
			}
		}
	}

	@Override
	public void onBackgroundTaskComplete() {
		// An empty cursor or a missing provider still counts as ready; only the "error" column
		// prevents it.
		app.isStatusDataReady = !isError;
	}
}
