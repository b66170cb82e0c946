/*
 * Plain stand-in for the Android Support Library's GridLayoutManager, which no registry serves (see
 * README): it keeps the span count, set from the constructor through setSpanCount as the real one
 * does, and lays out nothing.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        // Accepts values below 1, where the library throws.
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }
}
