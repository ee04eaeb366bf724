/*
 * Keeps a set of package names in the default preferences. When started, the service tries to
 * disable each one through CmdUtil and drops those that succeed, then stops itself. Packages whose
 * disable call fails stay in the set and are tried again on the next start.
 */
package com.mivavan.ru.appwatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.mivavan.ru.util.CmdUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * Freezes again the apps that AppUtil.onLaunch defrosted only to launch them. The set of such
 * packages is kept in the preferences.
 */
public class WatcherService extends Service {
    private static final String KEY_PACKAGES = "watcher_packages";

    public static void startWatcherSerice(Context context) {
        context.startService(new Intent(context, WatcherService.class));
    }

    public static void addPackageToWatcher(Context context, String pkg) {
        Set<String> packages = getPackages(context);
        packages.add(pkg);
        setPackages(context, packages);
    }

    public static void removePackageToWatcher(Context context, String pkg) {
        Set<String> packages = getPackages(context);
        packages.remove(pkg);
        setPackages(context, packages);
    }

    private static Set<String> getPackages(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns a copy, because the set that getStringSet returns must not be modified; callers
        // can then add to or remove from the copy freely.
        return new HashSet<>(preferences.getStringSet(KEY_PACKAGES, new HashSet<String>()));
    }

    private static void setPackages(Context context, Set<String> packages) {
        // Each call writes a new set instance built by getPackages, so putStringSet sees a changed
        // value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet(KEY_PACKAGES, packages).commit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CmdUtil cmd = new CmdUtil(this);
        // The loop walks a fresh copy, so removing a package from the stored set inside the loop
        // does not disturb it.
        for (String pkg : getPackages(this)) {
            if (cmd.disable(pkg)) {
                removePackageToWatcher(this, pkg);
            }
        }
        stopSelf();
        // Not sticky: a killed service is not restarted, and packages still in the set wait for
        // the next explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
