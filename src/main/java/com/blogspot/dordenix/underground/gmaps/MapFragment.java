/*
 * Shows the nearest subway stations on a Google map as coloured label markers, joined to the
 * user's position by straight lines or by routes fetched from the Directions web service. Flow:
 * onAttach or onStart runs init, which builds the location client. onStart connects it,
 * onConnected starts fused location updates, and each update calls drawStations. drawStations runs
 * an AsyncTask that picks stations, builds marker options and optionally fetches routes. It then
 * adds markers, draws polylines, fits the camera and installs click listeners. The lists
 * myStations, mapMarkerOptions, markers and routes are filled in the same order, so an index into
 * one names the same station in the others. The camera is saved in onStop and restored in onStart.
 */
package com.blogspot.dordenix.underground.gmaps;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.blogspot.dordenix.underground.App;
import com.blogspot.dordenix.underground.R;
import com.blogspot.dordenix.underground.commons.SubwaySearch;
import com.blogspot.dordenix.underground.commons.UICommons;
import com.blogspot.dordenix.underground.jaxb.StationType;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.ErrorDialogFragment;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Key;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.ui.IconGenerator;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class MapFragment extends SupportMapFragment
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Shared by every instance; buildRoute makes its request factory from this transport and
     * parses responses with this JSON factory.
     */
    final static HttpTransport HTTP_TRANSPORT = AndroidHttp.newCompatibleTransport();
    final static JsonFactory JSON_FACTORY = new JacksonFactory();
    /**
     * These values are also sent unchanged as the Directions "mode" parameter by buildRoute.
     */
    public final static String ROUTE_MODE_BICYCLE = "bicycling";
    public final static String ROUTE_MODE_WALK = "walking";
    public final static String ROUTE_MODE_CAR = "driving";
    public final static String ROUTE_MODE_BUS = "transit";

    /**
     * Told when a marker click zooms in on a station (with the marker position) or returns to the
     * overview.
     */
    public static interface OnZoomMarkerListener {
        void zoom(LatLng pos);
        void unzoom();
    }

    private OnZoomMarkerListener onZoomMarkerListener;
    public void setOnZoomMarkerListener(OnZoomMarkerListener onZoomMarkerListener) {
        this.onZoomMarkerListener = onZoomMarkerListener;
    }

    /**
     * Updates come every 20000 ms and no faster than every 10000 ms (half of this).
     */
    final static long LOCATION_UPDATE_INTERVAL_MS = 20000;
    /**
     * The same request code is used for the Play services error dialog and the connection
     * resolution; onActivityResult matches on it.
     */
    final static int CONNECTION_FAILURE_RES_REQ = 9000;
    final static String TAG = "MightyKPI_MapFragment";
    /**
     * Gates nearly all map and location work; init sets it and a failed resolution in
     * onActivityResult clears it.
     */
    volatile boolean googlePlayServicesAvailable = false;
    GoogleMap map = null;
    volatile Location currentLocation = null;
    volatile GoogleApiClient googleApiClient = null;
    volatile LocationRequest locationRequest = null;
    volatile boolean running = false;
    /**
     * The one loader in flight; drawStations cancels it before starting a new one.
     */
    volatile AsyncTask<List<StationType>, Void, List<MarkerOptions>> backgroundStatsLoader = null;
    /**
     * Holds one entry per drawn station, in the same order as myStations and markers.
     */
    final List<MarkerOptions> mapMarkerOptions = new ArrayList<MarkerOptions>();
    final List<Marker> markers = new ArrayList<Marker>();
    final List<StationType> myStations = new ArrayList<StationType>();
    /**
     * Station picked from an info window; in route mode the loader draws only this one.
     */
    volatile StationType oneStation = null;
    /**
     * Id of the station whose info window was open, so a redraw with new Marker objects can reopen
     * it.
     */
    volatile Integer stationIdOfMarkerInfoWndShown = null;
    boolean zoomOnMarkerClick = false;
    /**
     * A negative zoom means nothing was saved: restoreMapPos needs a positive zoom and
     * readLastLocation recentres while it is below zero.
     */
    float savedMapZoom = -1f;
    LatLng savedMapPos = null;
    Integer fixedMarkersColor = null;
    boolean routesInsteadLines = false;
    /**
     * One decoded path per marker option, same order; an entry is an empty list when no route was
     * found.
     */
    final List<List<LatLng>> routes = new ArrayList<List<LatLng>>();
    volatile String routeMode = ROUTE_MODE_CAR;

    public String getRouteMode() {
        return routeMode;
    }

    /**
     * Redraws only on a real change; passing the current mode returns without touching the map.
     */
    public void setRouteMode(String routeMod) {
        boolean changed = !routeMode.equals(routeMod);
        if (!changed) return;
        this.routeMode = routeMod;
        // Without Play services there is no map; the new mode is used once one is drawn.
        if (this.map == null) return;
        // Clears markers and polylines, then reloads with a camera fit so routes are fetched again
        // for the new mode.
        this.map.clear();
        drawStations(true, true);
    }

    public boolean isUseRoutesInsteadLines() {
        return routesInsteadLines;
    }

    /**
     * Takes effect on the next drawStations; nothing is redrawn here.
     */
    public void setUseRoutesInsteadLines(boolean routesInsteadLinez) {
        this.routesInsteadLines = routesInsteadLinez;
    }

    public boolean isZoomOnMarkerClick() {
        return zoomOnMarkerClick;
    }

    public void setZoomOnMarkerClick(boolean zoomOnMarkerClick) {
        this.zoomOnMarkerClick = zoomOnMarkerClick;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Running init on attach means the map and client exist before onStart tries to connect.
        init(activity);
    }

    @Override
    public void onStop() {
        // The camera is saved before disconnecting so the next onStart can put it back.
        saveMapPos();
        if (googlePlayServicesAvailable) {
            // Updates are removed only while connected, because removeLocationUpdates needs a
            // connected client.
            if (googleApiClient.isConnected()) {
                stopPeriodicUpdates();
                googleApiClient.disconnect();
            }
        }
        // With running false, a late onConnected or loader result is ignored.
        running = false;
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set before connecting so the onConnected that follows starts updates.
        running = true;
        if (googlePlayServicesAvailable) {
            googleApiClient.connect();
        } else {
            // Detection is retried on each start while services were unavailable, so services that
            // became available since attach are picked up.
            init(getActivity());
            if (googlePlayServicesAvailable) googleApiClient.connect();
        }
        // Runs after connect is requested; readLastLocation later recentres only if nothing was
        // saved here.
        restoreMapPos();
    }

    /**
     * getMap can return null before the map is ready, so callers retry through this.
     */
    void initMapIfNeeded() {
        if (this.map == null)
            this.map = this.getMap();
    }

    void init(Activity ctx) {
        // When unavailable, isGooglePlayServicesConnected shows an error dialog and the map and
        // client stay null.
        googlePlayServicesAvailable = isGooglePlayServicesConnected(ctx);
        if (googlePlayServicesAvailable) {

            this.map = this.getMap();

            // Uses balanced power accuracy rather than high accuracy.
            locationRequest = LocationRequest.create();
            locationRequest.setInterval(LOCATION_UPDATE_INTERVAL_MS);
            locationRequest.setFastestInterval(LOCATION_UPDATE_INTERVAL_MS / 2);
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            // The fragment itself receives connection and failure callbacks; the client is only
            // built here, and onStart connects it.
            googleApiClient = new GoogleApiClient.Builder(ctx)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
    }

    /**
     * Returns true only for SUCCESS. Any other code shows the Play services error dialog for that
     * code, if one exists, with CONNECTION_FAILURE_RES_REQ as its request code.
     */
    boolean isGooglePlayServicesConnected(Activity ctx) {
        boolean rv = false;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
        if (resultCode == ConnectionResult.SUCCESS) {
            rv = true;
            Log.d(TAG, "Google Play services available and returned ConnectionResult.SUCCESS");
        } else {
            Log.d(TAG, "Google Play services absent and returns code: " + resultCode);
            final Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, ctx, CONNECTION_FAILURE_RES_REQ);
            if (errorDialog != null) {
                ErrorDialogFragment errorFragment = ErrorDialogFragment.newInstance(errorDialog);
                // Shown through the platform fragment manager and tagged with the class name.
                errorFragment.show(ctx.getFragmentManager(), getClass().getName());
            }
        }
        return rv;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Ignores a connection that completes after onStop or without services.
        if (!googlePlayServicesAvailable || !running) return;
        startPeriodicUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // removeLocationUpdates needs a connected client.
        if (!googlePlayServicesAvailable || !googleApiClient.isConnected()) return;
        stopPeriodicUpdates();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A resolvable error starts an activity whose result reaches onActivityResult under
        // CONNECTION_FAILURE_RES_REQ; if the intent cannot be sent, the failure is dropped without
        // a message.
        if (connectionResult.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(getActivity(), CONNECTION_FAILURE_RES_REQ);
                // Thrown if Google Play services canceled the original
                // PendingIntent
            } catch (IntentSender.SendIntentException e) {
            }
        } else {
            // If no resolution is available, show a toast to the user with the error.
            final String msg = getString(R.string.error_no_inet_access) + ", " + getString(R.string.error) + ": " + connectionResult.getErrorCode();
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) return;
        // A copy is stored, and the background loader reads this field once per run.
        currentLocation = new Location(location);
        initMapIfNeeded();
        if (this.map != null) {
            final float curZoom = this.map.getCameraPosition().zoom;
            // Zoom 16 is where a marker click zooms in, so within 15.5 to 16.5 stations are
            // redrawn without moving the camera and a station close-up survives each update.
            // Elsewhere the camera follows only when zoomOnMarkerClick is set.
            if (curZoom > 15.5f && curZoom < 16.5f) {
                drawStations(false, false);
            } else {
                drawStations(zoomOnMarkerClick, zoomOnMarkerClick);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Decide what to do based on the original request code
        switch (requestCode) {
            // Only the resolution request is handled; it falls through to default, and any other
            // code is ignored.
            case CONNECTION_FAILURE_RES_REQ:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // A successful resolution runs init again, which sets the flag and builds
                        // the client that the next onStart connects.
                        init(getActivity());
                        break;
                    default:
                        // Any result other than OK marks services unavailable, so the next onStart
                        // runs init again.
                        googlePlayServicesAvailable = false;
                        break;
                }

                /*
                 * If any other request code was received
                 */
            default:
                break;
        }
    }

    /**
     * Reads the last known location and, if no map position was saved,
     * centers the map on it.
     */
    void readLastLocation() {
        if (googlePlayServicesAvailable) {
            // getLastLocation returns null when no fix is known, and then nothing else happens.
            currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            if (currentLocation != null) {
                initMapIfNeeded();
                this.map.setMyLocationEnabled(true);
                // Centres on the user at zoom 13 only when no camera position was saved in onStop.
                if (savedMapPos == null || savedMapZoom < 0f) {
                    final LatLng zoomTo = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                    this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(zoomTo, 13));
                }
            }
        }
    }

    /**
     * Reverse-geocodes to "line, locality, country". It blocks until the geocoder answers and
     * returns null without services, without a geocoder, on I/O or argument errors, or with no
     * match.
     */
    String getAddressFromLocation(Location location) {
        if (location == null || !googlePlayServicesAvailable) return null;
        if (!Geocoder.isPresent())
            return null;
        final Geocoder geocoder =
                new Geocoder(getActivity(), Locale.getDefault());
        Address address = null;
        try {

            // Call the synchronous getFromLocation() method by passing in the lat/long values.
            List<Address> addrs = geocoder.getFromLocation(
                    location.getLatitude(), location.getLongitude(), 1);

            if (addrs != null && addrs.size() > 0)
                address = addrs.get(0);

        } catch (IOException e) {
        } catch (IllegalArgumentException e) {
        }
        // The first address line is prefixed only when the address has at least two lines (max
        // index above zero).
        return (address != null)
                ? ((address.getMaxAddressLineIndex() > 0) ? (address.getAddressLine(0) + ", ") : "")
                + address.getLocality() + ", " + address.getCountryName()
                : null;

    }

    /**
     * Forward-geocodes and returns the first match as a Location with provider "Geocoder" and the
     * current time. It returns null for a null address, without services or a geocoder, on errors,
     * or with no match.
     */
    Location getLocationFromAddress(String locationAddress, Context ctx) {
        if (locationAddress == null || !googlePlayServicesAvailable) return null;
        if (!Geocoder.isPresent())
            return null;
        final Geocoder geocoder =
                new Geocoder(ctx, Locale.getDefault());
        Address address = null;
        try {

            // Call the synchronous getFromLocationName() method by passing in the address.
            List<Address> addrs = geocoder.getFromLocationName(
                    locationAddress, 1);

            if (addrs != null && addrs.size() > 0)
                address = addrs.get(0);

        } catch (IOException e) {
        } catch (IllegalArgumentException e) {
        }
        if (address != null) {
            Location rv = new Location("Geocoder");
            rv.setLatitude(address.getLatitude());
            rv.setLongitude(address.getLongitude());
            rv.setTime(System.currentTimeMillis());
            return rv;
        } else return null;
    }

    /**
     * Reads the last location first so the map is centred before the first update arrives, up to
     * 20 s later. Updates then reach onLocationChanged because the fragment is the listener.
     */
    void startPeriodicUpdates() {
        readLastLocation();
        LocationServices.FusedLocationApi.requestLocationUpdates(
                googleApiClient, locationRequest, this);
    }

    /**
     * Removes this fragment as listener, the same object passed to requestLocationUpdates.
     */
    void stopPeriodicUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(
                googleApiClient, this);
    }

    /**
     * A null colour restores per-station colours; the change shows on the next drawStations.
     */
    public void setFixedColorForAllMarkers(Integer color) {
        fixedMarkersColor = color;
    }

    /**
     * Snapshots the app's stations and empties the shared lists, leaving old markers visible until
     * onPostExecute clears the map. It then replaces any running loader with a new one. moveCamera
     * and animateCamera are passed on to postPointsDrawProcessing. Without services nothing is
     * loaded or cleared.
     */
    public void drawStations(final boolean moveCamera, final boolean animateCamera) {
        final Activity act = getActivity();
        if (act == null) return;
        // Copied so the worker thread walks its own list.
        final List<StationType> stats = new ArrayList<StationType>(((App) act.getApplication()).getStations());
        clearStations(false);
        if (googlePlayServicesAvailable) {
            initMapIfNeeded();
            if (backgroundStatsLoader != null) {
                // A cancelled task returns null at its next isCancelled check, and AsyncTask skips
                // onPostExecute for it.
                backgroundStatsLoader.cancel(true);
            }
            backgroundStatsLoader = new AsyncTask<List<StationType>, Void, List<MarkerOptions>>() {
                @Override
                protected List<MarkerOptions> doInBackground(List<StationType>... params) {
                    List<StationType> tmpStatz = null;
                    final List<StationType> mStatz = params[0];
                    // Read once so every distance in this run uses the same origin.
                    final Location from = currentLocation;
                    if (from != null) {
                        // In route mode with a picked station only that station is drawn;
                        // otherwise the nearest 8 are asked for.
                        if (routesInsteadLines && oneStation != null) {
                            final List<StationType> sl = new ArrayList<StationType>();
                            sl.add(oneStation);
                            tmpStatz = sl;
                        } else {
                            tmpStatz = new ArrayList<StationType>(SubwaySearch.findNearestStationsAndDistances(from, mStatz, 8).values());
                        }
                    } else {
                        // Without a location all stations are passed on, but the loop stops at
                        // once, so nothing is drawn.
                        tmpStatz = mStatz;
                    }
                    if (fixedMarkersColor == null) UICommons.resetMapColor();
                    int i = 0;
                    final List<StationType> tmpStatzz = new ArrayList<StationType>();
                    final List<MarkerOptions> tmpMarkerOptions = new ArrayList<MarkerOptions>();
                    for (final StationType st : tmpStatz) {
                        if (isCancelled()) return null;
                        if (from == null) break;
                        final Location loc = new Location("Geocoder");
                        loc.setLatitude(st.getGps().getLatitude().getLatitude().floatValue());
                        loc.setLongitude(st.getGps().getLongitude().getLongitude().floatValue());
                        tmpStatzz.add(st);
                        final MarkerOptions mo = new MarkerOptions();
                        final String title = st.getName().getName();
                        // Icon labels are cut at 18 characters: a 25-character name shows its
                        // first 18 plus "..", while the snippet keeps the full name.
                        final String titleShort = (title.length() > 18) ? (title.substring(0, 18) + "..") : title;
                        final IconGenerator ig = new IconGenerator(act);
                        ig.setStyle(IconGenerator.STYLE_BLUE);
                        final int colorToUse = (fixedMarkersColor == null) ? st.getColor(act) : fixedMarkersColor;
                        ig.setColor(colorToUse);

                        final LatLng ll = new LatLng(loc.getLatitude(), loc.getLongitude());

                        // Metres become kilometres: 1234 m gives 1.234, which "#.#" formats as
                        // "1.2km" with the default locale's separator.
                        final double distance = SphericalUtil.computeDistanceBetween(
                                new LatLng(from.getLatitude(), from.getLongitude()),
                                ll
                        ) / 1000;
                        final String strDist = new DecimalFormat("#.#").format(distance) + "km";

                        mo.icon(BitmapDescriptorFactory.fromBitmap(ig.makeIcon(titleShort)));
                        // The info window reads distance as title over full station name.
                        mo.title(strDist);
                        mo.snippet(title);
                        mo.position(ll);
                        mo.alpha(0.8f);
                        tmpMarkerOptions.add(mo);
                        i++;
                    }
                    // Cleared on the worker thread just before the shared lists are refilled.
                    routes.clear();
                    if (isCancelled()) return null;
                    // Appended in the same order as tmpMarkerOptions, so indexes match the markers
                    // that onPostExecute adds.
                    getMyStations().addAll(tmpStatzz);
                    getMapMarkerOptions().addAll(tmpMarkerOptions);

                    // Makes one blocking Directions request per marker, one after another,
                    // checking for cancellation after each; with 8 stations that is up to 8
                    // requests.
                    if (routesInsteadLines && currentLocation != null && !tmpMarkerOptions.isEmpty()) {
                        final Location fromLocation = currentLocation;
                        final String fromStr = fromLocation.getLatitude() + "," + fromLocation.getLongitude();
                        for (final MarkerOptions toMarker : tmpMarkerOptions) {
                            final String toStr = toMarker.getPosition().latitude + "," + toMarker.getPosition().longitude;
                            final List<LatLng> route = buildRoute(fromStr, toStr);
                            // Added even when empty so routes stays index-aligned; drawRealRoutes
                            // then falls back to a straight line.
                            routes.add(route);
                            if (isCancelled()) {
                                clearStations(false);
                                return null;
                            }
                        }
                    }
                    return tmpMarkerOptions;
                }

                @Override
                protected void onPostExecute(List<MarkerOptions> markerOptions) {
                    // Null means cancelled. Clearing the map removes old markers and polylines
                    // before the new set is added.
                    if (markerOptions != null) {
                        markers.clear();
                        initMapIfNeeded();
                        map.clear();
                        for (final MarkerOptions mo : markerOptions) {
                            final Marker marker = map.addMarker(mo);
                            markers.add(marker);
                            // Matches by station id because the Marker objects are new; the new
                            // marker sits at the same index as its station.
                            if (stationIdOfMarkerInfoWndShown != null
                                    && stationIdOfMarkerInfoWndShown.equals(getStationIdOfMarker(marker))) {
                                marker.showInfoWindow();
                            }
                        }
                        postPointsDrawProcessing(moveCamera, animateCamera);
                    }
                }
            };
            backgroundStatsLoader.execute(stats);
        }
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    /**
     * Takes the min and max of latitude and longitude over all marker positions plus the current
     * location. For example, stations at latitude 50.40 and 50.45 with the user at 50.50 give a
     * latitude span of 50.40 to 50.50. The -Double.MAX_VALUE start is used because
     * Double.MIN_VALUE is positive. Callers check that at least one marker exists.
     */
    LatLngBounds extractFitBounds() {
        double minLong = Double.MAX_VALUE;
        double maxLong = -Double.MAX_VALUE;
        double minLat = Double.MAX_VALUE;
        double maxLat = -Double.MAX_VALUE;
        final List<MarkerOptions> allOnMapMarkers = new ArrayList<>(getMapMarkerOptions());
        if (currentLocation != null)
            allOnMapMarkers.add(
                    new MarkerOptions()
                            .position(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()))
            );
        for (final MarkerOptions mo : allOnMapMarkers) {
            final LatLng pos = mo.getPosition();
            final double lat = pos.latitude;
            final double lon = pos.longitude;
            if (lat < minLat) minLat = lat;
            if (lat > maxLat) maxLat = lat;
            if (lon < minLong) minLong = lon;
            if (lon > maxLong) maxLong = lon;
        }
        final LatLng southWest = new LatLng(minLat, minLong); // SW bound
        final LatLng northEast = new LatLng(maxLat, maxLong);   // NE bound
        return new LatLngBounds(southWest, northEast);
    }

    /**
     * Draws one geodesic line from the current location to each marker, coloured like that station
     * unless a fixed colour is set.
     */
    void drawLinearRoutes() {
        if (currentLocation != null && !getMapMarkerOptions().isEmpty()) {
            final Location from = currentLocation;
            // Draws a straight line from the current location to each station
            if (fixedMarkersColor == null) UICommons.resetMapColor();
            {
                int i = 0;
                for (final MarkerOptions mo : getMapMarkerOptions()) {
                    final PolylineOptions plo = new PolylineOptions()
                            .geodesic(true);
                    plo.add(new LatLng(from.getLatitude(), from.getLongitude()));
                    plo.add(mo.getPosition());
                    // Relies on getMyStations holding the station for marker i at index i.
                    final int colorToUse = fixedMarkersColor == null ? getMyStations().get(i).getColor(getActivity()) : fixedMarkersColor;
                    plo.color(colorToUse);
                    map.addPolyline(plo);
                    i++;
                }
            }
        }
    }

    /**
     * Each polyline starts at the current location, follows the decoded route and ends exactly at
     * the station marker, closing any gap between road path and points. It needs one routes entry
     * per marker option, which the loader provides when routesInsteadLines was on during loading.
     */
    void drawRealRoutes() {
        if (currentLocation != null && !getMapMarkerOptions().isEmpty()) {
            final Location fromLocation = currentLocation;
            // Draws the fetched route to each station, or a straight line if none was found
            if (fixedMarkersColor == null) UICommons.resetMapColor();
            int i = 0;
            for (final MarkerOptions toMarker : getMapMarkerOptions()) {
                final List<LatLng> route = routes.get(i);
                if (route != null && !route.isEmpty()) {
                    final PolylineOptions plo = new PolylineOptions()
                            .geodesic(true);
                    plo.add(new LatLng(fromLocation.getLatitude(), fromLocation.getLongitude()));
                    for (final LatLng routePoint : route) {
                        plo.add(routePoint);
                    }
                    plo.add(toMarker.getPosition());
                    plo.color(fixedMarkersColor == null ? getMyStations().get(i).getColor(getActivity()) : fixedMarkersColor);
                    map.addPolyline(plo);
                } else {
                    final PolylineOptions plo = new PolylineOptions()
                            .geodesic(true);
                    plo.add(new LatLng(fromLocation.getLatitude(), fromLocation.getLongitude()));
                    plo.add(toMarker.getPosition());
                    plo.color(fixedMarkersColor == null ? getMyStations().get(i).getColor(getActivity()) : fixedMarkersColor);
                    map.addPolyline(plo);
                }
                i++;
            }
        }
    }

    /**
     * Picks fetched routes or straight lines from the current routesInsteadLines setting.
     */
    void drawRoutes() {
        if (routesInsteadLines)
            drawRealRoutes();
        else
            drawLinearRoutes();
    }

    /**
     * Does nothing once stopped. The camera fit uses 50 dp padding, for example 100 px at density
     * 2.0. The listeners are set again on every draw, replacing the previous ones.
     */
    void postPointsDrawProcessing(final boolean moveCamera, final boolean animate) {
        if (!running) return;
        drawRoutes();
        if (moveCamera && !getMapMarkerOptions().isEmpty()) {
            final LatLngBounds bounds = extractFitBounds();
            final int paddingPx = Math.round(
                    50f * getResources().getDisplayMetrics().density
            );
            final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, paddingPx);
            if (animate) {
                map.animateCamera(cameraUpdate);
            } else {
                map.moveCamera(cameraUpdate);
            }
        }
        map.setOnInfoWindowClickListener(
                new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // In route mode a tap just closes the window. Otherwise it switches to
                        // walking routes to that station. setRouteMode may already start a redraw
                        // when the mode changes; the drawStations after it cancels that loader and
                        // starts its own.
                        if (routesInsteadLines) {
                            marker.hideInfoWindow();
                        } else {
                            final Integer stationId = getStationIdOfMarker(marker);
                            final Integer stationIdx = getStationIdxOfMarker(marker);
                            if (stationId != null && stationIdx != null) {
                                oneStation = getMyStations().get(stationIdx);
                                if (oneStation != null) {
                                    setUseRoutesInsteadLines(true);
                                    setRouteMode(MapFragment.ROUTE_MODE_WALK);
                                    setZoomOnMarkerClick(true);
                                    drawStations(true, true);
                                }
                            }
                        }
                    }
                }
        );
        map.setOnMarkerClickListener(
                new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // In zoom mode a click toggles: near zoom 16 it redraws with a full fit
                        // and reports unzoom, otherwise it flies to the station at 16 and reports
                        // zoom. Returning true stops the map's default info window and centring.
                        if (zoomOnMarkerClick) {
                            stationIdOfMarkerInfoWndShown = null;
                            final Integer stationId = getStationIdOfMarker(marker);
                            if (stationId != null) {
                                final float curZoom = map.getCameraPosition().zoom;
                                if (curZoom > 15.5f && curZoom < 16.5f) {
                                    drawStations(true, true);
                                    if (onZoomMarkerListener != null) onZoomMarkerListener.unzoom();
                                } else {
                                    animateMapToStation(stationId, 16f);
                                    if (onZoomMarkerListener != null) onZoomMarkerListener.zoom(marker.getPosition());
                                }
                            }
                            return true;
                        }
                        // Returning false lets the map show the info window, whose station is
                        // remembered for redraws.
                        stationIdOfMarkerInfoWndShown = getStationIdOfMarker(marker);
                        return false;
                    }
                }
        );
        map.setOnMapClickListener(
                new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        // A map tap closes any info window, so the remembered station is dropped.
                        stationIdOfMarkerInfoWndShown = null;
                    }
                }
        );
    }

    /**
     * false empties the lists but leaves drawn markers and lines; true also clears the map,
     * markers and remembered info window. Does nothing without services.
     */
    public void clearStations(boolean clearMap) {
        if (googlePlayServicesAvailable) {
            if (clearMap) {
                initMapIfNeeded();
                map.clear();
            }
            getMyStations().clear();
            getMapMarkerOptions().clear();
            routes.clear();
            if (clearMap) {
                markers.clear();
                stationIdOfMarkerInfoWndShown = null;
            }
        }
    }

    /**
     * The marker's position in markers gives the index into myStations; returns null when the
     * marker is not found or the station list is shorter.
     */
    Integer getStationIdOfMarker(Marker marker) {
        Integer rv = null;
        int idx = -1;
        for (final Marker mrk : markers) {
            ++idx;
            if (mrk.equals(marker)) {
                if (getMyStations().size() > idx)
                    rv = getMyStations().get(idx).getId().getId().intValue();
                break;
            }
        }
        return rv;
    }

    /**
     * Same lookup as getStationIdOfMarker but returns the index itself.
     */
    Integer getStationIdxOfMarker(Marker marker) {
        Integer rv = null;
        int idx = -1;
        for (final Marker mrk : markers) {
            ++idx;
            if (mrk.equals(marker)) {
                if (getMyStations().size() > idx)
                    rv = idx;
                break;
            }
        }
        return rv;
    }

    /**
     * Reverse lookup: the first station with this id gives the index into markers; null if absent
     * or markers has not caught up.
     */
    Marker getMarkerByStationId(int stationId) {
        Marker rv = null;
        int idx = -1;
        for (final StationType sts : getMyStations()) {
            ++idx;
            if (stationId == sts.getId().getId().intValue()) {
                if (markers.size() > idx)
                    rv = markers.get(idx);
                break;
            }
        }
        return rv;
    }

    /**
     * Returns false when the station has no marker. A null zoom keeps the current zoom. Outside
     * zoom mode it also opens the info window and remembers it so redraws reopen it.
     */
    public boolean animateMapToStation(int stationId, Float zoom) {
        boolean rv = false;
        final Marker toMarker = getMarkerByStationId(stationId);
        if (toMarker != null) {
            rv = true;
            if (!zoomOnMarkerClick) {
                toMarker.showInfoWindow();
                stationIdOfMarkerInfoWndShown = stationId;
            }
            final CameraUpdate update = (zoom == null)
                    ? CameraUpdateFactory.newLatLng(toMarker.getPosition())
                    : CameraUpdateFactory.newLatLngZoom(toMarker.getPosition(), zoom);
            map.animateCamera(update);
        }
        return rv;
    }

    /**
     * Returns the shared list itself, which the worker thread and the UI thread both use.
     */
    List<StationType> getMyStations() {
        synchronized (myStations) {
            return myStations;
        }
    }

    List<MarkerOptions> getMapMarkerOptions() {
        synchronized (mapMarkerOptions) {
            return mapMarkerOptions;
        }
    }

    /**
     * Position of the first marker, which in route mode with a picked station is that station;
     * null when nothing is drawn.
     */
    public LatLng getToLocation() {
        LatLng rv = null;
        final List<MarkerOptions> rvv = getMapMarkerOptions();
        if (!rvv.isEmpty()) rv = rvv.get(0).getPosition();
        return rv;
    }

    /**
     * Saved only when a map exists; restoreMapPos reads these values back.
     */
    void saveMapPos() {
        if (googlePlayServicesAvailable && this.map != null) {
            savedMapZoom = this.map.getCameraPosition().zoom;
            savedMapPos = this.map.getCameraPosition().target;
        }
    }

    void restoreMapPos() {
        if (googlePlayServicesAvailable && this.map != null
                && savedMapZoom > 0f
                && savedMapPos != null) {
            final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(savedMapPos, savedMapZoom);
            this.map.moveCamera(cameraUpdate);
        }
    }

    public static class Route {
        @Key("overview_polyline")
        public OverviewPolyLine overviewPolyLine;

    }

    public static class OverviewPolyLine {
        @Key("points")
        public String points;

    }

    public static class DirectionsResult {
        @Key("routes")
        public List<Route> routes;

    }

    /**
     * Blocking GET to the Directions web service with origin and destination given as "lat,lng".
     * It decodes the first route's overview polyline and returns an empty list, never null, on any
     * exception, a non-success status or no routes.
     */
    List<LatLng> buildRoute(String from, String to) {
        List<LatLng> rv = null;
        try {
            HttpRequestFactory reqFactory =
                    HTTP_TRANSPORT.createRequestFactory(new HttpRequestInitializer() {
                        @Override
                        public void initialize(HttpRequest request) {
                            request.setParser(new JsonObjectParser(JSON_FACTORY));
                        }
                    });
            GenericUrl url =
                    new GenericUrl("https://maps.googleapis.com/maps/api/directions/json");
            url.put("origin", from);
            url.put("destination", to);
            url.put("sensor", "false");
            url.put("alternatives", "false");
            switch (routeMode) {
                case ROUTE_MODE_BICYCLE:
                    url.put("mode", ROUTE_MODE_BICYCLE);
                    break;
                case ROUTE_MODE_WALK:
                    url.put("mode", ROUTE_MODE_WALK);
                    break;
                case ROUTE_MODE_BUS:
                    url.put("mode", ROUTE_MODE_BUS);
                    // Transit asks for departure 15 minutes ahead, in seconds: at 1000000 s now,
                    // departure_time is 1000900.
                    url.put("departure_time", String.valueOf((System.currentTimeMillis() / 1000) + (60 * 15)));
                    break;
                // Modes that match no constant fall through to the driving case.
                default:
                case ROUTE_MODE_CAR:
                    url.put("mode", ROUTE_MODE_CAR);
                    break;
            }
            HttpRequest request = reqFactory.buildGetRequest(url);
            HttpResponse httpResponse = request.execute();
            if (httpResponse != null && httpResponse.isSuccessStatusCode()) {
                DirectionsResult directionsResult = httpResponse.parseAs(DirectionsResult.class);
                // Only the first route is used; alternatives=false asks the service for just one.
                if (directionsResult != null && directionsResult.routes != null && directionsResult.routes.size() > 0) {
                    final String encodedPoints = directionsResult.routes.get(0).overviewPolyLine.points;
                    rv = PolyUtil.decode(encodedPoints);
                }
            }
        } catch (Exception e) {
        }
        if (rv == null) rv = new ArrayList<LatLng>();
        return rv;
    }
}
