/*
 * Searches loaded subway data (countries, cities, lines, stations, map objects and candidate
 * routes) and answers lookups, screen-tap hit tests, GPS nearest-station queries and route
 * pruning. Every method is static and keeps no state between calls; each one walks the lists its
 * arguments expose. Station ids carry their line id: dividing a station id by 100 gives the line
 * id, which findLineOfStation, isIntersect and getIntersectedLinesIds all rely on.
 * removeTrashRoutes uses isWayHasStupidTrans to drop routes. The GPS methods compute distances
 * with NewRouteBuilder.getDistanceMetresByGps.
 */
package com.blogspot.dordenix.underground.commons;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.blogspot.dordenix.underground.App;
import com.blogspot.dordenix.underground.compatability.LocaleCpb;
import com.blogspot.dordenix.underground.enums.AppPreference;
import com.blogspot.dordenix.underground.jaxb.CityType;
import com.blogspot.dordenix.underground.jaxb.CountriesType;
import com.blogspot.dordenix.underground.jaxb.CountryType;
import com.blogspot.dordenix.underground.jaxb.GpsPositionType;
import com.blogspot.dordenix.underground.jaxb.LatitudeType;
import com.blogspot.dordenix.underground.jaxb.LineType;
import com.blogspot.dordenix.underground.jaxb.LinkType;
import com.blogspot.dordenix.underground.jaxb.LongitudeType;
import com.blogspot.dordenix.underground.jaxb.MapObjects;
import com.blogspot.dordenix.underground.jaxb.StationType;
import com.blogspot.dordenix.underground.jaxb.Way;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public final class SubwaySearch {
	private SubwaySearch() { }

	/**
	 * Scans every city of every country and returns the first whose id equals searchId, or null
	 * when none does; a null searchId throws here because equals is called on it.
	 */
	public static CityType findCityById(final Long searchId, final CountriesType coutriesLink) {
		List<CountryType> countries = coutriesLink.getCountry();
		for(CountryType country : countries) {
			List<CityType> cities = country.getCity();
			for(CityType city : cities) {
				if (searchId.equals(city.getId().getId())) {
					return city;
				}
			}
		}

		return null;
	}
	
	/**
	 * Returns the city list of the first country with a matching id, as that country's getCity()
	 * gives it, or null when no country matches.
	 */
	public static List<CityType> findCitiesByCountryId(final Long searchId, final CountriesType coutriesLink) {
		List<CityType> rv = null;

		List<CountryType> countries = coutriesLink.getCountry();
		for(CountryType country : countries) {
			if (country.getId().getId().equals(searchId)) {
				rv = country.getCity();
				break;
			}
		}

		return rv;
	}
	
	public static CountryType findCountryById(final Long searchId, final CountriesType coutriesLink) {
		CountryType rv = null;

		List<CountryType> countries = coutriesLink.getCountry();
		for(CountryType country : countries) {
			if (country.getId().getId().equals(searchId)) {
				rv = country;
				break;
			}
		}

		return rv;
	}

	/**
	 * Linear scan of one line's stations; first match wins, null if absent.
	 */
	public static StationType findStationByIdAtLine(final Long searchId, final LineType line) {
		StationType rv = null;

		List<StationType> stationsLink = line.getStation();
		for(StationType station : stationsLink) {
			if (station.getId().getId().equals(searchId)) {
				rv = station;
				break;
			}
		}

		return rv;
	}
	
	public static StationType findStationById(final Long searchId,
			final List<StationType> stationsLink) {
		// A null list is treated as having no stations.
		if (stationsLink == null) {
			return null;
		}
		
		for(StationType station : stationsLink) {
			if (station.getId().getId().equals(searchId)) {
				return station;
			}
		}

		return null;
	}

	/**
	 * Hit test for a tap: projects each station's map coordinates to the screen and returns the
	 * nearest ones, ordered nearest first, with near-duplicate names optionally merged.
	 */
	public static List<StationType> findNearestClickedStations(
			float clickScreenX, float clickScreenY, float mapScale, float mapX,
			float mapY, App app, float density) {
		List<StationType> stationsLink = app.getStations();
		
		// Search radius scales with screen density, e.g. density 2 gives 50 pixels.
		float maxError = 25 * density;
		Map<Float, StationType> nearestStations = new HashMap<Float, StationType>();
		// A growing offset added to each distance keeps HashMap keys distinct: two stations both
		// 5.0 px away get keys 5.001 and 5.002, so neither overwrites the other and the earlier
		// list entry sorts first.
		float err = 0.001f;
		
        for (StationType curStation : stationsLink) {
        	// Screen position is map coordinate times scale plus pan offset, e.g. x 100 at scale
        	// 1.5 with offset 20 gives 170.
        	float curStationScreenX = curStation.getMap().getX().longValue() * mapScale + mapX;
        	float curStationScreenY = curStation.getMap().getY().longValue() * mapScale + mapY;
        	
        	float curStationDX = Math.abs(clickScreenX - curStationScreenX);
        	float curStationDY = Math.abs(clickScreenY - curStationScreenY);
        	float distance = (float) Math.sqrt(curStationDX*curStationDX + curStationDY*curStationDY);
        	distance += err;
        	
        	if (distance < maxError) {
        		nearestStations.put(distance, curStation);
        	}
        	
        	// The offset grows for every station, including those outside the radius.
        	err += 0.001f;
        }
        
        Set<Float> nearestKeys = nearestStations.keySet();
        List<Float> sortedKeys = new ArrayList<Float>();
        sortedKeys.addAll(nearestKeys);
        Collections.sort(sortedKeys);
        List<StationType> rv = new ArrayList<StationType>();
        boolean firstPass = true;
        float bestDist = Float.MAX_VALUE;
        
        // Only stations within 10*density of the best key are kept; with density 2 and best 3.001,
        // a key of 15 stays and 25 is dropped.
        float truncError = 10f * density;
        // Name merging runs only on a big map with both preferences off; any other combination
        // shows all variants.
        boolean showAllVariants = !(LocaleCpb.isBigMap(app)
				&& !Prefs.readBoolean(AppPreference.SET_NO_ROUTE_OPTIMIZE, app)
				&& !Prefs.readBoolean(AppPreference.SET_DEV_TOOLS, app));
        for (Float key : sortedKeys) {
        	if (firstPass) {
        		firstPass = false;
        		bestDist = key;
        	}

        	// The first sorted key is the smallest, so bestDist is the nearest station's key.
        	if (key < (bestDist + truncError)) {
					// skip a station whose name is close to one already in the result
					StationType newSt = nearestStations.get(key);
					boolean alreadyExist = false;
SortedStationsAgain:
				{	
					if (LocaleCpb.isWashington(app)) {
						// no filtering of similar names for Washington
						break SortedStationsAgain;
					} else if (LocaleCpb.isLosAngeles(app)) {
						// no filtering for Los Angeles either
						break SortedStationsAgain;
					}
					
					if (showAllVariants) {
						break SortedStationsAgain;
					}
					
					// A candidate is merged only when a station already kept scores above 75 on
					// name similarity and the icon check does not separate them; a separating
					// match leaves the scan going over later entries.
					for (StationType st : rv) {
						if (Strings.dirtyEqualsPercents(st.getName().getName(), newSt.getName().getName()) > 75) {
				        	// an aeroexpress station is never merged with a regular one
				        	if (st.getIcon().equals("aeroexpress")
				        			&& !newSt.getIcon().equals("aeroexpress")) {
				        		alreadyExist = false;
				        	} else if (!st.getIcon().equals("aeroexpress")
				        			&& newSt.getIcon().equals("aeroexpress")) {
				        		alreadyExist = false;
				        	} else {
								alreadyExist = true;
								break;
				        	}
						}
					}
				}
					if (!alreadyExist) {
						rv.add(newSt);
						
					}
        	}
        }
        
		return rv;
	}
	
	/**
	 * Same hit test as findNearestClickedStations, over the city's map objects and without name
	 * merging; returns null when there is no city or it has no map objects, otherwise a possibly
	 * empty list.
	 */
	public static List<MapObjects> findNearestClickedMapObjs(
			float clickScreenX, float clickScreenY, float mapScale, float mapX,
			float mapY, CityType curCity, float density) {
		List<MapObjects> rv = null;
		if ((curCity == null) || (curCity.getMapObjects() == null)) {
			return rv;
		}
		
		float maxError = 25 * density;
		Map<Float, MapObjects> nearestStations = new HashMap<Float, MapObjects>();
		List<MapObjects> stationsLink = curCity.getMapObjects();
		float err = 0.001f;
		
        for (MapObjects curStation : stationsLink) {
        	float curStationScreenX = curStation.getX().longValue() * mapScale + mapX;
        	float curStationScreenY = curStation.getY().longValue() * mapScale + mapY;
        	
        	float curStationDX = Math.abs(clickScreenX - curStationScreenX);
        	float curStationDY = Math.abs(clickScreenY - curStationScreenY);
        	float distance = (float) Math.sqrt(curStationDX*curStationDX + curStationDY*curStationDY);
        	distance += err;
        	
        	if (distance < maxError) {
        		nearestStations.put(distance, curStation);
        	}
        	
        	err += 0.001f;
        }
        
        Set<Float> nearestKeys = nearestStations.keySet();
        List<Float> sortedKeys = new ArrayList<Float>();
        sortedKeys.addAll(nearestKeys);
        Collections.sort(sortedKeys);
        rv = new ArrayList<MapObjects>();
        boolean firstPass = true;
        float bestDist = Float.MAX_VALUE;
        
        float truncError = 10f * density;
        for (Float key : sortedKeys) {
        	if (firstPass) {
        		firstPass = false;
        		bestDist = key;
        	}

        	if (key < (bestDist + truncError)) {
				rv.add(nearestStations.get(key));
        	}
        }
        
		return rv;
	}
	
	public static LineType findLineOfStation(final StationType station, final CountriesType coutriesLink) {
		Long statId = station.getId().getId();
		Long lineId = statId / 100L;
		
		return findLineById(lineId, coutriesLink);
	}
	
	/**
	 * Searches the subway lines of all cities in all countries; the first id match wins, null
	 * otherwise.
	 */
	public static LineType findLineById(final Long searchId, final CountriesType coutriesLink) {

		List<CountryType> countries = coutriesLink.getCountry();
		for(CountryType country : countries) {
			List<CityType> cities = country.getCity();
			
			for(CityType city : cities) {
				List<LineType> lines = city.getSubway().getLine();
				for(LineType line : lines) {
					if (line.getId().getId().equals(searchId)) {
						return line;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Filters the given list in place and returns that same list. The fastest route sets the
	 * limits; on equal times the earlier route keeps its transfer count. An empty list stays
	 * empty.
	 */
	public static List<Way> removeTrashRoutes(List<Way> ways,
			boolean includeExtraCriteria) {
		Long minRouteTime = Long.MAX_VALUE;
		Integer minTransfers = Integer.MAX_VALUE;
		
		for (Way way : ways) {
			long curRouteTime = way.getFirst().getRouteTimeSecs();
			
			if (curRouteTime < minRouteTime) {
				minRouteTime = curRouteTime;
				minTransfers = way.getFirst().getRouteTransitWalksCount();
			}
		}
		
		List<Way> lefts = new ArrayList<Way>();
		for (Way way : ways) {
			long curRouteTime = way.getFirst().getRouteTimeSecs();
			
			// Skips a route equal to one already kept, so duplicates survive once.
			if (lefts.contains(way)) {
				continue;
			}
			
			// For a fastest time of 1000 s, routes up to 1210 s are kept.
			if (curRouteTime > (minRouteTime * 1.21f)) {
				// drop routes more than 21% longer than the fastest one
				continue;
			}
			
			if (includeExtraCriteria) {
				// If the fastest route has 1 transfer, routes with up to 2 pass.
				if (way.getFirst().getRouteTransitWalksCount() > (minTransfers + 1)) {
					// keep only routes with at most one transfer more than the fastest one
					continue;
				}
			}

			if (isWayHasStupidTrans(way)) {
				continue;
			}

			lefts.add(way);
		}
		
		ways.clear();
		ways.addAll(lefts);
		
		return ways;
	}

	/**
	 * Walks the route's nodes and reports true when two consecutive walking transfers lead to a
	 * station that the start of the first transfer already links to directly, meaning one transfer
	 * would have done.
	 */
	private static boolean isWayHasStupidTrans(Way tested) {
		Way first = tested.getFirst();
		
		// The loop ends when getNext() returns null; the Boolean flags are null-checked before
		// unboxing.
		while (first != null) {
			if (first.getNextWalkTransit() != null
					&& first.getNextWalkTransit()) {
				if (first.getNext() != null
						&& first.getNext().getNextWalkTransit() != null
						&& first.getNext().getNextWalkTransit()) {
					if (first.getNext().getNext() != null) {
						// here we got two transits and next station of second 
						StationType firstStat = first.getStation();
						StationType secondStat = first.getNext().getNext().getStation();
						List<LinkType> firstLinks = firstStat.getTransitionToStation();
						
transLoop:				for (LinkType lnk : firstLinks) {
							if (lnk.getLinkedTo().getId().equals(secondStat.getId().getId())) {
								// there is a direct transition from the first station to the one after the two transits
								return true;
							} else {
								// we should search another link of FIRST STATION
								continue transLoop;
							}
						}
					}
				}
			}
			
			first = first.getNext();
		}
		
		return false;
	}
	
	/**
	 * Returns true only when the first signature of this app's package, as a character string,
	 * equals the fixed constant below; a missing package manager, unknown package or empty
	 * signature array all give false.
	 */
	public static boolean isMayRouteBuild(Context ctx) {
		boolean rv = false;
		
		PackageManager pm = ctx.getPackageManager();
		if (pm != null) {
			PackageInfo pi;
			try {
				pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
			} catch (PackageManager.NameNotFoundException e) {
				return rv;
			}
			Signature[] sigs = pi.signatures;
			if (sigs == null || sigs.length == 0) {
				return rv;
			}
			
			Signature sig = sigs[0];
			String strSig = sig.toCharsString(); 
			
			if (strSig != null && strSig.equals("30820281308201eaa00302010202044caaea92300d06092a864886f70d0101050500308184310b3009060355040613025255311b301906035504081312526f73746f76736b617961206f626c6173743110300e060355040713074261746169736b31183016060355040a130f446d6974726979204c6f7a656e6b6f31123010060355040b1309446576656c6f706572311830160603550403130f446d6974726979204c6f7a656e6b6f301e170d3130313030353039303632365a170d3335303932393039303632365a308184310b3009060355040613025255311b301906035504081312526f73746f76736b617961206f626c6173743110300e060355040713074261746169736b31183016060355040a130f446d6974726979204c6f7a656e6b6f31123010060355040b1309446576656c6f706572311830160603550403130f446d6974726979204c6f7a656e6b6f30819f300d06092a864886f70d010101050003818d0030818902818100b6f286730f6c35ca5e74486b5352cc2c534baef3f177a75c50d9caaf1aed7a7e63b281f60c783fa615502dcd3e6b51052b16ed4841048f939a6e6c482659f53579672856bad8bf77ea4c3563df7e28cd2e5ab146008590ce87738ec996a52a6594d22596eafdb8f8a4d690a877351e56568c83211027352622154343a2291b570203010001300d06092a864886f70d0101050500038181003ada6e568881e7b6b06a1740ebe397486c5c2adaa1b7c261b15643f6a29294cf5a31e035b0aec88929c8e2b443ac64a4414f23f7bcaff8ceb1a04dc612c5f0db483ed1db5509b5dbcb2e62e2bb7babe31956886ebbc0b788671c4e9795545d7227d9c5483d3e6d746cd0e056be2bd5c7834e6b3c6f050020b85b530856807e23")) {
				rv = true;
			}
		}
		
		return rv;
	}

	/**
	 * Two lines intersect when any enabled transfer link from a station of aLine points to a
	 * station whose id divided by 100 equals bLine's id.
	 */
	public static boolean isIntersect(LineType aLine, LineType bLine) {
		Long bId = bLine.getId().getId();
		
		List<StationType> aLineStations = aLine.getStation();
		for (StationType aLineStation : aLineStations) {
			List<LinkType> aTransits = aLineStation.getTransitionToStation();
			if (aTransits != null) {
				for (LinkType tr : aTransits) {
					if (tr.isDisabled()) {
						continue;
					}
					
					Long linkedId = tr.getLinkedTo().getId() / 100;
					if (bId.equals(linkedId)) {
						// yes, lines connected - means intersect
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	public static Set<Long> getTransitsLinesIds(LineType aLine, LineType bLine) {
		// result field
		Set<Long> rv = new HashSet<Long>();
		
		if (aLine.equals(bLine)) {
			return rv;
		}
		
		Set<Long> aIntersectedLines = getIntersectedLinesIds(aLine);
		Set<Long> bIntersectedLines = getIntersectedLinesIds(bLine);
		
		for (Long al : aIntersectedLines) {
			if (bIntersectedLines.contains(al)) {						
				// yes, lines connected - means IS TRANSITION
				rv.add(al);
			}
		}
		
		return rv;
	}

	/**
	 * Collects the line ids reached by every enabled transfer link of the line's stations;
	 * stations without a link list are skipped.
	 */
	public static Set<Long> getIntersectedLinesIds(LineType aLine) {
		List<StationType> aLineStations = aLine.getStation();
		
		Set<Long> aIntersectedLines = new HashSet<>();
		
		for (StationType aLineStation : aLineStations) {
			List<LinkType> aTransits = aLineStation.getTransitionToStation();
			if (aTransits != null) {
				for (LinkType tr : aTransits) {
					if (tr.isDisabled()) {
						continue;
					}
					
					Long linkedId = tr.getLinkedTo().getId() / 100;
					aIntersectedLines.add(linkedId);
				}
			}
		}
		
		return aIntersectedLines;
	}

	/**
	 * Returns map with SINGLE elemt, described the nearest station and its distance
	 */
	public static Map<Double, StationType> findNearestStationAndDistance(
			Location curLocation, List<StationType> stationsLink) {
		// current location as a GPS position
		GpsPositionType curGps = new GpsPositionType();
		LatitudeType lat = new LatitudeType();
		LongitudeType lon = new LongitudeType();
		
		// Coordinates are narrowed to float to fit the GPS position types.
		lat.setLatitude((float) curLocation.getLatitude());
		lon.setLongitude((float) curLocation.getLongitude());
		
		curGps.setLatitude(lat);
		curGps.setLongitude(lon);
		
		// With an empty station list, the result maps Double.MAX_VALUE to null.
		double minDistance = Double.MAX_VALUE;
		StationType minDistStation = null;
		
		for (StationType stat : stationsLink) {
			GpsPositionType stationGps = stat.getGps();
			double curStatDistance = NewRouteBuilder.getDistanceMetresByGps(stationGps, curGps);
			
			// Strict comparison keeps the earlier station on equal distances.
			if (curStatDistance < minDistance) {
				minDistance = curStatDistance;
				minDistStation = stat;
			}
		}
		
		Map<Double, StationType> rv = new HashMap<>();
		rv.put(minDistance, minDistStation);
		
		return rv;
	}

	/**
	 * Geocodes the text and keeps only the first result; returns null when there is no result or
	 * it lacks latitude or longitude, and lets the geocoder's IOException propagate.
	 */
	public static Location getLocationFromAddress(String searchingObject, Context context, Locale locale) throws IOException {
		Geocoder geocoder = new Geocoder(context, locale);
		Location rv = null;

		List<Address> list = geocoder.getFromLocationName(searchingObject, 1);
		if ((list != null) && !list.isEmpty()) {
		    Address address = list.get(0);

		    if (address.hasLatitude() && address.hasLongitude()) {
		    	// The Location gets a fixed provider name; only latitude and longitude are set.
		    	rv = new Location("Google Maps Geocoder");
		    	rv.setLatitude(address.getLatitude());
		    	rv.setLongitude(address.getLongitude());
		    }
		}

		return rv;
	}

	/**
	 * Returns stations keyed by distance in ascending order, trimmed to the five nearest.
	 */
	public static SortedMap<Double, StationType> findFiveNearestStationsAndDistances(
			Location curLocation, List<StationType> stationsLink) {
		// current location as a GPS position
		GpsPositionType curGps = new GpsPositionType();
		LatitudeType lat = new LatitudeType();
		LongitudeType lon = new LongitudeType();
		
		lat.setLatitude((float) curLocation.getLatitude());
		lon.setLongitude((float) curLocation.getLongitude());
		
		curGps.setLatitude(lat);
		curGps.setLongitude(lon);
		
		SortedMap<Double, StationType> rv = new TreeMap<>();
		
		for (StationType stat : stationsLink) {
			GpsPositionType stationGps = stat.getGps();
			double curStatDistance = NewRouteBuilder.getDistanceMetresByGps(stationGps, curGps);
			
			// Stations at exactly the same distance share a key, so the later one replaces the
			// earlier.
			rv.put(curStatDistance, stat);
		}
		
		Set<Double> keys = rv.keySet();
		
		// With keys 10, 20, 30, 40, 50, 60 and 70 the sixth key is 60, and headMap(60) leaves 10
		// through 50; headMap returns a view backed by the full map.
		if (keys.size() > 5) {
			int i = 0;
			double sixthKey = 0d;
			
			for (double curKey : keys) {
				if (i == 5) {
					sixthKey = curKey;
					break;
				}
				
				i ++;
			}
			
			rv = rv.headMap(sixthKey);
		}
		
		return rv;
	}
	
	/**
	 * Maps the station's line name, case-insensitively, to a two-letter code; returns null when
	 * the line is not found or its name is none of the five handled.
	 */
	public static String getDcLineName(StationType stat, CountriesType countriesType) {
		String s = null;
		
		LineType line = SubwaySearch.findLineOfStation(stat, countriesType);
		if (line != null) {
			// DC line short codes: "Red" -> "RD", "Green" -> "GR", ...
			if (line.getName().getName().equalsIgnoreCase("red")) {
				s = "RD";
			} else if (line.getName().getName().equalsIgnoreCase("green")) {
				s = "GR";
			} else if (line.getName().getName().equalsIgnoreCase("blue")) {
				s = "BL";
			} else if (line.getName().getName().equalsIgnoreCase("yellow")) {
				s = "YL";
			} else if (line.getName().getName().equalsIgnoreCase("orange")) {
				s = "OR";
			}
		}
		
		return s;
	}
}
