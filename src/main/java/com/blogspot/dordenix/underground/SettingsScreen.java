/*
 * Preference screen where the user picks a country, a city and an animation speed for moving and
 * zooming, with a link to a second settings screen. onStart builds the country and city lists from
 * the countries tree held by the application object. A listener registered in onStart and removed
 * in onStop rebuilds these lists when the country or city preference changes. On Back, the city
 * and rush-hours values read in onCreate are compared with the current ones: unchanged values go
 * straight to MainScreen, while changed ones reload data in the background, reset route state and
 * then open MainScreen.
 */
package com.blogspot.dordenix.underground;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;

import com.blogspot.dordenix.underground.async.AsyncCallback;
import com.blogspot.dordenix.underground.async.BackgroundTaskExecutor;
import com.blogspot.dordenix.underground.commons.SubwaySearch;
import com.blogspot.dordenix.underground.commons.UICommons;
import com.blogspot.dordenix.underground.enums.AlertedDialog;
import com.blogspot.dordenix.underground.enums.AnimationSpeed;
import com.blogspot.dordenix.underground.enums.AppPreference;
import com.blogspot.dordenix.underground.exception.VersionTooOldException;
import com.blogspot.dordenix.underground.jaxb.CityType;
import com.blogspot.dordenix.underground.jaxb.CountriesType;
import com.blogspot.dordenix.underground.jaxb.CountryType;

import java.util.ArrayList;
import java.util.List;

