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
    // The span count once a RecyclerView of the given width, in screen widths, is laid out
    static int spanCount(int screenWidths) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(
                screenWidths * ScreenUtils.getScreenWidth(activity), ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        return manager.spanCount;
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheColumnsFollowTheWidth() {
        assertEquals(6, spanCount(2));
        assertEquals(3, spanCount(1));
    }

    @Test
    public void inPortraitTheMinimumStays() {
        assertEquals(3, spanCount(2));
    }
}
