/*
 * Loads London disruptions from the map's content provider into the App's bad-station and bad-line
 * maps, and builds next-train HTML for a station from TrackerNet. executeBackgroundTask runs two
 * independent passes, one for stations and one for lines, each skipped when its map is already
 * set, and chooses between two providers depending on the map variant. onBackgroundTaskComplete
 * marks the data ready unless either pass saw an "error" column. getNextTrainsDesc and
 * station2LineCode are static and used by LondonSchedulesLoader.
 */
package com.blogspot.dordenix.underground.async.tasks;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.blogspot.dordenix.underground.App;
import com.blogspot.dordenix.underground.async.AsyncCallback;
import com.blogspot.dordenix.underground.commons.Strings;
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

public final class LondonTubeInfoLoader implements AsyncCallback {

	/**
	 * May be set by either pass; the second pass does not clear what the first set.
	 */
	private boolean isError = false;

	private final App app;

	/**
	 * The line code from station2LineCode is appended to form the request URL.
	 */
	private static final String NEXT_TRAIN_URL_PREFIX = "http://cloud.tfl.gov.uk/TrackerNet/PredictionSummary/";

	public LondonTubeInfoLoader(final App ap) {
		app = ap;
	}

	/** LONDON - reads bad stations and bad lines from the map's content provider. */
	@Override
	public void executeBackgroundTask() {
		app.isStatusDataReady = false;
		isError = false;
		Cursor resolvedCursor = null;
		// Each map has its own null guard, so a stored station map does not stop the line map from
		// loading.
		if (app.getBadStations() == null) {
			if (app.getCity() != null && LocaleCpb.isLondon(app)) {
				String[] stationNames = null;
				final Uri queryUri;
				// The NR map variant is served by a different provider authority.
				if (LocaleCpb.isLondonNRMap(app)) {
					queryUri = Uri.parse("content://com.blogspot.dordenix.underground.maps.london2.StationsStatusesReceiver/badstations");
				} else {
					queryUri = Uri.parse("content://com.blogspot.dordenix.underground.maps.london.StationsStatusesReceiver/badstations");
				}
				resolvedCursor = app.getContentResolver().query(queryUri, null, null, null, null);
				if (resolvedCursor != null) {
					stationNames = resolvedCursor.getColumnNames();
					Map<StationType, String> badStations = new HashMap<StationType, String>();
					if (resolvedCursor.moveToFirst()) {
						// Incremented before each read so it tracks the column position of
						// stationName.
						int i = -1;
						for (String stationName : stationNames) {
							if ("error".equalsIgnoreCase(stationName)) {
								isError = true;
								break;
							}
							i++;
							String description = resolvedCursor.getString(i);
							List<StationType> stats = Strings.getBestMatchedStations(stationName, app.getStations());
							if (stats != null && !stats.isEmpty()) {
								for (StationType stat : stats) {
									// Stations whose ids are not Tube-only are left out of the map
									// even when their names match.
									if (LocaleCpb.isLondonTubeOnlyStationId(stat.getId().getId()))
										badStations.put(stat, description);
								}
							}
						}
						// Not reached for an empty cursor, so the map stays null and the next run
						// retries.
						app.setBadStations(badStations);
					}
				}
				if (resolvedCursor != null) {
					resolvedCursor.close();
				}
			}
		}
		if (app.getBadLines() == null) {
			if (app.getCity() != null && LocaleCpb.isLondon(app)) {
				String[] linesNames = null;
				final Uri queryUri;
				if (LocaleCpb.isLondonNRMap(app)) {
					queryUri = Uri.parse("content://com.blogspot.dordenix.underground.maps.london2.StationsStatusesReceiver/badlines");
				} else {
					queryUri = Uri.parse("content://com.blogspot.dordenix.underground.maps.london.StationsStatusesReceiver/badlines");
				}
				// The cursor variable is reused; the stations cursor was already closed above.
				resolvedCursor = app.getContentResolver().query(queryUri, null, null, null, null);
				if (resolvedCursor != null) {
					linesNames = resolvedCursor.getColumnNames();
					Map<LineType, String> badLines = new HashMap<LineType, String>();
					if (resolvedCursor.moveToFirst()) {
						int i = -1;
						for (String lineName : linesNames) {
							if ("error".equalsIgnoreCase(lineName)) {
								isError = true;
								break;
							}
							i++;
							String description = resolvedCursor.getString(i);
							// Each column name is fuzzy-matched against the city's lines; columns
							// with no match are ignored.
							LineType badLine = Strings
									.getBestMatchedLine(lineName, app.getCity().getSubway().getLine());
							if (badLine != null) {
								badLines.put(badLine, description);
							}
						}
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
		// Becomes false if either pass hit an "error" column.
		app.isStatusDataReady = !isError;
	}

	/**
	 * Returns HTML: each platform name underlined, followed by one line per train, or null when no
	 * train was listed or anything threw. A null station also ends in null.
	 */
	public static String getNextTrainsDesc(StationType station) {
		String rv = "";
		int counter = 0;
		try {
			URL url = new URL(NEXT_TRAIN_URL_PREFIX + station2LineCode(station));
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document doc;
			InputStream in = url.openStream();
			try {
				doc = db.parse(new InputSource(in));
			} finally {
				in.close();
			}
			doc.getDocumentElement().normalize();

			// Stations are the S elements under the first ROOT; the N attribute holds the station
			// name.
			NodeList rootTags = doc.getElementsByTagName("ROOT");
			Element rootTag = (Element) rootTags.item(0);
			NodeList sTags = rootTag.getElementsByTagName("S");
			for (int i = 0; i < sTags.getLength(); i++) {
				Node sNode = sTags.item(i);
				Element sTag = (Element) sNode;
				String curStationName = sTag.getAttribute("N");
				// Stations less than 75 percent similar to the requested name are skipped.
				if (Strings.dirtyEqualsPercents(curStationName, station.getName().getName()) < 75)
				{
					continue;
				} // desired node found
				NodeList pTags = sTag.getElementsByTagName("P");
				if (pTags == null) {
					continue;
				}
				for (int j = 0; j < pTags.getLength(); j++) {
					Element pTag = (Element) pTags.item(j);
					String platformName = pTag.getAttribute("N");
					// A blank line separates platforms after the first.
					if (rv.length() != 0)
						rv += "<br/>";
					rv += "<u>" + TextUtils.htmlEncode(platformName) + "</u>" + "<br/>";
					NodeList tTags = pTag.getElementsByTagName("T");
					if (tTags == null) {
						continue;
					}
					for (int k = 0; k < tTags.getLength(); k++) {
						Element tTag = (Element) tTags.item(k);
						String arrivedIn = tTag.getAttribute("C");
						// Every hyphen in the arrival time is replaced, so "-" reads "Boarding
						// now..".
						arrivedIn = arrivedIn.replaceAll("\\-", "Boarding now..");
						String toDir = tTag.getAttribute("DE");
						rv += TextUtils.htmlEncode(arrivedIn) + " -> to " + TextUtils.htmlEncode(toDir) + "<br/>";
						counter++;
					}
					// A platform with no trains gets a placeholder but does not raise counter.
					if (tTags.getLength() == 0) {
						rv += "no info..<br/>";
					}
				}
			}
		} catch (Exception ex) {
			// any failure means no schedule
		}
		// Platform headers and placeholders alone do not count, so such text is discarded.
		if (counter == 0) {
			rv = null;
		}
		return rv;
	}

	/**
	 * Line codes come from the station id divided by 100: an id of 5010312 gives 50103, which maps
	 * to "N". The 501xx and 502xx groups map to the same codes. 50111, 50112, 50211, 50212, any
	 * other value, a null station or a null id all give null.
	 */
	public static String station2LineCode(StationType station) {
		String s = null;
		if (station != null && station.getId() != null) {
			long lineId = station.getId().getId() / 100;
			if (lineId == 50101 || lineId == 50201) {
				s = "C";
			} else if (lineId == 50102 || lineId == 50202) {
				s = "P";
			} else if (lineId == 50103 || lineId == 50203) {
				s = "N";
			} else if (lineId == 50104 || lineId == 50204) {
				s = "V";
			} else if ((lineId == 50105 || lineId == 50205)) {
				// 50105/50205 and 50106/50206 both map to "H".
				s = "H";
			} else if (lineId == 50106 || lineId == 50206) {
				s = "H";
			} else if (lineId == 50107 || lineId == 50207) {
				s = "B";
			} else if (lineId == 50108 || lineId == 50208) {
				s = "D";
			} else if (lineId == 50109 || lineId == 50209) {
				s = "M";
			} else if ((lineId == 50110 || lineId == 50210)) {
				s = "J";
			} else if (lineId == 50111 || lineId == 50211 || lineId == 50112 || lineId == 50212) {
				// none
			} else if (lineId == 50113 || lineId == 50213) {
				s = "W";
			}
		}
		return s;
	}
}
