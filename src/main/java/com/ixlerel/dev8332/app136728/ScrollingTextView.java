/*
 * TextView that always reports itself as focused and passes only focus gains on to TextView, so
 * behaviour that TextView runs only while focused, such as marquee scrolling, keeps running after
 * focus moves elsewhere.
 */
package com.ixlerel.dev8332.app136728;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context) {
        super(context);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if(focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        if(focused)
            super.onWindowFocusChanged(focused);
    }

    /**
     * Always true, whatever the real focus state is.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
