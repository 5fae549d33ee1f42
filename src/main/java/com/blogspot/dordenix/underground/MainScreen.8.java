package com.blogspot.dordenix.underground;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blogspot.dordenix.underground.async.AsyncCallback;
import com.blogspot.dordenix.underground.commons.Painter;
import com.blogspot.dordenix.underground.commons.Prefs;
import com.blogspot.dordenix.underground.commons.SubwaySearch;
import com.blogspot.dordenix.underground.commons.UICommons;
import com.blogspot.dordenix.underground.compatability.ViewFlipperBugs;
import com.blogspot.dordenix.underground.enums.AlertedDialog;
import com.blogspot.dordenix.underground.enums.AppPreference;
import com.blogspot.dordenix.underground.jaxb.MapPositionType;
import com.blogspot.dordenix.underground.jaxb.NameType;
import com.blogspot.dordenix.underground.jaxb.StationType;
import com.blogspot.dordenix.underground.jaxb.Way;
import com.blogspot.dordenix.underground.timers.RouteFollowerTimer;
import com.blogspot.dordenix.underground.view.SmallStationAdapter;
import java.util.ArrayList;
import java.util.List;

public final class MainScreen extends Activity implements View.OnTouchListener, AsyncCallback {

  public final PointF start = new PointF();

  public float screenWidth = -1;
  public float screenHeight = -1;
  public float imageWidth = -1;
  public float imageHeight = -1;

  public ImageView view = null;
  private ViewFlipperBugs curPosAnimation = null;

  public Dialog alert = null;

  LocationManager gpsLm = null;
  LocationListener locationLis = null;
  Location currentBestLocation = null;
  public RouteFollowerTimer curPosition = null;
  boolean foreground = false;
  App app = null;
  int dpi = 0;

  @Override
  protected void onDestroy() {
    foreground = false;
    clearBitmaps();
    clearVars();
    // The start point found from the cell network is cleared so a new activity looks it up again.
    app.isAutodetectedStartGsmPoint = false;
    super.onDestroy();
    System.gc();
    System.runFinalization();
    System.gc();
  }

