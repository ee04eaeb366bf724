package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the ad SDK's banner view: a plain, empty view of the banner's size. a() would load
 * the ad; nothing is served here.
 */
public class f extends View implements Ad {

    public f(Context context, String placementId, e size) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (size.height * context.getResources().getDisplayMetrics().density)));
    }

    public void a() {
    }
}
