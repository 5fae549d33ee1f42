/*
 * Splash activity that loads app data and then hands over to the main screen or to the setup
 * wizard. When a route is being traced, or a route is already selected and no shortcut route was
 * passed, onCreate forwards straight to MainScreen. Otherwise it resets App state, stores default
 * preferences and starts a license check alongside the data load. BackgroundTaskExecutor runs
 * executeBackgroundTask and then onBackgroundTaskComplete, which calls goToNextScreen unless the
 * app version is reported too old. The wait window appears the first time the window gains focus.
 */
package com.blogspot.dordenix.underground;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.blogspot.dordenix.underground.async.AsyncCallback;
import com.blogspot.dordenix.underground.async.BackgroundTaskExecutor;
import com.blogspot.dordenix.underground.commons.CustomWaitWindow;
import com.blogspot.dordenix.underground.commons.Prefs;
import com.blogspot.dordenix.underground.commons.Strings;
import com.blogspot.dordenix.underground.commons.SubwaySearch;
import com.blogspot.dordenix.underground.commons.UICommons;
import com.blogspot.dordenix.underground.enums.AppPreference;
import com.blogspot.dordenix.underground.exception.VersionTooOldException;
import com.blogspot.dordenix.underground.jaxb.CityType;
import com.blogspot.dordenix.underground.jaxb.CountriesType;
import com.blogspot.dordenix.underground.jaxb.CountryType;
import com.blogspot.dordenix.underground.jaxb.Mlcc;
import com.blogspot.dordenix.underground.jaxb.StationType;
import com.blogspot.dordenix.underground.parsers.GsmDataManager;
import com.blogspot.dordenix.underground.services.RouteTracker;

import java.util.List;

public final class StartupScreen extends Activity implements AsyncCallback {

	/**
	 * Wait window shown over the splash view. It stays null until the window first gains focus and
	 * is reset to null in onStop, so the next focus can show it again.
	 */
	private CustomWaitWindow dlg = null;
	private boolean isAppOutOfDate = false;
	/**
	 * Station ids of a route passed by the launching intent with build_route set, and null
	 * otherwise; goToNextScreen uses them to preset the route.
	 */
	private Long fromStationId = null;
	private Long toStationId = null;
	private View view = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Zero resources turn off the activity transition animation.
		overridePendingTransition(0, 0);

		App app = (App) getApplication();

		Bundle bun = getIntent().getExtras();
		// getLong returns 0 for a missing key, so a build_route intent that carries no ids gives 0
		// rather than null.
		if (bun != null && bun.getBoolean("build_route")) {
			fromStationId = bun.getLong("route_from");
			toStationId = bun.getLong("route_to");
		} else {
			fromStationId = null;
			toStationId = null;
		}

		if (app.isTraceRoute()
				|| (app.getSelectedRoute() != null && fromStationId == null && toStationId == null)) {
			Intent myIntent = new Intent(this, MainScreen.class);
			UICommons.startActivity(this, myIntent);
			this.finish();
		} else {
			// Resets App's license flags before a new check is started below.
			app.allow = false;
			app.error = false;
			app.licenseCheked = false;

			setContentView(R.layout.splash);
			view = findViewById(R.id.null_splash);

			// Stops the RouteTracker service before App state is cleared.
			Intent myIntent = new Intent(this, RouteTracker.class);
			stopService(myIntent);

			app.clearApp();

			// Принудительно русский язык для интерфейса?
			app.setForceRussian(Prefs.isPrefExist(AppPreference.SET_FORCE_RUSSIAN,
					this)
					&& Prefs.readBoolean(AppPreference.SET_FORCE_RUSSIAN, this));

			// По умолчанию разрешаем определение начальной точки маршрута по сети
			if (!Prefs.isPrefExist(AppPreference.SET_AUTO_ROUTE_START_POINT_ON_GSM,
					this)) {
				// Written as true only when the key has never been stored, so a false value chosen
				// by the user survives later starts.
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);
				prefs.edit()
						.putBoolean(
								AppPreference.SET_AUTO_ROUTE_START_POINT_ON_GSM
										.getValue(), true).commit();
			}

