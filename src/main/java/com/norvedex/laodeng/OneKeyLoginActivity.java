/*
 * Builds a code-only authorization screen for one-tap phone-number login and hands its views to
 * the GYManager SDK through one EloginActivityParam. onCreate lays out the views, writes the
 * privacy line from any cached pre-login result, then runs ePreLogin and calls doAccountLogin with
 * the same parameter object whether that succeeds or fails. doAccountLogin closes the activity
 * either way: RESULT_OK with the token and gyuid extras when the response parses, RESULT_CANCELED
 * otherwise. The "other login" link also returns RESULT_CANCELED, so a caller sees the same result
 * for that link and for any failure.
 */
package com.norvedex.laodeng;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.widget.CompoundButtonCompat;

import com.g.gysdk.EloginActivityParam;
import com.g.gysdk.GYManager;
import com.g.gysdk.GYResponse;
import com.g.gysdk.GyCallBack;
import com.g.gysdk.GyPreloginResult;

import org.json.JSONObject;

/**
 * 自定义一键登录授权页。
 */
public class OneKeyLoginActivity extends Activity {

    /**
     * Result extra keys for the caller: the token comes from data.token in the login response
     * JSON, and the uid from GYResponse.getGyuid().
     */
    public static final String EXTRA_TOKEN = "gy_token";
    public static final String EXTRA_GYUID = "gy_uid";
    private static final String TAG = "GYSDK";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setStatusBarColor(Color.WHITE);
        // 屏幕密度（dp 换算 px）
        float d = getResources().getDisplayMetrics().density;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams lpContent = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        root.addView(content, lpContent);

        TextView tvWelcome = new TextView(this);
        tvWelcome.setText("欢迎登录老登偷菜");
        tvWelcome.setTextColor(0xFF2E7D32);
        tvWelcome.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        tvWelcome.getPaint().setFakeBoldText(true);
        LinearLayout.LayoutParams lpWelcome = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Every size is a dp value multiplied by density and truncated to int; at density 2.75,
        // for example, this 90dp margin becomes 247px.
        lpWelcome.topMargin = (int) (d * 90);
        content.addView(tvWelcome, lpWelcome);

        // No text is set on the number or slogan views here; both are handed to the SDK through
        // setNumberTextview and setSloganTextview below.
        TextView tvNumber = new TextView(this);
        tvNumber.setTextColor(0xFF333333);
        tvNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        tvNumber.getPaint().setFakeBoldText(true);
        LinearLayout.LayoutParams lpNumber = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpNumber.topMargin = (int) (d * 60);
        content.addView(tvNumber, lpNumber);

        TextView tvSlogan = new TextView(this);
        tvSlogan.setTextColor(0xFF999999);
        tvSlogan.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        LinearLayout.LayoutParams lpSlogan = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpSlogan.topMargin = (int) (d * 10);
        content.addView(tvSlogan, lpSlogan);

        Button btnLogin = new Button(this);
        btnLogin.setText("本机号码一键登录");
        btnLogin.setTextColor(Color.WHITE);
        btnLogin.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        btnLogin.setAllCaps(false);
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(0xFF2E7D32);
        // A corner radius of half the 50dp button height gives the button fully round ends.
        btnBg.setCornerRadius(d * 25);
        btnLogin.setBackground(btnBg);
        LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(
                (int) (d * 280), (int) (d * 50));
        lpBtn.topMargin = (int) (d * 70);
        content.addView(btnLogin, lpBtn);

        LinearLayout rowPrivacy = new LinearLayout(this);
        rowPrivacy.setOrientation(LinearLayout.HORIZONTAL);
        rowPrivacy.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(
                (int) (d * 280), LinearLayout.LayoutParams.WRAP_CONTENT);
        lpRow.topMargin = (int) (d * 24);
        content.addView(rowPrivacy, lpRow);

