/*
 * Turns a license-check verdict into three flags on the shared App (allow, licenseCheked, error)
 * and a state string in app.tmpp. It softens a denial using counters kept in default shared
 * preferences. firstTimeInit records an install time, and the callbacks read and update that store
 * through the static helpers. Each callback ends by destroying and clearing app.mChecker.
 * onClickCheckTimeout shows a dialog from the flags and shows nothing until a callback has set
 * licenseCheked.
 */
package com.blogspot.dordenix.underground.jaxb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.blogspot.dordenix.underground.App;
import com.blogspot.dordenix.underground.R;
import com.blogspot.dordenix.underground.commons.Prefs;
import com.blogspot.dordenix.underground.commons.UICommons;
import com.blogspot.dordenix.underground.enums.AppPreference;
import com.blogspot.dordenix.underground.exception.FinishedException;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Security callback from <code>LicenseChecker</code>
 *
 */
public final class Mlcc implements LicenseCheckerCallback {
    /**
     * Shared application object whose public fields the callbacks write directly.
     */
    private final App app;

    public Mlcc(App app) {
        this.app = app;
    }

    public static void firstTimeInit(App app) {
        // Writes the timestamp only when the key is missing, so later calls keep the first time.
        // commit writes synchronously.
        if(!Prefs.isPrefExist("errorMlcc3", app)) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putLong("errorMlcc3", System.currentTimeMillis())
                    .commit();
        }
    }

    public static boolean isOldLicensedUser(App app) {
        // True only when the flag exists and is true. allow sets it after a repeated state-read
        // failure.
        return Prefs.isPrefExist("errorMlcc4", app)
                && Prefs.readBoolean("errorMlcc4", app);
    }

    public static long getInstalledHoursAgo(App app) {
        if(Prefs.isPrefExist("errorMlcc3", app)) {
            // Whole hours elapsed, truncated: 90 minutes gives 1. The result is 0 before
            // firstTimeInit has run.
            return (System.currentTimeMillis()
                    - Prefs.readLong("errorMlcc3", app))/(3600*1000L);
        } else {
            return 0L;
        }
    }

    /* (non-Javadoc)
     * @see com.android.vending.licensing.LicenseCheckerCallback#allow()
     */
    @Override
    public void allow() {
        // Flags are set before reading state, so a failed read does not change the verdict.
        app.allow = true;
        app.licenseCheked = true;
        app.error = false;

        try {
            // On FinishedException the stack trace text is stored in tmpp instead of the state.
            app.tmpp = Prefs.readState(app);
        } catch (FinishedException e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            app.tmpp = sw.toString();
            // A failure while errorMlcc is already 1 and the install is at least 2 full hours old
            // marks the user as an old licensed user.
            if(getInstalledHoursAgo(app) > 1 && Prefs.readInt("errorMlcc", app) == 1) {
                PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putBoolean("errorMlcc4", true)
                    .commit();
            }
            // These writes happen only in the failure branch: errorMlcc becomes 1 and the denial
            // counter resets to 0.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putInt("errorMlcc", 1)
                    .commit();
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putInt("errorMlcc2", 0)
                    .commit();
        }
        if(app.getCurrentCity(app.tmpp) != null
                && "London".equals(app.tmpp)) {
            // if stuck on London state
            app.allow = true;
        }
        // The checker is destroyed and cleared after every outcome, so it is not reused.
        if (app.mChecker != null) {
            app.mChecker.onDestroy();
            app.mChecker = null;
        }
    }

    /* (non-Javadoc)
     * @see com.android.vending.licensing.LicenseCheckerCallback#dontAllow()
     */
    @Override
    public void dontAllow() {
        // A denial takes effect at once only if errorMlcc is not 1, the user is not an old
        // licensed user, and the install is at least 25 hours old.
        if(Prefs.readInt("errorMlcc", app) != 1
                && !isOldLicensedUser(app)
                && getInstalledHoursAgo(app) >= 25) {
            app.allow = false;
            app.licenseCheked = true;
            app.error = false;
            try {
                app.tmpp = Prefs.readState(app);
            } catch (FinishedException e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                app.tmpp = sw.toString();
            }
        } else {
            // Increase dont allow counter
            int dontAllowCounter = Prefs.readInt("errorMlcc2", app);
            // The test below uses the value read before this increment, so a stored 25 already
            // passes it.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putInt("errorMlcc2", dontAllowCounter + 1)
                    .commit();
            // Also requires a non-old user and 25 install hours. Resetting errorMlcc to 0
            // afterwards lets the next denial take the first branch.
            if(dontAllowCounter >= 25 && !isOldLicensedUser(app)
                    && getInstalledHoursAgo(app) >= 25) {
                app.allow = false;
                app.licenseCheked = true;
                app.error = false;
                try {
                    app.tmpp = Prefs.readState(app);
                } catch (FinishedException e) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    app.tmpp = sw.toString();
                }
                PreferenceManager.getDefaultSharedPreferences(app).edit()
                        .putInt("errorMlcc", 0).commit();
            } else {
                // allow
                app.allow = true;
                app.licenseCheked = true;
                app.error = false;
                // The configured city preference becomes tmpp instead of the state read from
                // Prefs.
                app.tmpp = AppPreference.SET_CITY_NAME.getValue();
            }
        }

        if(app.getCurrentCity(app.tmpp) != null
                && "London".equals(app.tmpp)) {
            // if stuck on London state
            app.allow = true;
        }
        if (app.mChecker != null) {
            app.mChecker.onDestroy();
            app.mChecker = null;
        }
    }

    /* (non-Javadoc)
     * @see com.android.vending.licensing.LicenseCheckerCallback#applicationError(ApplicationErrorCode)
     */
    @Override
    public void applicationError(ApplicationErrorCode errorCode) {
        app.allow = false;
        app.licenseCheked = true;
        // error true separates this outcome from a plain denial, which selects the exit-only
        // dialog below.
        app.error = true;
        try {
            app.tmpp = Prefs.readState(app);
        } catch (FinishedException e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            app.tmpp = sw.toString();
        }

        if(app.getCurrentCity(app.tmpp) != null
                && "London".equals(app.tmpp)) {
            // if stuck on London state
            app.allow = true;
        }
        if (app.mChecker != null) {
            app.mChecker.onDestroy();
            app.mChecker = null;
        }
    }

    public static void onClickCheckTimeout(final Activity ctx, final App app) {
        // A denial without error gets a buy-or-exit dialog. A denial with error gets an exit-only
        // dialog. An allowed or still unchecked state shows nothing. Both dialogs are built and
        // shown on the UI thread.
        if(app.licenseCheked && !app.allow && !app.error) {
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // create dialog first
                    final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setTitle(R.string.security_check_fail_dlg_title);
                    builder.setMessage(R.string.security_check_fail_dlg_msg);
                    // Not cancelable, so the only way out is a button, and each button clears the
                    // app and finishes the activity.
                    builder.setCancelable(false);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setPositiveButton(R.string.security_check_fail_dlg_buy_btn,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Opens the store page for this package. If no activity handles
                                // it, a toast is shown, and the app is cleared and finished either
                                // way.
                                Uri marketUri = Uri.parse("market://details?id=" + ctx.getPackageName());
                                Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
                                try {
                                    UICommons.startActivity(ctx, intent);
                                } catch (ActivityNotFoundException ex) {
                                    ctx.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(ctx, R.string.market_not_found_msg, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                app.clearApp();
                                ctx.finish();
                            }
                        });
                     builder.setNegativeButton(R.string.security_check_fail_dlg_exit_btn,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                app.clearApp();
                                ctx.finish();
                            }
                     });

                     AlertDialog alert = builder.create();
                     alert.show();
                }
            });
        } else if(app.licenseCheked && !app.allow && app.error) {
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                     // create dialog first
                     final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                     builder.setTitle(R.string.security_check_error_dlg_title);
                     builder.setMessage(R.string.security_check_error_dlg_msg);
                     builder.setCancelable(false);
                     builder.setIcon(android.R.drawable.ic_dialog_alert);
                     builder.setNegativeButton(R.string.security_check_error_dlg_exit_btn,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                app.clearApp();
                                ctx.finish();
                            }
                     });

                     AlertDialog alert = builder.create();
                     alert.show();
                }
            });
        }
    }
}
