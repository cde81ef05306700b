/*
 * Binds a Playlist to RecyclerView rows: the item count and each row's title, description, status
 * line and play/pause marker all come from the playlist field, which setPlaylist swaps and
 * redraws. Rows are inflated from the layout resource given to the constructor, and that layout
 * must hold the row_title, row_description, row_status and row_marker views. Each row's holder
 * passes taps and context-menu requests, with the row's current adapter position, to the two
 * listeners the constructor received. Subclasses can override getStatusText to add a line per
 * track.
 */
package com.ixlerel.dev8332.app136728;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: title, description and, on the current track, whether
 * it plays or is paused. A tap plays the track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    protected final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Null is allowed and shows an empty list; it is not final so that setPlaylist can replace it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since nothing is known about which tracks changed.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Gives null for a null playlist or an index outside it, so a caller holding a stale
        // position gets no exception.
        return playlist == null || !playlist.isValidIndex(position) ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // Only reached for positions below getItemCount, which is zero while the playlist is null,
        // so the playlist is set here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Rows are recycled, so visibility is set both ways on every bind; a blank description
        // gives up its space.
        holder.description.setVisibility(item.description.isEmpty() ? View.GONE : View.VISIBLE);
        // Only the current track shows a marker; every other row gets a null state and is hidden
        // below.
        AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.playerState : null;
        if (state == AudioService.PlaybackState.Paused) {
            holder.marker.setImageResource(android.R.drawable.ic_media_pause);
        } else if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            holder.marker.setImageResource(android.R.drawable.ic_media_play);
        }
        // INVISIBLE rather than GONE keeps the marker's space, so titles line up across rows with
        // and without a marker.
        holder.marker.setVisibility(state == null || state == AudioService.PlaybackState.Stopped ? View.INVISIBLE : View.VISIBLE);
        String status = getStatusText(item);
        holder.status.setText(status);
        holder.status.setVisibility(status.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** A line about the track beside its title; none here. */
    protected String getStatusText(AudioItem item) {
        return "";
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;
        final ImageView marker;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            status = row.findViewById(R.id.row_status);
            marker = row.findViewById(R.id.row_marker);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's place in the data now, not the place it was bound
            // at, so it stays right after inserts and removals.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
