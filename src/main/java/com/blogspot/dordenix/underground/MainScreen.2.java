package com.blogspot.dordenix.underground;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.blogspot.dordenix.underground.async.AsyncCallback;
import com.blogspot.dordenix.underground.async.BackgroundTaskExecutor;
import com.blogspot.dordenix.underground.async.tasks.DcMetroStatusLoader;
import com.blogspot.dordenix.underground.async.tasks.DcSchedulesLoader;
import com.blogspot.dordenix.underground.async.tasks.LondonTubeInfoLoader;
import com.blogspot.dordenix.underground.async.tasks.NycMetroStatusLoader;
import com.blogspot.dordenix.underground.commons.Prefs;
import com.blogspot.dordenix.underground.commons.SubwaySearch;
import com.blogspot.dordenix.underground.commons.UICommons;
import com.blogspot.dordenix.underground.compatability.LocaleCpb;
import com.blogspot.dordenix.underground.control.OnScreenSensors;
import com.blogspot.dordenix.underground.enums.AnimationSpeed;
import com.blogspot.dordenix.underground.enums.AppPreference;
import com.blogspot.dordenix.underground.jaxb.FavRoute;
import com.blogspot.dordenix.underground.jaxb.StationType;
import com.blogspot.dordenix.underground.jaxb.Way;
import com.blogspot.dordenix.underground.services.RouteTracker;
import com.blogspot.dordenix.underground.timers.MoveZoomAnimator;
import com.blogspot.dordenix.underground.timers.OnScreenSensorsTimer;
import com.blogspot.dordenix.underground.timers.RouteFollowerTimer;
import com.blogspot.dordenix.underground.timers.ZoomButtons;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Main map screen. It drives the map view, picks a start station from Wi-Fi, cell or location
 * data, and turns the on-screen arrow with the compass.
 */
public final class MainScreen extends Activity implements View.OnTouchListener, AsyncCallback {
    public ImageView           view                = null;

    /* Timer to hide zoom buttons */
    public ZoomButtons         zoomButtonsHide     = null;

    /* If we are from search, then move to search result */
    public boolean             moveToSearch        = false;

    AnimationSpeed             animSpeed           = null;

    /* Current location manager instance */
    LocationManager            gpsLm               = null;

    /* Current location listener instance */
    LocationListener           locationLis         = null;

    /* Current location instance */
    Location                   currentBestLocation = null;

    /* Current sensor manager instance */
    SensorManager              sman                = null;

    /* Current magnetic field listener instance */
    SensorEventListener        magnetlistener      = null;

    /* Direction to go object */
    volatile ImageView         goDirection         = null;
    float[]                    magnitudeValues     = new float[3];
    float[]                    accelerometerValues = new float[3];
    boolean                    sensorReady         = false;

    /* Direction to go where we supposed to go */
    volatile int               needGoDir           = 1;

    /* Sensors registration state */
    int                        sensors             = 0;

    /* Current direction rotate */
    int                        rotateDegree        = 0;

    /* Current direction picture */
    volatile Bitmap            directionPic        = null;

    /* Current position follower along the selected route */
    public RouteFollowerTimer  curPosition         = null;

    /* We're in foreground */
    boolean                    foreground          = false;

    /* Net test calls */
    int                        netTestCount        = 0;

    /* Runnable for start route tracking */
    Runnable                   tmpRunnable         = null;

    /* Device phisical display */
    private Display            defaultDisplay      = null;

    /* Current on-screen sensors timer instance */
    private OnScreenSensorsTimer sensorsTimer = null;

    /* Application instance */
    App                        app                 = null;

    /* Screen density */
    int                        dpi                 = 0;

    /* Normal map scale */
    public float               normScale           = 1.0F;

