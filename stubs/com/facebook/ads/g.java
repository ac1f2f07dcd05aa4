package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for the ad SDK's interstitial ad: it never loads or shows an ad; a load reports an
 * error to the listener.
 */
public class g extends a_2 {
    private c listener;

    public g(Context context, String placementId) {
    }

    /** Sets the listener. */
    public void a(c listener) {
        this.listener = listener;
    }

    /** Loads: no ad is to be had here. */
    public void a() {
        if (listener != null)
            listener.a(this, new b());
    }

    /** Whether an ad is loaded: never. */
    public boolean b() {
        return false;
    }

    /** Shows the loaded ad: there is none. */
    public void c() {
    }
}
