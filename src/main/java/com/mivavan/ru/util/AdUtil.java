/*
 * Holds one flag, read by init from the has_ad boolean resource, that decides whether setup adds a
 * banner. The other methods have empty bodies, and getPoint always returns 0.
 */
package com.mivavan.ru.util;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import com.belrolia.free.R;

public class AdUtil {
    /**
     * Stays false until init runs, so setup adds nothing before then.
     */
    private static boolean hasAd = false;

    public static void displayInterstitial() {
    }

    public static void destroy() {
    }

    public static void init(Context context) {
        hasAd = context.getResources().getBoolean(R.bool.has_ad);
    }

    /**
     * Puts the banner into the activity's container when there are ads.
     */
    public static void setup(Activity activity, int containerId) {
        if (hasAd) {
            // The cast requires the container to be a LinearLayout. A null result from
            // findViewById is passed on, and showFacebookAds ignores it.
            FacebookAds.showFacebookAds(activity, (LinearLayout) activity.findViewById(containerId));
        }
    }

    public static boolean hasAd() {
        return hasAd;
    }

    public static void increasePoint(Context context, String key) {
    }

    public static void increasePoint(Context context, String key, int points) {
    }

    public static void resetPoint(Context context, String key) {
    }

    public static int getPoint(Context context, String key) {
        return 0;
    }
}
