/*
 * Stores one int per type number in the default shared preferences, each type under its own key,
 * and reads fall back to the default the caller passes in.
 */
package com.mivavan.common.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * An int kept in the default preferences, one per type.
 */
public class MCIntegerPreference {
    private final SharedPreferences preferences;
    private final String key;

    public MCIntegerPreference(Context context, int type) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The type number becomes part of the key, so type 3 reads and writes "mc_integer_3" and
        // never another type's value.
        key = "mc_integer_" + type;
    }

    public int getValue(int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void setValue(int value) {
        preferences.edit().putInt(key, value).commit();
    }
}
