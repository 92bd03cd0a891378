/*
 * Drives the app from its launcher intent and prints a running log of what happens, for a person
 * to read; nothing is asserted. start polls until a MainActivity exists. It then runs each
 * semicolon-separated step of the bridge property and, after every step, runs the host 150 times
 * with a report each time. report and its helpers print only what changed: each counter and
 * last-seen field marks how much of a list, or which value, was already printed, so repeated
 * reports stay quiet until something new appears. print first flushes new log lines of the listed
 * tags, so SDK logs appear among the events they led to.
 */
package com.norvedex.laodeng;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvedex.laodeng.server.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * The start: launches the app in Robolectric from the manifest's launcher intent, with the update
 * server stand-in offering version 11, and prints each screen reached, the URL the WebView loaded,
 * what the SDKs did and the update dialog. Then it plays the page and the user, in turn:
 * -Dbridge="method:arg,arg;tap:text;..." calls NativeBridge methods, and tap: taps the view with
 * that text or class name (on an open dialog first). -Dclipboard=text puts text on the clipboard.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    /**
     * Only log entries with one of these tags, at INFO or above, are copied to the output by
     * print.
     */
    private static final List<String> TAGS =
            Arrays.asList("SplashAd", "GameAd", "InterAd", "GYSDK", "AppUpdate", "AssetIntercept");
    /** The signer the run gives the installed app and the APKs it downloads. */
    private static final android.content.pm.Signature SIGNER = new android.content.pm.Signature("0a1b2c3d4e5f");
    private final Host host = new Host();
    /**
     * Index into ShadowLog's list of entries print has already looked at; it also moves past
     * filtered-out entries, so each entry is checked once.
     */
    private int logsShown;
    /**
     * How many entries of host.started were announced as screens; screens prints from here to the
     * current end.
     */
    private int screensShown;
    /**
     * One past the highest started index announced as finishing; a screen at a lower index that
     * finishes later is not announced.
     */
    private int finishedShown;
    /**
     * How many host.outside intents were already printed as leaving the app.
     */
    private int outsideShown;
    /**
     * Download ids already played; add returning false is what skips them on later reports.
     */
    private final java.util.Set<Long> downloadsPlayed = new java.util.HashSet<>();
    private int toastsShown;
    private String lastJs;
    /**
     * Starts at the hidden, empty value, so the first report prints nothing while the banner is
     * still hidden with no ad views.
     */
    private String lastBanner = "hidden, 0 ad view(s)";
    /**
     * Null at first, so the first read of a login page always prints, since texts never returns
     * null.
     */
    private String lastTexts;
    /**
     * Compared by identity, so each dialog instance is printed once even if its text repeats.
     */
    private Dialog lastDialog;

    @Test
    public void start() throws Exception {
        // Serves the APK as version code 11, name 1.1.7, not forced; UpdateTest's offer(11, notes,
        // false) builds the same offer.
        UpdateServer server = new UpdateServer(0, new File("target/laodeng-update-11.apk"),
                11, "1.1.7", "修复若干问题，提升稳定性", false);
        // Set before launch so the app's first update check already goes to this server.
        System.setProperty("laodeng.update.host", server.host());
        // The same SIGNER is later passed to readArchive for every downloaded file, so downloads
        // match the installed app.
        Host.signInstalled(SIGNER);
        try {
            host.launch();
            // Polls in steps of 100 and gives up after 200 steps; calling screens inside the loop
            // announces the splash and any other screen as soon as it starts.
            for (int waited = 0; host.last(MainActivity.class) == null && waited < 20000; waited += 100) {
                host.run(100);
                screens();
            }
            MainActivity main = host.last(MainActivity.class);
            if (main == null) {
                print("MainActivity was not reached");
                return;
            }
            print("webview loaded: " + Host.web(main).getLastLoadedUrl());
            // Waits for the named update-check work before the first report, so a dialog it opens
            // is printed there.
            host.join("app-update-check");
            report(main);
            // Set before any step so a bridge method that reads the clipboard already finds the
            // text.
            String clip = System.getProperty("clipboard", "");
            if (!clip.isEmpty()) {
                ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("clip", clip));
            }
            // An unset property splits into one empty step, which calls nothing but still runs the
            // 150 report passes below.
            for (String step : System.getProperty("bridge", "").split(";")) {
                if (step.trim().equals("allow-install")) {
                    // The user allows installing from this app in settings, then comes back.
                    print("allow-install");
                    shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
                    // Pausing and resuming MainActivity's controller makes it see the new
                    // permission; findFirst().get() throws if main is not among the started
                    // screens.
                    host.started.stream().filter(c -> c.get() == main).findFirst().get().pause().resume();
                } else if (step.trim().startsWith("tap:")) {
                    tap(step.trim().substring(4));
                } else if (!step.trim().isEmpty()) {
                    bridge(main, step.trim());
                }
                // Each step is followed by 150 runs of 100, reporting after each, so effects that
                // arrive late are still printed.
                for (int i = 0; i < 150; i++) {
                    host.run(100);
                    report(main);
                }
            }
            print("end");
        } finally {
            // Runs on every path, including the early return when MainActivity is never reached.
            server.stop();
        }
    }

    private void bridge(MainActivity main, String call) throws Exception {
        // Parses name:a,b into a method name and raw string arguments; without a colon there are
        // none. With limit -1 the split keeps trailing empties, so "m:a," gives two arguments, the
        // second empty.
        String name = call.contains(":") ? call.substring(0, call.indexOf(':')) : call;
        String[] raw = call.contains(":") ? call.substring(call.indexOf(':') + 1).split(",", -1) : new String[0];
        Object bridge = Host.bridge(main);
        // The first method in getDeclaredMethods order whose name and parameter count match is
        // called; Java leaves that order unspecified.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != raw.length) continue;
            Object[] args = new Object[raw.length];
            for (int i = 0; i < raw.length; i++) {
                // An int parameter gets the parsed number, and a non-numeric argument throws
                // NumberFormatException; any other parameter gets the raw String.
                args[i] = m.getParameterTypes()[i] == int.class ? (Object) Integer.parseInt(raw[i]) : raw[i];
            }
            print("bridge: " + call);
            // Lets the call reach methods that are not public.
            m.setAccessible(true);
            Object result = m.invoke(bridge, args);
            if (m.getReturnType() != void.class) print("  returned: " + result);
            // Joins this named background work after every call, whichever method ran.
            host.join("alipay-pay");
            return;
        }
        // An unmatched name or count is printed, not thrown, and the run goes on.
        print("bridge: no method " + call);
    }

    private void tap(String what) {
        // Looks in the latest dialog first, only while it is showing, then in the top screen; a
        // view that is not found is printed and nothing is clicked.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? Host.find(dialog.getWindow().getDecorView(), what) : null;
        if (view == null) view = Host.find(host.top().getWindow().getDecorView(), what);
        print("tap: " + what + (view == null ? " (not found)" : ""));
        if (view != null) view.performClick();
    }

    private void screens() {
        for (; screensShown < host.started.size(); screensShown++) {
            print("screen: " + host.started.get(screensShown).get().getClass().getSimpleName());
        }
        for (int i = 0; i < host.started.size(); i++) {
            Activity screen = host.started.get(i).get();
            if (screen.isFinishing() && i >= finishedShown) {
                print("finished: " + screen.getClass().getSimpleName() + resultOf(screen));
                finishedShown = i + 1;
            }
        }
    }

    private static String resultOf(Activity screen) {
        // Only the login screen's result is printed; any code other than RESULT_OK prints as
        // RESULT_CANCELED, and token and uid are added only when a result intent exists.
        if (!(screen instanceof OneKeyLoginActivity)) return "";
        android.content.Intent data = shadowOf(screen).getResultIntent();
        return (shadowOf(screen).getResultCode() == Activity.RESULT_OK ? ", RESULT_OK" : ", RESULT_CANCELED")
                + (data == null ? "" : " token=" + data.getStringExtra("gy_token") + " uid=" + data.getStringExtra("gy_uid"));
    }

    /**
     * Plays the download service for each new download, and the package parser for its file (read
     * by aapt, signed as the installed app is).
     */
    private void download() throws Exception {
        for (long id : Host.downloadIds()) {
            if (!downloadsPlayed.add(id)) continue;
            java.io.File apk = Host.fetch(id);
            print("  download " + id + " done: " + apk.getName() + ", " + apk.length() + " bytes");
            // The file is described with the installed app's SIGNER before the download is
            // reported complete, so the app's check reads matching data.
            Host.readArchive(apk, SIGNER);
            // Every played download is reported successful.
            host.complete(id, android.app.DownloadManager.STATUS_SUCCESSFUL);
            // Waits for the named verification work so the toast it shows is caught by toasts
            // right after.
            host.join("app-update-verify");
            toasts();
        }
    }

    private void toasts() {
        // Only the latest toast's text is printed, even when several appeared since the last
        // check; the count still moves to the total.
        if (ShadowToast.shownToastCount() > toastsShown) print("  toast: " + ShadowToast.getTextOfLatestToast());
        toastsShown = ShadowToast.shownToastCount();
    }

    /** Prints what changed: screens, the page's JS, toasts, the banner, a dialog, the login page. */
    private void report(MainActivity main) throws Exception {
        screens();
        toasts();
        download();
        // Prints each intent that left the app once, with its type when it has one.
        for (; outsideShown < host.outside.size(); outsideShown++) {
            android.content.Intent out = host.outside.get(outsideShown);
            print("  left the app: " + out.getAction() + " " + out.getDataString()
                    + (out.getType() == null ? "" : " " + out.getType()));
        }
        String js = Host.web(main).getLastEvaluatedJavascript();
        // A null script is never printed; a new one prints only when it differs from the previous
        // one.
        if (js != null && !js.equals(lastJs)) print("  page got: " + js);
        lastJs = js;

        ViewGroup container = main.findViewById(R.id.banner_container);
        // The state joins the wrapper's visibility and the container's child count, for example
        // "shown, 1 ad view(s)".
        String banner = (main.findViewById(R.id.banner_wrapper).getVisibility() == View.VISIBLE
                ? "shown" : "hidden") + ", " + container.getChildCount() + " ad view(s)";
        if (!banner.equals(lastBanner)) print("  banner: " + banner);
        lastBanner = banner;
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            print("  dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
            lastDialog = dialog;
        }
        // Reads the login screen's texts only while it is on top and not finishing.
        if (host.top() instanceof OneKeyLoginActivity && !host.top().isFinishing()) {
            String texts = texts(host.top().getWindow().getDecorView());
            if (!texts.equals(lastTexts)) print("  login page:" + texts);
            lastTexts = texts;
        }
    }

    /**
     * Collects every TextView's text depth first, each as " [text]"; a title A above a button B
     * gives " [A] [B]", since buttons are TextViews.
     */
    private static String texts(View view) {
        StringBuilder b = new StringBuilder();
        if (view instanceof TextView) b.append(" [").append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) b.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return b.toString();
    }

    private void print(String line) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsShown < logs.size(); logsShown++) {
            ShadowLog.LogItem item = logs.get(logsShown);
            // Log.INFO and above keeps INFO, WARN, ERROR and ASSERT entries.
            if (TAGS.contains(item.tag) && item.type >= Log.INFO) {
                System.out.println("  [" + item.tag + "] " + item.msg);
            }
        }
        System.out.println(line);
    }
}
