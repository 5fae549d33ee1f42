/*
 * Keeps the process-wide state of a subway map app as its Android Application object: the parsed
 * country list, the loaded city with its stations and id index, route endpoints and routes, and
 * caches of favourites, closed walks and GSM/Wi-Fi stations read from SubwayDatabase.
 * reInitCountries parses the built-in list and reloads the saved city through reInitCurCity, which
 * sorts, indexes and scales the city and refreshes the caches; the database observer callbacks
 * drop or reload them. While a route is tracked, timer, GSM cell and Wi-Fi events shift its start
 * and end times. Speech, audio focus, wake and Wi-Fi locks are handled here too.
 */
package com.blogspot.dordenix.underground;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.Toast;

import com.android.vending.licensing.LicenseChecker;
import com.blogspot.dordenix.underground.commons.Prefs;
import com.blogspot.dordenix.underground.commons.SubwaySearch;
import com.blogspot.dordenix.underground.commons.UICommons;
import com.blogspot.dordenix.underground.compatability.LocaleCpb;
import com.blogspot.dordenix.underground.database.SubwayDatabase;
import com.blogspot.dordenix.underground.enums.AlertedDialog;
import com.blogspot.dordenix.underground.enums.AppPreference;
import com.blogspot.dordenix.underground.exception.VersionTooOldException;
import com.blogspot.dordenix.underground.jaxb.CityType;
import com.blogspot.dordenix.underground.jaxb.ClosedWalk;
import com.blogspot.dordenix.underground.jaxb.CountriesType;
import com.blogspot.dordenix.underground.jaxb.CountryType;
import com.blogspot.dordenix.underground.jaxb.FavRoute;
import com.blogspot.dordenix.underground.jaxb.FavStation;
import com.blogspot.dordenix.underground.jaxb.LineType;
import com.blogspot.dordenix.underground.jaxb.LinkType;
import com.blogspot.dordenix.underground.jaxb.MapObjects;
import com.blogspot.dordenix.underground.jaxb.MapPositionType;
import com.blogspot.dordenix.underground.jaxb.StationType;
import com.blogspot.dordenix.underground.jaxb.Way;
import com.blogspot.dordenix.underground.parsers.NewYorkXmlParser;
import com.blogspot.dordenix.underground.parsers.SubwaysXmlParser;
import com.blogspot.dordenix.underground.view.RoutePainterWorkArounds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Main class application. It's used for keep all parameters, that used in all other
 * classes. This class is completely singleton.
 */
public final class App extends Application implements OnDatabaseChanged, TextToSpeech.OnInitListener {

    public static final String BASE64_PUBLIC_KEY = "REPLACE_WITH_BASE64_PUBLIC_KEY";

