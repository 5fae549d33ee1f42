package com.blogspot.dordenix.underground;

import android.app.Activity;
import android.location.Location;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.blogspot.dordenix.underground.async.AsyncCallback;
import com.blogspot.dordenix.underground.async.BackgroundTaskExecutor;
import com.blogspot.dordenix.underground.commons.ContextMenuBuilder;
import com.blogspot.dordenix.underground.commons.CustomWaitWindow;
import com.blogspot.dordenix.underground.commons.FileDialog;
import com.blogspot.dordenix.underground.commons.NewRouteBuilder;
import com.blogspot.dordenix.underground.commons.Prefs;
import com.blogspot.dordenix.underground.commons.Strings;
import com.blogspot.dordenix.underground.commons.SubwaySearch;
import com.blogspot.dordenix.underground.commons.UICommons;
import com.blogspot.dordenix.underground.compatability.LocaleCpb;
import com.blogspot.dordenix.underground.compatability.ViewFlipperBugs;
import com.blogspot.dordenix.underground.enums.AnimationSpeed;
import com.blogspot.dordenix.underground.enums.AppPreference;
import com.blogspot.dordenix.underground.jaxb.IdType;
import com.blogspot.dordenix.underground.jaxb.LineType;
import com.blogspot.dordenix.underground.jaxb.LinkType;
import com.blogspot.dordenix.underground.jaxb.MapObjects;
import com.blogspot.dordenix.underground.jaxb.MapPositionType;
import com.blogspot.dordenix.underground.jaxb.Mlcc;
import com.blogspot.dordenix.underground.jaxb.NameType;
import com.blogspot.dordenix.underground.jaxb.StationType;
import com.blogspot.dordenix.underground.jaxb.Way;
import com.blogspot.dordenix.underground.timers.MoveZoomAnimator;
import com.blogspot.dordenix.underground.timers.ZoomButtons;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;

/**
 * Map screen activity: handles taps on the map, runs route building and address geocoding on a
 * background task selected by bgTask, and animates the map onto the chosen route.
 */
public final class MainScreen extends Activity implements View.OnTouchListener, AsyncCallback {

    /**
     * Width of screen
     */
    public float screenWidth = -1;

    /**
     * Height of screen
     */
    public float screenHeight = -1;

    /**
     * Width of centered image
     */
    public float imageWidth = -1;

    /**
     * Height of centered image
     */
    public float imageHeight = -1;

    /**
     * Images matrix
     */
    public final float[] fmatrix = new float[9];

    public ImageView view = null;
    public ZoomButtons zoomButtonsHide = null;
    public ViewFlipperBugs searchAnimation = null;
    public ImageView routeStartPoint = null;
    public ImageView routeFinishPoint = null;
    private boolean singleClick = false;
    public CustomWaitWindow dlg = null;
    AnimationSpeed animSpeed = null;
    public ContextMenuBuilder ctxBuilder = null;
    MoveZoomAnimator cineticScr = null;
    boolean foreground = false;
    Runnable tmpRunnable = null;
    int bgTask = 1;
    public String metroAddress = null;
    private View mainRoot = null;

    private long lastClickTime = 0;
    App app = null;
    public float normScale = 1.0f;
    float density = 1.0f;

    /**
     * Starts 'cinetic' scrolling of the map after a swipe
     *
     * @see MoveZoomAnimator
     */
    private void cineticScroll(final long downTimestamp, final long upTimestamp, final float downX,
                               final float downY, final float upX, final float upY) {
        final float dX = upX - downX; // pixels
        final float dY = upY - downY;
        final float distance = (float) Math.sqrt(dX * dX + dY * dY); // pixels
        final long time = upTimestamp - downTimestamp; // milliseconds
        final double speed = distance / time; // pixels per millisecond
        final double speedX = dX / time;
        final double speedY = dY / time;

        // Target point moves against the swipe, proportionally to its speed
        final float targetX = screenToMapX((float) (screenWidth / 2 - screenWidth * speedX * .5));
        final float targetY = screenToMapY((float) (screenHeight / 2 - screenHeight * speedY * .5));
        cineticScr = new MoveZoomAnimator(this, null, targetX, targetY,
                animSpeed, speed, Math.abs(speedX), Math.abs(speedY));
        cineticScr.start();
    }

    /**
     * Cancel 'cinetic' scrolling
     *
     * @see MoveZoomAnimator
     */
    private void stopCinetic() {
        if (cineticScr != null) {
            cineticScr.cancel2();
            cineticScr = null;
        }
    }

