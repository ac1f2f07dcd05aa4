package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for the ad SDK's interstitial ad: it never loads or shows an ad; a load reports an
 * error to the listener.
 */
public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
    }

    /** Sets the listener. */
    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /** Loads: no ad is to be had here. */
    public void loadAd() {
        // Fails at once, unlike the real asynchronous load.
        if (listener != null)
            listener.onError(this, new AdError());
    }

    /** Whether an ad is loaded: never. */
    public boolean isAdLoaded() {
        return false;
    }

    /** Shows the loaded ad: there is none. */
    public boolean show() {
        return false;
    }
}
