package android.support.v7;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the shrunk crash-report SDK's kit: keeps keys, and logs a throwable with them.
 * Nothing is sent anywhere.
 */
public class ae {
    private static final Map<String, String> keys = new TreeMap<>();

    public static void a(String key, String value) {
        synchronized (keys) {
            keys.put(key, value);
        }
    }

    public static void a(Throwable throwable) {
        synchronized (keys) {
            Log.e("CrashReport", "keys " + keys, throwable);
        }
    }
}
