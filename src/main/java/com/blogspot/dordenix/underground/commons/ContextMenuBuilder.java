/*
 * Builds the icon context menus for the map screen and the favourites screen: choosing among
 * several tapped stations, a station's action menu, point-of-interest categories and places, route
 * sending, recent routes, the search and position markers, route endpoints, map objects, and
 * stations near an address. Most methods follow the same steps. They build icon menu items, each
 * with a click listener, hand the list to the icon menu factory, and store the resulting dialog in
 * the screen's alert field. They then mark a dialog as open in the shared app state before showing
 * it. Listeners read and write the app's clicked, search, from and to stations, so a follow-up
 * menu depends on the clicked station being set before it opens. Many listeners defer their next
 * step with a delayed post on the screen view, and drop it when that view is null.
 */
package com.blogspot.dordenix.underground.commons;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;

import com.blogspot.dordenix.underground.App;
import com.blogspot.dordenix.underground.FavouritesScreen;
import com.blogspot.dordenix.underground.MainScreen;
import com.blogspot.dordenix.underground.NYCNextTrain;
import com.blogspot.dordenix.underground.R;
import com.blogspot.dordenix.underground.StationSchemeEditor;
import com.blogspot.dordenix.underground.async.BackgroundTaskExecutor;
import com.blogspot.dordenix.underground.async.tasks.DcSchedulesLoader;
import com.blogspot.dordenix.underground.async.tasks.LaTimetablesLoader;
import com.blogspot.dordenix.underground.async.tasks.LondonSchedulesLoader;
import com.blogspot.dordenix.underground.async.tasks.LondonTubeInfoLoader;
import com.blogspot.dordenix.underground.compatability.LocaleCpb;
import com.blogspot.dordenix.underground.custom.ctxmenu.IconContextMenu;
import com.blogspot.dordenix.underground.custom.ctxmenu.IconContextMenuItem;
import com.blogspot.dordenix.underground.enums.AlertedDialog;
import com.blogspot.dordenix.underground.enums.AppPreference;
import com.blogspot.dordenix.underground.jaxb.FavRoute;
import com.blogspot.dordenix.underground.jaxb.LinkType;
import com.blogspot.dordenix.underground.jaxb.MapObjects;
import com.blogspot.dordenix.underground.jaxb.MapPositionType;
import com.blogspot.dordenix.underground.jaxb.Mlcc;
import com.blogspot.dordenix.underground.jaxb.StationType;
import com.blogspot.dordenix.underground.jaxb.Way;
import com.blogspot.dordenix.underground.view.LocalTrains;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Holds no state of its own beyond the app reference. Every menu works on the screen passed in and
 * on the app's shared stations, routes and dialog marker.
 */
public final class ContextMenuBuilder {

    /**
     * Shared application state used by every method: city data, the station list, the route
     * endpoints, the clicked and search stations, and the open-dialog marker.
     */
    final App app;
    /**
     * Each *_PACKAGE names an external station-scheme app for one city, and each matching
     * *_ACTIVITY appends the same ".StationSchemeActivity" class name to it.
     * showMetroStationScheme picks one pair by the current city, and the Kiev pair is its fallback
     * for any city that is not Moscow, Piter or Minsk.
     */
    public static final String KI_METRO_STATIONS_PACKAGE
            = "com.blogspot.dordenix.underground.other.kiev.stations";
    public static final String KI_METRO_STATIONS_ACTIVITY = ContextMenuBuilder.KI_METRO_STATIONS_PACKAGE
            + ".StationSchemeActivity";
    public static final String MOS_METRO_STATIONS_PACKAGE
            = "com.blogspot.dordenix.underground.other.moscow.stations";
    public static final String MOS_METRO_STATIONS_ACTIVITY = ContextMenuBuilder.MOS_METRO_STATIONS_PACKAGE
            + ".StationSchemeActivity";
    public static final String MI_METRO_STATIONS_PACKAGE
            = "com.blogspot.dordenix.underground.other.minsk.stations";
    public static final String MI_METRO_STATIONS_ACTIVITY = ContextMenuBuilder.MI_METRO_STATIONS_PACKAGE
            + ".StationSchemeActivity";
    public static final String PI_METRO_STATIONS_PACKAGE
            = "com.blogspot.dordenix.underground.other.piter.stations";
    public static final String PI_METRO_STATIONS_ACTIVITY = ContextMenuBuilder.PI_METRO_STATIONS_PACKAGE
            + ".StationSchemeActivity";

    /**
     * Only keeps the app reference. No menu is built until one of the show methods is called with
     * a screen.
     */
    public ContextMenuBuilder(final App app) {
        this.app = app;
    }

