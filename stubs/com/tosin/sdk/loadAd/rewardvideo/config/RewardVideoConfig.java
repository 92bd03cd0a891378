/*
 * Stand-in for the TosinSDK ad SDK (no ad network here): only the members the app calls. Every
 * answer is posted to the main looper, never given inline.
 */
package com.tosin.sdk.loadAd.rewardvideo.config;

public class RewardVideoConfig {
    private final String codeId;

    private RewardVideoConfig(String codeId) {
        this.codeId = codeId;
    }

    public static class Builder {
        private String codeId;

        public Builder codeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public RewardVideoConfig build() {
            return new RewardVideoConfig(codeId);
        }
    }
}
