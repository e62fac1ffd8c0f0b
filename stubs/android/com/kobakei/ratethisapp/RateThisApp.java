// Small working replacement for the RateThisApp library, which is not served here: only the
// members the app calls. It counts launches and the days since the first launch and, once either
// reaches its configured number, asks once to rate the app; its positive button opens the app's
// store page.
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.concurrent.TimeUnit;

public class RateThisApp {
    private static final String PREFS = "RateThisApp";
    private static final String KEY_FIRST_LAUNCH = "firstLaunch";
    private static final String KEY_LAUNCHES = "launches";
    private static final String KEY_ASKED = "asked";

    private static Config config = new Config(7, 10);

    public static class Config {
        private final int days;
        private final int launches;

        public Config(int days, int launches) {
            this.days = days;
            this.launches = launches;
        }
    }

    public static void init(Config value) {
        config = value;
    }

    /** Counts one launch; the first one also stores the day it happened. */
    public static void onCreate(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (!preferences.contains(KEY_FIRST_LAUNCH)) {
            editor.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCHES, preferences.getInt(KEY_LAUNCHES, 0) + 1);
        editor.apply();
    }

    public static boolean showRateDialogIfNeeded(final Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long days = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis()
                - preferences.getLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()));
        if (preferences.getBoolean(KEY_ASKED, false) || (days < config.days
                && preferences.getInt(KEY_LAUNCHES, 0) < config.launches)) {
            return false;
        }
        preferences.edit().putBoolean(KEY_ASKED, true).apply();
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, would you mind taking a moment to rate it?")
                .setPositiveButton("Rate now", (dialog, which) -> {
                    String id = context.getPackageName();
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
                    } catch (ActivityNotFoundException e) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
                    }
                })
                .setNegativeButton("No, thanks", null)
                .show();
        return true;
    }
}
