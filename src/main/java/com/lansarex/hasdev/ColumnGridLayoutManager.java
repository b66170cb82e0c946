package com.lansarex.hasdev;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Holds the minimum span count passed to setSpanCount.
     */
    protected int spanCount;

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Store minimum value
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // The recycler reference must be set first, since calculateSpanCount reads it.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    protected final int calculateSpanCount(final int minVal) {
        RecyclerView r = recyclerViewRef.get();
        if (r == null) {
            return minVal;
        }

        // Width 0 means no layout pass yet; the listener retries once real width is known and then
        // removes itself.
        if (r.getWidth() == 0) {
            // In case the recycler is not yet laid out, listen for the first layout and attempt
            // to recalculate.
            r.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(r));
            return minVal;
        }

        Context context = r.getContext();
        if (ScreenUtils.isLandscape(context)) {
            int screenWidth = r.getWidth();
            // Target column width is the full screen width split into minVal columns. Example:
            // screen 1920, minVal 3 gives 640.
            int columnWidth = (ScreenUtils.getScreenWidth(context) / minVal);

            // Loop to find the span count whose column width is closest to the target column width
            int y1 = Integer.MAX_VALUE;
            int bestX = minVal;
            int y0 = Integer.MAX_VALUE;
            // Tries spans minVal to minVal+8 and stops once the distance to the target starts
            // growing. Example: width 1800, target 640: x=3 gives 40, x=4 gives 190, so 3 is
            // chosen.
            for (int i = 0; i < 9; i++) {
                int x = minVal + i;
                y0 = y1;
                y1 = Math.abs(screenWidth / x - columnWidth);
                if (y1 < y0) {
                    // Closer to the target than before. Record this value
                    bestX = x;
                } else if (y1 > y0) {
                    // Moving away from the target, so the previous x is our best match
                    break;
                }
            }
            return bestX;
        } else {
            r.getWidth();
            return minVal;
        }
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            View view = recyclerView;

            // removeOnGlobalLayoutListener exists only from API 16; older versions use the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));

        }
    }
}
