/*
 * Stand-in for the support library's LinearLayoutManager: scrolls the stand-in RecyclerView's
 * vertical list and tells which row is first shown whole.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /**
     * This stub drops the call when no RecyclerView is set; the library keeps the position and
     * applies it at the next layout.
     */
    public void scrollToPosition(int position) {
        final RecyclerView view = recyclerView;
        if (view == null) {
            return;
        }
        view.post(() -> {
            View row = view.getRow(position);
            if (row != null) {
                view.scrollTo(0, row.getTop());
            }
        });
    }

    public int findFirstCompletelyVisibleItemPosition() {
        RecyclerView view = recyclerView;
        if (view == null) {
            return RecyclerView.NO_POSITION;
        }
        int top = view.getScrollY();
        int bottom = top + view.getHeight();
        for (int i = 0; i < view.getRowCount(); i++) {
            View row = view.getRow(i);
            if (row.getTop() >= top && row.getBottom() <= bottom && row.getHeight() > 0) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
