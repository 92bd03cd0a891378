/*
 * Stand-in for the TosinSDK ad SDK (no ad network here): only the members the app calls. Every
 * answer is posted to the main looper, never given inline.
 */
package com.tosin.sdk.initsdk.init;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TosinSDK {
    private static final TosinSDK INSTANCE = new TosinSDK();

    public static TosinSDK getInstance() {
        return INSTANCE;
    }

    public void init(Context context, TosinInitConfig config, InitListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onInitSuccess);
    }
}
