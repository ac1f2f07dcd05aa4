package com.facebook.ads;

/**
 * Stand-in for the ad SDK's interstitial listener (no ad is ever loaded here).
 */
public interface InterstitialAdListener {
    /** The ad failed to load. */
    void onError(Ad ad, AdError error);

    /** The ad loaded. */
    void onAdLoaded(Ad ad);

    /** The ad was dismissed. */
    void onInterstitialDismissed(Ad ad);
}
