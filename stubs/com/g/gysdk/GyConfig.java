/*
 * Stand-in for the GY one-key login SDK (no operator or sign-in service here): only the members
 * the app calls. Answers are posted to the main looper.
 */
package com.g.gysdk;

import android.content.Context;

public class GyConfig {
    final GyCallBack callBack;

    private GyConfig(GyCallBack callBack) {
        this.callBack = callBack;
    }

    public static Builder with(Context context) {
        return new Builder();
    }

    public static class Builder {
        private GyCallBack callBack;

        public Builder preLoginUseCache(boolean useCache) {
            return this;
        }

        public Builder debug(boolean debug) {
            return this;
        }

        public Builder eLoginDebug(boolean debug) {
            return this;
        }

        public Builder channel(String channel) {
            return this;
        }

        public Builder callBack(GyCallBack callBack) {
            this.callBack = callBack;
            return this;
        }

        public GyConfig build() {
            return new GyConfig(callBack);
        }
    }
}
