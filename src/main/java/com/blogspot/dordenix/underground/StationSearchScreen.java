/*
 * Lets the user pick a station from two tabs, all stations or favourites, in one of three modes
 * chosen by an intent extra: a plain search, picking route start A, or picking route end B. The
 * mode is held in selectA (null, true or false), and every listener and navigation method branches
 * on it. Picks are written into the shared App object. Backups taken on entry let the back key
 * restore the earlier choices. The action button leads on: search mode returns to the main screen,
 * A mode reopens this activity in B mode, and B mode returns to the main screen asking it to build
 * the route. Back in B mode clears both stations and reopens A mode.
 */
package com.blogspot.dordenix.underground;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.blogspot.dordenix.underground.commons.UICommons;
import com.blogspot.dordenix.underground.jaxb.StationType;
import com.blogspot.dordenix.underground.view.FavStationAdapter;
import com.blogspot.dordenix.underground.view.StationAdapter;

import java.util.List;

/**
 * One instance serves one mode; switching between A and B finishes this instance and starts a new
 * one, so any state that must survive the hop lives in App rather than in fields.
 */
public final class StationSearchScreen extends TabActivity {

    /**
     * Intent extra key whose value picks the mode; only the two values below are recognised, and
     * any other value, or no extras at all, gives the plain search mode.
     */
    public static final String EXTRA_KEY_START_FOR = "start_for";

    public static final String EXTRA_START_FOR_STA = "start_for_sta";

    public static final String EXTRA_START_FOR_STB = "start_for_stb";

    /**
     * Tab tags; the tab change listener compares the selected tag against these to decide which
     * list to wire up.
     */
    final static String SEARCH_BY_STATION = "search_by_stations";

    final static String SEARCH_BY_FAV_STATION = "search_by_favourites";

    /**
     * Slides the action button in from one full width of itself to the right; its 200 ms duration
     * is set in onCreate and it runs each time the button is revealed.
     */
    final TranslateAnimation rightSlide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

    /**
     * Mode flag: null for plain search, true while picking the from (A) station, false while
     * picking the to (B) station. It is boxed so null can mean plain search, and it is unboxed
     * only after a null check.
     */
    Boolean selectA = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the same fade transition used by onBackPressed, here for entering the screen.
        overridePendingTransition(R.anim.fade_in, R.anim.disappear);