    @Override
    protected void onStart() {
        super.onStart();
        // If there is no station data, the startup screen is opened to load it first.
        if (app.getStations() == null) {
            UICommons.startActivity(this, new Intent(this, StartupScreen.class));
        } else {
            // Line and station status is loaded only for the current city and only while it is
            // still missing.
            if ((app.getBadLines() == null || app.getBadStations() == null) && LocaleCpb.isLondon(app)) {
                new BackgroundTaskExecutor().execute(new AsyncCallback[]{new LondonTubeInfoLoader(app)});
            }
            if (app.getBadLines() == null && LocaleCpb.isNewYork(app)) {
                new BackgroundTaskExecutor().execute(new AsyncCallback[]{new NycMetroStatusLoader(app)});
            }
            if ((app.getBadLines() == null || app.getBadStations() == null) && LocaleCpb.isWashington(app)) {
                new BackgroundTaskExecutor().execute(new AsyncCallback[]{new DcMetroStatusLoader(app)});
                new BackgroundTaskExecutor().execute(new AsyncCallback[]{new DcSchedulesLoader(app, null, null)});
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stops the background route tracker while this screen is visible.
        Intent myIntent = new Intent(this, RouteTracker.class);
        stopService(myIntent);
        foreground = true;
        showInTitle();
        // The sensor timer is created only once, so repeated resumes do not start a second one.
        if (sensorsTimer == null) {
            sensorsTimer = new OnScreenSensorsTimer(new OnScreenSensors(this));
            sensorsTimer.start();
        }
    }

    /**
     * Tries to pick a start station while none is set. Wi-Fi is tried first, then the last saved
     * cell data. If the cell data is not ready, it retries every 500 ms up to about seven times
     * (netTestCount 0 to 6), and only while in the foreground.
     */
    void initStartPoint(final App app) {
        if (this.view != null && app.getFromStation() == null && netTestCount <= 6) {
            if (app.getWifiState() > 0) {
                Long wifiStationId = app.getS24Database().getWifiStationId();
                if (wifiStationId != null) {
                    StationType st = app.getIdxStationById(wifiStationId);
                    if (st != null) {
                        initStartStation(app, wifiStationId, st);
                        // Only a successful Wi-Fi match ends the search. If no auto-route applies,
                        // initStartStation still sets a from-station, so this usually holds.
                        if (app.getFromStation() != null) {
                            netTestCount = 0;
                            return;
                        }
                    }
                }
            }
            // The counter is reset here because cell data is used once, whether or not a station
            // is found for it.
            if (app.isLastGsmOkForSave()) {
                netTestCount = 0;
                List<Integer> cellIds = new ArrayList<Integer>();
                List<Integer> lacIds = new ArrayList<Integer>();
                List<Integer> asus = new ArrayList<Integer>();
                cellIds.add(app.getLastCid());
                lacIds.add(app.getLastLac());
                asus.add(app.getLastAsu());
                Long gsmStationId = app.getS24Database().getGsmStationId(cellIds, lacIds, asus);
                if (gsmStationId != null) {
                    StationType stat = app.getIdxStationById(gsmStationId);
                    if (stat != null) {
                        initStartStation(app, gsmStationId, stat);
                    }
                }
            } else {
                netTestCount++;
                view.postDelayed(new Runnable() {
                    public void run() {
                        if (foreground) {
                            initStartPoint(app);
                        }
                    }
                }, 500L);
            }
        } else {
            // Reaching here means there is no view yet, a start station is already set, or the
            // retries ran out. The counter is reset for the next call.
            netTestCount = 0;
        }
    }

    /**
     * Sets the start station. If an auto-route favourite starts here and matches the current time
     * and weekday, both ends are set, a route is built and the method returns early. Otherwise the
     * map only animates to the station.
     */
    private void initStartStation(final App app, long gsmStationId, StationType stat) {
        List<FavRoute> fros = app.getFavRoutes();
        if (fros != null) {
            for (FavRoute fro : fros) {
                if (fro.isAutoRoute()) {
                    if (fro.getStationAId() == gsmStationId) {
                        // The start and end times are copied onto the current date so that only
                        // the time of day is compared.
                        Calendar curTime = Calendar.getInstance();
                        Calendar setStartTime = Calendar.getInstance();
                        Calendar setEndTime = Calendar.getInstance();
                        setStartTime.setTime(curTime.getTime());
                        setEndTime.setTime(curTime.getTime());
                        setStartTime.set(Calendar.HOUR_OF_DAY, fro.getAutoRouteStartTime().get(Calendar.HOUR_OF_DAY));
                        setEndTime.set(Calendar.HOUR_OF_DAY, fro.getAutoRouteEndTime().get(Calendar.HOUR_OF_DAY));
                        setStartTime.set(Calendar.MINUTE, fro.getAutoRouteStartTime().get(Calendar.MINUTE));
                        setEndTime.set(Calendar.MINUTE, fro.getAutoRouteEndTime().get(Calendar.MINUTE));
                        // Both bounds are strict and keep today's date and the current seconds.
                        // Only the hour and minute come from the favourite, so the window is
                        // checked against today only.
                        if (curTime.after(setStartTime) && curTime.before(setEndTime)) {
                            long dayOfWeek = fro.getAutoRouteWeekDays();
                            String dayOfWeekStr = String.valueOf(dayOfWeek);
                            int len = dayOfWeekStr.length();
                            boolean allow = false;
                            int curDayOfWeek = curTime.get(Calendar.DAY_OF_WEEK);
                            // The weekday mask is read as decimal digits counted from the right:
                            // Monday is the last digit, Tuesday the 2nd from the right, and so on
                            // up to Sunday as the 7th. For example, 1000001 allows Monday and
                            // Sunday. A mask shorter than the day's position never allows that
                            // day.
                            switch (curDayOfWeek) {
                                case Calendar.SUNDAY:
                                    if (len - 7 >= 0 && dayOfWeekStr.substring(len - 7, len - 7 + 1).equals("1")) {
                                        allow = true;
                                    }
                                break;
                                case Calendar.MONDAY:
                                    if (len - 1 >= 0 && dayOfWeekStr.substring(len - 1).equals("1")) {
                                        allow = true;
                                    }
                                break;
                                case Calendar.WEDNESDAY:
                                    if (len - 3 >= 0 && dayOfWeekStr.substring(len - 3, len - 3 + 1).equals("1")) {
                                        allow = true;
                                    }
                                break;
                                case Calendar.TUESDAY:
                                    if (len - 2 >= 0 && dayOfWeekStr.substring(len - 2, len - 2 + 1).equals("1")) {
                                        allow = true;
                                    }
                                break;
                                case Calendar.THURSDAY:
                                    if (len - 4 >= 0 && dayOfWeekStr.substring(len - 4, len - 4 + 1).equals("1")) {
                                        allow = true;
                                    }
                                break;
                                case Calendar.FRIDAY:
                                    if (len - 5 >= 0 && dayOfWeekStr.substring(len - 5, len - 5 + 1).equals("1")) {
                                        allow = true;
                                    }
                                break;
                                case Calendar.SATURDAY:
                                    if (len - 6 >= 0 && dayOfWeekStr.substring(len - 6, len - 6 + 1).equals("1")) {
                                        allow = true;
                                    }
                                break;
                            }
                            // The route is set only when the B station can be found. If it is
                            // missing, the code falls through to the plain start-point path below.
                            if (allow) {
                                StationType statz2 = app.getIdxStationById(fro.getStationBId());
                                if (statz2 != null) {
                                    app.setFromStation(stat);
                                    enableRouteStartPoint();
                                    app.setToStation(statz2);
                                    enableRouteFinishPoint();
                                    if (fro.isAutoRouteAutoStart()) {
                                        // Tracking starts later from this runnable, after the
                                        // route build has run. It starts only if a route was
                                        // selected and the screen is still in the foreground, and
                                        // it clears itself once it has run.
                                        tmpRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                Way selRoute = app.getSelectedRoute();
                                                if (selRoute != null && foreground) {
                                                    app.sayByVoice(app.getSpeakText(R.string.speach_engine_start_route_tracking));
                                                    enableCurPosAnimation();
                                                    curPosition = new RouteFollowerTimer(MainScreen.this, selRoute, false, null);
                                                    curPosition.start();
                                                    // Location updates are switched on only if no
                                                    // listener is registered yet.
                                                    if (gpsLm == null || locationLis == null) {
                                                        app.setListenGps(false);
                                                        gpsOnOff(true);
                                                    }
                                                }
                                                tmpRunnable = null;
                                            }
                                        };
                                    } else {
                                        tmpRunnable = null;
                                    }
                                    buildRouteIfNeeded(true);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
        app.setFromStation(stat);
        enableRouteStartPoint();
        MoveZoomAnimator mza = new MoveZoomAnimator(this, normScale,
                                                    stat.getMap().getX().longValue(), stat.getMap().getY().longValue(), animSpeed,
                                                    null, null, null);
        zoomButtonsHide.cancel2();
        mza.start();
        moveToSearch = false;
    }

    /**
     * Handles a new location. In the background without route tracing, it stops listening and
     * clears the nearest-station state. Otherwise it updates the nearest station and either picks
     * a start, fixes the tracked position, or pans the map.
     */
    void locationWasChanged(Location location, final App app) {
        if (!foreground) {
            if (!app.isTraceRoute()) {
                app.setListenGps(false);
                unRegisterGps();
                app.setNearestStation(null);
                app.setNearestStationDistance(null);
                sensors = 0;
                return;
            }
        }
        currentBestLocation = location;
        Map<Double, StationType> stDis = SubwaySearch.findNearestStationAndDistance(currentBestLocation,
                                                                                    app.getStations());
        if (stDis != null && !stDis.isEmpty()) {
            StationType st;
            // Only the first key of the returned map is used, so the map is expected to hold one
            // distance-to-station pair.
            Double dis = (Double)stDis.keySet().toArray()[0];
            if (dis != null) {
                st = stDis.get(dis);
                if (st != null) {
                    StationType oldSt = app.getNearestStation();
                    // When a route may not be built, the first station in the list stands in as
                    // the nearest one.
                    if (SubwaySearch.isMayRouteBuild(MainScreen.this)) {
                        app.setNearestStation(st);
                    } else {
                        app.setNearestStation((StationType) app.getStations().get(0));
                    }
                    app.setNearestStationDistance(dis);
                    // Action is taken only when the nearest station changed since the last update,
                    // or when no route endpoints have been chosen yet.
                    if (foreground && app.getFromStation() == null && app.getToStation() == null) {
                        initStartStation(app, st.getId().getId(), st);
                    } else if (foreground && (oldSt == null || !oldSt.getId().equals(st.getId()))) {
                        if (app.isTraceRoute()) {
                            // The tracked position is fixed to a station only when sensor state is
                            // positive and the padded distance is under 500 m, that is, a raw
                            // distance below about 476 m.
                            if (getGpsSensorsState() > 0 && 1.05 * dis < 500.0) {
                                app.fixNavyPositionToStation(st.getId().getId(),
                                                             System.currentTimeMillis(),
                                                             true);
                            }
                        } else {
                            MoveZoomAnimator mza = new MoveZoomAnimator(this, normScale,
                                    st.getMap().getX().longValue(), st.getMap().getY().longValue(),
                                    animSpeed, null, null, null);
                            zoomButtonsHide.cancel2();
                            zoomButtonsHide.start2();
                            mza.start();
                        }
                    }
                }
            }
        }
        if (foreground) {
            syncObjectLayerToMain(true);
        }
    }

    /**
     * Registers location and then compass listeners. Returns 0 if there is no GPS provider, -1 if
     * GPS is off, -2 if no-GPS mode is on but there is no network provider, 1 if location works
     * but there is no usable compass, and 2 when everything is registered or during route tracing.
     */
    private int registerGpsSensors(boolean silent) {
        if (this.gpsLm == null || this.locationLis == null) {
            this.gpsLm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
             // Define the LocationListener anonymous implementation for GPS
             this.locationLis = new LocationListener() {
                 @Override
                 public void onLocationChanged(Location location) {
                     // Turns tracking back on when the compass was released earlier but the last
                     // registration reached state 2.
                     if ((!app.isTraceRoute())  && app.isListenGps()) {
                         if (sman == null && magnetlistener == null && sensors == 2) {
                             app.setListenGps(true);
                             gpsOnOff(true);
                         }
                     }
                     if (isBetterLocation(location)) {
                         locationWasChanged(location, app);
                     }
                 }
                 @Override
                 public void onStatusChanged(String provider, int status, Bundle extras) {
                 }
                 @Override
                 public void onProviderEnabled(String provider) {
                 }
                 @Override
                 public void onProviderDisabled(String provider) {
                 }
             };
        }
        boolean allowNoGpsNavy = Prefs.readBoolean(AppPreference.SET_ALLOW_NO_GPS_NAVY, this);
        // During route tracing the GPS checks are skipped and no toast is shown. Only network
        // location is required then.
        if (this.app.isTraceRoute()) {
            allowNoGpsNavy = true;
            silent = true;
        }
        // Every failure path clears both fields, so the null checks above rebuild the listener on
        // the next call.
        if ((gpsLm.getProvider(LocationManager.GPS_PROVIDER) == null) && !allowNoGpsNavy) { // GPS is not exists in device
            this.gpsLm = null;
            this.locationLis = null;
            return 0;
        }
        if ((!gpsLm.isProviderEnabled(LocationManager.GPS_PROVIDER)) && !allowNoGpsNavy) { // GPS is turned off
            this.gpsLm = null;
            this.locationLis = null;
            return -1;
        }
        boolean isAGPSEnabled = gpsLm.getProvider(LocationManager.NETWORK_PROVIDER) != null &&
        gpsLm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!isAGPSEnabled && allowNoGpsNavy) {
            this.gpsLm = null;
            this.locationLis = null;
            return -2;
        }
        // The GPS provider is used only when no-GPS navigation is off. With it on, location comes
        // from the network provider alone.
        if (!allowNoGpsNavy) {
            this.currentBestLocation = gpsLm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            gpsLm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000L, 10, this.locationLis);
        }
        if (isAGPSEnabled) {
            Location currentAGPSLocation = gpsLm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            gpsLm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 7500L, 10, this.locationLis);
            // The network fix replaces the GPS fix only if isBetterLocation prefers it, so the
            // better of the two is pushed once right away.
            if (isBetterLocation(currentAGPSLocation)) {
                currentBestLocation = currentAGPSLocation;
            }
        } else if (!silent) {
            UICommons.showInfoToast(this,
                                    getResources().getString(R.string.agps_disabled),
                                    Gravity.TOP | Gravity.LEFT, 5, 5);
        }
        if (this.currentBestLocation != null) {
            this.locationWasChanged(this.currentBestLocation, this.app);
        }

        // Route tracing needs no compass, so it reports full success without registering sensors.
        if (this.app.isTraceRoute()) {
            return 2;
        }

        if (sman == null || magnetlistener == null) {
            sman = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
            magnetlistener = new SensorEventListener() {
               @Override
               public synchronized void onSensorChanged(SensorEvent sensorEvent) {
                   if (!foreground) {
                       return;
                   }
                   switch (sensorEvent.sensor.getType()) {
                       case Sensor.TYPE_MAGNETIC_FIELD:
                           magnitudeValues = sensorEvent.values.clone();
                           sensorReady = true;
                       break;
                       case Sensor.TYPE_ACCELEROMETER:
                           accelerometerValues = sensorEvent.values.clone();
                       break;
                   }
                if(!sensorReady) {
                    return;
                }
                sensorReady = false;
                float[] R = new float[16];
                float[] I = new float[16];
                SensorManager.getRotationMatrix(R, I, accelerometerValues, magnitudeValues);
                float[] values = new float[3];
                SensorManager.getOrientation(R, values);
                double azimuth = Math.toDegrees(values[0]);
                int azDir = 1;
                // The azimuth in degrees is split into eight 45-degree sectors, numbered 1 to 8,
                // with 1 centred on 0. For example, -50 gives sector 2, which is 45 degrees.
                if ((azimuth < 22.5 && azimuth >= 0.0) || (azimuth > -22.5 && azimuth <= 0.0)) {
                    azDir = 1;
                } else if (azimuth <= -22.5 && azimuth > -67.5) {
                    azDir = 2;
                } else if (azimuth <= -67.5 && azimuth > -112.5) {
                    azDir = 3;
                } else if (azimuth <= -112.5 && azimuth > -157.5) {
                    azDir = 4;
                } else if ((azimuth <= -157.5 && azimuth >= -180.00) || (azimuth >= 157.5 && azimuth <= 180.00)) {
                    azDir = 5;
                } else if (azimuth < 157.5 && azimuth >= 112.5) {
                    azDir = 6;
                } else if (azimuth < 112.5 && azimuth >= 67.5) {
                    azDir = 7;
                } else {
                    azDir = 8;
                }
                int azDegree = (azDir - 1) * 45;
                int goDegree = (needGoDir - 1) * 45;
                int oldRotate = rotateDegree;
                // The arrow angle is the sector angle plus the wanted direction. For example,
                // sector 3 (90) with needGoDir 2 (45) gives 135. The bitmap is rebuilt only when
                // this value changes.
                rotateDegree = azDegree + goDegree;
                if (oldRotate != rotateDegree) {
                    int orient = defaultDisplay.getRotation();
                    // The base offset is 90 degrees, corrected for the display rotation.
                    // ROTATION_90 gives 0, ROTATION_180 gives 270 and ROTATION_270 gives 180.
                    float delta = 90;
                    if (orient == Surface.ROTATION_90) {
                        delta -= 90;
                    } else if (orient == Surface.ROTATION_180) {
                        delta += 180;
                    } else if (orient == Surface.ROTATION_270) {
                        delta += 90;
                    }
                    Matrix mtx2 = new Matrix();
                    float finalRotate = rotateDegree + delta;
                    mtx2.postRotate(finalRotate);
                    // Per-density growth factor of a rotated bitmap. lenDiff is the extra size.
                    // For example, at medium density 64*1.33-64 is about 21.
                    float sqr2 = 1.21F;
                    if (dpi == DisplayMetrics.DENSITY_MEDIUM) {
                        sqr2 = 1.33F;
                    } else if (dpi == DisplayMetrics.DENSITY_HIGH) {
                        sqr2 = 1.297F;
                    } else if (dpi == DisplayMetrics.DENSITY_LOW) {
                        sqr2 = 1.37F;
                    }
                    // The arrow width follows density: low 48, medium 64, high 96, and 192
                    // otherwise. The 96x96 source is scaled by width/96, so medium gives 0.667.
                    float picWidth = 48 * 4.0F;
                    if (dpi == DisplayMetrics.DENSITY_MEDIUM) {
                        picWidth = 16 * 4.0F;
                    } else if (dpi == DisplayMetrics.DENSITY_HIGH) {
                        picWidth = 24 * 4.0F;
                    } else if (dpi == DisplayMetrics.DENSITY_LOW) {
                        picWidth = 12 * 4.0F;
                    }
                    float scalez = picWidth / 96.0F;
                    float lenDiff = picWidth * sqr2 - picWidth;
                    mtx2.postScale(scalez, scalez);
                    Bitmap rotatedBMP2 = Bitmap.createBitmap(directionPic, 0, 0, 96, 96, mtx2, true);
                    BitmapDrawable bmd2 = new BitmapDrawable(rotatedBMP2);
                    goDirection.setImageDrawable(bmd2);
                    RelativeLayout.LayoutParams rlpdir = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // True when the fractional part of |rotation|/10 is above 0.2. This is the
                    // case for diagonal angles such as 45 (4.5), so those are shifted back by half
                    // of lenDiff. At medium density that gives margins of 10 and 50 instead of 20
                    // and 60.
                    if (((int)Math.abs(finalRotate) / 10) < ((Math.abs(finalRotate) / 10) - 0.2F)) {
                        rlpdir.setMargins(20 - (int)(lenDiff / 2), 60 - (int)(lenDiff / 2), 0, 0);
                    } else {
                        rlpdir.setMargins(20, 60, 0, 0);
                    }
                    rlpdir.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    goDirection.setLayoutParams(rlpdir);
                }
               }
               @Override
               public void onAccuracyChanged(Sensor sensor, int accuracy) {
               }
            };
        }

        List<Sensor> mSens = sman.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
        List<Sensor> accSens = sman.getSensorList(Sensor.TYPE_ACCELEROMETER);
        // Both the magnetometer and the accelerometer are required. Without either, only location
        // is kept and 1 is returned.
        if ((mSens == null || mSens.isEmpty()) || (accSens == null || accSens.isEmpty())) {
            this.sman = null;
            this.magnetlistener = null;
            return 1;
        }
        Sensor magnetfield = sman.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor accelerator = sman.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // If either registration fails, the compass fields are cleared and 1 is returned.
        if (sman.registerListener(magnetlistener, magnetfield, SensorManager.SENSOR_DELAY_NORMAL) &&
            sman.registerListener(magnetlistener, accelerator, SensorManager.SENSOR_DELAY_NORMAL)) {
            return 2;
        }
        sman = null;
        magnetlistener = null;
        return 1;
    }

    public final PointF          start             = new PointF();
}
