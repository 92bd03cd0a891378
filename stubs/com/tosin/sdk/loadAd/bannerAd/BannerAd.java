/*
 * Stand-in for the TosinSDK ad SDK (no ad network here): only the members the app calls. Every
 * answer is posted to the main looper, never given inline.
 */
package com.tosin.sdk.loadAd.bannerAd;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tosin.sdk.loadAd.bannerAd.config.BannerConfig;

public class BannerAd {
    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BannerListener listener;

    public BannerAd(Activity activity, BannerConfig config) {
        this.activity = activity;
    }

    public void loadBanner(BannerListener listener) {
        this.listener = listener;
        handler.post(listener::onLoadSuccess);
    }

    public void showAd(ViewGroup container) {
        TextView adView = new TextView(activity);
        adView.setText("横幅广告");
        adView.setTextColor(Color.WHITE);
        adView.setGravity(Gravity.CENTER);
        adView.setBackgroundColor(0xFF1565C0);
        int height = (int) (50 * activity.getResources().getDisplayMetrics().density);
        container.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        handler.post(listener::onADShow);
    }
}