			// Защита
			String deviceId = Strings.mergeByChars(
					Settings.Secure.getString(getContentResolver(),
							Settings.Secure.ANDROID_ID), findDeviceID());
			// Any checker left from an earlier start is destroyed before a new one replaces it, so
			// App.mChecker holds only the current check.
			if (app.mChecker != null) {
				app.mChecker.onDestroy();
				app.mChecker = null;
			}
			// Mlcc receives the license result through App. The policy keys its cached responses
			// with App.SALT, the package name and the device id built above from ANDROID_ID and
			// findDeviceID.
			LicenseCheckerCallback mLicenseCheckerCallback = new Mlcc(app);
			app.mChecker = new LicenseChecker(this, new ServerManagedPolicy(
					this, new AESObfuscator(App.SALT, getPackageName(),
							deviceId)), "YOUR_BASE64_PUBLIC_KEY");
			app.mChecker.checkAccess(mLicenseCheckerCallback);
			// Starts the data load while the license check is still running.
			runWaitConfTimer();
		}
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Acts only on a focus gain while no wait window exists.
		if (hasFocus && dlg == null) {
			// On API level 11 (Honeycomb) and later, when no texture size is stored yet and
			// hardware acceleration is on, the GL maximum texture size is probed. The USE_HWA
			// setting defaults to true on these versions. Values of 511 or less are not stored, so
			// the probe repeats on the next start; for example, 2048 is stored but 256 is not.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
					&& !Prefs.isPrefExist(AppPreference.MAX_TEXTURE_SIZE, this)
					&& Prefs.readBooleanOrInit(AppPreference.USE_HWA, this,
							Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
				int maxGLTextureSize = UICommons.getMaximumTextureSize();
				if (maxGLTextureSize > 511) {
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(this);
					prefs.edit()
							.putInt(AppPreference.MAX_TEXTURE_SIZE.getValue(),
									maxGLTextureSize).commit();
				}
			}
			showProgressDlg();
		}
	}

	/**
	 * Called from onBackgroundTaskComplete, possibly off the UI thread, so the GSM listener and
	 * the voice engine are started through runOnUiThread.
	 */
	private void goToNextScreen() {
		final App app = (App) getApplication();

		runOnUiThread(new Runnable() {
			public void run() {
				app.startGsmListener();
				app.startVoiceEngine();
			}
		});

		// A shortcut route is applied only when both stations are found, and previous routes are
		// cleared so MainScreen computes new ones. Otherwise a toast reports the failure and the
		// normal start continues.
		if (fromStationId != null && toStationId != null) {
			StationType from = SubwaySearch.findStationById(fromStationId,
					app.getStations());
			StationType to = SubwaySearch.findStationById(toStationId,
					app.getStations());
			if (from != null && to != null) {
				app.setFromStation(from);
				app.setToStation(to);
				app.setRoutes(null);
				app.setSelectedRoute(null);
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						UICommons.showErrToast(StartupScreen.this, StartupScreen.this
								.getResources().getString(
										R.string.shortcut_route_failed),
								Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 35);
					}
				});
			}
		}

		Intent myIntent;
		// Without a current city, the wizard opens with wipe_data. With a city, MainScreen gets
		// build_route whenever both route ends are set.
		if (app.getCurCity() != null) {
			app.updateTransitionTime(null, null);
			myIntent = new Intent(this, MainScreen.class);
			if (app.getFromStation() != null && app.getToStation() != null) {
				myIntent.putExtra("build_route", true);
				myIntent.putExtra("timeStamp", System.currentTimeMillis());
				myIntent.setAction("");
			}
			// A timetable shortcut passes its id and name on only when shortcut is set, the name
			// is present and the id is not 0.
			if (getIntent() != null && getIntent().getExtras() != null
					&& getIntent().getExtras().getBoolean("timetable")) {
				if (getIntent().getExtras().getBoolean("shortcut")
						&& getIntent().getExtras().getString("name") != null
						&& getIntent().getExtras().getLong("id") != 0L) {
					String nameTt = getIntent().getExtras().getString("name");
					long idTt = getIntent().getExtras().getLong("id");
					myIntent.putExtra("ttId", idTt);
					myIntent.putExtra("ttName", nameTt);
					myIntent.putExtra("timeStamp", System.currentTimeMillis());
					myIntent.setAction("");
				}
			}
		} else {
			myIntent = new Intent(this, StartupWizard.class);
			myIntent.putExtra("wipe_data", true);
		}
		UICommons.startActivity(this, myIntent);
		this.finish();
	}

	/**
	 * Starts the background data load; the executor calls executeBackgroundTask and then
	 * onBackgroundTaskComplete on this activity.
	 */
	void runWaitConfTimer() {
		new BackgroundTaskExecutor().execute(new AsyncCallback[] { this });
	}

	/**
	 * Builds the custom wait window on the splash view with the wait message, the progress layout
	 * and a dimmed background.
	 */
	void showProgressDlg() {
		dlg = new CustomWaitWindow(view);
		dlg.setText(getResources().getString(R.string.wait_dialog_msg));
		dlg.setContentView(R.layout.custom_progress_bar);
		dlg.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.dim_triangle));
		dlg.show();
	}

	@Override
	protected void onStop() {
		// Clearing dlg lets onWindowFocusChanged show a new window when the activity returns.
		if (dlg != null) {
			dlg.dismiss();
			dlg = null;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Runs at maximum thread priority. After the countries are reloaded, a first start in the
	 * selected city (its "<cityId>_second_start_flag" unset) clears that flag for every city,
	 * loads the default GSM data and then sets the flag for the selected city, all in one commit.
	 * For example, a first start in city 5 writes false for every city id and then true for
	 * "5_second_start_flag".
	 */
	public void executeBackgroundTask() {
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		App app = (App) getApplication();
		try {
			app.reInitCountries();
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			boolean secondStart = prefs.getBoolean(app.getSelectCityId()
					.toString() + "_second_start_flag", false);
			if (!secondStart && app.getCurCity() != null
					&& app.getCity() != null
					&& !app.getSelectCityId().equals(0L)) {
				CountriesType countries = app.getCountries();
				List<CountryType> cnts = countries.getCountry();
				SharedPreferences.Editor editor = prefs.edit();
				for (CountryType cnt : cnts) {
					List<CityType> cities = cnt.getCity();
					for (CityType city : cities) {
						editor.putBoolean(city.getId().getId().toString()
								+ "_second_start_flag", false);
					}
				}
				GsmDataManager.loadDefaultGsmData(app, null);
				editor.putBoolean(
						app.getSelectCityId().toString() + "_second_start_flag",
						true).commit();
			}
		} catch (PackageManager.NameNotFoundException e) {
			app.setSelectCityId(0L);
		} catch (VersionTooOldException e) {
			isAppOutOfDate = true;
		}
	}

	/**
	 * An old version shows an error and closes on the UI thread; any other outcome continues in
	 * goToNextScreen.
	 */
	public void onBackgroundTaskComplete() {
		if (isAppOutOfDate) {
			runOnUiThread(new Runnable() {
				public void run() {
					UICommons.showErrToast(StartupScreen.this, StartupScreen.this
							.getResources().getString(
									R.string.old_version_error),
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 35);
					StartupScreen.this.finish();
				}
			});
		} else {
			goToNextScreen();
		}
	}

	/**
	 * Returns the telephony device id, which onCreate merges with ANDROID_ID.
	 */
	public String findDeviceID() {
		TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice = mTelephonyManager.getDeviceId();
		return tmDevice;
	}

	/**
	 * Re-reads the route extras when the running activity receives a new intent; onCreate does not
	 * run again, so only these fields change.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle bun = intent.getExtras();
		if (bun != null && bun.getBoolean("build_route")) {
			fromStationId = bun.getLong("route_from");
			toStationId = bun.getLong("route_to");
		} else {
			fromStationId = null;
			toStationId = null;
		}
	}

	/**
	 * Turns off the exit animation, matching onCreate.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, 0);
	}
}
