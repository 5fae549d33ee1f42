/*
 * Loads Washington DC service disruptions from the map's content provider into the App's
 * bad-station and bad-line maps, and builds live next-train text for a station.
 * executeBackgroundTask clears app.isStatusDataReady, fills both maps unless both are already set,
 * and onBackgroundTaskComplete then marks the data ready unless the provider reported an error.
 * getNextTrainsDesc is static and is also called by DcSchedulesLoader. It reuses a prediction
 * document kept in the App for about a minute, then filters its entries by station name and line.
 */
package com.blogspot.dordenix.underground.async.tasks;

import android.database.Cursor;
import android.net.Uri;

import com.blogspot.dordenix.underground.App;
import com.blogspot.dordenix.underground.async.AsyncCallback;
import com.blogspot.dordenix.underground.commons.Strings;
import com.blogspot.dordenix.underground.commons.SubwaySearch;
import com.blogspot.dordenix.underground.compatability.LocaleCpb;
import com.blogspot.dordenix.underground.jaxb.LineType;
import com.blogspot.dordenix.underground.jaxb.StationType;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class DcMetroStatusLoader implements AsyncCallback {

	/**
	 * Set when the provider returns a column named "error"; onBackgroundTaskComplete reads it to
	 * decide readiness.
	 */
	private boolean isError = false;

	/**
	 * One request returns predictions for every station, so a single downloaded document serves
	 * any station asked for.
	 */
	private static final String NEXT_TRAIN_URL = "http://api.wmata.com/StationPrediction.svc/GetPrediction/All?api_key=YOUR_API_KEY";

	private final App app;

	public DcMetroStatusLoader(App ap) {
		app = ap;
	}

	@Override
	public void executeBackgroundTask() {
		// Cleared first so readers see the data as not ready until onBackgroundTaskComplete sets it
		// from isError.
		app.isStatusDataReady = false;
		isError = false;
		Cursor resolvedCursor = null;
		// Loading runs only while at least one map is missing; once both are stored, later runs
		// skip the provider and isError stays false, so the data is marked ready.
		if (app.getBadLines() == null || app.getBadStations() == null) {
			if (LocaleCpb.isWashington(app)) {
				String[] stationsNames = null;
				// Each column name is a station name or a short line code, and the first row holds
				// the matching disruption description.
				Uri queryUri = Uri.parse("content://com.blogspot.dordenix.underground.maps.dc.StationsStatusesReceiver/badstations");
				resolvedCursor = app.getContentResolver().query(queryUri, null, null, null, null);
				if (resolvedCursor != null) {
					stationsNames = resolvedCursor.getColumnNames();
					Map<StationType, String> badStations = new HashMap<StationType, String>();
					Map<LineType, String> badLines = new HashMap<LineType, String>();
					// An empty cursor stores neither map, so a later run queries the provider
					// again.
					if (resolvedCursor.moveToFirst()) {
						// Starts at -1 and is incremented before each read, so it equals the
						// position of stationName among the columns.
						int i = -1;
						for (String stationName : stationsNames) {
							// Parsing stops at an "error" column, but the entries gathered before
							// it are still stored below.
							if ("error".equalsIgnoreCase(stationName)) {
								isError = true;
								break;
							}
							i++;
							String description = resolvedCursor.getString(i);
							LineType badLine = null;
							// Names under four characters are treated as line codes: a column "BL"
							// selects the line named "blue". If several lines share that name, the
							// last one in the list wins.
							if (stationName.length() < 4) {
								List<LineType> allLines = app.getCurCity().getCountry()
										.get(0).getCity().get(0).getSubway().getLine();
								if (stationName.contains("BL")) {
									for (LineType ln : allLines) {
										if ("blue".equalsIgnoreCase(ln.getName().getName())) {
											badLine = ln;
										}
									}
								} else if (stationName.contains("YL")) {
									for (LineType ln : allLines) {
										if ("yellow".equalsIgnoreCase(ln.getName().getName())) {
											badLine = ln;
										}
									}
								} else if (stationName.contains("GR")) {
									for (LineType ln : allLines) {
										if ("green".equalsIgnoreCase(ln.getName().getName())) {
											badLine = ln;
										}
									}
								} else if (stationName.contains("RD")) {
									for (LineType ln : allLines) {
										if ("red".equalsIgnoreCase(ln.getName().getName())) {
											badLine = ln;
										}
									}
								} else if (stationName.contains("OR")) {
									for (LineType ln : allLines) {
										if ("orange".equalsIgnoreCase(ln.getName().getName())) {
											badLine = ln;
										}
									}
								}
								if (badLine != null) {
									// found line
									badLines.put(badLine, description);
								}
							} else {
								// Longer names are fuzzy-matched to stations; every matched
								// station is marked, and so is the line it belongs to.
								List<StationType> stats = Strings.getBestMatchedStations(stationName, app.getStations());
								if (stats != null && !stats.isEmpty()) {
									for (StationType stat : stats) {
										badStations.put(stat, description);
										// search bad lines
										badLine = SubwaySearch.findLineOfStation(stat, app.getCurCity());
										if (badLine != null) {
											badLines.put(badLine, description);
										}
									}
								}
							}
						}
						// Storing both maps, even when they are empty, is what makes the guard
						// above skip future loads.
						app.setBadStations(badStations);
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
		// Only the "error" column makes this false; an empty cursor or a missing provider still
		// counts as ready.
		app.isStatusDataReady = !isError;
	}

	/**
	 * Returns null when station is null, when no prediction matches, or when any exception occurs,
	 * such as a network failure or a missing "Trains" element.
	 */
	public static String getNextTrainsDesc(StationType station, App app) {
		String rv = "NEXT TRAIN";
		int counter = 0;
		try {
			Document doc;
			// Reuses the stored document if it was stamped under 61000 ms ago: stamped at t, a
			// call at t+60 s reuses it and a call at t+62 s downloads again.
			if (app.getAnyXmlDocTimestamp() != null && (app.getAnyXmlDocTimestamp() + 61000) > System.currentTimeMillis()) {
				doc = app.getAnyXmlDoc();
			} else {
				URL url = new URL(NEXT_TRAIN_URL);
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Entity references are left unexpanded while parsing the downloaded XML.
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();

				InputStream in = url.openStream();
				try {
					doc = db.parse(new InputSource(in));
				} finally {
					in.close();
				}
				doc.getDocumentElement().normalize();
				app.setAnyXmlDoc(doc);
			}

			// Checked after the fetch, so a null station still refreshes the cached document.
			if (station == null) {
				return null;
			}
			NodeList trainsNl = doc.getElementsByTagName("Trains");
			Element trainsTag = (Element) trainsNl.item(0);
			NodeList schedNl = trainsTag.getElementsByTagName("AIMPredictionTrainInfo");
			for (int i = 0; i < schedNl.getLength(); i++) {
				Node schedNode = schedNl.item(i);
				Element schedTag = (Element) schedNode;
				NodeList lineNl = schedTag.getElementsByTagName("Line");
				// Entries missing a Line, LocationName, DestinationName or Min text node are
				// skipped.
				if (lineNl == null || lineNl.item(0) == null || lineNl.item(0).getFirstChild() == null) {
					continue;
				}
				String lineName = lineNl.item(0).getFirstChild().getNodeValue().trim();

				NodeList locationNameNl = schedTag.getElementsByTagName("LocationName");
				if (locationNameNl == null || locationNameNl.item(0) == null
						|| locationNameNl.item(0).getFirstChild() == null) {
					continue;
				}
				String locationName = locationNameNl.item(0).getFirstChild().getNodeValue().trim();

				// An entry counts only if its location name is more than 75 percent similar to the
				// station name and its line equals the station's DC line name, ignoring case.
				if (Strings.dirtyEqualsPercents(locationName, station.getName().getName()) > 75) {
					String dcLineName = SubwaySearch.getDcLineName(station, app.getCurCity());
					if (dcLineName == null || !dcLineName.equalsIgnoreCase(lineName)) {
						continue;
					}
				} else {
					continue;
				}

				NodeList dstNameNl = schedTag.getElementsByTagName("DestinationName");
				if (dstNameNl == null || dstNameNl.item(0) == null || dstNameNl.item(0).getFirstChild() == null) {
					continue;
				}
				String destinationName = dstNameNl.item(0).getFirstChild().getNodeValue().trim();

				NodeList timeNl = schedTag.getElementsByTagName("Min");
				if (timeNl == null || timeNl.item(0) == null || timeNl.item(0).getFirstChild() == null) {
					continue;
				}
				String timeStr = timeNl.item(0).getFirstChild().getNodeValue().trim();
				// A numeric Min gets a " Min" suffix: "3" gives "To X: 3 Min", while a non-numeric
				// value is shown as it is.
				boolean isNumber = false;
				try {
					@SuppressWarnings("unused")
					Long tmp = Long.valueOf(timeStr);
					isNumber = true;
				} catch (NumberFormatException ex) {
					// not a number!
				}
				// Keeps only the first prediction for each destination, tested as a substring of
				// all the text built so far.
				if (!rv.contains(destinationName)) {
					rv += "\n" + "To " + destinationName + ": " + timeStr + (isNumber ? " Min" : "");
					counter++;
				}
			}
		} catch (Exception ex) {
			// any failure means no schedule
		}
		// With no added line the bare "NEXT TRAIN" header is discarded and null is returned.
		return counter == 0 ? null : rv;
	}
}
