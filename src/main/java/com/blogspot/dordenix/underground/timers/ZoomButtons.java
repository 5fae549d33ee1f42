/*
 * Controls which overlay buttons on the map screen are shown and enabled, and acts as a countdown
 * timer whose finish hides the zoom and route-navigation buttons. The constructor finds the views
 * and applies the zoom preference, whether line statuses are available, whether a route is
 * selected, and whether the screen is a narrow portrait one. start2 and cancel2 record whether the
 * countdown is live, so onFinish only hides buttons after start2. showZoomButtons brings the
 * buttons back only after onFinish or setInProgress(false) has cleared inProgress. The same class
 * builds the line-status dialog from a chain of placeholder stations, one per line.
 */
package com.blogspot.dordenix.underground.timers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.blogspot.dordenix.underground.App;
import com.blogspot.dordenix.underground.MainScreen;
import com.blogspot.dordenix.underground.R;
import com.blogspot.dordenix.underground.commons.Prefs;
import com.blogspot.dordenix.underground.compatability.LocaleCpb;
import com.blogspot.dordenix.underground.enums.AlertedDialog;
import com.blogspot.dordenix.underground.enums.AppPreference;
import com.blogspot.dordenix.underground.jaxb.LineType;
import com.blogspot.dordenix.underground.jaxb.Mlcc;
import com.blogspot.dordenix.underground.jaxb.NameType;
import com.blogspot.dordenix.underground.jaxb.StationType;
import com.blogspot.dordenix.underground.jaxb.Way;
import com.blogspot.dordenix.underground.view.SmallStationAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ZoomButtons extends CountDownTimer {

	/**
	 * Status text shown for a line that has no entry in the app's bad-lines map.
	 */
	public final static String GOOD_SERVICE = "Good service";
	/**
	 * Status text shown when no bad-lines data exists and the app's status data is not ready.
	 */
	public final static String DATA_UNAVAILABLE = "Data not available now.";

	MainScreen mainActivity = null;

	ImageButton zoomInButton = null;
	ImageButton zoomOutButton = null;
	ImageButton clearRouteButton = null;
	ImageButton listRoutesButton = null;
	ImageButton menuPanelBtn = null;
	ImageButton locatePanelBtn = null;
	ImageButton voiceSearchButton = null;

	ImageButton prevRouteButton = null;
	ImageButton nextRouteButton = null;
	ImageButton btnGetRoute = null;
	ImageButton btnTubeStatus = null;
	LinearLayout bgRtBt = null;

	// flag depends on whether zoomButtons should be hidden
	boolean inProgress = true;

	/**
	 * Starts true, so onFinish does nothing until start2 has run; cancel2 sets it again.
	 */
	private boolean canceled = true;
	private boolean disableZoom = false;
	/**
	 * Fixed at construction from the locale; decides whether the status button may ever be shown.
	 */
	private boolean isStatusEnabled = false;

	public ZoomButtons(final long millisInFuture, final long countDownInterval, final MainScreen mActivity) {
		super(millisInFuture, countDownInterval);

		if (mActivity == null) {
			throw new IllegalArgumentException("mActivity is null !!!");
		}

		mainActivity = mActivity;

		isStatusEnabled = LocaleCpb.hasLinesServiceStatuses((App)mActivity.getApplication());

		zoomInButton = (ImageButton) mainActivity.findViewById(R.id.id_btn_zoom_in);
		zoomOutButton = (ImageButton) mainActivity.findViewById(R.id.id_btn_zoom_out);
		// Zoom buttons are hidden only when the preference exists and reads true; without it they
		// stay visible.
		disableZoom = Prefs.isPrefExist(AppPreference.SET_DISABLE_ZOOM_BTNS, mainActivity)
				&& Prefs.readBoolean(AppPreference.SET_DISABLE_ZOOM_BTNS, mainActivity);
		clearRouteButton = (ImageButton) mainActivity.findViewById(R.id.id_btn_clear_route);
		listRoutesButton = (ImageButton) mainActivity.findViewById(R.id.id_btn_list_routes);
		menuPanelBtn = (ImageButton) mainActivity.findViewById(R.id.id_btn_menu_call);
		locatePanelBtn = (ImageButton) mainActivity.findViewById(R.id.id_btn_locate_call);
		voiceSearchButton = (ImageButton) mainActivity.findViewById(R.id.id_btn_voice_search);

		prevRouteButton = (ImageButton) mainActivity.findViewById(R.id.id_btn_prev_route);
		nextRouteButton = (ImageButton) mainActivity.findViewById(R.id.id_btn_next_route);
		btnGetRoute = (ImageButton) mActivity.findViewById(R.id.id_btn_get_route);
		btnTubeStatus = (ImageButton) mActivity.findViewById(R.id.id_btn_tube_status_bad);
		bgRtBt = (LinearLayout) mActivity.findViewById(R.id.id_rbbtn);

		// Both route-navigation buttons start disabled; enableNavyRouteButtons re-enables them
		// below if a selected route exists.
		prevRouteButton.setEnabled(false);
		nextRouteButton.setEnabled(false);

		if (disableZoom) {
			zoomInButton.setVisibility(View.GONE);
			zoomOutButton.setVisibility(View.GONE);
		} else {
			zoomInButton.setVisibility(View.VISIBLE);
			zoomOutButton.setVisibility(View.VISIBLE);
		}

		listRoutesButton.setVisibility(View.VISIBLE);
		voiceSearchButton.setVisibility(View.VISIBLE);

		if (!isStatusEnabled) {
			btnTubeStatus.setVisibility(View.GONE);
		}

		// With a selected route, the route bar replaces the get-route, status and locate buttons.
		boolean rVis = isRouteButtonsMustBeVisible();
		if (rVis) {
			btnGetRoute.setVisibility(View.GONE);
			btnTubeStatus.setVisibility(View.GONE);
			bgRtBt.setVisibility(View.VISIBLE);
			locatePanelBtn.setVisibility(View.GONE);
			clearRouteButton.setVisibility(View.VISIBLE);
			prevRouteButton.setVisibility(View.VISIBLE);
			nextRouteButton.setVisibility(View.VISIBLE);
			enableNavyRouteButtons();
		}

		// btn_menu_panel not need to show for small devices
		if (mActivity.getResources().getDisplayMetrics().widthPixels <= 700
				&& mActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			menuPanelBtn.setVisibility(View.GONE);
			// btn_search_panel not need to show for small devices
			locatePanelBtn.setVisibility(View.GONE);
		} else {
			menuPanelBtn.setVisibility(View.VISIBLE);
			if (!rVis) {
				locatePanelBtn.setVisibility(View.VISIBLE);
			}
		}

	}

	@Override
	public void onFinish() {
		if (mainActivity != null && mainActivity.isForeground() && !canceled) {
			zoomInButton.setVisibility(View.GONE);
			zoomOutButton.setVisibility(View.GONE);
			prevRouteButton.setVisibility(View.GONE);
			nextRouteButton.setVisibility(View.GONE);

			prevRouteButton.setEnabled(false);
			nextRouteButton.setEnabled(false);

			btnGetRoute.setVisibility(View.VISIBLE);

			if (isStatusEnabled) {
				btnTubeStatus.setVisibility(View.VISIBLE);
			}

			bgRtBt.setVisibility(View.GONE);

			// Clearing this lets the next showZoomButtons call show the buttons again.
			inProgress = false;
		}
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}

	/**
	 * Does nothing while inProgress is true, so repeated calls during one visible period do no
	 * work. It sets the flag before changing visibility, and the caller restarts the countdown.
	 */
	public void showZoomButtons() {

		if (!inProgress) {

			inProgress = true;

			if (!disableZoom) {
				zoomInButton.setVisibility(View.VISIBLE);
				zoomOutButton.setVisibility(View.VISIBLE);
			}
			listRoutesButton.setVisibility(View.VISIBLE);
			voiceSearchButton.setVisibility(View.VISIBLE);

			if (!isStatusEnabled) {
				btnTubeStatus.setVisibility(View.GONE);
			}

			if (isRouteButtonsMustBeVisible()) {
				btnGetRoute.setVisibility(View.GONE);
				btnTubeStatus.setVisibility(View.GONE);
				bgRtBt.setVisibility(View.VISIBLE);
				clearRouteButton.setVisibility(View.VISIBLE);
				locatePanelBtn.setVisibility(View.GONE);
				prevRouteButton.setVisibility(View.VISIBLE);
				nextRouteButton.setVisibility(View.VISIBLE);
				enableNavyRouteButtons();
			} else {
				clearRouteButton.setVisibility(View.GONE);
				// Negation of the constructor's narrow-portrait test, so locate appears here only
				// on screens where the constructor would show it.
				if (mainActivity.getResources().getDisplayMetrics().widthPixels > 700
						|| mainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					locatePanelBtn.setVisibility(View.VISIBLE);
				}
				prevRouteButton.setVisibility(View.GONE);
				nextRouteButton.setVisibility(View.GONE);
				btnGetRoute.setVisibility(View.VISIBLE);
				if (isStatusEnabled) {
					btnTubeStatus.setVisibility(View.VISIBLE);
				}
				bgRtBt.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The seven caller-supplied listeners go on the zoom, clear, list, voice and prev/next
	 * buttons. The get-route, status, menu and locate buttons get fixed handlers that call back
	 * into the activity.
	 */
	public void initListeners(final View.OnClickListener zoomInListener, final View.OnClickListener zoomOutListener,
			final View.OnClickListener clearRouteListener, final View.OnClickListener listRoutesListener,
			final View.OnClickListener prevRouteListener, final View.OnClickListener nextRouteListener,
			final View.OnClickListener voiceSearchListener) {

		zoomInButton.setOnClickListener(zoomInListener);
		zoomOutButton.setOnClickListener(zoomOutListener);
		clearRouteButton.setOnClickListener(clearRouteListener);
		listRoutesButton.setOnClickListener(listRoutesListener);
		voiceSearchButton.setOnClickListener(voiceSearchListener);

		prevRouteButton.setOnClickListener(prevRouteListener);
		nextRouteButton.setOnClickListener(nextRouteListener);
		btnGetRoute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Mlcc.onClickCheckTimeout(mainActivity, (App)mainActivity.getApplication());
				mainActivity.startStationSearch(true);
			}
		});
		btnTubeStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showIfNeededTubeStatusesDialog();
			}
		});

		menuPanelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mainActivity.openOptionsMenu();
			}

		});

		locatePanelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mainActivity.locateMe();
			}

		});

	}

	public void disableZoomInButton() {
		zoomInButton.setEnabled(false);
	}

	public void enableZoomInButton() {
		zoomInButton.setEnabled(true);
	}

	public void disableZoomOutButton() {
		zoomOutButton.setEnabled(false);
	}

	public void enableZoomOutButton() {
		zoomOutButton.setEnabled(true);
	}

	public void disablePrevRouteButton() {
		prevRouteButton.setEnabled(false);
	}

	public void enablePrevRouteButton() {
		prevRouteButton.setEnabled(true);
	}

	public void disableNextRouteButton() {
		nextRouteButton.setEnabled(false);
	}

	public void enableNextRouteButton() {
		nextRouteButton.setEnabled(true);
	}

	public void clickZoomIn() {
		zoomInButton.performClick();
	}

	public void clickZoomOut() {
		zoomOutButton.performClick();
	}

	private boolean isRouteButtonsMustBeVisible() {

		final App app = (App)mainActivity.getApplication();
		return app.getSelectedRoute() != null && app.getRoutes() != null && !app.getRoutes().isEmpty();
	}

	/**
	 * Finds the selected route's position in the route list with indexOf. Prev is enabled unless
	 * it is first, and next unless it is last. Example: with three routes, index 1 enables both,
	 * index 2 enables only prev, and a single route disables both. A route not found in the list,
	 * or no selection, disables both.
	 */
	public void enableNavyRouteButtons() {

		final App app = (App)mainActivity.getApplication();
		final Way curSelectedRoute = app.getSelectedRoute();
		final List<Way> allRoutes = app.getRoutes();

		if (curSelectedRoute != null && allRoutes != null && !allRoutes.isEmpty()) {
			final int curIdx = allRoutes.indexOf(curSelectedRoute);
			if (curIdx < 0) {
				disablePrevRouteButton();
				disableNextRouteButton();
			} else {
				if (curIdx == 0) {
					disablePrevRouteButton();
				} else {
					enablePrevRouteButton();
				}

				if (curIdx == (allRoutes.size() - 1)) {
					disableNextRouteButton();
				} else {
					enableNextRouteButton();
				}
			}
		} else {
			disablePrevRouteButton();
			disableNextRouteButton();
		}
	}

	public void setInProgress(final boolean inProgress) {
		this.inProgress = inProgress;
	}

	/**
	 * Marks the countdown as cancelled before stopping it, so a pending onFinish hides nothing.
	 */
	public void cancel2() {
		this.canceled = true;
		this.cancel();
	}

	/**
	 * Clears the cancelled mark so the coming onFinish hides the buttons.
	 */
	public void start2() {
		this.canceled = false;
		this.start();
	}

	/**
	 * Walks the status chain from getFirst through getNext and collects each placeholder station
	 * in order for the list adapter.
	 */
	void showIfNeededTubeStatusesDialog() {
		final App app = (App)mainActivity.getApplication();
		final Way selectedRoute = buildLineStatusesRoute(app);
		Way iRoute = selectedRoute.getFirst();
		final List<StationType> stats = new ArrayList<StationType>();
		while (iRoute != null) {
			stats.add(iRoute.getStation());
			iRoute = iRoute.getNext();
		}

		LayoutInflater inflater = (LayoutInflater)mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.route_info_dlg2, (ViewGroup)mainActivity.findViewById(R.id.route_info2));
		ListView stationList = (ListView)layout.findViewById(R.id.id_small_station_list);
		if (stationList != null) {
			stationList.setWillNotDraw(true);
			stationList.setAdapter(new SmallStationAdapter(mainActivity, R.layout.small_custom_list_row, stats, app, null));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
		builder.setView(layout);
		builder.setInverseBackgroundForced(true);
		builder.setTitle(R.string.london_service_updates_dlg_title);
		builder.setIcon(R.drawable.vokzal);
		builder.setCancelable(true);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialogInterface) {

				app.setAlertedDialog(AlertedDialog.NONE);

			}

		});

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				app.setAlertedDialog(AlertedDialog.NONE);

			}

		});

		// The dialog is stored on the activity. The app's alerted-dialog state is set before
		// showing and reset to NONE by both cancel and Ok.
		mainActivity.alert = builder.create();
		app.setAlertedDialog(AlertedDialog.DLG_SEL_NEAREST_STAT);
		mainActivity.alert.show();
	}

	/**
	 * Creates one placeholder station per qualifying line, named after the line, with the line's
	 * icon and its status text in the favourite-name field. The stations are linked into a Way
	 * chain, and the head of that chain is returned.
	 */
	private Way buildLineStatusesRoute(final App app) {

		Way rv = null;

		final List<LineType> allLines = app.getCity().getSubway().getLine();
		final Map<LineType, String> badLines = app.getBadLines();
		Way jfk = null;
		Way sir = null;

		boolean isNyc = LocaleCpb.isNewYork(app);
		boolean wasS = false;
		for (LineType line : allLines) {
			// In New York only the first line whose icon is "s" (any case) is kept; later "s"
			// lines are skipped.
			if (isNyc && wasS && "s".equalsIgnoreCase(line.getIcon())) {
				continue;
			}
			if (isNyc && !wasS && "s".equalsIgnoreCase(line.getIcon())) {
				wasS = true;
			}

			// Every line qualifies in New York or Washington; elsewhere only lines that LocaleCpb
			// reports as tube-only.
			if (isNyc || LocaleCpb.isLondonTubeOnlyLine(line.getId().getId()) || LocaleCpb.isWashington(app)) {
				final StationType fakeSt = new StationType();
				final NameType fakeStName = new NameType();
				fakeStName.setName(isNyc ? "Route " + line.getName().getName() : line.getName().getName());
				fakeSt.setName(fakeStName);
				fakeSt.setIcon(line.getIcon());

				if (badLines != null && !badLines.isEmpty()) {
					String desc = badLines.get(line);
					if (desc == null) {
						fakeSt.setFavName(GOOD_SERVICE);
					} else {
						// Keeps only the text after the first '=' when at least one character
						// follows it. For example, "A=Part closure" becomes "Part closure", while
						// "A=" and text without '=' are kept whole.
						int eqIdx = desc.indexOf('=');
						if (eqIdx != (-1) && (eqIdx + 1) < desc.length()) {
							desc = desc.substring(eqIdx + 1);
						}
						fakeSt.setFavName(desc);
					}
				} else if (!app.isStatusDataReady) {
					fakeSt.setFavName(DATA_UNAVAILABLE);
				} else {
					fakeSt.setFavName(GOOD_SERVICE);
				}

				// New York lines with icon "jfk" or "sir" are held aside so they end up at the end
				// of the chain.
				if (isNyc && "jfk".equalsIgnoreCase(line.getIcon())) {
					jfk = new Way(fakeSt, line);
				} else if (isNyc && "sir".equalsIgnoreCase(line.getIcon())) {
					sir = new Way(fakeSt, line);
				} else {
					if (rv == null) {
						rv = new Way(fakeSt, line);
					} else {
						rv.getLast().addNextForce(new Way(fakeSt, line));
					}
				}

			}

		}

		// Appends "sir" and then "jfk" after the last regular line, so "jfk" comes last.
		if (isNyc) {
			rv.getLast().addNextForce(sir);
			rv.getLast().addNextForce(jfk);
		}

		return rv;
	}

}
