/*
 * Stand-in for the TosinSDK ad SDK (no ad network here): only the members the app calls. Every
 * answer is posted to the main looper, never given inline.
 */
package com.tosin.sdk.loadAd.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.tosin.sdk.loadAd.interstitial.config.InterstitialConfig;

public class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialListener listener;

    public InterstitialAd(Activity activity, InterstitialConfig config) {
    }

    public void loadInterstitial(InterstitialListener listener) {
        this.listener = listener;
        handler.post(listener::onLoadSuccess);
    }

    public void showAd() {
        handler.post(listener::onShow);
        handler.post(listener::onExposure);
        handler.post(listener::onAdClose);
    }

    public void destory() {
        handler.removeCallbacksAndMessages(null);
    }
}
