/*
 * Shows a list of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * playback through a bound AudioService and download state through a bound AudioCacheService. The
 * playlist is either built straight from resource arrays or obtained from
 * Audio539507_PlaylistManager, a started service that loads, expands and saves it and reports back
 * through local broadcasts. The `playlist` field is the shared state: when it matches the
 * service's playlist, the service object is adopted or replaced, and most UI updates only react
 * while the two match. onStart binds both services and registers the receivers, and onStop undoes
 * all of that and saves an expandable playlist. Once the cache service connects, a background task
 * reconciles each item's cache state with the files on disk and with the player. The track-info
 * dialogs fetch metadata asynchronously and rebuild themselves from saved fields after a restart.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

import java.io.File;
import java.io.IOException;

/**
 * Besides hosting the screen, the activity is the click listener for every music-control button
 * and the item-click and context-menu listener passed to the PlaylistAdapter it creates in
 * refreshPlaylistView.
 */
public class Audio539507 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener
{
    // Themes
    private static boolean initialized = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the "material" theme
     * is enabled for this activity.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    // Menu groups
    private static final int MG_RINGTONE = 1;
    /**
     * Context-menu items use one of these as the group id and the playlist position as the item
     * id, and onContextItemSelected dispatches on the group. Groups 11 to 19 are handled there as
     * well, and each of them reads the position from the item id in the same way.
     */
    private static final int MG_NOTIFICATION = 2;
    private static final int MG_ALARM = 3;
    private static final int MG_SHARE = 4;
    private static final int MG_TRACK_INFO = 6;
    private static final int MG_DOWNLOAD_AND_PLAY = 11;
    private static final int MG_DOWNLOAD = 12;
    private static final int MG_CANCEL_DOWNLOAD = 13;
    private static final int MG_PLAY = 14;
    private static final int MG_PLAY_CACHED = 15;
    private static final int MG_PAUSE = 16;
    private static final int MG_STOP = 17;
    private static final int MG_RESET = 18;
    private static final int MG_DELETE_DOWNLOAD = 19;

    // Dialog IDs
    private static final int DI_TRACK_INFO = 2;
    /**
     * DI_GETTING_TRACK_INFO shows a progress dialog, and its onPrepareDialog pass starts the
     * metadata fetch. When the fetch finishes, that dialog is removed and DI_TRACK_INFO is shown
     * with the results.
     */
    private static final int DI_GETTING_TRACK_INFO = 3;

    // Permission request codes
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    /**
     * The values are stored in permissionRequestCode and passed as the request code to
     * requestPermissions. setRingtoneWithPermission and onRequestPermissionsResult map each one
     * back to the matching RingtoneManager type.
     */
    private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_ALARM = 3;

    /**
     * Passed to startActivityForResult for the system write-settings screen and matched again in
     * onActivityResult. The storage permission codes arrive through onRequestPermissionsResult
     * instead.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    // Toolbar tinting
    private int toolbarColor; // The background color of the music controls, taken from the toolbar swatch

    // Helper variables
    private View trackInfoView;

    // Playlist views/adaptors
    protected RecyclerView                  playlistView;
    /**
     * Used to record the first completely visible row in savePlaybackState and to scroll back to
     * it in refreshPlaylistView.
     */
    protected LinearLayoutManager           layoutManager;

    // Dialog/show state
    boolean                 showingTrackInfo;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState reads it from the live
     * scroll view, and onPrepareDialog reapplies it after a restart.
     */
    int                     trackInfoScrollY;
    /**
     * These strings hold the content of the track-info dialog. They are filled by
     * fillStreamTrackInfo or by the metadata listener and saved in the instance bundle. A null or
     * empty value hides that section in onPrepareDialog.
     */
    String                  trackInfoTitle;
    String                  trackInfoAlbum;
    String                  trackInfoArtist;
    String                  trackInfoYear;
    String                  trackInfoShoutcast;
    String                  trackInfoDescription;

    // Data
    private int                             autoPlayTrack = -1;
    /**
     * autoPlayTrack holds the AutoPlayTrack intent extra, or -1 for none. When it is set, it wins
     * over this flag, which instead starts the first track. Both are consumed once, either when
     * the service connects or in refreshPlaylistView, whichever runs with both a playlist and a
     * service present.
     */
    private boolean                         autoStartPending;
    private Playlist                        playlist;
    /**
     * True when the track resource arrays contain expandable tracks. In that case the playlist
     * comes from the playlist manager rather than being built directly, onStop saves it, and
     * onRestart may reload or re-expand it.
     */
    private boolean                         playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is restored from the bundle
     * so that a recreated activity keeps the same menu.
     */
    private boolean                         needRefreshAction;
    /**
     * Records that expandRefreshAction ran before the menu existed. onCreateOptionsMenu then
     * expands the item once refreshMenuItem has been found.
     */
    private boolean                         refreshActionPending;

    // Metadata
    AudioItem               pendingTrackItem;
    /**
     * The running metadata or stream-info fetch. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared when a result is shown.
     */
    InfoLoadTask            metadataTask;
    /**
     * URL of the last live stream whose info came back empty; onPrepareDialog does not query that
     * URL again. It is volatile because it is written from a task callback and read on the UI
     * thread, and it is saved under the LastBad7Html key.
     */
    volatile String         lastFailedUrl;

