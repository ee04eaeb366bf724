/*
 * Writes log lines under the tag "RU", appending a stack frame from the caller's side to each
 * line. d and enter log only while DEBUG is true, but error(String, ...) always logs. dump prints
 * an Intent's action, package, type, component, data and categories, then every extra, all through
 * d.
 */
package com.mivavan.ru.util;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Iterator;

public class Logging {
    /**
     * Public and mutable. Setting it to false silences d, enter, both dump methods and
     * error(Throwable).
     */
    public static boolean DEBUG = true;

    public static void d(String format, Object... args) {
        if (DEBUG) {
            // Unlike enter, nothing here catches the exception String.format throws when the
            // format and arguments do not match, such as "%d" given a String.
            Log.i("RU", String.format(format, args) + " /" + getMethodName());
        }
    }

    public static void dump(Intent intent) {
        if (intent == null) {
            d("Intent is null");
            return;
        }

        d("Intent: action: %s", intent.getAction());
        if (intent.getPackage() != null) {
            d("  pkg: %s", intent.getPackage());
        }
        if (intent.getType() != null) {
            d("  type: %s", intent.getType());
        }

        if (intent.getComponent() != null) {
            d("  comp: %s", intent.getComponent().flattenToString());
        }

        if (intent.getDataString() != null) {
            d("  data: %s", intent.getDataString());
        }

        if (intent.getCategories() != null) {
            Iterator<String> iterator = intent.getCategories().iterator();
            while (iterator.hasNext()) {

                d("  cat: %s", iterator.next());

            }
        }

        Bundle bundle = intent.getExtras();
        dump(bundle);
    }

    public static void dump(Bundle bundle) {

        if (bundle != null) {
            for (String key : bundle.keySet()) {
                // bundle.get returns each value as an Object, so %s prints its toString, or
                // "null".
                d("  extra: %s->%s", key, bundle.get(key));
            }
        } else {
            d("   bundle is null");
        }
    }

    public static void enter(Object... args) {
        if (DEBUG) {
            try {
                StringBuilder sb = new StringBuilder();
                for (Object ob : args) {
                    // Each argument is followed by ", ". Arguments a and b give "Enter <frame> (a,
                    // b, )", and no arguments give empty parentheses.
                    sb.append(ob).append(", ");
                }
                Log.d("RU", String.format("Enter %s (%s)", getMethodName(), sb.toString()));
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public static void error(Throwable t) {
        if (DEBUG) {
            t.printStackTrace();
        }
    }

    public static void error(String format, Object... args) {
        Log.e("RU", String.format(format, args) + " /" + getMethodName());
    }

    /**
     * On Android, index 4 skips the two frames of the stack capture, getMethodName itself and the
     * Logging method. A direct call to d or error therefore reports its caller, while a line
     * logged from dump through d reports dump.
     */
    static int STACK_TRACE_LEVELS_UP = 4;

    private static StackTraceElement getMethodName() {
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();

        // Returns null for a shorter stack, and the concatenation then prints "/null".
        if (ste != null && ste.length > STACK_TRACE_LEVELS_UP) {
            return ste[STACK_TRACE_LEVELS_UP];
        }

        return null;
    }

}
