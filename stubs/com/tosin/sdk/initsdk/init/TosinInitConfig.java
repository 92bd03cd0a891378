/*
 * Stand-in for the TosinSDK ad SDK (no ad network here): only the members the app calls. Every
 * answer is posted to the main looper, never given inline.
 */
package com.tosin.sdk.initsdk.init;

public class TosinInitConfig {
    private final Long appId;

    private TosinInitConfig(Long appId) {
        this.appId = appId;
    }

    public static class Builder {
        private Long appId;

        public Builder appId(Long appId) {
            this.appId = appId;
            return this;
        }

        public Builder isDebug(boolean debug) {
            return this;
        }

        public Builder customController(CustomController controller) {
            return this;
        }

        public TosinInitConfig build() {
            return new TosinInitConfig(appId);
        }
    }
}
