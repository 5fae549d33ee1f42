/*
 * Builds a CountriesType tree from an Android XML resource in one pass over pull-parser events.
 * Each start tag creates a new object in a temporary variable for its element kind and fills it
 * from attributes. The matching end tag attaches that object to the temporary of its parent kind,
 * so station goes to line, line to subway, and so on. Parsing ends at the closing COUNTRIES tag or
 * at the end of the document, and the caller then reads the root with getCountries. Map
 * coordinates are scaled by a per-subway factor on devices with a large stored texture size, and
 * two static helpers convert between "1|3|4" position strings and integer sets.
 */
package com.blogspot.dordenix.underground.parsers;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.blogspot.dordenix.underground.App;
import com.blogspot.dordenix.underground.commons.Prefs;
import com.blogspot.dordenix.underground.commons.UICommons;
import com.blogspot.dordenix.underground.enums.AppPreference;
import com.blogspot.dordenix.underground.enums.Attr;
import com.blogspot.dordenix.underground.enums.Tag;
import com.blogspot.dordenix.underground.exception.VersionTooOldException;
import com.blogspot.dordenix.underground.jaxb.AreaRadiusType;
import com.blogspot.dordenix.underground.jaxb.CityType;
import com.blogspot.dordenix.underground.jaxb.CountriesType;
import com.blogspot.dordenix.underground.jaxb.CountryType;
import com.blogspot.dordenix.underground.jaxb.GpsPositionType;
import com.blogspot.dordenix.underground.jaxb.IdType;
import com.blogspot.dordenix.underground.jaxb.LatitudeType;
import com.blogspot.dordenix.underground.jaxb.LineType;
import com.blogspot.dordenix.underground.jaxb.LinkType;
import com.blogspot.dordenix.underground.jaxb.LongitudeType;
import com.blogspot.dordenix.underground.jaxb.MapObjects;
import com.blogspot.dordenix.underground.jaxb.MapPositionType;
import com.blogspot.dordenix.underground.jaxb.NameType;
import com.blogspot.dordenix.underground.jaxb.StationType;
import com.blogspot.dordenix.underground.jaxb.SubwayType;
import com.blogspot.dordenix.underground.jaxb.TransitType;

import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML parser for subways data
 */
public final class SubwaysXmlParser {

	/**
	 * Root of the parsed tree; it stays null if the resource contains no COUNTRIES start tag.
	 */
	private CountriesType countries = null;