    /**
     * Shows a "refine your choice" menu when a tap hits several stations, with one item per
     * station whose id is that station's id. x and y are passed, with the screen view, to the menu
     * factory. forceMenu is passed on to showStationCtxMenu when the chosen station is not already
     * a marker.
     */
    public void showNearestClckStationsCtxMenu(final MainScreen ctx, final List<StationType> clickedStations,
            final boolean forceMenu, final int x, final int y) {
        final List<IconContextMenuItem> iconicItems = new ArrayList<IconContextMenuItem>();
        final Resources res = ctx.getResources();
        for (final StationType st : clickedStations) {
            // The item icon comes from the station's own icon string, so stations of different
            // lines look different in the list.
            final Drawable drw = Painter.getIconFromStr(st.getIcon(), ctx);
            final OnClickListener clis = new OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialogInterface, final int i) {
                    // The dialog is being answered, so the open-dialog marker is cleared before
                    // any follow-up menu sets it again.
                    app.setAlertedDialog(AlertedDialog.NONE);
                    StationType clickedStation = null;
                    // The handler treats i as the chosen item's id. Items carry station ids, so id
                    // 0 is read as a map object rather than a station. It is matched against the
                    // city's map objects by both name and icon, and the first match opens
                    // showMoCtxMenu and leaves the handler, which skips the layer sync. With no
                    // match, clickedStation stays null and only the sync below runs.
                    if (i == 0) { // mapObject
                        final List<MapObjects> mojs = app.getCity().getMapObjects();
                        if (mojs != null) {
                            for (final MapObjects moj : mojs) {
                                final String mojName = moj.getName();
                                final String mojIcon = moj.getIcon();
                                if (mojName.equals(st.getName().getName()) && mojIcon.equals(st.getIcon())) {
                                    showMoCtxMenu(ctx, moj);
                                    return;
                                }
                            }
                        }
                    } else {
                        // Any other id is looked up in the station list and stored as the clicked
                        // station, which showStationCtxMenu later reads from app state. A null
                        // result skips every marker branch.
                        clickedStation = SubwaySearch.findStationById(Long.valueOf(i), app.getStations());
                        app.setClickedStation(clickedStation);
                    }
                    if (clickedStation != null) {
                        // The order is search marker, then route start, then route finish, then a
                        // plain station. A tap on a station that is already a marker replays that
                        // marker's click instead of opening the station menu. Each branch posts
                        // its action 150 ms later on the screen view, and returns early, skipping
                        // the sync, when the view is gone.
                        if (clickedStation.equals(app.getSearchStation())) {
                            if (ctx.view == null) {
                                return;
                            }
                            ctx.view.postDelayed(new Runnable() {
                                public void run() {
                                    // The search animation may have been cleared during the 150 ms
                                    // delay, so it is checked again before its click is replayed.
                                    if (ctx.searchAnimation != null) {
                                        ctx.searchAnimation.performClick();
                                    }
                                }
                            }, 150);
                        } else if (clickedStation.equals(app.getFromStation())) {
                            if (ctx.view == null) {
                                return;
                            }
                            ctx.view.postDelayed(new Runnable() {
                                public void run() {
                                    ctx.routeStartPoint.performClick();
                                }
                            }, 150);
                        } else if (clickedStation.equals(app.getToStation())) {
                            if (ctx.view == null) {
                                return;
                            }
                            ctx.view.postDelayed(new Runnable() {
                                public void run() {
                                    ctx.routeFinishPoint.performClick();
                                }
                            }, 150);
                        } else {
                            if (ctx.view == null) {
                                return;
                            }
                            ctx.view.postDelayed(new Runnable() {
                                public void run() {
                                    // Only a station that matches no marker reaches the full
                                    // station menu. forceMenu false still lets that method take
                                    // its fast-select path.
                                    showStationCtxMenu(ctx, forceMenu);
                                }
                            }, 150);
                        }
                    }
                    // Reached on every path that did not return above, including the unmatched
                    // map-object case, so the object layer picks up the new clicked station.
                    ctx.syncObjectLayerToMain(false); // sync clicked station
                }
            };
            // The station id becomes the item id, and the handler above receives it as i. A
            // station with id 0 would therefore be handled as a map object.
            final IconContextMenuItem item = new IconContextMenuItem(st.getId().getId(),
                    st.getName().getName(), drw, clis, null);
            iconicItems.add(item);
        }
        // Create the dialog :
        ctx.alert = IconContextMenu.createMenu(ctx, res.getString(R.string.refine_your_choice),
                iconicItems, null, ctx.view, x, y);
        // When the factory returns null, nothing is shown and the open-dialog marker is left as it
        // was.
        if (ctx.alert != null) {
            app.setAlertedDialog(AlertedDialog.DLG_SEL_NEAREST_STAT);
            ctx.alert.show();
        }
    }

    /**
     * @param ctx
     *            - main screen context
     * @param forceMenu
     *            - if false - we can go to fast select station if it was configured
     * */
    public void showStationCtxMenu(final MainScreen ctx, final boolean forceMenu) {
        final Resources res = ctx.getResources();
        // The station comes from app state, not from a parameter. Callers here set the clicked
        // station before calling, as the nearest-station handler and the search marker's station
        // item do.
        final StationType clcStat = app.getClickedStation();
        final Boolean isFastStationSelect = Prefs.readBoolean(AppPreference.SET_LONG_TAP_MENU, ctx);
        // Fast select applies only when the menu is not forced and the long-tap preference is on.
        // The station fills the first empty endpoint, start before finish, and the route is
        // rebuilt. If both endpoints are already set, nothing changes and no menu opens either.
        if (!forceMenu && isFastStationSelect) {
            if (app.getFromStation() == null) {
                app.setFromStation(clcStat);
                ctx.enableRouteStartPoint();
                ctx.buildRouteIfNeeded(false);
            } else {
                if (app.getToStation() == null) {
                    app.setToStation(clcStat);
                    ctx.enableRouteFinishPoint();
                    ctx.buildRouteIfNeeded(false);
                }
            }
            return;
        }

        final List<LinkType> links = clcStat.getTransitionToStation();
        final List<StationType> clickedStations = new ArrayList<StationType>();
        if (links != null) {
            for (final LinkType link : links) {
                final Long stId = link.getLinkedTo().getId();
                final StationType toStation = SubwaySearch.findStationById(stId, app.getStations());
                clickedStations.add(toStation);
            }
        }
        // Opens the first-level POI category menu after a 150 ms post. That menu's own-place item
        // later reads the clicked station, which is still this station.
        final OnClickListener poiLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                if (ctx.view == null) {
                    return;
                }
                ctx.view.postDelayed(new Runnable() {
                    public void run() {
                        showPOIFirstCtxMenu(ctx);
                    }
                }, 150);
            }
        };
        // The route start and finish listeners read the clicked station when the item is clicked,
        // not the captured clcStat. They use whatever app state holds at that moment, then enable
        // the marker and rebuild the route if needed.
        final OnClickListener fromLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                app.setFromStation(app.getClickedStation());
                ctx.enableRouteStartPoint();
                ctx.buildRouteIfNeeded(false);
            }
        };
        final OnClickListener toLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                app.setToStation(app.getClickedStation());
                ctx.enableRouteFinishPoint();
                ctx.buildRouteIfNeeded(false);
            }
        };
        // Opens the favourite-station dialog after the delay. That dialog is given no station
        // here, so it relies on the clicked station still being set.
        final OnClickListener favLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                if (ctx.view == null) {
                    return;
                }
                ctx.view.postDelayed(new Runnable() {
                    public void run() {
                        ctx.showIfNeededFavStationDialog(true);
                    }
                }, 150);
            }
        };
        // Passes the captured station to the save dialog, so the dialog's target does not depend
        // on later changes to the clicked station.
        final OnClickListener imHereLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                if (ctx.view == null) {
                    return;
                }
                ctx.view.postDelayed(new Runnable() {
                    public void run() {
                        ctx.showGsmStationSaveDlg(clcStat);
                    }
                }, 150);
            }
        };
        // After the delay it checks again that the screen is in front and that a warning exists
        // for this station. The stored text is split at its first '=' into a bracketed tag and a
        // body, so "Closed=Works tonight" shows as "[Closed] Works tonight". Text without '=' only
        // gets a leading "[".
        final OnClickListener badLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                if (ctx.view == null) {
                    return;
                }
                ctx.view.postDelayed(new Runnable() {
                    public void run() {
                        if (!ctx.isForeground()) {
                            return;
                        }
                        final Map<StationType, String> bads = app.getBadStations();
                        if (bads == null || bads.isEmpty()) {
                            return;
                        }
                        final String desc = bads.get(clcStat);
                        if (desc != null) {
                            final String msg = "[" + desc.replaceFirst("=", "] ");
                            UICommons.showErrToast(ctx, msg, Gravity.TOP | Gravity.LEFT, 5, 5);
                        }
                    }
                }, 150);
            }
        };
        // Opens a please-wait progress dialog before starting the timetable loader in the
        // background, keyed by the station's numeric id. Both steps are skipped when the screen is
        // no longer in front.
        final OnClickListener timeTablesLaLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                if (ctx.view == null) {
                    return;
                }
                ctx.view.postDelayed(new Runnable() {
                    public void run() {
                        if (!ctx.isForeground()) {
                            return;
                        }
                        ctx.showProgressDlg(R.string.please_wait);
                        final LaTimetablesLoader ltl = new LaTimetablesLoader(ctx, clcStat.getId().getId());
                        (new BackgroundTaskExecutor()).execute(ltl);
                    }
                }, 150);
            }
        };
        // Starts the NYCNextTrain screen with the station name, the name of the line that
        // findLineOfStation returns for it, and a flag telling Seoul from New York, then finishes
        // the map screen.
        final OnClickListener nextTrainNYLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                if (ctx.view != null) {
                    ctx.view.postDelayed(new Runnable() {
                        public void run() {
                            if (!ctx.isForeground()) {
                                return;
                            }
                            final Intent myIntent = new Intent(ctx, NYCNextTrain.class);
                            myIntent.putExtra("name", clcStat.getName().getName());
                            myIntent.putExtra("line", SubwaySearch.findLineOfStation(clcStat, app.getCurCity())
                                    .getName().getName());
                            myIntent.putExtra("isSeoul", LocaleCpb.isSeoul(app));
                            UICommons.startActivity(ctx, myIntent);
                            ctx.finish();
                        }
                    }, 150);
                }
            }
        };
        // Same pattern as the LA loader, but the loader receives the app, the screen and the whole
        // station object.
        final OnClickListener timeTablesDcLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                if (ctx.view == null) {
                    return;
                }
                ctx.view.postDelayed(new Runnable() {
                    public void run() {
                        if (!ctx.isForeground()) {
                            return;
                        }
                        ctx.showProgressDlg(R.string.please_wait);
                        final DcSchedulesLoader dcdl = new DcSchedulesLoader(app, ctx, clcStat);
                        (new BackgroundTaskExecutor()).execute(dcdl);
                    }
                }, 150);
            }
        };
        // Same pattern again, with the London loader given the screen and the station. The item is
        // offered only for stations that station2LineCode maps to a line.
        final OnClickListener timeTablesLondonLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                if (ctx.view == null) {
                    return;
                }
                ctx.view.postDelayed(new Runnable() {
                    public void run() {
                        if (!ctx.isForeground()) {
                            return;
                        }
                        ctx.showProgressDlg(R.string.please_wait);
                        final LondonSchedulesLoader lsl = new LondonSchedulesLoader(ctx, clcStat);
                        (new BackgroundTaskExecutor()).execute(lsl);
                    }
                }, 150);
            }
        };
        // Captures clcStat and starts the external scheme app only if the screen is still in front
        // after the delay. A missing app leads to the install prompt in showMetroStationScheme.
        final OnClickListener mosMetroStationSchemeLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                if (ctx.view == null) {
                    return;
                }
                ctx.view.postDelayed(new Runnable() {
                    public void run() {
                        if (!ctx.isForeground()) {
                            return;
                        }
                        showMetroStationScheme(clcStat, ctx);
                    }
                }, 150);
            }
        };
        // The development scheme editor opens at once, with no delay and no view or foreground
        // check.
        final OnClickListener metroStationSchemeLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                UICommons.startActivity(ctx, new Intent(ctx, StationSchemeEditor.class));
            }
        };
        // Opens the station's schedules URL with a generic view intent. The item is added only
        // when that URL is not null.
        final OnClickListener schedulesLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(clcStat.getSchedulesUrl()));
                UICommons.startActivity(ctx, browserIntent);
            }
        };
        // Item ids are fixed per action and unique within this menu. None of these listeners reads
        // its id, so the ids do not affect behaviour.
        final IconContextMenuItem routeFromHere = new IconContextMenuItem(1L,
                res.getString(R.string.station_menu_route_from), res.getDrawable(R.drawable.ic_list_route_from_here),
                fromLis, null);
        final IconContextMenuItem routeToHere = new IconContextMenuItem(2L,
                res.getString(R.string.station_menu_route_to), res.getDrawable(R.drawable.ic_list_route_to_here),
                toLis, null);
        final IconContextMenuItem favStation = new IconContextMenuItem(3L,
                res.getString(R.string.station_menu_do_favorite), res.getDrawable(R.drawable.ic_list_favorites),
                favLis, null);
        final IconContextMenuItem poi = new IconContextMenuItem(5L, res.getString(R.string.st_menu_poi), res
                .getDrawable(R.drawable.poi_icon), poiLis, null);
        final IconContextMenuItem imHere = new IconContextMenuItem(6L, res.getString(R.string.ctx_menu_im_here),
                res.getDrawable(R.drawable.ic_target), imHereLis, null);
        final IconContextMenuItem badSt = new IconContextMenuItem(7L, res.getString(R.string.london_show_warnings),
                res.getDrawable(R.drawable.red_circle), badLis, null);
        final IconContextMenuItem timeTablesLa = new IconContextMenuItem(8L, res.getString(R.string.la_timetables),
                res.getDrawable(R.drawable.time), timeTablesLaLis, null);
        final IconContextMenuItem timeTablesDc = new IconContextMenuItem(9L, res.getString(R.string.next_train),
                res.getDrawable(R.drawable.time), timeTablesDcLis, null);
        final IconContextMenuItem mosMetroStationScheme = new IconContextMenuItem(10L,
                res.getString(R.string.station_scheme), res.getDrawable(R.drawable.scheme), mosMetroStationSchemeLis,
                null);
        final IconContextMenuItem nextTrainNY = new IconContextMenuItem(11L, res.getString(R.string.next_train),
                res.getDrawable(R.drawable.time), nextTrainNYLis, null);
        final IconContextMenuItem metroStationScheme = new IconContextMenuItem(12L,
                res.getString(R.string.station_scheme), res.getDrawable(R.drawable.scheme), metroStationSchemeLis,
                null);

        final IconContextMenuItem scheduled = new IconContextMenuItem(13L,
                res.getString(R.string.la_timetables), res.getDrawable(R.drawable.time), schedulesLis, null);
        final IconContextMenuItem timeTablesLondon = new IconContextMenuItem(14L,
                res.getString(R.string.next_train), res.getDrawable(R.drawable.time), timeTablesLondonLis, null);
        final List<IconContextMenuItem> iconicItems = new ArrayList<IconContextMenuItem>();
        iconicItems.add(routeFromHere);
        iconicItems.add(routeToHere);
        // kiev + mos + msc + piter metro stations schemes
        if ((LocaleCpb.isMapOfMoscow(app) || LocaleCpb.isPiter(app) || LocaleCpb.isMinsk(app) || LocaleCpb
                .isKiev(app)) && (!Prefs.readBoolean(AppPreference.SET_DEV_TOOLS, ctx))) {
            // The scheme viewer is offered for Moscow, Piter, Minsk or Kiev only while dev tools
            // are off. With dev tools on, the editor item below takes its place for every city, so
            // at most one scheme item is ever listed.
            iconicItems.add(mosMetroStationScheme);
        }
        if (Prefs.readBoolean(AppPreference.SET_DEV_TOOLS, ctx)) { // development tools
            iconicItems.add(metroStationScheme);
        }
        iconicItems.add(favStation);
        iconicItems.add(poi);
        iconicItems.add(imHere);
        // LA uses the timetable loader only when the station has no schedules URL. A station with
        // a URL instead gets the generic schedules item at the end, which shares the same
        // timetable label, so LA never lists both.
        if (LocaleCpb.isLosAngeles(app) && clcStat.getSchedulesUrl() == null) {
            iconicItems.add(timeTablesLa);
        }
        if (LocaleCpb.isWashington(app)) {
            iconicItems.add(timeTablesDc);
        }
        if (LocaleCpb.isLondon(app)) {
            // London gets the next-train item only when the station maps to a line code. Otherwise
            // the London loader would have no line to ask for.
            if (LondonTubeInfoLoader.station2LineCode(clcStat) != null) {
                iconicItems.add(timeTablesLondon);
            }
        }
        // Warnings need two things: the city must support bad-station info, and this station must
        // have an entry in the map that badLis reads.
        if (LocaleCpb.hasStationsBadInfo(app)) {
            final Map<StationType, String> bads = app.getBadStations();
            if (bads != null && bads.containsKey(clcStat)) {
                iconicItems.add(badSt);
            }
        }
        // New York and Seoul share one next-train item. The Seoul flag in its intent tells them
        // apart.
        if (LocaleCpb.isNewYork(app) || LocaleCpb.isSeoul(app)) {
            iconicItems.add(nextTrainNY);
        }
        if (clcStat.getSchedulesUrl() != null) {
            iconicItems.add(scheduled);
        }
        // Create the dialog :
        final int x = ctx.mapToScreenAbsX(clcStat.getMap().getX().longValue());
        // Both coordinates come from the station's map point, converted to absolute screen
        // coordinates. They are passed to the factory with the view and the station icon as
        // header.
        final int y = ctx.mapToScreenAbsY(clcStat.getMap().getY().longValue());
        ctx.alert = IconContextMenu.createMenu(ctx, clcStat.getName().getName(), iconicItems,
                Painter.getIconFromStr(clcStat.getIcon(), ctx), ctx.view, x, y);
        if (ctx.alert != null) {
            app.setAlertedDialog(AlertedDialog.DLG_SEL_NEAREST_STAT);
            ctx.alert.show();
        }
    }

    /**
     * Opens the first POI menu. It has six category items that open showSecondLevelPOICtxMenu with
     * category indexes 0 to 5, and a seventh item for adding the user's own place near the clicked
     * station. It is reached from the station menu, so the clicked station is already set.
     */
    public void showPOIFirstCtxMenu(final MainScreen ctx) {
        final Resources res = ctx.getResources();
        final OnClickListener myLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                if (ctx.view == null) {
                    return;
                }
                ctx.view.postDelayed(new Runnable() {
                    public void run() {
                        // The clicked station is read again after the delay and the step is
                        // skipped if it is gone. Otherwise the city-object editor opens with a
                        // null object, the near-POI hint and that station.
                        if (app.getClickedStation() != null) {
                            final StationType clickedStation = app.getClickedStation();
                            UICommons.showEditCityObj(ctx, null, ctx.getString(R.string.near_poi_hint), clickedStation);
                        }
                    }
                }, 150);
            }
        };
        final OnClickListener otherLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                if (ctx.view == null) {
                    return;
                }
                ctx.view.postDelayed(new Runnable() {
                    public void run() {
                        // "Other" maps to category index 5, the last category with a second-level
                        // list. Index 6 is the own-place entry handled above.
                        showSecondLevelPOICtxMenu(ctx, 5);
                    }
                }, 150);
            }
        };
        final OnClickListener sportLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                if (ctx.view == null) {
                    return;
                }
                ctx.view.postDelayed(new Runnable() {
                    public void run() {
                        showSecondLevelPOICtxMenu(ctx, 0);
                    }
                }, 150);
            }
        };
        final OnClickListener intertLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                if (ctx.view == null) {
                    return;
                }
                ctx.view.postDelayed(new Runnable() {
                    public void run() {
                        showSecondLevelPOICtxMenu(ctx, 1);
                    }
                }, 150);
            }
        };
        final OnClickListener foodLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                if (ctx.view == null) {
                    return;
                }
                ctx.view.postDelayed(new Runnable() {
                    public void run() {
                        showSecondLevelPOICtxMenu(ctx, 2);
                    }
                }, 150);
            }
        };
        final OnClickListener shopsLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                if (ctx.view == null) {
                    return;
                }
                ctx.view.postDelayed(new Runnable() {
                    public void run() {
                        showSecondLevelPOICtxMenu(ctx, 3);
                    }
                }, 150);
            }
        };
        final OnClickListener touristLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                if (ctx.view == null) {
                    return;
                }
                ctx.view.postDelayed(new Runnable() {
                    public void run() {
                        showSecondLevelPOICtxMenu(ctx, 4);
                    }
                }, 150);
            }
        };
        // Only the language code of the current locale selects the tables. ru, es, fr and de have
        // their own, and every other language falls back to English. In each table, index 0 to 6
        // matches the item ids and category indexes used here.
        final String lang = res.getConfiguration().locale.getLanguage();
        String sportTitle;
        String intertTitle;
        String foodTitle;
        String shopTitle;
        String touristTitle;
        String otherTitle;
        String myTitle;
        if ("ru".equalsIgnoreCase(lang)) {
            sportTitle = PoiPlacesRedirector.CATEGORIES[0];
            intertTitle = PoiPlacesRedirector.CATEGORIES[1];
            foodTitle = PoiPlacesRedirector.CATEGORIES[2];
            shopTitle = PoiPlacesRedirector.CATEGORIES[3];
            touristTitle = PoiPlacesRedirector.CATEGORIES[4];
            otherTitle = PoiPlacesRedirector.CATEGORIES[5];
            myTitle = PoiPlacesRedirector.CATEGORIES[6];
        } else if ("es".equalsIgnoreCase(lang)) {
            sportTitle = PoiPlacesRedirector.CATEGORIES_ES[0];
            intertTitle = PoiPlacesRedirector.CATEGORIES_ES[1];
            foodTitle = PoiPlacesRedirector.CATEGORIES_ES[2];
            shopTitle = PoiPlacesRedirector.CATEGORIES_ES[3];
            touristTitle = PoiPlacesRedirector.CATEGORIES_ES[4];
            otherTitle = PoiPlacesRedirector.CATEGORIES_ES[5];
            myTitle = PoiPlacesRedirector.CATEGORIES_ES[6];
        } else if ("fr".equalsIgnoreCase(lang)) {
            sportTitle = PoiPlacesRedirector.CATEGORIES_FR[0];
            intertTitle = PoiPlacesRedirector.CATEGORIES_FR[1];
            foodTitle = PoiPlacesRedirector.CATEGORIES_FR[2];
            shopTitle = PoiPlacesRedirector.CATEGORIES_FR[3];
            touristTitle = PoiPlacesRedirector.CATEGORIES_FR[4];
            otherTitle = PoiPlacesRedirector.CATEGORIES_FR[5];
            myTitle = PoiPlacesRedirector.CATEGORIES_FR[6];
        } else if ("de".equalsIgnoreCase(lang)) {
            sportTitle = PoiPlacesRedirector.CATEGORIES_DE[0];
            intertTitle = PoiPlacesRedirector.CATEGORIES_DE[1];
            foodTitle = PoiPlacesRedirector.CATEGORIES_DE[2];
            shopTitle = PoiPlacesRedirector.CATEGORIES_DE[3];
            touristTitle = PoiPlacesRedirector.CATEGORIES_DE[4];
            otherTitle = PoiPlacesRedirector.CATEGORIES_DE[5];
            myTitle = PoiPlacesRedirector.CATEGORIES_DE[6];
        } else {
            sportTitle = PoiPlacesRedirector.CATEGORIES_EN[0];
            intertTitle = PoiPlacesRedirector.CATEGORIES_EN[1];
            foodTitle = PoiPlacesRedirector.CATEGORIES_EN[2];
            shopTitle = PoiPlacesRedirector.CATEGORIES_EN[3];
            touristTitle = PoiPlacesRedirector.CATEGORIES_EN[4];
            otherTitle = PoiPlacesRedirector.CATEGORIES_EN[5];
            myTitle = PoiPlacesRedirector.CATEGORIES_EN[6];
        }
        // Item ids equal the category index. Each listener carries its own fixed index, so putting
        // entertainment before sport in the list below changes only the display order.
        final IconContextMenuItem sport = new IconContextMenuItem(0L, sportTitle, res.getDrawable(R.drawable.sport),
                sportLis, null);
        final IconContextMenuItem intert = new IconContextMenuItem(1L, intertTitle, res.getDrawable(R.drawable.ic_fun),
                intertLis, null);
        final IconContextMenuItem food = new IconContextMenuItem(2L, foodTitle, res.getDrawable(R.drawable.ic_eat),
                foodLis, null);
        final IconContextMenuItem shops = new IconContextMenuItem(3L, shopTitle, res.getDrawable(R.drawable.ic_shoping),
                shopsLis, null);
        final IconContextMenuItem tourists = new IconContextMenuItem(4L, touristTitle, res.getDrawable(R.drawable.ic_bus),
                touristLis, null);
        final IconContextMenuItem another = new IconContextMenuItem(5L, otherTitle, res.getDrawable(R.drawable.poi_icon),
                otherLis, null);
        // The own-place entry is the only item built with no icon.
        final IconContextMenuItem my = new IconContextMenuItem(6L, myTitle, null, myLis, null);
        final List<IconContextMenuItem> iconicItems = new ArrayList<IconContextMenuItem>();
        iconicItems.add(intert);
        iconicItems.add(sport);
        iconicItems.add(food);
        iconicItems.add(shops);
        iconicItems.add(tourists);
        iconicItems.add(another);
        iconicItems.add(my);
        // Unlike the tap menus, no anchor view or coordinates are passed. The menu is titled with
        // the POI label and uses the POI icon as header.
        ctx.alert = IconContextMenu.createMenu(ctx, res.getString(R.string.st_menu_poi), iconicItems,
                res.getDrawable(R.drawable.poi_icon), null, null, null);
        app.setAlertedDialog(AlertedDialog.DLG_SEL_NEAREST_STAT);
        ctx.alert.show();
    }

    /**
     * m is a category index from 0 to 5. The number of items comes from the Russian table's row
     * POIS[m], and the other language tables are read with the same n, so every table needs at
     * least that many entries in row m.
     */
    public void showSecondLevelPOICtxMenu(final MainScreen ctx, final int m) {
        final Resources res = ctx.getResources();
        final int nSize = PoiPlacesRedirector.POIS[m].length;
        final List<IconContextMenuItem> iconicItems = new ArrayList<IconContextMenuItem>();
        final String lang = res.getConfiguration().locale.getLanguage();
        for (int i = 0; i < nSize; ++i) {
            // n copies the loop index so each listener keeps its own place index. The listener's i
            // parameter shadows the loop variable and is not what it uses.
            final int n = i;
            final OnClickListener poiLis = new OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int i) {
                    // The category and place indexes select the search, with no custom text. When
                    // the redirect reports false, an error toast with the maps-absent message is
                    // shown.
                    if (!PoiPlacesRedirector.redirectCustom(m, n, ctx, null, null)) {
                        UICommons.showErrToast(ctx, res.getString(R.string.poi_google_maps_absent),
                                Gravity.TOP | Gravity.LEFT, 5, 5);
                    }
                }
            };
            String s;
            if ("ru".equalsIgnoreCase(lang)) {
                s = PoiPlacesRedirector.POIS[m][n];
            } else if ("es".equalsIgnoreCase(lang)) {
                s = PoiPlacesRedirector.POIS_ES[m][n];
            } else if ("fr".equalsIgnoreCase(lang)) {
                s = PoiPlacesRedirector.POIS_FR[m][n];
            } else if ("de".equalsIgnoreCase(lang)) {
                s = PoiPlacesRedirector.POIS_DE[m][n];
            } else {
                s = PoiPlacesRedirector.POIS_EN[m][n];
            }
            final IconContextMenuItem menuItem = new IconContextMenuItem((long) n, s, res
                    .getDrawable(R.drawable.yellow_circle), poiLis, null);
            iconicItems.add(menuItem);
        }
        // The title goes through the same ru, es, fr, de, English chain for category m. The header
        // icon follows the index: 0 sport, 1 fun, 2 eat, 3 shopping, 4 bus, and anything else,
        // including 5, the POI icon.
        ctx.alert = IconContextMenu.createMenu(ctx,
                "ru".equalsIgnoreCase(lang) ? PoiPlacesRedirector.CATEGORIES[m]
                        : "es".equalsIgnoreCase(lang) ? PoiPlacesRedirector.CATEGORIES_ES[m]
                                : "fr".equalsIgnoreCase(lang) ? PoiPlacesRedirector.CATEGORIES_FR[m]
                                        : "de".equalsIgnoreCase(lang) ? PoiPlacesRedirector.CATEGORIES_DE[m]
                                                : PoiPlacesRedirector.CATEGORIES_EN[m], iconicItems,
                res.getDrawable(m == 0 ? R.drawable.sport
                        : m == 1 ? R.drawable.ic_fun
                                : m == 2 ? R.drawable.ic_eat : m == 3 ? R.drawable.ic_shoping
                                        : m == 4 ? R.drawable.ic_bus : R.drawable.poi_icon), null, null, null);
        app.setAlertedDialog(AlertedDialog.DLG_SEL_NEAREST_STAT);
        ctx.alert.show();
    }

    /**
     * Offers two ways to share the selected route. Both build a plain-text send intent with the
     * route's SMS text and subject and open a chooser. The picture option also attaches an image
     * file.
     */
    public void showSendRouteCtxMenu(final MainScreen ctx) {
        final Resources res = ctx.getResources();
        final OnClickListener txtLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                // The selected route is read when the item is clicked, so a route cleared after
                // the menu opened ends in the not-selected error toast instead.
                final Way selRoute = app.getSelectedRoute();
                if (selRoute == null) {
                    UICommons.showErrToast(ctx, res.getString(R.string.route_info_route_not_selected_msg),
                            Gravity.TOP | Gravity.LEFT, 5, 5);
                } else {
                    final String sms = selRoute.buildSms(res);
                    final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, res.getString(R.string.send_route_email_subj));
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, sms);
                    UICommons.startActivity(ctx, Intent.createChooser(intent, res
                            .getString(R.string.send_route_email_send_with)));
                }
            }
        };
        final OnClickListener picLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                // The caching toast appears at once. The real work then waits 300 ms, twice the
                // delay used elsewhere, and runs only if the screen is still in front.
                UICommons.showWarnToast(ctx, res.getString(R.string.local_trains_saving_to_cache), Gravity.TOP
                        | Gravity.CENTER_HORIZONTAL, 0, 50);
                if (ctx.view == null) {
                    return;
                }
                ctx.view.postDelayed(new Runnable() {
                    public void run() {
                        if (!ctx.isForeground()) {
                            return;
                        }
                        final Way selRoute = app.getSelectedRoute();
                        if (selRoute == null) {
                            UICommons.showErrToast(ctx, res.getString(R.string.route_info_route_not_selected_msg),
                                    Gravity.TOP | Gravity.LEFT, 5, 5);
                        } else {
                            final String sms = selRoute.buildSms(res);
                            final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, res
                                    .getString(R.string.send_route_email_subj));
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, sms);
                            // The PNG is attached only when the bitmap check returns true. Its
                            // path is the fixed file lastSentRoute.png in the .metro24 folder at
                            // the root of external storage. Otherwise the text is sent alone, as
                            // with the text option.
                            if (UICommons.hasGeneratedRouteBitmap(app, ctx)) {
                                final String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                                        + "/.metro24";
                                intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(path,
                                        "lastSentRoute.png")));
                            }
                            UICommons.startActivity(ctx, Intent.createChooser(intent,
                                    res.getString(R.string.send_route_email_send_with)));
                        }
                    }
                }, 300);
            }
        };
        final IconContextMenuItem sendAsText = new IconContextMenuItem(1L, res.getString(R.string.txtRouteSend), res
                .getDrawable(R.drawable.txt), txtLis, null);
        final IconContextMenuItem sendAsPicture = new IconContextMenuItem(2L, res.getString(R.string.picRouteSend), res
                .getDrawable(R.drawable.pic), picLis, null);
        final List<IconContextMenuItem> iconicItems = new ArrayList<IconContextMenuItem>();
        iconicItems.add(sendAsText);
        iconicItems.add(sendAsPicture);
        // Create the dialog
        ctx.alert = IconContextMenu.createMenu(ctx, res.getString(R.string.routeSendTtl), iconicItems, res
                .getDrawable(android.R.drawable.ic_dialog_email), null, null, null);
        app.setAlertedDialog(AlertedDialog.DLG_SEL_NEAREST_STAT);
        ctx.alert.show();
    }

    public void showMapMainCtxMenu(final MainScreen ctx) {
        // This timeout check runs before anything else, even when there turn out to be no recent
        // routes.
        Mlcc.onClickCheckTimeout(ctx, app);
        // last routes
        final List<FavRoute> lastRoutes = app.getS24Database().getLastRoutesList();
        final Resources res = ctx.getResources();
        // A null or empty history shows an info toast and opens no dialog.
        if (lastRoutes == null || lastRoutes.isEmpty()) {
            UICommons.showInfoToast(ctx, res.getString(R.string.msg_no_last_routes), Gravity.TOP
                    | Gravity.CENTER_HORIZONTAL, 0, 5);
            return;
        }
        final List<IconContextMenuItem> iconicItems = new ArrayList<IconContextMenuItem>();
        // lc starts at -1 and is incremented first, so ids run 0, 1, 2 and so on. The handler then
        // uses i directly as a position in lastRoutes.
        Long lc = -1L;
        for (final FavRoute st : lastRoutes) {
            ++lc;
            final OnClickListener clis = new OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int i) {
                    app.setAlertedDialog(AlertedDialog.NONE);
                    // Both endpoints are replaced from the saved route's station ids, each marker
                    // is enabled, and the route is rebuilt once at the end.
                    final FavRoute clickedLastRoute = lastRoutes.get(i);
                    final StationType fromSta = SubwaySearch.findStationById(clickedLastRoute.getStationAId(), app
                            .getStations());
                    final StationType toSta = SubwaySearch.findStationById(clickedLastRoute.getStationBId(), app
                            .getStations());
                    app.setFromStation(fromSta);
                    ctx.enableRouteStartPoint();
                    app.setToStation(toSta);
                    ctx.enableRouteFinishPoint();
                    ctx.buildRouteIfNeeded(false);
                }
            };
            final Drawable drw;
            // The colours cycle by position: 0 to 3 are green, yellow, red, blue, and 4 to 6
            // repeat green, yellow, red. Every position from 7 on is blue, so the sixth route (lc
            // 5) is yellow and the ninth (lc 8) is blue.
            if (lc == 0 || lc == 4) {
                drw = res.getDrawable(R.drawable.green_circle);
            } else if (lc == 1 || lc == 5) {
                drw = res.getDrawable(R.drawable.yellow_circle);
            } else if (lc == 2 || lc == 6) {
                drw = res.getDrawable(R.drawable.red_circle);
            } else {
                drw = res.getDrawable(R.drawable.blue_circle);
            }

            final IconContextMenuItem item = new IconContextMenuItem(lc, st.getFavName(), drw, clis, 14f);
            iconicItems.add(item);
        }
        ctx.alert = IconContextMenu.createMenu(ctx, res.getString(R.string.last_routes_title), iconicItems,
                res.getDrawable(R.drawable.ic_tab_on_route), null, null, null);
        app.setAlertedDialog(AlertedDialog.DLG_SEL_NEAREST_STAT);
        ctx.alert.show();
    }

    /**
     * Menu for the animated search marker. It does nothing when no search station is set, because
     * the title and the listeners all read that station.
     */
    public void showFoundStationCtxMenu(final MainScreen ctx, final boolean forceMenu, final int x, final int y) {
        if (app.getSearchStation() == null) {
            return;
        }
        final Resources res = ctx.getResources();
        // remove selected station
        final OnClickListener clearSearchLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                // Clearing only turns off the search animation on the screen. No app station is
                // changed here.
                ctx.disableSearchAnimation();
            }
        };
        // select new station
        final OnClickListener newSearchLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                ctx.startStationSearch(false);
            }
        };
        // google maps
        final OnClickListener gMapsPoiLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                // The maps query is the screen's metro address plus ", " and the city name, sent
                // with indexes 0 and 0. The same non-blank test decides whether the item is listed
                // at all.
                if (ctx.metroAddress != null && ctx.metroAddress.trim().length() > 0) {
                    PoiPlacesRedirector.redirectCustom(0, 0, ctx, ctx.metroAddress + ", "
                            + app.getCity().getName().getName(), null);
                }
            }
        };
        // station menu
        final OnClickListener stationMenuLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                if (ctx.view == null) {
                    return;
                }
                // The search station becomes the clicked station before the post, because
                // showStationCtxMenu reads the clicked station from app state.
                app.setClickedStation(app.getSearchStation());
                ctx.view.postDelayed(new Runnable() {
                    public void run() {
                        showStationCtxMenu(ctx, forceMenu);
                    }
                }, 150);
            }
        };
        // add station to favourites
        final OnClickListener stationFavLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                if (ctx.view == null) {
                    return;
                }
                // Set for the same reason: the favourite-station dialog works on the clicked
                // station, which must be the searched one here.
                app.setClickedStation(app.getSearchStation());
                ctx.view.postDelayed(new Runnable() {
                    public void run() {
                        ctx.showIfNeededFavStationDialog(true);
                    }
                }, 150);
            }
        };
        final IconContextMenuItem clearSearch = new IconContextMenuItem(1L, res
                .getString(R.string.animated_search_clear), res.getDrawable(android.R.drawable.ic_delete),
                clearSearchLis, null);
        final IconContextMenuItem newSearch = new IconContextMenuItem(2L, res
                .getString(R.string.animated_search_new), res.getDrawable(R.drawable.ic_dialog_search), newSearchLis,
                null);
        final IconContextMenuItem stationMenu = new IconContextMenuItem(3L, res
                .getString(R.string.animated_search_station_menu), res.getDrawable(R.drawable.ic_tab_on_subway_station),
                stationMenuLis, null);
        final IconContextMenuItem stationFav = new IconContextMenuItem(4L, res
                .getString(R.string.station_menu_do_favorite), res.getDrawable(R.drawable.ic_list_favorites),
                stationFavLis, null);
        final IconContextMenuItem gMapsPoi = new IconContextMenuItem(5L, "Google Maps..", res
                .getDrawable(R.drawable.blue_circle), gMapsPoiLis, null);
        // The order is clear, new search, favourite, station menu, then the maps item only when a
        // metro address exists.
        final List<IconContextMenuItem> iconicItems = new ArrayList<IconContextMenuItem>();
        iconicItems.add(clearSearch);
        iconicItems.add(newSearch);
        iconicItems.add(stationFav);
        iconicItems.add(stationMenu);
        if (ctx.metroAddress != null && ctx.metroAddress.trim().length() > 0) {
            iconicItems.add(gMapsPoi);
        }

        // Create the dialog :
        ctx.alert = IconContextMenu.createMenu(ctx, res.getString(R.string.animated_search_title) + ": "
                + app.getSearchStation().getName().getName(), iconicItems, res
                .getDrawable(R.drawable.ic_dialog_search), ctx.view, x, y);
        // As with the other anchored menus, nothing is shown and no marker is set when the factory
        // returns null.
        if (ctx.alert != null) {
            app.setAlertedDialog(AlertedDialog.DLG_SEL_NEAREST_STAT);
            ctx.alert.show();
        }
    }

    /**
     * Menu for the current-position marker. It is shown only while route tracing is on.
     */
    public void showCurPosCtxMenu(final MainScreen ctx, final int x, final int y) {
        if (!app.isTraceRoute()) {
            return;
        }
        final Resources res = ctx.getResources();
        final OnClickListener clearSearchLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                ctx.disableCurPosAnimation();
            }
        };
        final OnClickListener nearObjsLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                // Replays a single tap at the tracked point's map coordinates, with the third flag
                // set to true. When no point is available, nothing happens.
                final MapPositionType navyXy = ctx.getNavyPointXy(app);
                if (navyXy != null) {
                    ctx.processSingleClick(navyXy.getX().longValue(), navyXy.getY().longValue(), true);
                }
            }
        };
        final IconContextMenuItem clearSearch = new IconContextMenuItem(1L, res
                .getString(R.string.ani_cur_pos_clear), res.getDrawable(android.R.drawable.ic_delete), clearSearchLis,
                null);
        final IconContextMenuItem nearObjs = new IconContextMenuItem(2L, res
                .getString(R.string.navy_point_another_obj_nearby), res.getDrawable(R.drawable.yellow_circle),
                nearObjsLis, null);
        final List<IconContextMenuItem> iconicItems = new ArrayList<IconContextMenuItem>();
        iconicItems.add(clearSearch);
        iconicItems.add(nearObjs);

        // Create the dialog :
        ctx.alert = IconContextMenu.createMenu(ctx, res.getString(R.string.trace_route_dlg_title), iconicItems, res
                .getDrawable(android.R.drawable.ic_dialog_map), ctx.view, x, y);
        if (ctx.alert != null) {
            app.setAlertedDialog(AlertedDialog.DLG_SEL_NEAREST_STAT);
            ctx.alert.show();
        }
    }

    /**
     * Menu for a route endpoint marker. It needs a clicked station, which supplies the title, the
     * header icon and the station for the scheme viewer.
     */
    public void showRoutePointCtxMenu(final MainScreen ctx, final int x, final int y) {
        if (app.getClickedStation() == null) {
            return;
        }
        final Resources res = ctx.getResources();

        final OnClickListener onMapMyPosLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                ctx.showTraceRouteDlg();
            }
        };
        // clear route
        final OnClickListener clearRouteLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                // Clearing drops every route result and both endpoints, hides both markers and the
                // drawn route, and re-enables the navigation buttons with progress off. The title
                // is then refreshed to match.
                app.setRoutes(null);
                app.setSelectedRoute(null);
                app.setFromStation(null);
                app.setToStation(null);
                ctx.hideRouteStartPoint();
                ctx.hideRouteFinishPoint();
                ctx.hideRoute();
                ctx.zoomButtonsHide.enableNavyRouteButtons();
                ctx.zoomButtonsHide.setInProgress(false);
                ctx.showInTitle();
            }
        };
        // reverse route
        final OnClickListener backRouteLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                // Both endpoints are read first so they can be swapped. Markers are hidden and
                // re-enabled only for endpoints that are not null, so a route with only a start
                // becomes one with only a finish before the rebuild.
                final StationType fromSt = app.getFromStation();
                final StationType toSt = app.getToStation();
                app.setFromStation(null);
                app.setToStation(null);
                app.setFromStation(toSt);
                app.setToStation(fromSt);
                ctx.hideRouteStartPoint();
                ctx.hideRouteFinishPoint();
                if (app.getFromStation() != null) {
                    ctx.enableRouteStartPoint();
                }
                if (app.getToStation() != null) {
                    ctx.enableRouteFinishPoint();
                }
                ctx.buildRouteIfNeeded(false);
            }
        };
        // fast route info
        final OnClickListener routeInfoLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                if (ctx.view == null) {
                    return;
                }
                ctx.view.postDelayed(new Runnable() {
                    public void run() {
                        // Passing true asks for the route info dialog. The "IfNeeded" check itself
                        // is made inside the screen.
                        ctx.showIfNeededRouteInfoDialog(true);
                    }
                }, 150);
            }
        };
        // add route to fav
        final OnClickListener favRouteLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                if (ctx.view == null) {
                    return;
                }
                ctx.view.postDelayed(new Runnable() {
                    public void run() {
                        ctx.showIfNeededFavRouteDialog(true);
                    }
                }, 150);
            }
        };
        final OnClickListener mosMetroStationSchemeLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                if (ctx.view == null) {
                    return;
                }
                ctx.view.postDelayed(new Runnable() {
                    public void run() {
                        if (!ctx.isForeground()) {
                            return;
                        }
                        // Unlike the station menu, which captures its station, this reads the
                        // clicked station after the delay.
                        showMetroStationScheme(app.getClickedStation(), ctx);
                    }
                }, 150);
            }
        };
        final OnClickListener metroStationSchemeLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                UICommons.startActivity(ctx, new Intent(ctx, StationSchemeEditor.class));
            }
        };
        final IconContextMenuItem clearRoute = new IconContextMenuItem(2L, res
                .getString(R.string.route_point_clear_route), res.getDrawable(android.R.drawable.ic_delete),
                clearRouteLis, null);
        final IconContextMenuItem backRoute = new IconContextMenuItem(3L, res
                .getString(R.string.route_point_back_route), res.getDrawable(R.drawable.ic_button_exchange),
                backRouteLis, null);
        final IconContextMenuItem routeInfo = new IconContextMenuItem(4L, res.getString(R.string.route_point_info), res
                .getDrawable(R.drawable.ic_list_route), routeInfoLis, null);
        final IconContextMenuItem favRoute = new IconContextMenuItem(5L, res.getString(R.string.route_point_fav_route),
                res.getDrawable(R.drawable.ic_list_favorites), favRouteLis, null);
        final IconContextMenuItem onMapMyPos = new IconContextMenuItem(6L, res.getString(R.string.scan_my_position),
                res.getDrawable(R.drawable.time), onMapMyPosLis, null);
        final IconContextMenuItem mosMetroStationScheme = new IconContextMenuItem(7L, res
                .getString(R.string.station_scheme), res.getDrawable(R.drawable.scheme), mosMetroStationSchemeLis,
                null);
        final IconContextMenuItem metroStationScheme = new IconContextMenuItem(8L, res
                .getString(R.string.station_scheme), res.getDrawable(R.drawable.scheme), metroStationSchemeLis,
                null);

        final List<IconContextMenuItem> iconicItems = new ArrayList<IconContextMenuItem>();
        // The order is reverse, info, position scan, clear, an optional scheme item chosen by the
        // same rule as the station menu, then favourite.
        iconicItems.add(backRoute);
        iconicItems.add(routeInfo);
        iconicItems.add(onMapMyPos);
        iconicItems.add(clearRoute);
        // kiev + mos + msc + piter metro stations schemes
        if ((LocaleCpb.isMapOfMoscow(app) || LocaleCpb.isPiter(app) || LocaleCpb.isMinsk(app) || LocaleCpb
                .isKiev(app)) && (!Prefs.readBoolean(AppPreference.SET_DEV_TOOLS, ctx))) {
            iconicItems.add(mosMetroStationScheme);
        }
        if (Prefs.readBoolean(AppPreference.SET_DEV_TOOLS, ctx)) { // development tools
            iconicItems.add(metroStationScheme);
        }
        iconicItems.add(favRoute);
        // Create the dialog :
        final int iconId = app.getClickedStation().equals(app.getFromStation()) ? R.drawable.ic_list_route_from_here
                : R.drawable.ic_list_route_to_here;
        // The header icon is the start-point icon when the clicked station is the route start.
        // Otherwise it is the finish icon, including when the station matches neither endpoint.
        ctx.alert = IconContextMenu.createMenu(ctx, res.getString(R.string.route_point_ctx_menu_title) + ": "
                + app.getClickedStation().getName().getName(), iconicItems, res.getDrawable(iconId), ctx.view, x, y);
        if (ctx.alert != null) {
            app.setAlertedDialog(AlertedDialog.DLG_SEL_NEAREST_STAT);
            ctx.alert.show();
        }
    }

    /**
     * Menu for a selected favourites entry. Every action works on the screen's own current
     * selection. Delete and edit are posted 150 ms later through the tab host.
     */
    public void showFavItemCtxMenu(final FavouritesScreen ctx) {
        final Resources res = ctx.getResources();
        // create shortcut
        final OnClickListener createShortcutLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                ctx.createShortcut();
            }
        };
        // show on map
        final OnClickListener showOnMapLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                ctx.showOnMap();
            }
        };
        // delete from fav
        final OnClickListener deleteLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                ctx.tabHost.postDelayed(new Runnable() {
                    public void run() {
                        ctx.showIfNeededDelFavDlg(true);
                    }
                }, 150);
            }
        };
        final OnClickListener editLis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                ctx.tabHost.postDelayed(new Runnable() {
                    public void run() {
                        ctx.edit();
                    }
                }, 150);
            }
        };
        final IconContextMenuItem showOnMap = new IconContextMenuItem(1L, res
                .getString(R.string.fav_scr_menu_show_on_map), res.getDrawable(R.drawable.ic_dialog_search),
                showOnMapLis, null);
        final IconContextMenuItem edit = new IconContextMenuItem(2L, res.getString(R.string.fav_menu_edit_route), res
                .getDrawable(R.drawable.file), editLis, null);
        final IconContextMenuItem delete = new IconContextMenuItem(3L, res.getString(R.string.fav_scr_menu_del), res
                .getDrawable(android.R.drawable.ic_delete), deleteLis, null);
        final IconContextMenuItem createShortcut = new IconContextMenuItem(4L, res
                .getString(R.string.fav_menu_cr_shortcut), res.getDrawable(android.R.drawable.star_big_on),
                createShortcutLis, null);
        // The order is show on map, edit, shortcut, delete, so the destructive action comes last.
        final List<IconContextMenuItem> iconicItems = new ArrayList<IconContextMenuItem>();
        iconicItems.add(showOnMap);
        iconicItems.add(edit);
        iconicItems.add(createShortcut);
        iconicItems.add(delete);

        // Create the dialog :
        ctx.alert = IconContextMenu.createMenu(ctx, res.getString(R.string.selected_item), iconicItems, null, null,
                null, null);
        app.setAlertedDialog(AlertedDialog.DLG_SEL_NEAREST_STAT);
        ctx.alert.show();
    }

    /**
     * Menu for a map object: one item per property, with ids counting up from 1, then fixed-id
     * items for a walking route to the object and a map search for it. It is anchored at the
     * object's map position.
     */
    public void showMoCtxMenu(final MainScreen ctx, final MapObjects mo) {
        Long l = 1L;
        final List<IconContextMenuItem> iconicItems = new ArrayList<IconContextMenuItem>();
        for (final StationType st : mo.getProperties()) {
            final String name = st.getName().getName();
            final String icon = st.getIcon();
            // Each property is held as a StationType whose favourite-name field carries the link
            // that its item opens.
            final String url = st.getFavName();
            final OnClickListener lis = new OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int i) {
                    // The LocalTrains screen is used, finishing the map screen, when either the
                    // object or the property has the "elektrichka" icon. It receives the link and
                    // the object name. Any other property opens its link with a view intent.
                    if ("elektrichka".equals(mo.getIcon()) || "elektrichka".equals(icon)) {
                        final Intent myIntent = new Intent(ctx, LocalTrains.class);
                        myIntent.putExtra("url", url);
                        myIntent.putExtra("name", mo.getName());
                        UICommons.startActivity(ctx, myIntent);
                        ctx.finish();
                    } else {
                        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        UICommons.startActivity(ctx, browserIntent);
                    }
                }
            };
            final IconContextMenuItem item = new IconContextMenuItem(l, name, Painter.getIconFromStr(icon, ctx),
                    lis, null);
            iconicItems.add(item);
            ++l;
        }
        final OnClickListener lis = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                // A walking route needs a start, so without a route start point only an error
                // toast is shown.
                if (app.getFromStation() == null) {
                    UICommons.showErrToast(ctx, ctx.getResources().getString(R.string.get_mo_route_no_start_point),
                            Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 5);
                    return;
                }
                String append = "";
                // For "elektrichka" objects a fixed prefix word is placed before the object name
                // in the search text.
                if ("elektrichka".equals(mo.getIcon())) {
                    append = "\u041f\u043b\u0430\u0442\u0444\u043e\u0440\u043c\u0430 ";
                }
                // The start is the route start's "latitude,longitude", for example "55.75,37.61".
                // The destination is the object's geocode when it has one, otherwise prefix, name,
                // ", " and the city name.
                final String from = app.getFromStation().getGps().getLatitude().getLatitude().toString()
                        + ","
                        + app.getFromStation().getGps().getLongitude().getLongitude().toString();
                UICommons.buildWalkRoute(from, mo.getGeoCode() == null
                        ? append + mo.getName() + ", " + app.getCity().getName().getName() : mo.getGeoCode(), ctx,
                        false);
            }
        };
        final IconContextMenuItem item = new IconContextMenuItem(485028L, ctx.getString(R.string.get_mo_route_to), ctx
                .getResources().getDrawable(R.drawable.ic_list_route_to_here), lis, null);
        iconicItems.add(item);
        // google maps
        final OnClickListener lis2 = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                String append = "";
                if ("elektrichka".equals(mo.getIcon())) {
                    append = "\u041f\u043b\u0430\u0442\u0444\u043e\u0440\u043c\u0430 ";
                }
                // Builds a geo URI centred on 0,0 with zoom 23, whose query is the geocode or the
                // name-and-city text used for walking routes.
                final String to = "geo:0,0?z=23&q="
                        + (mo.getGeoCode() == null
                                ? append + mo.getName() + ", " + app.getCity().getName().getName() : mo.getGeoCode());
                final boolean useYandex = LocaleCpb.isYandexMapsInsteadGoogle(app);
                // When the city prefers the alternative map app and it finds the place, that ends
                // the action. Otherwise control falls through to the maps activity below.
                if (useYandex) {
                    final String yandexPoi = append + mo.getName();
                    if (PoiPlacesRedirector.findInYandex(ctx, yandexPoi, app.getCity().getName().getName())) {
                        return;
                    }
                }
                final Intent googleMapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(to));
                // The maps activity is named explicitly, so a device without it throws, and the
                // catch turns that into an error toast.
                googleMapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

                try {
                    UICommons.startActivity(ctx, googleMapIntent);
                } catch (final ActivityNotFoundException e) {
                    UICommons.showErrToast(ctx, ctx.getResources().getString(R.string.poi_google_maps_absent),
                            Gravity.TOP | Gravity.LEFT, 5, 5);
                }
            }
        };
        final IconContextMenuItem gmapsPoi = new IconContextMenuItem(485029L, ctx.getString(R.string.get_mo_map_search), ctx
                .getResources().getDrawable(R.drawable.blue_circle), lis2, null);
        iconicItems.add(gmapsPoi);
        ctx.alert = IconContextMenu.createMenu(ctx, mo.getName(), iconicItems, Painter.getIconFromStr(mo.getIcon(),
                ctx), ctx.view, ctx.mapToScreenAbsX(mo.getX().longValue()), ctx.mapToScreenAbsY(mo.getY().longValue()));
        if (ctx.alert != null) {
            app.setAlertedDialog(AlertedDialog.DLG_SEL_NEAREST_STAT);
            ctx.alert.show();
        }
    }

    /**
     * Lists stations near an address, which serves as the menu title, each with its approximate
     * distance. Choosing one makes it the search station, and the screen is flagged to move there.
     */
    public void showSelectStationsCtxMenu(final MainScreen ctx, final Collection<StationType> clickedStations,
            final String address) {
        final List<IconContextMenuItem> iconicItems = new ArrayList<IconContextMenuItem>();
        final Resources res = ctx.getResources();
        for (final StationType st : clickedStations) {
            final Drawable drw = Painter.getIconFromStr(st.getIcon(), ctx);
            final OnClickListener clis = new OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialogInterface, final int i) {
                    app.setAlertedDialog(AlertedDialog.NONE);
                    // i is again treated as the station id given to the item. When the lookup
                    // succeeds, it becomes both the clicked and the search station and sets the
                    // screen's moveToSearch flag.
                    final StationType clickedStation = SubwaySearch.findStationById(Long.valueOf(i), app
                            .getStations());
                    app.setClickedStation(clickedStation);
                    if (clickedStation != null) {
                        app.setSearchStation(clickedStation);
                        ctx.moveToSearch = true;
                    }
                }
            };
            // Units follow the city setting: metres as stored, or feet by dividing by 0.3048. For
            // example, 150 m becomes 150 / 0.3048 = 492.1, truncated to 492. A null distance shows
            // as 0.
            final boolean isMetres = !LocaleCpb.isMilesInsteadMetres(app);
            final String metresOrFootes = isMetres ? res.getString(R.string.txt_metres) : res
                    .getString(R.string.funtes);
            final double distance = st.getDistance() == null ? 0.0 : st.getDistance().doubleValue();
            final long distanceStd = (long) (distance / (isMetres ? 1.0 : 0.3048));
            // The title has two lines: the station name, then "(~492 " plus the unit word from
            // resources and ")".
            final String title = st.getName().getName() + "\n" + "(~" + distanceStd + " "
                    + metresOrFootes + ")";
            final IconContextMenuItem item = new IconContextMenuItem(st.getId().getId(), title, drw, clis, null);
            iconicItems.add(item);
        }
        // Create the dialog :
        ctx.alert = IconContextMenu.createMenu(ctx, address, iconicItems, null, null, null, null);
        app.setAlertedDialog(AlertedDialog.DLG_SEL_NEAREST_STAT);
        ctx.alert.show();
    }

    void showMetroStationScheme(final StationType station, final MainScreen ctx) {
        final String pkgName;
        if (LocaleCpb.isMapOfMoscow(app)) {
            pkgName = ContextMenuBuilder.MOS_METRO_STATIONS_PACKAGE;
        } else if (LocaleCpb.isPiter(app)) {
            pkgName = ContextMenuBuilder.PI_METRO_STATIONS_PACKAGE;
        } else if (LocaleCpb.isMinsk(app)) {
            pkgName = ContextMenuBuilder.MI_METRO_STATIONS_PACKAGE;
        } else {
            pkgName = ContextMenuBuilder.KI_METRO_STATIONS_PACKAGE;
        }
        final String actName;
        if (LocaleCpb.isMapOfMoscow(app)) {
            actName = ContextMenuBuilder.MOS_METRO_STATIONS_ACTIVITY;
        } else if (LocaleCpb.isPiter(app)) {
            actName = ContextMenuBuilder.PI_METRO_STATIONS_ACTIVITY;
        } else if (LocaleCpb.isMinsk(app)) {
            actName = ContextMenuBuilder.MI_METRO_STATIONS_ACTIVITY;
        } else {
            actName = ContextMenuBuilder.KI_METRO_STATIONS_ACTIVITY;
        }
        final Intent extViewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("station://" + station.getId().getId()));
        extViewIntent.setClassName(pkgName, actName);
        // If that app is not installed, a cancelable dialog offers to open its store page for the
        // same package. If no store app handles that either, an error toast is shown. Cancel only
        // dismisses the dialog.
        try {
            UICommons.startActivity(ctx, extViewIntent);
        } catch (final ActivityNotFoundException e) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(R.string.station_scheme_dwnld_dialog_title);
            builder.setMessage(R.string.station_scheme_dwnld_dialog_msg);
            builder.setCancelable(true);
            builder.setIcon(android.R.drawable.ic_dialog_map);
            builder.setPositiveButton(R.string.dialog_downl_map_ok_btn, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.dismiss();
                    final Uri marketUri = Uri.parse("market://details?id=" + pkgName);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
                    try {
                        // launch market
                        UICommons.startActivity(ctx, intent);
                    } catch (final ActivityNotFoundException e1) {
                        UICommons.showErrToast(ctx, ctx.getResources().getString(R.string.market_not_found_msg),
                                Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 5);
                    }
                }
            });
            builder.setNegativeButton(R.string.dialog_downl_map_cancel_btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.dismiss();
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
