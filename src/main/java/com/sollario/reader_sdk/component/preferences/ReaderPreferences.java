/*
 * Stores integer values in a private SharedPreferences file of its own, reached through the
 * application context of the ReaderManager instance.
 */
package com.sollario.reader_sdk.component.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollario.reader_sdk.ReaderManager;

/**
 * The reader's own preferences, kept apart from the app's.
 */
public class ReaderPreferences {

    private static final String INTERNAL_PREFS = "ps_reader_internal";

    public static SharedPreferences getInternalPrefs() {
        return ReaderManager.getInstance().getApplicationContext()
                .getSharedPreferences(INTERNAL_PREFS, Context.MODE_PRIVATE);
    }

    public static void addInternalPref(String key, int value) {
        // apply writes to disk in the background, while later reads see the new value at once.
        getInternalPrefs().edit().putInt(key, value).apply();
    }

    public static void removeInternalPref(String key) {
        getInternalPrefs().edit().remove(key).apply();
    }
}
