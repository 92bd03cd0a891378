/*
 * Tests the bridge methods the page calls, invoked through Host.call, which finds the object
 * registered as "NativeBridge" and calls the declared method with a matching name and argument
 * count. The tests cover device and app info, the invite code read from the clipboard, the
 * alipayPay flow on its worker thread with its pending order id, and wxPay when its app is
 * missing.
 */
package com.norvedex.laodeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private final Host host = new Host();


    // ─── Basics ───

    @Test
    public void theBasicCallsAnswerThePage() throws Exception {
        // Seeds the secure ANDROID_ID, which getDeviceId must return unchanged.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
        MainActivity main = host.main();
        Host.call(main, "showToast", "你好");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        assertEquals(true, Host.call(main, "isNativeApp"));
        assertEquals(true, Host.call(main, "supportsNativeUpdate"));
        // The version code comes back boxed as a Long, so the expected value must be 10L.
        assertEquals(10L, Host.call(main, "getAppVersionCode"));
        assertEquals("1.1.6", Host.call(main, "getAppVersion"));
        assertEquals(false, Host.call(main, "isEmulator"));
        assertEquals("a1b2c3d4e5f60708", Host.call(main, "getDeviceId"));
        // Only the build fingerprint changes here, and it is enough to turn isEmulator from false
        // to true.
        ShadowBuild.setFingerprint("generic/sdk_gphone/x86:15");
        assertEquals(true, Host.call(main, "isEmulator"));
    }

    // ─── Invite code ───

    private static void clip(String text) {
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("clip", text));
    }

    @Test
    public void theInviteCodeComesFromTheClipboardOnceAndStays() throws Exception {
        MainActivity main = host.main();
        // Three forms each give 123: the LAODENG_INVITE marker, an invite parameter and an id
        // parameter in a URL. The code is cleared between them so the saved one does not carry
        // over.
        for (String text : new String[]{"来玩 LAODENG_INVITE=123 吧", "https://x.example/?invite=123", "https://x.example/?a=1&id=123"}) {
            clip(text);
            assertEquals(text, "123", Host.call(main, "getInviteCode"));
            Host.call(main, "clearInviteCode");
        }
        clip("LAODENG_INVITE=456");
        assertEquals("456", Host.call(main, "getInviteCode"));
        clip("LAODENG_INVITE=789");
        // Once a code is saved, a new code on the clipboard does not replace it.
        assertEquals("the saved code stays", "456", Host.call(main, "getInviteCode"));
        Host.call(main, "clearInviteCode");
        clip("no code here, invite=1");
        // This text gives no code even though it holds invite=1. The empty string is the answer
        // for no code.
        assertEquals("", Host.call(main, "getInviteCode"));
    }

    // ─── Alipay ───

    @Test
    public void alipayPaysOnAWorkerThreadAndTellsThePage() throws Exception {
        MainActivity main = host.main();
        // The pending order id is set at once, before the worker thread ends.
        Host.call(main, "alipayPay", "app_id=1&biz_content=x", "A1");
        assertEquals("A1", Host.call(main, "getPendingAlipayOrder"));
        // Waits for the thread named alipay-pay, then runs what it posted. The page receives the
        // status string and the order id.
        host.join("alipay-pay");
        assertEquals("window.onAlipayResult && window.onAlipayResult(\"6001\",\"A1\");",
                Host.web(main).getLastEvaluatedJavascript());
        assertEquals(false, Host.field(main, "alipayPaying"));

        Host.call(main, "clearPendingAlipayOrder", "B2");
        // The pending id outlives the result. Clearing with another id keeps it, and only its own
        // id clears it.
        assertEquals("another id keeps it", "A1", Host.call(main, "getPendingAlipayOrder"));
        Host.call(main, "clearPendingAlipayOrder", "A1");
        assertEquals("", Host.call(main, "getPendingAlipayOrder"));
        Host.call(main, "alipayPay", "order", "A2");
        host.join("alipay-pay");
        // An empty id clears whatever order is pending, here A2.
        Host.call(main, "clearPendingAlipayOrder", "");
        assertEquals("", Host.call(main, "getPendingAlipayOrder"));
    }

    @Test
    public void alipayRefusesAnInvalidOrderOrASecondPayment() throws Exception {
        MainActivity main = host.main();
        // An empty order string or a blank id are each refused with the same toast.
        String[][] invalid = {{"", "A1"}, {"order", " "}};
        for (String[] order : invalid) {
            Host.call(main, "alipayPay", order[0], order[1]);
            assertEquals("支付订单无效", ShadowToast.getTextOfLatestToast());
        }
        assertEquals("", Host.call(main, "getPendingAlipayOrder"));

        // Plays a payment still in progress: a second call is refused and sets no pending id.
        ReflectionHelpers.setField(main, "alipayPaying", true);
        Host.call(main, "alipayPay", "order", "A3");
        assertEquals("支付正在处理中", ShadowToast.getTextOfLatestToast());
        assertEquals("", Host.call(main, "getPendingAlipayOrder"));
    }

    // ─── WeChat ───

    @Test
    public void wxPayAsksToInstallWeChatWhenItIsMissing() throws Exception {
        MainActivity main = host.main();
        Host.call(main, "wxPay", "wx1234567890", "1900000109", "wx201410272009395522657a690389285100",
                "Sign=WXPay", "5K8264ILTKCH16CQ2502SI8ZNMTM67VS", "1412000000", "C380BEC2BFD727A4B6845133519F3AD6");
        // With the app not installed, the call only toasts.
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        host.run(0);
        // After the looper runs, Host's outside list is still empty, so no intent left the app.
        assertTrue("no request is sent", host.outside.isEmpty());
    }
}
