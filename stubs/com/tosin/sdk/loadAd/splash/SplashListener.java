/*
 * Stand-in for the TosinSDK ad SDK (no ad network here): only the members the app calls. Every
 * answer is posted to the main looper, never given inline.
 */
package com.tosin.sdk.loadAd.splash;

import com.tosin.sdk.loadAd.model.AdError;

public interface SplashListener {
    void onLoadSuccess();

    void onLoadFail(AdError error);

    void onShow();

    void onExposure();

    void onClicked();

    void onDismiss();

    void onShowFail(String error);
}
