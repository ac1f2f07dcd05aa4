package com.startapp.android.publish;

import android.content.Context;

/**
 * Stand-in for the ad SDK's interstitial: no ad is ever shown.
 */
public class StartAppAd extends Ad {

    public StartAppAd(Context context) {
    }

    public void showAd(AdDisplayListener listener) {
        // Always reports not displayed, unlike StartApp.
        listener.adNotDisplayed(this);
    }
}
