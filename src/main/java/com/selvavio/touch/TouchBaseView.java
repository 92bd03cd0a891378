package com.selvavio.touch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the touch views: holds the from value that decides where a view consumes DOWN and UP
 * (2 in onTouch, 3 in onTouchEvent). A program using the views sets it with setFrom.
 */
public class TouchBaseView extends View {

    private int from;

    public TouchBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }
}
