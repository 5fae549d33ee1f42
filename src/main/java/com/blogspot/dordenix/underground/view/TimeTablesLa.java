/*
 * Shows the timetable of the App's clicked station in a WebView by reading an HTML template from
 * the assets and replacing its $...$ placeholders. By default the page gets the station, its line
 * and line color, the current time, a direction name from laDirName1 or laDirName2, and the
 * departures of laTimeTable1 or laTimeTable2 styled by getStyleByTime; the reverse button flips
 * isFf and rebuilds the page. In London mode, set by an intent extra, another template is filled
 * and laDirName1 supplies the timetable text. These App fields must be filled before start, and
 * both back paths clear them before returning to MainScreen.
 */
package com.blogspot.dordenix.underground.view;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.blogspot.dordenix.underground.App;
import com.blogspot.dordenix.underground.MainScreen;
import com.blogspot.dordenix.underground.R;
import com.blogspot.dordenix.underground.StartupScreen;
import com.blogspot.dordenix.underground.commons.Strings;
import com.blogspot.dordenix.underground.commons.SubwaySearch;
import com.blogspot.dordenix.underground.commons.UICommons;
import com.blogspot.dordenix.underground.jaxb.LineType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Date;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public final class TimeTablesLa extends Activity {
    WebView web = null;
    /**
     * true shows direction 1 (laDirName1, laTimeTable1) and false shows direction 2; it is reset
     * to true on each creation.
     */
    boolean isFf = true;
    boolean isLondon = false;
    /**
     * Receives page-load progress from the WebChromeClient.
     */
    ProgressBar pb = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.overridePendingTransition(R.anim.fade_in, R.anim.disappear);
        // All setup is skipped when UICommons.isRestartOnDied returns true, leaving web and pb
        // null.
        if (!UICommons.isRestartOnDied(this)) {
            // Defaults to false when the intent or its extras are missing.
            isLondon = (getIntent() != null) && (getIntent().getExtras() != null)
                    && getIntent().getExtras().getBoolean("isLondon");
            setContentView(R.layout.local_trains);
            pb = (ProgressBar) findViewById(R.id.pb_webload);
            isFf = true;
            web = (WebView) findViewById(R.id.local_trains_web);
            final Button backButton = (Button) findViewById(R.id.local_trains_back_btn);
            final ImageButton mmenuButton = (ImageButton) findViewById(R.id.id_btn_menu_call);
            mmenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    openOptionsMenu();
                }
            });

            final Button cacheButton = (Button) findViewById(R.id.local_trains_cache_btn);
            final Button reverseButton = (Button) findViewById(R.id.id_btn_switch_elektrichka);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final App app = (App) getApplication();
                    // Clears the shared App timetable state before leaving. The lists are emptied
                    // before the references are dropped, the same steps onKeyDown takes for the
                    // back key.
                    app.laDirName1 = null;
                    app.laDirName2 = null;
                    if (app.laTimeTable1 != null) {
                        app.laTimeTable1.clear();
                        app.laTimeTable1 = null;
                    }
                    if (app.laTimeTable2 != null) {
                        app.laTimeTable2.clear();
                        app.laTimeTable2 = null;
                    }
                    Intent myIntent = new Intent(TimeTablesLa.this, MainScreen.class);
                    UICommons.startActivity(TimeTablesLa.this, myIntent);
                    finish();
                }
            });
            // The cache button is kept out of use on this screen.
            cacheButton.setVisibility(View.INVISIBLE);
            cacheButton.setEnabled(false);

          if(isLondon) {
        	  // London mode hides the reverse button, whose handler always rebuilds the non-London
        	  // page.
        	  reverseButton.setVisibility(View.GONE);
          }

            reverseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Toggles between the two directions and rebuilds the whole page from the
                    // template.
                    isFf = !isFf;
                    loadBackTimetable();
                }
            });
            // JavaScript is enabled for the template page, and the chrome client forwards load
            // progress from 0 to 100 to the progress bar.
            web.getSettings().setJavaScriptEnabled(true);
            web.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {
                    super.onProgressChanged(view, progress);
                    pb.setProgress(progress);
                }
            });
            final TextView mmText = (TextView) findViewById(R.id.id_city_name);
            mmText.setText(((App) getApplication()).getClickedStation()
                    .getName().getName());
            if (isLondon) {
                loadLondonTimetable();
            } else {
                loadBackTimetable();
            }
        }
    }

    void loadBackTimetable() {
        String rawSchedules = null;
        final AssetManager assets = getAssets();
        InputStream inputStream = null;
        try {
            // The template is read as UTF-8 in 1024-char chunks into one string. Read errors are
            // swallowed, and the stream is closed in finally.
            inputStream = assets.open("timetables_la.html");
            final Writer writer = new StringWriter();
            final char[] buffer = new char[1024];

            final Reader reader = new BufferedReader(new InputStreamReader(
                    inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }

            rawSchedules = writer.toString();
        } catch (final UnsupportedEncodingException e) {
        } catch (final IOException e1) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (final IOException e2) {
                }
            }
        }

        // Station name
        final App app = (App) getApplication();
        rawSchedules = rawSchedules.replace("$STATION_NAME$", app
                .getClickedStation().getName().getName());
        // Line name
        final LineType clickedLine = SubwaySearch.findLineOfStation(app.getClickedStation(),
                app.getCurCity());
        rawSchedules = rawSchedules.replace("$LINE_NAME$", clickedLine.getName()
                .getName());
        // Current time
        rawSchedules = rawSchedules.replace("$CURRENT_TIME$",
                Strings.formatDateHhMm(new Date()));
        // Color
        final String lineColor = matchLineColor(clickedLine);
        rawSchedules = rawSchedules.replace("$LINE_COLOR$", lineColor);
        // isFf chooses the direction name and the departure list; the two branches differ only in
        // which App fields they read.
        if (isFf) {
            rawSchedules = rawSchedules.replace("$DIRECTION$",
                    app.laDirName1);

            final StringBuilder sb = new StringBuilder("");
            Date prev1Time = null;
            Date prev3Time = null;
            int i = 0;
            // prev1Time is the previous departure and prev3Time the one three places back. Both
            // stay null at the start of the list, and getStyleByTime treats null as already gone.
            for (final Date time : app.laTimeTable1) {
                if (i > 0) {
                    prev1Time = app.laTimeTable1.get(i - 1);
                }
                if (i > 2) {
                    prev3Time = app.laTimeTable1.get(i - 3);
                }

                final String style = getStyleByTime(time, prev1Time, prev3Time);
                // Each departure becomes a span with its computed style, joined by ", " with no
                // separator after the last, as in 10:05, 10:15.
                final String added = "<span style=\"$TIME_STYLE$\">$TIME$</span>"
                        .replace("$TIME_STYLE$", style).replace("$TIME$",
                                Strings.formatDateHhMm(time));
                sb.append(added);
                if (app.laTimeTable1.size() > (i + 1)) {
                    sb.append(", ");
                }
                i++;
            }

            rawSchedules = rawSchedules.replace("$TIMETABLE$", sb.toString());
        } else {
            rawSchedules = rawSchedules.replace("$DIRECTION$",
                    app.laDirName2);

            final StringBuilder sb = new StringBuilder("");
            Date prev1Time = null;
            Date prev3Time = null;
            int i = 0;
            for (final Date time : app.laTimeTable2) {
                if (i > 0) {
                    prev1Time = app.laTimeTable2.get(i - 1);
                }
                if (i > 2) {
                    prev3Time = app.laTimeTable2.get(i - 3);
                }

                final String style = getStyleByTime(time, prev1Time, prev3Time);
                final String added = "<span style=\"$TIME_STYLE$\">$TIME$</span>"
                        .replace("$TIME_STYLE$", style).replace("$TIME$",
                                Strings.formatDateHhMm(time));
                sb.append(added);
                if (app.laTimeTable2.size() > (i + 1)) {
                    sb.append(", ");
                }
                i++;
            }

            rawSchedules = rawSchedules.replace("$TIMETABLE$", sb.toString());
        }
        // The finished page is loaded from the string rather than from a URL.
        web.loadDataWithBaseURL("", rawSchedules, "text/html", "utf-8", "");
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean result;
        // The back key does the same cleanup and navigation as the back button and consumes the
        // event; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final App app = (App) getApplication();
            app.laDirName1 = null;
            app.laDirName2 = null;
            if (app.laTimeTable1 != null) {
                app.laTimeTable1.clear();
                app.laTimeTable1 = null;
            }
            if (app.laTimeTable2 != null) {
                app.laTimeTable2.clear();
                app.laTimeTable2 = null;
            }
            Intent myIntent = new Intent(this, MainScreen.class);
            UICommons.startActivity(this, myIntent);
            finish();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * A departure counts as passed only if it, the previous one and the one three back are all
     * earlier than now. Passed times get gray and upcoming ones green, darker the nearer they are
     * to now, in bands under 30 min, 1 h, 2 h, 3 h and beyond.
     */
    private String getStyleByTime(final Date time, final Date prev1Time, final Date prev3Time) {
        String result = null;
        final long currentTime = System.currentTimeMillis();
        final long styledTime = time.getTime();
        final long absDiff = Math.abs(currentTime - styledTime);
        // Passed
        if ((styledTime < currentTime)
                && ((prev1Time == null) || (prev1Time.getTime() < currentTime))
                && ((prev3Time == null) || (prev3Time.getTime() < currentTime))) {
            result = (absDiff < 1800000) ? "color:#555555;" : (absDiff < 3600000) ? "color:#666666;" : (absDiff < 7200000) ? "color:#888888;"
                    : (absDiff < 10800000) ? "color:#aaaaaa;" : "color:#cccccc;";
        }
        // Current
        else {
            String apStyle = "";
            // Because && binds before ||, the highlight applies when there is no previous
            // departure, or when the previous one and the one three back have both passed. This
            // marks the first upcoming departure; otherwise underline alone is added while the one
            // three back has passed. Example at 10:00 with 9:50, 10:05, 10:15, 10:25, 10:35: 9:50
            // is gray #555555, 10:05 is yellow and underlined, 10:15 and 10:25 are underlined, and
            // 10:35 is plain #009900.
            if ((prev1Time == null)
                    || (prev1Time.getTime() < currentTime)
                    && ((prev3Time == null) || (prev3Time.getTime() < currentTime))) {
                apStyle += "text-decoration:underline;background:#ffff00;";
            } else if ((prev3Time == null) || (prev3Time.getTime() < currentTime)) {
                apStyle += "text-decoration:underline;";
            }

            result = (absDiff < 1800000) ? (apStyle + "color:#007700;") : (absDiff < 3600000) ? (apStyle + "color:#009900;")
                    : (absDiff < 7200000) ? (apStyle + "color:#00ff00;") : (absDiff < 10800000) ? (apStyle + "color:#55ff55;")
                    : (apStyle + "color:#aaffaa;");
        }
        return result;
    }

    /**
     * Turns the line id into the CSS color put into $LINE_COLOR$; only the listed ids get their
     * own color.
     */
    private String matchLineColor(final LineType line) {
        String result = null;
        switch (line.getId().getId().intValue()) {
            case 40101:
                result = "#cc0000";
                break;
            case 40107:
                result = "#ff6600";
                break;
            case 40102:
                result = "#ff0099";
                break;
            case 40116:
                result = "#0099ff";
                break;
            case 40106:
                result = "#009900";
                break;
            case 40104:
                result = "#006699";
                break;
            case 40103:
                result = "#ffcc00";
                break;
            case 40108:
                result = "#666666";
                break;

            // Default = black
            default:
                result = "#000000";
                break;
        }

        return result;
    }

    void loadLondonTimetable() {
        String rawSchedules = null;
        final AssetManager assets = getAssets();
        InputStream inputStream = null;

        try {
            // Same asset reading as loadBackTimetable, but from the London template.
            inputStream = assets.open("timetables_lo.html");
            final Writer writer = new StringWriter();
            final char[] buffer = new char[1024];

            final Reader reader = new BufferedReader(new InputStreamReader(
                    inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }

            rawSchedules = writer.toString();
        } catch (final UnsupportedEncodingException e) {
        } catch (final IOException e1) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (final IOException e2) {
                }
            }
        }

        // Station name
        final App app = (App) getApplication();
        rawSchedules = rawSchedules.replace("$STATION_NAME$", app
                .getClickedStation().getName().getName());
        // Current time
        rawSchedules = rawSchedules.replace("$CURRENT_TIME$",
                Strings.formatDateHhMm(new Date()));

            // Here laDirName1 holds the text for $TIMETABLE$ rather than a direction name, and no
            // line, color or direction placeholders are filled.
            rawSchedules = rawSchedules.replace("$TIMETABLE$", app.laDirName1);
        web.loadDataWithBaseURL("", rawSchedules, "text/html", "utf-8", "");
    }


    /**
     * Asks the launcher, through the INSTALL_SHORTCUT broadcast, to add a home icon named after
     * the clicked station. The icon's intent opens StartupScreen with the timetable and shortcut
     * flags set and the station name and id as extras.
     */
    public void createShortcut() {
        final App app = (App) getApplication();
        final Intent shortcutIntent = new Intent();
        shortcutIntent.setComponent(new ComponentName(getPackageName(),
                StartupScreen.class.getName()));

        shortcutIntent.putExtra("timetable", true);
        shortcutIntent.putExtra("name", app
                .getClickedStation().getName().getName());
        shortcutIntent.putExtra("id", app
                .getClickedStation().getId().getId().longValue());
        shortcutIntent.putExtra("shortcut", true);

        final Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, app
                .getClickedStation().getName().getName());
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(this,
                        R.drawable.elektrichka_icon));
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getApplicationContext().sendBroadcast(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        boolean result = true;
        // When the panel button is visible, the inflated items are shown in a QuickAction popup
        // and false is returned so the system menu does not open; otherwise true lets it open.
        getMenuInflater().inflate(R.menu.local_trains_menu_la, menu);
        final ImageButton menuPanelBtn = (ImageButton) findViewById(R.id.id_btn_menu_call);
        if (menuPanelBtn.getVisibility() == View.VISIBLE) {
            final QuickAction menuQuickAction = new QuickAction(this, 1);
            final int mSize = menu.size();
            for (int i = 0; i < mSize; i++) {
                // Only visible, enabled items are added. Each action id is the item's menu index,
                // which the click listener uses to get the MenuItem back.
                if (menu.getItem(i).isVisible() && menu.getItem(i).isEnabled()) {
                    ActionItem actionItem = new ActionItem(i, menu.getItem(i).getTitle().toString(),
                            menu.getItem(i).getIcon());
                    actionItem.setDisabled(false);
                    actionItem.setSticky(false);
                    menuQuickAction.addActionItem(actionItem);
                }
            }
            menuQuickAction
                    .setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                        @Override
                        public void onItemClick(final QuickAction source, final int pos,
                                final int actionId) {
                            onOptionsItemSelected(menu.getItem(actionId));
                        }
                    });
            menuQuickAction.setAnimStyle(2);
            // The panel button is rebound to show this popup, and the popup is also shown once
            // right away.
            menuPanelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    menuQuickAction.show(menuPanelBtn);
                }
            });
            menuQuickAction.show(menuPanelBtn);
            result = false;
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.local_trains_menu_add_shortcut:
                createShortcut();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the same fade transition on leaving that onCreate plays on entry.
        this.overridePendingTransition(R.anim.fade_in, R.anim.disappear);
    }
}