    public static final byte[] SALT = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };


    /**
     * All available countries list. Used information from 'subways.xml'
     */
    private CountriesType countries = null;
    /**
     * Data of current city.
     */
    private CountriesType curCity = null;

    /**
     * Selected country id.
     */
    private Long selectCountryId = 0L;
    /**
     * Selected city id.
     */
    private Long selectCityId = 0L;

    /**
     * Current selected country.
     */
    private CountryType country = null;
    /**
     * Current selected city.
     */
    private CityType city = null;

    /**
     * All stations of current selected city.
     */
    private List<StationType> stations = null;
    /**
     * Station pointed by user for use them in any navigation actions.
     */
    private StationType searchStation = null;
    /**
     * Selected 'From' station.
     */
    private StationType fromStation = null;
    /**
     * Selected 'To' station.
     */
    private StationType toStation = null;
    /**
     * Single clicked station (used long touch on the station). This station is
     * applied button context menu.
     */
    private StationType clickedStation = null;

    /**
     * Found routes between 'From' and 'To' stations.
     */
    private List<Way> routes = null;
    /**
     * Selected route item.
     */
    private Way selectedRoute = null;
    /**
     * Type of current alerted dialog.
     */
    private AlertedDialog alertedDialog = AlertedDialog.NONE;

    /**
     * Current database connection.
     */
    private SubwayDatabase database = null;

    /**
     * Current cached favorite stations list. Result of database request.
     */
    private List<StationType> cachedFavStations = null;
    /**
     * Current cached favorite routes. Result of database request.
     */
    private List<FavRoute> cachedFavRoutes = null;
    /**
     * Current cached closed walks list. Result of database request.
     */
    private List<ClosedWalk> cachedClosedWalks = null;

    /**
     * Allowed get service data about user current GPS position.
     */
    private boolean listenGps = false;
    /**
     * Nearest station to current GPS location.
     */
    private StationType nearestStation = null;
    /**
     * Distance from current location to 'nearestStation'.
     */
    private Double nearestStationDistance = null;
    /**
     * Used Russian text for show on the map.
     */
    private boolean forceRussian = false;

    /**
     * Allowed 'trace route' mode. Time is came from 'traceRouteStartTime'
     * and 'traceRouteEndTime'
     */
    private boolean traceRoute = false;
    /**
     * Start time of trace route.
     */
    private long traceRouteStartTime = 0l;
    /**
     * End time of trace route
     */
    private long traceRouteEndTime = 0l;

    /**
     * Current active navy route (if enabled).
     */
    private Way navyRoute = null;

    /**
     * Backup field for from station. Used before start 'trace route' mode.
     */
    private StationType bakFromStation = null;
    /**
     * Backup field for to station. Used before start 'trace route' mode.
     */
    private StationType bakToStation = null;
    /**
     * Backup field for search station. Used before start 'trace route' mode.
     */
    private StationType bakSearchStation = null;

    /**
     * Timestamp of last GSM bouncing fix.
     */
    private long gsmTimestamp = 0l;
    /**
     * Timestamp of navigator time in border points.
     */
    private long timerTimestamp = Long.MAX_VALUE - 100l;
    // Used by auto-fix transition position
    private long lastFixTimestamp = 0l;
    /**
     * Last gone station for auto-init GSM point in start application.
     */
    public Way lastStation = null;
    /**
     * Cached 'good' GSM signal appears.
     */
    public int goodSignalCounter = 0;
    /**
     * Cached 'bad' GSM signal appears.
     */
    public int badSignalCounter = 0;

    /**
     * Set if this city was loaded.
     */
    private boolean isCityLoaded = false;

    /**
     * Current cached map positions of closed walks.
     */
    private Set<MapPositionType> cachedClosedWalksCoords = null;
    /**
     * Current cached 'stations with GSM points' list. Result of database request.
     */
    private List<StationType> cachedGsmStations = null;
    /**
     * Current cached 'stations with Wi-Fi points' list. Result of database request.
     */
    private List<StationType> cachedWifiStations = null;

    /**
     * Set if start GSM point was auto-detected.
     */
    public boolean isAutodetectedStartGsmPoint = false;

    // Last detected GSM cell location.
    int lastLac = -1;
    /**
     * Like lastLac above, -1 means no GSM cell is known; MyGsmListener resets both to -1 when a
     * non-GSM location is reported, and both GSM checks treat -1 as unusable.
     */
    int lastCid = -1;
    /**
     * Signal in ASU, starting at 99, the GSM value for an unknown signal, which isLastGsmOk and
     * isLastGsmOkForSave reject before comparing against their thresholds of 10 and 8.
     */
    int lastAsu = 99;

    /**
     * Created together with myGsmListener on the first startGsmListener call;
     * alternativelyInitCells also reads it, so the GSM checks need the listener to have been
     * started first.
     */
    private TelephonyManager tManager = null;
    /**
     * The same instance is kept so that stopGsmListener unregisters exactly the listener that was
     * registered.
     */
    private MyGsmListener myGsmListener = null;

    /**
     * Created by startVoiceEngine and nulled by stopVoiceEngine; sayByVoice speaks only when it is
     * non-null and isSpeakingEngineOk is set.
     */
    TextToSpeech tts = null;
    /**
     * Turns true only in onInit after the language is accepted, and is cleared by every
     * stopVoiceEngine call.
     */
    boolean isSpeakingEngineOk = false;

    // last station id the navigation was fixed to
    public long lastFixedStationId = 0l;
    // time of last sent intent
    public long lastIntentTimestamp = 0l;

    /**
     * Used for indicate stations with any core problems (with not simple work around).
     */
    private Map<StationType, String> badStations = null;
    /**
     * Used for indicate lines with any core problems (with not simple work around).
     */
    private Map<LineType, String> badLines = null;
    /**
     * Route painter workarounds for current city.
     */
    private RoutePainterWorkArounds wa = null;

    /**
     * All status information for current city cached and ready to use?
     */
    public boolean isStatusDataReady = false;

    /**
     * Current application lock for power. Used when needed prevent device shutdown.
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Cached time table of the first direction.
     */
    public List<Date> laTimeTable1 = null;
    /**
     * Cached time table of the second direction.
     */
    public List<Date> laTimeTable2 = null;
    /**
     * First direction name.
     */
    public String laDirName1 = null;
    /**
     * Second direction name.
     */
    public String laDirName2 = null;

    /**
     * Object that validates (thru Play Market) that this app is validly licensed.
     */
    public LicenseChecker mChecker = null;
    /**
     * Set if license allow app working.
     */
    public volatile boolean allow = false;
    /**
     * Possible error in applying license.
     */
    public volatile boolean error = false;
    /**
     * Set if license was checked.
     */
    public volatile boolean licenseCheked = false;

    public volatile String tmpp = "";

    /**
     * Current date and time for include trains departure and arrival in routes.
     */
    public long curTime = System.currentTimeMillis();
    /**
     * Departure flag for (not) include trains in the 'curTime' orbit.
     */
    public boolean curTimeDeparture = true;


    /**
     * Stations collection index. Used getIdxStationById method for get index stations by Id.
     */
    private Map<Long, StationType> stationsIndex = null;

    /**
     * Parsed XML Document object.
     */
    private Document anyXmlDoc = null;
    /**
     * Milliseconds at which setAnyXmlDoc stored the document; null until then and again after
     * clearApp.
     */
    private Long anyXmlDocTimestamp = null;

    /**
     * Audio focus listener (lazily created).
     */
    private Object audioFocusListener = null;

    /**
     * Current WiFi state (-1 - unavailable, 0 - not scanned, 1 - weak, 2 - strong).
     */
    Integer wifiState = null;
    /**
     * Current locked WiFi interface object.
     */
    private WifiManager.WifiLock wifiLock = null;
    /**
     * Registered for scan-result broadcasts each time scanWiFi acquires a new wifiLock and
     * unregistered by releaseWifiLock.
     */
    private BroadcastReceiver wifiScanReceiver = null;
    /**
     * Last WiFi scan results.
     */
    List<ScanResult> scanResults = null;
    /**
     * Time of the last scan request or last non-empty result; scanWiFi waits 21 seconds from it
     * before scanning again, and getWifiState reports -1 once it is over 35 seconds old. Null
     * means no scan since start or the last reset.
     */
    Long wifiScanTimestamp = null;

    /**
     * Android Life-cycle constructor of application. This object is single.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // The database is opened here so that reInitCurCity and the cached getters, which all read
        // it, can run once the application exists.
        database = new SubwayDatabase(this);
    }

    /**
     * Create audioListener if not exists.
     */
    Object getAudioListener() {
        if (audioFocusListener == null) {
            // The listener ignores focus changes; one instance is reused because abandonAudioFocus
            // only drops a request made with that same listener object.
            audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

                @Override
                public void onAudioFocusChange(int focusChange) {
                }
            };
        }
        return audioFocusListener;
    }

    /**
     * Clear all application objects.
     */
    public void clearApp() {
        // Drops the Wi-Fi lock and scan receiver before the fields are reset; the speech engine is
        // shut down a few lines below. The database, GSM listener and wake lock are left as they
        // are.
        releaseWifiLock();
        anyXmlDoc = null;
        anyXmlDocTimestamp = null;
        // Without the index getIdxStationById cannot be used until reInitCurCity builds a new one.
        stationsIndex = null;
        // The time used for including train departures goes back to now, in departure mode.
        curTime = System.currentTimeMillis();
        curTimeDeparture = true;
        laTimeTable1 = null;
        laTimeTable2 = null;
        laDirName1 = null;
        laDirName2 = null;
        isStatusDataReady = false;
        wa = null;
        badStations = null;
        badLines = null;
        lastIntentTimestamp = 0l;
        lastFixedStationId = 0l;
        stopVoiceEngine();

        countries = null;
        curCity = null;

        selectCountryId = 0L;
        selectCityId = 0L;

        country = null;
        city = null;

        stations = null;
        searchStation = null;
        fromStation = null;
        toStation = null;
        clickedStation = null;

        routes = null;
        selectedRoute = null;

        alertedDialog = AlertedDialog.NONE;

        cachedFavStations = null;
        cachedFavRoutes = null;
        cachedClosedWalks = null;

        cachedClosedWalksCoords = null;

        listenGps = false;
        nearestStation = null;
        nearestStationDistance = null;

        forceRussian = false;

        traceRoute = false;
        traceRouteStartTime = 0l;
        traceRouteEndTime = 0l;

        navyRoute = null;

        bakFromStation = null;
        bakToStation = null;
        bakSearchStation = null;

        gsmTimestamp = 0l;
        // Restores the reset value far above any real clock time, so fixNavyTimeIfNeeded sees no
        // pending timer moment.
        timerTimestamp = Long.MAX_VALUE - 100l;
        lastFixTimestamp = 0l;
        lastStation = null;
        goodSignalCounter = 0;
        badSignalCounter = 0;

        isCityLoaded = false;

        cachedGsmStations = null;
        cachedWifiStations = null;
        isAutodetectedStartGsmPoint = false;
    }

    /**
     * Re-init application data from 'subways.xml' and reload the selected city.
     *
     * @throws PackageManager.NameNotFoundException Android could not parse application data.
     */
    public void reInitCountries() throws PackageManager.NameNotFoundException, VersionTooOldException {
        try {
            // State tied to the previous city is cleared before parsing, the same set
            // reInitCurCity clears, so a parse failure below leaves no old routes or stations
            // selected.
            isStatusDataReady = false;
            wa = null;
            badStations = null;
            badLines = null;

            traceRoute = false;
            traceRouteStartTime = 0l;
            traceRouteEndTime = 0l;

            navyRoute = null;

            routes = null;
            searchStation = null;
            fromStation = null;
            toStation = null;
            clickedStation = null;
            selectedRoute = null;

            nearestStation = null;
            nearestStationDistance = null;
            listenGps = false;

            // The built-in subways XML comes from this app's own resources; each city's map data
            // is read later from another package.
            SubwaysXmlParser sxParser = new SubwaysXmlParser(this.getResources(),
                    this.getResources().getIdentifier("subways", "xml", getPackageName()), this);
            countries = sxParser.getCountries();
            // Countries and then each country's cities are sorted by their natural order.
            Collections.sort(countries.getCountry());

            // sort all
            List<CountryType> cs = countries.getCountry();
            for (CountryType cou : cs) {
                Collections.sort(cou.getCity());
            }

            // A stored "0" for either country or city means no selection, and then no city is
            // reloaded and the current city fields keep their values.
            String sco = Prefs.readString(AppPreference.SET_SEL_COUNTRY, this);
            String sci = Prefs.readString(AppPreference.SET_SEL_CITY, this);
            if (!"0".equals(sco)
                    && !"0".equals(sci)) {
                // The ids are stored even when no matching country and city are found below.
                selectCountryId = Long.valueOf(sco);
                selectCityId = Long.valueOf(sci);

                boolean stop = false;
                // The labelled block lets a city match leave both loops at once; without break
                // citySearch the outer loop would carry on with the remaining countries.
                citySearch:
                {
                    for (CountryType curCountry : countries.getCountry()) {
                        if (curCountry.getId().getId().equals(selectCountryId)) {
                            for (CityType currCity : curCountry.getCity()) {
                                if (currCity.getId().getId().equals(selectCityId)) {
                                    // selectCityId is already set above, which reInitCurCity needs
                                    // to choose its parser.
                                    reInitCurCity(currCity.getSubway().getExtMapPackage(),
                                            currCity.getSubway().getExtMapData());
                                    stop = true;
                                    break;
                                }
                            }
                            if (stop)
                                break citySearch;
                        }
                    }
                }
            }
        } catch (XmlPullParserException e) {
            // Parse and read failures become unchecked exceptions; NameNotFoundException and
            // VersionTooOldException from reInitCurCity pass through unchanged.
            throw new IllegalStateException("Can't parse subways.xml!", e);
        } catch (IOException e) {
            throw new IllegalStateException("Can't parse subways.xml!", e);
        }
    }

    /**
     * Reimport selected city metro map data and save it to Application object.
     *
     * @param packageName package name for import data.
     * @param xmlResName  XML-file path (relatively application package) with data for import.
     * @throws PackageManager.NameNotFoundException Android could not parse application data.
     * @throws VersionTooOldException User have too old application version.
     */
    private void reInitCurCity(String packageName, String xmlResName) throws PackageManager.NameNotFoundException, VersionTooOldException {
        try {
            isStatusDataReady = false;
            wa = null;
            badStations = null;
            badLines = null;

            traceRoute = false;
            traceRouteStartTime = 0l;
            traceRouteEndTime = 0l;

            navyRoute = null;

            routes = null;
            searchStation = null;
            fromStation = null;
            toStation = null;
            clickedStation = null;
            selectedRoute = null;

            nearestStation = null;
            nearestStationDistance = null;
            listenGps = false;

            // The map data lives in the resources of a separate installed package;
            // getResourcesForApplication throws NameNotFoundException when that package is not
            // installed.
            Resources res = getPackageManager()
                    .getResourcesForApplication(packageName);

            // The parser is chosen by the city id, not by the package, so selectCityId must
            // already hold the id of the city being loaded.
            if (LocaleCpb.isNewParser(selectCityId)) {

                NewYorkXmlParser nyParser = new NewYorkXmlParser(res,
                        res.getIdentifier(xmlResName, "xml", packageName), this);
                curCity = nyParser.getCountries();
            } else {
                SubwaysXmlParser sxParser = new SubwaysXmlParser(res,
                        res.getIdentifier(xmlResName, "xml", packageName), this);
                curCity = sxParser.getCountries();
            }

            // Everything is sorted, from countries down to the stations inside each line.
            Collections.sort(curCity.getCountry());

            // sort all
            List<CountryType> cs = curCity.getCountry();
            for (CountryType cou : cs) {
                Collections.sort(cou.getCity());

                List<CityType> cis = cou.getCity();
                for (CityType ci : cis) {
                    Collections.sort(ci.getSubway().getLine());

                    List<LineType> lns = ci.getSubway().getLine();
                    for (LineType ln : lns) {
                        Collections.sort(ln.getStation());
                    }
                }
            }
        } catch (XmlPullParserException e) {
            // Failures name the resource that could not be read, again as unchecked exceptions.
            throw new IllegalStateException("Can't parse " + xmlResName + ".xml!", e);
        } catch (IOException e) {
            throw new IllegalStateException("Can't parse " + xmlResName + ".xml!", e);
        }

        // Only the first country and its first city in the loaded file become the current country
        // and city.
        country = curCity.getCountry().get(0);
        city = country.getCity().get(0);

        // stations must be set before the index, the scale and the cache reloads below, since all
        // of them read it.
        stations = city.getSubway().receiveAllStations();
        initStationsIndex();
        updateScale();

        // The favourite and closed-walk caches are rebuilt at once for the new city, while the GSM
        // and Wi-Fi caches are only dropped and reload on their next getter call.
        favRoutesChanged();
        favStationsChanged();
        closedWalksChanged();
        gsmStationsChanged();
        wifiStationsChanged();
        database.initStationsExits();
    }

    /**
     * Init search index for search station by ID in stations.
     */
    private void initStationsIndex() {
        // Sized to the station count; a later station whose id is already present replaces the
        // earlier entry.
        stationsIndex = new HashMap<Long, StationType>(stations.size());
        for (StationType st : stations) {
            stationsIndex.put(st.getId().getId(), st);
        }
    }

    public CountriesType getCountries() {
        return countries;
    }

    public CountriesType getCurCity() {
        return curCity;
    }

    public CountriesType getCurrentCity(String cty) {
        // Sets isCityLoaded once the given text contains the SET_CITY_NAME preference value; only
        // clearApp resets the flag, and the current city data is returned either way.
        if (isCityExists(cty)) {
            isCityLoaded = true;
        }
        return curCity;
    }

    public Long getSelectCityId() {
        return selectCityId;
    }

    public void setSelectCityId(Long selectedCtyId) {
        this.selectCityId = selectedCtyId;
    }

    public Long getSelectCountryId() {
        return selectCountryId;
    }

    public void setSelectCountryId(Long selectedCouId) {
        this.selectCountryId = selectedCouId;
    }

    public CityType getCity() {
        return city;
    }

    public List<StationType> getStations() {
        return stations;
    }


    public StationType getSearchStation() {
        return searchStation;
    }

    public void setSearchStation(StationType srchStation) {
        this.searchStation = srchStation;
    }

    public StationType getClickedStation() {
        return clickedStation;
    }

    public void setClickedStation(StationType clckdStation) {
        this.clickedStation = clckdStation;
    }

    public StationType getFromStation() {
        return fromStation;
    }

    public void setFromStation(StationType frmStation) {
        // A 'From' station with the same id as the current 'To' station is silently ignored, so
        // both ends never match; null always clears. Example: with To at id 5, passing station 5
        // leaves From unchanged.
        if (frmStation == null
                || toStation == null
                || !toStation.getId().equals(frmStation.getId())) {
            this.fromStation = frmStation;
        }
    }

    public StationType getToStation() {
        return toStation;
    }

    public void setToStation(StationType toStat) {
        // Mirror of setFromStation: a 'To' equal to the current 'From' is ignored, null always
        // clears.
        if (toStat == null
                || fromStation == null
                || !fromStation.getId().equals(toStat.getId())) {
            this.toStation = toStat;
        }
    }

    public List<Way> getRoutes() {
        return routes;
    }

    public void setRoutes(List<Way> rts) {
        this.routes = rts;
        // The first route becomes the selected one; a null or empty list clears the selection.
        selectedRoute = routes != null && !routes.isEmpty() ? routes.get(0) : null;
    }

    public Way getSelectedRoute() {
        return selectedRoute;
    }

    public void setSelectedRoute(Way selRoute) {
        this.selectedRoute = selRoute;
    }

    public AlertedDialog getAlertedDialog() {
        return alertedDialog;
    }

    public void setAlertedDialog(AlertedDialog alertDialog) {
        // Null is stored as NONE, so getAlertedDialog never returns null.
        this.alertedDialog = alertDialog != null ? alertDialog : AlertedDialog.NONE;
    }

    @Override
    public void onTerminate() {
        // Releases the database, license checker, GSM listener and speech engine before handing
        // over to the platform.
        if (database != null)
            database.close();

        if (mChecker != null) {
            mChecker.onDestroy();
            mChecker = null;
        }

        stopGsmListener();
        stopVoiceEngine();

        super.onTerminate();
    }

    public SubwayDatabase getS24Database() {
        return database;
    }


    public List<StationType> getFavStations() {
        List<StationType> rv = null;

        List<FavStation> favStationsList;
        // On a cache miss each saved favourite is looked up among the current city's stations; ids
        // with no station are dropped. The station objects themselves are marked favourite and
        // given the saved name, so the marks show wherever those stations are used. The sorted
        // list is cached, and the same list object is returned until favStationsChanged or
        // clearFav drops it.
        if (cachedFavStations != null)
            rv = cachedFavStations;
        else {
            favStationsList = getS24Database().getFavStationsList();

            rv = new ArrayList<StationType>();
            if (favStationsList != null) {
                for (FavStation fs : favStationsList) {
                    StationType stat = SubwaySearch.findStationById(fs.getStationId(),
                            getStations());
                    if (stat != null) {
                        stat.setFavore(true);
                        stat.setFavName(fs.getFavName());
                        rv.add(stat);
                    }
                }
            }

            Collections.sort(rv);
            cachedFavStations = rv;
        }

        return rv;
    }

    public List<FavRoute> getFavRoutes() {
        List<FavRoute> rv = null;

        // The database list is sorted in place and cached until favRoutesChanged or clearFav drops
        // it.
        if (cachedFavRoutes != null)
            rv = cachedFavRoutes;
        else {
            rv = getS24Database().getFavRoutesList();

            Collections.sort(rv);
            cachedFavRoutes = rv;
        }

        return rv;
    }

    public List<ClosedWalk> getClosedWalks() {
        List<ClosedWalk> rv = null;

        // cachedClosedWalks must be assigned before the two calls below, because both read it: one
        // rebuilds the closed-walk marker positions and the other disables the matching transfer
        // links.
        if (cachedClosedWalks != null)
            rv = cachedClosedWalks;
        else {
            rv = getS24Database().getClosedWalksList();

            Collections.sort(rv);
            cachedClosedWalks = rv;

            reInitCachedClosedWalksCoords();

            syncClosedWalksToStationLinks();
        }

        return rv;
    }

    /**
     * Application cached data observer implementation.
     */
    @Override
    public void favRoutesChanged() {
        // Drops the cache and reloads it from the database right away.
        cachedFavRoutes = null;
        getFavRoutes();
    }

    /**
     * Application cached data observer implementation.
     */
    @Override
    public void favStationsChanged() {
        // Reloading right away also marks the favourite stations again with their flag and name.
        cachedFavStations = null;
        getFavStations();
    }

    /**
     * Application cached data observer implementation.
     */
    @Override
    public void closedWalksChanged() {
        // Reloading right away also reapplies the disabled flags on transfer links.
        cachedClosedWalks = null;
        getClosedWalks();
    }

    /**
     * Application cached data observer implementation.
     */
    @Override
    public void customExitsChanged() {
        // Not used
    }

    private void reInitCachedClosedWalksCoords() {
        cachedClosedWalksCoords = new HashSet<MapPositionType>();
        // Each closed walk becomes one marker at the midpoint of its two stations, using integer
        // division; both station ids must exist in the current city. Example: stations at x 100
        // and x 205 give a marker at x 152.
        for (ClosedWalk cw : cachedClosedWalks) {
            Long st1Id = cw.getStationAId();
            Long st2Id = cw.getStationBId();

            StationType st1 = SubwaySearch.findStationById(st1Id,
                    getStations());
            StationType st2 = SubwaySearch.findStationById(st2Id,
                    getStations());

            MapPositionType coord1 = st1.getMap();
            MapPositionType coord2 = st2.getMap();

            Long centerX = (coord1.getX() + coord2.getX()) / 2;
            Long centerY = (coord1.getY() + coord2.getY()) / 2;

            MapPositionType cwPos = new MapPositionType();
            cwPos.setX(centerX);
            cwPos.setY(centerY);

            cachedClosedWalksCoords.add(cwPos);
        }
    }

    public Set<MapPositionType> getCachedClosedWalksCoords() {
        // A missing coordinate set forces a reload of the closed walks, which rebuilds it as a
        // side effect.
        if (cachedClosedWalksCoords == null) {
            cachedClosedWalks = null;
            getClosedWalks();
        }

        return cachedClosedWalksCoords;
    }

    /**
     * Sync closed walks states with stations for transitions.
     */
    private void syncClosedWalksToStationLinks() {
        // Every transition link is first re-enabled, then for each closed walk starting at station
        // A the first link of A that points to station B is disabled. Only that A-to-B link is
        // switched off; a link stored on B towards A stays enabled unless another closed walk
        // names B as its A.
        if (stations != null) {
            for (StationType st : stations) {
                List<LinkType> links = st.getTransitionToStation();
                if (links != null && !links.isEmpty()) {
                    for (LinkType type : links) {
                        type.setDisabled(false);
                    }
                }

                if (cachedClosedWalks != null)
                    for (ClosedWalk cw : cachedClosedWalks) {
                        if (st.getId().getId().equals(cw.getStationAId())) {
                            if (links != null && !links.isEmpty()) {
                                for (LinkType lnk : links) {
                                    if (lnk.getLinkedTo().getId().equals(cw.getStationBId())) {
                                        lnk.setDisabled(true);
                                        break;
                                    }
                                }
                            }
                        }
                    }
            }
        }
    }

    /**
     * Clear all cached data (database data will keeping in the database).
     */
    public void clearFav() {
        // Only the in-memory lists are dropped; each reloads on its next getter call.
        cachedFavStations = null;
        cachedFavRoutes = null;
        cachedClosedWalks = null;
        cachedClosedWalksCoords = null;

        cachedGsmStations = null;
        cachedWifiStations = null;
    }

    public boolean isListenGps() {
        return listenGps;
    }

    public void setListenGps(boolean listen) {
        this.listenGps = listen;
    }

    public StationType getNearestStation() {
        return nearestStation;
    }

    public void setNearestStation(StationType nrstStation) {
        this.nearestStation = nrstStation;
    }

    public Double getNearestStationDistance() {
        return nearestStationDistance;
    }

    public void setNearestStationDistance(Double nrstStationDistance) {
        this.nearestStationDistance = nrstStationDistance;
    }

    public boolean isForceRussian() {
        return forceRussian;
    }

    public void setForceRussian(boolean frcRussian) {
        this.forceRussian = frcRussian;
    }

    public void updateTransitionTime(Long newTimeSec, Date tripTimeStart) {
        Date time;
        // Without a trip start the current time decides the coefficient.
        if (tripTimeStart == null) {
            time = new Date();
        } else {
            time = tripTimeStart;
        }

        // check if timestamp is rash hours
        boolean weekEnd;
        boolean morning;
        boolean evening;
        boolean obed;
        float rashKoeff;
        Calendar cal = Calendar.getInstance();
        cal.setTime(time);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
            weekEnd = true;
        } else {
            weekEnd = false;
        }
        // Whole clock hours are compared: morning covers 8 and 9, daytime 10 to 16 inclusive,
        // evening 17 to 20; any other hour counts as night.
        if (cal.get(Calendar.HOUR_OF_DAY) > 7 && cal.get(Calendar.HOUR_OF_DAY) < 10) {
            morning = true;
        } else {
            morning = false;
        }
        if (cal.get(Calendar.HOUR_OF_DAY) >= 10 && cal.get(Calendar.HOUR_OF_DAY) <= 16) {
            obed = true;
        } else {
            obed = false;
        }
        if (cal.get(Calendar.HOUR_OF_DAY) > 16 && cal.get(Calendar.HOUR_OF_DAY) < 21) {
            evening = true;
        } else {
            evening = false;
        }

        // choose current koeff
        if (Prefs.readBoolean(AppPreference.SET_RASH_HOURS, this)) {
            // With the rush-hour setting on, weekends and night get 0.6, weekday morning or
            // evening 0.8 and weekday daytime 0.7; with it off every time gets 0.6. Example: a
            // Tuesday at 18:30 falls in evening and gives 0.8.
            if (weekEnd) { // выходные
                rashKoeff = 0.6F;
            } else if (morning || evening) { // рабочие дни, час пик
                rashKoeff = 0.8F;
            } else if (obed) { // рабочие дни, днём
                rashKoeff = 0.7F;
            } else { // ночь
                rashKoeff = 0.6F;
            }
        } else {
            rashKoeff = 0.6F;
        }

        if (stations != null) {
            for (StationType st : stations) {
                List<LinkType> links = st.getTransitionToStation();
                if (links != null && !links.isEmpty()) {
                    for (LinkType lnk : links) {
                        // Every transition link of every station gets the coefficient; the transit
                        // time is overwritten only when newTimeSec is given, otherwise each link
                        // keeps its own.
                        if (newTimeSec != null) {
                            lnk.setTransitTimeSeconds(newTimeSec);
                            lnk.setTimeKoeff(rashKoeff);
                        } else {
                            lnk.setTimeKoeff(rashKoeff);
                        }
                    }
                }
            }
        }
    }

    public boolean isTraceRoute() {
        return traceRoute;
    }

    public void setTraceRoute(boolean trRoute) {
        this.traceRoute = trRoute;
    }

    public long getTraceRouteEndTime() {
        return traceRouteEndTime;
    }

    public void setTraceRouteEndTime(long trRouteEndTime) {
        this.traceRouteEndTime = trRouteEndTime;
    }

    public long getTraceRouteStartTime() {
        return traceRouteStartTime;
    }

    public void setTraceRouteStartTime(long trRouteStartTime) {
        this.traceRouteStartTime = trRouteStartTime;
    }

    private void moveTraceToStart(long timeDiff) {
        long now = System.currentTimeMillis();

        // Shifts both route ends by timeDiff milliseconds, keeping the route length. A negative
        // shift is skipped unless over a second would remain before the shifted end: with the end
        // 10 s ahead, -5000 moves it and -10000 does not.
        if (timeDiff < 0l) {
            // пропустим случаи подгонки, если конец маршрута и так уж рядом
            if (now < (traceRouteEndTime + timeDiff - 1000l)) {
                traceRouteStartTime += timeDiff;
                traceRouteEndTime += timeDiff;
            }
        } else if (timeDiff > 0l) {
            // пропустим случаи подгонки, если начало маршрута ещё не наступило
            if (now > (traceRouteStartTime + timeDiff + 1000l)) {
                // A positive shift needs the shifted start to be over a second in the past: with
                // the start 3 s ago, +1500 moves both ends and +2500 does not.
                traceRouteStartTime += timeDiff;
                traceRouteEndTime += timeDiff;
            }
        }
    }

    public Way getNavyRoute() {
        return navyRoute;
    }

    public void setNavyRoute(Way navRoute) {
        this.navyRoute = navRoute;
    }

    public StationType getBakFromStation() {
        return bakFromStation;
    }

    public void setBakFromStation(StationType bakFmStation) {
        this.bakFromStation = bakFmStation;
    }

    public StationType getBakToStation() {
        return bakToStation;
    }

    public void setBakToStation(StationType bakTStation) {
        this.bakToStation = bakTStation;
    }

    public StationType getBakSearchStation() {
        return bakSearchStation;
    }

    public void setBakSearchStation(StationType bakSrchStation) {
        this.bakSearchStation = bakSrchStation;
    }

    public void initTimerTimestamp() {
        // Stores the timer-side moment; once a GSM moment from initGsmTimestamp lies within 56
        // seconds of it, fixNavyTimeIfNeeded shifts the route by their difference.
        timerTimestamp = System.currentTimeMillis();
        fixNavyTimeIfNeeded(timerTimestamp);
    }

    public void initGsmTimestamp() {
        // Stores the GSM-side moment of the same pair; whichever of the two calls comes second
        // triggers the check.
        gsmTimestamp = System.currentTimeMillis();
        fixNavyTimeIfNeeded(gsmTimestamp);
    }

    private boolean isCityExists(String cty) {
        // True when the text contains the SET_CITY_NAME preference's value; null text gives false.
        return cty != null && cty.contains((AppPreference.SET_CITY_NAME.getValue()));
    }

    synchronized private void fixNavyTimeIfNeeded(long sysTimeStamp) {
        // While either side still holds its reset value, 0 or Long.MAX_VALUE - 100, the difference
        // is far beyond 56 seconds, so nothing happens until both moments are set. Example: timer
        // at 1 000 000 and GSM at 1 003 000 give a diff of 3000, moving the route 3 s later.
        long diff = gsmTimestamp - timerTimestamp;
        if (Math.abs(diff) < 1000l * 56l) {
            // Both branches reset the pair, so each pair is used once; it moves the route only
            // when more than 55 s have passed since lastFixTimestamp.
            if (lastFixTimestamp + 1000l * 55l < sysTimeStamp) {
                moveTraceToStart(diff);

                gsmTimestamp = 0l;
                timerTimestamp = Long.MAX_VALUE - 100l;
                lastFixTimestamp = sysTimeStamp;
            } else {
                // дистанция между отсечками слишком мала - не сдвигаем
                gsmTimestamp = 0l;
                timerTimestamp = Long.MAX_VALUE - 100l;
            }
        }
    }

    /**
     * Applies a shift computed by the caller without the 56 s pairing and 55 s spacing checks, but
     * still records the time so fixNavyTimeIfNeeded then waits 55 s.
     */
    synchronized public void fixTransitionPosToStart(long sysTimeStamp, long diff) {
        moveTraceToStart(diff);

        lastFixTimestamp = sysTimeStamp;
    }


    /**
     * @return true if city was loaded or license was not checked yet.
     */
    public boolean isCityLoaded() {
        return isCityLoaded || !licenseCheked;
    }


    synchronized public void fixNavyPositionToStation(long stationId, long sysTimeStamp, boolean forc) {
        boolean force = forc;
        // Walks the route from its first element, adding each leg's getPrevGoTime in milliseconds,
        // so newNavyTime ends as the planned time from departure to the matched route station.
        // navyRoute must be non-null when this is called.
        Way tmp = navyRoute.getFirst();
        boolean success = false;

        long newNavyTime = 0l;
        navLoop:
        while (tmp != null && !success) {
            // накапливаем время поездки до текущей станции маршрута
            if (tmp.getPrevious() != null)
                newNavyTime += tmp.getPrevGoTime() * 1000l;

            // A direct match keeps the caller's force flag; the transfer and nearby-station
            // matches below always force the adjustment.
            if (tmp.getStation().getId().getId().equals(stationId)) {
                success = true;
            }
            // проверяем переходы со станции маршрута
            transferBlock:
            {
                if (!success) {
                    List<LinkType> allTransfers = tmp.getStation().getTransitionToStation();
                    if (allTransfers != null && !allTransfers.isEmpty()) {
                        for (LinkType lnk : allTransfers) {
                            if (lnk.getLinkedTo().getId().equals(stationId)) {
                                success = true;
                                force = true;
                                break transferBlock;
                            }
                        }
                    }
                }
            }
            // проверяем станции на карте рядом со станцией маршрута
            if (!success) {
                // Stations whose map points lie under 20 map units from the route station count as
                // the same place; matching one of them ends the walk at once.
                List<StationType> nearestStations = new ArrayList<>();

                for (StationType curStation : stations) {
                    float curStationScreenX = curStation.getMap().getX();
                    float curStationScreenY = curStation.getMap().getY();

                    // Find distance to current station
                    float curStationDX = Math.abs(tmp.getStation().getMap().getX() - curStationScreenX);
                    float curStationDY = Math.abs(tmp.getStation().getMap().getY() - curStationScreenY);

                    float curStationDistance = (float) Math.sqrt(curStationDX * curStationDX + curStationDY * curStationDY);

                    if (curStationDistance < 20f) {
                        nearestStations.add(curStation);
                    }
                }

                for (StationType stt : nearestStations) {
                    if (stt.getId().getId().equals(stationId)) {
                        success = true;
                        force = true;
                        break navLoop;
                    }
                }
            }

            tmp = tmp.getNext();
        }

        StationType nearNavSt;
        // The station the elapsed time points to is needed only for an unforced match.
        if (success && !force) {
            nearNavSt = getNearestNavyStation();
        } else {
            nearNavSt = null;
        }
        // A match that is not forced counts only if the station the timer currently expects is a
        // saved GSM station, or a saved Wi-Fi station while Wi-Fi has a signal (state above 0).
        // nearNavSt is null when forced, so contains() is never relied on in that case.
        if (success && (force || getGsmStations().contains(nearNavSt) || (getWifiState() > 0 && getWifiStations().contains(nearNavSt)))) {
            // The route is restarted so that the matched station is reached 7500 ms before
            // sysTimeStamp. Example: sysTimeStamp T and 120 s of planned travel give a start of T
            // - 127500.
            long newStartTime = sysTimeStamp - newNavyTime - 7500l;
            // The new start may be at most 5 minutes later or 10 minutes earlier than the current
            // one, or 10 and 20 minutes when the caller passed forc; a transfer or nearby match
            // does not widen this window. A larger jump is ignored and nothing changes.
            if (newStartTime - traceRouteStartTime <= 60l * 1000l * (forc ? 10l : 5l)
                    && traceRouteStartTime - newStartTime <= 60l * 1000l * (forc ? 20l : 10l)) {
                // The route length is kept, and the pending GSM and timer pair is reset so it
                // cannot shift the route again.
                long routeTime = traceRouteEndTime - traceRouteStartTime;
                lastFixTimestamp = sysTimeStamp;
                traceRouteStartTime = sysTimeStamp - newNavyTime - 7500l;
                traceRouteEndTime = traceRouteStartTime + routeTime;

                gsmTimestamp = 0l;
                timerTimestamp = Long.MAX_VALUE - 100l;

                lastFixedStationId = stationId;
            }
        }
    }

    private StationType getNearestNavyStation() {
        StationType minSt = null;

        // Returns the route station whose planned arrival is closest to the time elapsed since
        // traceRouteStartTime. Planned times grow along the route, so the walk stops at the first
        // gap not smaller than the best so far. Example: elapsed 150 s and planned 0, 90, 200, 300
        // s give gaps 150, 60, 50, 150, returning the third station; an equal gap keeps the
        // earlier one.
        long now = System.currentTimeMillis();
        long tripTime = now - traceRouteStartTime;

        Way tmp = navyRoute.getFirst();
        long newNavyTime = 0l;

        long minDiff = Long.MAX_VALUE;
        while (tmp != null && (Math.abs(tripTime - newNavyTime) < minDiff)) {
            minDiff = Math.abs(tripTime - newNavyTime);
            minSt = tmp.getStation();

            tmp = tmp.getNext();
            if (tmp != null)
                newNavyTime += tmp.getPrevGoTime() * 1000l;
        }

        return minSt;
    }

    public List<StationType> getGsmStations() {
        List<StationType> rv = null;

        List<Long> gsmStationsList;
        // On a miss the current city's GSM station ids are turned into stations through the index
        // and unknown ids are dropped, so a city must already be loaded.
        if (cachedGsmStations != null)
            rv = cachedGsmStations;
        else {
            gsmStationsList = getS24Database().getAllGsmStationsOfCurrentCity();

            rv = new ArrayList<StationType>();
            if (gsmStationsList != null) {
                for (Long gs : gsmStationsList) {
                    StationType stat = getIdxStationById(gs);
                    if (stat != null) {
                        rv.add(stat);
                    }
                }
            }

            cachedGsmStations = rv;
        }

        return rv;
    }

    public List<StationType> getWifiStations() {
        List<StationType> rv = null;

        // Same lazy load as getGsmStations, from the Wi-Fi station ids.
        if (cachedWifiStations != null)
            rv = cachedWifiStations;
        else {
            List<Long> wifiStationsList = getS24Database().getAllWifiStationsOfCurrentCity();

            rv = new ArrayList<StationType>();
            if (wifiStationsList != null) {
                for (Long ws : wifiStationsList) {
                    StationType stat = getIdxStationById(ws);
                    if (stat != null) {
                        rv.add(stat);
                    }
                }
            }

            cachedWifiStations = rv;
        }

        return rv;
    }

    /**
     * Application cached data observer implementation.
     */
    @Override
    public void gsmStationsChanged() {
        // Only drops the cache; unlike the favourite observers, the reload waits for the next
        // getGsmStations call.
        cachedGsmStations = null;
    }

    /**
     * Used only one GSM listener initialization
     */
    public void startGsmListener() {
        // The manager and listener are created once and reused; unregistering first means a
        // repeated start registers the same listener again for signal strength and cell location.
        if (tManager == null || myGsmListener == null) {
            myGsmListener = new MyGsmListener();
            tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        }

        stopGsmListener();

        tManager.listen(myGsmListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                | PhoneStateListener.LISTEN_CELL_LOCATION);
    }

    public void stopGsmListener() {
        // Does nothing before the first startGsmListener call.
        if (tManager != null && myGsmListener != null)
            tManager.listen(myGsmListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Listens for GSM cell location and signal strength changes.
     */
    private class MyGsmListener extends PhoneStateListener {
        @Override
        public void onCellLocationChanged(CellLocation location) {
            // A non-GSM location resets the cell to -1, so the GSM checks fail until a GSM cell is
            // reported again.
            if (location instanceof GsmCellLocation) {
                GsmCellLocation gsmLocation = (GsmCellLocation) location;
                lastCid = gsmLocation.getCid();
                lastLac = gsmLocation.getLac();
            } else {
                lastCid = -1;
                lastLac = -1;
            }

            // Refresh Wi-Fi scan
            scanWiFi();
            super.onCellLocationChanged(location);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            // Only GSM readings update lastAsu; other networks leave the last value. Each callback
            // also asks for a Wi-Fi scan, which scanWiFi limits to one per 21 seconds.
            if (signalStrength.isGsm()) { // GSM
                lastAsu = signalStrength.getGsmSignalStrength();
            }

            // Refresh Wi-Fi scan
            scanWiFi();

            super.onSignalStrengthsChanged(signalStrength);
        }
    }

    public int getLastAsu() {
        return lastAsu;
    }

    public int getLastCid() {
        return lastCid;
    }

    public int getLastLac() {
        return lastLac;
    }

    public boolean isLastGsmOk() {
        // Usable for positioning means a known cell and ASU of at least 10; on failure the
        // strongest neighbouring GPRS or EDGE cell is tried and the test repeated. Example:
        // lastAsu 7 fails here and passes only if a neighbour reports 10 or more.
        boolean rv = lastAsu != 99 && lastLac != -1 && lastCid != -1 && lastAsu >= 10;
        if (!rv) {
            alternativelyInitCells();
            rv = lastAsu != 99 && lastLac != -1 && lastCid != -1 && lastAsu >= 10;
        }
        return rv;
    }

    public boolean isLastGsmOkForSave() {
        // Saving accepts ASU 8 or more, with the same neighbour fallback, which may replace the
        // listener's cell with a neighbour's.
        boolean rv = lastAsu != 99 && lastLac != -1 && lastCid != -1 && lastAsu >= 8;
        if (!rv) {
            alternativelyInitCells();
            rv = lastAsu != 99 && lastLac != -1 && lastCid != -1 && lastAsu >= 8;
        }
        return rv;
    }

    /**
     * Init cell location from the strongest neighboring GSM cell.
     */
    private void alternativelyInitCells() {
        // tManager is created by startGsmListener, which must have run before either GSM check
        // calls this.
        List<NeighboringCellInfo> nci = tManager.getNeighboringCellInfo();

        if (nci != null && !nci.isEmpty()) {
            int bestCid = -1;
            int bestLac = -1;

            int bestAsu = NeighboringCellInfo.UNKNOWN_RSSI;

            // Picks the neighbour with the highest RSSI among GPRS and EDGE cells with a known
            // signal.
            for (NeighboringCellInfo nc : nci) {
                // rssi = 99 means unknown signal
                if (nc.getRssi() != NeighboringCellInfo.UNKNOWN_RSSI
                        && (nc.getRssi() > bestAsu || bestAsu == NeighboringCellInfo.UNKNOWN_RSSI)
                        && (nc.getNetworkType() == TelephonyManager.NETWORK_TYPE_GPRS
                        || nc.getNetworkType() == TelephonyManager.NETWORK_TYPE_EDGE)) {
                    bestCid = nc.getCid();
                    bestLac = nc.getLac();
                    bestAsu = nc.getRssi();
                }
            }

            // The neighbour replaces the current cell only if its value is within 0 to 31 and
            // beats lastAsu, or lastAsu is unknown. Example: lastAsu 5 with EDGE neighbours at 12
            // and 9 takes the 12 cell; a UMTS neighbour is never considered.
            if (bestAsu != NeighboringCellInfo.UNKNOWN_RSSI
                    && (bestAsu > lastAsu
                    || lastAsu == 99)
                    && bestAsu >= 0 && bestAsu <= 31) {
                lastAsu = bestAsu;
                lastCid = bestCid;
                lastLac = bestLac;
            }
        }
    }


    /**
     * Speech service init.
     *
     * @param status initialization status.
     */
    @Override
    public void onInit(int status) {
        // Called back by the engine created in startVoiceEngine; if stopVoiceEngine ran in
        // between, tts is null and the engine is only stopped again.
        if (status == TextToSpeech.SUCCESS && tts != null) {
            Locale speakingLanguage = UICommons.matchBestLocale(this);
            int result = tts.isLanguageAvailable(speakingLanguage);

            if (result != TextToSpeech.LANG_MISSING_DATA
                    && result != TextToSpeech.LANG_NOT_SUPPORTED) {

                // When an utterance finishes, the transient audio focus requested in sayByVoice is
                // given back.
                tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                    @Override
                    public void onUtteranceCompleted(String s) {
                        abandonFocus();
                    }
                });

                tts.setLanguage(speakingLanguage);
                isSpeakingEngineOk = true;
            } else {
                // Missing or unsupported language data shuts the engine down, leaving
                // isSpeakingEngineOk false.
                stopVoiceEngine();
            }
        } else {
            stopVoiceEngine();
        }
    }

    public void startVoiceEngine() {
        if (Prefs.readBoolean(AppPreference.SET_VOICE_ROUTE_TRACKING, getApplicationContext())) {
            // Nothing happens while the voice-tracking setting is off. An engine that already
            // passed onInit is kept; otherwise any half-started one is shut down and a new one
            // created, which reports back through onInit.
            if (!isSpeakingEngineOk) {
                stopVoiceEngine();
                tts = new TextToSpeech(getApplicationContext(), this);
            }
        }
    }

    void abandonFocus() {
        Object audioSrvObj = getSystemService(Context.AUDIO_SERVICE);
        if (audioSrvObj != null) {
            AudioManager aMan = (AudioManager) audioSrvObj;

            aMan.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) getAudioListener());
        }
    }

    public void stopVoiceEngine() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }

        // Cleared even without an engine, so the next startVoiceEngine always creates a new one.
        isSpeakingEngineOk = false;
    }

    public void sayByVoice(String text) {
        // Null or blank text and an engine that has not passed onInit are ignored.
        if (tts != null && isSpeakingEngineOk && text != null && text.trim().length() > 0) {
            // Если наушники не подключены - то по флажку не говорим, а показываем текст
            boolean inPhones = false;
            boolean silentSpeaking = false;

            Object audioSrvObj = getSystemService(Context.AUDIO_SERVICE);
            if (audioSrvObj != null) {
                AudioManager aMan = (AudioManager) audioSrvObj;

                inPhones = aMan.isBluetoothA2dpOn() || aMan.isWiredHeadsetOn();

                silentSpeaking = Prefs.readBoolean(AppPreference.SET_SILENT_PHONES, getApplicationContext());
            }


            // With the silent-headphones setting on and neither Bluetooth A2DP nor a wired headset
            // active, the text is shown as a toast instead of spoken; without an audio service
            // both flags stay false and the text is spoken.
            if (!inPhones && silentSpeaking) {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            } else {
                if (audioSrvObj != null) {
                    AudioManager aMan = (AudioManager) audioSrvObj;

                    // Transient focus that lets other audio duck; the completion listener set in
                    // onInit abandons it.
                    aMan.requestAudioFocus((AudioManager.OnAudioFocusChangeListener) getAudioListener(),
                            AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                }

                HashMap<String, String> params = new HashMap<String, String>();
                // onUtteranceCompleted is called only for utterances that carry an id, and that
                // callback is what gives the audio focus back.
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "fakeUID" + text);

                // QUEUE_ADD appends to the queue, so messages are spoken in order without cutting
                // off one in progress.
                tts.speak(text, TextToSpeech.QUEUE_ADD, params);
            }
        }
    }

    public String getSpeakText(int resId) {
        String rv = "";

        // Each known message resource has its own preference key, and a stored non-blank text
        // replaces the resource string. Example: with set_talk_msg_2 holding a custom phrase,
        // mmenu_test_speech_text returns that phrase; with it blank or absent, the resource text.
        // Any other id gives an empty string.
        switch (resId) {
            case R.string.mmenu_test_speech_text:
                if (Prefs.isPrefExist("set_talk_msg_2", getApplicationContext())) {
                    rv = Prefs.readString("set_talk_msg_2", getApplicationContext());
                    if (rv == null || rv.trim().length() == 0) {
                        rv = getResources().getString(resId);
                    }
                } else {
                    rv = getResources().getString(resId);
                }
                break;
            case R.string.navy_exit_before_2:
                if (Prefs.isPrefExist("set_talk_msg_4", getApplicationContext())) {
                    rv = Prefs.readString("set_talk_msg_4", getApplicationContext());
                    if (rv == null || rv.trim().length() == 0) {
                        rv = getResources().getString(resId);
                    }
                } else {
                    rv = getResources().getString(resId);
                }
                break;
            case R.string.navy_exit_before_1:
                if (Prefs.isPrefExist("set_talk_msg_5", getApplicationContext())) {
                    rv = Prefs.readString("set_talk_msg_5", getApplicationContext());
                    if (rv == null || rv.trim().length() == 0) {
                        rv = getResources().getString(resId);
                    }
                } else {
                    rv = getResources().getString(resId);
                }
                break;
            case R.string.navy_exit_next:
                if (Prefs.isPrefExist("set_talk_msg_6", getApplicationContext())) {
                    rv = Prefs.readString("set_talk_msg_6", getApplicationContext());
                    if (rv == null || rv.trim().length() == 0) {
                        rv = getResources().getString(resId);
                    }
                } else {
                    rv = getResources().getString(resId);
                }
                break;
            case R.string.navy_next_transition:
                if (Prefs.isPrefExist("set_talk_msg_3", getApplicationContext())) {
                    rv = Prefs.readString("set_talk_msg_3", getApplicationContext());
                    if (rv == null || rv.trim().length() == 0) {
                        rv = getResources().getString(resId);
                    }
                } else {
                    rv = getResources().getString(resId);
                }
                break;
            case R.string.speach_engine_start_route_tracking:
                if (Prefs.isPrefExist("set_talk_msg_1", getApplicationContext())) {
                    rv = Prefs.readString("set_talk_msg_1", getApplicationContext());
                    if (rv == null || rv.trim().length() == 0) {
                        rv = getResources().getString(resId);
                    }
                } else {
                    rv = getResources().getString(resId);
                }
                break;
            case R.string.speach_engine_finish_station:
                if (Prefs.isPrefExist("set_talk_msg_8", getApplicationContext())) {
                    rv = Prefs.readString("set_talk_msg_8", getApplicationContext());
                    if (rv == null || rv.trim().length() == 0) {
                        rv = getResources().getString(resId);
                    }
                } else {
                    rv = getResources().getString(resId);
                }
                break;
            case R.string.speach_engine_station:
                if (Prefs.isPrefExist("set_talk_msg_7", getApplicationContext())) {
                    rv = Prefs.readString("set_talk_msg_7", getApplicationContext());
                    if (rv == null || rv.trim().length() == 0) {
                        rv = getResources().getString(resId);
                    }
                } else {
                    rv = getResources().getString(resId);
                }
                break;
        }

        return rv;
    }


    public boolean isSpeakingEngineOk() {
        return isSpeakingEngineOk;
    }

    public Map<StationType, String> getBadStations() {
        return badStations;
    }

    public void setBadStations(Map<StationType, String> bdStations) {
        this.badStations = bdStations;
    }

    public Map<LineType, String> getBadLines() {
        return badLines;
    }

    public void setBadLines(Map<LineType, String> bdLines) {
        this.badLines = bdLines;
    }

    public RoutePainterWorkArounds getWa() {
        return wa;
    }

    private void updateScale() {
        boolean isLondon = LocaleCpb.isLondon(this);

        // Drops the previous city's workarounds before a new set is built for the current city id.
        if (wa != null)
            wa.clear();

        // scaling for Moscow and London maps
        float reqScale = 1f;
        // Moscow and London maps get their own fixed scale factor; every other city keeps 1.
        if (LocaleCpb.isMoscow(this)) {
            reqScale = 1.1858014f;
        } else if (isLondon) {
            reqScale = 1.4566667f;
        }

        // The subway is passed only when it reports workarounds; otherwise the workaround object
        // receives null.
        wa = new RoutePainterWorkArounds(city.getId().getId(),
                reqScale,
                city.getSubway().hasWa() ? city.getSubway() : null);

        for (StationType stat : stations) {
            // In London, stations flagged by isLondonNRStationId keep scale 1 while the rest use
            // the London factor.
            if (isLondon) {
                if (LocaleCpb.isLondonNRStationId(stat.getId().getId()))
                    stat.getMap().setScale(1f);
                else
                    stat.getMap().setScale(reqScale);
            } else { // Moscow or other
                stat.getMap().setScale(reqScale);
            }
        }

        // The city's map objects get the same factor, with no per-station exception.
        List<MapObjects> mo = city.getMapObjects();
        if (mo != null) {
            for (MapObjects mobj : mo) {
                mobj.setScale(reqScale);
            }
        }
    }


    public void lockPower() {
        // A new partial wake lock is acquired only when none is held, so repeated calls while it
        // is held do not stack; releasePower drops it.
        if ((wakeLock != null
                && !wakeLock.isHeld())
                || wakeLock == null) {
            wakeLock = null;

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName());
            wakeLock.acquire();
        }
    }

    public void releasePower() {
        // Releases only a held lock and always forgets it, so the next lockPower acquires a new
        // one.
        if (wakeLock != null
                && wakeLock.isHeld())
            wakeLock.release();
        wakeLock = null;
    }

    public void prepareStationsToRouteBuild(boolean plusOneSecond) {
        // Either clears every station's best time before a fresh build or, with plusOneSecond,
        // adds 1 to each time already set and leaves unset ones null. Example: 120 becomes 121.
        for (StationType stat : stations) {
            if (plusOneSecond) {
                if (stat.getBestTime() != null)
                    stat.setBestTime(stat.getBestTime() + 1l);
            } else {
                stat.setBestTime(null);
            }
        }
    }

    public StationType getIdxStationById(Long stationId) {
        // Needs the index built by reInitCurCity; returns null for an id not in the current city.
        return stationsIndex.get(stationId);
    }

    public Document getAnyXmlDoc() {
        return anyXmlDoc;
    }

    public void setAnyXmlDoc(Document doc) {
        anyXmlDoc = doc;
        // Records when the document was stored, readable through getAnyXmlDocTimestamp.
        anyXmlDocTimestamp = System.currentTimeMillis();
    }

    public Long getAnyXmlDocTimestamp() {
        return anyXmlDocTimestamp;
    }

    public void scanWiFi() {
        // Runs at most once per 21 seconds after the last request or result; calls in between do
        // nothing. Without a Wi-Fi service the state becomes -1.
        if (wifiScanTimestamp == null || (wifiScanTimestamp + 21 * 1000l) <= System.currentTimeMillis()) {
            Object wifiManObj = getSystemService(Context.WIFI_SERVICE);
            if (wifiManObj == null) {
                wifiState = -1;
            } else {
                WifiManager wifiManager = (WifiManager) wifiManObj;
                // просто взведем wifi
                if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                    // The receiver is registered only when a new lock is acquired; releaseWifiLock
                    // unregisters it together with the lock.
                    if (wifiLock == null
                            || !wifiLock.isHeld()) {
                        // The scan-only lock is not reference counted, so a single release in
                        // releaseWifiLock frees it.
                        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, "METRO_24_WIFI_LOCK");
                        wifiLock.setReferenceCounted(false);
                        wifiLock.acquire();

                        IntentFilter wifiScanFilter = new IntentFilter();
                        wifiScanFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                        registerReceiver(wifiScanReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                scanResults = wifiManager.getScanResults();
                                if (scanResults == null || scanResults.isEmpty()) {
                                    wifiState = -1;
                                } else {
                                    // The strongest level below -2 dBm decides the state: above
                                    // -70 gives 2, above -120 gives 1, otherwise -1. Example:
                                    // levels -65 and -80 give 2, -75 alone gives 1; if every level
                                    // is -2 or higher the maximum stays Integer.MIN_VALUE and the
                                    // state is -1.
                                    int maxDbm = Integer.MIN_VALUE;

                                    for (ScanResult sr : scanResults) {
                                        if (sr.level > maxDbm) {
                                            if (sr.level < -2) { // skip implausible levels
                                                maxDbm = sr.level;
                                            }
                                        }
                                    }

                                    wifiState = maxDbm > -120 ? (maxDbm > -70 ? 2 : 1) : -1;
                                    wifiScanTimestamp = System.currentTimeMillis();
                                }
                            }
                        }, wifiScanFilter);
                    }

                    // A refused scan marks Wi-Fi unavailable, but the timestamp is still set
                    // below, so the next attempt waits the full 21 seconds.
                    if (!wifiManager.startScan()) {
                        wifiState = -1;
                    }
                    wifiScanTimestamp = System.currentTimeMillis();
                } else {
                    // With Wi-Fi switched off the lock and receiver are dropped and the state
                    // returns to 0.
                    releaseWifiLock();
                }
            }
        }
    }

    /**
     * Drops the lock and the scan receiver, resets the state to 0, not -1, and clears the scan time
     * so the next scanWiFi runs at once.
     */
    public void releaseWifiLock() {
        wifiState = 0;

        if (wifiLock != null) {
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }

            wifiLock = null;
        }

        if (wifiScanReceiver != null) {
            unregisterReceiver(wifiScanReceiver);
            wifiScanReceiver = null;
        }

        scanResults = null;
        wifiScanTimestamp = null;
    }

    public int getWifiState() {
        scanWiFi();
        // Triggers a scan if one is due, then reports -1 when the last scan time is over 35
        // seconds old or no state exists yet. Example: right after the first request no result has
        // arrived, so a null state gives -1; with Wi-Fi off the state is 0 and the timestamp null,
        // so 0 is returned.
        return (wifiScanTimestamp != null
                && (wifiScanTimestamp + 35 * 1000l) < System.currentTimeMillis())
                || wifiState == null
                ? -1 : wifiState;
    }

    public Long getWifiScanTimestamp() {
        return wifiScanTimestamp;
    }

    public List<ScanResult> getScanResults() {
        return scanResults;
    }

    @Override
    public void wifiStationsChanged() {
        // Only invalidates; getWifiStations reloads on its next call.
        cachedWifiStations = null;
    }

    public static boolean isPackageInstalled(String packageName, Context ctx) {
        boolean installed = false;
        try {
            PackageManager pm = ctx.getPackageManager();
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which becomes false here.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
}
