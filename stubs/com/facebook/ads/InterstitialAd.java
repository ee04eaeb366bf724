package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for the ad SDK: an interstitial. Nothing is served, so loading reports an error.
 */
public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * Always fails here; the SDK requests an ad first.
     */
    public void loadAd() {
        if (listener != null) {
            listener.onError(this, new AdError());
        }
    }

    public boolean show() {
        return false;
    }
}