        // The whole setup runs only when UICommons.isRestartOnDied returns false; otherwise no
        // layout is set and no listeners exist.
        if (!UICommons.isRestartOnDied(this)) {
            setContentView(R.layout.station_search);
            final App app = (App) getApplication();
            final Resources res = getResources();
            // is it started for some station or for generic usage?
            final Intent intent = getIntent();
            if (intent != null) {
                final Bundle bun = intent.getExtras();
                if (bun != null) {
                    final String startFor = bun.getString(EXTRA_KEY_START_FOR);
                    if (EXTRA_START_FOR_STA.equals(startFor)) {
                        selectA = true;
                        setTitle(R.string.route_a_station_wnd_titile);
                    } else if (EXTRA_START_FOR_STB.equals(startFor)) {
                        selectA = false;
                        setTitle(R.string.route_b_station_wnd_titile);
                    } else {
                        selectA = null;
                    }
                } else {
                    selectA = null;
                }
            } else {
                selectA = null;
            }
            // Backups of the from/to pair are taken only on entering A mode and only when none
            // exist yet. They therefore hold the pair as it was before the wizard began, even
            // after the B hop and a return to A. Back from A restores them, and finishing in B
            // clears them.
            if ((app.getBakToStation() == null) && (app.getBakFromStation() == null) && (selectA != null)
                    && selectA) {
                app.setBakFromStation(app.getFromStation());
                app.setBakToStation(app.getToStation());
            }
            // Same idea for plain search: the earlier search station is saved once, restored by
            // back and cleared when the user confirms.
            if ((app.getBakSearchStation() == null) && (selectA == null)) {
                app.setBakSearchStation(app.getSearchStation());
            }
            final TabHost tabHost = getTabHost();

            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            /* Tab for Stations */
            // setup the tabspec and add it
            final TabHost.TabSpec spec = tabHost
                    .newTabSpec(SEARCH_BY_STATION)
                    .setIndicator(res.getString(R.string.search_tab_stations),
                            res.getDrawable(R.drawable.ic_tab_search_stations))
                    .setContent(new TabHost.TabContentFactory() {
                        @Override
                        public View createTabContent(final String tag) {
                            return inflater.inflate(R.layout.search_list,
                                    (ViewGroup) findViewById(R.id.id_search_list_root));
                        }
                    });
            tabHost.addTab(spec);

            /* Tab for Favourite Stations */
            // setup the tabspec and add it
            final TabHost.TabSpec spec2 = tabHost
                    .newTabSpec(SEARCH_BY_FAV_STATION)
                    .setIndicator(res.getString(R.string.search_tab_favourites),
                            res.getDrawable(R.drawable.ic_tab_search_favourites))
                    .setContent(new TabHost.TabContentFactory() {
                        @Override
                        public View createTabContent(final String tag) {
                            return inflater.inflate(R.layout.search_list_fav,
                                    (ViewGroup) findViewById(R.id.id_search_list_fav_root));
                        }
                    });
            tabHost.addTab(spec2);

            // TabHost calls its listener only when the tab index actually changes. Selecting tab 1
            // here, before the listener exists, and then tab 0 after it is attached makes the
            // switch to 0 fire the listener and wire up the stations list.
            tabHost.setCurrentTab(1);
            rightSlide.setDuration(200);

            final Button searchBtn = (Button) findViewById(R.id.id_search_station_btn);

            // The button is shown at once only if the station this mode fills is already set. A
            // mode labels it next and B mode labels it finish, each with a trailing icon.
            if (selectA == null) {
                if (app.getSearchStation() != null) {
                    searchBtn.setVisibility(View.VISIBLE);
                    searchBtn.startAnimation(rightSlide);
                } else {
                    searchBtn.setVisibility(View.INVISIBLE);
                }
            } else {
                if (selectA) {
                    searchBtn.setText(R.string.wizard_button_next);
                    final Drawable drw = res.getDrawable(R.drawable.ic_button_next);
                    // setCompoundDrawables draws using the drawable's own bounds, so they must be
                    // set to the intrinsic size, or the icon would have zero size.
                    drw.setBounds(0, 0, drw.getIntrinsicWidth(), drw.getIntrinsicHeight());
                    searchBtn.setCompoundDrawables(null, null, drw, null);

                    if (app.getFromStation() != null) {
                        searchBtn.setVisibility(View.VISIBLE);
                        searchBtn.startAnimation(rightSlide);
                    } else {
                        searchBtn.setVisibility(View.INVISIBLE);
                    }
                } else {
                    searchBtn.setText(R.string.wizard_button_finish);
                    final Drawable drw = res.getDrawable(R.drawable.ic_button_finish);
                    drw.setBounds(0, 0, drw.getIntrinsicWidth(), drw.getIntrinsicHeight());
                    searchBtn.setCompoundDrawables(null, null, drw, null);

                    if (app.getToStation() != null) {
                        searchBtn.setVisibility(View.VISIBLE);
                        searchBtn.startAnimation(rightSlide);
                    } else {
                        searchBtn.setVisibility(View.INVISIBLE);
                    }
                }
            }

            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

                @Override
                public void onTabChanged(final String tabId) {

                    // The hint button, which opens the keyboard, is rebound on every tab change;
                    // it is shown on the stations tab and hidden on favourites.
                    final Button hintBtn = (Button) findViewById(R.id.id_searc_hint_hard_btn);
                    hintBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            openKeyboard();
                        }
                    });
                    if (SEARCH_BY_STATION.equals(tabId)) {
                        final ListView lv = (ListView) findViewById(R.id.id_search_station_list);
                        if (lv != null) {
                            lv.setWillNotDraw(true);
                            hintBtn.setVisibility(View.VISIBLE);

                            // A new adapter is built each time the stations tab is selected. It
                            // receives App and the mode, and the click handler below reads its
                            // rows through getItem.
                            final StationAdapter tmpAda = new StationAdapter(StationSearchScreen.this,
                                    R.layout.custom_list_row, app.getStations(), app, selectA);
                            lv.setAdapter(tmpAda);

                            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(final AdapterView<?> adapterView, final View view,
                                        final int position, final long id) {
                                    if (selectA == null) {
                                        // The item comes from the adapter rather than the raw
                                        // station list, so the position refers to the row actually
                                        // shown.
                                        app.setSearchStation(((StationAdapter) lv.getAdapter()).getItem(position));
                                    } else {
                                        if (selectA) {
                                            app.setFromStation(((StationAdapter) lv.getAdapter()).getItem(position));
                                        } else {
                                            app.setToStation(((StationAdapter) lv.getAdapter()).getItem(position));
                                        }
                                    }
                                    // The first pick in a mode reveals the hidden button with the
                                    // slide; later picks leave it as it is.
                                    if (searchBtn.getVisibility() == View.INVISIBLE) {
                                        searchBtn.setVisibility(View.VISIBLE);
                                        searchBtn.startAnimation(rightSlide);
                                    }
                                    // Redraws the rows after the App selection has changed.
                                    tmpAda.notifyDataSetChanged();
                                }
                            });

                            // Typed keys filter the list. In A or B mode the filter starts with
                            // the name of the station already picked, so returning to a step shows
                            // that station; a null station leaves the filter empty.
                            lv.setTextFilterEnabled(true);

                            if (selectA != null) {
                                if (selectA && (app.getFromStation() != null)) {
                                    lv.setFilterText(app.getFromStation().getName().getName());
                                } else if (!selectA && (app.getToStation() != null)) {
                                    lv.setFilterText(app.getToStation().getName().getName());
                                }
                            }
                        }
                    } else if (SEARCH_BY_FAV_STATION.equals(tabId)) {
                        final ListView lv = (ListView) findViewById(R.id.id_search_station_list_fav);
                        final TextView tv = (TextView) findViewById(R.id.id_stat_list_fav_empty);
                        if (lv != null) {
                            lv.setWillNotDraw(true);
                            hintBtn.setVisibility(View.INVISIBLE);

                            final List<StationType> sts = app.getFavStations();
                            // A null or empty favourites list shows the empty message instead of
                            // the list. The adapter is still built and attached with that same
                            // list.
                            if ((sts == null) || sts.isEmpty()) {
                                tv.setVisibility(View.VISIBLE);
                                lv.setVisibility(View.GONE);
                            } else {
                                tv.setVisibility(View.GONE);
                                lv.setVisibility(View.VISIBLE);
                            }

                            final FavStationAdapter tmpAda = new FavStationAdapter(StationSearchScreen.this,
                                    R.layout.custom_list_row, sts, app, selectA);
                            lv.setAdapter(tmpAda);

                            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(final AdapterView<?> adapterView, final View view,
                                        final int position, final long id) {
                                    if (selectA == null) {
                                        // The click reads App's favourites by position, so it
                                        // relies on that list still matching the adapter's rows.
                                        app.setSearchStation(app.getFavStations().get(position));
                                    } else {
                                        if (selectA) {
                                            app.setFromStation(app.getFavStations().get(position));
                                        } else {
                                            app.setToStation(app.getFavStations().get(position));
                                        }
                                    }
                                    if (searchBtn.getVisibility() == View.INVISIBLE) {
                                        searchBtn.setVisibility(View.VISIBLE);
                                        searchBtn.startAnimation(rightSlide);
                                    }
                                    tmpAda.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }
            });

            tabHost.setCurrentTab(0);

            searchBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    // hide the soft keyboard before leaving
                    final ListView lv = (ListView) findViewById(R.id.id_search_station_list);
                    // The keyboard is hidden before leaving, using the stations list's window
                    // token; nothing is hidden if that list or the service is missing.
                    final InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if ((lv != null) && (mgr != null)) {
                        mgr.hideSoftInputFromWindow(lv.getWindowToken(), 0);
                    }

                    // Confirming commits the pick by clearing the backup, so the next visit takes
                    // a fresh one. A mode keeps its backups because back from B can still lead to
                    // A, and back from A restores them.
                    if (selectA == null) {
                        app.setBakSearchStation(null);
                        goToMainScreen();
                    } else {
                        if (selectA) {
                            goToBScreen();
                        } else {
                            app.setBakFromStation(null);
                            app.setBakToStation(null);

                            goToMainScreen();
                        }
                    }
                }
            });

        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        // Back and search are consumed here by returning true; every other key goes to the default
        // handling.
        boolean result = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final App app = (App) getApplication();
            // Back undoes this visit. Plain search and A mode restore their backups and return to
            // the main screen. B mode clears both stations and reopens A mode, where the button
            // starts hidden and the filter empty because from is now null.
            if (selectA == null) {
                app.setSearchStation(app.getBakSearchStation());
                goToMainScreen();
            } else {
                if (selectA) {
                    app.setFromStation(app.getBakFromStation());
                    app.setToStation(app.getBakToStation());
                    goToMainScreen();
                } else {
                    app.setFromStation(null);
                    app.setToStation(null);
                    goToAScreen();
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            openKeyboard();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Works only while the stations list exists. It forces the soft keyboard onto that list, and
     * the receiver runs on the list's handler, so its callbacks reach the UI thread.
     */
    void openKeyboard() {
        final ListView lv = (ListView) findViewById(R.id.id_search_station_list);
        final View tabsTopButtons = findViewById(android.R.id.tabs);
        if (lv != null) {
            final InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            final ResultReceiver rr = new ResultReceiver(lv.getHandler()) {

                @Override
                protected void onReceiveResult(final int resultCode, final Bundle aResultData) {
                    super.onReceiveResult(resultCode, aResultData);
                    switch (resultCode) {
                        // Already shown: this request hides the keyboard and restores the tab
                        // strip, so pressing search again toggles the keyboard off.
                        case InputMethodManager.RESULT_UNCHANGED_SHOWN:
                            // to surely have keyboard hide
                            mgr.hideSoftInputFromWindow(lv.getWindowToken(), 0);
                            if (tabsTopButtons != null) {
                                tabsTopButtons.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Already hidden and unchanged means the show request had no effect, and
                        // an error toast says the keyboard is unavailable.
                        case InputMethodManager.RESULT_UNCHANGED_HIDDEN:
                            // failed to change visibility state
                            UICommons.showErrToast(StationSearchScreen.this,
                                    getResources().getString(R.string.soft_keyboard_disabled),
                                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 35);
                            break;
                        // Once the keyboard appears, the tab strip is removed to leave room for
                        // the list.
                        case InputMethodManager.RESULT_SHOWN:
                            if (tabsTopButtons != null) {
                                tabsTopButtons.setVisibility(View.GONE);
                            }
                            break;
                        default:
                            break;
                    }
                }

            };

            // The boolean only says whether the request was accepted. Acceptance shows a hint
            // toast at the top, and refusal shows an error toast at the bottom.
            final boolean isOk = mgr.showSoftInput(lv, InputMethodManager.SHOW_FORCED, rr);
            if (isOk) {
                UICommons.showWarnToast(this, getResources().getString(R.string.soft_keyboard_hint),
                        Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 35);
            } else {
                UICommons.showErrToast(this, getResources().getString(R.string.soft_keyboard_disabled),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 35);
            }
        }
    }

    /**
     * Opens the main screen without animation and finishes this one. Only in B mode does the
     * intent carry build_route, the current time and an empty action.
     */
    void goToMainScreen() {
        final Intent myIntent = new Intent(this, MainScreen.class);
        // after choosing station B the main screen builds the route
        if ((selectA != null) && !selectA) {
            myIntent.putExtra("build_route", true);
            myIntent.putExtra("timeStamp", System.currentTimeMillis());
            myIntent.setAction("");
        }
        UICommons.startActivityNoAnim(this, myIntent);
        finish();
    }

    void goToAScreen() {
        // This instance is finished first, then a new instance opens in A mode; the backups and
        // picks in App carry over.
        finish();
        final Intent myIntent = new Intent(this, StationSearchScreen.class);
        myIntent.putExtra(EXTRA_KEY_START_FOR, EXTRA_START_FOR_STA);
        myIntent.setAction("");
        UICommons.startActivity(this, myIntent);
    }

    /**
     * Same as goToAScreen but opens B mode; it is reached from the button in A mode.
     */
    void goToBScreen() {
        finish();
        final Intent myIntent = new Intent(this, StationSearchScreen.class);
        myIntent.putExtra(EXTRA_KEY_START_FOR, EXTRA_START_FOR_STB);
        myIntent.setAction("");
        UICommons.startActivity(this, myIntent);
    }

    /**
     * Applies the fade transition after the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.disappear);
    }

}
