package com.norvedex.laodeng;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part around the app in Robolectric: the launcher, starting the activities the
 * app asks for, finishing and destroying them, and the passing of time.
 */
final class Host {
    /** Every activity started so far, in order. */
    final List<ActivityController<? extends Activity>> started = new ArrayList<>();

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

    /** Starts each of the app's own activities that was asked for, and destroys finished ones. */
    private void settle() throws ClassNotFoundException {
        for (ActivityController<? extends Activity> c : new ArrayList<>(started)) {
            Intent next = shadowOf(c.get()).peekNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(c.get().getPackageName())) {
                shadowOf(c.get()).getNextStartedActivity();
                start(next);
            }
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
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
