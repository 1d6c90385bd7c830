/*
 * Drives a single MediaPlayer through Preparing, Playing, Paused and Stopped, copying each state
 * into the playlist and broadcasting it. Start commands act on the current playlist. The exception
 * is a PLAY that names another playlist: it records the wanted track and fires a load intent, and
 * the loaders later call onPlaylistLoaded or onPlaylistExpanded, which hand the playlist over on
 * the main thread through the static instance. The positions of downloadable tracks are kept in
 * the shared cache map, so they resume where they stopped. When a track ends, playback moves on
 * through the playlist.
 */
package com.ixlavan.s.offline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current track of the playlist it holds with a MediaPlayer: an asset through its file
 * descriptor, a downloaded file from its local path, and a remote file or a stream by its url.
 * The screens bind to it and send it the actions below; it tells them what it does through local
 * broadcasts under the app's prefix.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_PLAY = "com.ixlavan.s.offline.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.ixlavan.s.offline.audio.action.PAUSE";
    static final String ACTION_STOP = "com.ixlavan.s.offline.audio.action.STOP";
    static final String ACTION_NEXT = "com.ixlavan.s.offline.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.ixlavan.s.offline.audio.action.PREVIOUS";

    /** The cache file whose downloads are played from their local copies. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** The running service, to which the playlist managers hand the playlists they load. */
    private static AudioService instance;
    /**
     * Hand-overs from loader threads are posted here, so they touch the service's state on the
     * main thread like every other command and callback.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public int queueIndex;

    private Playlist playlist;
    /**
     * Turned on by a PLAY for another playlist; decides whether the playlist handed over starts
     * playing at once.
     */
    private boolean autoPlay;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * True when the url is given straight to the player; it stays set after a stop, which is why
     * isStreaming also checks the state.
     */
    private boolean streaming;
    /**
     * Not null only between sending a load intent and the matching hand-over; the index and title
     * tell which track to start then.
     */
    private String awaitedPlaylistId;
    private int awaitedTrackIndex = -1;
    private String awaitedTitle;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Set only after the broadcaster exists, so a hand-over that finds the instance can
        // broadcast.
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        // Clears the reference only when it still points at this service, so a newer instance is
        // not lost.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 when the extra is missing.
            int index = intent.getIntExtra("com.ixlavan.s.offline.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("com.ixlavan.s.offline.extra.PLAYLIST_ID");
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                // Another playlist: it is loaded first and played once it is handed over.
                awaitedPlaylistId = playlistId;
                awaitedTrackIndex = index;
                awaitedTitle = intent.getStringExtra("com.ixlavan.s.offline.extra.TITLE");
                autoPlay = true;
                PendingIntent loadIntent = intent.getParcelableExtra("com.ixlavan.s.offline.extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent ends the wait, so a later hand-over of that id
                        // is ignored.
                        awaitedPlaylistId = null;
                    }
                }
            } else if ((state == PlaybackState.Paused) && (playlist != null) && playlist.isCurrentTrack(index)) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                // Stores the paused position in the cache entry, so a later fresh start of this
                // track seeks back to it.
                keepPosition(false);
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // A false return from moveToNext leaves playback as it is; MANUAL tells it apart from
            // an automatic advance.
            if ((playlist != null) && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if ((playlist != null) && playlist.moveToPrevious()) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    public static void onPlaylistLoaded(Playlist loaded)
    {
        handOver(loaded);
    }

    public static void onPlaylistExpanded(Playlist expanded)
    {
        handOver(expanded);
    }

    /**
     * Called from the managers' worker threads: the running service takes the playlist it waits
     * for on the main thread, and plays the awaited track when autoplay is on.
     */
    private static void handOver(final Playlist offered)
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = instance;
                // Ignores the offer when no service runs, nothing is awaited, the id differs or
                // the playlist is empty, so a stray or late load cannot replace the current
                // playlist.
                if ((service == null) || (offered == null) || (service.awaitedPlaylistId == null)
                        || !service.awaitedPlaylistId.equals(offered.id) || (offered.size() == 0)) {
                    return;
                }
                // Cleared first, so the same id offered twice, once loaded and once expanded, is
                // taken only once.
                service.awaitedPlaylistId = null;
                service.setPlaylist(offered);
                int index = service.awaitedTrackIndex;
                AudioItem item = offered.getItem(index);
                // When a title was given and the item at the index has another title, the index is
                // corrected by title. The loop keeps the last match, so among equal titles the
                // last one wins. Example: index 2, title B, items A, B, C gives index 1.
                if ((service.awaitedTitle != null) && ((item == null) || !service.awaitedTitle.equals(item.title))) {
                    for (int i = 0; i < offered.size(); i++) {
                        if (service.awaitedTitle.equals(offered.getItem(i).title)) {
                            index = i;
                        }
                    }
                }
                // Without autoplay the playlist is only installed and waits for a command.
                if (service.autoPlay) {
                    service.play(index);
                }
            }
        });
    }

    private void play(int index)
    {
        // An index the playlist rejects leaves the current player untouched.
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }
        // The outgoing track's position must be saved before currentItem and the player change, or
        // it would be filed under the new track.
        keepPosition(false);
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        releasePlayer();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // A downloaded copy comes before every other source, so a remote track plays from disk
            // once cached.
            String localPath = getDownloadedPath(currentItem.url);
            if (localPath != null) {
                player.setDataSource(localPath);
                streaming = false;
            } else if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Asset names are relative to the playlist's folder when it has one: folder music
                // and url a.mp3 open music/a.mp3.
                String path = ((folder != null) && (folder.length() > 0)) ? folder + "/" + currentItem.url : currentItem.url;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
                streaming = false;
            } else {
                player.setDataSource(currentItem.url);
                streaming = true;
            }
            // The stream type has to be set before prepareAsync to take effect.
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            setState(PlaybackState.Preparing);
            // TRACK_CHANGED goes out before preparing, so screens can show the new track while it
            // loads.
            broadcast(new Intent("com.ixlavan.s.offline.broadcast.TRACK_CHANGED"));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.error_unable_to_play, currentItem.title));
        }
    }

    /**
     * The entry must be marked downloaded and its file must still exist; when the file is gone,
     * play() falls back to the asset or the url.
     */
    private String getDownloadedPath(String url)
    {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if ((cache != null) && cache.isDownloaded(url)) {
            String path = cache.getLocalPath(url);
            if ((path != null) && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void stop()
    {
        keepPosition(false);
        releasePlayer();
        // Avoids a repeated STATE_CHANGED broadcast when already stopped.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    /**
     * Keeps where a track of the cache stands, or 0 once it ended, as its entry's progress, so that
     * it starts there the next time.
     */
    private void keepPosition(boolean ended)
    {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        // isPrepared guards getCurrentPosition, which is read only in Playing or Paused; positions
        // are kept only for downloadable tracks.
        if (isPrepared() && (cache != null) && currentItem.isDownloadable()) {
            cache.updateProgress(currentItem.url, ended ? 0 : player.getCurrentPosition());
        }
    }

    private void releasePlayer()
    {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        // The seek comes before start, so playback resumes at the kept position; a progress of 0
        // starts from the beginning.
        if ((cache != null) && currentItem.isDownloadable() && (cache.getItem(currentItem.url).progress > 0)) {
            mediaPlayer.seekTo(cache.getItem(currentItem.url).progress);
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        Intent intent = new Intent("com.ixlavan.s.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.ixlavan.s.offline.extra.NOW_PLAYING_TEXT", getString(R.string.listening_to, getTrackTitle()));
        broadcast(intent);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // Must run before releasePlayer, since isPrepared needs the player; the
        // keepPosition(false) calls in play() and stop() then find no player and leave the stored
        // 0 as it is.
        keepPosition(true);
        releasePlayer();
        // TRACK_ENDED marks an automatic advance; when the playlist gives no next track, playback
        // stops.
        if ((playlist != null) && playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        // A player in error has no position to keep.
        releasePlayer();
        // stop() finds no player, so it keeps no position and only moves the state to Stopped.
        stop();
        broadcastError(getString(R.string.error_unable_to_play, getTrackTitle()));
        // true tells MediaPlayer the error is handled, so onCompletion is not called as well.
        return true;
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null) {
            // Copied into the playlist object too, so a holder of the playlist reads the current
            // state from it.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent("com.ixlavan.s.offline.broadcast.STATE_CHANGED");
        intent.putExtra("com.ixlavan.s.offline.extra.STATE", newState.name());
        intent.putExtra("com.ixlavan.s.offline.extra.PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void broadcastError(String message)
    {
        Intent intent = new Intent("com.ixlavan.s.offline.broadcast.ERROR");
        intent.putExtra("com.ixlavan.s.offline.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        // A filter must list CATEGORY_DEFAULT to receive these broadcasts, because an intent
        // matches only filters that include all of its categories.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public String getTrackTitle()
    {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return ((currentItem.title != null) && (currentItem.title.length() > 0)) ? currentItem.title : currentItem.url;
    }

    public boolean hasTrack()
    {
        // False once a track ended or was stopped: the item stays, but the player is gone.
        return (currentItem != null) && (player != null);
    }

    private boolean isPrepared()
    {
        // Preparing is left out because a player still preparing has no position or duration to
        // read, so getDuration and getPosition give -1 then.
        return (player != null) && ((state == PlaybackState.Playing) || (state == PlaybackState.Paused));
    }

    public int getDuration()
    {
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getPosition()
    {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position)
    {
        // Ignored until prepared; POSITION_CHANGED lets screens update the position they show.
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = new Intent("com.ixlavan.s.offline.broadcast.POSITION_CHANGED");
            intent.putExtra("com.ixlavan.s.offline.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    /**
     * Preparing or playing a track.
     */
    public boolean isActive()
    {
        return (state == PlaybackState.Preparing) || (state == PlaybackState.Playing);
    }

    public boolean isStreaming()
    {
        return streaming && (state != PlaybackState.Stopped);
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    public Playlist.PlayOrder getPlayOrder()
    {
        // With no playlist, sequential order and no repeat are reported.
        return (playlist != null) ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * The screens build their command intents with these action names, which onStartCommand
     * matches.
     */
    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }
}
