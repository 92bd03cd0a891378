/*
 * Stand-in for the GY one-key login SDK (no operator or sign-in service here): only the members
 * the app calls. Answers are posted to the main looper.
 */
package com.g.gysdk;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class GYManager {
    private static GYManager instance = new GYManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** This install's user id, the same for every answer. */
    private final String gyuid = UUID.randomUUID().toString();
    private GyPreloginResult preLoginResult;

    public static GYManager getInstance() {
        return instance;
    }

    public void init(GyConfig config) {
        handler.post(() -> config.callBack.onSuccess(new GYResponse(gyuid, "init ok")));
    }

    public void ePreLogin(int timeout, GyCallBack callBack) {
        preLoginResult = new GyPreloginResult("《认证服务条款》", "https://gy.example/terms");
        handler.post(() -> callBack.onSuccess(new GYResponse(gyuid, "preLogin ok")));
    }

    public GyPreloginResult getPreLoginResult() {
        return preLoginResult;
    }

    /**
     * Fills the number and slogan views and makes the login button log in: the app's click
     * listener runs first, and if it throws, the login stops and the UI error listener hears why.
     * Otherwise the callback gets a new token in msg as {"data":{"token":...}}.
     */
    public void eAccountLogin(EloginActivityParam param, int timeout, GyCallBack callBack) {
        handler.post(() -> {
            param.numberTextview.setText("138****8000");
            param.sloganTextview.setText("认证服务由运营商提供");
            param.loginButton.setOnClickListener(v -> {
                try {
                    param.loginOnClickListener.onClick(v);
                } catch (RuntimeException e) {
                    param.uiErrorListener.onError(e.getMessage());
                    return;
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                callBack.onSuccess(new GYResponse(gyuid, "{\"data\":{\"token\":\"" + token + "\"}}"));
            });
        });
    }
}
