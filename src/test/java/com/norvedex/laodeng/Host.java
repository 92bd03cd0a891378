package com.norvedex.laodeng;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

    /** Starts the app the way the launcher does: resolves the manifest's MAIN/LAUNCHER intent. */
    Activity launch() throws ClassNotFoundException {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        return start(launch);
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
