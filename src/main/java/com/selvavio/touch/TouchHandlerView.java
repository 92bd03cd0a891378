/*
 * Makes each instance its own touch listener, so onTouch sees events before onTouchEvent; when
 * getFrom() returns 2 it consumes the down, sets pressed, and consumes an up once pressed is set.
 */
package com.selvavio.touch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TouchHandlerView extends TouchBaseView implements View.OnTouchListener {

    public boolean pressed = false;

    public TouchHandlerView(Context context) {
        this(context, null);
    }

    public TouchHandlerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchHandlerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnTouchListener(this);
    }

    @Override
    public final boolean onTouch(View v, MotionEvent ev) {
        if (getFrom() == 2) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                pressed = true;
                return true;
            } else if (ev.getAction() == MotionEvent.ACTION_UP && pressed) {
                return true;
            }
        }
        // Returning false lets the event go on to onTouchEvent, where subclasses can handle it.
        return false;
    }

}
