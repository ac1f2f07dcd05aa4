package com.startapp.android.publish;

/**
 * Stand-in for the ad SDK's ad.
 */
public class Ad {
}
