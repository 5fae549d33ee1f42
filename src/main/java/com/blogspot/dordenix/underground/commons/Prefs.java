/*
 * Static readers over the context's default SharedPreferences, fetched again on every call. Keys
 * come either from an AppPreference through getValue() or as raw strings, and each reader returns
 * a fixed default for a missing key, so only isPrefExist can tell absence from a stored default.
 * readBooleanOrInit is the only method that writes, and readState is the only one that throws on a
 * missing value.
 */
package com.blogspot.dordenix.underground.commons;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.blogspot.dordenix.underground.enums.AppPreference;
import com.blogspot.dordenix.underground.exception.FinishedException;

public final class Prefs {

    private Prefs() {
    }

    public static String readString(final AppPreference pr, final Context ctx) {
        // A missing key keyed by AppPreference reads as "0", while the raw-string overload below
        // returns null.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(pr.getValue(), "0");
    }

    public static String readString(final String key, final Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, null);
    }

    public static Boolean readBoolean(final AppPreference pr, final Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(pr.getValue(), false);
    }

    public static Boolean readBoolean(final String key, final Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(key, false);
    }

    /**
     * Like readBoolean, except a missing key reads as true.
     */
    public static Boolean readBooleanOrTrue(final AppPreference pr, final Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(pr.getValue(), true);
    }

    public static Boolean readBooleanOrInit(final AppPreference pr, final Context ctx, final boolean forDefault) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        final Boolean value;
        // On the first read, forDefault is stored with commit, which writes synchronously, so
        // later calls and isPrefExist see the key. After that, forDefault is ignored and the
        // stored value wins.
        if (!prefs.contains(pr.getValue())) {
            prefs.edit().putBoolean(pr.getValue(), forDefault).commit();
            value = forDefault;
        } else {
            value = prefs.getBoolean(pr.getValue(), false);
        }
        return value;
    }

    public static float readFloat(final AppPreference pr, final Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getFloat(pr.getValue(), 0.0f);
    }

    public static Long readLong(final AppPreference pr, final Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getLong(pr.getValue(), 0L);
    }

    public static Long readLong(final String key, final Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getLong(key, 0L);
    }

    public static Integer readInt(final String key, final Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getInt(key, 0);
    }

    public static boolean isPrefExist(final AppPreference pr, final Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).contains(pr.getValue());
    }

    public static boolean isPrefExist(final String key, final Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).contains(key);
    }

    public static String readState(final Context ctx) throws FinishedException {
        // A missing "validate_stats" entry and a stored "0" both read as "0" and are treated the
        // same way: FinishedException is thrown instead of returning a value.
        final String state = PreferenceManager.getDefaultSharedPreferences(ctx).getString("validate_stats", "0");
        if ("0".equals(state)) {
            throw new FinishedException("Error, status is unknown!");
        }
        return state;
    }
}
