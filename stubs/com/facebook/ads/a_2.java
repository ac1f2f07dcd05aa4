package com.facebook.ads;

/**
 * Stand-in for the ad SDK's ad.
 */
public class a_2 {
}
