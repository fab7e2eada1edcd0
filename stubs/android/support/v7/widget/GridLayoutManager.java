/*
 * Stand-in for the support library's GridLayoutManager: keeps the span count that its
 * subclass sets. The stand-in RecyclerView lays its rows out in one column.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        setSpanCount(spanCount);
    }

    /**
     * Unlike the library, values below 1 don't throw.
     */
    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }
}
