/*
 * Binds the rows of a RecyclerView straight from the Playlist it holds, with no copy, so a row
 * always shows that object's current state when it is bound. setPlaylist swaps the object and
 * redraws every row. Each ViewHolder hooks its row's tap and long-press menu and passes the row's
 * position, taken at that moment, to the listeners given to the constructor.
 */
package com.jaldelio.abuchaarikhwan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist one track a row: its title and description, and on the current track a
 * playing or paused marker. A tap and a long press go to the screen's listeners with the row's
 * position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * The layout inflated for every row; it must contain the views with ids track_row_state,
     * track_row_title and track_row_description that ViewHolder looks up.
     */
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist may differ in size as well as content.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // With no playlist there is no item. With a playlist, the position is passed on unchecked.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // No playlist means an empty list, so no row is ever bound then.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is not attached here because RecyclerView attaches it itself; the parent is
        // passed so the row's layout params resolve.
        return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A track with a null or empty title shows its uri instead, so no row is blank.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        // Paused is tested first. The next branch then covers every other state that is not
        // Stopped, such as playing, and only for the current row.
        if (playlist.isCurrentIndex(position) && playlist.playbackState == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(R.drawable.ic_row_paused);
            holder.state.setVisibility(View.VISIBLE);
        } else if (playlist.isCurrentIndex(position) && playlist.playbackState != AudioService.PlaybackState.Stopped) {
            holder.state.setImageResource(R.drawable.ic_row_playing);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the marker's space, so titles stay aligned between
            // rows with and without a marker.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final ImageView state;
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            state = (ImageView) row.findViewById(R.id.track_row_state);
            title = (TextView) row.findViewById(R.id.track_row_title);
            description = (TextView) row.findViewById(R.id.track_row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so it follows rows that moved since they were
            // bound.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The listener fills the menu; the position lets it know which track the menu belongs
            // to.
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
