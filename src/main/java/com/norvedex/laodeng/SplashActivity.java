/*
 * Shows a full-screen splash ad at most five times a day and no more often than every three
 * minutes, then opens MainActivity. One goMainRunnable posted on one Handler acts as a watchdog:
 * 15 s while waiting for App's SDK-ready callback, reset to 10 s when loading starts, and 8 s once
 * the ad is shown. goMain is the only exit and is guarded by the jumped flag, so the watchdog and
 * the ad callbacks can race without opening MainActivity twice. The ad_freq SharedPreferences hold
 * the frequency counters; canShowSplash checks them and recordSplashShown updates them.
 */
package com.norvedex.laodeng;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.tosin.sdk.loadAd.model.AdError;
import com.tosin.sdk.loadAd.splash.SplashAd;
import com.tosin.sdk.loadAd.splash.SplashListener;
import com.tosin.sdk.loadAd.splash.config.SplashConfig;

import java.text.DateFormat;
import java.util.Date;

public class SplashActivity extends Activity {

    private static final String TAG = "SplashAd";
    private SplashAd splashAd;
    /**
     * Set only by goMain; once it is true, any later goMain or loadSplash call returns at once.
     */
    private boolean jumped = false;
    private Handler handler = new Handler();
    /**
     * The same Runnable instance is posted every time, so one removeCallbacks call cancels all of
     * its pending posts.
     */
    private Runnable goMainRunnable = this::goMain;
    private FrameLayout splashView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        splashView = new FrameLayout(this);
        splashView.setBackgroundColor(0xFFFFFFFF);
        setContentView(splashView);

        // When App exists, loadSplash runs only through its SDK-ready callback, and the 15 s post
        // covers that callback never firing; with no App instance or no quota left, MainActivity
        // opens after 500 ms.
        if (canShowSplash()) {
            handler.postDelayed(goMainRunnable, 15000);
            App app = App.getInstance();
            if (app != null) {
                app.setOnSdkReadyCallback(this::loadSplash);
            } else {
                handler.postDelayed(goMainRunnable, 500);
            }
        } else {
            handler.postDelayed(goMainRunnable, 500);
        }
    }

    private void loadSplash() {
        if (jumped) return;
        Log.e(TAG, "loadSplash codeId=YOUR_SPLASH_CODE_ID");
        // 重置看门狗为 10 秒，等待开屏加载
        handler.removeCallbacks(goMainRunnable);
        handler.postDelayed(goMainRunnable, 10 * 1000);

        SplashConfig config = new SplashConfig.Builder()
                .codeId("YOUR_SPLASH_CODE_ID")
                .build();
        splashAd = new SplashAd(this, config);
        splashAd.loadSplash(new SplashListener() {
            @Override
            public void onLoadSuccess() {
                Log.e(TAG, "开屏加载成功, jumped=" + jumped);
                if (!jumped) {
                    // 停掉加载超时看门狗
                    handler.removeCallbacks(goMainRunnable);
                    // 展示广告
                    splashAd.showAd(splashView);
                    // Counted when loading succeeds, just before the ad is shown, so an ad that
                    // later ends in onShowFail still uses one of the day's five slots.
                    recordSplashShown();
                    // 展示阶段给 8 秒保底自动进首页
                    handler.postDelayed(goMainRunnable, 8 * 1000);
                }
            }

            @Override
            public void onLoadFail(AdError error) {
                Log.e(TAG, "开屏加载失败: " + (error != null ? error.toString() : "null"));
                goMain();
            }

            @Override
            public void onShow() {
                Log.e(TAG, "开屏展示成功");
            }

            @Override
            public void onExposure() {
            }

            @Override
            public void onClicked() {
            }

            @Override
            public void onDismiss() {
                Log.e(TAG, "开屏关闭");
                goMain();
            }

            @Override
            public void onShowFail(String error) {
                Log.e(TAG, "展示失败: " + error);
                goMain();
            }
        });
    }

    private boolean canShowSplash() {
        SharedPreferences sp = getSharedPreferences("ad_freq", MODE_PRIVATE);
        // 跨天重置计数
        String today = DateFormat.getDateInstance().format(new Date());
        String lastDate = sp.getString("splash_date", "");
        // The dates are compared as locale-formatted strings, so any change of day resets count to
        // 0; the empty default makes the first run reset as well.
        if (!today.equals(lastDate)) {
            sp.edit().putString("splash_date", today).putInt("splash_count", 0).apply();
        }
        int count = sp.getInt("splash_count", 0);
        // With no saved time, the default of 0 makes elapsed equal to the current epoch millis, so
        // the three-minute rule passes on first use; a show 100 s ago gives elapsed 100000, which
        // is below 180000, so it is skipped.
        long lastTime = sp.getLong("splash_last_time", 0);
        long elapsed = System.currentTimeMillis() - lastTime;
        Log.e(TAG, "canShowSplash: count=" + count + "/5, elapsed=" + (elapsed / 1000) + "s");
        // 今日已展示满 5 次
        if (count >= 5) {
            Log.e(TAG, "跳过：次数已满");
            return false;
        }
        // 距离上次展示不足 3 分钟
        if (elapsed < 3 * 60 * 1000) {
            Log.e(TAG, "跳过：间隔<3分钟");
            return false;
        }
        return true;
    }

    private void recordSplashShown() {
        SharedPreferences sp = getSharedPreferences("ad_freq", MODE_PRIVATE);
        int count = sp.getInt("splash_count", 0);
        sp.edit()
                .putInt("splash_count", count + 1)
                .putLong("splash_last_time", System.currentTimeMillis())
                .apply();
    }

    private void goMain() {
        if (jumped) return;
        jumped = true;
        // Drops any remaining watchdog posts, including the duplicate 500 ms and 15 s posts made
        // when App is null.
        handler.removeCallbacks(goMainRunnable);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancels pending watchdog posts so goMain cannot start MainActivity from a destroyed
        // activity.
        handler.removeCallbacks(goMainRunnable);
        if (splashAd != null) splashAd.destory();
        super.onDestroy();
    }
}
