/*
 * Binds each row to the playlist item at its position: title, a description hidden when empty, a
 * play or pause mark on the current track taken from the playlist's playerState, and a downloaded
 * mark when the cache map has the track's uri. A local broadcast receiver is registered while the
 * RecyclerView is in a window and redraws every row on each cache status broadcast. The playlist
 * can be swapped at any time or be null, which shows an empty list.
 */
package com.dravitix.md;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A screen's track list: one row per track of its playlist, with the current track and the
 * downloaded ones marked (it follows the cache service's status changes). A tap
 * goes to the screen's {@link ItemClickListener}; a long press opens the row's context menu, which
 * the screen's {@link ContextMenuCreator} fills and which gets the cache and playback entries
 * (groups 11 to 19) for a remote track that is not a live stream.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> implements View.OnAttachStateChangeListener {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuCreator {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Each pair is a menu group id and a title string. The group id tells the menu handler which
     * action was picked, and the item id carries the row position.
     */
    private static final int[][] TRACK_ENTRIES = {
        { 11, R.string.audio_context_menu_download_and_play },
        { 12, R.string.audio_context_menu_download },
        { 13, R.string.audio_context_menu_stop_download },
        { 14, R.string.audio_context_menu_play },
        { 16, R.string.audio_context_menu_pause },
        { 17, R.string.audio_context_menu_stop },
        { 18, R.string.audio_context_menu_reset },
        { 19, R.string.audio_context_menu_delete_download },
    };

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayout;
    /**
     * When null, getItemCount is 0, so onBindViewHolder never runs without a playlist.
     */
    private Playlist playlist;

    /**
     * The broadcast is not matched to a row, so every status change rebinds all rows.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator, Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Any swap redraws the whole list, since rows may map to different tracks.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView view) {
        // A view already attached when the adapter is set gets no attach callback, so a non-null
        // window token means registering at once.
        view.addOnAttachStateChangeListener(this);
        if (view.getWindowToken() != null) {
            onViewAttachedToWindow(view);
        }
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        // Adding CATEGORY_DEFAULT to the filter lets broadcasts that carry that category match; an
        // intent with a category absent from the filter would not match.
        IntentFilter filter = new IntentFilter("com.dravitix.md.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(view.getContext()).registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        // Unregistering on detach stops redraws of an off-screen list; the next attach registers
        // again.
        LocalBroadcastManager.getInstance(view.getContext()).unregisterReceiver(cacheReceiver);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // 0 stands for no mark; setImageResource(0) clears the image.
        int mark = 0;
        if (playlist.isCurrentIndex(position)) {
            mark = playlist.playerState == AudioService.PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
        }
        holder.indicator.setImageResource(mark);
        // INVISIBLE keeps the mark's space so titles stay aligned, while the status view uses
        // GONE.
        holder.indicator.setVisibility(mark != 0 ? View.VISIBLE : View.INVISIBLE);
        // When getMap returns null, the downloaded mark stays hidden.
        AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
        holder.status.setVisibility(cache != null && cache.isAvailable(item.uri) ? View.VISIBLE : View.GONE);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView indicator;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            indicator = (ImageView) row.findViewById(R.id.row_indicator);
            status = (TextView) row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the layout updates,
            // and the listener receives it as it is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            int position = getAdapterPosition();
            // The screen's own entries are added first, and the track entries follow them.
            menuCreator.onCreateContextMenu(menu, position);
            AudioItem item = getItem(position);
            // getItem gives null for -1 or any out-of-range position, so no track entries are
            // added then.
            if (item != null && item.isDownloadable() && !item.streamInfo.isLiveStream()) {
                for (int[] entry : TRACK_ENTRIES) {
                    // Every entry uses order 0, so the menu keeps them in the order they are
                    // added.
                    menu.add(entry[0], position, 0, entry[1]);
                }
            }
        }
    }
}
