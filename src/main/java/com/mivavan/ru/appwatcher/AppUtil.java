/*
 * Launches an installed package, first re-enabling it when the package manager reports it
 * disabled. onLaunch reads the enabled state, enables the package through CmdUtil when yc.c()
 * returns true, and reads the state again. If the package is then enabled, it registers the
 * package with WatcherService before launching it. Results are the small status codes listed on
 * each method.
 */
package com.mivavan.ru.appwatcher;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.yc;

import com.mivavan.ru.util.CmdUtil;

public class AppUtil {

    /**
     * @return 0 done, 1 error
     */
    public static int lauchPackage(Context context, String pkgName) {
        // Any exception from resolving the launch intent or starting it maps to 1.
        try {
            context.startActivity(context.getPackageManager().getLaunchIntentForPackage(pkgName));
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
        return 0;
    }

    /**
     * @return 0 done, 1 error, 2 disabled, 3 not support
     */
    public static int onLaunch(Context context, String pkgName) {
        CmdUtil cm = new CmdUtil(context);
        PackageManager pm = context.getPackageManager();
        int state;
        try {
            state = pm.getApplicationEnabledSetting(pkgName);
        } catch (IllegalArgumentException e) {
            // The package is gone
            return 1;
        }
        // Only the plain disabled state takes the enable path; default, enabled and user-disabled
        // states fall to the else branch and launch directly.
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            if (yc.c()) {
                try {
                    // An enable failure is only printed, and the state read below decides the
                    // outcome.
                    cm.enable(pkgName);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // If the re-read throws, state stays disabled and the method falls through to
                // return 2.
                try {
                    state = pm.getApplicationEnabledSetting(pkgName);
                } catch (IllegalArgumentException e) {
                }
                if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {//Enable done, launch app
                    // Registered before launching and removed again if the launch returns 1.
                    WatcherService.addPackageToWatcher(context, pkgName);
                    state = lauchPackage(context, pkgName);
                    if (state == 1) {
                        WatcherService.removePackageToWatcher(context, pkgName);
                    }
                    return state;
                }

            } else {
                return 3;
            }
        } else {
            state = lauchPackage(context, pkgName);
            return state;
        }
        return 2;
    }

}
