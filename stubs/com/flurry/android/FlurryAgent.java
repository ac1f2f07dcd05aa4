package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the analytics SDK: records nothing.
 */
public class FlurryAgent {

    /**
     * Ignores both arguments, unlike Flurry.
     */
    public static void init(Context context, String apiKey) {
    }
}
