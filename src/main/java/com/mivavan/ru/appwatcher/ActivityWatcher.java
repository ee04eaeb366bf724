/*
 * Forwards activity-manager watcher callbacks to one replaceable handler through a single shared
 * binder stub. registerActivityWatcher gets the system activity manager, takes the shared
 * instance, installs the handler on it, then registers it with the manager, printing and
 * swallowing any failure. Each callback is dropped while no handler is set.
 */
package com.mivavan.ru.appwatcher;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.IActivityWatcher;
import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

public class ActivityWatcher extends IActivityWatcher.Stub {

    private ActivityWatcher(Context context) {

    }

    static private ActivityWatcher mInstance = null;

    /**
     * Creates the instance on the first call; the context goes to a constructor that does not keep
     * it.
     */
    static public ActivityWatcher getInstance(Context context) {
        if (mInstance == null) {
            synchronized (ActivityWatcher.class) {
                mInstance = new ActivityWatcher(context);
            }
        }
        return mInstance;
    }

    public static void registerActivityWatcher(Context context, WatcherHandler watcherHandler) {
        try {
            Log.e("ActivityWatcher", "registerActivityWatcher");
            IActivityManager am = ActivityManagerNative.getDefault();
            ActivityWatcher watcher = getInstance(context);
            watcher.setWatcherHandler(watcherHandler);
            am.registerActivityWatcher(watcher);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void activityResuming(int i) {
        if (mWatcherHandler != null) {
            mWatcherHandler.activityResuming(i);
        }
    }

    public void closingSystemDialogs(String s) {

        if (mWatcherHandler != null) {
            mWatcherHandler.closingSystemDialogs(s);
        }
    }

    /**
     * Replaced by each registerActivityWatcher call, so only the latest handler receives
     * callbacks.
     */
    WatcherHandler mWatcherHandler = null;

    public void setWatcherHandler(WatcherHandler handler) {
        mWatcherHandler = handler;
    }


    public interface WatcherHandler {
        void activityResuming(int i);

        void closingSystemDialogs(String s);
    }


}
