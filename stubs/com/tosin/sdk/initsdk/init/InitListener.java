/*
 * Stand-in for the TosinSDK ad SDK (no ad network here): only the members the app calls. Every
 * answer is posted to the main looper, never given inline.
 */
package com.tosin.sdk.initsdk.init;

public interface InitListener {
    void onInitFail(String message);

    void onInitSuccess();
}
