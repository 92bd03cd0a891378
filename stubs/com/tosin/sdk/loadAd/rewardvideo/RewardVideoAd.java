/*
 * Stand-in for the TosinSDK ad SDK (no ad network here): only the members the app calls. Every
 * answer is posted to the main looper, never given inline.
 */
package com.tosin.sdk.loadAd.rewardvideo;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.tosin.sdk.loadAd.rewardvideo.config.RewardVideoConfig;

public class RewardVideoAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardVideoListener listener;

    public RewardVideoAd(Activity activity, RewardVideoConfig config) {
    }

    public void loadRewardVideo(RewardVideoListener listener) {
        this.listener = listener;
        handler.post(listener::onLoadSuccess);
    }

    /** Plays a video watched to the end: shown, exposed, completed, reward verified, closed. */
    public void showAd() {
        handler.post(listener::onADShow);
        handler.post(listener::onExposure);
        handler.post(listener::onVideoComplete);
        handler.post(listener::onRewardVerify);
        handler.post(listener::onAdClose);
    }
}
