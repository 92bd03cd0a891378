/*
 * Stand-in for the TosinSDK ad SDK (no ad network here): only the members the app calls. Every
 * answer is posted to the main looper, never given inline.
 */
package com.tosin.sdk.loadAd.splash;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tosin.sdk.loadAd.splash.config.SplashConfig;

public class SplashAd {
    /** How long a splash ad stays before it dismisses itself. */
    private static final long SHOW_TIME_MS = 5000;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SplashListener listener;
    private TextView adView;

    public SplashAd(Activity activity, SplashConfig config) {
        this.activity = activity;
    }

    public void loadSplash(SplashListener listener) {
        this.listener = listener;
        handler.post(listener::onLoadSuccess);
    }

    public void showAd(ViewGroup container) {
        adView = new TextView(activity);
        adView.setText("开屏广告");
        adView.setTextColor(Color.WHITE);
        adView.setTextSize(24);
        adView.setGravity(Gravity.CENTER);
        adView.setBackgroundColor(0xFFE65100);
        container.addView(adView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        handler.post(listener::onShow);
        handler.post(listener::onExposure);
        handler.postDelayed(listener::onDismiss, SHOW_TIME_MS);
    }

    public void destory() {
        handler.removeCallbacksAndMessages(null);
        if (adView != null && adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        adView = null;
    }
}
