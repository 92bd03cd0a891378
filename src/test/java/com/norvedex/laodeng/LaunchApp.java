package com.norvedex.laodeng;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;

import com.norvedex.laodeng.server.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * The start: launches the app in Robolectric from the manifest's launcher intent, with the update
 * server stand-in offering version 11, and prints each screen reached, the URL the WebView loaded,
 * what the SDKs did and the update dialog. Then it plays the page: -Dbridge="method:arg,arg;..."
 * calls NativeBridge methods in turn (-Dclipboard=text puts text on the clipboard first).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    private static final List<String> TAGS =
            Arrays.asList("SplashAd", "GameAd", "InterAd", "GYSDK", "AppUpdate", "AssetIntercept");
    private final Host host = new Host();
    private int logsShown;
    private String lastJs;
    private int toastsShown;
    private String lastBanner = "hidden, 0 ad view(s)";

    @Test
    public void start() throws Exception {
        UpdateServer server = new UpdateServer(0, new File("target/laodeng-update-11.apk"),
                11, "1.1.7", "修复若干问题，提升稳定性", false);
        System.setProperty("laodeng.update.host", server.host());
        try {
            host.launch();
            print("screen: " + host.started.get(0).get().getClass().getSimpleName());
            for (int waited = 0; host.last(MainActivity.class) == null && waited < 20000; waited += 500) {
                host.run(500);
            }
            MainActivity main = host.last(MainActivity.class);
            if (main == null) {
                print("MainActivity was not reached");
                return;
            }
            print("screen: MainActivity");
            print("webview loaded: " + Host.web(main).getLastLoadedUrl());
            host.join("app-update-check");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                print("dialog: " + org.robolectric.Shadows.shadowOf(dialog).getTitle() + " / "
                        + org.robolectric.Shadows.shadowOf(dialog).getMessage());
            }
            String clip = System.getProperty("clipboard", "");
            if (!clip.isEmpty()) {
                ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("clip", clip));
            }
            for (String call : System.getProperty("bridge", "").split(";")) {
                if (!call.trim().isEmpty()) bridge(main, call.trim());
            }
        } finally {
            server.stop();
        }
    }

    private void bridge(MainActivity main, String call) throws Exception {
        String name = call.contains(":") ? call.substring(0, call.indexOf(':')) : call;
        String[] raw = call.contains(":") ? call.substring(call.indexOf(':') + 1).split(",", -1) : new String[0];
        for (Method m : Host.bridge(main).getClass().getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != raw.length) continue;
            Object[] args = new Object[raw.length];
            for (int i = 0; i < raw.length; i++) {
                args[i] = m.getParameterTypes()[i] == int.class ? (Object) Integer.parseInt(raw[i]) : raw[i];
            }
            print("bridge: " + call);
            Object result = Host.call(main, name, args);
            if (m.getReturnType() != void.class) print("  returned: " + result);
            host.join("alipay-pay");
            for (int i = 0; i < 150; i++) {
                host.run(100);
                report(main);
            }
            return;
        }
        print("bridge: no method " + call);
    }

    private void report(MainActivity main) {
        String js = Host.web(main).getLastEvaluatedJavascript();
        if (js != null && !js.equals(lastJs)) print("  page got: " + js);
        lastJs = js;
        if (ShadowToast.shownToastCount() > toastsShown) print("  toast: " + ShadowToast.getTextOfLatestToast());
        toastsShown = ShadowToast.shownToastCount();
        android.view.ViewGroup container = main.findViewById(R.id.banner_container);
        String banner = (main.findViewById(R.id.banner_wrapper).getVisibility() == android.view.View.VISIBLE
                ? "shown" : "hidden") + ", " + container.getChildCount() + " ad view(s)";
        if (!banner.equals(lastBanner)) print("  banner: " + banner);
        lastBanner = banner;
    }

    private void print(String line) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsShown < logs.size(); logsShown++) {
            ShadowLog.LogItem item = logs.get(logsShown);
            if (TAGS.contains(item.tag) && item.type >= Log.INFO) {
                System.out.println("  [" + item.tag + "] " + item.msg);
            }
        }
        System.out.println(line);
    }
}
