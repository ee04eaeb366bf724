/*
 * Routes each call to sendAnalytics under one fixed category: "Main", "AppDetail" or "Installer".
 * sendAnalytics has an empty body, so no event leaves the app.
 */
package com.mivavan.ru.util;

import android.content.Context;

public class Analytics {

    public static void sendAnalytics(Context context, String category, String action, String label) {
    }

    public static void sendMainAction(Context context, String action, String label) {
        sendAnalytics(context, "Main", action, label);
    }

    public static void sendDetailAction(Context context, String action) {
        // Passes an empty label when the caller gives none.
        sendDetailAction(context, action, "");
    }

    public static void sendDetailAction(Context context, String action, String label) {
        sendAnalytics(context, "AppDetail", action, label);
    }

    public static void sendInstallerAction(Context context, String action) {
        sendAnalytics(context, "Installer", action, "");
    }

}
