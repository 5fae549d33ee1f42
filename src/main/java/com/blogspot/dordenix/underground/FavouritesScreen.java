/*
 * Shows the user's saved favourite routes and favourite stations in two tabs, and lets the user
 * open a selection on the map screen, edit or delete it, or add a home-screen shortcut for a
 * route. A tap in either list stores the choice in selectedFavRoute or selectedFavStation, and
 * each options-menu action uses whichever selection belongs to selectedTab; a long press also
 * selects a row before opening a context menu. The edit dialogs and the delete confirmation are
 * tracked through the application's alerted-dialog state: a show method records its dialog there,
 * the cancel path and a completed save or delete reset it to NONE, and onWindowFocusChanged
 * reopens any dialog still recorded. The selections and the tab are also written to the instance
 * state, so both survive the activity being recreated, and each dialog that saves or deletes data
 * rebuilds its tab's list afterwards.
 */
package com.blogspot.dordenix.underground;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.TimePicker;

import com.blogspot.dordenix.underground.commons.ContextMenuBuilder;
import com.blogspot.dordenix.underground.commons.Painter;
import com.blogspot.dordenix.underground.commons.SubwaySearch;
import com.blogspot.dordenix.underground.commons.UICommons;
import com.blogspot.dordenix.underground.enums.AlertedDialog;
import com.blogspot.dordenix.underground.exception.NotUniqueException;
import com.blogspot.dordenix.underground.jaxb.FavRoute;
import com.blogspot.dordenix.underground.jaxb.FavStation;
import com.blogspot.dordenix.underground.jaxb.LineType;
import com.blogspot.dordenix.underground.jaxb.StationType;
import com.blogspot.dordenix.underground.view.FavRoutesListAdapter;
import com.blogspot.dordenix.underground.view.FavStatListAdapter;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public final class FavouritesScreen extends TabActivity {

    /**
     * Tag of the routes tab. tabNameToIndex maps it to index 0 because this tab is added first,
     * and the tab-change listener receives this same string.
     */
    static final String FAV_ROUTES   	  = "fav_routes";
    /**
     * Tag of the stations tab, index 1 as the second tab added. showOnMap, createShortcut and
     * delete throw IllegalStateException for any selectedTab that is neither tag.
     */
    static final String FAV_STATIONS      = "fav_stations";
    
    /**
     * Id of the station tapped in the stations list. It is null until a row is chosen and again
     * after that station is deleted; showIfNeededFavStationDialog looks the station up by this id.
     */
    Long    selectedFavStation              = null;
    /**
     * Route tapped in the routes list, or null when none is chosen. Its two station ids drive the
     * map, shortcut, edit and delete actions.
     */
    FavRoute   selectedFavRoute             = null;
    /**
     * Tag of the visible tab. The tab-change listener keeps it current and onSaveInstanceState
     * saves it; it starts on the routes tag.
     */
    String  selectedTab                 = FAV_ROUTES;

    /**
     * Last dialog created by a show method, kept so onPause can dismiss it.
     */
    public Dialog         alert           = null;
    public TabHost tabHost         		  = null;
    /**
     * Builds the long-press context menu for either list; created in onCreate.
     */
    public ContextMenuBuilder ctxBuilder  = null;


    /**
     * Sets up the layout, restores the selection and tab, and builds the two tabs. When
     * UICommons.isRestartOnDied returns true, all of this is skipped and the fields keep their
     * declared values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);



        // Replaces the default transition with a fade-in, the same animation pair that
        // onBackPressed uses when leaving.
        overridePendingTransition(R.anim.fade_in, R.anim.disappear);

        if(!UICommons.isRestartOnDied(this)) {

            setContentView(R.layout.favourites);

            ctxBuilder = new ContextMenuBuilder((App) getApplication());

            final Resources res = getResources();


            // A non-null bundle comes from a recreated activity and holds the values written by
            // onSaveInstanceState. A first start falls back to no selection on the routes tab.
            if(savedInstanceState != null) {
                selectedFavStation = (Long) savedInstanceState.getSerializable("selectedFavStation");
                selectedFavRoute   = (FavRoute) savedInstanceState.getSerializable("selectedFavRoute");
                selectedTab        = (String) savedInstanceState.getSerializable("selectedTab");
            } else {
                selectedFavStation = null;
                selectedFavRoute   = null;
                selectedTab        = FAV_ROUTES;
            }



            tabHost = getTabHost();

            final LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);


            // TabHost calls each factory to create that tab's content, so a list view can be
            // absent when a reInit method runs; both reInit methods check for a null list first.
            TabSpec spec = tabHost.newTabSpec(FAV_ROUTES)
                    .setIndicator(
                            res.getString(R.string.fav_scr_fav_routes_tab_title),
                            res.getDrawable(R.drawable.ic_tab_fav_routes))
                    .setContent(
                            new TabHost.TabContentFactory() {
                                public View createTabContent(String tag) {
                                    return inflater.inflate(
                                            R.layout.routes_list,
                                            (ViewGroup) findViewById(R.id.id_routes_list_fav_root));
                                }
                            });

            tabHost.addTab(spec);



            // Built the same way from the search_list_fav layout, this tab becomes index 1.
            TabSpec spec2 = tabHost.newTabSpec(FAV_STATIONS)
                    .setIndicator(
                            res.getString(R.string.fav_scr_fav_stations_tab_title),
                            res.getDrawable(R.drawable.ic_tab_fav_stations))
                    .setContent(new TabHost.TabContentFactory() {
                        public View createTabContent(String tag) {
                            return inflater.inflate(
                                    R.layout.search_list_fav,
                                    (ViewGroup) findViewById(R.id.id_search_list_fav_root));
                        }
                    });

            tabHost.addTab(spec2);



            // This switch to tab 1 happens before the change listener below is attached, so it
            // refreshes no list by itself.
            tabHost.setCurrentTab(1);

            // From here on, each tab switch records the new tag and rebuilds that tab's list from
            // the application's current favourites.
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

                public void onTabChanged(String tabName) {
                    selectedTab = tabName;
                    if(FAV_ROUTES.equals(selectedTab)) {
                        reInitFavRoutesTab();
                    } else if(FAV_STATIONS.equals(selectedTab)) {
                        reInitFavStatTab();
                    }
                }
            });

            // tabNameToIndex throws IllegalArgumentException if the restored tag is neither known
            // name. TabHost does not notify the listener when the requested tab is already
            // current, as when idx is 1 after the switch above, so the explicit refresh below
            // fills the visible tab in either case.
            int idx = tabNameToIndex(selectedTab);
            tabHost.setCurrentTab(idx);

            if(idx == 1) {
                reInitFavStatTab();
            } else if(idx == 0) {
                reInitFavRoutesTab();
            }
        }



    } 


    /**
     * Dismisses an open dialog while the activity is still in front. The alerted state of the edit
     * and delete dialogs is left unchanged, so onWindowFocusChanged can show them again when the
     * screen returns; only DLG_SEL_NEAREST_STAT is reset here.
     */
    @Override
    protected void onPause() {

        App app = (App) getApplication();
        if(alert != null && app.getAlertedDialog() != AlertedDialog.NONE) {
            if(app.getAlertedDialog() == AlertedDialog.DLG_SEL_NEAREST_STAT) {
                app.setAlertedDialog(AlertedDialog.NONE);
            }
            alert.dismiss();
        }
        super.onPause();
    }


    /**
     * Opens MainScreen for the current selection and finishes this screen. With nothing selected
     * on the current tab, it shows an error toast and stays.
     */
    public void showOnMap() {


        boolean ok = true;

        Intent myIntent = new Intent(this, MainScreen.class);

        if(FAV_ROUTES.equals(selectedTab)) {
            if(selectedFavRoute != null) {
                // The route's station ids are resolved against the application's station list. The
                // results are stored on the application, with earlier route results and the
                // selected route cleared, for MainScreen to read.
                StationType fromStat = SubwaySearch.findStationById(
                        selectedFavRoute.getStationAId(),
                        ((App) getApplication()).getStations());
                StationType toStat = SubwaySearch.findStationById(
                        selectedFavRoute.getStationBId(),
                        ((App) getApplication()).getStations());

                ((App) getApplication()).setFromStation(fromStat);
                ((App) getApplication()).setToStation(toStat);
                ((App) getApplication()).setRoutes(null);
                ((App) getApplication()).setSelectedRoute(null);

                // Only a route sends these extras, including a timestamp of the current time. The
                // station case sends no extras and relies on the search station set on the
                // application.
                myIntent.putExtra("build_route", true);
                myIntent.putExtra("timeStamp", System.currentTimeMillis());
                myIntent.setAction("");
            } else {
                ok = false;
            }
        } else if (FAV_STATIONS.equals(selectedTab)) {

            if(selectedFavStation != null) {

                StationType station = SubwaySearch.findStationById(
                        selectedFavStation, ((App) getApplication()).getStations());

                ((App) getApplication()).setSearchStation(station);
            } else {
                ok = false;
            }

        } else {
            // Reached only if selectedTab holds a value other than the two tags.
            throw new IllegalStateException("Selected tab is unknown!");
        }

        // Starting MainScreen without an animation and then finishing replaces this screen instead
        // of stacking on top of it.
        if(ok) {
            UICommons.startActivityNoAnim(this, myIntent);
            finish();
        } else {
            UICommons.showErrToast(this,
                                   getResources().getString(R.string.fav_scr_not_selected_msg),
                                   Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                                   0, 35);
        }
    }

    /**
     * Asks the launcher to add a home-screen icon that opens StartupScreen with the chosen route's
     * two station ids. Stations cannot be pinned, so the stations tab, like an empty route
     * selection, ends in the failure toast.
     */
    public void createShortcut() {

        boolean ok = true;

        if(FAV_ROUTES.equals(selectedTab)) {
            if(selectedFavRoute != null) {
                Intent shortcutIntent = new Intent();

                // The inner intent is what the icon launches. Its extras carry the route ends as
                // longs under route_from and route_to, plus build_route set to true.
                shortcutIntent.setComponent(
                        new ComponentName(
                                getPackageName(),
                                StartupScreen.class.getName()));
                shortcutIntent.putExtra("build_route", true);
                shortcutIntent.putExtra("route_from", selectedFavRoute.getStationAId());
                shortcutIntent.putExtra("route_to", selectedFavRoute.getStationBId());

                // The outer intent describes the shortcut itself: the launch intent, the route's
                // favourite name as the label, and an icon resource from this package.
                Intent intent = new Intent();
                intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, selectedFavRoute.getFavName());

                intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                        Intent.ShortcutIconResource.fromContext(
                                FavouritesScreen.this, R.drawable.icon2_map));
                // Delivered as a broadcast with the launcher's install-shortcut action.
                // sendBroadcast returns no result, so success is never reported and only failure
                // shows a toast.
                intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

                getApplicationContext().sendBroadcast(intent);
            } else {
                ok = false;
            }
        } else if (FAV_STATIONS.equals(selectedTab)) {
        	ok = false;
        } else {
            throw new IllegalStateException("Selected tab is unknown!");
        }

        if(!ok) {
            UICommons.showErrToast(this,
    				getResources().getString(R.string.fav_menu_cr_shortcut_failed),
    				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 35);
        }
    }
    
    
    /**
     * Back starts a fresh MainScreen and finishes this screen. Returning true marks the key as
     * handled, so super.onKeyDown is not called for it; other keys keep the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if(keyCode == KeyEvent.KEYCODE_BACK) {

            Intent myIntent = new Intent(this, MainScreen.class);
            UICommons.startActivity(this, myIntent);
            finish();

            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }



    /**
     * Returns the id chosen in the stations list, or null when none is chosen.
     */
    public Long getSelectedFavStation() {
        return selectedFavStation;
    }

    public FavRoute getSelectedFavRoute() {
        return selectedFavRoute;
    }


    /**
     * Inflates fav_menu; returning true lets the menu be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.fav_menu, menu);

        return true;
    }


    /**
     * Sends the four menu items to their actions, and delete always asks first by forcing the
     * confirmation dialog. Unknown ids go to the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;

        switch (item.getItemId()) {
            case R.id.fav_menu_show_on_map:
                showOnMap();
                break;

            case R.id.fav_menu_edit_this_route:
            	edit();
                break;

            case R.id.fav_menu_add_shortcut:
            	createShortcut();
                break;

            case R.id.fav_menu_del:
                showIfNeededDelFavDlg(true);
                break;

            default:
                processed = super.onOptionsItemSelected(item);
        }

        return processed;

    }


    /**
     * Each time the window regains focus, including after a dialog closes or a recreated activity
     * first appears, any dialog still recorded in the alerted state is shown again. The delete
     * dialog is checked first. An edit dialog reopens only when a selection exists on the matching
     * tab, and each show method returns at once unless its own dialog is the recorded one.
     */
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        if(hasFocus) {

            showIfNeededDelFavDlg(false);

            if(selectedFavRoute != null &&
            		selectedTab.equals(FAV_ROUTES) )
            {
                showIfNeededFavRouteDialog(selectedFavRoute.getStationAId(),
                        selectedFavRoute.getStationBId());
            } else if(selectedFavStation != null
            		&& selectedTab.equals(FAV_STATIONS)) {

                showIfNeededFavStationDialog();
            }
            
        }
    }
    
    /**
     * Sets the alerted state before calling the show method, because each showIfNeeded method
     * opens its dialog only when that state matches. With no selection on the current tab, it
     * shows an error toast instead.
     */
    public void edit() {
        App app = (App) getApplication();
    	
        if(selectedFavRoute != null
                && selectedTab.equals(FAV_ROUTES) )
        {
            app.setAlertedDialog(AlertedDialog.DLG_FAV_ROUTE);
            showIfNeededFavRouteDialog(selectedFavRoute.getStationAId(),
                    selectedFavRoute.getStationBId());
        } else if(selectedFavStation != null
                && selectedTab.equals(FAV_STATIONS)) {
            app.setAlertedDialog(AlertedDialog.DLG_FAV_STATION);
            showIfNeededFavStationDialog();
        } else {
            UICommons.showErrToast(this,
                    getResources().getString(R.string.fav_menu_edit_route_absent),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 35);
        }
    	
    }

    /**
     * Deletes the selection on the current tab from the database by its key, which is two station
     * ids for a route and one id for a station. It then clears the selection, rebuilds the list
     * and reports the outcome in a toast; the confirmation dialog's yes button calls it.
     */
    void delete() {
    	
		boolean ok = true;
    	
        if(FAV_ROUTES.equals(selectedTab)) {
            if(selectedFavRoute != null) {
                ((App) getApplication()).getS24Database().deleteFavRoute(
                		selectedFavRoute.getStationAId(),
                		selectedFavRoute.getStationBId());
                // Cleared before the rebuild so later actions cannot use the deleted route.
                selectedFavRoute = null;
                reInitFavRoutesTab();
            } else {
            	ok = false;
            }
        } else if(FAV_STATIONS.equals(selectedTab)) {
        	if(selectedFavStation != null) {
                ((App) getApplication()).getS24Database().deleteFavStation(
                		selectedFavStation);
                selectedFavStation = null;
                reInitFavStatTab();
        	} else {
        		ok = false;
        	}
        } else {
            throw new IllegalStateException("Selected tab is unknown!");
        }
        
        if(ok) {
        	UICommons.showWarnToast(this,
        			getResources().getString(R.string.fav_scr_menu_delete_ok),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 35);
        } else {
        	UICommons.showErrToast(this,
        			getResources().getString(R.string.fav_scr_not_selected_msg),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 35);
        }
    }


    /**
     * Rebuilds the stations list from the application's favourite stations, or shows the empty
     * message instead. It does nothing while the tab's views are not inflated, since findViewById
     * then returns null.
     */
    void reInitFavStatTab() {

    	final ListView statList 
    		= (ListView) findViewById(R.id.id_search_station_list_fav);
    	final TextView emptyView 
    		= (TextView) findViewById(R.id.id_stat_list_fav_empty);

    	if(statList != null) {

    		statList.setWillNotDraw(true);

    		// A null list counts as empty: the empty message is shown and the list hidden. The
    		// adapter below is still built from that same value.
    		final List<StationType> sts = ((App) getApplication()).getFavStations();
    		if(sts == null || sts.isEmpty()) {
    			emptyView.setVisibility(View.VISIBLE);
    			statList.setVisibility(View.GONE);
    		} else {
    			emptyView.setVisibility(View.GONE);
    			statList.setVisibility(View.VISIBLE);
    		}

            // Each rebuild makes a new adapter, and the click listener below refers to this
            // instance.
            final FavStatListAdapter tmpAda 
        		= new FavStatListAdapter(FavouritesScreen.this, 
        								   R.layout.custom_list_row, 
        								   sts);

            statList.setAdapter(tmpAda);

    		statList.setOnItemClickListener(
    				new AdapterView.OnItemClickListener() {

    					public void onItemClick(
    							AdapterView<?> adapterView, 
    							View view, 
    							int position, 
    							long id) 
    					{
    						// The position indexes the application's current favourite list, and
    						// getId().getId() gives the long station id that is stored as the
    						// selection.
    						selectedFavStation = ((App) getApplication()).
    											 getFavStations().
    											 get(position).
    											 getId().getId();
    						// Redraws the rows so the adapter can mark the newly
    						// chosen one.
    						tmpAda.notifyDataSetChanged();
    					}

    				});
    		
    		// A long press also selects the row and then opens the context menu for it. Returning
    		// true consumes the press, so no normal click follows.
    		statList.setOnItemLongClickListener(
    				new AdapterView.OnItemLongClickListener() {

    					public boolean onItemLongClick(
                                AdapterView<?> adapterView, 
                                View view, 
                                int position, 
                                long id) {
    						selectedFavStation = ((App) getApplication()).
                            										getFavStations().
                            										get(position).
                            										getId().getId();
    						ctxBuilder.showFavItemCtxMenu(FavouritesScreen.this);
                        return true;
                    }
    			    });

            // One params object, filling the parent with zero margins, is given to both the empty
            // message and the list, of which only one is visible.
            final LinearLayout.LayoutParams defaultParams =
                    new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.FILL_PARENT,
                                    LinearLayout.LayoutParams.FILL_PARENT);
            defaultParams.setMargins(0, 0, 0, 0);

            emptyView.setLayoutParams(defaultParams);
            statList.setLayoutParams(defaultParams);

    	}
    }


    /**
     * Shows the delete confirmation when force is true (from the menu) or when the application
     * still records it as the open dialog (from a focus change). Yes deletes and resets the state;
     * no and cancel only reset it.
     */
    public void showIfNeededDelFavDlg(boolean force) {

        final App app = (App) getApplication();

        if(force || app.getAlertedDialog()
        				== AlertedDialog.DLG_DEL_FAV_CONFIRM) {

	        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
	        builder.setTitle(R.string.fav_scr_menu_delete_dlg_title);
	        builder.setMessage(R.string.fav_scr_menu_delete_dlg_msg);
	        builder.setCancelable(true);
	        builder.setIcon(android.R.drawable.ic_dialog_info);
	
	
	        builder.setPositiveButton(R.string.yes,
	                new DialogInterface.OnClickListener() {
	                    public void onClick(
	                            DialogInterface dialog, int id) {
	                    	delete();
	                    	app.setAlertedDialog(AlertedDialog.NONE);
	                    }
	                });
	
	        builder.setNegativeButton(R.string.no,
	                new DialogInterface.OnClickListener() {
	                    public void onClick(
	                            DialogInterface dialog, int id) {
	                    	app.setAlertedDialog(AlertedDialog.NONE);
	                    }
	                });

	        builder.setOnCancelListener(
	                new DialogInterface.OnCancelListener() {
	            public void onCancel(
	                    DialogInterface dialogInterface) {
	                app.setAlertedDialog(AlertedDialog.NONE);
	            }
	        });
	
	        // Recorded before showing, so if the activity pauses with the question open, onPause
	        // keeps the state and onWindowFocusChanged asks again.
	        app.setAlertedDialog(AlertedDialog.DLG_DEL_FAV_CONFIRM);
	
	        alert = builder.create();
	        alert.show();
        }
    }

   /**
    * Stores the selection and tab for onCreate to read back. All three are written with
    * putSerializable, including null when nothing is selected.
    */
   @Override
   protected void onSaveInstanceState(Bundle outState) {
       super.onSaveInstanceState(outState);

       outState.putSerializable("selectedFavStation", selectedFavStation);
       outState.putSerializable("selectedFavRoute", selectedFavRoute);
       outState.putSerializable("selectedTab", selectedTab);
   }


    /**
     * Maps a tab tag to the order in which onCreate added the tabs. Any other string, including
     * null, throws IllegalArgumentException.
     */
    private int tabNameToIndex(String selectedTab) {
        if(FAV_ROUTES.equals(selectedTab)) {
            return 0;
        } else if(FAV_STATIONS.equals(selectedTab)) {
            return 1;
        } else {
            throw new IllegalArgumentException("Tab name not recognized!");
        }
    }

    
    /**
     * Works like reInitFavStatTab but for routes. The click listeners here index rts, the list
     * captured at this point, instead of fetching the application's list again.
     */
    void reInitFavRoutesTab() {

    	final ListView routesList 
    		= (ListView) findViewById(R.id.id_routes_list_fav);
    	final TextView emptyView 
    		= (TextView) findViewById(R.id.id_routes_list_fav_empty);

    	if(routesList != null) {

    		routesList.setWillNotDraw(true);

    		final List<FavRoute> rts = ((App) getApplication()).getFavRoutes();
    		if(rts == null || rts.isEmpty()) {
    			emptyView.setVisibility(View.VISIBLE);
    			routesList.setVisibility(View.GONE);
    		} else {
    			emptyView.setVisibility(View.GONE);
    			routesList.setVisibility(View.VISIBLE);
    		}

            final FavRoutesListAdapter tmpAda 
        		= new FavRoutesListAdapter(FavouritesScreen.this, 
					   R.layout.custom_list_row, rts);

    		routesList.setAdapter(tmpAda);

    		routesList.setOnItemClickListener(
    				new AdapterView.OnItemClickListener() {

    					public void onItemClick(
    							AdapterView<?> adapterView, 
    							View view, 
    							int position, 
    							long id)
    					{
    						// The tapped FavRoute object itself becomes the selection, and the
    						// adapter redraws its rows.
    						selectedFavRoute = rts.get(position);
    						tmpAda.notifyDataSetChanged();
    					}

    				});
    		
    		routesList.setOnItemLongClickListener(
    				new AdapterView.OnItemLongClickListener() {

    					public boolean onItemLongClick(
                                AdapterView<?> adapterView, 
                                View view, 
                                int position, 
                                long id) {
    						// Selects the route and opens the same context menu as the stations
    						// list. Returning true stops a click from following.
    						selectedFavRoute = rts.get(position);
    						ctxBuilder.showFavItemCtxMenu(FavouritesScreen.this);
                        return true;
                    }
    			    });

            final LinearLayout.LayoutParams defaultParams =
                    new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.FILL_PARENT,
                                    LinearLayout.LayoutParams.FILL_PARENT);
            defaultParams.setMargins(0, 0, 0, 0);

            emptyView.setLayoutParams(defaultParams);
            routesList.setLayoutParams(defaultParams);
    	}
    }

    /**
     * Opens the edit dialog for the route between two station ids, but only when the application's
     * alerted state is DLG_FAV_ROUTE. An id not found in the station list, or two ids naming the
     * same station, gives an error toast and no dialog.
     */
    public void showIfNeededFavRouteDialog(final long fromStationId, 
            							    final long toStationId) {

        final App app = (App) getApplication();

        if(app.getAlertedDialog() == AlertedDialog.DLG_FAV_ROUTE) {

            final StationType fromStat = SubwaySearch.findStationById(fromStationId,
                    app.getStations());
            final StationType toStat = SubwaySearch.findStationById(toStationId,
                    app.getStations());

            if(fromStat == null || toStat == null || fromStat.equals(toStat)) {

            	UICommons.showErrToast(FavouritesScreen.this,
                        getResources().getString(R.string.route_add_to_fav_err),
                        Gravity.TOP | Gravity.LEFT, 5, 5);

            } else {

	            // The layout is inflated fresh on every call, so each field starts from its layout
	            // default before being filled in.
	            final LayoutInflater inflater =
	                    (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
	
	            final View layout = inflater.inflate(
	                    R.layout.do_route_favorite,
	                    (ViewGroup) findViewById(R.id.fav_route_dialog_layout));
	
	            final ImageView stat1Pic = (ImageView) layout.findViewById(
	                                        R.id.fav_route_from_img);
	            final TextView stat1Name = (TextView) layout.findViewById(
	                                        R.id.fav_route_from_st_name);
	            final ImageView stat2Pic = (ImageView) layout.findViewById(
	                                        R.id.fav_route_to_img);
	            final TextView stat2Name = (TextView) layout.findViewById(
	                                        R.id.fav_route_to_st_name);
	            final CheckBox favCheckbox = (CheckBox) layout.findViewById(
	                                        R.id.fav_route_is_fav);
	            final EditText favName = (EditText) layout.findViewById(
	                                        R.id.fav_route_edit_name);
	            final CheckBox autoCheckbox = (CheckBox) layout.findViewById(
	                                        R.id.fav_route_build_auto);
	            final TimePicker fromTime = (TimePicker) layout.findViewById(
	                                        R.id.fav_route_auto_from);
	            final TimePicker toTime = (TimePicker) layout.findViewById(
	                                        R.id.fav_route_auto_to);
	            // Both pickers use the 24-hour format, which matches the HOUR_OF_DAY values read
	            // from and written to the calendars.
	            fromTime.setIs24HourView(true);
	            toTime.setIs24HourView(true);
	
	            final CheckBox pon = (CheckBox) layout.findViewById(
	                    R.id.fav_route_at_mo);
	            final CheckBox vto = (CheckBox) layout.findViewById(
	                    R.id.fav_route_at_tu);
	            final CheckBox sre = (CheckBox) layout.findViewById(
	                    R.id.fav_route_at_we);
	            final CheckBox chet = (CheckBox) layout.findViewById(
	                    R.id.fav_route_at_th);
	            final CheckBox pyat = (CheckBox) layout.findViewById(
	                    R.id.fav_route_at_fr);
	            final CheckBox sub = (CheckBox) layout.findViewById(
	                    R.id.fav_route_at_sa);
	            final CheckBox vosk = (CheckBox) layout.findViewById(
	                    R.id.fav_route_at_su);
	
	            final CheckBox autoTracking = (CheckBox) layout.findViewById(
	                                        R.id.fav_route_auto_tracking);

	            // After a 100 ms delay the scroll view moves back to its top, so the dialog opens
	            // at the first field.
	            final ScrollView fackingScroll = 
	            		(ScrollView) layout.findViewById(R.id.facking_scroll);
	            
	            fackingScroll.postDelayed(new Runnable() {
					public void run() {
						fackingScroll.scrollTo(0, 0);
					}
				}, 100);
	            
	            final Resources res = getResources();

	            stat1Pic.setImageDrawable(
	                    Painter.getIconFromStr(fromStat.getIcon(), this));
	            stat2Pic.setImageDrawable(
	                    Painter.getIconFromStr(toStat.getIcon(), this));
	
	            stat1Name.setText(fromStat.getName().getName());
	            stat2Name.setText(toStat.getName().getName());
	
	            // The favourite box always starts checked, so confirming without changes keeps or
	            // adds the route as a favourite.
	            favCheckbox.setText(R.string.fav_route_checkbox_txt);
	            favCheckbox.setChecked(true);

	            // Fields are prefilled only when the database already holds a favourite for this
	            // pair of station ids; otherwise they keep their layout values.
	            FavRoute dbFavRoute = app.getS24Database().getOneFavRoute(
	                    fromStat.getId().getId(),
	                    toStat.getId().getId());
	            if(dbFavRoute != null) {
	                favName.setText(dbFavRoute.getFavName());
	                autoCheckbox.setChecked(dbFavRoute.isAutoRoute());
	
	                // Only the hour and minute of the stored start and end calendars are used;
	                // their date parts are ignored.
	                fromTime.setCurrentHour(
	                        dbFavRoute.getAutoRouteStartTime().get(GregorianCalendar.HOUR_OF_DAY));
	                fromTime.setCurrentMinute(
	                        dbFavRoute.getAutoRouteStartTime().get(GregorianCalendar.MINUTE));
	
	                toTime.setCurrentHour(
	                        dbFavRoute.getAutoRouteEndTime().get(GregorianCalendar.HOUR_OF_DAY));
	                toTime.setCurrentMinute(
	                        dbFavRoute.getAutoRouteEndTime().get(GregorianCalendar.MINUTE));
	
	
	                // each decimal digit flags one weekday, Monday being the lowest digit
	                long dayOfWeek = dbFavRoute.getAutoRouteWeekDays();
	
	                // Example: a stored 1010001 gives the string "1010001" of length 7, so Monday,
	                // Friday and Sunday are checked. Leading zeros are lost, so Tuesday alone is
	                // stored as 10 with length 2, and the len-k >= 0 guards leave Wednesday
	                // through Sunday unchecked instead of reading outside the string.
	                String dayOfWeekStr = String.valueOf(dayOfWeek);
	                int len = dayOfWeekStr.length();
	
	                pon.setChecked(
	                        len-1 >= 0? dayOfWeekStr.substring(len-1).equals("1") : false);
	
	                vto.setChecked(
	                        len-2 >= 0? dayOfWeekStr.substring(len-2, len-1).equals("1") : false);
	
	                sre.setChecked(
	                        len-3 >= 0? dayOfWeekStr.substring(len-3, len-2).equals("1") : false);
	
	                chet.setChecked(
	                        len-4 >= 0? dayOfWeekStr.substring(len-4, len-3).equals("1") : false);
	
	                pyat.setChecked(
	                        len-5 >= 0? dayOfWeekStr.substring(len-5, len-4).equals("1") : false);
	
	                sub.setChecked(
	                        len-6 >= 0? dayOfWeekStr.substring(len-6, len-5).equals("1") : false);
	
	                vosk.setChecked(
	                        len-7 >= 0? dayOfWeekStr.substring(len-7, len-6).equals("1") : false);
	
	                autoTracking.setChecked(dbFavRoute.isAutoRouteAutoStart());
	            }
	
	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setView(layout);
	            builder.setInverseBackgroundForced(true);
	            builder.setTitle(R.string.fav_route_dialog_title);
	            builder.setIcon(R.drawable.ic_list_favorites);
	            builder.setCancelable(true);
	
	            // The two listeners below keep this rule: the name field and auto-route box are
	            // enabled only while the favourite box is checked, and the pickers, weekday boxes
	            // and auto-tracking box only while both boxes are checked.
	            if(favCheckbox.isChecked()) {
	                favName.setFocusable(true);
	                favName.setFocusableInTouchMode(true);
	                favName.setEnabled(true);
	
	                autoCheckbox.setEnabled(true);
	
	                if(autoCheckbox.isChecked()) {
	                    fromTime.setEnabled(true);
	                    toTime.setEnabled(true);
	                    pon.setEnabled(true);
	                    vto.setEnabled(true);
	                    sre.setEnabled(true);
	                    chet.setEnabled(true);
	                    pyat.setEnabled(true);
	                    sub.setEnabled(true);
	                    vosk.setEnabled(true);
	                    autoTracking.setEnabled(true);
	                } else {
	                    fromTime.setEnabled(false);
	                    toTime.setEnabled(false);
	                    pon.setEnabled(false);
	                    vto.setEnabled(false);
	                    sre.setEnabled(false);
	                    chet.setEnabled(false);
	                    pyat.setEnabled(false);
	                    sub.setEnabled(false);
	                    vosk.setEnabled(false);
	                    autoTracking.setEnabled(false);
	                }
	            } else {
	                favName.setEnabled(false);
	                favName.setFocusable(false);
	                favName.setFocusableInTouchMode(false);
	
	                autoCheckbox.setEnabled(false);
	
	                fromTime.setEnabled(false);
	                toTime.setEnabled(false);
	                pon.setEnabled(false);
	                vto.setEnabled(false);
	                sre.setEnabled(false);
	                chet.setEnabled(false);
	                pyat.setEnabled(false);
	                sub.setEnabled(false);
	                vosk.setEnabled(false);
	                autoTracking.setEnabled(false);
	            }
	
	            // Checking the favourite box re-enables the scheduling controls only if the
	            // auto-route box is also checked. Unchecking it disables everything beneath it.
	            favCheckbox.setOnCheckedChangeListener(
	                    new CompoundButton.OnCheckedChangeListener() {
	
	                public void onCheckedChanged(
	                        CompoundButton compoundButton, boolean isChecked) {
	                    if(isChecked) {
	                        favName.setFocusable(true);
	                        favName.setFocusableInTouchMode(true);
	                        favName.setEnabled(true);
	                        autoCheckbox.setEnabled(true);
	                        if(autoCheckbox.isChecked()) {
	                            fromTime.setEnabled(true);
	                            toTime.setEnabled(true);
	                            pon.setEnabled(true);
	                            vto.setEnabled(true);
	                            sre.setEnabled(true);
	                            chet.setEnabled(true);
	                            pyat.setEnabled(true);
	                            sub.setEnabled(true);
	                            vosk.setEnabled(true);
	                            autoTracking.setEnabled(true);
	                        }
	                    } else {
	                        favName.setEnabled(false);
	
	                        favName.setFocusable(false);
	                        favName.setFocusableInTouchMode(false);
	                        autoCheckbox.setEnabled(false);
	                        fromTime.setEnabled(false);
	                        toTime.setEnabled(false);
	                        pon.setEnabled(false);
	                        vto.setEnabled(false);
	                        sre.setEnabled(false);
	                        chet.setEnabled(false);
	                        pyat.setEnabled(false);
	                        sub.setEnabled(false);
	                        vosk.setEnabled(false);
	                        autoTracking.setEnabled(false);
	                    }
	                }
	            });
	
	            // Turns the times, weekdays and auto-tracking on or off together. This box is
	            // itself disabled while the favourite box is unchecked.
	            autoCheckbox.setOnCheckedChangeListener(
	                    new CompoundButton.OnCheckedChangeListener() {
	
	                public void onCheckedChanged(
	                        CompoundButton compoundButton, boolean isChecked) {
	                    if(isChecked) {
	                        fromTime.setEnabled(true);
	                        toTime.setEnabled(true);
	                        pon.setEnabled(true);
	                        vto.setEnabled(true);
	                        sre.setEnabled(true);
	                        chet.setEnabled(true);
	                        pyat.setEnabled(true);
	                        sub.setEnabled(true);
	                        vosk.setEnabled(true);
	                        autoTracking.setEnabled(true);
	
	                    } else {
	                        fromTime.setEnabled(false);
	                        toTime.setEnabled(false);
	                        pon.setEnabled(false);
	                        vto.setEnabled(false);
	                        sre.setEnabled(false);
	                        chet.setEnabled(false);
	                        pyat.setEnabled(false);
	                        sub.setEnabled(false);
	                        vosk.setEnabled(false);
	                        autoTracking.setEnabled(false);
	                    }
	                }
	            });
	
	
	            // Cancelling with back or an outside tap clears the alerted state, so the next
	            // focus change does not reopen the dialog.
	            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                public void onCancel(DialogInterface dialogInterface) {
	                    app.setAlertedDialog(AlertedDialog.NONE);
	                }
	            });
	
	
	
	            // The dialog closes after this handler in every case. On an empty name or a
	            // non-unique name, the alerted state stays DLG_FAV_ROUTE, so onWindowFocusChanged
	            // can open the dialog again, filled from the database and not from what was typed.
	            builder.setPositiveButton(R.string.fav_stat_ok_button_txt,
	                    new DialogInterface.OnClickListener() {
	                        public void onClick( DialogInterface dialogInterface, int i) {
	
	                            final boolean favourite = favCheckbox.isChecked();
	                            final String favourName = favName.getText().toString();
	
	
	                            // A favourite needs a name with at least one non-blank character,
	                            // so a name of only spaces is rejected.
	                            if(favourite
	                                    &&
	                                    (favourName == null || favourName.trim().length() == 0)) {
	
	                                UICommons.showErrToast(FavouritesScreen.this,
	                                        res.getString(R.string.fav_route_wrong_name_msg),
	                                        Gravity.TOP | Gravity.LEFT, 5, 5);
	
	                            } else {
	
	                                if(favourite) {
	                                    try{
	                                        fromTime.requestFocus();
	                                        toTime.requestFocus();
	
	                                        // Each calendar holds the current date with the
	                                        // picker's hour and minute, while seconds and
	                                        // milliseconds keep their current values. For 08:30
	                                        // picked today, the stored millis point to today at
	                                        // 08:30.
	                                        Calendar fromCal = Calendar.getInstance();
	                                        Calendar toCal = Calendar.getInstance();
	
	                                        fromCal.set(Calendar.HOUR_OF_DAY, fromTime.getCurrentHour());
	                                        fromCal.set(Calendar.MINUTE, fromTime.getCurrentMinute());
	
	                                        toCal.set(Calendar.HOUR_OF_DAY, toTime.getCurrentHour());
	                                        toCal.set(Calendar.MINUTE, toTime.getCurrentMinute());
	
	                                        // Weekdays are packed one decimal digit each, matching
	                                        // the prefill above: Monday, Friday and Sunday give 1
	                                        // + 10000 + 1000000 = 1010001.
	                                        long dayOfWeek = 0;
	
	                                        dayOfWeek += pon.isChecked()  ? 1     : 0;
	                                        dayOfWeek += vto.isChecked()  ? 10    : 0;
	                                        dayOfWeek += sre.isChecked()  ? 100   : 0;
	                                        dayOfWeek += chet.isChecked() ? 1000  : 0;
	                                        dayOfWeek += pyat.isChecked() ? 10000 : 0;
	                                        dayOfWeek += sub.isChecked()  ? 100000  : 0;
	                                        dayOfWeek += vosk.isChecked() ? 1000000 : 0;
	
	
	                                        // The auto-route and auto-tracking flags are stored as
	                                        // 1 or 0. putFavRoute throws NotUniqueException for a
	                                        // name that is not unique, and the state is reset only
	                                        // after it returns normally.
	                                        app.getS24Database().putFavRoute(
	                                                fromStat.getId().getId(),
	                                                toStat.getId().getId(),
	                                                favourName,
	                                                autoCheckbox.isChecked() ? 1L : 0L,
	                                                fromCal.getTimeInMillis(),
	                                                toCal.getTimeInMillis(),
	                                                dayOfWeek,
	                                                autoTracking.isChecked() ? 1L : 0L);
	
	                                        app.setAlertedDialog(AlertedDialog.NONE);
	
	                                    } catch (NotUniqueException nue) {
	
	                                        // The message is the resource text followed by the
	                                        // rejected name in quotes.
	                                        String msg = res.getString(
	                                                R.string.fav_stat_wrong_name_msg2);
	                                        msg += (" \"" + favourName + "\"!");
	                                        UICommons.showErrToast(FavouritesScreen.this,
	                                                msg, Gravity.TOP | Gravity.LEFT, 5, 5);
	
	                                    }
	                                } else {
	                                    // Confirming with the favourite box unchecked removes this
	                                    // route's favourite entry.
	                                    app.getS24Database().deleteFavRoute(
	                                            fromStat.getId().getId(),
	                                            toStat.getId().getId());
	                                    app.setAlertedDialog(AlertedDialog.NONE);
	                                }
	
	                            }
	
	                            // Runs after every outcome, including the error paths, so the
	                            // routes list is rebuilt from the current favourites.
	                            reInitFavRoutesTab();
	                        }
	                    });
	
	            builder.setNegativeButton(R.string.btn_cancel,
	                    new DialogInterface.OnClickListener() {
	                        public void onClick(
	                                DialogInterface dialogInterface, int i) {
	                        	app.setAlertedDialog(AlertedDialog.NONE);
	                        }
	                    });
	
	            // Set again after create and before show, so onPause sees it while the dialog is
	            // open and keeps it for the next focus change.
	            alert = builder.create();
	            app.setAlertedDialog(AlertedDialog.DLG_FAV_ROUTE);
	
	            alert.show();
            }
        
        }

    }

    
    /**
     * Edit dialog for selectedFavStation, shown only when the alerted state is DLG_FAV_STATION. It
     * follows the same flow as the route dialog with only a name field, and the station's line is
     * looked up in the application's current city for its icon and name.
     */
    public void showIfNeededFavStationDialog() {

        final App app = (App) getApplication();

        if(app.getAlertedDialog() == AlertedDialog.DLG_FAV_STATION) {

            final StationType   clcStat = SubwaySearch.findStationById(
                    selectedFavStation, app.getStations());
            final LineType clcLine = SubwaySearch.findLineOfStation(
                    clcStat, app.getCurCity());

            final LayoutInflater inflater =
                    (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

            final View layout = inflater.inflate(
                    R.layout.do_station_favourite_dlg,
                    (ViewGroup) findViewById(R.id.id_stat_fav));

            final ImageView linePic = (ImageView) layout.findViewById(
                    R.id.fav_stat_line_picture);
            final ImageView statPic = (ImageView) layout.findViewById(
                    R.id.fav_stat_picture);
            final TextView lineName = (TextView) layout.findViewById(
                    R.id.fav_stat_line_name);
            final TextView statName = (TextView) layout.findViewById(
                    R.id.fav_station_name);
            final CheckBox favCheckbox = (CheckBox) layout.findViewById(
                    R.id.add_fav_checkbox);
            final EditText favName = (EditText) layout.findViewById(
                    R.id.fav_stat_fav_name);

            final Resources res = getResources();

            linePic.setImageDrawable(Painter.getIconFromStr(clcLine.getIcon(), this));
            statPic.setImageDrawable(Painter.getIconFromStr(clcStat.getIcon(), this));

            lineName.setText(clcLine.getName().getName());
            statName.setText(clcStat.getName().getName());

            // The name is prefilled only when the station is already a favourite; the box starts
            // checked either way.
            FavStation dbFavStat =
                    app.getS24Database().getOneFavStation(clcStat.getId().getId());

            favCheckbox.setChecked(true);

            if(dbFavStat != null) {
                favName.setText(dbFavStat.getFavName());
            }


            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            builder.setInverseBackgroundForced(true);
            builder.setTitle(R.string.fav_stat_dialog_title);

            builder.setIcon(R.drawable.ic_list_favorites);
            builder.setCancelable(true);


            // The name field stays editable only while the favourite box is checked, and the
            // listener below applies the same rule on every change.
            if(favCheckbox.isChecked()) {
                favName.setFocusable(true);
                favName.setFocusableInTouchMode(true);
                favName.setEnabled(true);
            } else {
                favName.setEnabled(false);
                favName.setFocusable(false);
                favName.setFocusableInTouchMode(false);
            }


            favCheckbox.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {

                        public void onCheckedChanged(
                                CompoundButton compoundButton, boolean isChecked) {
                            if(isChecked) {
                                favName.setFocusable(true);
                                favName.setFocusableInTouchMode(true);
                                favName.setEnabled(true);
                            } else {
                                favName.setEnabled(false);
                                favName.setFocusable(false);
                                favName.setFocusableInTouchMode(false);
                            }
                        }
                    });


            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    app.setAlertedDialog(AlertedDialog.NONE);
                }
            });


            // As with routes, the dialog closes after this handler. The alerted state is reset
            // only after a successful save or a delete, and the stations list is rebuilt in every
            // case.
            builder.setPositiveButton(R.string.fav_stat_ok_button_txt,
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialogInterface, int i) {

                            final boolean favourite = favCheckbox.isChecked();
                            final String favourName = favName.getText().toString();


                            if(favourite
                                    &&
                                    (favourName == null ||
                                            favourName.trim().length() == 0) ) {

                                UICommons.showErrToast(FavouritesScreen.this,
                                        res.getString(R.string.fav_stat_wrong_name_msg),
                                        Gravity.TOP | Gravity.LEFT, 5, 5);
                            } else {
                                if(favourite) {
                                    try{
                                        // putFavStation throws NotUniqueException when the name is
                                        // not unique, and the error toast then quotes the rejected
                                        // name.
                                        app.getS24Database().putFavStation(
                                                clcStat.getId().getId(),
                                                favourName);

                                        app.setAlertedDialog(AlertedDialog.NONE);

                                    } catch (NotUniqueException nue) {
                                        String msg = res.getString(
                                                R.string.fav_stat_wrong_name_msg2);
                                        msg += (" \"" + favourName + "\"!");
                                        UICommons.showErrToast(FavouritesScreen.this,
                                                msg,
                                                Gravity.TOP | Gravity.LEFT, 5, 5);
                                    }
                                } else {
                                    // Confirming with the box unchecked removes the station from
                                    // the favourites.
                                    app.getS24Database().deleteFavStation(
                                            clcStat.getId().getId());

                                    app.setAlertedDialog(AlertedDialog.NONE);
                                }
                            }

                            reInitFavStatTab();
                        }
                    });

            builder.setNegativeButton(R.string.btn_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialogInterface, int i) {

                            app.setAlertedDialog(AlertedDialog.NONE);

                        }
                    });

            // Recorded after create and before show, so a pause while the dialog is open keeps the
            // state and the dialog is shown again on the next focus gain.
            alert = builder.create();
            app.setAlertedDialog(AlertedDialog.DLG_FAV_STATION);

            alert.show();
        }
    }
    
	/**
	 * Lets the superclass handle back, then applies the same fade pair used when the screen
	 * opened.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.disappear);
	}

}
