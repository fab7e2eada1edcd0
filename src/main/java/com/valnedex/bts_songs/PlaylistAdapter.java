/*
 * Binds one Playlist's tracks to RecyclerView rows, each inflated from the layout id given at
 * construction. Rows hand taps and context-menu requests to the two listeners by adapter position,
 * and getItem maps that position back to a track. setPlaylist swaps the whole list and rebinds,
 * and a null playlist shows as an empty list.
 */
package com.valnedex.bts_songs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the given row layout. A tap on a row goes to the ItemClickListener,
 * a long press opens the row's context menu, which the ContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Caches the title and state views, so the row layout must contain row_title and row_state.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView state;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            state = (ImageView) itemView.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new playlist may differ in length, content and current
        // track.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Returning 0 without a playlist keeps RecyclerView from calling onBindViewHolder, which
        // reads the playlist without a null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the tap happens, not when the holder is made, because
                // the holder is reused for other rows; it can be RecyclerView.NO_POSITION while
                // changes are pending, and it is passed on as is.
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    /**
     * The current track's row shows the play symbol, or the pause symbol while it is paused.
     */
    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        holder.title.setText(playlist.getItem(position).title);
        boolean current = playlist.isCurrentIndex(position);
        // INVISIBLE rather than GONE keeps the symbol's space, so titles line up on every row.
        holder.state.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        holder.state.setImageResource(playlist.playerState == AudioService.PlaybackState.Paused ? R.drawable.ic_pause : R.drawable.ic_play);
        // Selection lets the row layout's state-based drawables highlight the current track.
        holder.itemView.setSelected(current);
    }
}
