/*
 * Runs an audio player screen. It shows a track list and drives playback through a bound
 * AudioService, and keeps downloaded copies in step through a bound AudioCacheService. onCreate
 * builds the playlist, either straight from resource arrays or, when some tracks are expandable,
 * by asking Audio565594_PlaylistManager to load or expand it. onStart binds both services and
 * registers local broadcast receivers, and onStop undoes all of this. Playback state, position,
 * title and playlist changes come back as broadcasts that refresh the seek bar, buttons and list
 * rows. Shuffle and repeat choices are kept in shared preferences. Ringtone, notification and
 * alarm actions must clear a write-settings check and then a storage permission check before
 * SetRingtoneService is started.
 */
package com.ixlavan.s.offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlavan.s.offline.Playlist.AdvanceReason;
import com.ixlavan.s.offline.Playlist.PlayOrder;
import com.ixlavan.s.offline.Playlist.PlaylistType;
import com.ixlavan.s.offline.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that listens to its own transport buttons and to the playlist adapter's row clicks and
 * context menu requests. Nearly every path null-checks audioService, playlist and cacheService,
 * because user input and broadcasts can arrive before either service connection completes.
 */
public class Audio565594 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener
{
	private static boolean resumeOnStart = true;
	/**
	 * Shared by all instances. isParentReachable uses it to ask whether the material theme is
	 * enabled for this activity.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
	/**
	 * Reloaded from the saved preference on every onStart.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the toast on screen
	 * instead of queueing another one.
	 */
	private Toast toast = null;
	/**
	 * Set in onServiceConnected and cleared in onDestroy. onServiceDisconnected clears only
	 * audioServiceBound, so this reference outlives a dropped connection.
	 */
	private AudioService audioService;
	/**
	 * Last text written to the title view. Several paths compare it with the no_track string to
	 * decide whether to overwrite it, and it is saved and restored across recreation.
	 */
	private String statusText;
	/**
	 * Colour from the toolbar swatch, also applied as the background of the music controls.
	 */
	private int toolbarColor;
	/**
	 * Resource id of the app label, looked up once in onCreate and used as the fallback share
	 * text.
	 */
	private int appNameId = -1;
	/**
	 * Tint for active controls. applyColors replaces these starting values from the toolbar theme
	 * or swatch.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * True only between onServiceConnected and onStop. Together with bindRequested it keeps
	 * onStart and playTrack from binding the audio service twice.
	 */
	private boolean audioServiceBound = false;
	/**
	 * Set on cache service connection and cleared in onStop, which then unbinds only when it is
	 * set.
	 */
	private boolean cacheBound;
	/**
	 * Set when bindService is called, before the connection exists, and cleared in onStop. It
	 * stops a second bind while the first is still pending.
	 */
	private boolean bindRequested = false;
	private View trackInfoView;
	private boolean playlistExpandable;
	/**
	 * These flags gate both the context menu entries and their handlers in onContextItemSelected.
	 * They start true here.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareIconEnabled = true;
	/**
	 * Visibility the blink runnable applies next to the current-time text, flipped on each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Saved scroll offset of the track info dialog, restored after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Content of the track info dialog (id 2). showTrackInfo or MetadataCallback fills it,
	 * onPrepareDialog reads it, and it is saved in the instance state so a recreated dialog shows
	 * the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched, and the task fetching it. Both are cleared when a result
	 * arrives, when the progress dialog is cancelled, or in onDestroy.
	 */
	AudioItem pendingItem;
	InfoLoadTask pendingTask;
	/**
	 * URL of the last live station whose status came back empty. It is written from the status
	 * callback, and isNewFailedUrl compares against it to skip a repeat fetch.
	 */
	volatile String lastFailedUrl;
	/**
	 * True while the track info dialog is meant to be open. Its OK and cancel handlers clear it,
	 * and onCreate uses it to load the playlist with no age limit.
	 */
	boolean trackInfoShowing;
	private AudioCacheManager cacheBinding;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Background pass that reconciles cache states with the files on disk. It is started on cache
	 * connection and cancelled in onStop.
	 */
	private Audio565594.CacheSyncTask cacheSyncTask;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Display rotation read in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is used once
	 * by whichever of onServiceConnected or refreshPlaylistView first runs with both a playlist
	 * and a service, and then reset.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Requests playback of track 0 in the same way as autoPlayTrack. onCreate sets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the framework asks for retained non-configuration state, and cleared in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Carry a ringtone request, as a type from 1 to 3 and a track index, across permission
	 * dialogs, the system settings screen and the permission callback. -1 means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Track list. onCreate sets it, and code throughout reaches the adapter through it without a
	 * null check.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * Refresh menu entry. It is null when the menu has not been built yet or the list has no
	 * expandable tracks.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that a refresh spinner was asked for while no menu item existed, so
	 * onCreateOptionsMenu can start it later. It is saved across recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * True when the playlist can be expanded, which keeps the refresh item in the options menu.
	 */
	private boolean refreshNeeded;
	/**
	 * Cached control views found lazily by id. onStop and playTrack reset some of them to null, so
	 * the next use looks them up again in the current layout.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created on the thread that builds the activity, the main thread, so callbacks from
	 * background tasks can post dialog work back to the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Connection to the audio player service. On connect it reconciles the playlist the screen
	 * shows with the one the service holds, then handles any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service, and get() can yield null. Later steps
			// check audioService for that case.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioServiceBound = true;
			// The UI is refreshed before the playlist check. If the service is paused on this
			// playlist, the current-time text starts blinking.
			refreshPlaybackUi();
			if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null) blinkTimer.start();
			// Three cases follow. The service holds a non-empty list equal to ours: adopt the
			// service's object so both sides share one current index and state. The service holds
			// nothing or an empty list: give it ours. The service holds a different list: leave
			// both alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.queueIndex = 0;
						// Autoplay is switched off so that handing over or adopting a list does
						// not start playback by itself.
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A specific track from the launching intent takes priority over the generic
				// request to play track 0. Both flags are cleared so the request runs only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Icons are redrawn from the stored preferences, which may differ from the adopted
			// service playlist's modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared. The next onStop skips unbinding unless bindRequested
			// is still set.
			audioServiceBound = false;
		}
	};
	/**
	 * Connection to the cache service. On connect it opens the shared cache file, folds in the
	 * file named after this activity, and starts a sync pass over the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.openFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio565594_cache.dat");
			// The task reaches activity state through its own field, so the field is set before
			// execute.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio565594.this;
			cacheSyncTask.execute();
		}
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// The connection's only other effect is to drop cacheBinding together with the flag.
			cacheBinding = null;
		}
	};
	/**
	 * Each tick flips the current-time text between visible and invisible. It is started when
	 * playback is paused on this playlist and stopped by stopBlink.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Moves the seek bar and current-time text to the service position, then posts itself again
	 * one second later while the service is still playing. Once playback stops, the chain ends on
	 * its own.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none. The bar gets -1 and the text
					// shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text for an item inside the listening_to string. For example, title "Song",
	 * artist "A", no album and year "1999" gives "Song (A, 1999)". An item without a title falls
	 * back to its URL. A null item, or one with neither, yields listening_to with an empty
	 * argument.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String infoText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parenthesis is added only when at least one of artist, album or year is
				// non-empty. The parts are joined with ", " in that order.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) title += ", " + album;
						if (hasYear) title += (", " + year);
					} else if (hasAlbum) {
						title += album;
						if (hasYear) title += (", " + year);
					} else if (hasYear) title += year;
					title += ")";
				}
				// Items flagged with showsUrl get their URL appended after a space.
				if (item.showsUrl()) {
					if (title.length() > 0) title += " ";
					title += item.url;
				}
				infoText = title;
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) infoText = item.url;
			}
		}
		return getString(R.string.listening_to, new Object[] { infoText });
	}

	/**
	 * Applies a ringtone request once storage access is granted. The types are 1 ringtone, 2
	 * notification and 3 alarm, and they become setAsRingtone types 1, 2 and 4. The request is
	 * stored first, so that a permission result or dialog that arrives later can still find the
	 * track index.
	 */
	private void checkStoragePermissionAndSet(int type, int index)
	{
		pendingRequestCode = type;
		pendingItemIndex = index;
		// Only when storage access is already granted does
		// the method fall through and act at once.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// If the platform wants a rationale, the explanation dialog is shown first and the
			// system request is made only from its OK button. Otherwise the request is made at
			// once.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						default:
						// Any button other than OK drops
						// the pending request so a later result cannot act on a stale index.
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							return;
						// The stored request code doubles
						// as the permission request code, which onRequestPermissionsResult
						// switches on.
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio565594.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
				return;
			}
			// The request type serves as the permission request code, so
			// onRequestPermissionsResult can tell ringtone, notification and alarm apart.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			return;
		}
		// Example: type 3 (alarm) becomes setAsRingtone(index, 4), the code ringtoneTypeName knows
		// as alarm_sound. Any other type does nothing here.
		switch (type) {
		case 1:
			setAsRingtone(index, 1);
			break;
		case 2:
			setAsRingtone(index, 2);
			break;
		case 3:
			setAsRingtone(index, 4);
		}
		// Once the action has run, the pending request is cleared so a later permission result
		// cannot repeat it.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies broadcasts from the audio service to the controls. Every broadcast is ignored unless
	 * the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaybackActive()) return;
			if ("com.ixlavan.s.offline.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.ixlavan.s.offline.extra.STATE");
				intent.getIntExtra("com.ixlavan.s.offline.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, or valueOf throws.
				switch (AudioService.PlaybackState.valueOf(state)) {
				// Preparing resets position to zero and shows the pause button, because
				// isPlaybackActive already holds here.
				case Preparing:
					if (audioService != null) setTrackTitle(audioService.getTrackTitle());
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				// Playing rebuilds the whole playback UI, which also restarts the one-second
				// progress updater.
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
				case Stopped:
					// The seek bar may have been dropped in onStop, so it is looked up again
					// before being reset.
					if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlink();
					// The title is blanked on stop only when it currently shows something other
					// than the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
					break;
				case Paused:
					updatePlayPauseButtons(false);
					// Paused starts the time blink that Preparing, Playing and Stopped stop.
					if (blinkTimer != null) blinkTimer.start();
					break;
				}
				// After any state change the rows are redrawn, so each row's playing or paused
				// marking follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.ixlavan.s.offline.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates move the bar and the current-time text together.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ixlavan.s.offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.ixlavan.s.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.ixlavan.s.offline.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows the no_track string. A text that arrives after
				// playback stopped is blanked, unless the title already reads no_track.
				if (nowPlaying == null || nowPlaying.length() == 0) nowPlaying = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) nowPlaying = "";
				setTrackTitle(nowPlaying);
			} else if (!"com.ixlavan.s.offline.broadcast.TRACK_CHANGED".equals(action)) {
				if ("com.ixlavan.s.offline.broadcast.ERROR".equals(action)) {
					String msg = intent.getStringExtra("com.ixlavan.s.offline.extra.ERROR_MESSAGE");
					if (msg != null) setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Checks every playlist row against the cache off the UI thread, fixing states whose files
	 * have gone missing or reappeared, starting queued downloads, and marking the current track.
	 * It returns whether anything changed, so onPostExecute redraws the list only when needed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio565594 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			boolean fileAvailable;
			boolean samePlaylist;
			AudioItem currentItem;
			// Without both a playlist and a bound cache service, nothing is checked and false is
			// returned.
			if (this.activity.playlist != null && this.activity.audioCacheService != null) {
				// Storage and download availability are read once per pass rather than per row.
				boolean storageAvailable = ConnectivityChecker.isStorageAvailable();
				boolean downloadAllowed = ConnectivityChecker.isDownloadAllowed();
				// With an audio service the pass also updates playing states. Without one, only
				// the file checks in the second loop run.
				if (this.activity.audioService != null) {
					// Playing-state updates apply only when the service plays this playlist.
					// Otherwise currentItem is AudioItem.empty() and no item counts as the current
					// track.
					samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = this.activity.playlist.size();
					// The loop stops early once onStop has cancelled the task.
					for (int i = 0; i < size && ! isCancelled(); ++i) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean isCurrentTrack = item.matches(currentItem);
							if (this.activity.audioCacheService.isDownloaded(url)) {
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
								if (cacheItem.cached) {
									// A file counts as present only when storage is available, the
									// cache entry has a non-empty URL, and the local path for that
									// URL exists on disk.
									fileAvailable = storageAvailable && this.activity.audioCacheService != null && cacheItem.url != null && cacheItem.url.length() > 0 && new File(this.activity.audioCacheService.getLocalPath(cacheItem.url)).exists();
									// A row marked cached whose file has vanished is marked not
									// downloaded.
									if (!fileAvailable) {
										this.activity.audioCacheService.markDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									fileAvailable = storageAvailable && this.activity.audioCacheService != null && cacheItem.url != null && cacheItem.url.length() > 0 && new File(this.activity.audioCacheService.getLocalPath(cacheItem.url)).exists();
									if (fileAvailable) this.activity.audioCacheService.markDownloaded(url, true);
									else this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued rows start downloading only when downloads are allowed,
								// and only for downloadable items that are not live streams.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) this.activity.audioCacheService.download(item.url);
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A row still shown as playing or streaming is set to STOPPED
									// when it is not the service's current track of this playlist.
									if (!samePlaylist || !isCurrentTrack) {
										this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current track in this playlist is marked STREAMING or
							// PLAYING while it plays, and PAUSED while paused. Other service
							// states leave its mark unchanged.
							if (samePlaylist && isCurrentTrack) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									else this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									changed = true;
								} else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
					return new Boolean(changed);
				}
				int size2 = this.activity.playlist.size();
				// Same file checks as the first loop, without touching playing states.
				for (int i = 0; i < size2 && ! isCancelled(); ++i) {
					AudioItem item = this.activity.playlist.getItem(i);
					if (item != null) {
						String url = item.url;
						if (this.activity.audioCacheService.isDownloaded(url)) {
							CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
							if (cacheItem.cached) {
								fileAvailable = storageAvailable && this.activity.audioCacheService != null && cacheItem.url != null && cacheItem.url.length() > 0 && new File(this.activity.audioCacheService.getLocalPath(cacheItem.url)).exists();
								if (!fileAvailable) {
									this.activity.audioCacheService.markDownloaded(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								fileAvailable = storageAvailable && this.activity.audioCacheService != null && cacheItem.url != null && cacheItem.url.length() > 0 && new File(this.activity.audioCacheService.getLocalPath(cacheItem.url)).exists();
								if (fileAvailable) {
									this.activity.audioCacheService.markDownloaded(url, true);
									changed = true;
								} else {
									this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
						}
					}
				}
				return new Boolean(changed);
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * A cancelled task does not touch the list, because its activity may already be stopped.
		 */
		@Override
		protected final void onPostExecute(Object o) {
			boolean changed = (Boolean) o;
			if (! isCancelled()) {
				if (changed && this.activity.recyclerView != null) {
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Receives results from the playlist manager service: a playlist loaded from file, a load
	 * failure that triggers expansion, a finished expansion, and errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlavan.s.offline.Audio565594.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: the service is treated as playing this
				// list when it has no list or holds one equal to the old list.
				boolean wasServicePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The current shuffle and repeat choices are copied onto the loaded list, so
				// stored preferences win over whatever the file held.
				RepeatMode repeatMode = getRepeatMode();
				PlayOrder playOrder = getShuffleMode();
				Playlist loadedPlaylist = Audio565594_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					// Order matters. The service gets the list before the adapter redraws, and the
					// list is saved last, using the modes just applied.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					// If the service was on the old list, the new one is handed over again and its
					// queue position reset.
					if (wasServicePlaying) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
					refreshPlaybackUi();
					// Same blink rule as on service connection: blink when paused on this
					// playlist.
					if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null) blinkTimer.start();
				}
			} else if ("com.ixlavan.s.offline.Audio565594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) expandPlaylist();
			else if ("com.ixlavan.s.offline.Audio565594.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasServicePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
				PlayOrder playOrder = getShuffleMode();
				Playlist loadedPlaylist = Audio565594_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (wasServicePlaying) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if (!"com.ixlavan.s.offline.Audio565594.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				if ("com.ixlavan.s.offline.Audio565594.PlaylistManager.broadcast.ERROR".equals(action)) {
					String status = intent.getStringExtra("com.ixlavan.s.offline.PlaylistManager.extra.STATUS");
					if (status != null) {
						// The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
						PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
						switch (playlistStatus) {
						default:
						case ERROR_SAVING:
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Hands the loaded playlist to the service, keeping the service's current track when it plays the same list
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Callers set the playlist field to newPlaylist before calling, so the comparison below is
		// between the service's list and the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist currentServicePlaylist = audioService.getPlaylist();
			if (currentServicePlaylist != null) {
				// Nothing happens when the service has no list: the new list is simply handed over
				// with its own index.
				Playlist.verifyState();
				if (!currentServicePlaylist.isIdenticalTo(playlist)) {
					// A service list that is neither identical nor equal to the new list belongs
					// to another playlist and is left untouched.
					if (!currentServicePlaylist.isSameAs(newPlaylist)) return;
					int playingTrackIndex = currentServicePlaylist.getCurrentIndex();
					// The service's own index is used only when the item there really is the
					// service's current item. Otherwise the item is searched for in the new list,
					// first as an item and then by URL. Example: the item at index 3 in the old
					// list, with two tracks added before it, is found at 5.
					if (playingTrackIndex == -1 || !AudioItem.isSameItem(currentServicePlaylist.getItem(playingTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentServiceItem = audioService.getCurrentItem();
						playingTrackIndex = -1;
						if (currentServiceItem != null) {
							playingTrackIndex = newPlaylist.indexOf(currentServiceItem);
							if (playingTrackIndex == -1) playingTrackIndex = newPlaylist.indexOf(currentServiceItem.url);
						}
					}
					// Only a valid index is applied. -1 leaves the new list's own current index in
					// place.
					if (newPlaylist.isValidIndex(playingTrackIndex)) newPlaylist.setCurrentIndex(playingTrackIndex);
				}
				// The new list takes the service's playback state, so rows show the right state
				// right after the swap.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.queueIndex = 0;
		}
	}

	/**
	 * Called from the stream status callback, possibly off the main thread. The pending fields are
	 * cleared at once, and the dialog work is posted to the handler.
	 */
	private void showTrackInfo(AudioItem item, StreamInfo info)
	{
		pendingTask = null;
		pendingItem = null;
		if (handler != null) handler.post(new Runnable() {
			public final void run() {
				removeDialog(3);
				String msg = "";
				// With no status data, the dialog shows only the item title and an empty status
				// section.
				if (info == null || info == StreamInfo.empty()) {
					trackInfoTitle = item.title;
					trackInfoShoutcast = msg;
				} else {
					String lineSeparator = System.getProperty("line.separator");
					// A non-empty station description is put under the title, separated by a blank
					// line.
					if (info.getDescription().length() <= 0) trackInfoTitle = item.title;
					else trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getDescription();
					// The status section joins five lines: online or offline, current and unique
					// listeners, peak, max and bitrate.
					int res = info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
					String status = Audio565594.this.getString(res);
					msg = Audio565594.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
					String peak = Audio565594.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
					String max = Audio565594.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
					String bitrate = Audio565594.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
					trackInfoShoutcast = status + lineSeparator + msg + lineSeparator + peak + lineSeparator + max + lineSeparator + bitrate;
				}
				// Artist, album and year are blanked so that values from an earlier track are not
				// shown for a stream.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				trackInfoShowing = true;
				showDialog(2);
				isNewFailedUrl(item.url);
			}
		});
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays. The manager is
	 * first given an empty list with the same id, modes and class name as the one built in
	 * onCreate, then the resource ids and the file name to save to. The refresh spinner starts
	 * immediately.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.ixlavan.s.offline.Audio565594.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio565594_PlaylistManager.class);
		com.ixlavan.s.offline.Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio565594/playlist_980935_647135_565594";
		builder.type = PlaylistType.AUTOMATIC;
		builder.playOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = this.getClass().getName();
		// The manager reads the current playlist from this static slot, so it must be set before
		// startService.
		Audio565594_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.ixlavan.s.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio565594_track_files);
		intent.putExtra("com.ixlavan.s.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio565594_track_titles);
		intent.putExtra("com.ixlavan.s.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio565594_track_descriptions);
		intent.putExtra("com.ixlavan.s.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio565594_track_types);
		intent.putExtra("com.ixlavan.s.offline.PlaylistManager.extra.FILENAME", "Audio565594_playlist.json");
		intent.putExtra("com.ixlavan.s.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Puts the playlist into the list, scrolls to the saved position, and runs a pending autoplay
	 * once the service is known.
	 */
	private void refreshPlaylistView()
	{
		if (this.recyclerView == null) return;
		// The adapter is created once. Later calls only swap in the new playlist.
		if (this.recyclerView.getAdapter() == null) this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio565594));
		else {
			PlaylistAdapter listAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (listAdapter != null) listAdapter.setPlaylist(this.playlist);
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scroll position written by saveListState in onPause, defaulting to the first row.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
				// The requested track starts when the service reports active, or when it is paused
				// on another playlist. The request is cleared either way, so it is never retried.
				if (audioService.isActive() || (audioService.isPaused() && !isPlaylistPlaying)) playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else {
				// With no specific track and no pending request there is nothing to play.
				if (!autoPlayPending) return;
				boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && !isPlaylistPlaying)) playTrack(0);
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Applies a repeat mode to the service, the local playlist, the icon and the stored
	 * preference. commit writes synchronously, so the value is on disk before the toast. Menu
	 * paths pass null text and so show no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText)
	{
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) showToast(toastText);
	}

	/**
	 * Applies a play order to the local list, then to the service's list. Turning shuffle on
	 * reshuffles the local list. The service list is reshuffled only when it does not match the
	 * local one, or when there is no local list.
	 */
	private void setShuffleMode(PlayOrder order, String toastText)
	{
		if (playlist != null) {
			playlist.playOrder = order;
			if (order == PlayOrder.SHUFFLE) playlist.shuffle();
		}
		Playlist serviceList = null;
		if (audioService != null) serviceList = audioService.getPlaylist();
		if (serviceList != null) {
			serviceList.playOrder = order;
			boolean shouldShuffle = false;
			// A service list that matches ours is taken as covered by the shuffle above and is not
			// shuffled a second time.
			if (order == PlayOrder.SHUFFLE) shouldShuffle = playlist != null ? !serviceList.matches(playlist) : true;
			if (shouldShuffle) serviceList.shuffle();
		}
		updateShuffleIcon(order);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) showToast(toastText);
	}

	/**
	 * Keeps statusText in step with the title view. The view is looked up lazily, because callers
	 * reset it to null to force a fresh lookup.
	 */
	private void setTrackTitle(String trackTitle)
	{
		this.statusText = trackTitle;
		if (this.trackTitleView == null) this.trackTitleView = (TextView) findViewById(R.id.track_title);
		if (this.trackTitleView != null) this.trackTitleView.setText(trackTitle);
	}

	private void setCurrentTimeText(String currentTime)
	{
		if (this.currentTimeView == null) this.currentTimeView = (TextView) findViewById(R.id.time_current);
		if (this.currentTimeView != null) this.currentTimeView.setText(currentTime);
	}

	private void setTotalTimeText(String totalTime)
	{
		if (this.totalTimeView == null) this.totalTimeView = (TextView) findViewById(R.id.time_total);
		if (this.totalTimeView != null) this.totalTimeView.setText(totalTime);
	}

	/**
	 * Starts playback of the given row. The index is set on the playlist, the item is fetched
	 * through the adapter, and the play action is sent with the track index. Nothing is sent when
	 * the adapter, the item or the service is missing.
	 */
	private void playTrack(int index)
	{
		if (this.playlist != null) this.playlist.setCurrentIndex(index);
		RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) audioItem = ((PlaylistAdapter) adapter).getItem(index);
		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.queueIndex = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.ixlavan.s.offline.extra.TRACK_INDEX", index);
			this.startService(intent);
			// The title view is dropped so the next title update looks it up again.
			this.trackTitleView = null;
			// Binding uses the same play intent. bindRequested
			// stops onStart from binding a second time.
			if (!this.audioServiceBound) {
				this.bindRequested = true;
				this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
			} else this.refreshPlaybackUi();
		}
	}

	/**
	 * Shows exactly one of play and pause. Pause is shown only when checkActive is true and the
	 * service is playing this playlist.
	 */
	private void updatePlayPauseButtons(boolean checkActive)
	{
		boolean active = checkActive && this.isPlaybackActive();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (active) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (active) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * SHUFFLE only changes the tint. SEQUENTIAL and any other value also restore the shuffle
	 * drawable.
	 */
	private void updateShuffleIcon(PlayOrder playOrder)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) switch (playOrder) {
		case SEQUENTIAL:
			shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		case SHUFFLE:
			shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * Each repeat mode sets its drawable: ONE_TRACK uses the repeat-one icon, ALL_TRACKS the plain
	 * repeat icon. Both get the active tint, while OFF and any other value get the inactive tint.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) switch (repeatMode) {
		case OFF:
			repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		case ONE_TRACK:
			repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
			break;
		case ALL_TRACKS:
			repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatButton.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
			repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. This is separate from the
	 * per-activity getPreferences file that saveListState uses.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.ixlavan.s.offline.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF. A stored name that is not a constant makes valueOf
	 * throw. Only if no preferences object is returned does the chain fall back to the playlist,
	 * then the service, then OFF.
	 */
	private RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = this.getPrefs();
		RepeatMode repeatMode = prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
		if (repeatMode == null) if (this.playlist != null) repeatMode = this.playlist.repeatMode;
		else if (this.audioService != null) repeatMode = this.audioService.getRepeatMode();
		else repeatMode = RepeatMode.OFF;
		return repeatMode;
	}

	/**
	 * Same lookup for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same fallback chain to the
	 * playlist, the service, then SEQUENTIAL.
	 */
	private PlayOrder getShuffleMode()
	{
		SharedPreferences prefs = this.getPrefs();
		PlayOrder playOrder = prefs != null ? PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name())) : null;
		if (playOrder == null) if (this.playlist != null) playOrder = this.playlist.playOrder;
		else if (this.audioService != null) playOrder = this.audioService.getPlayOrder();
		else playOrder = PlayOrder.SEQUENTIAL;
		return playOrder;
	}

	/**
	 * Stores the first fully visible row under listIndex, using 0 when no row is fully visible. It
	 * also stores the playlist's playback state and current index, in the per-activity preferences
	 * that refreshPlaylistView reads back.
	 */
	private void saveListState()
	{
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the manager to write the current playlist to its JSON file. The static slot must be set
	 * before startService, because the manager takes the list from there.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.ixlavan.s.offline.Audio565594.PlaylistManager.action.SAVE", null, this, Audio565594_PlaylistManager.class);
		intent.putExtra("com.ixlavan.s.offline.PlaylistManager.extra.FILENAME", "Audio565594_playlist.json");
		Audio565594_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) return;
		int viewId = view.getId();
		// Play hands the playlist to the service and starts its current track, or track 0 when
		// there is no playlist.
		if (viewId == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.queueIndex = 0;
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.ixlavan.s.offline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ixlavan.s.offline.extra.PLAYER_TYPE", 0);
				this.startService(intent);
				Audio565594.getEventName();
				this.getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (this.audioService != null) this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
		} else if (viewId == R.id.stop) {
			if (this.audioService != null) this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
		} else if (viewId == R.id.prev) {
			// When this playlist is playing, previous and next go to the service. Otherwise only
			// the local cursor moves, and the rows are redrawn to show it.
			if (this.isPlaybackActive()) this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
			else if (this.playlist != null) {
				this.playlist.moveToPrevious();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (viewId == R.id.next) {
			if (this.isPlaybackActive()) this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
			else if (this.playlist != null) {
				this.playlist.moveToNext(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (viewId == R.id.indicator_shuffle) {
			PlayOrder playOrder = this.getShuffleMode();
			// The shuffle button toggles: SEQUENTIAL becomes SHUFFLE, and any other order becomes
			// SEQUENTIAL.
			if (playOrder == PlayOrder.SEQUENTIAL) this.setShuffleMode(PlayOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			else this.setShuffleMode(PlayOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
		} else if (viewId == R.id.indicator_repeat) {
			RepeatMode repeatMode = this.getRepeatMode();
			// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
			// with a toast for each.
			switch (repeatMode) {
			case OFF:
				this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// 50 is the request code used when opening the system write-settings screen. If permission
		// was granted and a request is pending, the storage check runs next. If not, the request
		// is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) this.checkStoragePermissionAndSet(this.pendingRequestCode, this.pendingItemIndex);
			} else {
				this.pendingRequestCode = -1;
				this.pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Menu items carry the track index as item id and the action as group id. Groups 1 to 3 set
	 * ringtone, notification or alarm, 4 shares, 6 shows track info, 11 downloads then plays, 12
	 * downloads, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 restarts from
	 * zero, and 19 deletes the cached copy. Groups not listed go to super, and every listed group
	 * returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == -1) return super.onContextItemSelected(item);
		boolean trackEvent = false;
		int group = item.getGroupId();
		switch (group) {
			default:
				return super.onContextItemSelected(item);
			case 1:
				// Write-settings permission is checked before storage. Without it, the request is
				// parked and the settings screen is offered.
				if (ringtoneMenuEnabled) {
					if (this.canWriteSettings()) this.checkStoragePermissionAndSet(1, id);
					else this.requestWriteSettingsPermission(1, id);
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (this.canWriteSettings()) this.checkStoragePermissionAndSet(2, id);
					else this.requestWriteSettingsPermission(2, id);
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (this.canWriteSettings()) this.checkStoragePermissionAndSet(3, id);
					else this.requestWriteSettingsPermission(3, id);
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					Intent intent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(id);
						if (audioItem != null) {
							String songTitle = this.buildNowPlayingText(audioItem);
							// If the built text is empty, the share text falls back to
							// listening_to with the app label.
							if (songTitle.length() == 0) songTitle = this.getString(R.string.listening_to, new Object[]{AppLabel.getLabel(this, this.appNameId)});
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", songTitle);
						} else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null) this.startActivity(intent);
				}
				break;
			case 6:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null) {
						audioItem.source.isLive();
						// The item is parked so that onPrepareDialog for the progress dialog (id
						// 3) can start the matching fetch.
						this.pendingItem = audioItem;
						this.showDialog(3);
					}
				}
				break;
			case 11:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(id);
					// Only downloadable, non-live items can be downloaded for playback.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						// Two separate request codes keep the load and play PendingIntents
						// distinct, so one cannot replace the other.
						int requestCode = RequestCode.next();
						Playlist thePlaylist = this.playlist;
						String trackTitle = audioItem.title;
						Intent playIntent = new Intent("com.ixlavan.s.offline.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.ixlavan.s.offline.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.ixlavan.s.offline.extra.PLAYER_TYPE", 0);
						// The play intent carries the playlist id, manager prefix, title and a
						// PendingIntent that reloads the playlist file. This lets the service play
						// the track even if it no longer holds this list.
						if (thePlaylist != null) playIntent.putExtra("com.ixlavan.s.offline.extra.PLAYLIST_ID", thePlaylist.id);
						playIntent.putExtra("com.ixlavan.s.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio565594_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) playIntent.putExtra("com.ixlavan.s.offline.extra.TITLE", trackTitle);
						Intent loadIntent = Audio565594_PlaylistManager.createLoadIntent(this, "Audio565594_playlist.json");
						playIntent.putExtra("com.ixlavan.s.offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCode.next(), loadIntent, 0));
						PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPending != null) {
							// A bound cache service starts the download directly. Otherwise the
							// same request goes to the service by intent, with autoplay set and
							// the play PendingIntent attached.
							if (this.audioCacheService != null) this.audioCacheService.startDownload(audioItem.url, false, true, playPending);
							else {
								Intent serviceIntent = new Intent("com.ixlavan.s.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.ixlavan.s.offline.extra.FROM_URI", audioItem.url);
								serviceIntent.putExtra("com.ixlavan.s.offline.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.ixlavan.s.offline.extra.AUTOPLAY_INTENT", playPending);
								this.startService(serviceIntent);
							}
							trackEvent = true;
						} else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 12:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						// Plain download, with no autoplay. It uses the bound service when there
						// is one, or an intent otherwise.
						if (this.audioCacheService != null) this.audioCacheService.download(audioItem.url);
						else {
							Intent serviceIntent = new Intent("com.ixlavan.s.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.ixlavan.s.offline.extra.FROM_URI", audioItem.url);
							serviceIntent.putExtra("com.ixlavan.s.offline.extra.AUTOPLAY", false);
							this.startService(serviceIntent);
						}
					}
				}
				break;
			case 13:
				if (this.playlist != null && this.audioCacheService != null) {
					AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null) this.audioCacheService.cancelDownload(audioItem.url);
				}
				break;
			case 14:
			case 15:
				this.playTrack(id);
				trackEvent = true;
				break;
			case 16:
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing.
				if (this.audioService != null) if (this.playlist != null) {
					boolean isPlaylistPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
					if (isPlaylistPlaying && this.playlist.isCurrentTrack(id)) {
						this.audioService.queueIndex = 0;
						this.audioService.setAutoPlay(false);
						Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			case 17:
				if (this.audioService != null) if (this.playlist != null) {
					boolean isPlaylistPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
					if (isPlaylistPlaying && this.playlist.isCurrentTrack(id)) {
						this.audioService.queueIndex = 0;
						this.audioService.setAutoPlay(false);
						Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			case 18:
				if (this.audioService != null && this.playlist != null) {
					boolean progressReset = false;
					boolean isPlaylistPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
					// For the playing track, restart seeks the player to zero and resets stored
					// progress. For any other row only stored progress is reset, and only when the
					// cache service is bound. Rows redraw only when something was reset.
					if (isPlaylistPlaying && this.playlist.isCurrentTrack(id)) {
						this.audioService.queueIndex = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							String url = this.playlist.getItemUrl(id);
							this.audioCacheService.updateProgress(url, 0);
						}
						progressReset = true;
					} else {
						if (this.audioCacheService != null) {
							String url = this.playlist.getItemUrl(id);
							this.audioCacheService.updateProgress(url, 0);
							progressReset = true;
						}
					}

					if (progressReset) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null) {
						// Deletes through the bound cache service when there is one, otherwise by
						// a DELETE intent.
						if (this.audioCacheService != null) this.audioCacheService.deleteCached(audioItem.url);
						else {
							Intent serviceIntent = new Intent("com.ixlavan.s.offline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.ixlavan.s.offline.extra.FROM_URI", audioItem.url);
							this.startService(serviceIntent);
						}
					}
				}
				break;
		}
		if (trackEvent) {
			Audio565594.getEventName();
			this.getActivityTitleForAnalytics();
		}
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio565594_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The broadcast manager is created first because onStart uses it. The control stub is inflated
	 * before any button is looked up by id.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio565594_activity_title);
		ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout. If
			// inflation returns null, the stub is hidden.
			musicControls.setInflatedId(View.NO_ID);
			// A null inflate result hides the stub.
			if (musicControls.inflate() == null) musicControls.setVisibility(View.GONE);
		}
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton stopButton = (ImageButton) this.findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// The label id is resolved once and kept for share fallbacks.
		if (this.appNameId == -1) this.appNameId = AppLabel.getLabelResId(this);
		boolean trackInfoWasShowing = false;
		// Restores dialog content, the pending fetch, the title and the refresh flags. A saved
		// pending item counts as a dialog in progress.
		if (savedInstanceState != null) {
			this.trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoWasShowing = this.trackInfoShowing;
			this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) trackInfoWasShowing = true;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) this.setTrackTitle(this.statusText);
			this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent thisIntent = this.getIntent();
		if (thisIntent != null) {
			this.autoPlayTrack = thisIntent.getIntExtra("AutoPlayTrack", -1);
			thisIntent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		// If the manager is not already loading, the list is either loaded from file (when
		// expandable tracks exist) or built straight from the resource arrays. A manager already
		// at work is left to finish, and its broadcast supplies the list.
		if (!Audio565594_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio565594_track_types, R.array.Audio565594_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				// Maximum age for the saved playlist: 0 when the track info dialog was showing or
				// being fetched, otherwise DateUtils.DAY_IN_MILLIS.
				long age = this.trackInfoShowing || trackInfoWasShowing ? 0L : DateUtils.DAY_IN_MILLIS;
				this.loadPlaylist(age);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio565594/playlist_980935_647135_565594";
				builder = builder.addTracks(this, R.array.Audio565594_track_files, R.array.Audio565594_track_titles, R.array.Audio565594_track_descriptions, R.array.Audio565594_track_types);
				builder.type = PlaylistType.AUTOMATIC;
				builder.playOrder = this.getShuffleMode();
				builder.repeatMode = this.getRepeatMode();
				builder.className = this.getClass().getName();
				this.playlist = builder.build();
				this.refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// Flags are recomputed only on a fresh start. After recreation the restored values
				// stand.
				this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio565594_track_types, R.array.Audio565594_track_files);
				this.refreshNeeded = this.playlistExpandable;
			}
			// A running expansion gets its spinner back.
			if (Audio565594_PlaylistManager.isExpanding(this)) this.startRefreshAnimation();
		}
		// The volume keys control media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.showContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) this.lastRotation = display.getRotation();
		// -1 asks applyColors to take the colour from the toolbar theme.
		this.applyColors(-1);
	}

	/**
	 * Two managed dialogs: 2 is the track info sheet, filled in onPrepareDialog, and 3 is the
	 * indeterminate progress shown while info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
		default:
			return super.onCreateDialog(id);
		case 2:
			// The view is kept so onPrepareDialog and onSaveInstanceState can reach its fields and
			// scroll position.
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					Audio565594.this.trackInfoShowing = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					Audio565594.this.trackInfoShowing = false;
				}
			}).create();
		case 3:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(this.getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface d) {
					// Cancelling the progress dialog stops the fetch and discards the dialog, so a
					// later showDialog(3) builds a fresh one. Cleanup happens only when a task
					// exists.
					if (Audio565594.this.pendingTask != null) {
						Audio565594.this.pendingTask.cancel(true);
						Audio565594.this.pendingTask = null;
						Audio565594.this.pendingItem = null;
						Audio565594.this.removeDialog(3);
					}
				}
			});
			return dialog;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override protected boolean isParentReachable()
	{
		return Audio565594.themeHelper.isEnabledFor(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * The share entry is pinned to the action bar with its icon. The refresh entry is kept only
	 * for expandable playlists, and a spinner requested before the menu existed is started now.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareIconEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else menu.removeItem(R.id.share);
		if (this.refreshNeeded) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.refreshSpinning) this.startRefreshAnimation();
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.showContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * The fetch is cancelled, and the service reference and blink timer are dropped before the
	 * superclass tears down.
	 */
	@Override
	protected void onDestroy()
	{
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		this.blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		// The shuffle cases leave handled false, so those items also reach the superclass, whose
		// answer is returned.
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			this.saveListState();
			this.expandPlaylist();
			Audio565594.getEventName();
			this.getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share:
			String nowPlaying = "";
			// The share text prefers the service's track title, unless it is the no_track text,
			// plus the URL when the item shows it. Without a service track it uses the playlist's
			// current item. If both give nothing, it falls back to the app label.
			if (this.audioService != null && this.audioService.hasTrack()) {
				String title = this.audioService.getTrackTitle();
				if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) nowPlaying = this.getString(R.string.listening_to, new Object[]{ title });
				AudioItem audioItem = this.audioService.getCurrentItem();
				if (audioItem != null && audioItem.showsUrl()) {
					if (nowPlaying.length() > 0) nowPlaying += " ";
					nowPlaying += audioItem.url;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) nowPlaying = this.buildNowPlayingText(this.playlist.getCurrentItem());
			String songTitle = nowPlaying;
			if (nowPlaying.length() == 0) songTitle = this.getString(R.string.listening_to, new Object[]{AppLabel.getLabel(this, this.appNameId)});
			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", songTitle);
			this.startActivity(shareIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			this.setShuffleMode(PlayOrder.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			this.setShuffleMode(PlayOrder.SHUFFLE, null);
			break;
		case R.id.stop:
			if (this.audioService != null) this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			handled = true;
			break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) return true;
			return false;
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		// The list position is saved on every pause, so refreshPlaylistView can restore it.
		super.onPause();
		this.saveListState();
		this.retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Each section of the info sheet (artist, album, year, stream status, description) is
		// shown only when its text is non-empty. A missing title shows track_has_no_title.
		if (id == 2) {
			if (!this.trackInfoShowing || this.trackInfoView == null) return;
			TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
			if (textView != null) textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (artistText != null) artistText.setVisibility(View.GONE);
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) albumHeading.setVisibility(View.GONE);
				if (albumLine != null) albumLine.setVisibility(View.GONE);
				if (albumText != null) albumText.setVisibility(View.GONE);
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) yearHeading.setVisibility(View.GONE);
				if (yearLine != null) yearLine.setVisibility(View.GONE);
				if (yearText != null) yearText.setVisibility(View.GONE);
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					// The scroll is restored in a post, after the view has been laid out with its
					// new text.
					if (scrollView != null) scrollView.post(new Runnable() {
						@Override
						public final void run() {
							scrollView.scrollTo(0, Audio565594.this.trackInfoScrollY);
						}
					});
				}
			} else {
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null) descriptionText.setVisibility(View.GONE);
			}
		} else if (id == 3) {
			AudioItem audioItem = this.pendingItem;
			if (audioItem != null) {
				// For a live station, the status is fetched only if its URL differs from lastFailedUrl,
				// the last station that returned nothing. Otherwise empty info is shown at once.
				if (audioItem.source.isLive()) {
					if (this.isNewFailedUrl(audioItem.url)) {
						this.pendingItem = audioItem;
						RadioStatusCallback statusCallback = new RadioStatusCallback(audioItem);
						StreamInfoTask statusTask = new StreamInfoTask(statusCallback);
						this.pendingTask = statusTask;
						statusTask.execute(new String[] { audioItem.url });
						return;
					}
					this.showTrackInfo(audioItem, StreamInfo.empty());
					return;
				}
				this.pendingItem = audioItem;
				MetadataCallback callback = new MetadataCallback(audioItem);
				if (audioItem.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(callback);
					this.pendingTask = assetTask;
					try {
						String assetFileName = audioItem.url;
						// Assets live under the playlist's folder when one is set. For example,
						// folder "music" and URL "a.mp3" open "music/a.mp3".
						if (this.playlist != null && this.playlist.folder != null && !"".equals(this.playlist.folder)) assetFileName = this.playlist.folder + "/" + assetFileName;
						assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetFileName) });
					}
					catch (IOException exception) {
						exception.printStackTrace();
						this.pendingTask = null;
						this.pendingItem = null;
						if (this.handler != null) this.handler.post(new CantGetTrackInfo(audioItem));
					}
				} else {
					UrlMetadataTask urlTask = new UrlMetadataTask(callback);
					this.pendingTask = urlTask;
					urlTask.execute(new String[] { audioItem.url });
				}
			} else if (this.handler != null) handler.post(new CantGetTrackInfo(null));
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Ticks the sub-menu entries that match the stored shuffle and repeat modes each time the
		// menu opens.
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		PlayOrder playOrder;
		if (modeItem != null) {
			SubMenu sub = modeItem.getSubMenu();
			if (sub != null) {
				playOrder = this.getShuffleMode();
				MenuItem subItem = sub.findItem(playOrder == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null) subItem.setChecked(true);
			}
		}
		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null) {
			SubMenu sub = modeItem.getSubMenu();
			if (sub != null) {
				RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				}
				MenuItem subItem = sub.findItem(itemId);
				if (subItem != null) subItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the ones checkStoragePermissionAndSet uses, and they map to
		// setAsRingtone types 1, 2 and 4. The pending request is cleared whatever the code and
		// whether or not permission was granted.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) this.setAsRingtone(this.pendingItemIndex, 1);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) this.setAsRingtone(this.pendingItemIndex, 2);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) this.setAsRingtone(this.pendingItemIndex, 4);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are re-synced here, based on the manager's last recorded
		// status. EXPANDED triggers a fresh expansion, SAVED a load limited to a day's age.
		if (this.playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus state = Audio565594_PlaylistManager.readStatus(this);
			if (state == PlaylistStatus.EXPANDED) this.expandPlaylist();
			else if (state == PlaylistStatus.SAVED) this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Records that the instance is being kept across a configuration change.
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The pending item is saved only while a fetch is in flight, and onCreate treats its
		// presence as a dialog to restore.
		if (this.pendingItem != null) outState.putParcelable("GettingTrackInfo", this.pendingItem);
		outState.putString("LastBad7Html", this.lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
		// The scroll offset is read from the live dialog view, because trackInfoScrollY is not
		// updated while scrolling.
		if (this.trackInfoShowing && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Binds the audio service with the START action unless a bind is already done or pending,
		// binds the cache service, and registers the three receivers. Each receiver is created
		// only when its field is null, so nothing is registered twice.
		this.playbackMode = PodcastPreferences.getPlaybackMode(this);
		if (!this.audioServiceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent audioIntent = new Intent("com.ixlavan.s.offline.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.ixlavan.s.offline.extra.PLAYER_TYPE", 0);
			this.bindService(audioIntent, this.audioConnection, BIND_AUTO_CREATE);
		}
		if (!this.cacheBound) this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
		IntentFilter audioFilter;
		if (this.audioServiceReceiver == null) {
			audioFilter = new IntentFilter("com.ixlavan.s.offline.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.ixlavan.s.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.ixlavan.s.offline.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.ixlavan.s.offline.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.ixlavan.s.offline.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
		}
		if (this.ringtoneReceiver == null) {
			audioFilter = new IntentFilter("com.ixlavan.s.offline.SetRingtoneService.RINGTONE_SET");
			audioFilter.addAction("com.ixlavan.s.offline.SetRingtoneService.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) this.broadcastManager.registerReceiver(this.ringtoneReceiver, audioFilter);
		}
		if (this.playlistReceiver == null) {
			audioFilter = new IntentFilter("com.ixlavan.s.offline.Audio565594.PlaylistManager.broadcast.PLAYLIST_LOADED");
			audioFilter.addAction("com.ixlavan.s.offline.Audio565594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			audioFilter.addAction("com.ixlavan.s.offline.Audio565594.PlaylistManager.broadcast.PLAYLIST_SAVED");
			audioFilter.addAction("com.ixlavan.s.offline.Audio565594.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			audioFilter.addAction("com.ixlavan.s.offline.Audio565594.PlaylistManager.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) this.broadcastManager.registerReceiver(this.playlistReceiver, audioFilter);
		}
		// The UI is refreshed now, before the connection arrives, so the controls show the reset
		// state while there is no service.
		this.refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is saved here unless the manager is still busy with it.
		if (this.playlistExpandable) {
			boolean manipulating = Audio565594_PlaylistManager.isBusy(this);
			if (!manipulating) this.savePlaylist();
		}
		// The sync task is cancelled so its onPostExecute leaves the list alone after stop.
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// Unbinding resets both flags so that the next onStart binds again. A bind still waiting
		// for its connection is undone too.
		if (this.audioServiceBound || this.bindRequested) {
			// Unbinding resets both flags so that the next onStart binds again. A bind still
			// waiting for its connection is undone too.
			this.unbindService(this.audioConnection);
			this.audioServiceBound = false;
			this.bindRequested = false;
		}
		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Cached views are dropped so they are looked up again after restart.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// A swatch colour of -1 keeps the current control background.
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (musicControls != null) musicControls.setBackgroundColor(this.toolbarColor);
		}
		this.applyColors(textColor);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * -1 means use the toolbar theme's text colour. The theme's secondary text colour becomes the
	 * inactive colour used for the shuffle and repeat indicators.
	 */
	private void applyColors(int accentColor)
	{
		int themeId;
		if (accentColor == -1) {
			themeId = ThemeAttrs.resolveId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				accentColor = ThemeAttrs.extractColor(ThemeAttrs.obtainStyle(this, themeId));
				this.activeColor = accentColor;
			}
		} else this.activeColor = accentColor;
		// Inactive falls back to the active colour when the toolbar theme cannot be resolved.
		this.inactiveColor = this.activeColor;
		themeId = ThemeAttrs.resolveId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.obtainStyle(this, themeId), this.activeColor);
		}
		ImageView playButton = (ImageView) this.findViewById(R.id.play);
		if (playButton != null) playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitleText = (TextView) this.findViewById(R.id.track_title);
		if (trackTitleText != null) trackTitleText.setTextColor(this.activeColor);
		TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
		if (currentTimeText != null) currentTimeText.setTextColor(this.activeColor);
		ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
		if (prevButton != null) prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		ImageView nextButton = (ImageView) this.findViewById(R.id.next);
		if (nextButton != null) nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
		if (totalTimeText != null) totalTimeText.setTextColor(this.activeColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Closes the progress dialog and toasts unable_to_get_track_info with the item title, or an
	 * empty string when there is no item.
	 */
	private class CantGetTrackInfo implements Runnable
	{
		private AudioItem audioItem;

		public CantGetTrackInfo(AudioItem audioItem) {
			this.audioItem = audioItem;
		}

		public void run() {
			Audio565594.this.removeDialog(3);
			Toast.makeText(Audio565594.this, Audio565594.this.getString(R.string.unable_to_get_track_info, new Object[] { this.audioItem != null ? this.audioItem.title : "" }), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Receives a live station's status. An empty result is remembered in lastFailedUrl before the
	 * dialog is shown.
	 */
	private class RadioStatusCallback implements StreamInfoTask.Listener
	{
		private AudioItem audioItem;

		public RadioStatusCallback(AudioItem audioItem) {
			this.audioItem = audioItem;
		}

		@Override
		public void onStreamInfoLoaded(StreamInfo streamInfo) {
			// Remember a station whose status page gave nothing, so it is not fetched again
			if (streamInfo == null || streamInfo == StreamInfo.empty()) Audio565594.this.lastFailedUrl = this.audioItem.url;
			Audio565594.this.showTrackInfo(this.audioItem, streamInfo);
		}
	}

	/**
	 * Receives tags read from an asset or URL and fills the info dialog from them.
	 */
	private class MetadataCallback implements MetadataTask.Listener
	{
		private AudioItem audioItem;

		public MetadataCallback(AudioItem audioItem) {
			this.audioItem = audioItem;
		}

		@Override
		public void onMetadataLoaded(String title, String artist, String album, String year) {
			// Any tag opens the dialog, with the item's own title when the tags hold none. No tag
			// at all posts the error toast instead.
			Audio565594.this.pendingTask = null;
			Audio565594.this.pendingItem = null;
			if (title == null && artist == null && album == null && year == null) {
				if (Audio565594.this.handler != null) Audio565594.this.handler.post(new CantGetTrackInfo(this.audioItem));
				return;
			}
			Audio565594.this.removeDialog(3);
			// Example: tags with no title but artist "A" show the item's own title with artist A.
			Audio565594.this.trackInfoTitle = title != null && title.length() > 0 ? title : this.audioItem.title;
			Audio565594.this.trackInfoArtist = artist;
			Audio565594.this.trackInfoAlbum = album;
			Audio565594.this.trackInfoYear = year;
			Audio565594.this.trackInfoShoutcast = "";
			Audio565594.this.trackInfoDescription = this.audioItem.description;
			Audio565594.this.trackInfoScrollY = 0;
			Audio565594.this.trackInfoShowing = true;
			Audio565594.this.showDialog(2);
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist, passing the maximum age the caller allows.
	 * The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.ixlavan.s.offline.Audio565594.PlaylistManager.action.LOAD", null, this, Audio565594_PlaylistManager.class);
		intent.putExtra("com.ixlavan.s.offline.PlaylistManager.extra.FILENAME", "Audio565594_playlist.json");
		intent.putExtra("com.ixlavan.s.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	@Override
	public final void onPlaylistItemClick(int index)
	{
		// Negative indices from the adapter are ignored.
		if (index < 0) return;
		this.playTrack(index);
		Audio565594.getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for a valid row. Every entry uses the action as group and the
	 * track index as item id, the pair onContextItemSelected decodes. The ringtone entry appears
	 * only on devices with a phone.
	 */
	@Override
	public final void onCreatePlaylistItemContextMenu(ContextMenu menu, int trackIndex)
	{
		if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = this.playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (this.ringtoneMenuEnabled && this.isPhoneAvailable()) menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			if (this.notificationMenuEnabled) menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			if (this.alarmMenuEnabled) menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			if (this.shareMenuEnabled) menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	private static String getEventName()
	{
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Dismissing
	 * the dialog any other way goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * True when the service is bound and its playlist is equal, by isSameAs, to the one on this
	 * screen.
	 */
	private boolean isPlaybackActive()
	{
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * True when the URL differs from lastFailedUrl. A null URL always gives false.
	 */
	private boolean isNewFailedUrl(String sourceUrl)
	{
		boolean isNew = false;
		if (sourceUrl != null) {
			if (!sourceUrl.equals(this.lastFailedUrl)) isNew = true;
		}
		return isNew;
	}

	private void stopBlink()
	{
		// Only stops and restores visibility when the time view has been found, so the text is
		// never left hidden by a half-finished blink.
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startRefreshAnimation()
	{
		// Without a menu item yet, the request is recorded in refreshSpinning and replayed by
		// onCreateOptionsMenu.
		boolean needAction = true;
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			needAction = false;
		}
		this.refreshSpinning = needAction;
	}

	private void stopRefreshAnimation()
	{
		if (this.refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		this.refreshSpinning = false;
	}

	/**
	 * Re-reads the service and redraws the controls. With no service, or a service on another
	 * playlist, everything is reset to zeros and no_track. Otherwise the bar, times and title
	 * follow the service, and the progress updater is scheduled while it plays.
	 */
	private void refreshPlaybackUi()
	{
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService == null) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlink();
				RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
				if (listAdapter != null) listAdapter.notifyDataSetChanged();
			} else if (!this.isPlaybackActive()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlink();
				RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
				if (listAdapter != null) listAdapter.notifyDataSetChanged();
			} else {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The service title is taken only when no title view is cached yet or the
					// title still reads no_track, so a title a broadcast set is not overwritten.
					if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) this.setTrackTitle(this.audioService.getTrackTitle());
					int currentPosition = this.audioService.getPosition();
					String positionText = "0:00";
					if (currentPosition != -1) {
						this.seekBar.setProgress(currentPosition);
						positionText = TimeFormat.format(currentPosition);
					} else this.seekBar.setProgress(0);
					this.setCurrentTimeText(positionText);
					int trackDuration = this.audioService.getDuration();
					String durationText = "0:00";
					// A duration of -1 shows "0:00".
					if (trackDuration != -1) durationText = TimeFormat.format(trackDuration);
					this.setTotalTimeText(durationText);
					if (this.audioService.isPlaying()) this.seekBar.postDelayed(this.progressUpdater, 1000L);
				} else this.seekBar.setProgress(0);
				// A new listener replaces any earlier one each time the UI is refreshed.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public final void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
						// Only user drags seek. Progress that code sets does not. Seeking also
						// requires this playlist to be the one playing, but the time text follows
						// the drag either way.
						if (fromUser && audioService != null) {
							if (isPlaybackActive()) audioService.seekTo(progress);
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					public final void onStartTrackingTouch(SeekBar arg0) {
					}

					public final void onStopTrackingTouch(SeekBar arg0) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
		}
	}

	/**
	 * Parks the request, then offers the system write-settings screen for this package. Its result
	 * comes back to onActivityResult with code 50, and declining clears the parked request.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		this.pendingRequestCode = type;
		this.pendingItemIndex = index;
		this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				default:
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					return;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.ixlavan.s.offline"));
					startActivityForResult(intent, 50);
					return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Type is 1 (ringtone), 2 (notification) or 4 (alarm). The request is rejected with a toast
	 * when storage is not mounted, there is no playlist, the index is invalid, the item is a live
	 * stream, or a ringtone is asked for on a device without a phone. Otherwise SetRingtoneService
	 * receives the item, the playlist folder and the type.
	 */
	private void setAsRingtone(final int index, final int type)
	{
		String storageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.ringtoneTypeName(type) }), Toast.LENGTH_LONG).show();
		} else if (this.playlist != null) {
			AudioItem audioItem = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
			// Notification and alarm sounds are allowed without a phone. Only type 1 needs one.
			if (audioItem != null) if (!audioItem.source.isLive()) if (!this.isPhoneAvailable() && type == 1) Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			else {
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.ixlavan.s.offline.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.ixlavan.s.offline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
				intent.putExtra("com.ixlavan.s.offline.SetRingtoneService.RINGTONE_TYPE", type);
				this.startService(intent);
			} else Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.ringtoneTypeName(type) }), Toast.LENGTH_LONG).show();
			else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		// Before Android M the write-settings check does not exist, so the answer is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) canWrite = Settings.System.canWrite(this);
		return canWrite;
	}

	private boolean isPhoneAvailable()
	{
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE counts as no
		// phone.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Accepts the setAsRingtone codes 1, 2 and 4, and throws for anything else, including the menu
	 * type 3 before it is mapped to 4.
	 */
	private String ringtoneTypeName(int type) {
		int resId;
		switch (type) {
		case 1:
			resId = R.string.ringtone;
			break;
		case 2:
			resId = R.string.notification_sound;
			break;
		case 4:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return this.getString(resId);
	}

	/**
	 * Empty or null messages are ignored. The shared Toast gets the new text and is shown again.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}
}
