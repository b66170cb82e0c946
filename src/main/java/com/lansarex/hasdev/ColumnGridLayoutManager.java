package com.lansarex.hasdev;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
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
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return minVal;
        }

        // Width 0 means no layout pass yet; the listener retries once real width is known and then
        // removes itself.
        if (recyclerView.getWidth() == 0) {
            // In case the recycler is not yet laid out, listen for the first layout and attempt
            // to recalculate.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return minVal;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.isLandscape(context)) {
            int recyclerWidth = recyclerView.getWidth();
            // Target column width is the full screen width split into minVal columns. Example:
            // screen 1920, minVal 3 gives 640.
            int columnWidth = (ScreenUtils.getScreenWidth(context) / minVal);

            // Loop to find the span count whose column width is closest to the target column width
            int distance = Integer.MAX_VALUE;
            int bestSpanCount = minVal;
            int previousDistance = Integer.MAX_VALUE;
            // Tries spans minVal to minVal+8 and stops once the distance to the target starts
            // growing. Example: width 1800, target 640: 3 spans give 40, 4 spans give 190, so 3 is
            // chosen.
            for (int i = 0; i < 9; i++) {
                int spans = minVal + i;
                previousDistance = distance;
                distance = Math.abs(recyclerWidth / spans - columnWidth);
                if (distance < previousDistance) {
                    // Closer to the target than before. Record this value
                    bestSpanCount = spans;
                } else if (distance > previousDistance) {
                    // Moving away from the target, so the previous span count is our best match
                    break;
                }
            }
            return bestSpanCount;
        } else {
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
            // removeOnGlobalLayoutListener exists only from API 16; older versions use the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));

        }
    }
}
