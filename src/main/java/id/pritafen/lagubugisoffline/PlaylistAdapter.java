/*
 * Binds a Playlist to RecyclerView rows, each inflated from a layout the caller chooses and
 * showing a track's title and description. setPlaylist swaps the data and redraws every row, and
 * with no playlist the list is empty. Each RowHolder registers itself as its row's click and
 * context-menu listener. It forwards the row's current adapter position to the two listeners given
 * at construction.
 */
package id.pritafen.lagubugisoffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows, the current track's title in bold. A tap on a row and a
 * row's context menu are handed to the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemListener itemListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Layout inflated for every row; it must contain views with ids row_title and row_description,
     * which RowHolder looks up once per holder.
     */
    private final int rowLayoutResId;
    /**
     * Not final because setPlaylist replaces it; null is allowed and getItemCount then reports 0
     * rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemListener itemListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because the new playlist may differ in length, contents and current
        // track.
        notifyDataSetChanged();
    }

    /** The track at a position, null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getCount() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        // Rows are recycled, so the NORMAL branch is needed to clear a bold face left from a row
        // that was current before.
        holder.title.setTypeface(null,
                position == playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item != null ? item.description : null);
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is read at tap time, so it still matches the data after rows
            // above were added or removed, unlike a position saved at bind time.
            itemListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onContextMenu(menu, getAdapterPosition());
        }
    }
}
