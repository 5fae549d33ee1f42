/*
 * Shows next-train times for one station in an embedded web page, for either the NYC or the Seoul
 * service chosen by the "isSeoul" extra. onCreate sets up the views and the WebView, then
 * reinitActivity reads "name", "line", "isSeoul" and "shortcut" from the intent and calls
 * loadPage. When the first page finishes, InsideWebViewClient injects JavaScript once per load,
 * guarded by justStarted. For Seoul that script jumps to the station timetable; for NYC it calls
 * makeStationList. The same extras are written back by createShortcut, so a launcher shortcut
 * reopens this screen for the same station.
 */
package com.blogspot.dordenix.underground;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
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

import com.blogspot.dordenix.underground.commons.UICommons;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * Shows next-train information (NYC or Seoul) in a web view
 */
public final class NYCNextTrain extends Activity {

	/**
	 * Station name from the intent; shown in the header, used as the shortcut label, and turned
	 * into Seoul URL parts by latToNum and getPureLatName.
	 */
	String name = null;

	WebView web = null;

	Button cacheButton = null;
	Button reverseButton = null;

	/**
	 * True when the screen was opened from a launcher shortcut; the back button then returns to
	 * StartupScreen, and the back key falls through to default handling instead of opening
	 * MainScreen.
	 */
	boolean isShortCut = false;

	View parent = null;

	ProgressBar pb = null;

	boolean isSeoul = false;

