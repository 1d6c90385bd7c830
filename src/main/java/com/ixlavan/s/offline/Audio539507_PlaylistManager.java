package com.ixlavan.s.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles one Intent at a time on its worker thread. The status is kept in a
 * field and also in SharedPreferences, so other components can read it through readStatus(). A
 * cancel request is handled on the main thread in onStartCommand().
 */
public class Audio539507_PlaylistManager extends IntentService {
	/*
	 * A status code that is updated by the service.
	 * 
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/*
	 * Set when a cancel request has been received.
	 * 
	 */
	private volatile boolean cancelled;
	
	/* 
	 * Object used to read and write the playlist file; kept so that it can be cancelled.
	 * 
	 */
	private volatile Playlist.PlaylistStore loader;
	
	/*
	 * Object used to expand the playlist.
	 * 
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/*
	 * Notifies the UI that a Playlist has been loaded, expanded or saved, or that an error occurred.
	 * 
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/*
	 * The loaded or expanded playlist.
	 * 
	 */
	private static Playlist currentPlaylist;
	
	/*
	 * Prefix shared by the actions and broadcasts of the Playlist Manager.
	 * 
	 */
	private static final String ACTION_BASE_NAME = "com.ixlavan.s.offline.Audio539507.PlaylistManager.";
	public static String getActionPrefix() { return ACTION_BASE_NAME; }
	
	static final class Actions {
		static final String LOAD = "com.ixlavan.s.offline.Audio539507.PlaylistManager.action.LOAD";
		static final String EXPAND = "com.ixlavan.s.offline.Audio539507.PlaylistManager.action.EXPAND";
		static final String SAVE = "com.ixlavan.s.offline.Audio539507.PlaylistManager.action.SAVE";
		static final String CANCEL = "com.ixlavan.s.offline.Audio539507.PlaylistManager.action.CANCEL";
	}
	
	/**
	 * Extras use the "com.ixlavan.s.offline.PlaylistManager." prefix, not ACTION_BASE_NAME, so
	 * getActionPrefix() matches only the actions and broadcasts.
	 */
	static final class Extras {
		static final String FILENAME = "com.ixlavan.s.offline.PlaylistManager.extra.FILENAME";
		static final String MAX_AGE_MILLISECS = "com.ixlavan.s.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
		static final String STATUS = "com.ixlavan.s.offline.PlaylistManager.extra.STATUS";
		static final String PLAYLIST_ID = "com.ixlavan.s.offline.PlaylistManager.extra.PLAYLIST_ID";
		static final String FILES_RES_ID = "com.ixlavan.s.offline.PlaylistManager.extra.FILES_RES_ID";
		static final String TITLES_RES_ID = "com.ixlavan.s.offline.PlaylistManager.extra.TITLES_RES_ID";
		static final String DESCRIPTIONS_RES_ID = "com.ixlavan.s.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		static final String TRACK_TYPES_RES_ID = "com.ixlavan.s.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		static final String SAVE_AFTER_EXPANDING = "com.ixlavan.s.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	}
	
	static final class Broadcasts {
		static final String PLAYLIST_LOADED = "com.ixlavan.s.offline.Audio539507.PlaylistManager.broadcast.PLAYLIST_LOADED";
		static final String PLAYLIST_NOT_LOADED = "com.ixlavan.s.offline.Audio539507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		static final String PLAYLIST_EXPANDED = "com.ixlavan.s.offline.Audio539507.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		static final String PLAYLIST_SAVED = "com.ixlavan.s.offline.Audio539507.PlaylistManager.broadcast.PLAYLIST_SAVED";
		static final String ERROR = "com.ixlavan.s.offline.Audio539507.PlaylistManager.broadcast.ERROR";
	}
	
	public Audio539507_PlaylistManager() {
		super("Audio539507_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Actions.LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Extras.FILENAME);
				// Defaults to 1440 * 60 * 1000 = 86,400,000 ms (24 hours) when the extra is
				// absent.
				final long maxAgeMillis = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, 1440L * 60L * 1000L);
				if (filename == null || "".equals(filename)) {
					// The filename cannot be null or empty
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist streamingPlaylist = this.loadPlaylist(filename, maxAgeMillis);
					// The loader may also have been cancelled by onStartCommand() or onDestroy()
					// while read() was running, so its state is checked as well as the flag.
					if (cancelled == true || (loader != null && loader.isCancelled() == true) || (expander != null && expander.isCancelled() == true)) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (streamingPlaylist != null) {
						broadcastLoaded(filename, streamingPlaylist);
					} else {
						broadcastNotLoaded(filename);
					}
				}
			} else if (Actions.EXPAND.equals(action)) {
				/*
				 * This assumes that the currentPlaylist was loaded and now we are expanding
				 * it using resources stored in the app.
				 * 
				 */
				setStatus(PlaylistStatus.EXPANDING);
				
				// Keep the playlists separate during the expansion
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(
							null, // filename
							null);
					return;
				}
				final String masterPlaylistId = playlist.id;
				
