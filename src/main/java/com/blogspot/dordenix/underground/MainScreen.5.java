package com.blogspot.dordenix.underground;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blogspot.dordenix.underground.async.AsyncCallback;
import com.blogspot.dordenix.underground.commons.ContextMenuBuilder;
import com.blogspot.dordenix.underground.commons.CustomWaitWindow;
import com.blogspot.dordenix.underground.commons.NewRouteBuilder;
import com.blogspot.dordenix.underground.commons.Prefs;
import com.blogspot.dordenix.underground.commons.Strings;
import com.blogspot.dordenix.underground.commons.UICommons;
import com.blogspot.dordenix.underground.compatability.LocaleCpb;
import com.blogspot.dordenix.underground.compatability.ViewFlipperBugs;
import com.blogspot.dordenix.underground.enums.AlertedDialog;
import com.blogspot.dordenix.underground.enums.AppPreference;
import com.blogspot.dordenix.underground.enums.TouchState;
import com.blogspot.dordenix.underground.jaxb.GpsPositionType;
import com.blogspot.dordenix.underground.jaxb.LatitudeType;
import com.blogspot.dordenix.underground.jaxb.LongitudeType;
import com.blogspot.dordenix.underground.jaxb.StationType;
import com.blogspot.dordenix.underground.timers.RouteFollowerTimer;
import com.blogspot.dordenix.underground.timers.ZoomButtons;
import com.blogspot.dordenix.underground.view.ClosedWalksPainter;
import com.blogspot.dordenix.underground.view.FavStationsPainter;
import com.blogspot.dordenix.underground.view.RoutePainter;
import java.util.List;

/**
 * Main map activity: it shows the selected stations, the route
 * endpoints, the nearest station with its direction, handles voice search
 * and keys, and draws the overlays.
 */
public final class MainScreen extends Activity implements View.OnTouchListener, AsyncCallback  {
  public TouchState mode = TouchState.NONE;
  public float screenWidth = -1;
  public float screenHeight = -1;
  public ImageView view = null;
  public ZoomButtons zoomButtonsHide = null;
  public ViewFlipperBugs searchAnimation = null;
  
  private ViewFlipperBugs curPosAnimation = null;

  public ImageView routeStartPoint = null; 
  public ImageView routeFinishPoint = null; 
  public boolean moveToSearch = false;
  public CustomWaitWindow dlg = null;
  
  public RoutePainter routePainter = null;
  FavStationsPainter favPainter = null;
  ClosedWalksPainter cwPainter = null;
  long lastSyncTime = 0;
  boolean pendingSync = false;
  
  Location currentBestLocation = null;
  SensorManager sman = null;
  SensorEventListener magnetlistener = null;
  private ImageView nearestStation = null;
  volatile ImageView goDirection = null;
  private TextView directionTxt = null;
  volatile int needGoDir = 1;
  int sensors = 0;
  public ContextMenuBuilder ctxBuilder = null;
  public RouteFollowerTimer curPosition = null;
  boolean foreground = false;
  private long backKeyTimestamp = 0;
  public String metroAddress = null;
  private View mainRoot = null;
  App app = null;
  int dpi = 0;

  /**
   * Show start point animation.
   */
  public void enableRouteStartPoint() {
    showRouteStartPoint();
    syncObjectLayerToMain(false);
  }
  
  /**
   * Show finish point animation.
   */
  public void enableRouteFinishPoint() {
    showRouteFinishPoint();
    syncObjectLayerToMain(false);
  }

  /**
   * Show favourites activity
   */
  void startFavourites() {
    zoomButtonsHide.cancel2();

    Intent myIntent = new Intent(this, FavouritesScreen.class);
    UICommons.startActivity(this, myIntent);
    moveToSearch = true;
  }

