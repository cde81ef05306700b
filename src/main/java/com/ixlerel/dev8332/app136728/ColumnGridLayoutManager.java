package com.ixlerel.dev8332.app136728;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * When column fitting is on, picks the span count whose column width on the actual RecyclerView
 * best matches the column width at the reference width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    /**
     * Has no initializer, so a value stored by setSpanCount during the super constructor is not
     * reset afterwards. Holds the count last set from outside; adjusted counts go to the super
     * class only, so each attach adjusts from the user's count.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerView = new WeakReference<>(view);
        final int adjustedSpanCount = calculateSpanCount(spanCount);
        super.setSpanCount(adjustedSpanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerView = new WeakReference<>(null);
    }

    protected final int calculateSpanCount(int userSpanCount) {
        final RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return userSpanCount;
        }
        // The listener stays registered until the first global layout fires.
        if (recyclerView.getWidth() == 0) {
            // not laid out yet: recalculate once the width is known
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return userSpanCount;
        }
        final Context context = recyclerView.getContext();
        final boolean fitColumns = DisplayUtils.isColumnFitting(context);
        if (fitColumns) {
            final int defaultColumnWidth = DisplayUtils.getReferenceWidth(context);
            // userSpanCount must be above 0, or this divides by zero.
            final int expectedColumnWidth = defaultColumnWidth / userSpanCount;

            int bestSpanCount = userSpanCount;
            int lastBestSpanCountOffset = Integer.MAX_VALUE;
            int spanCountOffset;

            // try up to 9 larger span counts and stop once the column width starts drifting away
            for (int i = 0; i < 9; i++) {
                // Only counts from userSpanCount to userSpanCount + 8 are tried, never fewer than
                // requested. Equal offsets neither win nor stop the search. Example: width 1080,
                // reference 720, user 2 gives expected 360; 2 gives offset 180, 3 gives 0, and 4
                // gives 90, so 3 is returned.
                spanCountOffset = Math.abs(recyclerView.getWidth() / (userSpanCount + i) - expectedColumnWidth);
                if (spanCountOffset < lastBestSpanCountOffset) {
                    bestSpanCount = userSpanCount + i;
                    lastBestSpanCountOffset = spanCountOffset;
                } else if (spanCountOffset > lastBestSpanCountOffset) {
                    return bestSpanCount;
                }
            }

            return bestSpanCount;
        }
        else {
            return userSpanCount;
        }
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            final RecyclerView view = this.recyclerView;
            // removeOnGlobalLayoutListener exists only from API 16. Removing the listener makes it
            // run once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            
            // The adjusted count is applied past this class's setSpanCount, so the user's count
            // stays.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }

}
