/*
 * Reads the user's chosen language from the "language" default preference and applies it to a
 * Context's resources. locale wires a settings screen so that the translate entry opens a URL and
 * a change to the language key reports the new code to a Callback. setLocale changes only the
 * given Context's resources and the process-wide default Locale.
 */
package com.mivavan.ru.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.belrolia.free.R;

import java.util.Locale;

public class LocaleUtil {

    public static String LANGUAGE = "language";
    private static String TRANSLATE = "translate";
    // SharedPreferences holds its listeners weakly, so the language listener is kept here.
    private static SharedPreferences.OnSharedPreferenceChangeListener listener;

    public static String getLangCode(Context context) {
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // Returns null when nothing is stored or the context is null. setLocale treats null
            // and empty alike and leaves the locale unchanged.
            return pref.getString(LANGUAGE, null);
        }
        return null;
    }

    public static void locale(final PreferenceFragment pref, final Callback callback) {
        Preference translatePref = pref.findPreference(TRANSLATE);
        if (translatePref != null) {
            translatePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pref.getString(R.string.get_localization_url)));
                    pref.startActivity(intent);
                    // Returning false reports the click as not handled after the activity has been
                    // started.
                    return false;
                }
            });
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(pref.getActivity());

        // Assigning to the static field keeps this listener reachable. Each call replaces the
        // field, so the field holds only the newest listener.
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                if (LANGUAGE.equals(key)) {
                    if (callback != null) {
                        // Reads the code back through getLangCode using the fragment's activity.
                        // Once the fragment is detached, that activity is null and the callback
                        // receives null.
                        callback.onLanguageSelected(getLangCode(pref.getActivity()));
                    }
                }
            }
        });
    }

    public interface Callback {

        void onLanguageSelected(String langCode);
    }

    public static void setLocale(Context context) {

        if (context != null) {
            String langCode = getLangCode(context);
            if (!TextUtils.isEmpty(langCode)) {
                Locale locale = null;
                // Codes longer than two characters are split at "_". "pt_BR" gives language pt and
                // country BR, while "fil" has no "_", yields one part and becomes a language-only
                // Locale.
                if (langCode.length() > 2) {
                    String[] langCodes = langCode.split("_");
                    if (langCodes.length == 2) {
                        locale = new Locale(langCodes[0], langCodes[1]);
                    } else {
                        locale = new Locale(langCode);
                    }
                } else {
                    locale = new Locale(langCode);
                }
                // Sets both the JVM default, used by locale-aware formatting, and the locale in
                // this Context's resources configuration.
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                context.getResources().updateConfiguration(config,
                        context.getResources().getDisplayMetrics());
            }
        }
    }
}
