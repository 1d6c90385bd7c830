/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus in
 * memory and in shared preferences, so other components can ask isLoading, isBusy or isExpanding
 * without a bound service. The static currentPlaylist links the actions. LOAD sets it, EXPAND
 * reads it and replaces it with the built version, and SAVE writes it out, so EXPAND and SAVE need
 * a prior LOAD or setCurrentPlaylist. CANCEL is handled on the main thread in onStartCommand by
 * flagging the store and builder that the worker is using.
 */
package com.ixlavan.s.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio565594_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of the service. It is set on a successful load or expansion and
     * read by the EXPAND and SAVE actions.
     */
    static private Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and set its cancel mode
     * while the worker thread is reading or writing with it.
     */
    private volatile Playlist.PlaylistStore storage;
    /**
     * Builder for the EXPAND action, kept in a field so onStartCommand and onDestroy can cancel it
     * from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent on the main thread and checked by the worker after a load and before
     * an expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus. Broadcasts put its name in their
     * STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so broadcasts stay within
     * this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an intent for starting this service to load the given playlist file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(final Context context, final String playlistFilename) {
        // Explicit intent aimed at this class, so only this service receives the LOAD action.
        final Intent result = new Intent(
            "com.ixlavan.s.offline.Audio565594.PlaylistManager.action.LOAD", null, context,Audio565594_PlaylistManager.class
        );
        result.putExtra(
            "com.ixlavan.s.offline.PlaylistManager.extra.FILENAME", playlistFilename
        );
        // A max age of 0 makes loadPlaylist skip the age check and accept a file of any age.
        // Without this extra, onHandleIntent falls back to one day.
        final long defaultMaxAge = 0;
        result.putExtra(
            "com.ixlavan.s.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultMaxAge
        );
        return result;
    }

    /**
     * Reads the file into a fresh store, stops on cancel or read error, then parses only if the
     * stored timestamp is recent enough. It returns null for a cancel, a read error, a stale file
     * or a missing file, and each case except cancel leaves its own status for the caller's
     * broadcast.
     */
    private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMilliSecs) {
        Playlist result = null;
        storage = new Playlist.PlaylistStore();
        if (null != storage) {
            try {
                // Captured before the read, so the time spent reading does not count toward the
                // file's age.
                final long currentDate = System.currentTimeMillis();
                storage.read(this, playlistFilename);

                // A read error is reported as ERROR_LOADING. The caller reports a cancel.
                if (storage.isCancelled() || storage.hasError()) {
                    if (storage.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                // The age is the time since the store's saved timestamp. It is negative if that
                // timestamp lies in the future.
                final long age = currentDate - storage.timestamp;
                // With the one-day default of 86400000, a file saved 1000 ms ago has age 1000,
                // which is in range, so the result is FRESH. A negative age counts as STALE unless
                // maxAgeMilliSecs is 0 or less.
                if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                    result = storage.parse(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist before onHandleIntent sends the
                    // PLAYLIST_LOADED broadcast.
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (final FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the last known status from the settings.
     *
     * @param context the context for opening the shared preference file.
     * @return the status or UNKNOWN if not set.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // Reads the value from shared preferences rather than the instance field, so it works from
        // any component without a running service. Enum.valueOf throws IllegalArgumentException if
        // the stored string is not a constant name.
        PlaylistStatus statusCode = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs
            = context.getSharedPreferences("com.ixlavan.s.offline.Audio565594.PlaylistManager", MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS")) {
            statusCode = PlaylistStatus.valueOf(
                prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()
                )
            );
        }
        return statusCode;
    }

    /**
     * Every action and broadcast action string in this class begins with this prefix. The extra
     * keys use a different prefix and do not.
     */
    public static String getActionPrefix() {
        return "com.ixlavan.s.offline.Audio565594.PlaylistManager.";
    }

    /**
     * Lets other classes supply the playlist that EXPAND and SAVE work on without running LOAD.
     */
    static void setCurrentPlaylist(final Playlist newCurrentPlaylist) {
        Audio565594_PlaylistManager.currentPlaylist = newCurrentPlaylist;
    }

    /**
     * Saves the provided playlist.
     * @param toSave the playlist that was expanded and should be saved.
     * @param filename the name of the file for saving.
     */
    private void savePlaylist(final Playlist toSave, final String filename) {
        // Starts as true, so a null playlist, a null filename or an empty filename goes straight
        // to the error path below.
        boolean errorSaving = true;
        if (toSave != null && filename != null && !"".equals(filename)) {
            errorSaving = false;
            // SAVING is persisted before the write, so isBusy returns true while the file is being
            // written.
            setStatus(PlaylistStatus.SAVING);

            storage = new Playlist.PlaylistStore(toSave);
            if (null == storage) {
                return;
            }

            try {
                storage.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.ixlavan.s.offline.Audio565594.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.ixlavan.s.offline.PlaylistManager.extra.FILENAME", filename);
                // Sent only after write returns without an IOException. Receivers get the filename
                // that was written.
                broadcastManager.sendBroadcast(intent);
            } catch (final IOException ex) {
                ex.printStackTrace();
                errorSaving = true;
            }
        }

        // Reports ERROR_SAVING. The filename may be null, and broadcastError then leaves the
        // FILENAME extra out.
        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the given status as last known status in the shared preferences.
     * @param status the status to remember and persist.
     */
    private void setStatus(final PlaylistStatus status) {
        // commit writes synchronously, so a readStatus from another component after this returns
        // sees the new value. Callers are on the worker thread, where blocking is acceptable.
        this.status = status;
        final SharedPreferences prefs
            = this.getSharedPreferences("com.ixlavan.s.offline.Audio565594.PlaylistManager", MODE_PRIVATE);
        if (null != prefs) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(
                    "STATUS", status.name()
                );
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error status, optionally including the filename or the playlist ID.
     * @param playlistFilename the file name that should be passed with the broadcast.
     * @param playlistId the playlist ID that should be passed with the broadcast.
     */
    private void broadcastError(final String playlistFilename, final String playlistId) {
        // The STATUS extra comes from the status field, so every caller runs setStatus with the
        // error status before calling this.
        final Intent intent = new Intent();
        intent.setAction("com.ixlavan.s.offline.Audio565594.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.ixlavan.s.offline.PlaylistManager.extra.STATUS", status.name()
        );
        if (null != playlistFilename) {
            intent.putExtra(
                "com.ixlavan.s.offline.PlaylistManager.extra.FILENAME", playlistFilename
            );
        }
        if (null != playlistId) {
            intent.putExtra(
                "com.ixlavan.s.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId
            );
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the most recent playlist used.
     * @return the playlist read last.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks whether a playlist is currently being expanded.
     * @param context the context for opening the shared preference file.
     * @return true if expanding is in progress, false otherwise.
     */
    static boolean isExpanding(final ContextWrapper context) {
        // Only EXPANDING counts here. LOADING and SAVING return false.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether a playlist is currently loading.
     * @param context the context for opening the shared preference file.
     * @return true if loading or expanding is in progress, false otherwise.
     */
    static boolean isLoading(final ContextWrapper context) {
        // EXPANDING counts as loading too, so callers waiting for a usable playlist also wait
        // during expansion.
        final PlaylistStatus statusCode = readStatus(context);
        return statusCode == PlaylistStatus.LOADING
            || statusCode == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the playlist manager is busy (saving or expanding).
     * @param context the context for opening the shared preference file.
     * @return true if expanding or saving in progress, false otherwise.
     */
    static boolean isBusy(final ContextWrapper context) {
        // Unlike isLoading, this ignores LOADING and covers only the steps that change the
        // playlist or its file.
        final PlaylistStatus statusCode = readStatus(context);
        return statusCode == PlaylistStatus.SAVING
                || statusCode == PlaylistStatus.EXPANDING;
    }

    /**
     * The string names the IntentService worker thread.
     */
    public Audio565594_PlaylistManager() {
        super("Audio565594_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a read or parse that is in progress when the service is destroyed, unless a save
        // is running. During a save the store holds the playlist being written.
        if (status != PlaylistStatus.SAVING && null != storage
                && (storage.isReading() || storage.isParsing())) {
            storage.mode = Playlist.PlaylistStore.CancelMode.CANCELLED;
        }
        if (null != expander && (expander.isAddingTracks() || expander.isBuilding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService calls this on its single worker thread, so LOAD, EXPAND and SAVE never
        // overlap with one another.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlavan.s.offline.Audio565594.PlaylistManager.action.LOAD".equals(action)) {
                // Persisted first, so isLoading is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename
                        = intent.getStringExtra("com.ixlavan.s.offline.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAgeMilliSecs
                        = intent.getLongExtra(
                            "com.ixlavan.s.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            86400000L
                );
                // An empty filename is reported as ERROR_LOADING without any attempt to read it.
                if (null == playlistFilename || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliSecs);
                    // The cancel check comes before the null check. loadPlaylist returns null on
                    // cancel without setting a status, and without this order a cancelled load
                    // would be reported as PLAYLIST_NOT_LOADED.
                    if (cancelled || (null != storage && storage.isCancelled())
                            || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename,null);
                    } else if (playlist == null) {
                        final Intent errorIntent = new Intent();
                        errorIntent
                            .setAction(
                                "com.ixlavan.s.offline.Audio565594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                            );
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(
                            "com.ixlavan.s.offline.PlaylistManager.extra.STATUS", status.name()
                        );
                        errorIntent.putExtra(
                            "com.ixlavan.s.offline.PlaylistManager.extra.FILENAME",
                            playlistFilename
                        );
                        broadcastManager.sendBroadcast(errorIntent);
                    } else if (playlist != null) {
                        final Intent resultIntent = new Intent();
                        resultIntent
                            .setAction(
                                "com.ixlavan.s.offline.Audio565594.PlaylistManager.broadcast.PLAYLIST_LOADED"
                            );
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Updated before the broadcast, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        resultIntent.putExtra(
                                "com.ixlavan.s.offline.PlaylistManager.extra.FILENAME",
                                playlistFilename
                        );
                        resultIntent.putExtra(
                                "com.ixlavan.s.offline.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id
                        );
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                }
            } else if ("com.ixlavan.s.offline.Audio565594.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND turns the metadata-only current playlist into a full one, using
                // string-array resources named by the intent extras.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // A local copy, so a later change to the static field does not alter the playlist
                // being expanded.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlistToExpand.id;
                    // The four resource ids default to 0 when missing. Each must name a
                    // string-array resource for getStringArray to return one.
                    final int filesResId
                            = intent.getIntExtra(
                                "com.ixlavan.s.offline.PlaylistManager.extra.FILES_RES_ID", 0
                            );
                    final int titlesResId
                            = intent.getIntExtra(
                                "com.ixlavan.s.offline.PlaylistManager.extra.TITLES_RES_ID", 0
                            );
                    final int descriptionsResId
                            = intent.getIntExtra(
                                "com.ixlavan.s.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                0
                            );
                    final int trackTypesResId
                            = intent.getIntExtra(
                                "com.ixlavan.s.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0
                            );
                    final String playlistFilename
                            = intent.getStringExtra("com.ixlavan.s.offline.PlaylistManager.extra.FILENAME");
                    // True only when the flag is set and the filename is not the empty string. A
                    // null filename passes this check, and savePlaylist then reports ERROR_SAVING.
                    final boolean savePlaylist
                            = !"".equals(playlistFilename)
                                && intent.getBooleanExtra(
                                    "com.ixlavan.s.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false
                            );

                    // A cancel that arrived before expansion stops the action here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander
                                = new Playlist.PlaylistBuilder(
                                    playlistToExpand.id, playlistToExpand.title
                                );
                            if (null != expander) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions
                                        = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes
                                        = resources.getStringArray(trackTypesResId);
                                // Copies the source playlist's metadata, so the built playlist
                                // keeps its description, author, category and artwork.
                                expander.description = playlistToExpand.description;
                                expander.author = playlistToExpand.author;
                                expander.category = playlistToExpand.category;
                                expander.artwork = playlistToExpand.artwork;

                                // The four arrays are passed together to addTracks, which turns
                                // them into the tracks of the new playlist.
                                playlist
                                    = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during addTracks or build takes precedence over any playlist that
                    // was produced.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before the broadcast and
                        // before any save.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent resultIntent = new Intent();
                            resultIntent
                                .setAction(
                                    "com.ixlavan.s.offline.Audio565594.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                                );
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced by the expanded version, so a later
                            // SAVE action writes the full track list.
                            currentPlaylist = playlist;
                            resultIntent.putExtra(
                                "com.ixlavan.s.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id
                            );
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                        // The save runs within this same worker call, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(playlist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.ixlavan.s.offline.Audio565594.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever is in currentPlaylist to the FILENAME extra. A null
                // playlist or filename ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlistToSave = currentPlaylist;
                final String playlistFilename
                        = intent.getStringExtra(
                            "com.ixlavan.s.offline.PlaylistManager.extra.FILENAME"
                    );
                savePlaylist(playlistToSave, playlistFilename);
            } else if ("com.ixlavan.s.offline.Audio565594.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the store and
     * builder while an earlier intent is still running on the worker. The CANCEL intent is still
     * passed to super and queued, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (null != intent && "com.ixlavan.s.offline.Audio565594.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (null != storage) {
                storage.mode = Playlist.PlaylistStore.CancelMode.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
