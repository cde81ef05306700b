/*
 * Linear layout that draws a drawable from the insetForeground attribute over the system window
 * inset strips, on top of its children. fitSystemWindows stores the insets and enables drawing
 * only if a drawable exists. draw paints the four edge strips, and the drawable's callback is
 * bound to this view only while it is attached to a window.
 */
package com.ixlerel.dev8332.app136728;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable scrimDrawable;

    /**
     * One rectangle reused for all four strips, so draw allocates nothing.
     */
    private Rect scrimBounds = new Rect();
    /**
     * Stays null until fitSystemWindows runs, and the scrim is not drawn before then.
     */
    private Rect insets;
    private InsetsCallback insetsCallback;

    public interface InsetsCallback {
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        readAttributes(context, attrs, defaultStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defaultStyle) {
        // Uses the ScrimInsetsFrameLayout styleable, so both views read the same
        // insetForeground attribute.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defaultStyle, 0);
        if (typedArray == null) return;
        scrimDrawable = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        typedArray.recycle();
        // Drawing is disabled until insets are known, because no strip can be sized before that.
        setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A private copy, so later edits to the rectangle passed in do not change it; returning
        // true consumes the insets, so children get none.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        // Schedules a redraw on the next animation frame to show the new strips.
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
            // The scroll offset is added so the strips stay on the visible edges when the content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            // Example: a 1080×1920 view with top inset 63 and bottom inset 126 gets a top strip of
            // (0, 0, 1080, 63) and a bottom strip of (0, 1794, 1080, 1920).
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // The left and right strips cover only the span between the top and bottom strips, so
            // corners are painted once; a zero side inset gives a zero-width strip.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Restores the canvas state saved above, removing the translation.
            canvas.restoreToCount(saved);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The drawable can request redraws only through this callback, which is removed on
            // detach so the drawable no longer refers to the view.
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
