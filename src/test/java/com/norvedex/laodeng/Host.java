package com.norvedex.laodeng;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays Android's part around the app in Robolectric: the launcher, starting the activities the
 * app asks for, finishing and destroying them, and the passing of time.
 */
final class Host {
    /** Every activity started so far, in order. */
    final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    /** Each activity started for a result, with the activity that asked and its request code. */
    private final Map<Activity, Map.Entry<Activity, Integer>> callers = new HashMap<>();
    /** Intents the app sent out of itself, to other apps, in order. */
    final List<Intent> outside = new ArrayList<>();

    Host() {
        // One process lives through all the tests: a new one starts with no downloads queued and no
        // FileProvider roots cached from an earlier test's folders.
        ShadowDownloadManager.reset();
        ReflectionHelpers.<Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
    }

    /** Starts the app the way the launcher does: resolves the manifest's MAIN/LAUNCHER intent. */
    Activity launch() throws ClassNotFoundException {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        return start(launch);
    }

    /** Starts the game screen directly and lets its start-up run. */
    MainActivity main() throws ClassNotFoundException {
        MainActivity main = (MainActivity) start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        run(0);
        return main;
    }

    Activity start(Intent intent) throws ClassNotFoundException {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Runs the main looper for the given time, starting what the app asks for on the way. */
    void run(long millis) throws ClassNotFoundException {
        long step = 100;
        for (long done = 0; done < millis; done += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, millis - done)));
            settle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        settle();
    }

    /**
     * Starts each of the app's own activities that was asked for (others leave the app, into
     * outside), hands a finished one's result to the activity that asked for it, and destroys
     * finished ones.
     */
    private void settle() throws ClassNotFoundException {
        if (started.isEmpty()) return;
        // Robolectric hands out the newest first: take them all, then go from the oldest.
        List<ShadowActivity.IntentForResult> asked = new ArrayList<>();
        ShadowActivity.IntentForResult one;
        while ((one = shadowOf(started.get(0).get()).getNextStartedActivityForResult()) != null) {
            asked.add(0, one);
        }
        for (ShadowActivity.IntentForResult next : asked) {
            Activity caller = top();
            ComponentName component = next.intent.getComponent();
            if (component == null || !component.getPackageName().equals(caller.getPackageName())) {
                outside.add(next.intent);
                continue;
            }
            Activity child = start(next.intent);
            if (next.requestCode >= 0) callers.put(child, Map.entry(caller, next.requestCode));
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(started)) {
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                Map.Entry<Activity, Integer> caller = callers.remove(c.get());
                if (caller != null) {
                    shadowOf(caller.getKey()).callOnActivityResult(caller.getValue(),
                            shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                }
                c.pause().stop().destroy();
            }
        }
    }

    /** The last started activity that is not finishing: the one the user sees. */
    Activity top() {
        for (int i = started.size() - 1; i > 0; i--) {
            if (!started.get(i).get().isFinishing()) return started.get(i).get();
        }
        return started.get(0).get();
    }

    /** The first view under root whose text, or whose class's simple name, is the given one. */
    static View find(View root, String textOrClass) {
        if (root.getClass().getSimpleName().equals(textOrClass)
                || root instanceof TextView && ((TextView) root).getText().toString().equals(textOrClass)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), textOrClass);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The last started activity of the given type, or null. */
    <T extends Activity> T last(Class<T> type) {
        for (int i = started.size() - 1; i >= 0; i--) {
            if (type.isInstance(started.get(i).get())) return type.cast(started.get(i).get());
        }
        return null;
    }

    /** Waits for the app's worker thread of that name to end, then runs what it posted. */
    void join(String threadName) throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(threadName)) t.join(20000);
        }
        run(0);
    }

    // ─── The download service and the package parser, played ───

    /** Plays the download service fetching request id's URL into the file it was given. */
    static File fetch(long id) throws Exception {
        DownloadManager.Request request = shadowOf(downloads()).getRequest(id);
        File file = new File(shadowOf(request).getDestination().getPath());
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** Plays the download service ending request id with that status and announcing it. */
    void complete(long id, int status) throws Exception {
        shadowOf(shadowOf(downloads()).getRequest(id)).setStatus(status);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        run(0);
    }

    /** The ids of every download enqueued so far, oldest first. */
    static List<Long> downloadIds() {
        Map<Long, ?> requests = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "requestMap");
        List<Long> ids = new ArrayList<>(requests.keySet());
        Collections.sort(ids);
        return ids;
    }

    static DownloadManager downloads() {
        return RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
    }

    /**
     * Plays the package parser: registers what it reads from the APK (package and version, read by
     * aapt) and the signer that the run gives it.
     */
    static void readArchive(File apk, Signature signer) throws Exception {
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).start();
        String badging = new String(aapt.getInputStream().readAllBytes());
        aapt.waitFor();
        Matcher m = Pattern.compile("package: name='([^']+)' versionCode='(\\d+)'").matcher(badging);
        if (!m.find()) throw new IllegalStateException("not an APK: " + badging);
        registerArchive(apk, m.group(1), Long.parseLong(m.group(2)), signer);
    }

    static void registerArchive(File apk, String packageName, long versionCode, Signature signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        info.signingInfo = signedBy(signer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
    }

    /** Gives the installed app its signer. */
    static void signInstalled(Signature signer) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signedBy(signer);
    }

    private static SigningInfo signedBy(Signature signer) {
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info).setSignatures(new Signature[]{signer});
        return info;
    }

    static ShadowWebView web(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    /** The NativeBridge object that MainActivity registered for the page. */
    static Object bridge(MainActivity activity) {
        return web(activity).getJavascriptInterface("NativeBridge");
    }

    /** Calls a NativeBridge method the way the page does. */
    static Object call(MainActivity activity, String method, Object... args) throws Exception {
        Object bridge = bridge(activity);
        for (java.lang.reflect.Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Reads a private field, such as an ad object the app holds. */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
