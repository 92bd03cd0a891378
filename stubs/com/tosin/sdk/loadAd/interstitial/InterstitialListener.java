/*
 * Stand-in for the TosinSDK ad SDK (no ad network here): only the members the app calls. Every
 * answer is posted to the main looper, never given inline.
 */
package com.tosin.sdk.loadAd.interstitial;

import com.tosin.sdk.loadAd.model.AdError;

public interface InterstitialListener {
    void onLoadSuccess();

    void onLoadFail(AdError error);

    void onShow();

    void onExposure();

    void onADClick();

    void onAdClose();

    void onShowError(String error);
}
