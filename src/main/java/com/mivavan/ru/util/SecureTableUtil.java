/*
 * Holds a CmdUtil and the settings database paths, but writeADBDebuggingState never reads its
 * state argument, runs no command and always returns true.
 */
package com.mivavan.ru.util;

import android.content.Context;

public class SecureTableUtil {

    private CmdUtil cmd;

    private static String[] PATHS = { "/data/data/com.android.providers.settings/databases/settings.db",
            "/dbdata/databases/com.android.providers.settings/settings.db" };

    private static String[] RPATH = { "/data/data/com.android.providers.settings/databases/settings.db-shm",
            "/data/data/com.android.providers.settings/databases/settings.db-wal" };

    public static int ADB_ENABLE = 1;
    public static int ADB_DISABLE = 0;

    public SecureTableUtil(Context context) {
        cmd = new CmdUtil(context);
    }

    boolean mRetry = false;

    public boolean writeADBDebuggingState(int state) {

        return true;

    }

}
