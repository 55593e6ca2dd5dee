/*
 * Stand-in for the Android support library's RecyclerView (not served by any reachable
 * registry): a vertically scrolling list with one row per adapter item, built by the adapter and
 * rebound on notifyDataSetChanged. No view recycling, no item animations.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {

    /** The rows, top to bottom, one per adapter position. */
    final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * A size hint; the list sizes itself from its rows either way.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null) {
            layoutManager.recyclerView = null;
        }
        layoutManager = layout;
        if (layout != null) {
            layout.recyclerView = this;
        }
        requestLayout();
    }

    /**
     * Replaces the rows by those of the new adapter.
     */
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        for (ViewHolder holder : holders) {
            holder.position = -1;
        }
        holders.clear();
        rows.removeAllViews();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        rebindRows();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * Makes one row per adapter item, creating rows that are missing and dropping those past the
     * end, and binds every row to its position.
     */
    @SuppressWarnings("unchecked")
    void rebindRows() {
        int count = adapter == null ? 0 : adapter.getItemCount();
        while (holders.size() > count) {
            ViewHolder holder = holders.remove(holders.size() - 1);
            holder.position = -1;
            rows.removeView(holder.itemView);
        }
        for (int position = 0; position < count; position++) {
            if (position == holders.size()) {
                // Always passes view type 0, unlike the library, which passes
                // getItemViewType(position).
                ViewHolder holder = adapter.onCreateViewHolder(this, 0);
                holders.add(holder);
                rows.addView(holder.itemView);
            }
            ViewHolder holder = holders.get(position);
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (layoutManager != null) {
            layoutManager.onLayoutCompleted();
        }
    }

    /**
     * Supplies the rows for the items and binds them to their positions.
     */
    public abstract static class Adapter<VH extends ViewHolder> {

        /** The list showing this adapter's items, null when none. */
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /**
         * Rebinds every row of the list, adding or removing rows as the item count changed.
         */
        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                // This stub rebinds at once. The library marks the data changed and rebinds at the
                // next layout.
                recyclerView.rebindRows();
            }
        }
    }

    /**
     * One row's view and its position.
     */
    public abstract static class ViewHolder {

        public final View itemView;
        /** -1 while the row is not in the list. */
        int position = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    /**
     * Positions the rows of a list.
     */
    public abstract static class LayoutManager {

        /** The list this manager positions, null when none. */
        RecyclerView recyclerView;

        /** Called after each layout of the list. */
        void onLayoutCompleted() {
        }
    }
}