    // Preferences
    private boolean         ringtoneMenuEnabled = true;
    /**
     * These flags gate which context-menu entries are added and whether the matching selections
     * act at all. All of them start enabled.
     */
    private boolean         notificationMenuEnabled = true;
    private boolean         alarmMenuEnabled = true;
    private boolean         shareMenuEnabled = true;
    private boolean         shareActionEnabled = true;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlaybackMode    playbackMode = PlaybackMode.STREAM;
    private Toast           toast = null;
    /**
     * Both fields use -1 to mean nothing pending. The decline and cancel handlers,
     * onRequestPermissionsResult and a refused write-settings result all reset both, and
     * onActivityResult resumes only when neither is -1.
     */
    private int             permissionRequestCode = -1; // for storing Android M+ permission request code
    private int             pendingItemIndex = -1;   // for storing Android M+ settings write permission request data for the selected item
    /**
     * Resource id of the app's label, looked up once in onCreate. The share actions use it to
     * build fallback text when no track text exists.
     */
    int                     appNameId = -1;

    // Helper objects
    private AudioCacheManager     serviceHolder;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Most callers check
     * it for null because the binding may not have completed yet.
     */
    private AudioService          audioService;
    private AudioCacheService     cacheService;
    private MenuItem              refreshMenuItem;
    /**
     * Set when the activity hands back a non-configuration instance and cleared again in onPause.
     */
    private boolean               retainingConfig;
    /**
     * Created each time the cache service connects, and cancelled and dropped in onStop.
     */
    private CacheSyncTask         cacheSyncTask;
    /**
     * Local broadcast manager through which all three receivers are registered and unregistered.
     * It is obtained in onCreate, before onStart uses it.
     */
    private LocalBroadcastManager broadcastManager;

    // Setup
    private int activeColor = -536870913;
    /**
     * Tints for enabled controls and for shuffle or repeat when off. applyToolbarTheme overwrites
     * them when a toolbar theme resolves or an accent color is supplied.
     */
    private int inactiveColor = -536870913;
    /**
     * serviceBindStarted is set as soon as bindService is called, and serviceBound only once the
     * connection arrives. onStart skips binding while either is set, and onStop unbinds when
     * either is set, so a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBindStarted = false;

    /**
     * Set on connection and cleared on disconnect or in onStop. onStart binds the cache service
     * only while this is false.
     */
    private boolean cacheServiceBound;
    /**
     * Last text put in the title view, kept even when the view is missing. Several paths compare
     * it with the no_track string to decide whether a service title may overwrite it, and it is
     * saved in the instance bundle.
     */
    private String statusText;

    // Broadcast receivers for receiving status updates from the services
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Each receiver is null while unregistered. onStart creates and registers it only when null,
     * and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // UI
    private boolean titleVisible = false;

    // Views
    private SeekBar seekBar;
    /**
     * These views are looked up lazily on first use. onStop drops trackTitleText and seekBar so
     * that the next use finds them again in the current layout.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Handler
    private final Handler uiHandler = new Handler();

    /**
     * Rotation of the default display, recorded once in onCreate; -1 means it could not be read.
     */
    private int displayRotation = -1;

    /*
     * Service connections
     */

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        // Runs on the UI thread once AudioService is bound. It syncs the UI, picks which playlist
        // the activity and service share, and then starts any pending auto-play.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference whose get() may return null, so every later use in
            // this method checks audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refresh the UI based on what the service is doing
            refreshPlaybackUi();

