/*
 * Checks that ColumnGridLayoutManager, given a column count per reference width, takes its span
 * count from the width of the RecyclerView it is attached to. It also checks that detaching and
 * attaching again keeps the same count.
 */
package com.ixlerel.dev8332.app136728;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** The reference width is 360 px here: 2 columns of it are 180 px wide, so a 1080 px list gets 6. */
    @Test
    public void picksTheSpanCountWhoseColumnsMatchTheReferenceWidth() {
        Context context = RuntimeEnvironment.getApplication();
        // Pins the premise of the arithmetic, because another reference width would change the
        // expected 6.
        assertEquals(360, DisplayUtils.getReferenceWidth(context));
        RecyclerView list = new RecyclerView(context);
        // Measured and laid out exactly before attaching, so the list already has its 1080 px
        // width when the manager reads it.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 500);
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(context, 2);
        grid.onAttachedToWindow(list);
        assertEquals(6, grid.getSpanCount());
        grid.onDetachedFromWindow(list, null);
        grid.onAttachedToWindow(list);
        assertEquals(6, grid.getSpanCount());
    }
}