	/**
	 * Open XML file with subways data and parsing it into object tree
	 */
	public SubwaysXmlParser(final Resources appResLink,
			final int resourceId, final App app)
			throws XmlPullParserException, IOException, VersionTooOldException {

		// useful variables
		final boolean forceRussian = app.isForceRussian();
		// The stored maximum texture size decides below whether hi-res coordinate scaling is
		// applied.
		final int contextMaxTexture = Prefs.readInt(
				AppPreference.MAX_TEXTURE_SIZE.getValue(),
				app.getApplicationContext());
		// Only a stored size above 2500 enables scaling; for example 4096 enables it and 2048 does
		// not.
		final boolean tryHiDensity = contextMaxTexture > 2500;

		// switch locale for russian strings
		Locale oldLocale = null;
		// With forceRussian, the default locale and the resource configuration are switched before
		// getXml, so Android resolves the resource under the matched locale's qualifiers.
		if (forceRussian) {
			oldLocale = Locale.getDefault();
			final Locale ruLocale = UICommons.matchBestLocale(app);
			Locale.setDefault(ruLocale);
			Configuration config = new Configuration(appResLink
					.getConfiguration());
			config.locale = ruLocale;
			appResLink.updateConfiguration(config, appResLink
					.getDisplayMetrics());
		}
		// getting XML as resource
		final XmlResourceParser xpp = appResLink.getXml(resourceId);
		// switch locale back
		if (forceRussian) {
			// The whole previous default locale is restored, country and variant included.
			Locale.setDefault(oldLocale);
			// The configuration is restored right after getXml, so only the opening of this one
			// resource sees the switched locale.
			Configuration config = new Configuration(appResLink
					.getConfiguration());
			config.locale = oldLocale;
			appResLink.updateConfiguration(config, appResLink
					.getDisplayMetrics());
		}
		// parse XML as XmlPullParser using temporary variables
		boolean stop = false;
		// Each temporary holds the latest element of its kind. An end tag reads both the child and
		// its parent temporary, so the XML must nest each element inside its parent, for example
		// every STATION inside a LINE.
		CountryType country = null;
		CityType city = null;
		SubwayType subway = null;
		LineType line = null;
		StationType station = null;
		LinkType link = null;
		GpsPositionType gps = null;
		MapPositionType map = null;
		TransitType exit = null;
		TransitType transit = null;
		MapObjects mapObjs = null;
		StationType property = null;

		// HiRes temporary variable
		Float hiResKoef = null;

		Tag currentTag;

		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT && !stop) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				// The element name is mapped to a Tag so both start and end events can switch on
				// it.
				currentTag = Tag.fromValue(xpp.getName());
				switch (currentTag) {
				case COUNTRIES:
					countries = new CountriesType();
					break;
				case COUNTRY:
					country = new CountryType();
					// The id and name locals declared here are reused by later cases, because all
					// cases of one switch share a single scope.
					IdType id = new IdType();
					id.setId(Long.valueOf(xpp.getAttributeValue(null, Attr.ID
							.getValue())));
					country.setId(id);
					NameType name = new NameType();
					name.setName(xpp.getAttributeValue(null, Attr.NAME
							.getValue()));
					country.setName(name);
					country.setIcon(xpp.getAttributeValue(null, Attr.ICON
							.getValue()));
					break;
				case CITY:
					city = new CityType();
					id = new IdType();
					id.setId(Long.valueOf(xpp.getAttributeValue(null, Attr.ID
							.getValue())));
					city.setId(id);
					name = new NameType();
					name.setName(xpp.getAttributeValue(null, Attr.NAME
							.getValue()));
					city.setName(name);
					break;
				case SUBWAY:
					subway = new SubwayType();
					subway.setExtMapPic(xpp.getAttributeValue(null, Attr.EXT_MAP_PIC
							.getValue()));
					subway.setExtMapPackage(xpp.getAttributeValue(null, Attr.EXT_PACKAGE_NAME
							.getValue()));
					subway.setExtMapData(xpp.getAttributeValue(null, Attr.EXT_MAP_DATA
							.getValue()));
					String value = xpp.getAttributeValue(null, Attr.HI_RES_KOEF
							.getValue());
					// The factor is reset for each subway, so a subway without the attribute never
					// reuses the previous subway's factor.
					hiResKoef = null;
					if (value != null) {
						hiResKoef = Float.valueOf(value);
						// The hi-res flag is set whenever the attribute is present, even if
						// tryHiDensity is false and no coordinate is scaled.
						subway.setHiResMap(true);
					}
					break;
				case LINE:
					line = new LineType();
					id = new IdType();
					id.setId(Long.valueOf(xpp.getAttributeValue(null, Attr.ID
							.getValue())));
					line.setId(id);
					name = new NameType();
					name.setName(xpp.getAttributeValue(null, Attr.NAME
							.getValue()));
					line.setName(name);
					line.setIcon(xpp.getAttributeValue(null, Attr.ICON
							.getValue()));
					break;
				case STATION:
					station = new StationType();
					id = new IdType();
					id.setId(Long.valueOf(xpp.getAttributeValue(null, Attr.ID
							.getValue())));
					station.setId(id);
					name = new NameType();
					name.setName(xpp.getAttributeValue(null, Attr.NAME
							.getValue()));
					station.setName(name);
					station.setIcon(xpp.getAttributeValue(null, Attr.ICON
							.getValue()));
					station.setSchedulesUrl(xpp.getAttributeValue(null,
							Attr.SCHEDULES_URI.getValue()));
					break;
				case LINKED_TO_STATION:
					link = new LinkType();
					id = new IdType();
					id.setId(Long.valueOf(xpp.getAttributeValue(null,
							Attr.LINKED_TO.getValue())));
					link.setLinkedTo(id);
					// This reads the id of the enclosing city, which the CITY start tag set
					// earlier. The product is truncated when cast back to long, so 90 seconds
					// becomes 108 and 95 becomes 114.
					if (city.getId().getId().equals(601L)) {
						// transit times of this city are stretched by 20%
						long transitTime = Long.valueOf(xpp.getAttributeValue(null,
								Attr.TRANSIT_TIME_SECONDS.getValue()));
						link.setTransitTimeSeconds((long) (1.2F * transitTime));
					} else {
						link.setTransitTimeSeconds(Long.valueOf(xpp
								.getAttributeValue(null,
										Attr.TRANSIT_TIME_SECONDS.getValue())));
					}
					String daysAttr = xpp.getAttributeValue(null, Attr.DAYS
							.getValue());

					// checking that case when link have no DAYS specified
					if (daysAttr == null) {
						// attribute without days, e.g. <LINKED_TO_STATION
						// linked_to="100049" transit_time_seconds="90"
						// start_hour="1" end_hour="24" />
						String startHourStr = xpp.getAttributeValue(null,
								Attr.START_HOUR.getValue());
						String endHourStr = xpp.getAttributeValue(null,
								Attr.END_HOUR.getValue());
						// Hours are set only when both attributes are present; otherwise the link
						// keeps whatever defaults LinkType has.
						if ((startHourStr != null) && (endHourStr != null)) {
							link.setFromHour(Integer.valueOf(startHourStr));
							link.setToHour(Integer.valueOf(endHourStr));
						}
					} else {
						// attribute with days, e.g. <LINKED_TO_STATION
						// linked_to="100049" transit_time_seconds="90"
						// days="12345" start_hour="1" end_hour="24" />
						final Calendar wrkCalendar = Calendar.getInstance();
						// Calendar numbers days Sunday=1 through Saturday=7. The code remaps them
						// to Monday=1 through Sunday=7, so Wednesday (4) becomes 3 and Sunday
						// becomes 7.
						int dayOfWeek = wrkCalendar
								.get(Calendar.DAY_OF_WEEK);
						if (dayOfWeek == Calendar.SUNDAY) {
							dayOfWeek = 7;
						} else {
							dayOfWeek--;
						}
						String strCurrentDay = String.valueOf(dayOfWeek);
						// The check is a character match on the days string. With days="12345",
						// Saturday (6) finds no match and the link is marked closed.
						if (daysAttr.contains(strCurrentDay)) {
							String startHourStr = xpp.getAttributeValue(null,
									Attr.START_HOUR.getValue());
							String endHourStr = xpp.getAttributeValue(null,
									Attr.END_HOUR.getValue());
							if ((startHourStr != null) && (endHourStr != null)) {
								link.setFromHour(Integer.valueOf(startHourStr));
								link.setToHour(Integer.valueOf(endHourStr));
							}
						} else {
							// link is closed today
							link.setFromHour(99);
							link.setToHour(-1);
						}
					}
					break;
				case GPS:
					gps = new GpsPositionType();
					LatitudeType latitudeType = new LatitudeType();
					latitudeType.setLatitude(Float.valueOf(xpp
							.getAttributeValue(null, Attr.LATITUDE.getValue())));
					gps.setLatitude(latitudeType);
					LongitudeType longitudeType = new LongitudeType();
					longitudeType.setLongitude(Float.valueOf(xpp
							.getAttributeValue(null, Attr.LONGITUDE.getValue())));
					gps.setLongitude(longitudeType);
					AreaRadiusType areaRadiusType = new AreaRadiusType();
					areaRadiusType
							.setAreaRadius(Float.valueOf(xpp
									.getAttributeValue(null, Attr.RADIUS_METRES
											.getValue())));
					gps.setRadiusMetres(areaRadiusType);
					break;
				case MAP:
					map = new MapPositionType();
					map.setX(Long.valueOf(xpp.getAttributeValue(null, Attr.X
							.getValue())));
					map.setY(Long.valueOf(xpp.getAttributeValue(null, Attr.Y
							.getValue())));
					// The scaled value is truncated; with a factor of 1.5, x=100 becomes 150 and
					// x=101 becomes 151.
					if (tryHiDensity && (hiResKoef != null)) {
						map.setX((long) (map.getX() * hiResKoef));
						map.setY((long) (map.getY() * hiResKoef));
					}
					break;
				case TRANSITION_TO_STATION:
					// Transitions reuse the link temporary but read only target and time, with no
					// day or hour window and no city-specific stretch.
					link = new LinkType();
					id = new IdType();
					id.setId(Long.valueOf(xpp.getAttributeValue(null,
							Attr.LINKED_TO.getValue())));
					link.setLinkedTo(id);
					link.setTransitTimeSeconds(Long.valueOf(xpp
							.getAttributeValue(null,
									Attr.TRANSIT_TIME_SECONDS.getValue())));
					break;
				case EXIT:
					exit = new TransitType();
					exit.setPositions(strPositionToSet(xpp.getAttributeValue(
							null, Attr.POSITION.getValue())));
					break;
				case TRANSIT:
					transit = new TransitType();
					transit.setPositions(strPositionToSet(xpp
							.getAttributeValue(null, Attr.POSITION.getValue())));
					transit.setToLine(Long.valueOf(xpp.getAttributeValue(null,
							Attr.TO_LINE.getValue())));
					break;
				case WAS:
					// Waypoints already held by the subway are cleared at the WAS start tag,
					// before its WA children add new ones.
					subway.clearWas();
					break;
				case WA:
					String fromStr = xpp.getAttributeValue(null, Attr.FROM
							.getValue());
					String toStr = xpp.getAttributeValue(null, Attr.TO
							.getValue());
					String strWaX = xpp.getAttributeValue(null, Attr.X
							.getValue());
					String strWaY = xpp.getAttributeValue(null, Attr.Y
							.getValue());

					// Each of the four attributes must be present and numeric, or Long.valueOf
					// throws and parsing stops.
					Long from = Long.valueOf(fromStr);
					Long to = Long.valueOf(toStr);
					Long WaX = Long.valueOf(strWaX);
					Long WaY = Long.valueOf(strWaY);
					// Waypoint coordinates are scaled the same way as station map positions, so
					// both stay in the same coordinate space.
					if (tryHiDensity && (hiResKoef != null)) {
						WaX = (long) (WaX * hiResKoef);
						WaY = (long) (WaY * hiResKoef);
					}
					subway.putNewWaPoint(from, to, WaX, WaY);
					break;
				case OTHERS:
					// The city's map objects are set to null at the OTHERS start tag, before
					// MAP_OBJECT end tags add objects to the city.
					city.setMapObjects(null);
					break;
				case MAP_OBJECT:
					mapObjs = new MapObjects();
					mapObjs.setX(Long.valueOf(xpp.getAttributeValue(null,
							Attr.X.getValue())));
					mapObjs.setY(Long.valueOf(xpp.getAttributeValue(null,
							Attr.Y.getValue())));
					if (tryHiDensity && (hiResKoef != null)) {
						mapObjs
								.setX((long) (mapObjs.getX()
										* hiResKoef));
						mapObjs
								.setY((long) (mapObjs.getY()
										* hiResKoef));
					}
					mapObjs.setIcon(xpp.getAttributeValue(null, Attr.ICON
							.getValue()));
					mapObjs.setName(xpp.getAttributeValue(null, Attr.NAME
							.getValue()));
					mapObjs.setGeoCode(xpp.getAttributeValue(null,
							Attr.GEO_CODE.getValue()));
					break;
				case PROPERTY:
					// A property reuses StationType, and its URL attribute is stored through
					// setFavName.
					property = new StationType();
					property.setIcon(xpp.getAttributeValue(null, Attr.ICON
							.getValue()));
					name = new NameType();
					name.setName(xpp.getAttributeValue(null, Attr.NAME
							.getValue()));
					property.setName(name);
					property.setFavName(xpp.getAttributeValue(null,
							Attr.URL.getValue()));
					break;
				default:
					// do nothing on others
					break;
				}
				break;
			case XmlPullParser.END_TAG:
				currentTag = Tag.fromValue(xpp.getName());

