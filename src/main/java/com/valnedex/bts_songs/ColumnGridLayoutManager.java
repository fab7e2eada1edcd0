/*
 * Grid layout manager that picks its column count from the RecyclerView's measured width. When
 * attached, it recomputes starting from the current span count. If the view has no width yet, it
 * registers a one-shot global layout listener that redoes the computation after layout. The view
 * is held only through a WeakReference, which is cleared on detach, and setSpanCount records each
 * value so later recomputations start from it.
 */
package com.valnedex.bts_songs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Removes itself before doing anything else, so it runs once per registration. The older
     * removeGlobalOnLayoutListener is used below Jelly Bean, where removeOnGlobalLayoutListener
     * does not exist.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            final View view = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // The view's layout manager must be a GridLayoutManager, or this cast throws.
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    // Tries up to nine span counts from minSpanCount upwards and picks the one whose
    // column width comes closest to the screen width divided by minSpanCount.
    protected final int computeSpanCount(int minSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return minSpanCount;
        }
        int width = recyclerView.getWidth();
        // The width is 0 before the first layout pass. The minimum is returned for now, and the
        // listener applies the real count once layout has happened.
        if (width == 0) {
            final ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return minSpanCount;
        }
        Context context = recyclerView.getContext();
        if (ScreenUtils.useAdaptiveColumns(context)) {
            int screenWidth = ScreenUtils.getScreenWidth(context);
            int bestSpan = minSpanCount;
            // minSpanCount must be positive, because it divides the screen width.
            int idealColWidth = screenWidth / minSpanCount;
            int bestDiff = Integer.MAX_VALUE;
            int prevDiff = Integer.MAX_VALUE;
            // The loop stops as soon as the difference grows. Example with a 1080 screen and a
            // minimum of 2, so the ideal width is 540, and a view 2160 wide: 2 columns give a
            // difference of 540, 3 give 180, 4 give 0, and 5 give 108, which is larger, so the
            // loop stops and returns 4.
            for (int spanCt = minSpanCount; (spanCt - minSpanCount) < 9; spanCt++) {
                int newDiff = Math.abs(width / spanCt - idealColWidth);
                if (newDiff < bestDiff) {
                    bestDiff = newDiff;
                    bestSpan = spanCt;
                } else if (newDiff > prevDiff) {
                    break;
                }
                prevDiff = newDiff;
            }
            return bestSpan;
        } else {
            return minSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Clearing the reference lets the view be collected; computeSpanCount then returns the
        // minimum unchanged until the manager is attached again.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Kept so that onAttachedToWindow and SpanCountUpdater can recompute from the last count
        // that was set.
        this.spanCount = spanCount;
    }
}
