package com.facebook.ads;

/**
 * Stand-in for the ad SDK's interstitial listener (no ad is ever loaded here).
 */
public interface c {
    /** The ad failed to load. */
    void a(a_2 ad, b error);

    /** The ad loaded. */
    void a(a_2 ad);

    /** The ad was dismissed. */
    void b(a_2 ad);
}
