/*
 * Stand-in for the GY one-key login SDK (no operator or sign-in service here): only the members
 * the app calls. Answers are posted to the main looper.
 */
package com.g.gysdk;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

/** The app's own login page views, handed to the SDK to fill and to drive. */
public class EloginActivityParam {
    public interface UIErrorListener {
        void onError(String message);
    }

    TextView numberTextview;
    TextView sloganTextview;
    Button loginButton;
    UIErrorListener uiErrorListener;
    View.OnClickListener loginOnClickListener;

    public EloginActivityParam setActivity(Activity activity) {
        return this;
    }

    public EloginActivityParam setNumberTextview(TextView view) {
        numberTextview = view;
        return this;
    }

    public EloginActivityParam setSloganTextview(TextView view) {
        sloganTextview = view;
        return this;
    }

    public EloginActivityParam setLoginButton(Button button) {
        loginButton = button;
        return this;
    }

    public EloginActivityParam setPrivacyCheckbox(CheckBox checkBox) {
        return this;
    }

    public EloginActivityParam setPrivacyTextview(TextView view) {
        return this;
    }

    public EloginActivityParam setUiErrorListener(UIErrorListener listener) {
        uiErrorListener = listener;
        return this;
    }

    public EloginActivityParam setLoginOnClickListener(View.OnClickListener listener) {
        loginOnClickListener = listener;
        return this;
    }
}
