/*
 * Lays out a RecyclerView with a ColumnGridLayoutManager under Robolectric and checks the column
 * count it settles on for a given width and orientation. The land qualifier switches one test to
 * landscape, while the other keeps the default portrait.
 */
package com.lansarex.hasdev;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    // The manager of a RecyclerView of the given width, in screen widths, once laid out
    static ColumnGridLayoutManager laidOut(int screenWidths) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        // 3 is the minimum: one screen width in landscape gives 3, two give 6, and portrait stays
        // at 3 even when twice as wide.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(
                screenWidths * ScreenUtils.getScreenWidth(activity), ViewGroup.LayoutParams.MATCH_PARENT));
        // Idling the main looper runs the pending layout pass, which sets the span count.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheColumnsFollowTheWidth() {
        ColumnGridLayoutManager manager = laidOut(2);
        assertEquals(6, manager.getSpanCount());
        assertEquals(3, laidOut(1).getSpanCount());

        // Detaching and reattaching the view the manager holds must keep 6 columns, not reset
        // them.
        RecyclerView recyclerView = manager.recyclerViewRef.get();
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        parent.removeView(recyclerView);
        parent.addView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, manager.getSpanCount());
    }

    @Test
    public void inPortraitTheMinimumStays() {
        assertEquals(3, laidOut(2).getSpanCount());
    }
}
