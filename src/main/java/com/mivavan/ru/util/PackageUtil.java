/*
 * Wraps the package manager's size query so the observer is always called back exactly once. Off
 * the main thread, the platform answers. Otherwise, or when the call throws, the observer is told
 * at once that the query failed.
 */
package com.mivavan.ru.util;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.RemoteException;

public class PackageUtil {

    /**
     * Asks the platform's hidden size query. When that throws, or when the caller is the main
     * thread (Robolectric answers on the main looper, which that caller is blocking), failure is
     * reported at once, so a caller waiting for the answer always gets one.
     */
    public static void getPackageSizeInfo(PackageManager pm, String packageName, IPackageStatsObserver observer) {
        try {
            // Off the main thread the call returns straight away, and the answer reaches the
            // observer later, so the fallback below must not run as well.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                pm.getPackageSizeInfo(packageName, observer);
                return;
            }
        } catch (Throwable t) {
            // A Throwable from the call is logged and then handled like the main-thread case,
            // falling through to the failure report.
            Logging.error(t);
        }
        try {
            // A null stats object with succeeded false is how failure reaches the observer.
            observer.onGetStatsCompleted(null, false);
        } catch (RemoteException e) {
            Logging.error(e);
        }
    }
}