				switch (currentTag) {
				case COUNTRIES:
					// Setting stop ends the loop at once, so anything after the closing COUNTRIES
					// tag is never read.
					stop = true;
					break;
				case COUNTRY:
					// Each end-tag case hands the finished temporary to the temporary of its
					// enclosing element, and so depends on the nesting order stated above.
					countries.addCountry(country);
					break;
				case CITY:
					country.addCity(city);
					break;
				case SUBWAY:
					city.setSubway(subway);
					break;
				case LINE:
					subway.addLine(line);
					break;
				case STATION:
					line.addStation(station);
					break;
				case LINKED_TO_STATION:
					station.addLinkedToStation(link);
					break;
				case GPS:
					station.setGps(gps);
					break;
				case MAP:
					station.setMap(map);
					break;
				case TRANSITION_TO_STATION:
					station.addTransitionToStation(link);
					break;
				case EXIT:
					station.setExit(exit);
					break;
				case TRANSIT:
					station.addTransit(transit);
					break;
				case MAP_OBJECT:
					city.addMapObject(mapObjs);
					break;
				case PROPERTY:
					// A property attaches to the most recent map object, which its MAP_OBJECT
					// start tag created.
					mapObjs.addProperty(property);
					break;
				default:
					// do nothing on others
					break;
				}
				break;
			default:
				// do nothing on other event types
				break;
			}
			// next() advances to the following event; text, comments and other event types fall
			// through the default case.
			eventType = xpp.next();
		}// end of file
		// The parser is closed only when the loop finishes; any exception thrown by parsing or
		// number conversion leaves this method before this line.
		xpp.close();
	}

	public CountriesType getCountries() {
		return countries;
	}

	/**
	 * Parsing strings like "1|3|4"
	 * 
	 * @param strPos
	 *            positions separated by single characters
	 * @return TreeSet of Integer type
	 */
	public static Set<Integer> strPositionToSet(final String strPos) {
		// A TreeSet keeps the positions in ascending order and drops duplicates.
		final Set<Integer> rv = new TreeSet<Integer>();
		final int len = strPos.length();
		// Only even indices are read, so separators are skipped and each position must be one
		// character. For example, "1|3|4" reads indices 0, 2 and 4 and gives {1, 3, 4}.
		for (int i = 0; i < len; i += 2) {
			rv.add(Integer.valueOf(strPos.substring(i, i + 1)));
		}
		return rv;
	}

	/**
	 * Parsing set of exits to string
	 * 
	 * @param exitsSet
	 *            set of exit positions
	 * @return String like "1|3|4", or null if no position from 1 to 5 is set
	 */
	public static String setToStrPosition(final Set<Integer> exitsSet) {
		// Only positions 1 to 5 are tested, in fixed order, so the output is ascending whatever
		// order the set has. For example, {5, 2, 7} gives "2|5".
		final StringBuilder sb = new StringBuilder("");
		boolean empty = true;
		if (exitsSet.contains(1)) {
			sb.append('1');
			empty = false;
		}
		if (exitsSet.contains(2)) {
			if (!empty) {
				sb.append('|');
			}
			sb.append('2');
			empty = false;
		}
		if (exitsSet.contains(3)) {
			if (!empty) {
				sb.append('|');
			}
			sb.append('3');
			empty = false;
		}
		if (exitsSet.contains(4)) {
			if (!empty) {
				sb.append('|');
			}
			sb.append('4');
			empty = false;
		}
		if (exitsSet.contains(5)) {
			if (!empty) {
				sb.append('|');
			}
			sb.append('5');
			empty = false;
		}
		// An input with none of 1 to 5 gives null, not an empty string.
		return empty ? null : sb.toString();
	}
}
