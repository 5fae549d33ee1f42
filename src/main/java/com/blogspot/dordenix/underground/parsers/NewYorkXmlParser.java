/*
 * Builds a tree of countries, cities, subways, lines, stations and map objects from an Android XML
 * resource, using a single pull-parsing pass inside the constructor. Start tags create an object
 * and keep it in a per-level local variable. The matching end tag attaches that object to its
 * parent, so the nesting of elements in the XML decides the tree. When a Russian locale is forced,
 * the resource is opened under a temporarily swapped locale, which is then restored. The finished
 * root is read afterwards through getCountries, and strPositionToSet turns position strings on
 * exits and transits into ordered integer sets.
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
 * Parses xml files with subway maps.
 *
 */
public final class NewYorkXmlParser {

    /**
     * Root of the parsed tree, created when the countries start tag is seen; it stays null if the
     * document has no such tag.
     */
    private CountriesType countries = null;

    /**
     * Constructor for basic usage.
     * @param appResLink resources object
     * @param xmlResourceId resource id
     * @param app app
     * @throws XmlPullParserException mal-formed xml exception
     * @throws IOException resource reading exception
     * @throws VersionTooOldException version exception
     */
    public NewYorkXmlParser(final Resources appResLink,
                                       final int xmlResourceId,
                                       final App app)
            throws XmlPullParserException, IOException, VersionTooOldException {

        // Read once here; it decides whether the resource lookup below runs under a swapped
        // locale.
        boolean forceRussian = app.isForceRussian();
        int maxGLTextureSize = Prefs.readInt(AppPreference.MAX_TEXTURE_SIZE.getValue(),
                app.getApplicationContext());
        // Only devices whose stored maximum texture size is above 2500 get scaled coordinates. For
        // example 4096 enables scaling and 2048 does not.
        boolean useHiResMap = maxGLTextureSize > 2500;

        /*
         * The xml resource is loaded with the best matching locale,
         * after that the previous locale is restored.
         * */
        Locale oldLocale = null;
        if (forceRussian) {
            // The whole locale is saved, so the restore below brings back its country and variant.
            oldLocale = Locale.getDefault();
            Locale ruLocale = UICommons.matchBestLocale(app);
            Locale.setDefault(ruLocale);
            Configuration config = new Configuration(appResLink.getConfiguration());
            config.locale = ruLocale;
            appResLink.updateConfiguration(config, appResLink.getDisplayMetrics());
        }

        // Resource qualifiers are resolved at this call, so it must sit between the locale switch
        // above and the restore below to pick the localized XML variant.
        final XmlResourceParser parser = appResLink.getXml(xmlResourceId);

        // Restores both the default locale and the resources configuration, so the rest of the app
        // keeps its previous language.
        if (forceRussian) {
            Locale.setDefault(oldLocale);
            Configuration config = new Configuration(appResLink.getConfiguration());
            config.locale = oldLocale;
            appResLink.updateConfiguration(config, appResLink.getDisplayMetrics());
        }

        // Set when the countries element closes, so the loop stops there even if more events
        // follow in the document.
        boolean done = false;
        // Each variable holds the element currently open at its level. A start tag replaces it and
        // the matching end tag hands it to the parent variable, which must already be set by an
        // enclosing element.
        CountryType country = null;
        CityType    city    = null;
        SubwayType  subway  = null;
        LineType    line    = null;
        StationType station = null;
        LinkType link       = null;
        TransitType exit    = null;
        TransitType transit = null;
        MapObjects mapObjs  = null;
        StationType property = null;

        // A transit time written as this word is treated like an absent one and stored as null.
        final String autoTag = "auto";

        //hi res koef parameter
        Float hiResKoef = null;

        int eventType = parser.getEventType();
        // Pull all tags from the XML
        while (eventType != XmlPullParser.END_DOCUMENT && !done) {
            switch (eventType) {

                // Handle XML open tags here
                case XmlPullParser.START_TAG:
                    // The same tag mapping is used for end tags below, so every element that is
                    // created here is also closed through it.
                    Tag tag = Tag.fromValue(parser.getName());
                    switch (tag) {
                        case COUNTRIES: {
                            this.countries = new CountriesType();
                            break;
                        }
                        case COUNTRY: {
                            country = new CountryType();

                            IdType id = new IdType();
                            // The id attribute is required; Long.valueOf throws
                            // NumberFormatException when it is missing or not numeric, which
                            // aborts the whole constructor.
                            id.setId(Long.valueOf(parser.getAttributeValue(null, Attr.ID.getValue())));
                            country.setId(id);

                            NameType name = new NameType();
                            name.setName(parser.getAttributeValue(null, Attr.NAME.getValue()));
                            country.setName(name);
                            country.setIcon(parser.getAttributeValue(null, Attr.ICON.getValue()));
                            break;
                        }
                        case CITY: {
                            city = new CityType();

                            IdType id = new IdType();
                            id.setId(Long.valueOf(parser.getAttributeValue(null, Attr.ID.getValue())));
                            city.setId(id);

                            NameType name = new NameType();
                            name.setName(parser.getAttributeValue(null, Attr.NAME.getValue()));
                            city.setName(name);

                            break;
                        }
                        case SUBWAY: {
                            subway = new SubwayType();
                            subway.setExtMapPic(parser.getAttributeValue(null,
                                    Attr.EXT_MAP_PIC.getValue()));
                            subway.setExtMapPackage(parser.getAttributeValue(null,
                                    Attr.EXT_PACKAGE_NAME.getValue()));
                            subway.setExtMapData(parser.getAttributeValue(null,
                                    Attr.EXT_MAP_DATA.getValue()));
                            subway.setPoiHint(parser.getAttributeValue(null,
                                    Attr.POI_HINT.getValue()));
                            // The presence of hiResKoef marks the subway as a hi-res map, even on
                            // devices that will not scale. Scaling itself is also gated by
                            // useHiResMap. The factor holds for this subway's stations and WA
                            // points and the map objects after it, until the next subway.
                            String hiResKoefStr = parser.getAttributeValue(null,
                                    Attr.HI_RES_KOEF.getValue());
                            // Resetting here means a subway without the attribute keeps unscaled
                            // coordinates even when an earlier subway was scaled.
                            hiResKoef = null;
                            if (hiResKoefStr != null) {
                                //for map with hi res mode
                                hiResKoef = Float.valueOf(hiResKoefStr);
                                subway.setHiResMap(true);
                            }
                            break;
                        }
                        case LINE: {
                            line = new LineType();

                            IdType id = new IdType();
                            id.setId(Long.valueOf(parser.getAttributeValue(null, Attr.ID.getValue())));
                            line.setId(id);

                            NameType name = new NameType();
                            name.setName(parser.getAttributeValue(null, Attr.NAME.getValue()));
                            line.setName(name);

                            line.setIcon(parser.getAttributeValue(null, Attr.ICON.getValue()));

                            String trainSpeedMsVal = parser.getAttributeValue(null,
                                    Attr.TRAIN_SPEED_MS.getValue());
                            // Train speed is optional; when it is absent the line keeps whatever
                            // default LineType holds.
                            if (trainSpeedMsVal != null)
                                line.setTrainSpeedMs(Integer.valueOf(trainSpeedMsVal));
                            break;
                        }
                        case STATION: {
                            station = new StationType();

                            IdType id = new IdType();
                            id.setId(Long.valueOf(parser.getAttributeValue(null, Attr.ID.getValue())));
                            station.setId(id);

                            NameType name = new NameType();
                            name.setName(parser.getAttributeValue(null, Attr.NAME.getValue()));
                            station.setName(name);

                            // Stations take the icon of the enclosing line, so a station element
                            // must appear inside a line element.
                            station.setIcon(line.getIcon());

                            String strX   = parser.getAttributeValue(null, Attr.X.getValue());
                            String  strY   = parser.getAttributeValue(null, Attr.Y.getValue());
                            String strLon   = parser.getAttributeValue(null, Attr.LONGITUDE.getValue());
                            String strLat   = parser.getAttributeValue(null, Attr.LATITUDE.getValue());

                            MapPositionType mapPos = new MapPositionType();
                            mapPos.setX(Long.valueOf(strX));
                            mapPos.setY(Long.valueOf(strY));

                            // The cast truncates toward zero after scaling, e.g. x 101 with factor
                            // 1.5 gives 151.5 and is stored as 151.
                            if (useHiResMap && hiResKoef != null) {
                                //for map with hi res mode
                                mapPos.setX((long) (mapPos.getX() * hiResKoef));
                                mapPos.setY((long) (mapPos.getY() * hiResKoef));
                            }

                            // Every station gets a fixed scale of 1.0 and, below, a fixed GPS area
                            // radius of 100 metres; neither is read from the XML.
                            mapPos.setScale(1.0f);
                            station.setMap(mapPos);

                            GpsPositionType gpsPos = new GpsPositionType();
                            AreaRadiusType areaRadius = new AreaRadiusType();
                            areaRadius.setAreaRadius(100.0f);
                            gpsPos.setRadiusMetres(areaRadius);

                            LatitudeType latTyp = new LatitudeType();
                            // Latitude and longitude are required; a missing or malformed value
                            // throws and stops parsing.
                            latTyp.setLatitude(Float.valueOf(strLat));
                            LongitudeType lonTyp = new LongitudeType();
                            lonTyp.setLongitude(Float.valueOf(strLon));
                            gpsPos.setLatitude(latTyp);
                            gpsPos.setLongitude(lonTyp);

                            station.setGps(gpsPos);

                            station.setSchedulesUrl(parser.getAttributeValue(null,
                                    Attr.SCHEDULES_URI.getValue()));

                            break;
                        }
                        case LINKED_TO_STATION: {
                            link = new LinkType();

                            IdType id = new IdType();
                            id.setId(Long.valueOf(parser.getAttributeValue(null, Attr.LINKED_TO.getValue())));
                            link.setLinkedTo(id);

                            String strTransitTimeSecond =
                                    parser.getAttributeValue(null, Attr.TRANSIT_TIME_SECONDS.getValue());
                            // A missing value or the auto word both yield null; any other value
                            // must be a whole number of seconds.
                            if (strTransitTimeSecond != null
                                    && ! autoTag.equals(strTransitTimeSecond)) {
                                link.setTransitTimeSeconds(Long.valueOf(strTransitTimeSecond));
                            } else {
                                link.setTransitTimeSeconds(null);
                            }

                            String daysParam = parser.getAttributeValue(null,
                                    Attr.DAYS.getValue());

                            // Without a days list, the start and end hours are taken directly and
                            // both must be present.
                            if (daysParam == null) {
                                link.setFromHour(
                                    Integer.valueOf(parser.getAttributeValue(null,
                                        Attr.START_HOUR.getValue())));
                                link.setToHour(
                                    Integer.valueOf(parser.getAttributeValue(null,
                                        Attr.END_HOUR.getValue())));
                            } else {
                                /*
                                * Format of 'days' parameter is '1234567'
                                * */
                                int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                                // Calendar numbers days from Sunday as 1 to Saturday as 7; this
                                // remaps them so Monday is 1 and Sunday is 7. For example Sunday 1
                                // becomes 7 and Wednesday 4 becomes 3.
                                if (dayOfWeek == Calendar.SUNDAY) {
                                    dayOfWeek = 7;
                                } else {
                                    dayOfWeek = dayOfWeek - 1;
                                }
                                String strDayOfWeek = String.valueOf(dayOfWeek);

                                // The check uses the device's current day at parse time, so the
                                // result stays fixed until the XML is parsed again. With days
                                // "12345" on a Saturday (6), the link falls to the else branch.
                                if (daysParam.contains(strDayOfWeek)) {
                                    link.setFromHour(
                                            Integer.valueOf(parser.getAttributeValue(null,
                                                    Attr.START_HOUR.getValue())));
                                    link.setToHour(
                                            Integer.valueOf(parser.getAttributeValue(null,
                                                    Attr.END_HOUR.getValue())));
                                }
                                else {
                                    // Outside the listed days the link gets a from hour of 99 and
                                    // a to hour of -1, both outside any hour of the day.
                                    link.setFromHour(99);
                                    link.setToHour(-1);
                                }
                            }

                            break;
                        }
                        case TRANSITION_TO_STATION: {
                            // Transitions reuse the link variable shared with linked stations.
                            // Here the transit time is required and the auto word is not accepted.
                            link = new LinkType();

                            IdType id = new IdType();
                            id.setId(Long.valueOf(parser.getAttributeValue(null, Attr.LINKED_TO.getValue())));
                            link.setLinkedTo(id);

                            link.setTransitTimeSeconds(Long.valueOf(parser.getAttributeValue(null,
                                    Attr.TRANSIT_TIME_SECONDS.getValue())));
                            break;
                        }
                        case EXIT: {
                            exit = new TransitType();

                            // The position attribute is required, and the element must sit inside
                            // a city. Positions are inverted only when the current city's id is
                            // -102.
                            exit.setPositions(strPositionToSet(
                                parser.getAttributeValue(null,
                                        Attr.POSITION.getValue()),
                                    city.getId().getId().equals(-102L)));
                            break;
                        }
                        case TRANSIT: {
                            transit = new TransitType();
                            transit.setPositions(strPositionToSet(
                                parser.getAttributeValue(null,Attr.POSITION.getValue()),
                                city.getId().getId().equals(-102L)));
                            // The target line id is required and must be numeric.
                            transit.setToLine(Long.valueOf(
                                (parser.getAttributeValue(null, Attr.TO_LINE.getValue()))));
                            break;
                        }
                        case WAS: {
                            // Empties the current subway's WA points, so points added below
                            // replace any held before.
                            subway.clearWas();
                            break;
                        }
                        case WA: {
                            @SuppressWarnings("HardCodedStringLiteral")
                            String fromStr = parser.getAttributeValue(null, Attr.FROM.getValue());
                            @SuppressWarnings("HardCodedStringLiteral")
                            String toStr = parser.getAttributeValue(null, Attr.TO.getValue());
                            @SuppressWarnings("HardCodedStringLiteral")
                            String xStr = parser.getAttributeValue(null, Attr.X.getValue());
                            @SuppressWarnings("HardCodedStringLiteral")
                            String yStr = parser.getAttributeValue(null, Attr.Y.getValue());

                            // All four attributes are required numbers; a missing one throws
                            // NumberFormatException.
                            Long from = Long.valueOf(fromStr);
                            Long to = Long.valueOf(toStr);
                            Long x = Long.valueOf(xStr);
                            Long y = Long.valueOf(yStr);

                            if (useHiResMap && hiResKoef != null) {
                                //for hi res mode WA geometry
                                x = (long) (x * hiResKoef);
                                y = (long) (y * hiResKoef);
                            }

                            // The points are stored on the subway open at this moment, so WA
                            // elements must come after a subway start tag.
                            subway.putNewWaPoint(from, to, x, y);

                            break;
                        }
                        case OTHERS: {

                            //map objects are reset when the others section starts
                            city.setMapObjects(null);

                            break;
                        }
                        case MAP_OBJECT: {
                            // The object is attached to the city only at its end tag, after its
                            // properties have been added.
                            mapObjs = new MapObjects();
                            mapObjs.setX(Long.valueOf(parser.getAttributeValue(null, Attr.X.getValue())));
                            mapObjs.setY(Long.valueOf(parser.getAttributeValue(null, Attr.Y.getValue())));

                            if (useHiResMap && hiResKoef != null) {
                                //for map with hi res mode
                                mapObjs.setX((long) (mapObjs.getX() * hiResKoef));
                                mapObjs.setY((long) (mapObjs.getY() * hiResKoef));
                            }

                            mapObjs.setIcon(parser.getAttributeValue(null, Attr.ICON.getValue()));
                            mapObjs.setName(parser.getAttributeValue(null, Attr.NAME.getValue()));
                            mapObjs.setGeoCode(parser.getAttributeValue(null, Attr.GEO_CODE.getValue()));
                            break;
                        }
                        case PROPERTY: {
                            property = new StationType();
                            property.setIcon(parser.getAttributeValue(null, Attr.ICON.getValue()));
                            NameType name = new NameType();
                            name.setName(parser.getAttributeValue(null, Attr.NAME.getValue()));
                            property.setName(name);
                            // The URL attribute is kept in the favName field of the property
                            // object.
                            property.setFavName(parser.getAttributeValue(null, Attr.URL.getValue()));
                            break;
                        }
                        default: {
                            //DO NOTHING
                        }
                    } //End of switch
                    break;
                // Handle XML close tags here
                case XmlPullParser.END_TAG:
                    Tag end = Tag.fromValue(parser.getName());
                    // Each close attaches the finished object to its parent. A parent is attached
                    // at its own close, after all its children were added, so it is complete when
                    // it joins the tree.
                    switch (end) {
                        case COUNTRIES: {
                        // Ends the loop; the root is complete once its own element closes.
                        done = true;
                        break;
                        }
                        case COUNTRY: {
                            countries.addCountry(country);
                            break;
                        }
                        case CITY: {
                            country.addCity(city);
                            break;
                        }
                        case SUBWAY: {
                            city.setSubway(subway);
                            break;
                        }
                        case LINE: {
                            subway.addLine(line);
                            break;
                        }
                        case STATION: {
                            line.addStation(station);
                            break;
                        }
                        case LINKED_TO_STATION: {
                            // Adds to whichever station was opened last, so link elements must be
                            // nested inside their station.
                            station.addLinkedToStation(link);
                            break;
                        }
                        case TRANSITION_TO_STATION: {
                            station.addTransitionToStation(link);
                            break;
                        }
                        case EXIT: {
                            // A station holds one exit; a later exit element inside the same
                            // station replaces the earlier one.
                            station.setExit(exit);
                            break;
                        }
                        case TRANSIT: {
                            station.addTransit(transit);
                            break;
                        }
                        case MAP_OBJECT: {
                            // Map objects go to the current city, whose list is cleared when an
                            // others element starts.
                            city.addMapObject(mapObjs);
                            break;
                        }
                        case PROPERTY: {
                            // Properties join the map object opened most recently, so they must be
                            // nested inside it.
                            mapObjs.addProperty(property);
                            break;
                        }
                        default: {
                            //here we do nothing
                        }
                    } //End of switch
                    // The end-tag case has no break of its own and continues here, where it only
                    // breaks.
                    default:
                        // Do nothing
                        break;
            }


            // Advances to the next event; the loop condition then checks for the document end or
            // the done flag.
            eventType = parser.next();
        } // end of while
        // Releases the resource parser once the loop has finished.
        parser.close();
    }

    /**
     * Returns xml root element.
     * @return CountriesType
     */
    public CountriesType getCountries() {
        // Returns null if no countries element was parsed. Otherwise it returns the tree built by
        // the constructor.
        return countries;
    }

    /**
     * @param strPos "0246"
     * @param isInvert should we invert position
     * @return Set<Integer>
     */
    private Set<Integer> strPositionToSet(final String strPos,
                                          final boolean isInvert) {
        // A TreeSet keeps the values in ascending order and drops repeats.
        Set<Integer> rv = new TreeSet<>();
        int len = strPos.length();
        // Only characters at even indexes are read, each as a single digit, so each position is
        // one digit with one separator character between positions. For example "1,3" yields
        // {1,3}. A null string throws at length(), and a non-digit at an even index throws
        // NumberFormatException.
        for (int i = 0; i < len; i += 2) {
            int adder = Integer.valueOf(strPos.substring(i, i + 1));
            if (isInvert) {
                // Inversion mirrors a digit d to 6 - d. For example "1,3" inverted gives 5 and 3,
                // stored in ascending order as {3,5}.
                adder = 6 - adder;
            }
            rv.add(adder);
        }
        return rv;
    }
}
