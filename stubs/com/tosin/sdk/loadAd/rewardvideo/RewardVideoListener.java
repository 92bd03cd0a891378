/*
 * Stand-in for the TosinSDK ad SDK (no ad network here): only the members the app calls. Every
 * answer is posted to the main looper, never given inline.
 */
package com.tosin.sdk.loadAd.rewardvideo;

import com.tosin.sdk.loadAd.model.AdError;

public interface RewardVideoListener {
    void onLoadSuccess();

    void onLoadFail(AdError error);

    void onADShow();

    void onExposure();

    void onVideoComplete();

    void onRewardVerify();

    void onAdClose();

    void onADShowError(String error);

    void onADClick();
}
