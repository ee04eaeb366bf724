package android.support.v7;

import android.content.Context;

/**
 * Stand-in for the shrunk crash-report SDK's starter. Starting it puts a handler in front of the
 * default one that reports each uncaught throwable through ae and then hands it on.
 */
public class yo {

    public static void a(Context context, ae... kits) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                ae.a(ex);
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                }
            }
        });
    }
}
