/*
 * Stand-in for the TosinSDK ad SDK (no ad network here): only the members the app calls. Every
 * answer is posted to the main looper, never given inline.
 */
package com.tosin.sdk.loadAd.rewardvideo.config;

public class RewardVideoConfig {
    public static class Builder {
        public Builder codeId(String codeId) {
            return this;
        }

        public RewardVideoConfig build() {
            return new RewardVideoConfig();
        }
    }
}
