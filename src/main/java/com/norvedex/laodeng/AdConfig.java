/*
 * Shared constants for the ad SDK: the numeric app id that App passes to TosinSDK, and string ad
 * unit ids.
 */
package com.norvedex.laodeng;

public class AdConfig {
    public static final Long APP_ID = 0L;
    public static final String SPLASH_ID = "YOUR_SPLASH_ID";
    public static final String INTERSTITIAL_ID = "YOUR_INTERSTITIAL_ID";
    public static final String REWARD_VIDEO_ID = "YOUR_REWARD_VIDEO_ID";
    public static final String BANNER_ID = "YOUR_BANNER_ID";
}
