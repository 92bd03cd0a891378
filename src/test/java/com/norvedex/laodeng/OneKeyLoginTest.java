/*
 * Tests the one-key login screen that the game's bridge opens from MainActivity. A checked box
 * finishes with RESULT_OK and the token reaches the page's JavaScript; an unchecked box only
 * toasts, and the other-ways button cancels. The layout must show the masked number, the slogan
 * and a single terms link, and quotes and backslashes in token and uid must be escaped for the
 * page. answer swaps GYManager's static instance field for a subclass that answers eAccountLogin
 * directly, and restoreTheSdk puts back the instance captured when the test object was made, so
 * one test's answer does not leak into the next.
 */
package com.norvedex.laodeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.g.gysdk.EloginActivityParam;
import com.g.gysdk.GYManager;
import com.g.gysdk.GYResponse;
import com.g.gysdk.GyCallBack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OneKeyLoginTest {
    private final Host host = new Host();
    /**
     * Captured before any test swaps the singleton, so it is the instance to restore.
     */
    private final GYManager sdk = GYManager.getInstance();
    private MainActivity main;

    @After
    public void restoreTheSdk() {
        ReflectionHelpers.setStaticField(GYManager.class, "instance", sdk);
    }

    /** Opens the login page from the game's bridge, as the page does. */
    private OneKeyLoginActivity open() throws Exception {
        main = host.main();
        Host.call(main, "oneKeyLogin");
        // Runs the host so the requested login screen is started before last() looks for it.
        host.run(0);
        return host.last(OneKeyLoginActivity.class);
    }

    private static View view(Activity activity, String textOrClass) {
        return Host.find(activity.getWindow().getDecorView(), textOrClass);
    }

    @Test
    public void aCheckedLoginHandsTheTokenToThePage() throws Exception {
        OneKeyLoginActivity login = open();
        ((CheckBox) view(login, "CheckBox")).setChecked(true);
        view(login, "本机号码一键登录").performClick();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        String token = shadowOf(login).getResultIntent().getStringExtra("gy_token");
        String uid = shadowOf(login).getResultIntent().getStringExtra("gy_uid");
        assertFalse(token.isEmpty());
        host.run(0);
        // The page is called only when it defines oneKeyLoginWithToken, with token and uid as
        // single-quoted strings.
        assertEquals("javascript:if(_this.oneKeyLoginWithToken)_this.oneKeyLoginWithToken('" + token + "','" + uid + "')",
                Host.web(main).getLastEvaluatedJavascript());
    }

    @Test
    @Config(qualifiers = "ldpi")
    public void thePageShowsTheNumberSloganAndTheTermsAsALink() throws Exception {
        OneKeyLoginActivity login = open();
        // The button is 280dp wide; at ldpi density 0.75 that is 280 × 0.75 = 210 pixels.
        assertEquals("280dp at density 0.75", 210, view(login, "本机号码一键登录").getLayoutParams().width);
        assertNotNull(view(login, "138****8000"));
        assertNotNull(view(login, "认证服务由运营商提供"));
        TextView privacy = (TextView) view(login, "登录即认可《认证服务条款》并使用本机号码登录");
        Spanned text = (Spanned) privacy.getText();
        // Only the bracketed terms title is clickable, and clicking it sends the pre-login
        // result's privacy URL out of the app.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals("《认证服务条款》", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        links[0].onClick(privacy);
        host.run(0);
        assertEquals(GYManager.getInstance().getPreLoginResult().getPrivacyUrl(), host.outside.get(0).getDataString());
    }

    @Test
    public void anUncheckedBoxRefusesTheLogin() throws Exception {
        OneKeyLoginActivity login = open();
        view(login, "本机号码一键登录").performClick();
        assertEquals("请先阅读并勾选隐私协议", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void otherWaysCancelAndThePageGetsNothing() throws Exception {
        OneKeyLoginActivity login = open();
        view(login, "其他方式登录").performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        host.run(0);
        assertTrue(login.isDestroyed());
        // A cancelled login evaluates no JavaScript on the page at all.
        assertNull(Host.web(main).getLastEvaluatedJavascript());
    }

    /** Plays the SDK answering the login with the given message, or failing when it is null. */
    private void answer(String msg) {
        ReflectionHelpers.setStaticField(GYManager.class, "instance", new GYManager() {
            @Override
            public void eAccountLogin(EloginActivityParam param, int timeout, GyCallBack callBack) {
                if (msg == null) {
                    callBack.onFailed(new GYResponse("u1", "no SIM"));
                } else {
                    // The uid u'1 carries a quote so the escaping of the uid is checked too.
                    callBack.onSuccess(new GYResponse("u'1", msg));
                }
            }
        });
    }

    @Test
    public void aTokenWithQuotesIsEscapedForThePage() throws Exception {
        // As JSON text the token is t'o\\k, which parses to t'o\k; the page call then escapes it
        // to t\'o\\k and the uid to u\'1.
        answer("{\"data\":{\"token\":\"t'o\\\\k\"}}");
        OneKeyLoginActivity login = open();
        assertEquals("t'o\\k", shadowOf(login).getResultIntent().getStringExtra("gy_token"));
        host.run(0);
        assertEquals("javascript:if(_this.oneKeyLoginWithToken)_this.oneKeyLoginWithToken('t\\'o\\\\k','u\\'1')",
                Host.web(main).getLastEvaluatedJavascript());
    }

    @Test
    public void aResponseWithoutATokenOrAFailureCancels() throws Exception {
        // A reply that is not JSON, JSON without a token, and a failure each cancel without a
        // result intent; String.valueOf turns the null case into "null" for the assertion message.
        for (String msg : new String[]{"not json", "{\"data\":{}}", null}) {
            answer(msg);
            OneKeyLoginActivity login = open();
            assertTrue(login.isFinishing());
            assertEquals(String.valueOf(msg), Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
            assertNull(shadowOf(login).getResultIntent());
        }
        // After the loop the latest toast is the failure one from the last case.
        assertEquals("一键登录失败，请用账号密码登录", ShadowToast.getTextOfLatestToast());
    }
}