				/*
				 * Get the resource IDs from the Intent
				 * 
				 */
				final int fileResID = 
						intent.getIntExtra(Extras.FILES_RES_ID, 0);
				final int titleResID = 
						intent.getIntExtra(Extras.TITLES_RES_ID, 0);
				final int descriptionResID = 
						intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
				final int trackTypeResID = 
						intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
				final String filename =
						intent.getStringExtra(Extras.FILENAME);
				// A null filename passes the empty check; savePlaylist() then reports
				// ERROR_SAVING.
				final boolean saveExpandedPlaylist =
						("".equals(filename) == false) &&
						intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(
							null, // filename
							playlist.id);
					return;
				}
				// When already cancelled, expansion is skipped and the result stays null.
				Playlist expandedMasterPlaylist =
						cancelled
						? null
						: expandPlaylist(
								playlist,
								fileResID,
								titleResID,
								descriptionResID,
								trackTypeResID);
				// Checked before the null result, so a cancelled expansion reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (
						expander != null &&
						expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(
							null, // filename
							masterPlaylistId);
					return;
				}
				if (expandedMasterPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(
							null, // filename
							masterPlaylistId);
					return;
				}
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedMasterPlaylist);
				// broadcastExpanded() also replaces currentPlaylist with the expanded playlist.
				broadcastExpanded(
						expandedMasterPlaylist,
						expandedMasterPlaylist.id);
				if (saveExpandedPlaylist) {
					savePlaylist(expandedMasterPlaylist, filename);
				}
			} else if (Actions.SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String savedPlaylistName = intent.getStringExtra(Extras.FILENAME);
				// With no current playlist or no filename, savePlaylist() broadcasts ERROR_SAVING.
				savePlaylist(currentPlaylist, savedPlaylistName);
			} else if (Actions.CANCEL.equals(action)) {
				/*
				 * Cancellation is handled in onStartCommand().
				 * 
				 */
			}
		}
	}

	/*
	 * Called by the Android framework when the Playlist Manager is shut down.
	 * A running read or expansion is cancelled, a save is left to finish.
	 * 
	 * (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save is never interrupted; the loader is cancelled only while it reads or parses.
		if (status != PlaylistStatus.SAVING) {
			if (
					loader != null &&
					(
							loader.isReading() ||
							loader.isParsing())) {
				loader.mode = Playlist.PlaylistStore.CancelMode.CANCELLED;
			}
		}
		if (expander != null &&
				(
						expander.isAddingTracks() ||
						expander.isBuilding())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/*
	 * Called for every start request before the Intent is queued for onHandleIntent().
	 * Handling the cancel request here lets the Playlist Manager cancel a load or an
	 * expansion that onHandleIntent() is still busy with.
	 * (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs before the Intent is queued, so the volatile flags reach a load or
			// expansion that the worker thread is already running.
			if (Actions.CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.mode = Playlist.PlaylistStore.CancelMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL Intent is still queued; onHandleIntent() does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * An initialization event that is triggered before onHandleIntent receives the first Intent
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted status, so it gives an answer even when the service is not running.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)
				? true
				: false;
	}
		
	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as saving because an expansion can end with savePlaylist().
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)
				? true
				: false;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING)
				? true
				: false;
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name and the "STATUS" key must match those used in setStatus().
		final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.ixlavan.s.offline.Audio539507.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				// Enum valueOf throws IllegalArgumentException if the stored name is not a
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent playlistIntent = new Intent(Audio539507_PlaylistManager.Actions.LOAD, null, context, Audio539507_PlaylistManager.class);
		playlistIntent.putExtra(Extras.FILENAME, filename);
		// A max age of 0 turns off the staleness check, so a stored file of any age is accepted.
		playlistIntent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
		return playlistIntent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist streamingPlaylist = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// Taken before read(), so the time spent reading does not count toward the file's
				// age.
				long currentTimeMillis = System.currentTimeMillis();
				// Read the playlist file
				loader.read(this, filename);
				// On cancel or read error no playlist is returned. A read error is reported as
				// ERROR_LOADING; the caller reports a cancel.
				if (
						loader.isCancelled() ||
						loader.hasError()) {
					streamingPlaylist = null;
					if (loader.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long timeSinceLoadMillis = currentTimeMillis - loader.timestamp;
					// A negative age (timestamp after now) also counts as stale. Example: with
					// 86,400,000 ms allowed, a file written 90,000,000 ms ago is STALE and returns
					// null.
					if (
							maxAgeMillis > 0 &&
							(timeSinceLoadMillis < 0 || timeSinceLoadMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// Parse the playlist that was just read
					streamingPlaylist = loader.parse(this);
					setStatus(PlaylistStatus.FRESH);
					
					// Hand the new playlist to the AudioService
					AudioService.onPlaylistLoaded(streamingPlaylist);
				}
			} catch (FileNotFoundException noFileException) {
				// The playlist file does not exist
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return streamingPlaylist;
	}
	
	/**
	 * The four arrays are parallel, one entry per track. Missing resource IDs default to 0, and
	 * getStringArray throws Resources.NotFoundException for an ID that does not exist; nothing
	 * here catches it.
	 */
	private Playlist expandPlaylist(
			Playlist playlistTemplate,
			int filesResID,
			int titlesResID,
			int descriptionsResID,
			int trackTypesResID) {
		Resources resources = null;
		Playlist expandedMasterPlaylist = null;
		String[] files = null;
		String[] titles = null;
		String[] descriptions = null;
		String[] trackTypes = null;
		/*
		 * Complete playlist
		 */
		resources = getResources();
		if (resources != null && playlistTemplate != null) {
			/*
			 * Create an expander to construct the final expanded playlist. 
			 * 
			 */
			expander = new Playlist.PlaylistBuilder(playlistTemplate.id, playlistTemplate.name);
			
			if (expander != null) {
				/*
				 * Read the parallel string arrays of file names, titles,
				 * descriptions and track types from the resources.
				 */
				files = resources.getStringArray(filesResID);
				titles = resources.getStringArray(titlesResID);
				descriptions = resources.getStringArray(descriptionsResID);
				trackTypes = resources.getStringArray(trackTypesResID);
				
				/*
				 * In one step
				   1.  Copy the playlist configuration values 
				   2.  Add the tracks described by the arrays 
				   3.  Build the expanded playlist 
				 * 
				 */
				final Playlist.PlaylistBuilder builder = expander;
				// Copied before addTracks() and build() so the built playlist carries the
				// template's values.
				builder.title = playlistTemplate.title;
				builder.author = playlistTemplate.author;
				builder.description = playlistTemplate.description;
				builder.artwork = playlistTemplate.artwork;
				expandedMasterPlaylist = builder.addTracks(
						files, // fileNames
						titles, // titles
						descriptions, // descriptions
						trackTypes) // track types
						.build();
			}
		}
		return expandedMasterPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (
				playlist == null ||
				filename == null ||
				"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field is replaced by a store wrapping this playlist; onDestroy() leaves it
		// running because status is SAVING.
		loader = new Playlist.PlaylistStore(playlist);
		if (loader != null) {
			try {
				loader.write(this, filename);
				// Set before the broadcast so receivers reading the status see SAVED.
				setStatus(PlaylistStatus.SAVED);
				// Playlist has been saved, notify the UI
				Intent savedIntent = new Intent();
				savedIntent.setAction(Audio539507_PlaylistManager.Broadcasts.PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);  
				savedIntent.putExtra(Audio539507_PlaylistManager.Extras.FILENAME, filename);
				broadcaster.sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only when write() threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field serves onDestroy() and the STATUS extra of broadcasts. commit() writes
	 * synchronously, so readStatus() sees the new value at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences("com.ixlavan.s.offline.Audio539507.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * currentPlaylist is set before sendBroadcast(); receivers fetch the playlist through
	 * getCurrentPlaylist() using the ID in the Intent.
	 */
	private void broadcastLoaded(String filename, final Playlist streamingPlaylist) {
		if (streamingPlaylist != null) {
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(Audio539507_PlaylistManager.Broadcasts.PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			/*
			 * This will be collected and used by the UI thread instead of 
			 * sending it through the broadcast.
			 * 
			 */
			currentPlaylist = streamingPlaylist;
			loadedIntent.putExtra(Audio539507_PlaylistManager.Extras.FILENAME, filename);
			loadedIntent.putExtra(Audio539507_PlaylistManager.Extras.PLAYLIST_ID, streamingPlaylist.id);
			broadcaster.sendBroadcast(loadedIntent);
		}
	}
	
	private void broadcastNotLoaded(final String filename) {
		Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction(Audio539507_PlaylistManager.Broadcasts.PLAYLIST_NOT_LOADED);
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra gives the reason, such as NOT_FOUND, STALE or ERROR_LOADING.
		notLoadedIntent.putExtra(Audio539507_PlaylistManager.Extras.STATUS, status.name());
		notLoadedIntent.putExtra(Audio539507_PlaylistManager.Extras.FILENAME, filename);
		broadcaster.sendBroadcast(notLoadedIntent);
	}
	
	private void broadcastExpanded(final Playlist expandedPlaylist, final String masterPlaylistId) {
		if (expandedPlaylist != null) {
			Intent expandedIntent = new Intent();
			expandedIntent.setAction(Audio539507_PlaylistManager.Broadcasts.PLAYLIST_EXPANDED);
			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);  
			/*
			 * This will be collected and used by the UI thread instead of 
			 * sending it through the broadcast.
			 * 
			 */
			currentPlaylist = expandedPlaylist;
			expandedIntent.putExtra(Audio539507_PlaylistManager.Extras.PLAYLIST_ID, masterPlaylistId);
			broadcaster.sendBroadcast(expandedIntent);
		}
	}
	
	/**
	 * Filename and playlist ID are added only when non-null, so receivers must allow for their
	 * absence.
	 */
	private void broadcastError(final String filename, final String masterPlaylistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(Audio539507_PlaylistManager.Broadcasts.ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);  
		errorIntent.putExtra(Audio539507_PlaylistManager.Extras.STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(Audio539507_PlaylistManager.Extras.FILENAME, filename);
		}
		if (masterPlaylistId != null) {
			errorIntent.putExtra(Audio539507_PlaylistManager.Extras.PLAYLIST_ID, masterPlaylistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
	
}
