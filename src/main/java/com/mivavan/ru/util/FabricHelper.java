/*
 * Sets up crash handling in a fixed order: an empty handler first, then yo.a, then the handler
 * read back, then FabricExceptionHandler as the default. On an uncaught exception, that handler
 * prints the trace, passes a "Language" entry to ae.a and forwards the exception. It then
 * schedules a relaunch of AppManager unless the previous crash was less than an hour earlier,
 * stores the crash time and ends the process.
 */
package com.mivavan.ru.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.ae;
import android.support.v7.yo;

import com.mivavan.ru.AppManager;

/**
 * Installs crash handling. The handler in place after yo.a runs is kept in mFabricHandler and
 * wrapped by FabricExceptionHandler.
 */
public class FabricHelper {

    private Context context;
    private static FabricHelper ourInstance = null;

    private FabricHelper() {
    }

    public FabricHelper(Context context) {
        this.context = context;
    }

    /**
     * Only the first call creates the instance, using that call's context. Contexts from later
     * calls are ignored.
     */
    public static FabricHelper getInstance(Context context) {
        synchronized (FabricHelper.class) {
            if (ourInstance == null) {
                ourInstance = new FabricHelper(context);
            }
        }
        return ourInstance;
    }

    public void setup() {
        // Because this empty handler is set before yo.a runs, mFabricHandler afterwards holds
        // either a handler set by yo.a or this empty one, never one installed before setup.
        Thread.setDefaultUncaughtExceptionHandler(new DummyExceptionHandler());
        yo.a(context, new ae());
        mFabricHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new FabricExceptionHandler(context, true));
    }

    /**
     * Is null only if the default handler was null after yo.a. uncaughtException then calls ae.a
     * with the exception directly.
     */
    private Thread.UncaughtExceptionHandler mFabricHandler;

    class FabricExceptionHandler implements
            Thread.UncaughtExceptionHandler {

        Context mContext = null;
        /**
         * When true, the handler stores the crash time, may schedule a relaunch, and always ends
         * the process. setup always passes true.
         */
        boolean shouldKill = false;

        public FabricExceptionHandler(Context mContext, boolean shouldKill) {
            this.mContext = mContext;
            this.shouldKill = shouldKill;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            ex.printStackTrace();
            try {
                ae.a("Language", " " + LocaleUtil.getLangCode(mContext));
                if (mFabricHandler != null){
                    mFabricHandler.uncaughtException(thread, ex);
                }else{
                    ae.a(ex);
                }
                if (shouldKill) {
                    // Defaults to 0 when no crash has been stored, so the first crash always
                    // schedules a relaunch.
                    long lastCrashTime = PrefUtils.getLong(mContext, "last_crash_timestamp", 0L);
                    long now = System.currentTimeMillis();
                    // restart the app only if the last crash was more than an hour ago
                    if (now - lastCrashTime > (3600 * 1000)) {
                        Intent intent = new Intent(mContext, AppManager.class);
                        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 123456,
                                intent,
                                Intent.FLAG_ACTIVITY_NEW_TASK | PendingIntent.FLAG_IMMUTABLE);
                        AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                        // The relaunch is set on the wall clock (RTC) to fire 100 ms from now. An
                        // RTC alarm does not wake a sleeping device.
                        mgr.set(AlarmManager.RTC,
                                System.currentTimeMillis() + 100,
                                pendingIntent);
                    }
                    // Written whether or not a relaunch was scheduled. With crashes at 0, 30 and
                    // 80 minutes, only the first schedules a relaunch, because each later crash
                    // falls within an hour of the one before it.
                    PrefUtils.setLong(mContext, "last_crash_timestamp", System.currentTimeMillis());
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            } finally {
                // With shouldKill, the process always ends here, even when reporting or the
                // restart scheduling above threw.
                if (shouldKill) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }
            }
        }
    }

    /**
     * Ignores every exception. It is only set as the default during setup.
     */
    class DummyExceptionHandler implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
        }

    }
}
