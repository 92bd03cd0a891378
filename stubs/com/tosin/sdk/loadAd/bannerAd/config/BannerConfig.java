/*
 * Stand-in for the TosinSDK ad SDK (no ad network here): only the members the app calls. Every
 * answer is posted to the main looper, never given inline.
 */
package com.tosin.sdk.loadAd.bannerAd.config;

public class BannerConfig {
    public static class Builder {
        public Builder codeId(String codeId) {
            return this;
        }

        public Builder width(int widthDp) {
            return this;
        }

        public BannerConfig build() {
            return new BannerConfig();
        }
    }
}
