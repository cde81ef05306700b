/*
 * A RecyclerView whose only added behaviour is to swap its adapter for null each time it is
 * detached from the window. The three constructors pass straight to the base class.
 */
package com.ixlerel.dev8332.app136728;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that releases its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // With true, existing child views are removed and recycled as the adapter is dropped.
        swapAdapter(null, true);
    }
}
