/*
 * Starts two SDKs when the process starts and lets callers wait for the ad SDK. onCreate stores
 * the singleton, starts the TosinSDK init and then starts the GY SDK init plus a pre-login. The
 * TosinSDK success listener sets sdkReady and runs at most one queued callback. The GY results are
 * only logged. Callers use setOnSdkReadyCallback to run code at once if the ad SDK is ready, or
 * later when it reports success.
 */
package com.norvedex.laodeng;

import android.app.Application;
import android.util.Log;

import com.g.gysdk.GYManager;
import com.g.gysdk.GYResponse;
import com.g.gysdk.GyCallBack;
import com.g.gysdk.GyConfig;
import com.tosin.sdk.initsdk.init.CustomController;
import com.tosin.sdk.initsdk.init.InitListener;
import com.tosin.sdk.initsdk.init.TosinInitConfig;
import com.tosin.sdk.initsdk.init.TosinSDK;

public class App extends Application {
    /**
     * Set in onCreate, so getInstance returns null before the Application is created.
     */
    private static App instance;
    private boolean sdkReady = false;
    /**
     * Only one pending callback is held. A second registration before init succeeds replaces the
     * first.
     */
    private Runnable onSdkReadyCallback;

    public static App getInstance() { return instance; }
    public boolean isSdkReady() { return sdkReady; }

    public void setOnSdkReadyCallback(Runnable callback) {
        // When init has already succeeded, the callback runs at once on the caller's thread. When
        // init failed, it is stored but never run, because only onInitSuccess drains it.
        if (sdkReady) {
            callback.run();
        } else {
            this.onSdkReadyCallback = callback;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before either init starts, so code reached from their callbacks can already
        // call getInstance.
        instance = this;
        initSdk();
        initGySdk();
    }

    private void initGySdk() {
        // Any Throwable from the GY setup, including errors, is caught and logged, so app start
        // continues.
        try {
            GYManager.getInstance().init(
                    GyConfig.with(getApplicationContext())
                            .preLoginUseCache(true)
                            .debug(true)
                            .eLoginDebug(true)
                            .channel("getui")
                            .callBack(new GyCallBack() {
                                @Override
                                public void onSuccess(GYResponse response) {
                                    Log.e("GYSDK", "init success: " + response);
                                }

                                @Override
                                public void onFailed(GYResponse response) {
                                    Log.e("GYSDK", "init failed: " + response);
                                }
                            })
                            .build());

            // Pre-login starts right after init is requested, without waiting for the init
            // callback, and has an 8000 ms timeout.
            GYManager.getInstance().ePreLogin(8000, new GyCallBack() {
                @Override
                public void onSuccess(GYResponse response) {
                    Log.e("GYSDK", "preLogin success: " + response);
                }

                @Override
                public void onFailed(GYResponse response) {
                    Log.e("GYSDK", "preLogin failed: " + response);
                }
            });
        } catch (Throwable t) {
            Log.e("GYSDK", "init exception", t);
        }
    }

    private void initSdk() {
        TosinInitConfig config = new TosinInitConfig.Builder()
                .appId(AdConfig.APP_ID)
                .isDebug(true)
                .customController(new CustomController() {
                })
                .build();

        TosinSDK.getInstance().init(this, config, new InitListener() {
            @Override
            public void onInitFail(String message) {
                Log.e("SplashAd", "SDK init fail: " + message);
            }

            @Override
            public void onInitSuccess() {
                Log.e("SplashAd", "SDK init success");
                // The flag is set before the queued callback runs, so a callback that registers
                // another one sees it run immediately.
                sdkReady = true;
                if (onSdkReadyCallback != null) {
                    onSdkReadyCallback.run();
                    // Cleared after running so the queued callback fires once.
                    onSdkReadyCallback = null;
                }
            }
        });
    }
}
