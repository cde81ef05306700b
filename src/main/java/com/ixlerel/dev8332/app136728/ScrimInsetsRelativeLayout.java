/*
 * Relative layout that paints a drawable from the insetForeground attribute over the strips
 * covered by system window insets, above its children. Insets arrive through fitSystemWindows,
 * which turns drawing on only when there is a drawable. draw fills the top, bottom, left and right
 * strips, and the drawable's callback points at this view only while it is attached to a window.
 */
package com.ixlerel.dev8332.app136728;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

    private Drawable scrimDrawable;

    /**
     * Shared by all four strips so that no rectangle is allocated while drawing.
     */
    private Rect scrimBounds = new Rect();
    /**
     * Null until fitSystemWindows is called; until then draw paints no scrim.
     */
    private Rect insets;
    private InsetsCallback insetsCallback;

    public interface InsetsCallback {
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        readAttributes(context, attrs, defaultStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defaultStyle) {
        // Shares the ScrimInsetsFrameLayout styleable; the drawable is its insetForeground.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defaultStyle, 0);
        if (typedArray == null) return;
        scrimDrawable = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        typedArray.recycle();
        // Drawing remains off until insets are received, since no strip exists before then.
        setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Kept as a copy, not the caller's rectangle; returning true consumes the insets so
        // children do not receive them.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        // Requests a redraw on the next animation frame so the updated strips are shown.
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int saved = canvas.save();
            // Translating by the scroll position keeps the strips fixed on the visible edges while
            // the content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            // With a 1080×1920 view, top inset 63 and bottom inset 126, the top strip becomes (0,
            // 0, 1080, 63) and the bottom strip (0, 1794, 1080, 1920).
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // The side strips run only between the top and bottom strips, so no corner is painted
            // twice; a side inset of 0 yields a zero-width strip.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Brings the canvas back to its state before the translation.
            canvas.restoreToCount(saved);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets the drawable trigger redraws of this view while attached; the callback is unset
            // on detach so the drawable drops its reference to the view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

}
