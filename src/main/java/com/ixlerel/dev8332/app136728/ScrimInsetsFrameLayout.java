/*
 * Frame layout that paints a drawable, read from the insetForeground attribute, over the strips
 * taken by system window insets, on top of its children. fitSystemWindows records the insets and
 * turns drawing on only when a drawable exists. draw then fills the top, bottom, left and right
 * strips, and the attach and detach hooks tie the drawable's callback to this view's time in a
 * window.
 */
package com.ixlerel.dev8332.app136728;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable scrimDrawable;

    /**
     * Reused for each strip in draw, so drawing allocates no new rectangles.
     */
    private Rect scrimBounds = new Rect();
    /**
     * Null until the first fitSystemWindows call; draw skips the scrim while it is null.
     */
    private Rect insets;
    private InsetsCallback insetsCallback;

    public interface InsetsCallback {
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        readAttributes(context, attrs, defaultStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defaultStyle) {
        // The drawable is the insetForeground attribute, and the array is recycled straight
        // after reading it.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defaultStyle, 0);
        if (typedArray == null) return;
        scrimDrawable = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        typedArray.recycle();
        // Drawing stays off until insets arrive, since there is nothing to paint before then.
        setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so the stored value does not follow later changes to the rectangle passed in.
        // Returning true marks the insets as consumed, so children do not receive them.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        // Asks for a redraw on the next animation frame so the new strips appear.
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
            // Shifting by the scroll offset keeps the strips on the view's visible edges while its
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            // For a 1080×1920 view with insets top 63 and bottom 126, the top strip is (0, 0,
            // 1080, 63) and the bottom strip is (0, 1794, 1080, 1920).
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // The side strips span only the height between the top and bottom strips, so corners
            // are not painted twice; a left inset of 0 gives a zero-width strip.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Undoes the translation so later drawing on the canvas is not shifted.
            canvas.restoreToCount(saved);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // As callback, this view redraws when the drawable asks for it; the callback is
            // cleared on detach so the drawable stops referring to the view.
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