            // A paused track on our playlist makes the current-time label blink, matching what the
            // Paused broadcast does.
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startTitleBlink();
            }

            // Use the service's playlist, if it matches ours; otherwise hand ours to the service
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already has a non-empty playlist that isSameAs ours, the activity
                // adopts the service's object so that both work on one instance. A different
                // non-empty playlist is left playing untouched. An empty or missing one is
                // replaced by ours.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Handing a playlist to the service is followed by resetting queueIndex to
                        // 0 and turning auto-play off, the same sequence used elsewhere in this
                        // class.
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);

                        // Refresh the list view with the service's playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A specific track from the intent takes precedence over starting at the first
                // track. Both markers are cleared so the play happens once per launch.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrackAt(0);
                    autoStartPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cache data file is opened first so that the older per-activity file can be
            // merged into it and deleted. Only then does the sync task start, so it sees the
            // merged entries.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.openFile("audio_cache.dat");
            // Merge information from the old cache file, and delete it, if it exists
            cacheService.mergeAndDelete("Audio539507_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio539507.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            // Clears the holder when the cache service goes away; the cacheService reference
            // itself is kept.
            serviceHolder = null;
        }
    };

    /*
     * Runnables
     */

    // Toggles the current time text on and off while playback is paused
    private Blinker titleBlinker = new Blinker(new Runnable()
    {
        // Each run flips the current-time label between visible and invisible. titleVisible holds
        // the state to apply on the next run, and the Blinker passed this runnable decides how
        // often it runs.
        @Override
        public void run()
        {
            if (currentTimeText != null) {
                if (titleVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    private Runnable seekBarUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Without a service the updater stops and does not reschedule itself.
            // refreshPlaybackUi posts it again later.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                // A position of -1 means the service has none, and the label then shows 0:00.
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // reschedule
                if (audioService.isPlaying()) {
                    // Reposts itself every 1000 ms only while the service is playing. A pause or
                    // stop lets the loop lapse until refreshPlaybackUi posts it again.
                    seekBar.postDelayed(seekBarUpdater, 1000L);
                }
            }
        }
    };

    /*
     * BroadcastReceivers
     */

    /**
     * Receives the results of setting a sound; none of them needs an action here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * The ringtone service reports success and errors here, and no UI change follows either
         * result.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receive broadcasts from playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlavan.s.offline.Audio539507.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before `playlist` is replaced, so it compares the service's list with
                // the one currently shown. It is false when there is no service or when the
                // service holds a different list, and true when the service holds no list at all.
                boolean sameAsServicesPlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    sameAsServicesPlaylist = false;
                }
                // The current shuffle and repeat settings are read before the swap and written
                // onto the loaded playlist, so a file saved with other modes does not override the
                // user's choice.
                Playlist.RepeatMode currentMode = getRepeatMode();
                Playlist.PlayOrder currentOrder = getShuffleMode();
                // The manager hands the loaded playlist over through a static slot rather than the
                // intent. A null slot leaves the current playlist in place.
                Playlist loadedPlaylist = Audio539507_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentMode;
                    playlist.playOrder = currentOrder;
                    // syncServicePlaylist may carry the service's current track index and playback
                    // state into the loaded playlist before it is shown.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();

                    // The loaded playlist is written back to its JSON file through the manager's
                    // SAVE action.
                    savePlaylistToFile();

                    // The flag can only be true when audioService is non-null, so the service is
                    // present here.
                    if (sameAsServicesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }

                    refreshPlaybackUi();

                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.ixlavan.s.offline.Audio539507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing or stale saved playlist triggers a fresh expansion from the resource
                // arrays.
                requestPlaylistExpand();
            }
            else if ("com.ixlavan.s.offline.Audio539507.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as the loaded case, but without saving, because the expand
                // request already asks the manager to save afterwards, and without refreshing the
                // playback UI. The refresh spinner is collapsed whether or not a playlist came
                // back.
                boolean sameAsServicesPlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    sameAsServicesPlaylist = false;
                }
                Playlist.RepeatMode currentMode = getRepeatMode();
                Playlist.PlayOrder currentOrder = getShuffleMode();
                Playlist loadedPlaylist = Audio539507_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentMode;
                    playlist.playOrder = currentOrder;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();

                    if (sameAsServicesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                collapseRefreshAction();
            }
            else if (!"com.ixlavan.s.offline.Audio539507.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlavan.s.offline.Audio539507.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The extra carries a PlaylistStatus constant name; a name that is not a constant
                // makes valueOf throw. Only an expansion error changes the UI, by stopping the
                // refresh spinner.
                String statusName = intent.getStringExtra("com.ixlavan.s.offline.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receive broadcasts from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore updates that don't concern our playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.ixlavan.s.offline.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra must be an AudioService.PlaybackState name; a null or unknown
                // name makes valueOf throw.
                String stateName = intent.getStringExtra("com.ixlavan.s.offline.extra.STATE");
                intent.getIntExtra("com.ixlavan.s.offline.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // A new track is loading: its title is shown, the pause button appears,
                    // blinking stops and the position returns to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The title is cleared on stop unless it already shows the no_track message,
                    // which stays visible.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi sets the seek range from the new duration and restarts the
                    // once-per-second seek updater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so that their per-track playing or
                // paused indicators follow the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlavan.s.offline.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null) {
                    // The position arrives in the broadcast, with 0 as the default when the extra
                    // is absent.
                    int position = intent.getIntExtra("com.ixlavan.s.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.ixlavan.s.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String newStatusText = intent.getStringExtra("com.ixlavan.s.offline.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to no_track. While the service is stopped and a real
                // title is showing, the title is blanked instead of being replaced.
                if ((newStatusText == null) || (newStatusText.length() == 0)) {
                    newStatusText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    newStatusText = "";
                }
                setTrackTitle(newStatusText);
            }
            else if (!"com.ixlavan.s.offline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlavan.s.offline.broadcast.ERROR".equals(action))
            {
                // Errors reuse the title slot; a broadcast without a message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.ixlavan.s.offline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Synchronizes the cache states of the playlist's items with the cache service and the player.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute. doInBackground reads the activity's playlist and services directly
         * from the background thread.
         */
        Audio539507 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // Both checks are taken once per run and apply to every item in the loop.
                boolean storageAvailable = ConnectivityChecker.isStorageAvailable();
                boolean downloadAllowed = ConnectivityChecker.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays a different playlist, currentItem is the empty item,
                    // so no entry here counts as current.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.url;
                        boolean isCurrent = audioItem.matches(currentItem);
                        // Makes the cached flag agree with the disk. A flagged item whose file is
                        // missing or whose storage is gone is unflagged. An unflagged item in
                        // state DOWNLOADED is flagged again if its file exists, and otherwise
                        // reset to NONE.
                        if (activity.cacheService.isInCache(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.url))) {
                                    activity.cacheService.markDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.url)) {
                                    activity.cacheService.markDownloaded(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued downloads are restarted here only when ConnectivityChecker
                            // allows it, and only for downloadable items that are not live
                            // streams.
                            if (downloadAllowed && (status == CacheItem.CacheState.QUEUED)) {
                                if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                    activity.cacheService.download(audioItem.url);
                                }
                            } else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && (!samePlaylist || !isCurrent)) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's state follows the service: STREAMING or PLAYING while
                        // playing, and PAUSED while paused. An item that is neither playing nor
                        // paused is left as it is.
                        if (samePlaylist && isCurrent) {
                            CacheItem.CacheState newStatus;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newStatus = CacheItem.CacheState.STREAMING;
                                } else {
                                    newStatus = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newStatus = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setStatus(url, newStatus);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service, only the file reconciliation runs. Items whose flag
                    // already matches the disk are skipped without counting as a change.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.url;
                        if (activity.cacheService.isInCache(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.url)) {
                                    continue;
                                }
                                activity.cacheService.markDownloaded(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.url)) {
                                    activity.cacheService.markDownloaded(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // The result tells onPostExecute whether any cache entry was rewritten.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only for a completed run that changed something. A cancelled run,
            // for example one stopped in onStop, leaves the list as it is.
            if (!isCancelled() && changed && (activity.playlistView != null)) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. maxAge is in milliseconds:
     * onCreate and onRestart pass 86400000 (24 × 60 × 60 × 1000, one day), and onCreate passes 0
     * while track info is pending.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.ixlavan.s.offline.Audio539507.PlaylistManager.action.LOAD", null, this, Audio539507_PlaylistManager.class);
        intent.putExtra("com.ixlavan.s.offline.PlaylistManager.extra.FILENAME", "Audio539507_playlist.json");
        intent.putExtra("com.ixlavan.s.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /*
     * Dialogs
     */

    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share clickListener, which switches on `which`. Dismissing with back or a
        // touch outside goes to cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Fills the dialog fields for a live stream. Artist, album and year are emptied so that values
     * from an earlier track do not show. The stream-status field gets one line each for online
     * status, current and unique listeners, peak, maximum and bitrate.
     */
    private void fillStreamTrackInfo(AudioItem audioItem, StreamInfo streamInfo)
    {
        String description;
        // The check against StreamInfo.empty() is by reference, so only that exact object counts
        // as "no info".
        if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
            String indent = System.getProperty("line.separator");
            if (streamInfo.getDescription().length() > 0) {
                // With description "Jazz all day", the title becomes the item title, two line
                // separators and then "Jazz all day".
                trackInfoTitle = audioItem.title + indent + indent + streamInfo.getDescription();
            } else {
                trackInfoTitle = audioItem.title;
            }

            StringBuilder sb = new StringBuilder();

            sb.append(getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(indent);
            sb.append(getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)));
            sb.append(indent);
            sb.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)));
            sb.append(indent);
            sb.append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)));
            sb.append(indent);
            sb.append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)));
            description = sb.toString();
        } else {
            trackInfoTitle = audioItem.title;
            description = "";
        }
        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * May be called from a task callback, so the dialog work is posted to the UI thread. The task
     * and pending item are cleared first, so a later cancel or save no longer sees them.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
    {
        metadataTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DI_GETTING_TRACK_INFO);
                    fillStreamTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DI_TRACK_INFO);
                    isNewFailedUrl(audioItem.url);
                }
            });
        }
    }

    /*
     * Private methods
     */

    private void applyToolbarTheme(int accentColor)
    {
        // An accent of -1 means none was supplied. The toolbar theme's color is then used if the
        // theme resolves, and otherwise activeColor keeps its previous value.
        if (accentColor == -1) {
            int theme = ThemeAttrs.resolveId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeAttrs.extractColor(ThemeAttrs.obtainStyle(this, theme));
                activeColor = accentColor;
            }
        } else {
            activeColor = accentColor;
        }

        // The inactive tint defaults to the active one and is derived from the theme only when a
        // toolbar theme resolves.
        inactiveColor = activeColor;

        int theme = ThemeAttrs.resolveId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.obtainStyle(this, theme), activeColor);
        }

        // Set button/icon colors
        ImageView playButton = (ImageView) findViewById(R.id.play);
        // Play, pause, previous, next, title and both time labels take the active tint, while the
        // shuffle and repeat indicators start inactive. updateModeIcons retints them according to
        // the current modes.
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(activeColor);
        }
    }

    /**
     * Before API 23 there is no separate write-settings permission, so the method returns true.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Returns "audio_event"; the lowercase conversion turns "Audio" into "audio".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its user-facing label for error toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type)
    {
        String label = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    private SharedPreferences getActivityPreferences()
    {
        // Holds the PLAYLIST_MODE and REPEAT_MODE settings under a fixed file name. This is
        // separate from the getPreferences file, which stores the scroll position and playback
        // state.
        return getSharedPreferences("com.ixlavan.s.offline.AudioActivity", MODE_PRIVATE);
    }

    private boolean isCachedFileAvailable(String path)
    {
        // Returns false with no cache service or a null or empty path. Otherwise it checks whether
        // the service's local file for that URL exists.
        return (cacheService != null) && (path != null) && (path.length() > 0) && new File(cacheService.getLocalPath(path)).exists();
    }

    // Returns true if the URL is not the one that most recently failed to load
    private boolean isNewFailedUrl(String url)
    {
        // Returns true for any non-null URL that differs from lastFailedUrl, including every
        // non-null URL while lastFailedUrl is null.
        return (url != null) && !url.equals(lastFailedUrl);
    }

    /**
     * Before a new playlist is handed to the service, the track the service is on stays current in
     * it. A service playlist that is neither identical to the shown one nor the same as the new
     * one causes an early return, and nothing is handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService == null) || (newPlaylist == null)) {
            return;
        }
        Playlist servicesPlaylist = audioService.getPlaylist();
        if (servicesPlaylist != null) {
            Playlist.verifyState();
            if (!servicesPlaylist.isIdenticalTo(playlist)) {
                if (!servicesPlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                // Keep the track the service is on current in the new playlist
                int indexOfCurrentItem = servicesPlaylist.getCurrentIndex();
                if ((indexOfCurrentItem == -1) || !AudioItem.isSameItem(servicesPlaylist.getItem(indexOfCurrentItem), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        indexOfCurrentItem = newPlaylist.indexOf(currentItem);
                        if (indexOfCurrentItem == -1) {
                            indexOfCurrentItem = newPlaylist.indexOf(currentItem.url);
                        }
                    } else {
                        indexOfCurrentItem = -1;
                    }
                }
                if (newPlaylist.isValidIndex(indexOfCurrentItem)) {
                    newPlaylist.setCurrentIndex(indexOfCurrentItem);
                }
            }
            // The service's playback state is copied even when the two lists are identical, so the
            // rows draw the right indicators.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.queueIndex = 0;
    }

    private void refreshPlaybackUi()
    {
        // The seek bar is looked up again on every call because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service title replaces the shown text only when no title view is cached yet,
                // no text is set, or the text is the no_track placeholder. This keeps error and
                // now-playing texts visible.
                if ((trackTitleText == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int position = audioService.getPosition();
                String time;
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTimeText(time);
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                // Starts the once-per-second seek updater; it keeps reposting itself for as long
                // as the service plays.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is attached on each refresh. Only user drags seek, and only while our
            // playlist is still the service's, since that can change while the bar stays enabled.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && (audioService != null)) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        // Turn off the seek bar and reset the time and duration
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();

        // playlistView is set in onCreate, which runs before any onStart call to this method.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Exactly one of the two buttons is visible. Pause shows only while playing our playlist,
        // and play shows in every other case, including when the other playlist is playing.
        boolean turnOnPauseStopButtons = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (turnOnPauseStopButtons) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (turnOnPauseStopButtons) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The stored name wins, with SEQUENTIAL as the default when nothing is stored; a stored name
     * that is not a PlayOrder constant makes valueOf throw. The playlist, then the service, then
     * SEQUENTIAL are tried only when no mode came from preferences.
     */
    private Playlist.PlayOrder getShuffleMode()
    {
        Playlist.PlayOrder playOrder = null;

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name());
            playOrder = Playlist.PlayOrder.valueOf(s);
        }
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.playOrder;
            } else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            } else {
                playOrder = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    private void setShuffleMode(Playlist.PlayOrder playOrder, String toastMessage)
    {
        // Our playlist is reshuffled each time shuffle is chosen. The service's list is shuffled
        // only when it does not match ours, and it always receives the new order flag.
        if (playlist != null) {
            playlist.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if ((servicePlaylist != null)) {
            servicePlaylist.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE) {
                boolean playlistChanged = true;
                if (playlist != null) {
                    playlistChanged = !servicePlaylist.matches(playlist);
                }
                if (playlistChanged) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playOrder);

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // commit writes synchronously, so getShuffleMode sees the new value on its next
                // call.
                prefsEditor.putString("PLAYLIST_MODE", playOrder.name());
                prefsEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Returns the repeat mode from shared preferences, falling back to the playlist,
     * the current service, or the default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences actPrefs = getActivityPreferences();
        if (actPrefs != null) {
            // OFF is the default when nothing is stored; a name that is not a RepeatMode constant
            // makes valueOf throw.
            String s = actPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Sets the repeat mode in the current service and the playlist, updates the UI,
     * and persists it for later use.
     *
     * @param repeatMode The repeat mode to set
     * @param toastMessage A message to toast w/ the mode change (pass null to avoid this)
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null) {
            // Unlike shuffle, repeat is set through the service's setter rather than on its
            // playlist object.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences actPrefs = getActivityPreferences();
        if (actPrefs != null) {
            SharedPreferences.Editor editor = actPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIcon(Playlist.PlayOrder playOrder)
    {
        // SHUFFLE only switches to the active tint. SEQUENTIAL and any other value reset the
        // shuffle drawable and use the inactive tint.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }
        switch (playOrder)
        {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // ONE_TRACK switches to the repeat-one drawable and ALL_TRACKS to the plain repeat
        // drawable, both with the active tint. OFF and any other value use the plain drawable with
        // the inactive tint.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }
        switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void updateModeIcons()
    {
        // Both icons follow the stored preferences rather than the playlist's own fields.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // False with no service or no playlist. Most UI updates and broadcast handling are gated
        // on this check.
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void savePlaylistToFile()
    {
        // Uses the same file name as the load and expand requests, so a later load reads back what
        // is saved here.
        Intent intent = new Intent("com.ixlavan.s.offline.Audio539507.PlaylistManager.action.SAVE", null, this, Audio539507_PlaylistManager.class);
        intent.putExtra("com.ixlavan.s.offline.PlaylistManager.extra.FILENAME", "Audio539507_playlist.json");
        // The playlist is handed to the service through the playlist manager
        Audio539507_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePlaybackState()
    {
        // Remember last completely visible item
        if (layoutManager != null) {
            // The first fully visible row is stored; when no row is fully visible, 0 is stored.
            // refreshPlaylistView scrolls back to it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The playback state and current index are stored only when a playlist exists,
                    // under playerState and currentTrack.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void expandRefreshAction()
    {
        // When the menu has not been created yet, the request is remembered and
        // onCreateOptionsMenu expands the item later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshActionPending = false;
        } else {
            refreshActionPending = true;
        }
    }

    private void collapseRefreshAction()
    {
        // The pending flag is cleared even when no menu item exists, so a cancelled request is not
        // applied later.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshActionPending = false;
    }

    private void refreshPlaylistView()
    {
        if (playlistView == null) {
            return;
        }
        // The adapter is created once with this activity as context and both listeners. Later
        // calls only swap in the current playlist.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio539507));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll list to last scroll index
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // A pending track plays when the service is active, or when it is paused on a
            // different playlist. The track index is cleared either way, so it is attempted once.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoStartPending) {
                    // Nothing is pending, so there is nothing to clear.
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoStartPending = false;
        }
    }

    /**
     * Makes the position current and, when the adapter has an item there and a service exists,
     * hands the playlist over and sends a play intent with TRACK_INDEX. An unbound service is then
     * bound with that intent, and onServiceConnected refreshes the UI.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (((adapter != null ? adapter.getItem(position) : null) != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlavan.s.offline.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces setTrackTitle to look the view up again and lets refreshPlaybackUi overwrite
            // the title with the new track's.
            trackTitleText = null;
            if (!serviceBound) {
                serviceBindStarted = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void showToast(String toastMessage)
    {
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            // A single Toast is reused, so quick mode changes replace the text instead of stacking
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    private void requestPlaylistExpand()
    {
        // The manager gets an empty playlist skeleton carrying the same id as onCreate's, the
        // current modes and this class name, plus the resource array ids to fill it from. It
        // broadcasts PLAYLIST_EXPANDED when done.
        Intent intent = new Intent("com.ixlavan.s.offline.Audio539507.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio539507_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio539507/playlist_980935_647135_539507";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio539507_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlavan.s.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio539507_track_files);
        intent.putExtra("com.ixlavan.s.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio539507_track_titles);
        intent.putExtra("com.ixlavan.s.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio539507_track_descriptions);
        intent.putExtra("com.ixlavan.s.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio539507_track_types);
        intent.putExtra("com.ixlavan.s.offline.PlaylistManager.extra.FILENAME", "Audio539507_playlist.json");
        // Save the playlist once it has been expanded
        intent.putExtra("com.ixlavan.s.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the refresh spinner; collapseRefreshAction hides it on expansion or error.
        expandRefreshAction();
    }

    private void setItemAsSound(int position, int ringtoneType)
    {
        // The checks run in order: storage mounted, playlist present, valid index, item found, not
        // a live stream, and telephony available for ringtones. The first failing check shows its
        // toast and stops.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!isCellularCapable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Handle processing on a service
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ixlavan.s.offline.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.ixlavan.s.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ixlavan.s.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private boolean isCellularCapable()
    {
        // Returns true when TelephonyManager is unavailable, and false only when it reports
        // PHONE_TYPE_NONE.
        boolean cellular = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            cellular = false;
        }
        return cellular;
    }

    private void setRingtoneWithPermissionRequest(int msg, int position)
    {
        // Holds the request code and the item position across the round
        // trip to the system settings screen. Both go back to -1 when the user declines.
        permissionRequestCode = msg;
        pendingItemIndex = position;
        // OK opens the system write-settings screen for this package. Its result comes back to
        // onActivityResult, which retries with the stored code and position.
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                // OK listener:
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlavan.s.offline"));
                                startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                // Cancel listener:
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void setRingtoneWithPermission(int msg, final int position)
    {
        // The code and position are stored first because the request and rationale paths complete
        // later in callbacks. The direct path resets them itself once it is done.
        permissionRequestCode = msg;
        pendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        // OK listener:
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the field at click time and passes it as the
                                        // request code, so the result reaches the matching case in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio539507.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        // Cancel listener:
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        msg);
            }
        } else {
            // With the permission already granted, the request code is mapped straight to a sound
            // type; an unknown code does nothing.
            switch (msg) {
                case PERMISSIONS_REQUEST_RINGTONE:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_NOTIFICATION:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_ALARM:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private String buildNowPlayingText(AudioItem item)
    {
        // Examples: title "Song", artist "A" and year "1999" give "Song (A, 1999)". Album "B" with
        // no artist or year gives "Song (B)". With no title, the URL alone is used. showsUrl
        // appends a space and the URL, and the result is placed into the listening_to string.
        String nowPlayingText = "";
        if (item != null) {
            if ((item.title == null) || (item.title.length() <= 0)) {
                if ((item.url != null) && (item.url.length() > 0)) {
                    nowPlayingText = item.url;
                }
            } else {
                String nowPlaying = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbumName = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                if (haveArtist || haveAlbumName || haveYear) {
                    nowPlaying = nowPlaying + " (";
                    if (haveArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (haveAlbumName) {
                            nowPlaying = nowPlaying + ", " + album;
                        }
                        if (haveYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else {
                        if (haveAlbumName) {
                            nowPlaying = nowPlaying + album;
                            if (haveYear) {
                                nowPlaying = nowPlaying + ", " + year;
                            }
                        } else if (haveYear) {
                            nowPlaying = nowPlaying + year;
                        }
                    }
                    nowPlaying = nowPlaying + ")";
                }

                if (item.showsUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlayingText = nowPlaying + item.url;
                } else {
                    nowPlayingText = nowPlaying;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view cannot be found, so later comparisons and the
        // saved bundle still see the latest text.
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    private void setCurrentTimeText(String message)
    {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(message);
        }
    }

    private void setTotalTimeText(String message)
    {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(message);
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startTitleBlink()
    {
        // Blinking is only started here. Every stop goes through stopTitleBlink, which also
        // restores the label.
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopTitleBlink()
    {
        // The label is made visible again because the blinker may have stopped while it was
        // hidden. Without a known label, the blinker keeps running.
        if ((titleBlinker != null) && (currentTimeText != null)) {
            titleBlinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /*
     * Playlist adapter callbacks
     */

    @Override
    public final void onPlaylistItemClick(int position)
    {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreatePlaylistItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry's group is the action and its item id is the row position.
        // onContextItemSelected reads both back.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MG_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony, the same rule
            // setItemAsSound enforces.
            if (ringtoneMenuEnabled && isCellularCapable()) {
                menu.add(MG_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MG_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MG_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MG_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /*
     * Activity overrides
     */

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio539507_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent screen counts as reachable only when the theme helper reports the "material"
        // theme enabled.
        return themeHelper.isEnabledFor(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_SETTINGS:
            {
                // After the write-settings screen returns, a granted permission re-enters
                // setRingtoneWithPermission with the stored values, which still checks storage
                // permission. A refusal clears the stored request.
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1) && (pendingItemIndex != -1)) {
                        setRingtoneWithPermission(permissionRequestCode, pendingItemIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
            default:
            {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the playlist to the service and starts the current track, or track 0 without
        // a playlist. It does nothing until the service is bound.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.queueIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlavan.s.offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlavan.s.offline.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays our playlist, it moves to the previous track. Otherwise only
            // the list's current position moves and the rows redraw, and nothing starts playing.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, then ONE_TRACK,
            // then ALL_TRACKS, then back to OFF, each with a toast.
            if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // Items with id -1 do not carry a row position and are passed to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case MG_TRACK_INFO:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        // Stores the item and shows the progress dialog; onPrepareDialog for that
                        // dialog starts the actual fetch.
                        pendingTrackItem = audioItem;
                        showDialog(DI_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            case MG_RINGTONE:
            {
                if (ringtoneMenuEnabled) {
                    // With write-settings access, the storage-permission step follows directly;
                    // otherwise the user is first asked to grant write-settings access.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSIONS_REQUEST_RINGTONE, itemId);
                    } else {
                        setRingtoneWithPermissionRequest(PERMISSIONS_REQUEST_RINGTONE, itemId);
                    }
                }
                return true;
            }
            case MG_NOTIFICATION:
            {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSIONS_REQUEST_NOTIFICATION, itemId);
                    } else {
                        setRingtoneWithPermissionRequest(PERMISSIONS_REQUEST_NOTIFICATION, itemId);
                    }
                }
                return true;
            }
            case MG_ALARM:
            {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSIONS_REQUEST_ALARM, itemId);
                    } else {
                        setRingtoneWithPermissionRequest(PERMISSIONS_REQUEST_ALARM, itemId);
                    }
                }
                return true;
            }
            case MG_SHARE:
            {
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            // An empty now-playing text is replaced by "listening to" plus the
                            // app's label.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppLabel.getLabel(this, appNameId)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            case MG_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // Two PendingIntents are made from separate RequestCode.next() values so
                        // they stay distinct. The play intent carries the playlist id, the
                        // manager's action prefix and a pending load intent, letting AudioService
                        // reload the playlist when the download finishes.
                        int requestCode = RequestCode.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.ixlavan.s.offline.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlavan.s.offline.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlavan.s.offline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlavan.s.offline.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlavan.s.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio539507_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlavan.s.offline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio539507_PlaylistManager.createLoadIntent(this, "Audio539507_playlist.json");
                        playIntent.putExtra("com.ixlavan.s.offline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCode.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                        // with the same auto-play pending intent starts the service.
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.url, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.ixlavan.s.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlavan.s.offline.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.ixlavan.s.offline.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.ixlavan.s.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case MG_DOWNLOAD:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                        // with AUTOPLAY false starts it.
                        if (cacheService != null) {
                            cacheService.download(audioItem.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.ixlavan.s.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.ixlavan.s.offline.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.ixlavan.s.offline.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            }
            case MG_CANCEL_DOWNLOAD:
            {
                // Cancelling needs the bound cache service; without it, the selection does
                // nothing.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                return true;
            }
            case MG_PLAY:
            case MG_PLAY_CACHED:
            {
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case MG_PAUSE:
            {
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            case MG_STOP:
            {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            case MG_RESET:
            {
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    // For the current track, the service seeks to 0 and the cached progress is
                    // zeroed. For any other row, only the cached progress is zeroed. Rows redraw
                    // when either path ran.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getItemUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getItemUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case MG_DELETE_DOWNLOAD:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // A bound cache service deletes the file directly. Otherwise a DELETE
                        // intent for the URL starts the service.
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.ixlavan.s.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.ixlavan.s.offline.extra.FROM_URI", audioItem.url);
                        startService(deleteIntent);
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Obtained here because onStart registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio539507_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated layout keeps its own root id instead of taking the stub's.
            // If inflation returns null, the controls area is hidden.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView; later code uses playlistView without a null
        // check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppLabel.getLabelResId(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // The track-info dialog is treated as pending if it was showing or a metadata fetch
            // was in progress. Either case forces an immediate reload below.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack extra selects a track to start once the playlist and the service
            // are both ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = false;

        // When the manager is not already loading, an expandable playlist is loaded from its saved
        // file, and a plain one is built from the resource arrays and shown at once.
        if (!Audio539507_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio539507_track_types, R.array.Audio539507_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload right away if track info is being shown, else accept a playlist up to a day old
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio539507/playlist_980935_647135_539507";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio539507_track_files,
                        R.array.Audio539507_track_titles, R.array.Audio539507_track_descriptions,
                        R.array.Audio539507_track_types);
                tracksBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                tracksBuilder.playOrder = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.className = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running, so only the flags are set (on a fresh start). The
            // playlist arrives through the PLAYLIST_LOADED broadcast, and an expansion in progress
            // shows the spinner.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio539507_track_types, R.array.Audio539507_track_files);
            }
            if (Audio539507_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // Makes the volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Passing -1 takes the accent from the toolbar theme; onToolbarSwatchReady may call this
        // again with a real color.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case DI_TRACK_INFO:
                // The view is kept in trackInfoView so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position. OK and cancel both clear
                // showingTrackInfo, so a restart does not reopen the dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DI_GETTING_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling cancels the fetch and removes the dialog so the next request builds a
                // fresh one. This happens only while a task exists.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DI_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced onto the toolbar with its icon, or removed when disabled. The refresh
        // item is kept only when needRefreshAction is set, and a remembered expand is applied as
        // soon as the item is found.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshActionPending) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any fetch and stops the blinker. audioService is dropped so that late callbacks
        // find no service.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView returns to
                // the same row when the new list arrives.
                savePlaybackState();
                requestPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat choices apply only when a playlist exists. Otherwise they are left to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
            {
                String text = "";
                // The service's track is preferred: its title unless that is no_track, plus the
                // URL when the item shows it. Otherwise the playlist's current item is used, and
                // an empty result falls back to "listening to" plus the app's label.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.showsUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppLabel.getLabel(this, appNameId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                handled = false;
                break;
            // Sends the stop action when a service exists and counts as handled even without one.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll row and playback state each time the activity leaves the foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs before each display of a managed dialog. For track info, every section is shown
        // with its text or hidden entirely when its field is null or empty.
        super.onPrepareDialog(id, dialog);
        if (id == DI_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Artist, album, year, stream status and description each have a heading, a line
                // and a text view, and all follow the same show-or-hide pattern.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until the scroll view has handled the
                            // layout for the new text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DI_GETTING_TRACK_INFO) {
            // The pending item is captured in a final local so the task listeners can use it after
            // the field is cleared.
            final AudioItem requestedItem = pendingTrackItem;
            if (requestedItem != null) {
                if (requestedItem.source.isLive()) {
                    // A live stream is queried for stream info unless its URL last returned
                    // nothing. In that case the dialog opens at once with empty stream info.
                    if (isNewFailedUrl(requestedItem.url)) {
                        pendingTrackItem = requestedItem;
                        StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfoLoaded(StreamInfo streamInfo) {
                                // A stream whose status page gave nothing is not fetched again.
                                if (streamInfo == StreamInfo.empty()) {
                                    lastFailedUrl = requestedItem.url;
                                }
                                showTrackInfo(requestedItem, streamInfo);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{requestedItem.url});
                        return;
                    }
                    showTrackInfo(requestedItem, StreamInfo.empty());
                    return;
                }
                pendingTrackItem = requestedItem;
                MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadataLoaded(String title, String artist, String album, String year) {
                        metadataTask = null;
                        pendingTrackItem = null;
                        removeDialog(DI_GETTING_TRACK_INFO);
                        // An empty tag title falls back to the item's own title; artist, album and
                        // year are used as returned.
                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : requestedItem.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = requestedItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DI_TRACK_INFO);
                    }
                };
                if (requestedItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    metadataTask = assetTask;
                    try {
                        String url = requestedItem.url;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Example: folder "tracks" and URL "a.mp3" give "tracks/a.mp3". A null or
                        // empty folder uses "a.mp3" as it is.
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(requestedItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                UrlMetadataTask urlTask = new UrlMetadataTask(metadataListener);
                metadataTask = urlTask;
                urlTask.execute(new String[]{requestedItem.url});
                return;
            }
            // With no pending item, for example after a restart without one, the progress dialog
            // is removed instead of being left spinning.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DI_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the stored shuffle and repeat modes, with repeat
        // off as the default.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // The position stored before the request is used. A cancelled request delivers
                    // an empty array, and nothing is set.
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_REQUEST_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_REQUEST_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Both stored values are reset after any result, granted or not.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed. EXPANDED status triggers a new expansion, SAVED
        // status a load accepting a file up to a day old, and any other status nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio539507_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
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
        // Marks that the activity is handing back an instance across a configuration change;
        // onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The keys must match those read in onCreate. The scroll offset is read from the live
        // dialog only while it is showing, and the last stored value is kept otherwise.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshActionPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The playback mode is reread on every start, so changes made in preferences take effect
        // here.
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        // Binds with the START action only when no bind is done or in progress. The cache service
        // is bound whenever it is not connected.
        if (!serviceBound && !serviceBindStarted) {
            serviceBindStarted = true;
            Intent intent = new Intent("com.ixlavan.s.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlavan.s.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Each receiver is registered once per start for its actions in the DEFAULT category,
            // and stays registered until onStop.
            IntentFilter filter = new IntentFilter("com.ixlavan.s.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlavan.s.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlavan.s.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlavan.s.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlavan.s.offline.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlavan.s.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlavan.s.offline.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlavan.s.offline.Audio539507.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlavan.s.offline.Audio539507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlavan.s.offline.Audio539507.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlavan.s.offline.Audio539507.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlavan.s.offline.Audio539507.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Brings the controls up to date straight away, even before the service connection
        // arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving.
        if (playlistExpandable && !Audio539507_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            // Stops the cache sync; its onPostExecute then skips redrawing.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both flags are reset so the next onStart binds again. A bind still waiting for its
        // connection is undone too.
        if (serviceBound || serviceBindStarted) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindStarted = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views and the refresh spinner are released so that the next start looks them up again.
        trackTitleText = null;
        seekBar = null;
        collapseRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor)
    {
        // A background of -1 leaves the controls' color unchanged. The accent is always passed on,
        // and -1 falls back to the theme accent.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(accentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Supplies the layout that holds the list, the controls stub and the ad container looked
        // up in onCreate.
        setContentView(R.layout.audio_main);
    }
}