  /**
   * Show search activity
   * @param isForRoute is activity needed for route building start point and route finish point selection 
   */
  public void startStationSearch(boolean isForRoute) {
    zoomButtonsHide.cancel2();

    Intent myIntent = new Intent(this, StationSearchScreen.class);
    if (isForRoute) {
      // This extra, with an empty action, marks the search as picking route endpoints and not a
      // plain station lookup.
      myIntent.putExtra("start_for", "start_for_sta");
      myIntent.setAction("");
    }
    UICommons.startActivity(this, myIntent);
    // The pending address search is cancelled, so that returning from search does not trigger it.
    metroAddress = null; //clean field for search metro by address
    moveToSearch = true;
  }

  /**
   * Invoke voice search activity
   */
  public void startStationVoiceSearch() {
    zoomButtonsHide.cancel2();
    PackageManager pm = getPackageManager();
    // Voice search starts only if some activity can handle the speech recognition intent.
    // Otherwise an error toast is shown.
    List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
    if (activities.isEmpty()) {
      UICommons.showErrToast(this, getResources().getString(R.string.voice_search_absent), Gravity.TOP|Gravity.LEFT, 5, 5);      
    } else {
      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
      intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getResources().getString(R.string.voice_search_talk_msg));
      startActivityForResult(intent, 12345);
    }
  }

  /**
   * Parse and use voice search results<br/>
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 12345 is the request code passed to startActivityForResult for voice search. Other results
    // go straight to the superclass.
    if ((requestCode == 12345) && (resultCode == RESULT_OK)) {
      List<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
      // At most the first five recognition candidates are matched against stations.
      if (matches.size() > 5) {
        matches = matches.subList(0, 5);
      }
      
      StationType matchedStation = Strings.getBestVoiceStation(matches, app.getStations(), app.getFavStations());
      if (matchedStation == null) {
        StationType matchedFromStation = new StationType();
        StationType matchedToStation = new StationType();
        // Route matching between two spoken stations is tried only for locales where LocaleCpb
        // reports good station matching. Elsewhere, the first phrase is searched as an address.
        if (LocaleCpb.isGoodMatchedStations(app)) {
          Strings.getBestVoiceRouteStations(matchedFromStation, matchedToStation, matches, app.getStations(), app.getFavStations(), app.getFavRoutes());
        }
          
        if ((matchedFromStation.getId() != null) && (matchedToStation.getId() != null)) {
          // Both endpoints are cleared before the new pair is set. This way, the sync run by
          // enableRouteStartPoint does not place the previous finish station, and the finish is
          // only positioned once the new one is set.
          app.setFromStation(null);
          app.setToStation(null);
          app.setFromStation(matchedFromStation);
          enableRouteStartPoint();
          app.setToStation(matchedToStation);
          enableRouteFinishPoint();
          // The route is built only after both endpoint icons have been enabled and positioned.
          buildRouteIfNeeded(true);

        } else if ((matches != null) && (!matches.isEmpty())) {
          if (!LocaleCpb.isGoodMatchedStations(app)) {
            app.setAlertedDialog(AlertedDialog.NONE);
            metroAddress = matches.get(0);
            searchMetroByAddress();
          } else {
            UICommons.showEditCityObj(this, matches.get(0), null, null);
          }
        } else {
          UICommons.showErrToast(this, getResources().getString(R.string.voice_search_not_matches), Gravity.TOP|Gravity.LEFT, 5, 5);
        }
      } else {
        app.setSearchStation(matchedStation);
        metroAddress = null; //clean field for search metro by address
        moveToSearch = true;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Show application settings screen
   */
  public void startSettings() {
    Intent myIntent = new Intent(this, SettingsScreen.class);
    UICommons.startActivity(this, myIntent);
    // The map activity finishes when settings open, so it is recreated afterwards.
    finish();
  }      
  
  /**
   * Key handler.<br/>
   * Process map zoom and other keys.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
      startStationSearch(false);
      return true;
    } else if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) && (Prefs.readBooleanOrTrue(AppPreference.SET_VOLUME_KEYS_ZOOMING, MainScreen.this))) {
      zoomButtonsHide.clickZoomIn();
      return true;
    } else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && (Prefs.readBooleanOrTrue(AppPreference.SET_VOLUME_KEYS_ZOOMING, MainScreen.this))) {
      zoomButtonsHide.clickZoomOut();
      return true;
    } else if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (dlg != null) { // if route builder
        // A back press during the route time selector drops both endpoints and the routes, clears
        // their icons and line, restores the route buttons and closes the dialog. It still falls
        // through to the exit check below.
        if ((app.getFromStation() != null) && (app.getToStation() != null) && (dlg.isTimeSelector())) {
          app.setRoutes(null);
          app.setSelectedRoute(null);
          app.setFromStation(null);
          app.setToStation(null);
          hideRouteStartPoint();
          hideRouteFinishPoint();
          hideRoute();
          zoomButtonsHide.enableNavyRouteButtons();
          zoomButtonsHide.setInProgress(false);
          showInTitle();
          dlg.dismiss();
        }
      }
      // Back exits only when pressed again within 5000 ms of the last notified press. Otherwise
      // the toast is shown, the timestamp is reset and the key is consumed.
      if ((backKeyTimestamp + 5000) < System.currentTimeMillis()) {
        UICommons.showErrToastLowDuration(this, getResources().getString(R.string.exit_notifycation), Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
        backKeyTimestamp = System.currentTimeMillis();
        return true;
      }
    }
    
    return( super.onKeyDown(keyCode, event) );
  }

  /**
   * Move icons and repaint air line on map
   */
  public void syncObjectLayerToMain(boolean skipDraw) { 
    float objectCoordinateX, objectCoordinateY;    
    float xSearchShift = 0;
    float ySearchShift = 0;
    float imgSize = 40;
    
    StationType stat = app.getSearchStation();
    if (stat != null) {
      objectCoordinateX = mapToScreenX(stat.getMap().getX().longValue());
      objectCoordinateY = mapToScreenY(stat.getMap().getY().longValue());

      // Icon size depends on screen density: 32, 40 and 48 px for 120, 160 and 240 dpi, and 64 px
      // for any other value.
      if (dpi == 120) {
        imgSize = 32;
      } else if (dpi == 160) {
        imgSize = 40;      
      } else if (dpi == 240) {
        imgSize = 48;
      } else {
        imgSize = 64;
      }
      
      //show target only it half is on screen
      if ((objectCoordinateX > (-imgSize/2)) && (objectCoordinateX < (screenWidth+imgSize/2)) && 
          (objectCoordinateY > (-imgSize/2)) && (objectCoordinateY < (screenHeight+imgSize/2))) {
        showSearchAni();
        xSearchShift = imgSize/2;
        ySearchShift = imgSize/2;
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int)imgSize, (int)imgSize);
        rlp.setMargins((int)(objectCoordinateX-xSearchShift), (int)(objectCoordinateY-ySearchShift), 0, 0);
        if (searchAnimation != null) {
          searchAnimation.setLayoutParams(rlp);
        }
      }
    }

    stat = app.getFromStation();
    if (stat != null) {
      objectCoordinateX = mapToScreenX(stat.getMap().getX().longValue());
      objectCoordinateY = mapToScreenY(stat.getMap().getY().longValue());

      if (dpi == 120) {
        imgSize = 32;
      } else if (dpi == 160) {
        imgSize = 40;      
      } else if (dpi == 240) {
        imgSize = 48;
      } else {
        imgSize = 64;
      }
      
      //show target only it half is on screen
      if ((objectCoordinateX > (-imgSize/2)) && (objectCoordinateX < (screenWidth+imgSize/2)) && 
          (objectCoordinateY > 0) && (objectCoordinateY < (screenHeight+imgSize))) {
        showRouteStartPoint();
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int)imgSize, (int)imgSize);
        rlp.setMargins((int)(objectCoordinateX-imgSize/2), (int)(objectCoordinateY-imgSize), 0, 0);
        routeStartPoint.setLayoutParams(rlp);
      }
    }

    stat = app.getToStation();
    if (stat != null) {
      objectCoordinateX = mapToScreenX(stat.getMap().getX().longValue());
      objectCoordinateY = mapToScreenY(stat.getMap().getY().longValue());

      if (dpi == 120) {
        imgSize = 32;
      } else if (dpi == 160) {
        imgSize = 40;      
      } else if (dpi == 240) {
        imgSize = 48;
      } else {
        imgSize = 64;
      }
      
      //show target only it half is on screen
      if ((objectCoordinateX > (-imgSize/2)) && (objectCoordinateX < (screenWidth+imgSize/2)) && 
          (objectCoordinateY > 0) && (objectCoordinateY < (screenHeight+imgSize))) {
        showRouteFinishPoint();
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int)imgSize, (int)imgSize);
        rlp.setMargins((int)(objectCoordinateX-imgSize/2), (int)(objectCoordinateY-imgSize), 0, 0);
        routeFinishPoint.setLayoutParams(rlp);
      }
    }
   
    stat = app.getNearestStation();
    // The nearest-station block runs only when sensors is above zero. It reads
    // currentBestLocation, so a location must be known whenever a nearest station is set.
    if ((stat != null) && (sensors > 0)) {
      showNearestStation();
      objectCoordinateX = mapToScreenX(stat.getMap().getX().longValue());
      objectCoordinateY = mapToScreenY(stat.getMap().getY().longValue());

      // The nearest-station overlay is larger than the pins: 80, 104 and 128 px, and 128 px for
      // any other density.
      if (dpi == 120) {
        imgSize = 80;
      } else if (dpi == 160) {
        imgSize = 104;      
      } else if (dpi == 240) {
        imgSize = 128;
      } else {
        imgSize = 128;
      }            
      
      RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int)imgSize, (int)imgSize);
      rlp.setMargins((int)(objectCoordinateX - imgSize/2), (int)(objectCoordinateY - imgSize/2), (int)-imgSize, (int)-imgSize);
      nearestStation.setLayoutParams(rlp);
      
      boolean isMiles = LocaleCpb.isMilesInsteadMetres(app);      
      double dist;
      // little roadway distance koeff
      if (isMiles) {
        // The nearest-station distance is scaled by 1.05 for the roadway, cut to whole tens and
        // divided by 100, which leaves two decimals. For example, 1234 gives 1234 * 1.05 = 1295.7,
        // then 129 after the cut, shown as 1.29. The miles branch also multiplies by 0.621371192.
        dist = (long)((0.621371192)*1.05*app.getNearestStationDistance() / 10) / 100.0;
      } else {
        dist = (long)((1.05)*app.getNearestStationDistance() / 10) / 100.0;
      }
      GpsPositionType curGps = new GpsPositionType();
      LatitudeType lat = new LatitudeType();
      LongitudeType lon = new LongitudeType();
      lat.setLatitude((float)currentBestLocation.getLatitude());
      lon.setLongitude((float)currentBestLocation.getLongitude());
      curGps.setLatitude(lat);
      curGps.setLongitude(lon);
      needGoDir = NewRouteBuilder.getGpsDirectionFrom1to2(curGps, stat.getGps());
      
      Resources res = getResources();
      String strDir;
      // The direction codes run clockwise from 1 (north) to 8. The final else covers 8 and any
      // other value, so strDir is always set.
      if (needGoDir == 1) {
        strDir = res.getString(R.string.dir_north);
      } else if (needGoDir == 2) {
        strDir = res.getString(R.string.dir_north_east);
      } else if (needGoDir == 3) {
        strDir = res.getString(R.string.dir_east);
      } else if (needGoDir == 4) {
        strDir = res.getString(R.string.dir_south_east);
      } else if (needGoDir == 5) {
        strDir = res.getString(R.string.dir_south);
      } else if (needGoDir == 6) {
        strDir = res.getString(R.string.dir_south_west);
      } else if (needGoDir == 7) {
        strDir = res.getString(R.string.dir_west);
      } else {
        strDir = res.getString(R.string.dir_north_west);
      }
      String distStr = Double.toString(dist) + getResources().getString(isMiles ? R.string.miles : R.string.km_trunc) + ' ' + res.getString(R.string.dir_on) + ' ' + strDir;
      // Anything below 0.05 of a unit shows the "zero distance" text in place of the number and
      // direction.
      if (dist < 0.05) {
        distStr = getResources().getString(R.string.near_stat_dist_zero);
      }
      String navyTxt = stat.getName().getName() + " ~ " + distStr;
      
      directionTxt.setText(navyTxt);
      
      // GPS listening is switched on again here only when it should be listening, no route is
      // being traced, the magnet listener and sensor manager are both absent, and sensors equals
      // 2.
      if (!app.isTraceRoute() && app.isListenGps() && (sman == null) && (magnetlistener == null) && (sensors == 2)) {
        app.setListenGps(true);
        gpsOnOff(true);
      }      
    }
    
    if (!skipDraw && (app.getFromStation() != null) && (app.getToStation() != null)
        && (app.getSelectedRoute() != null)) {
      // pendingSync keeps a single delayed redraw chain alive, however often syncs arrive. It is
      // cleared only after the route has actually been drawn.
      if (!pendingSync) {
        pendingSync = true;
        showRouteLater();
      }
    }
    
    showFavs();
    showCw();
    
    // While a route is traced, the current-position follower is refreshed after every sync of the
    // map layer.
    if (app.isTraceRoute() && (curPosition != null)) {
      curPosition.forceUpdate();
    }
  }

  /**
   * Draws the route once touch interaction has settled, retrying later otherwise.
   */
  void showRouteLater() {
    if (view != null) {
      // The delay is 250 ms minus the time since the last sync, but never less than 150 ms. For
      // example, a sync 40 ms ago gives 210 ms, and one 200 ms ago gives 150 ms.
      long restartTimeout = 250 - (System.currentTimeMillis() - lastSyncTime);
      view.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (foreground) {
            // The route is drawn only when no touch gesture is active and at least 150 ms have
            // passed since the last sync. Otherwise the check is posted again. Nothing runs while
            // the activity is not in the foreground, and then pendingSync stays true.
            if (mode == TouchState.NONE && (System.currentTimeMillis() - lastSyncTime) >= 150) {
              lastSyncTime = System.currentTimeMillis();
              showRoute();
              pendingSync = false;
            } else {
              lastSyncTime = System.currentTimeMillis();
              showRouteLater();
            }
          }
        }
      }, restartTimeout < 150 ? 150 : restartTimeout);
    }
  }

  public void hideSearchAni() {
    if (searchAnimation != null && searchAnimation.getVisibility() == View.VISIBLE) {
      searchAnimation.setVisibility(View.GONE);
    }
  }

  
  private void showSearchAni() {
    if (searchAnimation != null && searchAnimation.getVisibility() == View.GONE) {
      searchAnimation.setVisibility(View.VISIBLE);
    }
  }
  
  public void hideCurPosAni() {
    if (curPosAnimation != null && curPosAnimation.getVisibility() == View.VISIBLE) {
    	curPosAnimation.setVisibility(View.GONE);
    }
  }

  
  private void showCurPosAni() {
    if (curPosAnimation != null && curPosAnimation.getVisibility() == View.GONE) {
    	curPosAnimation.setVisibility(View.VISIBLE);
    }
  }

  public void hideRouteStartPoint() {
    if (routeStartPoint.getVisibility() == View.VISIBLE) {
      routeStartPoint.setVisibility(View.GONE);
    }
  }
  
  private void showRouteStartPoint() {
    if (routeStartPoint.getVisibility() == View.GONE) {
      routeStartPoint.setVisibility(View.VISIBLE);
    }
  }
  
  public void hideNearestStation() {
    if (nearestStation.getVisibility() == View.VISIBLE) {
      nearestStation.setVisibility(View.GONE);
    }
    // The direction text and arrow stay visible while GPS listening is on, even when the
    // nearest-station icon is hidden.
    if (!app.isListenGps() && (directionTxt.getVisibility() == View.VISIBLE)) {
      directionTxt.setVisibility(View.GONE);
      goDirection.setVisibility(View.GONE);
    }
  }
  
  private void showNearestStation() {
    if (nearestStation.getVisibility() == View.GONE) {
      nearestStation.setVisibility(View.VISIBLE);
      // The direction text is not shown during route tracing. The arrow appears only when sensors
      // equals 2.
      if (!app.isTraceRoute()) {
        directionTxt.setVisibility(View.VISIBLE);
        if (sensors == 2) {
          goDirection.setVisibility(View.VISIBLE);
        }
      }
    }
  }
  
  public void hideRoute() {
    if (routePainter != null) {
      routePainter.clear();
    }
  }
  
  void showRoute() {
    if (routePainter != null) {
      routePainter.draw();
    }
  }

  public void hideFavs() {
    favPainter.clear();
  }

  void showFavs() {
    favPainter.draw();
  }

  public void hideCw() {
    cwPainter.clear();
  }

  public void showCw() {
    cwPainter.draw();
  }

  public void hideRouteFinishPoint() {
    if (routeFinishPoint.getVisibility() == View.VISIBLE) {
      routeFinishPoint.setVisibility(View.GONE);
    }
  }
  
  private void showRouteFinishPoint() {
    if (routeFinishPoint.getVisibility() == View.GONE) {
      routeFinishPoint.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Show popup menu when single tap is on animated element
   */
  void showAnimatedSearchCtxMenu() {
    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)searchAnimation.getLayoutParams();
    // The menu anchor is the centre of the icon. Only the root view's vertical screen offset is
    // added, so x is used relative to the layout.
    int x = lp.leftMargin + lp.width/2;
    int y = lp.topMargin + lp.height/2;
    int loc[] = new int[2];
    mainRoot.getLocationOnScreen(loc);
    
    ctxBuilder.showFoundStationCtxMenu(this, false, x, loc[1]+y);
  }

  /**
   * Show popup menu when single tap is on animated element
   */
  void showAnimatedCurPosCtxMenu() {
    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)curPosAnimation.getLayoutParams();
    int x = lp.leftMargin + lp.width/2;
    int y = lp.topMargin + lp.height/2;
    int loc[] = new int[2];
    mainRoot.getLocationOnScreen(loc);
    
    ctxBuilder.showCurPosCtxMenu(this, x, loc[1]+y);
  }

  /**
   * Show popup menu when single tap is on start or finish point
   */
  void showRoutePointCtxMenu() {
    // A clicked station equal to the start station anchors the menu at the start pin. Any other
    // station anchors it at the finish pin.
    boolean isStrat = app.getClickedStation().equals(app.getFromStation());
    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)(isStrat ? routeStartPoint : routeFinishPoint).getLayoutParams();
    int x = lp.leftMargin + lp.width/2;
    int y = lp.topMargin + lp.height/2;
    int loc[] = new int[2];
    mainRoot.getLocationOnScreen(loc);
    
    ctxBuilder.showRoutePointCtxMenu(this, x, loc[1]+y);
  }

  /**
   * Detect single tap
   */
  private boolean isScreenClicked(long timeDown, long timeUp, float oldX, float oldY, float newX, float newY) {
    // A tap is a press shorter than 251 ms whose end point lies within 20.1 px of its start point.
    // For example, a move of dx 12 and dy 16 gives a range of 20, which counts as a tap.
    if ((timeUp - timeDown) < 251) {
      float dx = Math.abs(newX - oldX);
      float dy = Math.abs(newY - oldY);
      float range = (float)Math.sqrt(dx*dx + dy*dy);
      return (range < 20.1F);
    }
    
    return false;
  }
}
