/*
 * Checks OnTouchEventView's setFrom modes with synthetic touches in a bare Activity. With 2,
 * onTouch consumes DOWN and UP and sets pressed; with 3, onTouch declines and onTouchEvent
 * consumes; in both the click listener never runs. Any other value, 0 here, keeps normal handling,
 * so a tap clicks once and pressed stays false.
 */
package com.norvedex.laodeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.selvavio.open.widget.test.OnTouchEventView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

@RunWith(RobolectricTestRunner.class)
public class TouchViewsTest {
    /**
     * Counts calls of the click listener set in view().
     */
    private int clicks;

    private static MotionEvent event(int action) {
        long now = SystemClock.uptimeMillis();
        // A touch at (1, 1) with equal down and event times and no meta state.
        return MotionEvent.obtain(now, now, action, 1, 1, 0);
    }

    private OnTouchEventView view(int from) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        OnTouchEventView view = new OnTouchEventView(activity);
        view.setFrom(from);
        view.setOnClickListener(v -> clicks++);
        activity.setContentView(view);
        return view;
    }

    /** Dispatches a tap and says whether both DOWN and UP were consumed. */
    private boolean tap(OnTouchEventView view) {
        boolean down = view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN));
        boolean up = view.dispatchTouchEvent(event(MotionEvent.ACTION_UP));
        // Runs the main looper so a click posted by the UP event has happened before clicks is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return down && up;
    }

    @Test
    public void fromTwoConsumesDownAndUpInOnTouch() {
        OnTouchEventView view = view(2);
        assertTrue(view.onTouch(view, event(MotionEvent.ACTION_DOWN)));
        assertTrue(view.onTouch(view, event(MotionEvent.ACTION_UP)));
        assertTrue(tap(view));
        assertTrue(view.pressed);
        assertEquals("the default click never runs", 0, clicks);
    }

    @Test
    public void fromThreeConsumesDownAndUpInOnTouchEvent() {
        OnTouchEventView view = view(3);
        assertFalse(view.onTouch(view, event(MotionEvent.ACTION_DOWN)));
        assertTrue(view.onTouchEvent(event(MotionEvent.ACTION_DOWN)));
        assertTrue(tap(view));
        assertEquals("the default click never runs", 0, clicks);
    }

    @Test
    public void otherValuesLeaveTheDefaultHandling() {
        OnTouchEventView view = view(0);
        assertFalse(view.onTouch(view, event(MotionEvent.ACTION_DOWN)));
        assertTrue(tap(view));
        assertFalse(view.pressed);
        assertEquals(1, clicks);
    }
}
