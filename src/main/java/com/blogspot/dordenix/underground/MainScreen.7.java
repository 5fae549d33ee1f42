package com.blogspot.dordenix.underground;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.blogspot.dordenix.underground.async.AsyncCallback;
import com.blogspot.dordenix.underground.commons.Painter;
import com.blogspot.dordenix.underground.commons.SubwaySearch;
import com.blogspot.dordenix.underground.commons.UICommons;
import com.blogspot.dordenix.underground.enums.AlertedDialog;
import com.blogspot.dordenix.underground.exception.NotUniqueException;
import com.blogspot.dordenix.underground.jaxb.FavRoute;
import com.blogspot.dordenix.underground.jaxb.FavStation;
import com.blogspot.dordenix.underground.jaxb.LineType;
import com.blogspot.dordenix.underground.jaxb.StationType;
import java.util.Calendar;

public final class MainScreen extends Activity implements View.OnTouchListener, AsyncCallback {
    public Dialog alert = null;
    public String metroAddress = null;

    App app = null;

    /**
     * Shows the add/edit/remove favourite dialog for the clicked station. It runs when forced, or
     * when this dialog was the one recorded as open, so it can be restored. It does nothing if no
     * station is clicked.
     */
    public void showIfNeededFavStationDialog(boolean force) {
        if (force || app.getAlertedDialog() == AlertedDialog.DLG_FAV_STATION) {
            final StationType clcStat = app.getClickedStation();
            if (clcStat != null) {
                final LineType clcLine = SubwaySearch.findLineOfStation(clcStat, app.getCurCity());
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.do_station_favourite_dlg,
                        (ViewGroup) findViewById(R.id.id_stat_fav));
                ImageView linePic = (ImageView) layout.findViewById(R.id.fav_stat_line_picture);
                ImageView statPic = (ImageView) layout.findViewById(R.id.fav_stat_picture);
                TextView lineName = (TextView) layout.findViewById(R.id.fav_stat_line_name);
                TextView statName = (TextView) layout.findViewById(R.id.fav_station_name);
                final CheckBox favCheckbox = (CheckBox) layout.findViewById(R.id.add_fav_checkbox);
                final EditText favName = (EditText) layout.findViewById(R.id.fav_stat_fav_name);

                final Resources res = getResources();

                linePic.setImageDrawable(Painter.getIconFromStr(clcLine.getIcon(), this));
                statPic.setImageDrawable(Painter.getIconFromStr(clcStat.getIcon(), this));
                lineName.setText(clcLine.getName().getName());
                statName.setText(clcStat.getName().getName());
                // The checkbox always starts checked. The proposed name is chosen in this order:
                // the stored favourite name, then the trimmed metroAddress if it is non-blank,
                // then the station name.
                FavStation dbFavStat = app.getS24Database().getOneFavStation(clcStat.getId().getId());
                favCheckbox.setChecked(true);
                if (dbFavStat != null) {
                    favName.setText(dbFavStat.getFavName());
                } else {
                    if (metroAddress != null && metroAddress.trim().length() != 0) {
                        favName.setText(metroAddress.trim());
                    } else {
                        favName.setText(clcStat.getName().getName());
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(layout);
                builder.setInverseBackgroundForced(true);
                builder.setTitle(R.string.fav_stat_dialog_title);
                builder.setIcon(R.drawable.ic_list_favorites);
                builder.setCancelable(true);
                // The checkbox was just set to true, so only the enabled branch runs here. The
                // listener below keeps the field in step with later toggles.
                if (favCheckbox.isChecked()) {
                    favName.setFocusable(true);
                    favName.setFocusableInTouchMode(true);
                    favName.setEnabled(true);
                }
                else {
                    favName.setEnabled(false);
                    favName.setFocusable(false);
                    favName.setFocusableInTouchMode(false);
                }

                favCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton compoundButton, boolean bol) {
                        if (bol) {
                            favName.setFocusable(true);
                            favName.setFocusableInTouchMode(true);
                            favName.setEnabled(true);
                        }
                        else {
                            favName.setEnabled(false);
                            favName.setFocusable(false);
                            favName.setFocusableInTouchMode(false);
                        }
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        app.setAlertedDialog(AlertedDialog.NONE);
                    }
                });

                builder.setPositiveButton(R.string.fav_stat_ok_button_txt, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        boolean favourite = favCheckbox.isChecked();
                        String favourName = favName.getText().toString();
                        // An empty or blank name shows a toast, and the alerted state stays as it
                        // is, so a re-show with force=false can bring the dialog back for another
                        // try.
                        if (favourite && (favourName == null || favourName.trim().length() == 0)) {
                            UICommons.showErrToast(MainScreen.this,
                                    res.getString(R.string.fav_stat_wrong_name_msg), Gravity.TOP | Gravity.LEFT, 5, 5);
                        }
                        else if (favourite) {
                            try {
                                app.getS24Database().putFavStation(clcStat.getId().getId(), favourName);
                                app.setAlertedDialog(AlertedDialog.NONE);

                                // The favourites display is torn down and rebuilt so that it
                                // reflects the row just written. The same happens after a delete
                                // below.
                                hideFavs();
                                showFavs();
                            } catch (NotUniqueException e) {
                                String msg = res.getString(R.string.fav_stat_wrong_name_msg2);
                                msg += " \"" + favourName + "\"!";
                                UICommons.showErrToast(MainScreen.this, msg, Gravity.TOP | Gravity.LEFT, 5, 5);
                            }
                        }
                        else {
                            app.getS24Database().deleteFavStation(clcStat.getId().getId());
                            app.setAlertedDialog(AlertedDialog.NONE);

                            hideFavs();
                            showFavs();
                        }
                    }
                });

                builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        app.setAlertedDialog(AlertedDialog.NONE);
                    }
                });

                alert = builder.create();

                // The dialog kind is recorded before show(). A later call with force=false, for
                // example after the activity is recreated, can then rebuild the same dialog. Every
                // exit path (OK with a valid result, Cancel, back key) resets it to NONE.
                app.setAlertedDialog(AlertedDialog.DLG_FAV_STATION);
                alert.show();
            }
        }
    }

    /**
     * Shows the favourite-route dialog for the current from/to pair. It runs when forced, or when
     * it was the recorded open dialog. If either end is missing, or both ends are the same
     * station, it shows an error toast instead.
     */
    public void showIfNeededFavRouteDialog(boolean force) {
        if (force || app.getAlertedDialog() == AlertedDialog.DLG_FAV_ROUTE) {
            final StationType fromStat = app.getFromStation();
            final StationType toStat = app.getToStation();

        	if (fromStat != null && toStat != null && !fromStat.equals(toStat)) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.do_route_favorite,
                        (ViewGroup) findViewById(R.id.fav_route_dialog_layout));
                ImageView stat1Pic = (ImageView) layout.findViewById(R.id.fav_route_from_img);
                final TextView stat1Name = (TextView) layout.findViewById(R.id.fav_route_from_st_name);
                ImageView stat2Pic = (ImageView) layout.findViewById(R.id.fav_route_to_img);
                final TextView stat2Name = (TextView) layout.findViewById(R.id.fav_route_to_st_name);
                final CheckBox favCheckbox = (CheckBox) layout.findViewById(R.id.fav_route_is_fav);
                final EditText favName = (EditText) layout.findViewById(R.id.fav_route_edit_name);
                final CheckBox autoCheckbox = (CheckBox) layout.findViewById(R.id.fav_route_build_auto);
                final TimePicker fromTime = (TimePicker) layout.findViewById(R.id.fav_route_auto_from);
                final TimePicker toTime = (TimePicker) layout.findViewById(R.id.fav_route_auto_to);
                fromTime.setIs24HourView(true);
                toTime.setIs24HourView(true);

                final CheckBox pon = (CheckBox) layout.findViewById(R.id.fav_route_at_mo);
                final CheckBox vto = (CheckBox) layout.findViewById(R.id.fav_route_at_tu);
                final CheckBox sre = (CheckBox) layout.findViewById(R.id.fav_route_at_we);
                final CheckBox chet = (CheckBox) layout.findViewById(R.id.fav_route_at_th);
                final CheckBox pyat = (CheckBox) layout.findViewById(R.id.fav_route_at_fr);
                final CheckBox sub = (CheckBox) layout.findViewById(R.id.fav_route_at_sa);
                final CheckBox vosk = (CheckBox) layout.findViewById(R.id.fav_route_at_su);
                final CheckBox autoTracking = (CheckBox) layout.findViewById(R.id.fav_route_auto_tracking);

                final ScrollView fackingScroll = (ScrollView) layout.findViewById(R.id.facking_scroll);
                // The scroll view is reset to the top 100 ms after setup, once the dialog has been
                // laid out. Focus landing on the name field or a picker can otherwise leave the
                // view scrolled down.
                fackingScroll.postDelayed(new Runnable() {
                    public void run() {
                        fackingScroll.scrollTo(0, 0);
                    }
                }, 100);

                final Resources res = getResources();
                stat1Pic.setImageDrawable(Painter.getIconFromStr(fromStat.getIcon(), this));
                stat2Pic.setImageDrawable(Painter.getIconFromStr(toStat.getIcon(), this));
                stat1Name.setText(fromStat.getName().getName());
                stat2Name.setText(toStat.getName().getName());
                favCheckbox.setText(R.string.fav_route_checkbox_txt);
                favCheckbox.setChecked(true);
                final FavRoute dbFavRoute = app.getS24Database().getOneFavRoute(fromStat.getId().getId(),
                        toStat.getId().getId());
                // For an existing route the stored schedule is restored. For a new route only the
                // default name "From - To" is filled, and the pickers and day boxes keep their
                // layout defaults.
                if (dbFavRoute != null) {
                    favName.setText(dbFavRoute.getFavName());
                    autoCheckbox.setChecked(dbFavRoute.isAutoRoute());
                    fromTime.setCurrentHour(dbFavRoute.getAutoRouteStartTime().get(Calendar.HOUR_OF_DAY));
                    fromTime.setCurrentMinute(dbFavRoute.getAutoRouteStartTime().get(Calendar.MINUTE));
                    toTime.setCurrentHour(dbFavRoute.getAutoRouteEndTime().get(Calendar.HOUR_OF_DAY));
                    toTime.setCurrentMinute(dbFavRoute.getAutoRouteEndTime().get(Calendar.MINUTE));

                    // week days are stored as decimal digits, the last digit is Monday
                    long dayOfWeek = dbFavRoute.getAutoRouteWeekDays();
                    String dayOfWeekStr = String.valueOf(dayOfWeek);
                    int len = dayOfWeekStr.length();
                    pon.setChecked((len-1 >= 0) ? dayOfWeekStr.substring(len-1).equals("1") : false);
                    vto.setChecked((len-2 >= 0) ? dayOfWeekStr.substring(len-2, len-1).equals("1") : false);
                    sre.setChecked((len-3 >= 0) ? dayOfWeekStr.substring(len-3, len-2).equals("1") : false);
                    chet.setChecked((len-4 >= 0) ? dayOfWeekStr.substring(len-4, len-3).equals("1") : false);
                    pyat.setChecked((len-5 >= 0) ? dayOfWeekStr.substring(len-5, len-4).equals("1") : false);
                    sub.setChecked((len-6 >= 0) ? dayOfWeekStr.substring(len-6, len-5).equals("1") : false);
                    vosk.setChecked((len-7 >= 0) ? dayOfWeekStr.substring(len-7, len-6).equals("1") : false);
                    autoTracking.setChecked(dbFavRoute.isAutoRouteAutoStart());

                } else {
                    favName.setText(fromStat.getName().getName() + " - " + toStat.getName().getName());
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(layout);
                builder.setInverseBackgroundForced(true);
                builder.setTitle(R.string.fav_route_dialog_title);
                builder.setIcon(R.drawable.ic_list_favorites);
                builder.setCancelable(true);
                // Enablement is nested. The name and auto box follow the favourite box. The
                // pickers, day boxes and autoTracking need both the favourite box and the auto box
                // to be checked.
                if (favCheckbox.isChecked()) {
                    favName.setFocusable(true);
                    favName.setFocusableInTouchMode(true);
                    favName.setEnabled(true);
                    autoCheckbox.setEnabled(true);

                    if (autoCheckbox.isChecked()) {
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
                else {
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

                // Re-checking the favourite box re-enables the schedule widgets only if the auto
                // box is still checked. Unchecking it disables everything below it, whatever the
                // auto box state.
                favCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton compoundButton, boolean bol) {
                        if (bol) {
                            favName.setFocusable(true);
                            favName.setFocusableInTouchMode(true);
                            favName.setEnabled(true);
                            autoCheckbox.setEnabled(true);

                            if (autoCheckbox.isChecked()) {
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
                        }
                        else {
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

                // The auto box toggles the schedule widgets on its own. It can only change while
                // it is enabled, that is, while the favourite box is checked.
                autoCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton compoundButton, boolean bol) {
                        if (bol) {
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

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        app.setAlertedDialog(AlertedDialog.NONE);
                    }
                });

                builder.setPositiveButton(R.string.fav_stat_ok_button_txt, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        boolean favourite = favCheckbox.isChecked();
                        String favourName = favName.getText().toString();
                        if (favourite && (favourName == null || favourName.trim().length() == 0)) {
                            UICommons.showErrToast(MainScreen.this,
                                    res.getString(R.string.fav_route_wrong_name_msg), Gravity.TOP | Gravity.LEFT, 5, 5);
                        }
                        else if (favourite) {
                            try {
                                // Focus is moved to each picker before its values are read.
                                // Without this, a value the user typed into a picker but has not
                                // committed yet may not be reported by
                                // getCurrentHour/getCurrentMinute.
                                fromTime.requestFocus();
                                toTime.requestFocus();
                                // Only hour and minute are set. The date, seconds and milliseconds
                                // stay from the current moment, so the stored millis carry today's
                                // date and are meaningful only through their HOUR_OF_DAY and
                                // MINUTE fields, as read back above.
                                Calendar fromCal = Calendar.getInstance();
                                Calendar toCal = Calendar.getInstance();
                                fromCal.set(Calendar.HOUR_OF_DAY, fromTime.getCurrentHour());
                                fromCal.set(Calendar.MINUTE, fromTime.getCurrentMinute());

                                toCal.set(Calendar.HOUR_OF_DAY, toTime.getCurrentHour());
                                toCal.set(Calendar.MINUTE, toTime.getCurrentMinute());

                                // Builds the same decimal-digit encoding that the loading branch
                                // parses: Monday adds 1, Tuesday 10, up to Sunday 1000000. Monday
                                // plus Friday gives 10001. The weights must stay in step with the
                                // substring positions used when the dialog is filled.
                                long dayOfWeek = 0;
                                dayOfWeek += (pon.isChecked() ? 1 : 0);
                                dayOfWeek += (vto.isChecked() ? 10 : 0);
                                dayOfWeek += (sre.isChecked() ? 100 : 0);
                                dayOfWeek += (chet.isChecked() ? 1000 : 0);
                                dayOfWeek += (pyat.isChecked() ? 10000 : 0);
                                dayOfWeek += (sub.isChecked() ? 100000 : 0);
                                dayOfWeek += (vosk.isChecked() ? 1000000 : 0);
                                // The boolean flags are passed as 1L or 0L. The times are passed
                                // as epoch millis of fromCal and toCal.
                                app.getS24Database().putFavRoute(fromStat.getId().getId(), toStat.getId().getId(),
                                favourName, autoCheckbox.isChecked() ? 1L : 0L,
                                fromCal.getTimeInMillis(), toCal.getTimeInMillis(), dayOfWeek, autoTracking.isChecked() ? 1L : 0L);

                                app.setAlertedDialog(AlertedDialog.NONE);
                            } catch (NotUniqueException e) {
                                String msg = res.getString(R.string.fav_stat_wrong_name_msg2);
                                msg += " \"" + favourName + "\"!";
                                UICommons.showErrToast(MainScreen.this, msg, Gravity.TOP | Gravity.LEFT, 5, 5);
                            }
                        }
                        else {
                            app.getS24Database().deleteFavRoute(fromStat.getId().getId(),
                                   toStat.getId().getId());
                            app.setAlertedDialog(AlertedDialog.NONE);
                        }
                    }
                });

                builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        app.setAlertedDialog(AlertedDialog.NONE);
                    }
                });

                alert = builder.create();
                // Same rule as for the station dialog: the recorded kind lets
                // showIfNeededFavRouteDialog(false) rebuild this dialog, and each exit path clears
                // it.
                app.setAlertedDialog(AlertedDialog.DLG_FAV_ROUTE);
                alert.show();
            } else {
                UICommons.showErrToast(this, getResources().getString(R.string.route_add_to_fav_err),
                        Gravity.TOP | Gravity.LEFT, 5, 5);
            }
        }
    }
}
