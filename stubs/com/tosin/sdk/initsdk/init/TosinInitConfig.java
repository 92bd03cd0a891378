/*
 * Stand-in for the TosinSDK ad SDK (no ad network here): only the members the app calls. Every
 * answer is posted to the main looper, never given inline.
 */
package com.tosin.sdk.initsdk.init;

public class TosinInitConfig {
    public static class Builder {
        public Builder appId(Long appId) {
            return this;
        }

        public Builder isDebug(boolean debug) {
            return this;
        }

        public Builder customController(CustomController controller) {
            return this;
        }

        public TosinInitConfig build() {
            return new TosinInitConfig();
        }
    }
}