        CheckBox checkBox = new CheckBox(this);
        // The first matching state set wins, so a checked box takes the first color and an
        // unchecked one takes the second.
        ColorStateList checkTint = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{-android.R.attr.state_checked}
                },
                new int[]{0xFF2E7D32, 0xFF999999}
        );
        CompoundButtonCompat.setButtonTintList(checkBox, checkTint);
        LinearLayout.LayoutParams lpCheck = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowPrivacy.addView(checkBox, lpCheck);

        TextView tvPrivacy = new TextView(this);
        tvPrivacy.setTextColor(0xFF999999);
        tvPrivacy.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // LinkMovementMethod is what lets the ClickableSpan added in initPrivacyTv receive taps;
        // without it the link text does not respond.
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        LinearLayout.LayoutParams lpPriv = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowPrivacy.addView(tvPrivacy, lpPriv);

        TextView tvOtherLogin = new TextView(this);
        tvOtherLogin.setText("其他方式登录");
        tvOtherLogin.setTextColor(0xFF2E7D32);
        tvOtherLogin.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        LinearLayout.LayoutParams lpOther = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpOther.topMargin = (int) (d * 40);
        content.addView(tvOtherLogin, lpOther);
        // Returns RESULT_CANCELED with no extras, the same result a failed login produces.
        tvOtherLogin.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        setContentView(root);

        // 隐私条款：有预登录结果时附上可点击的协议链接
        initPrivacyTv(tvPrivacy);

        // Built once and reused by doAccountLogin, whichever pre-login callback runs.
        EloginActivityParam loginParam = new EloginActivityParam()
                .setActivity(this)
                .setNumberTextview(tvNumber)
                .setSloganTextview(tvSlogan)
                .setLoginButton(btnLogin)
                .setPrivacyCheckbox(checkBox)
                .setPrivacyTextview(tvPrivacy)
                .setUiErrorListener(s -> Log.e(TAG, "授权页错误: " + s))
                .setLoginOnClickListener(view -> {
                    // The listener returns normally only when the box is checked; in the unchecked
                    // case it signals by throwing, because it returns no value.
                    if (!checkBox.isChecked()) {
                        Toast.makeText(this, "请先阅读并勾选隐私协议", Toast.LENGTH_SHORT).show();
                        throw new IllegalStateException("未勾选协议");
                    }
                });

        // 重新预登录，无论成功与否都继续登录
        GYManager.getInstance().ePreLogin(8000, new GyCallBack() {
            @Override
            public void onSuccess(GYResponse gyResponse) {
                Log.e(TAG, "重新预登录成功");
                doAccountLogin(loginParam);
            }
            @Override
            public void onFailed(GYResponse gyResponse) {
                Log.e(TAG, "重新预登录失败，仍尝试登录: " + gyResponse);
                doAccountLogin(loginParam);
            }
        });
    }

    /** 执行 eAccountLogin 取号，用于点击一键登录按钮 */
    private void doAccountLogin(EloginActivityParam loginParam) {
        // Both callbacks end in finish(), so the activity closes after a single login attempt
        // whatever the outcome.
        GYManager.getInstance().eAccountLogin(loginParam, 5000, new GyCallBack() {
            @Override
            public void onSuccess(GYResponse gyResponse) {
                Log.e(TAG, "一键登录成功: " + gyResponse);
                try {
                    // getMsg() must hold a JSON object whose data object has a string token, such
                    // as {"data":{"token":"abc"}}; a missing key or a non-JSON message throws, and
                    // the catch turns that into RESULT_CANCELED.
                    JSONObject json = new JSONObject(gyResponse.getMsg());
                    JSONObject data = json.getJSONObject("data");
                    String token = data.getString("token");
                    Intent result = new Intent();
                    result.putExtra(EXTRA_TOKEN, token);
                    result.putExtra(EXTRA_GYUID, gyResponse.getGyuid());
                    setResult(RESULT_OK, result);
                } catch (Exception e) {
                    Log.e(TAG, "解析token失败", e);
                    setResult(RESULT_CANCELED);
                }
                finish();
            }

            @Override
            public void onFailed(GYResponse gyResponse) {
                Log.e(TAG, "一键登录失败: " + gyResponse);
                // Only the toast is posted to the UI thread; setResult and finish run directly on
                // the callback's thread.
                runOnUiThread(() -> Toast.makeText(OneKeyLoginActivity.this,
                        "一键登录失败，请用账号密码登录", Toast.LENGTH_SHORT).show());
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Writes a fixed lead-in and tail around the agreement link; when getPreLoginResult() is null,
     * only the two fixed phrases appear and there is no link.
     */
    private void initPrivacyTv(TextView tv) {
        GyPreloginResult result = GYManager.getInstance().getPreLoginResult();
        tv.setText("登录即认可");
        if (result != null) {
            tv.append(span(result.getPrivacyName(), result.getPrivacyUrl()));
        }
        tv.append("并使用本机号码登录");
    }

    /**
     * Wraps the whole text in one clickable span that opens url with ACTION_VIEW; any exception
     * from startActivity, such as no app handling the URI, is swallowed, so the tap does nothing.
     */
    private SpannableString span(String text, String url) {
        SpannableString s = new SpannableString(text);
        s.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ignored) {}
            }
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Replaces the default link look: the span takes the same color as the title and
                // button and drops the underline.
                ds.setColor(0xFF2E7D32);
                ds.setUnderlineText(false);
            }
        }, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }
}