    /**
     * Flag for detect of single click.
     */
    public boolean isSingleClick() {
        return singleClick;
    }

    public void setSingleClick(boolean snglClick) {
        singleClick = snglClick;
    }

    /**
     * Ignores a click that comes within 1000 ms of the previous one, and the ignored click still
     * resets the timer. Steady tapping faster than once a second is therefore ignored entirely. A
     * single station opens its menu, and several hits together show a chooser.
     */
    public void processSingleClick(final float x, final float y, final boolean forceMenu) {
//Ignore clicks that come within a second of the previous one
        long cur = System.currentTimeMillis();
        // Overflow is not an issue here: currentTimeMillis plus 1000 stays far below
        // Long.MAX_VALUE.
        if (lastClickTime + 1000 > cur) {
            lastClickTime = cur;
            return;
        }
        lastClickTime = cur;

        Mlcc.onClickCheckTimeout(this, app);

//Find all near stations to clicked point
        final List<StationType> clickedStations =
                SubwaySearch.findNearestClickedStations(x, y, fmatrix[0], fmatrix[2], fmatrix[5], app, density);
        final List<MapObjects> clickedObjects =
                SubwaySearch.findNearestClickedMapObjs(x, y, fmatrix[0], fmatrix[2], fmatrix[5], app.getCity(), density);
        // findNearestClickedMapObjs may return null, so the size is taken as 0 in that case. The
        // clickedStations list is used without a null check.
        final int moSize = clickedObjects != null && !clickedObjects.isEmpty() ? clickedObjects.size() : 0;
        StationType clickedStation = null;
        MapObjects clickedObject = null;
//Process click depending on count of clicked objects
        if ((clickedStations.size() + moSize) > 1) {
            if (moSize > 0) {
                for (MapObjects clcObj : clickedObjects) {
                    // Map objects are wrapped as stub stations with id 0 so the chooser can list
                    // them with the stations. The stubs are appended to the list returned by the
                    // search, which must therefore be modifiable.
                    StationType tmp = new StationType();
                    NameType nt = new NameType();
                    nt.setName(clcObj.getName());
                    tmp.setName(nt);
                    tmp.setIcon(clcObj.getIcon());
                    IdType iddt = new IdType();
                    iddt.setId(0L);
                    tmp.setId(iddt);
                    clickedStations.add(tmp);
                }
            }
            int[] xy = new int[2];
            mainRoot.getLocationOnScreen(xy);
            // The menu's y coordinate is shifted by the root view's screen offset so it lines up
            // with the touch point.
            ctxBuilder.showNearestClckStationsCtxMenu(this, clickedStations, forceMenu, (int) x, (int) y + xy[1]);
        } else if (clickedStations.size() == 1) { // count == 0 - do nothing, count == 1 - open station menu
            clickedStation = clickedStations.get(0);
        } else if (moSize == 1) {
            clickedObject = clickedObjects.get(0);
        }
//Check if some application file is wrong
        if (!FileDialog.checkFileNameCorrect(getApplicationContext())) {
            view.postDelayed(new Runnable() {
                public void run() {
                    finish();
                }
            }, 10000);
        }
//Set clicked station
        app.setClickedStation(clickedStation);
//Normal situation when only 'one' station is command for action
        if (clickedStation != null) {
            if (clickedStation.equals(app.getSearchStation())) {
                if (searchAnimation != null) {searchAnimation.performClick();}
            } else if (clickedStation.equals(app.getFromStation())) {
                routeStartPoint.performClick();
            } else if (clickedStation.equals(app.getToStation())) {
                routeFinishPoint.performClick();
            } else { // Process other clicked station
                ctxBuilder.showStationCtxMenu(this, forceMenu);
            }
        } else if (clickedObject != null) {
            ctxBuilder.showMoCtxMenu(this, clickedObject);
        }
        // Runs on every accepted click, including the cases where nothing was hit.
        syncObjectLayerToMain(false);
    }

    public void buildRouteIfNeeded(boolean skipTimeSelection) {
        if (app.getFromStation() != null && app.getToStation() != null) {
            if (skipTimeSelection || !LocaleCpb.isTimeSelect(app)) {
                app.curTime = System.currentTimeMillis();
                app.curTimeDeparture = true;
                buildRoute();
            } else {
                showTimeSelectDlg();
            }
        }
    }