  /**
   * Show route info if needed
   */
  public void showIfNeededRouteInfoDialog(final boolean isForCycle) {
    final Resources res = getResources();
    // A non-cycle call only re-shows the dialog when the app still records it as the open one,
    // which lets the dialog be rebuilt after the activity is recreated. A cycle call always shows
    // it.
    if (!isForCycle && app.getAlertedDialog() != AlertedDialog.DLG_ROUTE_INFO) {
      return;
    }
    final Way selRoute = app.getSelectedRoute();
    if (selRoute == null) {
      UICommons.showErrToast(this, getResources().getString(R.string.route_info_route_not_selected_msg), Gravity.TOP | Gravity.LEFT, 5, 5);
      return;
    }
    final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View layout = inflater.inflate(R.layout.route_info_dlg, (ViewGroup) findViewById(R.id.route_info));
    final ImageView stat1Pic = (ImageView) layout.findViewById(R.id.ri_start_station_image);
    final TextView stat1Name = (TextView) layout.findViewById(R.id.ri_start_station_name);
    final ImageView stat2Pic = (ImageView) layout.findViewById(R.id.ri_end_station_image);
    final TextView stat2Name = (TextView) layout.findViewById(R.id.ri_end_station_name);
    final TextView rTime = (TextView) layout.findViewById(R.id.ri_time);
    final TextView rTrans = (TextView) layout.findViewById(R.id.ri_transitions);
    final TextView rStats = (TextView) layout.findViewById(R.id.ri_stations);
    final TextView rDist = (TextView) layout.findViewById(R.id.ri_km_distance);
    final StationType from = selRoute.getFirst().getStation();
    final StationType to = selRoute.getLast().getStation();
    final Long routeTime = selRoute.getRouteTimeSecs();
    final Integer routeWalks = selRoute.getRouteTransitWalksCount();
    final Integer routeStationsNumber = selRoute.getRouteSize();
    // Formats the seconds part as zero-padded "mm:ss" taken modulo one hour, e.g. 3725 s gives
    // "02:05". Null route time would throw on unboxing here.
    String humanTime = new StringBuilder().append(routeTime / 60 % 60 > 9 ? "" : "0").append(((Long) (routeTime / 60 % 60)).toString()).append(':')
        .append(routeTime % 60 > 9 ? "" : "0").append(((Long) (routeTime % 60)).toString()).toString();
    // Routes of an hour or more get the whole hours prefixed without padding, so 3725 s becomes
    // "1:02:05". Shorter routes keep the bare "mm:ss".
    if (routeTime / 60 > 59) {
      humanTime = new StringBuilder().append(routeTime / 60 / 60).append(":").append(humanTime).toString();
    }
    final double routeDist = selRoute.getRouteDistanceMetres();
    final String km = res.getString(R.string.km_trunc);
    final String miles = res.getString(R.string.miles);
    // Scales the metric distance by 1.2 and rounds to whole metres before dividing, so 10000 m
    // shows as "12.0" km. The miles figure uses the same 1.2 factor times 0.621371192, giving
    // "7.456" for 10000 m.
    String humanDist = new StringBuilder().append((Math.round(1.2 * routeDist) / 1000.)).append(km).append(" (")
        .append((Math.round(1.2 * routeDist * 0.621371192) / 1000.)).append(miles).append(')').toString();
    stat1Pic.setImageDrawable(Painter.getIconFromStr(from.getIcon(), this));
    stat2Pic.setImageDrawable(Painter.getIconFromStr(to.getIcon(), this));
    stat1Name.setText(from.getName().getName());
    stat2Name.setText(to.getName().getName());
    rTime.setText(humanTime);
    rTrans.setText(routeWalks.toString());
    rStats.setText(routeStationsNumber.toString());
    rDist.setText(humanDist);
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(layout);
    builder.setInverseBackgroundForced(true);
    builder.setTitle(R.string.cur_route_msg);
    builder.setIcon(R.drawable.ic_button_exchange);
    builder.setCancelable(true);
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(DialogInterface dialog) {
        app.setAlertedDialog(AlertedDialog.NONE);
      }
    });
    builder.setPositiveButton(R.string.fav_stat_ok_button_txt, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        app.setAlertedDialog(AlertedDialog.NONE);
      }
    });
    builder.setNegativeButton(R.string.more_route_info, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        app.setAlertedDialog(AlertedDialog.NONE);
        // The state is cleared first and the next dialog sets its own state, so only one route
        // dialog is recorded at a time.
        alert.dismiss();
        showIfNeededRouteInfo2Dialog(true);
      }
    });
    // The created dialog is kept in the shared field so the "more info" button can dismiss it
    // before switching to the station-list dialog.
    alert = builder.create();
    // The alerted state is set before showing, and every cancel or button path resets it to NONE,
    // so a restored activity knows whether to reopen this dialog.
    app.setAlertedDialog(AlertedDialog.DLG_ROUTE_INFO);
    alert.show();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    // A new intent resets the sizes to -1 so they are measured again for the new content.
    screenWidth = -1;
    screenHeight = -1;
    imageWidth = -1;
    imageHeight = -1;
  }

  /**
   * Show detailed route info (station list) if needed
   */
  @SuppressWarnings("deprecation")
  public void showIfNeededRouteInfo2Dialog(final boolean isForCycle) {
    // Same reopen rule as the summary dialog, keyed on the station-list state instead.
    if (!isForCycle && app.getAlertedDialog() != AlertedDialog.DLG_ROUTE_INFO2) {
      return;
    }
    final Way selRoute = app.getSelectedRoute();
    if (selRoute == null) {
      UICommons.showErrToast(this, getResources().getString(R.string.route_info_route_not_selected_msg), Gravity.TOP | Gravity.LEFT, 5, 5);
      return;
    }
    // Walks the linked route from its first node and builds two parallel lists, one row per entry.
    // Every added row in one list gets a matching time in the other, so the adapter sees equal
    // lengths.
    Way iRoute = selRoute.getFirst();
    List<StationType> stats = new ArrayList<StationType>();
    List<Long> timezzz = new ArrayList<Long>();
    while (iRoute != null) {
      String trainIcon = UICommons.getTrainIcon(iRoute);
      String lineName = UICommons.getLineName(iRoute);
      if (trainIcon != null) {
        if (!SubwaySearch.isMayRouteBuild(this)) {
          // Without route building allowed, the train icon is replaced by one of "train_1" to
          // "train_5", picked from the current time.
          trainIcon = "train_" + String.valueOf(System.currentTimeMillis() % 5 + 1);
        }
        StationType walkSt = new StationType();
        NameType nt = new NameType();
        // Placeholder rows use a three-space name so they carry only an icon or line name. Their
        // time is 0.
        nt.setName("   ");
        walkSt.setName(nt);
        walkSt.setIcon(trainIcon);
        if (lineName != null) {
          walkSt.setFavName(lineName);
        }
        stats.add(walkSt);
        // Placeholder rows record zero time, so only real stations show an elapsed time.
        timezzz.add(0L);
      } else {
        if (lineName != null) {
          StationType walkSt = new StationType();
          NameType nt = new NameType();
          nt.setName("   ");
          walkSt.setName(nt);
          walkSt.setFavName(lineName);
          stats.add(walkSt);
          timezzz.add(0L);
        }
      }
      stats.add(iRoute.getStation());
      timezzz.add(iRoute.getRouteTimeSecsToCurrent());
      // The walk flag is a boxed Boolean, so it is null-checked before unboxing. A walk row is
      // added after the station it leaves from.
      if (iRoute.getNextWalkTransit() != null && iRoute.getNextWalkTransit()) {
        StationType walkSt = new StationType();
        NameType nt = new NameType();
        nt.setName("   ");
        walkSt.setName(nt);
        walkSt.setIcon("ic_list_walk");
        stats.add(walkSt);
        timezzz.add(0L);
      }
      iRoute = iRoute.getNext();
    }

    final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View layout = inflater.inflate(R.layout.route_info_dlg2, (ViewGroup) findViewById(R.id.route_info2));

    final ListView lv2 = (ListView) layout.findViewById(R.id.id_small_station_list);

    if (lv2 != null) {
      // The list is only filled when the layout contains it. A missing list view leaves the dialog
      // without rows.
      lv2.setWillNotDraw(true);
      lv2.setAdapter(new SmallStationAdapter(this, R.layout.small_custom_list_row, stats, app, timezzz));
    }

    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(layout);
    builder.setInverseBackgroundForced(true);
    builder.setTitle(R.string.cur_route_msg);
    builder.setIcon(R.drawable.ic_button_exchange);
    builder.setCancelable(true);
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(DialogInterface dialog) {
        app.setAlertedDialog(AlertedDialog.NONE);
      }
    });
    builder.setPositiveButton(R.string.fav_stat_ok_button_txt, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        app.setAlertedDialog(AlertedDialog.NONE);
      }
    });
    builder.setNegativeButton(R.string.less_route_info, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        // Switching back to the summary goes through the cycle path, which shows it whatever state
        // is recorded.
        app.setAlertedDialog(AlertedDialog.NONE);
        alert.dismiss();
        showIfNeededRouteInfoDialog(true);
      }
    });
    alert = builder.create();
    app.setAlertedDialog(AlertedDialog.DLG_ROUTE_INFO2);
    alert.show();
  }

  /** Determines whether one Location reading is better than the current Location fix
   * @param location  The new Location that you want to evaluate
   */
  boolean isBetterLocation(final Location location) {
    if (location == null) {
      // A missing location is never better
      return false;
    }
    if (currentBestLocation == null) {
      // A new location is always better than no location
      return true;
    }

    // Check whether the new location fix is newer or older
    final long timeDelta = location.getTime() - currentBestLocation.getTime();
    // Two minutes in milliseconds separates a much newer or much older fix from one near the same
    // time.
    final boolean isSignificantlyNewer = timeDelta > 120000L;
    final boolean isSignificantlyOlder = timeDelta < -120000L;
    final boolean isNewer = timeDelta > 0;

    // If it's been more than two minutes since the current location, use the new location
    // because the user has likely moved
    if (isSignificantlyNewer) {
      return true;
      // If the new location is more than two minutes older, it must be worse
    } else if (isSignificantlyOlder) {
      return false;
    }

    // Check whether the new location fix is more or less accurate
    final int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
    final boolean isLessAccurate = accuracyDelta > 0;
    final boolean isMoreAccurate = accuracyDelta < 0;
    // A fix over 200 m less precise is still accepted when newer and from the same provider.
    final boolean isSignificantlyLessAccurate = accuracyDelta > 200;

    // Check if the old and new location are from the same provider
    final boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

    // Determine location quality using a combination of timeliness and accuracy
    return isMoreAccurate 
        || isNewer && !isLessAccurate 
        || isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
  }

  /** Checks whether two providers are the same */
  private boolean isSameProvider(final String provider1, final String provider2) {
    // Null-safe equality: two null providers count as the same.
    return provider1 == null ? provider2 == null : provider1.equals(provider2);
  }

  public void showTraceRouteDlg() {
    final Resources res = getResources();
    final Way selRoute = app.getSelectedRoute();
    if (selRoute == null) {
      UICommons.showErrToast(this, res.getString(R.string.route_info_route_not_selected_msg), Gravity.TOP | Gravity.LEFT, 5, 5);
      return;
    }
    final long showedTimes = Prefs.readLong(AppPreference.SET_GO_ROUTE_DLG_SHOWED_CNT, this);
    // After more than ten showings of the explanation dialog, tracking starts directly without
    // asking. Until then each showing bumps the counter by one.
    if (showedTimes > 10) {
      if (view != null) {
        app.setAlertedDialog(AlertedDialog.NONE);
        disableCurPosAnimation();
        // Tracking starts after a one-second delay on the image view's queue. The foreground check
        // then skips it if the activity has left the screen meanwhile.
        view.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (foreground) {
              app.sayByVoice(app.getSpeakText(R.string.speach_engine_start_route_tracking));
              enableCurPosAnimation();
              curPosition = new RouteFollowerTimer(MainScreen.this, selRoute, false, null);
              curPosition.start();
              // GPS is only switched on when no manager or listener exists yet. The listen flag is
              // cleared first so the toggle turns it on.
              if (gpsLm == null || locationLis == null) {
                app.setListenGps(false);
                gpsOnOff(true);
              }
            }
          }
        }, 1000);
      }
    } else {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      // The counter is written before the dialog shows, so a cancelled dialog still counts as
      // shown.
      prefs.edit().putLong(AppPreference.SET_GO_ROUTE_DLG_SHOWED_CNT.getValue(), showedTimes + 1).commit();
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.trace_route_dlg_title);
      builder.setMessage(R.string.trace_route_dlg_msg);
      builder.setCancelable(true);
      builder.setIcon(android.R.drawable.ic_dialog_map);
      builder.setPositiveButton(R.string.btn_continue_txt, new DialogInterface.OnClickListener() {
        @SuppressWarnings("synthetic-access")
        @Override
        public void onClick(DialogInterface dialog, int id) {
          if (view != null) {
            app.setAlertedDialog(AlertedDialog.NONE);
            disableCurPosAnimation();
            view.postDelayed(new Runnable() {
              @Override
              public void run() {
                if (foreground) {
                  app.sayByVoice(app.getSpeakText(R.string.speach_engine_start_route_tracking));
                  enableCurPosAnimation();
                  curPosition = new RouteFollowerTimer(MainScreen.this, selRoute, false, null);
                  curPosition.start();
                  if (gpsLm == null || locationLis == null) {
                    app.setListenGps(false);
                    gpsOnOff(true);
                  }
                }
              }
            }, 1000);
            dialog.dismiss();
          }
        }
      });
      builder.setNegativeButton(R.string.dialog_downl_map_cancel_btn, new DialogInterface.OnClickListener() {
        @SuppressWarnings("synthetic-access")
        @Override
        public void onClick(DialogInterface dialog, int id) {
          app.setAlertedDialog(AlertedDialog.NONE);
          dialog.dismiss();
        }
      });
      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @SuppressWarnings("synthetic-access")
        @Override
        public void onCancel(DialogInterface dialog) {
          app.setAlertedDialog(AlertedDialog.NONE);
          dialog.dismiss();
        }
      });
      alert = builder.create();
      // This dialog records the nearest-station state rather than a trace-route state, and every
      // button and cancel path resets it to NONE.
      app.setAlertedDialog(AlertedDialog.DLG_SEL_NEAREST_STAT);
      alert.show();
    }
  }

  public void updateCurrentPosition(final MapPositionType pos) {
    final float targetX = mapToScreenX(pos.getX());
    final float targetY = mapToScreenY(pos.getY());
    float picWidth;
    // The marker size follows the screen density in dpi: 32, 40 or 48 px for 120, 160 or 240, and
    // 64 px for any other value.
    if (dpi == 120) {
      picWidth = 32;
    } else if (dpi == 160) {
      picWidth = 40;
    } else if (dpi == 240) {
      picWidth = 48;
    } else {
      // any other density
      picWidth = 64;
    }
    // The marker is shown while its centre lies within half a marker width beyond any screen edge,
    // so a partly visible marker still draws. Otherwise it is hidden.
    if (targetX > (0 - (picWidth / 2)) && targetX < (screenWidth + (picWidth / 2))
        && targetY > (0 - (picWidth / 2)) && targetY < (screenHeight + (picWidth / 2))) {
      showCurPosAni();
      final RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int) picWidth, (int) picWidth);
      // The left and top margins place the marker's centre on the target point, e.g. target 100
      // with a 48 px marker gives a margin of 76.
      rlp.setMargins((int) (targetX - (picWidth / 2)), (int) (targetY - (picWidth / 2)), 0, 0);
      if (curPosAnimation != null) {
        curPosAnimation.setLayoutParams(rlp);
      }
    } else {
      hideCurPosAni();
    }
  }

  /**
   * Returns the screen point at the centre of the current position marker, or null if unavailable
   * @param app 
   */
  public MapPositionType getNavyPointXy(final App app) {
    // Returns null when the activity is in the background, the marker view does not exist, or it
    // has no layout params.
    if (foreground) {
      if (curPosAnimation != null) {
        if (app.isTraceRoute() && curPosition != null) {
          // While tracing a route, the position is refreshed first so the marker params read below
          // are current.
          curPosition.forceUpdate();
        }
        long x = 0;
        long y = 0;
        final RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) curPosAnimation.getLayoutParams();
        if (rlp != null) {
          // The centre is the margin plus half the size, which reverses the offset applied in
          // updateCurrentPosition.
          x = rlp.width / 2 + rlp.leftMargin;
          y = rlp.height / 2 + rlp.topMargin;
          MapPositionType mpt = new MapPositionType();
          mpt.setX(x);
          mpt.setY(y);
          return mpt;
        }
      }
    }
    return null;
  }
}
