/*
 * Stand-in for the Android support library's LinearLayoutManager (not served by any reachable
 * registry): scrolls the vertical list of a RecyclerView to a row and finds the first row in view.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    /** The row to bring to the top at the next layout, -1 for none. */
    private int pendingPosition = -1;

    public LinearLayoutManager(Context context) {
    }

    /**
     * Scrolls so that the row is at the top, at the next layout (rows are placed only then);
     * a position outside the list is dropped.
     */
    public void scrollToPosition(int position) {
        pendingPosition = position;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    @Override
    void onLayoutCompleted() {
        LinearLayout rows = recyclerView.rows;
        if (pendingPosition >= 0 && pendingPosition < rows.getChildCount()) {
            View row = rows.getChildAt(pendingPosition);
            // The library scrolls only as far as needed to show the row; this stub puts it at the
            // top.
            recyclerView.scrollTo(0, rows.getTop() + row.getTop() - recyclerView.getPaddingTop());
        }
        pendingPosition = -1;
    }

    /**
     * The position of the first row wholly inside the visible area, -1 when there is none.
     */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null || !recyclerView.isLaidOut()) {
            return -1;
        }
        LinearLayout rows = recyclerView.rows;
        // The visible area in the coordinates of the rows.
        int top = recyclerView.getScrollY() + recyclerView.getPaddingTop() - rows.getTop();
        int bottom = recyclerView.getScrollY() + recyclerView.getHeight()
                - recyclerView.getPaddingBottom() - rows.getTop();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row.getTop() >= top && row.getBottom() <= bottom) {
                return i;
            }
        }
        return -1;
    }
}
