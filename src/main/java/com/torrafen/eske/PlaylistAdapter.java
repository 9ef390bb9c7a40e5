/*
 * Binds a Playlist to a RecyclerView. Row count and row contents are read from the playlist field
 * each time the list asks, so setPlaylist swaps the data and redraws every row. Each row holder is
 * its own view's click and context-menu listener. It forwards both events to the listeners given
 * at construction, together with the row's position at the moment of the event.
 */
package com.torrafen.eske;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, one row each with title and description and a marker on the current
 * track. A tap selects the track; a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter {
    public interface ItemClickListener {
        void onItemSelected(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * May be null: getItemCount then reports 0, so no row is bound. Assigning the field directly
     * skips the notifyDataSetChanged call that setPlaylist makes.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist can differ from the old in size, order and
        // current track.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent only supplies
        // the layout params.
        return new RowHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RowHolder row = (RowHolder) holder;
        AudioItem ai = playlist.getItem(position);
        row.title.setText(ai.title);
        row.description.setText(ai.description);
        // INVISIBLE rather than GONE keeps the marker's space, so rows line up whether or not they
        // are current.
        row.current.setVisibility(playlist.isCurrent(position) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View current;

        RowHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.audio_row_title);
            description = (TextView) v.findViewById(R.id.audio_row_description);
            current = v.findViewById(R.id.audio_row_current);
            // Listeners are set once per view, but the position is read at event time, so a
            // recycled row reports its new position.
            v.setOnClickListener(this);
            v.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while an update is pending;
            // the value is passed on as is.
            clickListener.onItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
