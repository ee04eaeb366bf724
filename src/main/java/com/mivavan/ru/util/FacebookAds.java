/*
 * Creates an f view from the activity, the placement string and e.c, adds it to the container and
 * calls its a method. Nothing happens when the activity or the container is null.
 */
package com.mivavan.ru.util;

import android.app.Activity;
import android.widget.LinearLayout;

import com.facebook.ads.e;
import com.facebook.ads.f;

public class FacebookAds {

    public static void showFacebookAds(Activity activity, LinearLayout adContainer) {
        Logging.enter();
        if (adContainer != null && activity != null) {
            f adView = new f(activity, "YOUR_PLACEMENT_ID", e.c);
            adContainer.addView(adView);

            adView.a();
        }
    }
}
