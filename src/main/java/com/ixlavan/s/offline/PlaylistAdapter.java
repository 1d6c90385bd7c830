/*
 * Binds a Playlist to a RecyclerView. getItemCount and onBindViewHolder read rows from the
 * playlist, which setPlaylist swaps out before asking for a full rebind. Each RowHolder listens on
 * its own row: taps go to the item listener, and long presses go first to the menu listener and
 * then to addCacheEntries. That method adds entries chosen from the state of the shared cache file
 * and the playlist's playback state. A null playlist shows as an empty list, and positions are
 * read when an event fires, so they match the adapter's current order.
 */
package com.ixlavan.s.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title and description, the current track
 * marked. A tap plays a row; a long press opens its menu: the screen's entries, then the cache
 * entries that fit the track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    /**
     * Receives the adapter position of the tapped row.
     */
    public interface PlaylistItemListener
    {
        void onPlaylistItemClick(int position);
    }

    /**
     * Gets first turn at a row's context menu, before the cache entries are appended.
     */
    public interface PlaylistContextMenuListener
    {
        void onCreatePlaylistItemContextMenu(ContextMenu menu, int position);
    }

    /** The cache file both screens keep their downloads in. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    private final LayoutInflater inflater;
    private final PlaylistItemListener itemListener;
    private final PlaylistContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * Null means no rows; it is replaced through setPlaylist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemListener itemListener, PlaylistContextMenuListener menuListener, Playlist playlist, int rowLayoutResId)
    {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist may differ in length and in current track.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        // Null when there is no playlist; otherwise the position is passed straight to
        // Playlist.getItem.
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // playlist is non-null here: with no playlist getItemCount is 0, so no row is bound. The
        // activated state marks the current track.
        holder.itemView.setActivated(playlist.isCurrentTrack(position));
    }

    /**
     * Adds the entries that onContextItemSelected handles in groups 11 to 19, for the tracks and
     * cache states where they apply.
     */
    private void addCacheEntries(ContextMenu menu, int position)
    {
        // Each entry uses the row position as its item id, so the handler can tell which track was
        // chosen.
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        boolean current = playlist.isCurrentTrack(position);
        AudioService.PlaybackState state = playlist.playbackState;
        boolean downloaded = false;
        // Download entries apply only to downloadable, non-live tracks. For other tracks
        // downloaded stays false, so their menu holds only play, pause and stop.
        if (item.isDownloadable() && !item.source.isLive()) {
            AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
            // With no cache map the state is NONE and nothing counts as downloaded.
            CacheItem.CacheState cacheState = (cache != null) ? cache.getState(item.url) : CacheItem.CacheState.NONE;
            downloaded = (cache != null) && cache.isDownloaded(item.url);
            // A queued or running download offers only cancelling; a track not yet downloaded
            // offers download-and-play or download alone.
            if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING)) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (!downloaded) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (downloaded) {
                menu.add(15, position, 0, R.string.audio_context_menu_play_downloaded);
            }
            if ((cache != null) && cache.isInCache(item.url)) {
                menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
            }
        }
        // Play is offered unless the track is downloaded (entry 15 plays it instead) or is the
        // current one and already playing. Example: current, Playing and downloaded gives 15, 16,
        // 17 and 19, plus 18 when the cache holds the url.
        if (!downloaded && !(current && (state == AudioService.PlaybackState.Playing))) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (current && (state == AudioService.PlaybackState.Playing)) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        // Stop needs the current track to be playing or paused; a Stopped current track gets only
        // play.
        if (current && ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Paused))) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        if (downloaded) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Inner rather than static, so it can reach its adapter's playlist and addCacheEntries.
     */
    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;

        RowHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            description = (TextView) row.findViewById(R.id.description_text);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // The position is read at tap time, not at bind time, so it follows rows moved since
            // binding.
            itemListener.onPlaylistItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            int position = getAdapterPosition();
            menuListener.onCreatePlaylistItemContextMenu(menu, position);
            // The menu listener is always called, but cache entries are added only for a position
            // the playlist holds.
            if ((playlist != null) && playlist.isValidIndex(position)) {
                addCacheEntries(menu, position);
            }
        }
    }
}