	/**
	 * Line code passed to makeStationList for NYC; an extra of "S" is stored as "GS".
	 */
	String line = null;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.fade_in, R.anim.disappear);

		justStarted = true;

		// Window features must be requested before setContentView, or the platform throws.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);

		setContentView(R.layout.local_trains);

		pb = (ProgressBar) findViewById(R.id.pb_webload);

		parent = findViewById(R.id.local_trains_wnd);

		web = (WebView) findViewById(R.id.local_trains_web);

		final Button backButton = ((Button) findViewById(R.id.local_trains_back_btn));

		cacheButton = ((Button) findViewById(R.id.local_trains_cache_btn));

		final ImageButton mmenuButton = (ImageButton) findViewById(R.id.id_btn_menu_call);

		// onCreateOptionsMenu later replaces this listener with one that shows the QuickAction
		// popup, so only the first tap goes through openOptionsMenu.
		mmenuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {

				openOptionsMenu();
			}
		});

		reverseButton = (Button) findViewById(R.id.id_btn_switch_elektrichka);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {

				final Intent intent;

				if (isShortCut) {
					intent = new Intent(NYCNextTrain.this,
							StartupScreen.class);
				} else {
					intent = new Intent(NYCNextTrain.this, MainScreen.class);
				}

				UICommons.startActivity(NYCNextTrain.this, intent);

				finish();
			}
		});

		// Nothing in this class makes these two buttons visible again.
		cacheButton.setVisibility(View.INVISIBLE);

		reverseButton.setVisibility(View.INVISIBLE);
		
		web.getSettings().setJavaScriptEnabled(true);

		web.getSettings().setBuiltInZoomControls(true);

		web.getSettings().setLightTouchEnabled(true);

		web.getSettings().setSupportZoom(true);

		web.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		// Overview mode with a wide viewport fits the desktop-width page to the screen, and the
		// initial scale of 50 percent starts it zoomed out.
		web.getSettings().setLoadWithOverviewMode(true);
		web.getSettings().setUseWideViewPort(true);

		web.setInitialScale(50);

		web.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Mirrors WebView load progress (0 to 100) into the layout's progress bar.
				pb.setProgress(newProgress);
			}
		});

		web.setWebViewClient(new InsideWebViewClient());

		// Everything station-specific comes from the intent; without valid extras the activity
		// finishes here.
		reinitActivity(getIntent());
	}

	/**
	 * Keeps link navigation inside the WebView and runs the one-time script after the first page
	 * of each load.
	 */
	final class InsideWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view,
				final String url) {

			// Loading the URL in the same view and returning true stops the system from opening an
			// external browser.
			view.loadUrl(url);

			return true;
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {

			// The injected script itself navigates to another page, so clearing the flag keeps
			// that next page from running the script again.
			if (justStarted) {
				justStarted = false;

				if (isSeoul) {
					// The Java text holds two backslash escapes that vanish inside the JavaScript
					// string, so the script subtracts 2 from this length to get the real match
					// length.
					final String sendItResStr = "send_it_res(\\'"
							+ getPureLatName(name).toLowerCase() + "\\',";
					final int sendItResLen = sendItResStr.length();

					// The script lowercases the page body, finds the send_it_res call for this
					// station, and reads the quoted id that follows it. The id is accepted only if
					// the closing quote is fewer than 7 characters after the opening one, which
					// allows ids of 2 to 5 characters. The script then fills the id into the
					// timetable URL and navigates. If no id is found, the body's send_it calls are
					// rewritten so they build that URL instead.
					final String toLoad = "javascript:(function() { var srcCode = document.body.innerHTML.toLowerCase();"
							+ "var idLnkIdx = srcCode.indexOf(\""
							+ sendItResStr
							+ "\");"
							+ "if(idLnkIdx != -1) {"
							+ "var endIdx = srcCode.indexOf(\"\\'\", idLnkIdx - 2 + "
							+ sendItResLen
							+ ");"
							+ "if(endIdx != -1) {"
							+ "var endIdx2 = srcCode.indexOf(\"\\'\", endIdx + 3);"
							+ "if(endIdx2 != -1 && endIdx2 - endIdx < 7) {"
							+ "var goUrl = '"
							+ NYCNextTrain.SEOUL_TT_URL
									.replaceAll("\\*#STAT_NAME#\\*",
											getPureLatName(name))
							+ "';"
							+ "goUrl = goUrl.replace('\\*#STAT_ID#\\*', srcCode.substring(endIdx + 1, endIdx2));"
							+ "document.location.href=goUrl;"
							+ "return; }}} document.body.innerHTML = document.body.innerHTML.replace(/send_it.{0,4}\\('.+',\\s{0,3}/g, 'var goUrl2 = \\'"
							+ NYCNextTrain.SEOUL_TT_URL.replaceAll(
									"\\*#STAT_NAME#\\*",
									getPureLatName(name))
							+ "\\';"
							+ "document.location.href=goUrl2.replace(\\'\\\\*#STAT_ID#\\\\*\\', '); })()";

					web.loadUrl(toLoad);
				} else {
					// Calls makeStationList twice, first with "1" and then with the line code, or
					// with "1" again when there is no line.
					web.loadUrl(new StringBuilder()
							.append("javascript:(function() { ")
							.append(NYCNextTrain.CALL_ON_LOAD.replaceAll("###",
									"1"))
							.append(NYCNextTrain.CALL_ON_LOAD.replaceAll("###",
									(line == null) ? "1" : line))
							.append(" })()").toString());
				}
			}
			super.onPageFinished(view, url);
		}
	}

	/**
	 * Re-arms justStarted so the next finished page runs the injected script; the Refresh menu
	 * item also comes through here.
	 */
	void loadPage() {

		justStarted = true;

		if (isSeoul) {
			// The station menu is keyed by the first letter of the name; for example, "Gangnam"
			// gives 7.
			web.loadUrl(NYCNextTrain.SEOUL_TT_MENU.replaceAll(
					"\\*#LAT_NUM#\\*", String.valueOf(latToNum(name))));
		} else {
			web.loadUrl(NYCNextTrain.NEXT_TRAIN_BASE_URL2);
		}
	}

	/**
	 * A missing extras bundle or a missing "name" shows an error toast and finishes the activity
	 * before anything is loaded.
	 */
	private void reinitActivity(final Intent intent) {

		final Bundle bun = intent.getExtras();

		if (bun == null) {
			UICommons.showErrToast(NYCNextTrain.this,
					getResources().getString(
							R.string.local_trains_critical_module_error),
					Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);
			finish();
		} else {
		
			line = bun.getString("line");

			if ("S".equals(line)) {
				line = "GS";
			}
			
			name = bun.getString("name");

			if (name == null) {
				UICommons.showErrToast(NYCNextTrain.this,
						getResources().getString(
								R.string.local_trains_critical_module_error),
						Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);
				finish();
			} else {
				// Both booleans default to false when the extra is absent.
				isSeoul = bun.getBoolean("isSeoul");
				isShortCut = bun.getBoolean("shortcut");
				final TextView mmText = (TextView) findViewById(R.id.id_city_name);

				mmText.setText(name);

				loadPage();
			}
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		final boolean retVal;

		// Unless the screen came from a shortcut, back opens MainScreen and finishes this one, and
		// returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (isShortCut) {
				retVal = super.onKeyDown(keyCode, event);
			} else {
				final Intent myIntent = new Intent(this, MainScreen.class);

				UICommons.startActivity(this, myIntent);

				finish();

				retVal = true;
			}
		} else {
			retVal = super.onKeyDown(keyCode, event);
		}
		return retVal;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		final boolean showSystemMenu;

		getMenuInflater().inflate(R.menu.nyc_trains_menu, menu);

		final ImageButton menuPanelBtn = (ImageButton) findViewById(R.id.id_btn_menu_call);

		final QuickAction menuQuickAction;

		// With the on-screen menu button visible, the menu is shown as a QuickAction popup, and
		// returning false keeps the system menu closed.
		if (menuPanelBtn.getVisibility() == View.VISIBLE) {

			menuQuickAction = new QuickAction(this, 1);

			final int mSize = menu.size();

			// The item index serves as the action id, so skipped hidden or disabled items leave
			// gaps, but menu.getItem(actionId) still finds the right item.
			for (int i = 0; i < mSize; i++) {

				if (menu.getItem(i).isVisible() && menu.getItem(i).isEnabled()) {
					final ActionItem actionItem = new ActionItem(i, menu
							.getItem(i).getTitle().toString(),
							menu.getItem(i).getIcon());
					
					actionItem.setDisabled(false);
					actionItem.setSticky(false);
					
					menuQuickAction.addActionItem(actionItem);
				}
			}

			menuQuickAction
					.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

						@Override
						public void onItemClick(final QuickAction source,
								final int pos, final int actionId) {

							onOptionsItemSelected(menu.getItem(actionId));
						}
					});

			menuQuickAction.setAnimStyle(2);

			menuPanelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View view) {

					menuQuickAction.show(menuPanelBtn);
				}
			});

			// Opens the popup right away, because this method runs when the menu is first
			// requested.
			menuQuickAction.show(menuPanelBtn);

			showSystemMenu = false;
		} else {
			showSystemMenu = true;
		}

		return showSystemMenu;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		final boolean ret;

		switch (item.getItemId()) {
		case R.id.local_trains_menu_refresh_nyc:

			loadPage();

			ret = true;
			break;

		case R.id.local_trains_menu_add_shortcut_nyc:

			createShortcut();

			ret = true;
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	/**
	 * Builds a launcher shortcut whose intent carries the same extras reinitActivity reads, plus
	 * shortcut=true so back navigation knows the origin.
	 */
	public void createShortcut() {

		// Intent to be send, when shortcut is pressed by user (launches
		// current Activity)
		final Intent shortcutIntent = new Intent();
		shortcutIntent.setComponent(new ComponentName(getPackageName(),
				NYCNextTrain.class.getName()));
		shortcutIntent.putExtra("name", name);
		shortcutIntent.putExtra("line", line);
		
		shortcutIntent.putExtra("isSeoul", isSeoul);
		shortcutIntent.putExtra("shortcut", true);

		// Intent which actually adds the shortcut to the launcher
		final Intent installShortcutIntent = new Intent();
		installShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		installShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		installShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(this,
						R.drawable.elektrichka_icon));

		// The launcher handles this broadcast action; the extras give the target intent, the label
		// and the icon.
		installShortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

		getApplicationContext().sendBroadcast(installShortcutIntent);
	}

	// WEB_VIEW related start...
	static final String NEXT_TRAIN_BASE_URL2 = "http://apps.mta.info/trainTime/desktopClock_new1.html";
	
	/**
	 * The placeholders are wrapped in '*', so the Java replaceAll calls escape the '*' as a regex
	 * metacharacter.
	 */
	static final String SEOUL_TT_MENU = "http://1.231.20.100/program/Eng/Subway/Train/Station_select.jsp?kw=*#LAT_NUM#*&strPageName=Timetable&PramCD=NIL&PramNM=NIL&flag=NIL&main=Y";
	static final String SEOUL_TT_URL = "http://1.231.20.100/program/Train/Station/Eng/timeTable.jsp?week=1&code_div=G&menuID=002008001&station=*#STAT_ID#*&stationName='+encodeURI('*#STAT_NAME#*')+'&lang=e";

	/**
	 * "###" is replaced with a line code before the call is injected.
	 */
	static final String CALL_ON_LOAD = "makeStationList('###');";

	boolean justStarted = true;

	@Override
	protected void onStop() {

		// Stops any pending load when the activity leaves the screen.
		if (web != null) {
			web.stopLoading();
		}

		super.onStop();
	}

	/**
	 * Maps the first non-blank character, lowercased, to its alphabet position, so 'a' gives 1 and
	 * 'c' gives 3. A null or blank name gives 1.
	 */
	int latToNum(final String lat) {
		int localAlph = 1;

		if (lat != null && lat.trim().length() >= 1) {
			final char buk = lat.trim().substring(0, 1).toLowerCase()
					.charAt(0);
			localAlph = buk - 'a' + 1;
		}
		return localAlph;
	}

	/**
	 * Keeps the text before the first '/' and strips both quote kinds so the name can sit inside
	 * the quoted JavaScript literals. For example, "City Hall/Other" gives "City Hall" and
	 * "O'Neil" gives "ONeil"; null or blank gives "".
	 */
	String getPureLatName(final String korName) {
		String ret = "";
		if (korName != null && korName.trim().length() >= 1) {
			final String s1 = korName.trim();
			final int sep1Idx = s1.indexOf("/");
			if (sep1Idx == -1) {
				ret = s1.replaceAll("'", "").replaceAll("\"", "");
			} else {
				ret = s1.substring(0, sep1Idx).replaceAll("'", "")
						.replaceAll("\"", "");
			}
		}
		return ret;
	}

	// WEB_VIEW related - end

	@Override
	public void onBackPressed() {

		super.onBackPressed();

		// Applies the same fade transition used when the screen opens.
		overridePendingTransition(R.anim.fade_in, R.anim.disappear);
	}
}
