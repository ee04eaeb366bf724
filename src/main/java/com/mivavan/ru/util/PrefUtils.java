/*
 * Reads and writes single values in the app's default SharedPreferences. Every String-key getter
 * returns the given default when the context is null, and every setter then does nothing. Setters
 * use commit, which writes to disk before returning, so they block the calling thread.
 */
package com.mivavan.ru.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefUtils {

    public static String getString(Context context, String key, String defVal) {
        if (context != null)
            return getPreferenceManager(context)
                    .getString(key, defVal);

        return defVal;

    }

    private static SharedPreferences getPreferenceManager(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(Context context, String key, boolean defVal) {
        if (context != null)
            return getPreferenceManager(context)
                    .getBoolean(key, defVal);

        return defVal;

    }

    public static long getLong(Context context, String key, long defVal) {
        if (context != null)
            return getPreferenceManager(context)
                    .getLong(key, defVal);

        return defVal;

    }

    /**
     * Like the other getters, this throws ClassCastException when the key holds another type, such
     * as getInt on a key saved with setLong.
     */
    public static int getInt(Context context, String key, int defVal) {
        if (context != null)
            return getPreferenceManager(context)
                    .getInt(key, defVal);

        return defVal;

    }

    /**
     * Unlike the String-key overloads, a null context throws here, because the key is looked up in
     * resources before the null check in getInt. setInt with a resource id behaves the same way.
     */
    public static int getInt(Context context, int keyResId, int defVal) {

        return getInt(context, context.getResources().getString(keyResId), defVal);
    }


    public static void setInt(Context context, int keyResId, int value) {

        setInt(context, context.getString(keyResId), value);
    }

    public static void setInt(Context context, String key, int value) {
        if (context != null)
            getPreferenceManager(context).edit()
                    .putInt(key, value)
                    .commit();

    }

    public static void setString(Context context, String key, String value) {
        if (context != null)
            getPreferenceManager(context).edit()
                    .putString(key, value)
                    .commit();

    }

    public static void setBoolean(Context context, String key, boolean value) {
        if (context != null)
            getPreferenceManager(context).edit()
                    .putBoolean(key, value)
                    .commit();

    }

    public static void setLong(Context context, String key, long value) {
        if (context != null)
            getPreferenceManager(context).edit()
                    .putLong(key, value)
                    .commit();

    }
}