    public void buildRoute() {
        // When the given time is an arrival time, transitions are computed for 40 minutes earlier
        // (40*60*1000 = 2,400,000 ms).
        app.updateTransitionTime(null, new Date(app.curTimeDeparture ? app.curTime : app.curTime - 40 * 60 * 1000));
        showProgressDlg(R.string.routing_dialog_msg);
        hideRoute();
        // bgTask chooses the branch in executeBackgroundTask and onBackgroundTaskComlete. It is a
        // single field, so if a second task starts before the first finishes, the first one reads
        // the new value.
        bgTask = 1;
        new BackgroundTaskExecutor().execute(this);
    }

    public void searchMetroByAddress() {
        showProgressDlg(R.string.metro_by_address_searching);
        bgTask = 2;
        new BackgroundTaskExecutor().execute(this);
    }

    /**
     * Find nearest stations, geocode address and find closest to point stations. For route stations
     * finds top-N routes after
     */
    public void executeBackgroundTask() {
        // Raises the worker thread's priority to the maximum. The priority is never restored, so
        // later work on that thread also runs at maximum priority.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        if (bgTask == 1) {
// If stations are not connected by transitions, we propose to travel between nearest ones
            StationType from = app.getFromStation(), to = app.getToStation();
            List<StationType> fromOptions = new ArrayList<StationType>();
            List<StationType> toOptions = new ArrayList<StationType>();
            List<LinkType> fromLinks = from.getTransitionToStation();
            List<LinkType> toLinks = to.getTransitionToStation();
            fromOptions.add(from);
            toOptions.add(to);
            // Swapping endpoints is skipped for small maps, when the user has turned it off, or
            // when the two stations are directly linked by a transition (checked in the loops
            // below).
            boolean abort = !LocaleCpb.isBigMap(app) || Prefs.readBoolean(AppPreference.SET_NO_ROUTE_OPTIMIZE, this);
            if ((fromLinks != null) && !abort) {
                LinkType lnk;
                for (Iterator<LinkType> iter = fromLinks.iterator(); iter.hasNext(); ) {
                    lnk = iter.next();
                    // The linked id is compared with to's id value, which assumes
                    // getLinkedTo().getId() returns a value of the same boxed type. Otherwise
                    // equals always returns false.
                    if (lnk.getLinkedTo().getId().equals(to.getId().getId())) { //If there is such transition
                        abort = true;
                        break;
                    }
                    StationType foundSt = app.getIdxStationById(lnk.getLinkedTo().getId());
                    if (foundSt != null)
                        if (Strings.dirtyEqualsPercents(from.getName().getName(), foundSt.getName().getName()) > 75) {
                            fromOptions.add(foundSt);
                        }
                }
            }
            if ((toLinks != null) && !abort) {
                LinkType lnk;
                for (Iterator<LinkType> iter = toLinks.iterator(); iter.hasNext(); ) {
                    lnk = iter.next();
                    if (lnk.getLinkedTo().getId().equals(from.getId().getId())) { //If there is such transition
                        abort = true;
                        break;
                    }
                    StationType foundSt = app.getIdxStationById(lnk.getLinkedTo().getId());
                    if (foundSt != null)
                        if (Strings.dirtyEqualsPercents(to.getName().getName(), foundSt.getName().getName()) > 75) {
                            toOptions.add(foundSt);
                        }
                }
            }
            if (!abort) {
                StationType bestFrom = from;
                StationType bestTo = to;
                // 100 is a sentinel meaning no candidate pair has been found yet. Real values are
                // 0 (same line), 1 (the lines intersect) and 2 (a transit line connects them).
                int bestChangesCount = 100;
                boolean complete = false;
                for (StationType frstat : fromOptions) {
                    if (complete) break;
                    LineType fromLine = SubwaySearch.findLineOfStation(frstat, app.getCurCity());
                    for (StationType tostat : toOptions) {
                        // Station ids are treated as line*100 + index, so ids 305 and 312 both
                        // give 3 and count as the same line. The first such pair found ends both
                        // loops.
                        if (frstat.getId().getId() / 100 == tostat.getId().getId() / 100) { //If two stations on the same line touched
                            bestChangesCount = 0;
                            bestFrom = frstat;
                            bestTo = tostat;
                            complete = true; // To Exit from external loop
                            break;
                        }
                        LineType toLine = SubwaySearch.findLineOfStation(tostat, app.getCurCity());
                        // The conditions bestChangesCount > 1 and > 2 keep a pair only when it
                        // improves on the best so far. On a tie, the first pair found is kept.
                        if (bestChangesCount > 1 && SubwaySearch.isIntersect(fromLine, toLine)) { //if lines are intersected
                            bestChangesCount = 1;
                            bestFrom = frstat;
                            bestTo = tostat;
                        }
                        if (bestChangesCount > 2 && !SubwaySearch.getTransitsLinesIds(fromLine, toLine).isEmpty()) {
                            bestChangesCount = 2;
                            bestFrom = frstat;
                            bestTo = tostat;
                        }
                    }
                }
                // A same-station pair is not applied, so start and finish can never become one
                // station.
                if (bestChangesCount < 100 && !bestFrom.equals(bestTo)) { // if better variant is found, and it is not a stub, overwrite setting
                    app.setFromStation(bestFrom);
                    app.setToStation(bestTo);
                }
            }
// Calculate and save routes
            NewRouteBuilder rb = new NewRouteBuilder(app.getFromStation(), app.getToStation(), app, 70, 4, 8);
            app.setRoutes(rb.findRoutes());
        } else if (bgTask == 2) { // Geocode string to address and find metro stations near that point
            if (metroAddress != null) {
                Locale locale = UICommons.matchBestLocale(this.app);
                Location loc = null;
                try {
                    // Appends the city name to narrow the geocoding. An IOException is retried
                    // once, and if it fails again the user sees an error toast and the task
                    // returns.
                    loc = SubwaySearch.getLocationFromAddress(LocaleCpb.filterPoi(metroAddress, app) + ", " + app.getCity().getName().getName(), this, locale);
                } catch (IOException e) {
                    try {//Retry once on failure
                        loc = SubwaySearch.getLocationFromAddress(LocaleCpb.filterPoi(metroAddress, app) + ", " + app.getCity().getName().getName(), this, locale);
                    } catch (IOException ex) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UICommons.showErrToast(MainScreen.this, getResources().getString(R.string.internet_problems_msg), Gravity.TOP | Gravity.LEFT, 5, 5);
                            }
                        });
                        return;
                    }
                }
                if (loc != null) {
                    final SortedMap<Double, StationType> stats =
                            SubwaySearch.findFiveNearestStationsAndDistances(loc, app.getStations());
                    if (stats != null && !stats.isEmpty()) {
                        // Writes each distance back onto its station so the menu can show it. The
                        // map is sorted by distance, so the menu lists the nearest stations first.
                        for (Double distance : stats.keySet()) {
                            StationType station = stats.get(distance);
                            station.setDistance(distance);
                        }
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ctxBuilder.showSelectStationsCtxMenu(MainScreen.this, stats.values(), metroAddress);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UICommons.showErrToast(MainScreen.this,
                                        getResources().getString(R.string.voice_search_not_matches), Gravity.TOP | Gravity.LEFT, 5, 5);
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UICommons.showErrToast(MainScreen.this,
                                    getResources().getString(R.string.voice_search_not_matches), Gravity.TOP | Gravity.LEFT, 5, 5);
                        }
                    });
                }
            }
        }
    }

    public void onBackgroundTaskComlete() {
        // The dialog is dismissed on the UI thread because this callback may come from the worker
        // thread.
        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              if (dlg != null) {
                                  dlg.dismiss();
                              }
                          }
                      }
        );
        if (bgTask == 1 && view != null) {
            // The delay of 150 ms lets the dialog dismissal run first. The foreground check skips
            // all UI work if the activity has gone to the background in the meantime.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (foreground) {
                        // No route found shows a message and reopens the time dialog, then
                        // processing carries on below.
                        int foundRoutes = app.getRoutes().size();
                        if (foundRoutes == 0) {
                            UICommons.showErrToast(MainScreen.this, getResources().getString(R.string.found_routes_msg),
                                    Gravity.CENTER, 0, 0);
                            showTimeSelectDlg();
                        }
                        // Auto routing is on by default when the preference has never been saved.
                        boolean autoRouting = Prefs.isPrefExist(AppPreference.SET_AUTO_ROUTING, MainScreen.this) ? Prefs.readBoolean(AppPreference.SET_AUTO_ROUTING, MainScreen.this) : true;
                        // Put last route to db
                        if (app.getFromStation() != null && app.getToStation() != null) {
                            long fromFavId = app.getFromStation().getId().getId();
                            long toFavId = app.getToStation().getId().getId();
                            app.getS24Database().putLastRoute(fromFavId, toFavId, getString(R.string.word_from) + ": "
                                            + app.getFromStation().getName().getName() + "\n"
                                            + getString(R.string.word_to) + ": "
                                            + app.getToStation().getName().getName(),
                                    System.currentTimeMillis());
                        }
                        // The route is shown immediately when auto routing is on, when there is at
                        // most one route, or when a follow-up action is queued. Otherwise the
                        // context menu lets the user choose a route.
                        if (autoRouting || foundRoutes <= 1 || tmpRunnable != null) {
                            hideRoute();
                            showRoute();
                            zoomButtonsHide.enableNavyRouteButtons();
                            zoomButtonsHide.setInProgress(false);
                            zoomButtonsHide.showZoomButtons();
                            showInTitle();
                            fitRouteToScreen(true);
                            if (tmpRunnable != null) {
                                view.postDelayed(tmpRunnable, 750);
                            }
                        } else if (view != null) {
                            view.showContextMenu();
                        }
                        if (!app.isCityLoaded() && view != null && foreground) {
                            view.postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            if (foreground && !app.isCityLoaded()) {
                                                // Two seconds after routing, if the city is still
                                                // not loaded while in the foreground, the app
                                                // crashes on purpose with this exception.
                                                throw new IllegalStateException("City is not loaded or map error!");
                                            }
                                        }
                                    }, 2 * 1000);
                        }
                    }
                }
            }, 150);
        }
    }

    /// Move and zoom the map so the selected route fits the screen
    void fitRouteToScreen(final boolean force) {
        final Way selRoute = app.getSelectedRoute();
        if (selRoute != null) {
/// Scale the route's bounding box to 70% of the screen, keeping the image larger than the screen
            final MapPositionType ap = new MapPositionType(), bp = new MapPositionType(), cp = new MapPositionType();
            selRoute.findBorderPoints(ap, bp);
            cp.setX((ap.getX() + bp.getX()) / 2);
            cp.setY((ap.getY() + bp.getY()) / 2);
            final float onMapRouteWidth = bp.getX() - ap.getX();
            final float onMapRouteHeight = bp.getY() - ap.getY();
            // Fits the route into 70% of the screen. For example, a screen 1000 px wide and a
            // route 500 map units wide give a scale of 1.4.
            final float xScale = screenWidth * 0.7f / onMapRouteWidth;
            final float yScale = screenHeight * 0.7f / onMapRouteHeight;
            float scale = Math.min(xScale, yScale);
            // The image is kept at least 10 px larger than the screen in both directions, so no
            // empty border shows.
            if (imageWidth * scale < (screenWidth + 10)) {
                scale = (screenWidth + 10) / imageWidth;
            }
            if (imageHeight * scale < (screenHeight + 10)) {
                scale = (screenHeight + 10) / imageHeight;
            }
            // The 2 * normScale cap is applied last, so it takes priority over the minimum-size
            // rule above.
            if (scale > 2 * normScale) {
                scale = 2 * normScale; // To avoid too large zoom for small Routes
            }
            // Unless forced, the map only animates when this zooms out (scale < fmatrix[0], the
            // current x scale). A map zoomed out further than the route needs is left alone.
            if (force || scale < fmatrix[0]) {
                final MoveZoomAnimator mza = new MoveZoomAnimator(
                        this,
                        scale,
                        cp.getX(),
                        cp.getY(),
                        animSpeed,
                        // speed,dx,dY
                        null,
                        null,
                        null);
                // The zoom-button timer is restarted so the buttons stay visible during the
                // animation.
                zoomButtonsHide.cancel2();
                zoomButtonsHide.start2();
                mza.start();
            }
        }
    }

    /**
     * Prepare and show dialog
     */
    public void showProgressDlg(final int msgResId) {
        // Replaces dlg without dismissing the previous dialog. onBackgroundTaskComlete dismisses
        // only the most recent one.
        dlg = new CustomWaitWindow(view);
        dlg.setText(getResources().getString(msgResId));
        dlg.setContentView(R.layout.custom_progress_bar);
        dlg.setBackgroundDrawable(getResources().getDrawable(R.drawable.dim_triangle));
        dlg.show();
    }

    public void showTimeSelectDlg() {
        dlg = new CustomWaitWindow(view);
        dlg.setText(getResources().getString(R.string.header_trip_time));
        dlg.prepareTimeSelectDialog(R.layout.time_select_dlg, this);
        dlg.setBackgroundDrawable(getResources().getDrawable(R.drawable.dim_triangle));
        dlg.show();
    }

}
