/*
 * Handles touches in onTouchEvent when getFrom() returns 3, consuming the down and a later up
 * itself and setting the inherited pressed flag; every other case goes to the superclass handler.
 */
package com.selvavio.open.widget.test;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.selvavio.touch.TouchHandlerView;

public class OnTouchEventView extends TouchHandlerView {

    public OnTouchEventView(Context context) {
        this(context, null);
    }

    public OnTouchEventView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OnTouchEventView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        // With getFrom() at 3, an up is consumed only once pressed is true; an up without it falls
        // through to the superclass.
        if (getFrom() == 3) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                pressed = true;
                return true;
            } else if (ev.getAction() == MotionEvent.ACTION_UP && pressed) {
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }

}
