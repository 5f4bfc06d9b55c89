/*
 * Checks that the grid's layout manager keeps the column count it was built with until a layout
 * happens. After a global layout pass it changes that count on a large-screen configuration but
 * keeps it on a normal one. Both tests use one helper that attaches the manager to a RecyclerView,
 * lays the view out at twice the screen width and fires the global-layout callback.
 */
package com.moe.songs1;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /** Lays out a grid twice as wide as the screen, first unmeasured; gives its column count. */
    private static int columnsOfADoubleWidthGrid() {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView recycler = new RecyclerView(context);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 3);
        recycler.setLayoutManager(manager);
        manager.onAttachedToWindow(recycler);
        // Before any layout, the count is the one passed to the constructor.
        assertEquals(3, manager.getSpanCount());
        // The width is twice the screen's, so the large-screen test expects 6, double the given 3.
        recycler.layout(0, 0, 2 * DeviceUtils.getScreenWidth(context), 100);
        // Fires the global-layout listeners by hand, because the test drives layout itself; the
        // span count is read only after this.
        recycler.getViewTreeObserver().dispatchOnGlobalLayout();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenTakesTheCountClosestToTheScreenColumnWidth() {
        assertEquals(6, columnsOfADoubleWidthGrid());
    }

    @Test
    @Config(qualifiers = "normal")
    public void smallScreenKeepsTheCountGiven() {
        assertEquals(3, columnsOfADoubleWidthGrid());
    }
}