public final class SettingsScreen extends PreferenceActivity implements
		AsyncCallback {

	/**
	 * Stored values of the five animation speeds, in the same order as the labels in MZ_TEXTS, so
	 * entry i of one matches entry i of the other.
	 */
	private static final String[] MZ_IDS = new String[] {
			AnimationSpeed.VERY_SLOW.getValue(), AnimationSpeed.SLOW.getValue(),
			AnimationSpeed.NORMAL.getValue(), AnimationSpeed.FAST.getValue(),
			AnimationSpeed.VERY_FAST.getValue() };
	/**
	 * The digits are placeholders that initMoveZoomSpeeds overwrites with localized labels. The
	 * array is static, so every instance shares and rewrites the same array.
	 */
	private static final String[] MZ_TEXTS = new String[] { "1", "2", "3", "4",
			"5" };
	private ListPreference countriesPrefs = null;
	private ListPreference citiesPrefs = null;
	private ListPreference mzAnimationSpeed = null;
	/**
	 * Id of the country currently stored in preferences, where 0 means none is chosen.
	 * initCountries sets it, so initCountries must run before initCities reads it.
	 */
	private Long selCouId = 0L;
	private SharedPreferences prefs = null;
	/**
	 * Kept in a field so that the same instance registered in onStart can be unregistered in
	 * onStop.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener prefLis = new SharedPreferences.OnSharedPreferenceChangeListener() {
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			redraw(key);
		}
	};
	/**
	 * Progress dialog shown while the background reload runs; onBackgroundTaskComplete and onStop
	 * dismiss it.
	 */
	ProgressDialog dlg = null;
	/**
	 * City id and rush-hours flag as they were when the screen opened; Back compares the current
	 * values with these to decide whether data must be reloaded.
	 */
	private Long initTimeCityId = null;
	private Boolean initTimeRashHours = null;
	/**
	 * Set on the background thread when reInitCountries throws VersionTooOldException, and read
	 * afterwards in onBackgroundTaskComplete.
	 */
	private boolean isAppOutOfDate = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fade_in, R.anim.disappear);

		if (!UICommons.isRestartOnDied(this)) {
			addPreferencesFromResource(R.xml.settings);

			prefs = PreferenceManager.getDefaultSharedPreferences(this);

			countriesPrefs = (ListPreference) findPreference(AppPreference.SET_SEL_COUNTRY
					.getValue());
			citiesPrefs = (ListPreference) findPreference(AppPreference.SET_SEL_CITY
					.getValue());
			mzAnimationSpeed = (ListPreference) findPreference(AppPreference.SET_MZ_ANI_SPEED
					.getValue());
			// Stored ids are strings; a missing city is read as "0" and parsed to 0.
			initTimeCityId = Long.valueOf(prefs.getString(
					AppPreference.SET_SEL_CITY.getValue(), "0"));
			initTimeRashHours = prefs.getBoolean(
					AppPreference.SET_RASH_HOURS.getValue(), false);

			// Opens NavySettingsScreen instead of changing a value; returning true marks the click
			// as handled.
			Preference impExpSettings = findPreference("ps_navy_imp_exp");
			impExpSettings
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							Intent myIntent = new Intent(SettingsScreen.this,
									NavySettingsScreen.class);
							UICommons.startActivity(SettingsScreen.this, myIntent);
							return true;
						}
					});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Order matters: initCountries sets selCouId, which initCities reads to choose which
		// country's cities to list.
		initCountries();
		initCities();
		initMoveZoomSpeeds();

		prefs.registerOnSharedPreferenceChangeListener(prefLis);
	}

	private void initCountries() {
		CountriesType xmlCountries = ((App) getApplication()).getCountries();
		// Without loaded countries no list can be built, so the screen hands over to StartupScreen
		// and closes.
		if (xmlCountries == null) {
			Intent myIntent = new Intent(this, StartupScreen.class);
			UICommons.startActivity(this, myIntent);
			this.finish();
		} else {
			String[] texts = new String[xmlCountries.getCountry().size()];
			String[] ids = new String[xmlCountries.getCountry().size()];

			List<CountryType> ccs = xmlCountries.getCountry();

			String selectedCountryId = prefs.getString(
					AppPreference.SET_SEL_COUNTRY.getValue(), "0");
			selCouId = Long.valueOf(selectedCountryId);
			int i = 0;
			boolean sumSets = false;
			// Fills parallel id and label arrays. The first country whose id equals the stored one
			// supplies the summary; for example, a stored "7" that matches the country at index 2
			// puts texts[2] in the summary and enables the city list.
			for (CountryType countryType : ccs) {
				ids[i] = countryType.getId().getId().toString();
				texts[i] = countryType.getName().getName();
				if (!sumSets && selCouId.equals(countryType.getId().getId())) {
					countriesPrefs.setSummary(texts[i]);
					sumSets = true;
				}
				i++;
			}
			// The city list is enabled only when the stored country was found; otherwise the
			// summary falls back to the prompt string.
			if (sumSets) {
				citiesPrefs.setEnabled(true);
			} else {
				countriesPrefs.setSummary(R.string.settings_select_country_sum);
				citiesPrefs.setEnabled(false);
			}
			// Entries are set only while the preference has none, so later calls from redraw keep
			// the existing lists and refresh only the summary and the city enablement.
			if (countriesPrefs.getEntryValues() == null
					|| countriesPrefs.getEntryValues().length == 0) {
				countriesPrefs.setEntryValues(ids);
				countriesPrefs.setEntries(texts);
			}
		}
	}

	/**
	 * Refreshes the country summary, then resets the stored city to "0" because the old city
	 * belongs to another country. If that write changes the value, the registered listener runs
	 * redraw again for the city key.
	 */
	private void changedCountries() {
		initCountries();
		prefs.edit().putString(AppPreference.SET_SEL_CITY.getValue(), "0")
				.commit();
	}

	private void initCities() {
		// While no country is stored this does nothing, and the city list keeps its previous
		// entries.
		if (!selCouId.equals(0L)) {
			CountriesType xmlCountries = ((App) getApplication()).getCountries();
			List<CountryType> ccs = xmlCountries.getCountry();

			// Starts empty, so an unmatched country id yields empty entry arrays.
			List<CityType> cities = new ArrayList<CityType>();
			for (CountryType country : ccs) {
				if (country.getId().getId().equals(selCouId)) {
					cities = country.getCity();
					break;
				}
			}

			String[] texts = new String[cities.size()];
			String[] ids = new String[cities.size()];

			String selectedCityId = prefs.getString(
					AppPreference.SET_SEL_CITY.getValue(), "0");
			Long selCitId = Long.valueOf(selectedCityId);
			int i = 0;
			boolean sumSets = false;
			for (CityType cityType : cities) {
				ids[i] = cityType.getId().getId().toString();
				texts[i] = cityType.getName().getName();
				// The first matching city supplies the summary; with no match, the prompt string
				// is used instead.
				if (!sumSets && selCitId.equals(cityType.getId().getId())) {
					citiesPrefs.setSummary(texts[i]);
					sumSets = true;
				}
				i++;
			}
			if (!sumSets) {
				citiesPrefs.setSummary(R.string.settings_select_city_sum);
			}
			// Unlike the country entries, the city entries are replaced on every call because they
			// depend on the chosen country.
			citiesPrefs.setEntryValues(ids);
			citiesPrefs.setEntries(texts);
		}
	}

	/**
	 * Writes localized labels into the shared static MZ_TEXTS on every onStart, then assigns both
	 * arrays to the list preference.
	 */
	private void initMoveZoomSpeeds() {
		Resources res = getResources();

		MZ_TEXTS[0] = res.getString(R.string.settings_zm_ani_speed_0);
		MZ_TEXTS[1] = res.getString(R.string.settings_zm_ani_speed_1);
		MZ_TEXTS[2] = res.getString(R.string.settings_zm_ani_speed_2);
		MZ_TEXTS[3] = res.getString(R.string.settings_zm_ani_speed_3);
		MZ_TEXTS[4] = res.getString(R.string.settings_zm_ani_speed_4);

		mzAnimationSpeed.setEntryValues(MZ_IDS);
		mzAnimationSpeed.setEntries(MZ_TEXTS);
	}

	/**
	 * Called from the preference listener. A country change resets the city and rebuilds the city
	 * list, a city change refreshes the city summary and entries, and any other key is ignored.
	 */
	void redraw(String key) {
		if (AppPreference.SET_SEL_COUNTRY.getValue().equals(key)) {
			changedCountries();
			initCities();
		} else if (AppPreference.SET_SEL_CITY.getValue().equals(key)) {
			initCities();
		}
	}

	/**
	 * Back is intercepted to check the selection before leaving, and other keys go to the
	 * superclass. With no city stored ("0"), a blocking alert is shown and the screen stays open.
	 * If neither the city nor rush hours changed since onCreate, MainScreen opens at once.
	 * Otherwise the city's external map package must be installed before data is reloaded; if it
	 * is missing, a dialog offers to open its market page.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			App app = (App) getApplication();
			Long cityId = Long.valueOf(prefs.getString(
					AppPreference.SET_SEL_CITY.getValue(), "0"));
			Boolean rashHours = prefs.getBoolean(
					AppPreference.SET_RASH_HOURS.getValue(), false);

			if (cityId.equals(0L)) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.dialog_city_not_sel_title);
				builder.setMessage(R.string.dialog_city_not_sel_msg);
				builder.setCancelable(false);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setPositiveButton(R.string.dialog_city_not_sel_ok_btn,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();

				handled = true;
			} else if (initTimeCityId.equals(cityId)
					&& initTimeRashHours.equals(rashHours)) {
				Intent myIntent = new Intent(this, MainScreen.class);
				UICommons.startActivity(this, myIntent);
				finish();
				handled = true;
			} else {
				final CityType city = SubwaySearch.findCityById(cityId,
						app.getCountries());

				// Searches the installed applications for the package name given by the selected
				// city's subway; a match sets success.
				List<ApplicationInfo> ainf = getPackageManager()
						.getInstalledApplications(PackageManager.GET_META_DATA);
				boolean success = false;
				for (ApplicationInfo ai : ainf) {
					if (ai.packageName.equals(city.getSubway().getExtMapPackage())) {
						success = true;
						break;
					}
				}
				if (success) {
					showProgressDlg();
					// The executor calls executeBackgroundTask and then onBackgroundTaskComplete
					// with this activity.
					new BackgroundTaskExecutor()
							.execute(new AsyncCallback[] { this });
					handled = true;
				} else {

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.dialog_downl_map_title);
					builder.setMessage(R.string.dialog_downl_map_msg);
					builder.setCancelable(false);
					builder.setIcon(android.R.drawable.ic_dialog_map);
					builder.setPositiveButton(R.string.dialog_downl_map_ok_btn,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									Uri marketUri = Uri
											.parse("market://details?id="
													+ city.getSubway()
															.getExtMapPackage());
									Intent intent = new Intent(
											Intent.ACTION_VIEW, marketUri);
									try {
										UICommons.startActivity(
												SettingsScreen.this, intent);
									} catch (ActivityNotFoundException e) {
										UICommons
												.showErrToast(
														SettingsScreen.this,
														SettingsScreen.this
																.getResources()
																.getString(
																		R.string.market_not_found_msg),
														Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 35);
									}
								}
							});
					builder.setNegativeButton(R.string.dialog_downl_map_cancel_btn,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();

					handled = true;
				}
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Runs off the UI thread. A missing map package resets the selected city id to 0, and a
	 * too-old version sets isAppOutOfDate for the completion step.
	 */
	public void executeBackgroundTask() {
		App app = (App) getApplication();
		try {
			app.reInitCountries();
		} catch (PackageManager.NameNotFoundException e) {
			app.setSelectCityId(0L);
		} catch (VersionTooOldException e) {
			isAppOutOfDate = true;
		}
	}

	/**
	 * Can run off the UI thread, so dialog and toast work is posted with runOnUiThread. An
	 * out-of-date app shows an error and closes. Otherwise every station, route, favourite and
	 * transition-time value in App is reset, because these belong to the previous city, and
	 * MainScreen opens.
	 */
	public void onBackgroundTaskComplete() {
		if (dlg != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					dlg.dismiss();
				}
			});
		}
		if (isAppOutOfDate) {
			runOnUiThread(new Runnable() {
				public void run() {
					UICommons.showErrToast(SettingsScreen.this,
							SettingsScreen.this.getResources().getString(
									R.string.old_version_error),
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 35);
					SettingsScreen.this.finish();
				}
			});
		} else {
			App app = (App) getApplication();

			// Очистка маршрута
			app.setSearchStation(null);
			app.setFromStation(null);
			app.setToStation(null);
			app.setSelectedRoute(null);
			app.setRoutes(null);
			app.setNearestStation(null);
			app.setNearestStationDistance(null);
			app.setAlertedDialog(AlertedDialog.NONE);
			app.setClickedStation(null);
			app.clearFav();
			app.updateTransitionTime(null, null);

			Intent myIntent = new Intent(this, MainScreen.class);
			UICommons.startActivity(this, myIntent);
			finish();
		}
	}

	/**
	 * Indeterminate progress dialog with an empty title, kept in dlg so it can be dismissed later.
	 */
	void showProgressDlg() {
		dlg = ProgressDialog.show(this, "", getResources().getString(
				R.string.wait_dialog_msg), true);
	}

	@Override
	protected void onStop() {
		// Dismisses the dialog so it does not outlive the visible activity; unregistering the
		// listener pairs with the registration in onStart.
		if (dlg != null) {
			dlg.dismiss();
		}
		prefs.unregisterOnSharedPreferenceChangeListener(prefLis);
		super.onStop();
	}

	/**
	 * Applies the same transition pair as onCreate when the activity closes through the default
	 * back handling.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.fade_in, R.anim.disappear);
	}
}
