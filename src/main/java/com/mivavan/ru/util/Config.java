/*
 * Process-wide holder of the application context that reads and writes the "key_no_root_warning"
 * preference, which defaults to true.
 */
package com.mivavan.ru.util;

import android.content.Context;

public class Config {
    private static Config instance = null;

    private Context context;

    private Config(Context context) {
        this.context = context;
    }

    public static Config get(Context context) {
        if (instance == null) {
            // Keeps the application context rather than the caller's own, so an Activity passed in
            // is not held for the life of the process. Only the first caller's context is used.
            instance = new Config(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isNoRootWarning() {
        return PrefUtils.getBoolean(context, "key_no_root_warning", true);
    }

    public void setNoRootWarning(boolean yes) {
        PrefUtils.setBoolean(context, "key_no_root_warning", yes);
    }
}
