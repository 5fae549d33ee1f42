/*
 * Shows a suburban-train timetable web page for the url and name passed in the launching intent,
 * and keeps an offline copy of both travel directions in the default shared preferences, under the
 * url and under "2" plus the url. loadPageFromAnywhere renders the cached HTML when both entries
 * exist and otherwise loads the live page. The reverse button flips direction, with isFf tracking
 * which one is shown and getReverseTimetablesUrl building the other direction's address by
 * swapping station ids. The cache button downloads both pages on a worker thread and stores them
 * back on the UI thread, and Back and the launcher shortcut depend on the shortcut flag.
 */
package com.blogspot.dordenix.underground.view;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.blogspot.dordenix.underground.App;
import com.blogspot.dordenix.underground.MainScreen;
import com.blogspot.dordenix.underground.R;
import com.blogspot.dordenix.underground.StartupScreen;
import com.blogspot.dordenix.underground.commons.Prefs;
import com.blogspot.dordenix.underground.commons.UICommons;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Represents view for local train timetables
 * 
 */
final public class LocalTrains extends Activity {

	/**
	 * Lookbehind patterns match only the digits after the parameter name, so in
	 * "station_from=12&station_to=34" they yield "12" and "34", and replaceAll swaps just the
	 * numbers.
	 */
	static final Pattern PARSE_FROM_STATION_ID_PATERN = Pattern.compile("(?<=station_from=)\\d*");
	static final Pattern PARSE_TO_STATION_ID_PATERN = Pattern.compile("(?<=station_to=)\\d*");
	/**
	 * Parent application
	 */
	private App app = null;

	/**
	 * Url of a page to load
	 */
	String url = null;
	/**
	 * City to look trains for
	 */
	String name = null;

	/**
	 * Default web view of WebKit-powered browser component
	 */
	WebView web = null;

	/**
	 * Button for saving timetables to cache
	 */
	Button cacheButton = null;
	
	/**
	 * Shows the other travel direction; its click calls loadPageFromAnywhere before flipping isFf,
	 * so that method still sees the direction currently shown.
	 */
	Button reverseButton = null;
	
	/**
	 * Indicator for knowing, if we enter the activity from icon on launcher
	 * 
	 */
	boolean isShortCut = false;

	/**
	 * Indicator of a trend direction
	 */
	boolean isFf = true;
	
	/**
	 * Indicator, which shows progress bar at the top of the screen while page is loading
	 */
	ProgressBar pb = null;

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.overridePendingTransition(R.anim.fade_in, R.anim.disappear);
		// Window features must be requested before setContentView, otherwise Android throws.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.local_trains);
		pb = (ProgressBar)findViewById(R.id.pb_webload);
		isFf = true;
		app = (App) getApplication();

		web = (WebView) findViewById(R.id.local_trains_web);

		Button backButton = (Button) findViewById(R.id.local_trains_back_btn);
		cacheButton = (Button) findViewById(R.id.local_trains_cache_btn);
		reverseButton = (Button) findViewById(R.id.id_btn_switch_elektrichka);
		ImageButton mmenuButton = (ImageButton) findViewById(R.id.id_btn_menu_call);

		mmenuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openOptionsMenu();
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i;
				if (isShortCut) {
					i = new Intent(LocalTrains.this, StartupScreen.class);
				} else {
					i = new Intent(LocalTrains.this, MainScreen.class);
				}
				UICommons.startActivity(LocalTrains.this, i);
				finish();
			}
		});

		cacheButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UICommons
						.showWarnToast(
								LocalTrains.this,
								getResources()
										.getString(
												R.string.local_trains_saving_to_cache),
								Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);

				// The delay lets the warning toast show; both timetable pages are then fetched off
				// the UI thread, and the cache and the toasts are handled back on it.
				web.postDelayed(new Runnable() {
					public void run() {
						// The WebView is read here on the UI thread before the worker starts,
						// since WebView methods must not be called from other threads.
						final String pageUrl = web.getUrl();
						new Thread(new Runnable() {
							public void run() {
								// Both blocking downloads run off the UI thread; a null from
								// either, as when the shown URL has no station ids to swap, leads
								// to the error toast and nothing is cached.
								final String timetablesFf = loadTimetablesPage(pageUrl);
								final String timetablesFw = loadTimetablesPage(getReverseTimetablesUrl(pageUrl));
								runOnUiThread(new Runnable() {
									public void run() {
										if (timetablesFf != null && timetablesFw != null) {
											// Keys come from the launch url, not the shown page:
											// when isFf is true the shown page is the forward one
											// and goes under url with its reverse under "2" plus
											// url, and when false the roles swap, so url always
											// holds the forward direction.
											if (isFf) {
												putTimetablesPageToACache(url, timetablesFf);
												putTimetablesPageToACache("2" + url,
														timetablesFw);
											} else {
												putTimetablesPageToACache("2" + url,
														timetablesFf);
												putTimetablesPageToACache(url, timetablesFw);
											}
											UICommons
													.showInfoToast(
															LocalTrains.this,
															getResources()
																	.getString(
																			R.string.local_trains_saved_to_cache),
															Gravity.TOP
																	| Gravity.CENTER_HORIZONTAL,
															0, 50);
										} else {
											UICommons
													.showErrToast(
															LocalTrains.this,
															getResources()
																	.getString(
																			R.string.local_trains_error_loading),
															Gravity.TOP
																	| Gravity.CENTER_HORIZONTAL,
															0, 50);
										}
									}
								});
							}
						}).start();
					}
				}, 150);
			}
		});
		
		reverseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadPageFromAnywhere(true);
				isFf=!isFf;
			}
		});

		// Stays disabled until loadPageFromAnywhere or a followed link shows a live page that can
		// be cached.
		cacheButton.setEnabled(false);

		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setBuiltInZoomControls(true);
		web.getSettings().setLightTouchEnabled(true);
		web.getSettings().setSupportZoom(true);
		web.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		web.getSettings().setLoadWithOverviewMode(true);
		web.getSettings().setUseWideViewPort(true);
		web.setWebViewClient(new InsideWebViewClient());

		// Feeds the 0 to 100 load progress into the bar at the top of the layout.
		web.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
				pb.setProgress(progress);
			}
		});

		reinitActivity(getIntent());

	}

	void loadPageFromAnywhere(boolean isForceDownload) {
		// Both directions must be cached for this branch; with only one stored the page is loaded
		// live instead.
		if (isTimetablesPageInACache(url)) {
			this.cacheButton.setEnabled(false);
			String timeTableFf = getCachedTimetablesPage(url);
			String timeTableFw = getCachedTimetablesPage("2" + url);
			if (timeTableFf != null && timeTableFw != null) {
				// The percent sign is escaped first so the later escapes' own percent signs are
				// not escaped again: "#" becomes "%23", not "%2523". Escaping these characters
				// keeps loadDataWithBaseURL from reading them as URL syntax.
				timeTableFf = timeTableFf.replace("%", "%25");
				timeTableFf = timeTableFf.replace("#", "%23");
				timeTableFf = timeTableFf.replace("\\", "%5c");
				timeTableFf = timeTableFf.replace("?", "%3f");
				timeTableFw = timeTableFw.replace("%", "%25");
				timeTableFw = timeTableFw.replace("#", "%23");
				timeTableFw = timeTableFw.replace("\\", "%5c");
				timeTableFw = timeTableFw.replace("?", "%3f");
				// A forced load shows the direction opposite to isFf, because the reverse button
				// flips isFf only afterwards: with isFf true it shows the reverse page, then isFf
				// becomes false.
				if(isForceDownload) {
					if(isFf) {
						web.loadDataWithBaseURL("http://m.rasp.yandex.ru/",
								timeTableFw, "text/html", "utf-8",
								"http://m.rasp.yandex.ru/");
					} else {
						web.loadDataWithBaseURL("http://m.rasp.yandex.ru/",
								timeTableFf, "text/html", "utf-8",
								"http://m.rasp.yandex.ru/");
					}
				} else {
					if(isFf) {
						web.loadDataWithBaseURL("http://m.rasp.yandex.ru/",
								timeTableFf, "text/html", "utf-8",
								"http://m.rasp.yandex.ru/");
					} else {
						web.loadDataWithBaseURL("http://m.rasp.yandex.ru/",
								timeTableFw, "text/html", "utf-8",
								"http://m.rasp.yandex.ru/");
					}
				}
			} else {
				UICommons
						.showErrToast(
								this,
								getResources().getString(
										R.string.local_trains_cache_read_error),
								Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);
			}
		} else {
			UICommons
					.showWarnToast(
							this,
							getResources()
									.getString(
											R.string.local_trains_saving_to_cache),
							Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);
			// With nothing cached, a forced load swaps the station ids of the page shown and does
			// nothing if none are found; a normal load requests the launch url with the mode=all
			// parameter appended.
			if (isForceDownload) {
				final String reversed = getReverseTimetablesUrl(web.getUrl());
				if (reversed!=null) {
					web.loadUrl(reversed);
				}
			} else {
				web.loadUrl(url+"&mode=all");
			}
			this.cacheButton.setEnabled(true);

		}
	}

	/**
	 * The intent must carry both url and name extras; a missing bundle or either string shows the
	 * error toast and finishes the activity without loading anything.
	 */
	private void reinitActivity(final Intent intent) {
		final Bundle bun = intent.getExtras();
		if (bun == null) {
			UICommons
					.showErrToast(
							this,
							getResources()
									.getString(
											R.string.local_trains_critical_module_error),
							Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);
			finish();
		} else {
			url = bun.getString("url");
			if (url == null) {
				UICommons
						.showErrToast(
								this,
								getResources()
										.getString(
												R.string.local_trains_critical_module_error),
								Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);
				finish();
			} else {
				name = bun.getString("name");
				if (name == null) {
					UICommons
							.showErrToast(
									this,
									getResources()
											.getString(
													R.string.local_trains_critical_module_error),
									Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
									50);
					finish();
				} else {
					if (bun.getBoolean("shortcut")) {
						isShortCut = true;
					}
					TextView mmText = (TextView) findViewById(R.id.id_city_name);
					mmText.setText(name);
					loadPageFromAnywhere(false);
				}
			}
		}
	}

	/**
	 * Performs a blocking HTTP GET and returns the body text, or null for a null address or any
	 * failure, since every exception is caught; it must not run on the UI thread.
	 */
	String loadTimetablesPage(final String aUrl) {
		String str = null;
		if (aUrl != null) {
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet request = new HttpGet(aUrl);
				HttpResponse response = httpClient.execute(request);
				str = HttpHelper.request(response);
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} catch (Exception e) {
			}
		}
		return str;
	}

	/**
	 * Both keys are required, matching the pair the cache button always stores.
	 */
	boolean isTimetablesPageInACache(final String aUrl) {
		return Prefs.isPrefExist(aUrl, app)
				&& Prefs.isPrefExist("2" + aUrl, app);
	}

	String getCachedTimetablesPage(final String aUrl) {
		return Prefs.readString(aUrl, app);
	}

	/**
	 * commit writes synchronously, and here it runs on the UI thread from the cache button's
	 * callback.
	 */
	void putTimetablesPageToACache(final String aUrl, final String aValue) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(app);
		prefs.edit().putString(aUrl, aValue).commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		// Back goes to the main screen only when not opened from a shortcut; from a shortcut it
		// takes the default handling. The break in each branch keeps the back case from running
		// default.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (!isShortCut) {
				final Intent myIntent = new Intent(this, MainScreen.class);
				UICommons.startActivity(this, myIntent);
				finish();
				break;
			} else {
				result = super.onKeyDown(keyCode, event);
				break;
			}

		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.local_trains_menu, menu);

		final QuickAction menuQuickAction;

		final ImageButton menuPanelBtn = (ImageButton) findViewById(R.id.id_btn_menu_call);
		// With the on-screen menu button visible, the menu becomes a popup: each visible, enabled
		// item becomes an action whose id is its menu index, so the click handler maps it back
		// with menu.getItem. Returning false keeps the system menu hidden, and the button is
		// rebound to reopen the popup.
		if (menuPanelBtn.getVisibility() == View.VISIBLE) {
			menuQuickAction = new QuickAction(this, 1);

			final int mSize = menu.size();
			for (int i = 0; i < mSize; i++) {
				if (menu.getItem(i).isVisible() && menu.getItem(i).isEnabled()) {
					ActionItem actionItem = new ActionItem(i, menu.getItem(i)
							.getTitle().toString(), menu.getItem(i).getIcon());
					actionItem.setDisabled(false);
					actionItem.setSticky(false);
					menuQuickAction.addActionItem(actionItem);
				}
			}

			menuQuickAction
					.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
						public void onItemClick(QuickAction source, int pos,
								int actionId) {
							LocalTrains.this.onOptionsItemSelected(menu
									.getItem(actionId));
						}
					});

			menuQuickAction.setAnimStyle(2);

			menuPanelBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					menuQuickAction.show(menuPanelBtn);
				}
			});

			menuQuickAction.show(menuPanelBtn);
			return false;
		} else {
			return true;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {

		// Reloads the live forward page, resets isFf to match it and enables caching.
		case R.id.local_trains_menu_refresh:
			UICommons
					.showWarnToast(
							this,
							getResources().getString(
									R.string.local_trains_saving_to_cache),
							Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);
			web.loadUrl(url+"&mode=all");
			isFf=true;
			cacheButton.setEnabled(true);
			break;

		// Removing both direction entries makes isTimetablesPageInACache false, so the next load
		// goes live; the toast reuses the saved-to-cache string.
		case R.id.local_trains_menu_crear:
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(app);
			prefs.edit().remove(url).commit();
			prefs.edit().remove("2" + url).commit();
			UICommons
					.showInfoToast(
							this,
							getResources()
									.getString(
											R.string.local_trains_saved_to_cache),
							Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);
			break;

		case R.id.local_trains_menu_add_shortcut:
			createShortcut();
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * The shortcut relaunches this activity with the same url and name plus the shortcut flag,
	 * which reinitActivity reads to change where Back leads; installing it is a broadcast the
	 * launcher may handle.
	 */
	public void createShortcut() {
		Intent shortcutIntent = new Intent();
		shortcutIntent.setComponent(new ComponentName(this.getPackageName(),
				LocalTrains.class.getName()));
		shortcutIntent.putExtra("url", url);
		shortcutIntent.putExtra("name", name);
		shortcutIntent.putExtra("shortcut", true);

		// Then, set up the shortcut installation intent

		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource
				.fromContext(this, R.drawable.elektrichka_icon);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

		// Now, broadcast the request to the launcher

		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * Gets URL of timetables for the reverse direction by swapping
	 * departure and destination station ids
	 * @param ffTimetablesUrl
	 * @return reverse direction URL, or null if station ids were not found
	 */
	String getReverseTimetablesUrl(String ffTimetablesUrl) {
		// Both ids must be found before anything is replaced; the from slot gets the old to id,
		// then the to slot gets the old from id. The second pattern only matches after
		// "station_to=", so the value just written into the from slot is untouched:
		// "x?station_from=12&station_to=34" becomes "x?station_from=34&station_to=12".
		boolean isOk = true;
		String result=null;
		if(ffTimetablesUrl!=null) {
			String reFromStationId=null;
			final Matcher m = PARSE_FROM_STATION_ID_PATERN.matcher(ffTimetablesUrl);
			if(m.find()) {
				reFromStationId=m.group();
			} else {
				isOk=false;
			}

			String reToStationId=null;
			if(isOk) {
				final Matcher m1 = PARSE_TO_STATION_ID_PATERN.matcher(ffTimetablesUrl);
				if(m1.find()) {
					reToStationId=m1.group();
				} else {
					isOk=false;
				}
			}
			
			if(isOk) {
				//swapping to and from stations
				String tmp=PARSE_FROM_STATION_ID_PATERN.matcher(ffTimetablesUrl).replaceAll(reToStationId);
				tmp=PARSE_TO_STATION_ID_PATERN.matcher(tmp).replaceAll(reFromStationId);
				result=tmp;
			}
		}
		return result;
	}

	/**
	 * This would just stop web view loading anything
	 */
	@Override
	protected void onStop() {
		if (web != null) {
			// Stops any page still loading once the activity is no longer visible.
			web.stopLoading();
		}
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the same transition used when the activity opens.
		this.overridePendingTransition(R.anim.fade_in, R.anim.disappear);
	}

	private static final class HttpHelper {

		/**
		 * Reads the whole body line by line in the platform default charset and joins lines with a
		 * newline, so each line ends in a newline, the last included; a read or close failure
		 * returns null.
		 */
		public static String request(HttpResponse response) {
			String result = "";
			BufferedReader br = null;
			try {
				InputStream in = response.getEntity().getContent();
				br = new BufferedReader(new InputStreamReader(in));
				StringBuilder sb = new StringBuilder("");
				String strLine = "";
				while ((strLine = br.readLine()) != null) {
					sb.append(strLine).append('\n');
				}
				result = sb.toString();

			} catch (final IOException ex) {
				result = null;
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (final IOException ex) {
						result = null;
					}
				}
				br = null;
			}
			return result;
		}

	}

	private final class InsideWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view,
				final String url) {
			// Links open inside this WebView; returning true marks the navigation as handled, and
			// the cache button is enabled because the new page is live.
			view.loadUrl(url);
			cacheButton.setEnabled(true);
			return true;
		}
	}

}
