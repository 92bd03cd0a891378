/*
 * Stand-in for the TosinSDK ad SDK (no ad network here): only the members the app calls. Every
 * answer is posted to the main looper, never given inline.
 */
package com.tosin.sdk.loadAd.interstitial.config;

public class InterstitialConfig {
    public static class Builder {
        public Builder codeId(String codeId) {
            return this;
        }

        public InterstitialConfig build() {
            return new InterstitialConfig();
        }
    }
}
