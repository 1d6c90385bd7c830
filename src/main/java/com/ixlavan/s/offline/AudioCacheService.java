/*
 * Keeps the table of downloaded audio for one named cache file at a time and coordinates the
 * background services that download, load, save and update that table, reporting each outcome to
 * the app through local broadcasts. Requests arrive through the AudioCacheManager methods of a
 * bound client or as start intents, and act on cacheMap, the map that belongs to currentFilename.
 * Work is handed to FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater by
 * intents, and their replies come back to the four inner receivers registered in onCreate. Maps
 * pass between this service and those services through the static cacheMaps registry keyed by file
 * name, which startSaver fills before a save and the load handlers read after a load. Each status
 * change reported through statusListener stamps lastChangeTime, and when the count of active
 * downloads drops to zero the pending changes are saved and the foreground notification is
 * removed.
 */
package com.ixlavan.s.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a bound service, handing each client a ServiceBinder, and as a started service
 * driven by onStartCommand; because onUnbind returns true, Android calls onRebind instead of
 * onBind for clients that bind again.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Assigned in onCreate; every broadcast this service sends and every receiver it registers
     * goes through it, so only receivers inside this app process hear them.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Urls whose download this service started or saw reported as DOWNLOADING; isQueued reads it,
     * so a url in here makes startDownload return at once. It is created lazily by addPendingUrl
     * and set back to null whenever it becomes empty, so every reader checks for null first.
     */
    private Set<String> pendingUrls;
    /**
     * Raised once for each download startDownload actually starts and lowered by the downloader or
     * updater result that ends it; it is clamped at zero, and reaching zero triggers
     * saveIfModified and stopForeground.
     */
    private int activeDownloads;
    /**
     * A change is pending while lastChangeTime is later than lastSaveTime. lastSaveTime moves only
     * when the saver confirms the file named in savingFilename, and then to saveStartTime, the time
     * that save started.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    /**
     * loadingFilename and savingFilename name the load or save in flight, "" when none, so
     * duplicates are skipped and stale replies ignored. currentFilename names the file cacheMap
     * belongs to and stays "" until a file is opened. nextFilename names a load that is started
     * once a save reply arrives.
     */
    private String loadingFilename, currentFilename = "", nextFilename = "", savingFilename;

    /**
     * When set, receives each status change after the local STATUS_CHANGE broadcast has gone out.
     */
    private StatusListener externalListener;

    /**
     * Shared by every instance of the service and created on the first putCacheMap; a concurrent
     * map, since the registry is filled and read around the work of the other services.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers map under the file name, or removes the entry when map is null; a null or empty
     * name is ignored. For example putCacheMap("a", m) followed by putCacheMap("a", null) leaves
     * no entry for "a".
     */
    public static void putCacheMap(String file, AudioCacheMap map) {
        if (file == null || file.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (map != null) {
            cacheMaps.put(file, map);
        } else {
            cacheMaps.remove(file);
        }
    }

    /**
     * Returns null for a null or empty name and before any map has been registered, as well as for
     * names with no entry.
     */
    public static AudioCacheMap getCacheMap(String file) {
        if (file == null || file.length() <= 0) {
            return null;
        } else if (cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(file);
    }

    /**
     * Receives delete results from AudioCacheMap: a successful delete is broadcast as DELETED with
     * key and path, a failed one as ERROR carrying the formatted message that names the path.
     */
    private AudioCacheMap.ResultListener deleteListener = new AudioCacheMap.ResultListener() {
        @Override
        public void onResult(String key, String path, boolean is_deleted) {
            if (is_deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }

        }
    };

    /**
     * Declared after deleteListener on purpose: field initializers run in order, so the listener
     * already exists when this map is built; placed above it, the map would get null. onCreate
     * replaces this map only when it is null or AudioCacheMap.EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(this.deleteListener);

    /**
     * Attached to whichever map is current, in switchCacheFile, onCreate and the loader receiver,
     * so status changes of that map reach the app and mark the table as changed.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(final String url, final CacheItem.CacheState status) {
            // Stamping the time first makes hasPendingChanges true, so the next saveIfModified,
            // for instance when the last download ends or the service is destroyed, writes this
            // change out.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.ixlavan.s.offline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixlavan.s.offline.extra.STATUS", status.name());
            intent.putExtra("com.ixlavan.s.offline.extra.FILE", url);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.externalListener != null) {
                AudioCacheService.this.externalListener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Saves the current map under currentFilename only when something changed since the last
     * confirmed save; before any file is opened currentFilename is "", and startSaver then does
     * nothing.
     */
    private void saveIfModified() {
        if (!this.hasPendingChanges()) {
            return;
        }
        this.startSaver(this.currentFilename, this.cacheMap);
    }

    /**
     * Records in the service's private preferences, under "notfound_" plus the file name, that a
     * file has no data to merge, so mergeAndDelete stops asking the loader for it. apply writes
     * the change asynchronously; null or empty names are ignored.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        final SharedPreferences prefs = context.getSharedPreferences(
            AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) {
            return;
        }
        prefsEditor.putBoolean("notfound_" + filename, true);
        prefsEditor.apply();
    }

    /**
     * Hands a map to AudioCacheSaver. The map is registered under filename before the saver starts
     * so the saver can fetch it from the registry. A second request for the file already being
     * saved is dropped until the saver's reply clears savingFilename.
     */
    private void startSaver(final String filename, final AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null) {
            return;
        } else if (filename.equals(this.savingFilename)) {
            return;
        }
        final Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.putCacheMap(filename, map);
        intent.putExtra("com.ixlavan.s.offline.extra.FILENAME", filename);
        this.savingFilename = filename;
        // The start time, not the finish time, later becomes lastSaveTime. Example: a save starts
        // at 100, a status changes at 150, SAVED arrives at 200; lastSaveTime becomes 100, so 150
        // > 100 keeps that change pending for the next save.
        this.saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes the map registered for filename current. When none is registered yet, a fresh empty
     * map, or with merge set the current map, is registered and a load is started; the load result
     * arrives through AudioCacheLoaderReceiver. With merge set, the entries of the previous current
     * map are merged into the registered one.
     */
    private void switchCacheFile(final String filename, final boolean merge) {
        // A map already in the registry, for example one registered while a load for this file
        // ran, is used as it is; only when none exists is a load started.
        final AudioCacheMap loaded = AudioCacheService.getCacheMap(filename);
        if (loaded == null) {
            if (!merge || this.cacheMap == null) {
                this.cacheMap = new AudioCacheMap(this.deleteListener);
            }
            // Attaching the status listener before the map is registered means every later change
            // of this map stamps lastChangeTime and is broadcast.
            this.cacheMap.statusListener = this.statusListener;
            AudioCacheService.putCacheMap(filename, this.cacheMap);
            this.loadFile(filename);
        } else {
            // A map taken from the registry gets this service's listeners before it becomes
            // current, since onDestroy detaches them and a map registered elsewhere may have none.
            loaded.resultListener = this.deleteListener;
            loaded.statusListener = this.statusListener;
            if (merge && this.cacheMap != null && loaded != this.cacheMap) {
                loaded.merge(this.cacheMap);
            }
            this.cacheMap = loaded;
        }
        // Set last, after the map for this file is in place, so currentFilename and cacheMap
        // always describe the same file once the method returns.
        this.currentFilename = filename;
    }

    /**
     * True while some status change happened after the start of the last confirmed save. With both
     * times still zero, as on a fresh service, it returns false.
     */
    private boolean hasPendingChanges() {
        return (this.lastChangeTime > this.lastSaveTime);
    }

    /**
     * Built once on the "audio_cache" channel that onCreate creates, then reused for the
     * foreground notification and each progress update, so values set on it, such as the progress
     * bar, carry over into later builds until they are set again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(),
                "audio_cache")
                .setContentTitle(this.getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename when a
     * SAVE_CACHE intent names another file.
     */
    private void saveCache(String filename) {
        this.startSaver(filename, this.cacheMap);
    }

    /**
     * Being a set, adding a url that is already pending leaves a single entry, so the DOWNLOADING
     * report of a download started here does not count it twice.
     */
    private void addPendingUrl(String url) {
        if (this.pendingUrls == null) {
            this.pendingUrls = new ArraySet<>();
        }
        this.pendingUrls.add(url);
    }

    /**
     * A generic ERROR broadcast with an empty FILE extra and no message, used when no url or
     * message can be given.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.ixlavan.s.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlavan.s.offline.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader for the file unless that very load is already in flight; the result
     * arrives at AudioCacheLoaderReceiver, which clears loadingFilename. A load that was waiting
     * as nextFilename counts as started and is cleared.
     */
    final void loadFile(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ixlavan.s.offline.extra.FILENAME", filename);
            this.loadingFilename = filename;
            this.startService(intent);
            if (filename.equals(this.nextFilename)) {
                this.nextFilename = "";
            }
        }
    }

    /**
     * Forwards to the current map; after onDestroy has set cacheMap to null this and the other
     * manager methods do nothing or return their empty defaults.
     */
    @Override
    public final void updateProgress(final String url, final int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.updateProgress(url, progress);
        }
    }

    /**
     * Sets the state in the current map; any status change that map reports through statusListener
     * marks the table as changed and is broadcast.
     */
    @Override
    public final void setStatus(final String url, final CacheItem.CacheState status) {
        if (this.cacheMap != null) {
            this.cacheMap.setState(url, status);
        }
    }

    /**
     * Tells the app that a download finished, with the source url and the local path it was
     * written to.
     */
    final void broadcastDownloaded(final String from_uri, final String to_path) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlavan.s.offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlavan.s.offline.extra.FROM_URI", from_uri);
        intent.putExtra("com.ixlavan.s.offline.extra.TO_PATH", to_path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Records in the current map whether the file for the url is on disk; no broadcast is sent
     * from here.
     */
    @Override
    public final void markDownloaded(final String url, final boolean downloaded) {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(url, downloaded);
        }
    }

    /**
     * Returns true when the url is already queued, when it is already cached with its file
     * present, or when a download was started; returns false when there is no map, the url is null
     * or empty, or no connection is available.
     */
    @Override
    public final boolean startDownload(final String from_uri, final boolean overwrite_existing,
        final boolean autoplay, final PendingIntent autoplay_intent) {
        if (this.isQueued(from_uri)) {
            return true;
        }
        if (this.cacheMap != null && from_uri != null && from_uri.length() > 0) {
            // With overwrite off, an entry whose file still exists is reported as ALREADY_IN_CACHE
            // and marked READY; an entry whose file is gone falls through and is downloaded again.
            if (!overwrite_existing && this.cacheMap.isInCache(from_uri)) {
                final String to_path = this.cacheMap.getLocalPath(from_uri);
                final File local_file = new File(to_path);
                if (local_file.exists()) {
                    this.cacheMap.setState(from_uri, CacheItem.CacheState.READY);
                    final Intent intent = new Intent();
                    intent.setAction("com.ixlavan.s.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.ixlavan.s.offline.extra.FROM_URI", from_uri);
                    intent.putExtra("com.ixlavan.s.offline.extra.TO_PATH", to_path);
                    this.localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (ConnectivityChecker.isConnected()) {
                // The counter is raised and the notification shown only for a download that
                // starts; its result releases them.
                final Notification foreground_notification = this.getNotificationBuilder()
                    .setContentText("").build();
                // Each started download raises the counter and calls startForeground with the same
                // notification id, so one notification stays up until the counter drops back to
                // zero.
                this.activeDownloads += 1;
                this.startForeground(R.id.audio_download_notification, foreground_notification);
                this.cacheMap.setState(from_uri, CacheItem.CacheState.QUEUED);
                // The cache directory is created on demand; the new local path is stored in the
                // map first, and TO_PATH reads it back from the map.
                final File folder = new File(this.cacheMap.getDirectory());
                folder.mkdirs();
                final String to_path = this.cacheMap.createLocalPath(from_uri);
                this.cacheMap.setLocalPath(from_uri, to_path);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ixlavan.s.offline.extra.FROM_URI", from_uri);
                intent.putExtra("com.ixlavan.s.offline.extra.TO_PATH", this.cacheMap.getLocalPath(from_uri));
                intent.putExtra("com.ixlavan.s.offline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ixlavan.s.offline.extra.AUTOPLAY", autoplay);
                // The cache file name travels with the request and comes back in the downloader's
                // broadcasts, where FileDownloaderReceiver compares it with currentFilename to
                // decide whether the result belongs to the current map.
                intent.putExtra("com.ixlavan.s.offline.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                intent.putExtra("com.ixlavan.s.offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplay_intent != null) {
                    intent.putExtra("com.ixlavan.s.offline.extra.AUTOPLAY_INTENT", autoplay_intent);
                }
                intent.putExtra("com.ixlavan.s.offline.extra.OVERWRITE", false);
                final ArrayList<String> unacceptable_mime_types = new ArrayList<>();
                unacceptable_mime_types.add("text/html");
                intent.putStringArrayListExtra("com.ixlavan.s.offline.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptable_mime_types);
                this.startService(intent);
                // The url is marked pending only after the downloader has been started; from here
                // on isQueued is true for it and repeated requests return at once.
                this.addPendingUrl(from_uri);
                return true;
            }
        }
        return false;
    }

    final void broadcastDeleted(final String from_uri, final String to_path) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlavan.s.offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlavan.s.offline.extra.FROM_URI", from_uri);
        intent.putExtra("com.ixlavan.s.offline.extra.TO_PATH", to_path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks AudioCacheLoader to load another cache file so that AudioCacheLoaderReceiver can fold
     * its entries into the current table and delete the file. Files recorded as not found and the
     * current file are skipped; filename must not be null.
     */
    public final void mergeAndDelete(final String filename) {
        if (filename.length() <= 0) {
            return;
        }

        boolean is_not_found = false;

        if (filename.length() > 0) {
            final SharedPreferences prefs = this.getSharedPreferences(
                AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                is_not_found = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        if (is_not_found) {
            return;
        } else if (filename.equals(this.currentFilename)) {
            return;
        }

        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.ixlavan.s.offline.extra.FILENAME", filename);
        intent.putExtra("com.ixlavan.s.offline.extra.MERGE_AND_DELETE", true);
        this.startService(intent);
    }

    /**
     * An ERROR broadcast carrying a message and the url in FILE, unlike broadcastError, which
     * sends neither.
     */
    final void broadcastErrorMessage(final String from_uri, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlavan.s.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlavan.s.offline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixlavan.s.offline.extra.FILE", from_uri);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Three cases: the same file is ignored; with no file open yet the current map is kept and
     * merged into the new file's map, so entries added before any file was opened survive;
     * otherwise the old map is saved under its name and the new file gets its own map.
     */
    public final void openFile(final String filename) {
        if (filename.length() <= 0) {
            return;
        } else if (this.cacheMap != null) {
            if (filename.equals(this.currentFilename)) {
                return;
            } else if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                this.switchCacheFile(filename, true);
                return;
            }
            // Registering the old map here keeps it in the registry even when startSaver returns
            // early because that file is already being saved, so reopening the file later finds
            // this map.
            AudioCacheService.putCacheMap(this.currentFilename, this.cacheMap);
            this.saveCache(this.currentFilename);
        }

        // Also reached when cacheMap is null, in which case the new file simply gets a fresh map
        // and a load.
        this.switchCacheFile(filename, false);
    }

    /**
     * False for a null url or while no url is pending.
     */
    final boolean isQueued(final String url) {
        return (this.pendingUrls != null && url != null && this.pendingUrls.contains(url));
    }

    /**
     * Plain request: keep an existing cached copy, no autoplay.
     */
    @Override
    public final boolean download(final String from_uri) {
        return this.startDownload(from_uri, false, false, null);
    }

    /**
     * Only a url in QUEUED or DOWNLOADING state gets a CANCEL request; the outcome comes back as
     * the downloader's CANCELLED broadcast, which FileDownloaderReceiver handles.
     */
    @Override
    public final void cancelDownload(final String from_uri) {
        if (this.cacheMap != null && from_uri != null && from_uri.length() > 0) {
            final CacheItem.CacheState state = this.cacheMap.getState(from_uri);
            final boolean is_running = (state == CacheItem.CacheState.QUEUED
                || state == CacheItem.CacheState.DOWNLOADING);
            if (is_running) {
                final Intent intent = new Intent("com.ixlavan.s.offline.FileDownloader.action.CANCEL", null,
                    this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ixlavan.s.offline.extra.FROM_URI", from_uri);
                intent.putExtra("com.ixlavan.s.offline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ixlavan.s.offline.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                this.startService(intent);
            }
        }
    }

    /**
     * Requires a map, a non-empty url and a connection, else returns false. For a cached url it
     * returns true whether the delete was started, the file was already gone, or no path is
     * stored; map updates for a started delete wait for the callback.
     */
    @Override
    public final boolean deleteCached(final String from_uri) {
        if (this.cacheMap != null && from_uri != null && from_uri.length() > 0
                && ConnectivityChecker.isConnected()) {
            if (this.cacheMap.isInCache(from_uri)) {
                final String path = this.cacheMap.getLocalPath(from_uri);
                if (path != null && path.length() > 0) {
                    final File file = new File(path);
                    if (file.exists()) {
                        // On success the callback marks the url not downloaded and READY and
                        // broadcasts DELETED; on failure it broadcasts ERROR naming the path and
                        // leaves the map as it was.
                        final FileDeleteTask task = new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(final boolean deleted) {
                                    if (deleted) {
                                        AudioCacheService.this.cacheMap
                                            .setDownloaded(from_uri, false);
                                        AudioCacheService.this.cacheMap.setState(from_uri,
                                            CacheItem.CacheState.READY);
                                        AudioCacheService.this
                                            .broadcastDeleted(from_uri, path);
                                    } else {
                                        AudioCacheService.this.broadcastErrorMessage(
                                            from_uri, AudioCacheService.this.getString(
                                                R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                        task.execute(path);
                        return true;
                    } else {
                        // A file that is already gone is just marked not downloaded and READY,
                        // without any broadcast.
                        this.cacheMap.setDownloaded(from_uri, false);
                        this.cacheMap.setState(from_uri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() when no map is current, for example after onDestroy.
     */
    @Override
    public final CacheItem getCacheItem(final String from_uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(from_uri);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean isDownloaded(final String from_uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.isDownloaded(from_uri);
        }
        return false;
    }

    @Override
    public final boolean isInCache(final String from_uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.isInCache(from_uri);
        }
        return false;
    }

    @Override
    public final String getLocalPath(final String from_uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getLocalPath(from_uri);
        }
        return "";
    }

    /**
     * Tells the app that the named cache file's data is now in the current table.
     */
    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlavan.s.offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlavan.s.offline.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells the app that a load or save of the named file was cancelled.
     */
    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlavan.s.offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlavan.s.offline.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    public AudioCacheService() {
        super();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // A new ServiceBinder wrapping this service is returned for each bind.
        return new ServiceBinder<>(this);
    }

    /**
     * Creates the notification channel before any startForeground can need it, ensures a map
     * exists and has the status listener, and registers the four receivers once each, resetting
     * the in-flight load and save names to "".
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(
            Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; this one is low importance, hidden on the lock
        // screen and without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel c = new NotificationChannel("audio_cache", this.getString(
                R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            c.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            c.setShowBadge(false);
            c.enableLights(false);
            c.enableVibration(false);
            this.notificationManager.createNotificationChannel(c);
        }
        // The field initializer normally leaves a map here already; a null or EMPTY map is
        // replaced with a fresh one.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.deleteListener);
        }
        cacheMap.statusListener = statusListener;
        if (this.downloaderReceiver == null) {
            final IntentFilter filters = new IntentFilter(
                "com.ixlavan.s.offline.FileDownloader.broadcast.DOWNLOADED");
            filters.addAction("com.ixlavan.s.offline.FileDownloader.broadcast.DOWNLOADING");
            filters.addAction("com.ixlavan.s.offline.FileDownloader.broadcast.PROGRESS");
            filters.addAction("com.ixlavan.s.offline.FileDownloader.broadcast.CANCELLED");
            filters.addAction("com.ixlavan.s.offline.FileDownloader.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filters);
            }
        }

        if (this.saverReceiver == null) {
            final IntentFilter filters = new IntentFilter(
                "com.ixlavan.s.offline.AudioCacheSaver.broadcast.SAVED");
            filters.addAction("com.ixlavan.s.offline.AudioCacheSaver.broadcast.CANCELLED");
            filters.addAction("com.ixlavan.s.offline.AudioCacheSaver.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filters);
                // No save can be in flight for a new registration, so the name is reset and
                // startSaver accepts any file.
                this.savingFilename = "";
            }
        }

        if (this.loaderReceiver == null) {
            final IntentFilter filters = new IntentFilter(
                "com.ixlavan.s.offline.AudioCacheLoader.broadcast.LOADED");
            filters.addAction("com.ixlavan.s.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filters.addAction("com.ixlavan.s.offline.AudioCacheLoader.broadcast.CANCELLED");
            filters.addAction("com.ixlavan.s.offline.AudioCacheLoader.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filters);
                this.loadingFilename = "";
            }
        }

        if (this.updaterReceiver == null) {
            final IntentFilter filters = new IntentFilter(
                "com.ixlavan.s.offline.AudioCacheUpdater.broadcast.SAVED");
            filters.addAction("com.ixlavan.s.offline.AudioCacheUpdater.broadcast.CANCELLED");
            filters.addAction("com.ixlavan.s.offline.AudioCacheUpdater.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filters);
            }
        }
    }

    /**
     * Receivers are unregistered first, so replies arriving during teardown are not handled. The
     * save starts while cacheMap is still set, because saveIfModified reads it; its reply is no
     * longer received. Then the listeners are detached, since the map may stay in the static
     * registry, and cacheMap is nulled.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        this.saveIfModified();
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.resultListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action and always returns START_NOT_STICKY, so Android does not
     * restart the service with a null intent after killing it. START only brings the service up;
     * SET_ITEM and unknown actions do nothing.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        if (action.equals("com.ixlavan.s.offline.AudioCache.action.START")) {
            return Service.START_NOT_STICKY;
        } else if (action.equals("com.ixlavan.s.offline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ixlavan.s.offline.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file; if that is empty too,
            // startSaver later ignores the empty name.
            if (filename == null || filename.length() == 0) {
                if (this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
            }
            final boolean only_if_changed = intent.getBooleanExtra(
                "com.ixlavan.s.offline.extra.ONLY_IF_CHANGED", false);
            // Example: with ONLY_IF_CHANGED false the save always runs; with it true the save runs
            // only while hasPendingChanges reports a change newer than the last confirmed save.
            if (!only_if_changed || this.hasPendingChanges()) {
                this.saveCache(filename);
            }
        } else if (action.equals("com.ixlavan.s.offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ixlavan.s.offline.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
            }
            this.loadFile(filename);
        } else if (action.equals("com.ixlavan.s.offline.AudioCache.action.SET_ITEM")) {
            // ignored
        } else if (action.equals("com.ixlavan.s.offline.AudioCache.action.DOWNLOAD")) {
            final String from_uri = intent.getStringExtra("com.ixlavan.s.offline.extra.FROM_URI");
            final boolean overwrite_existing = intent.getBooleanExtra(
                "com.ixlavan.s.offline.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra(
                "com.ixlavan.s.offline.extra.AUTOPLAY", false);
            PendingIntent autoplay_intent = intent.getParcelableExtra(
                "com.ixlavan.s.offline.extra.AUTOPLAY_INTENT");
            // Same path as a bound client's call; the boolean result is dropped because a started
            // command has no caller to return it to.
            this.startDownload(from_uri, overwrite_existing, autoplay, autoplay_intent);
        } else if (action.equals("com.ixlavan.s.offline.AudioCache.action.DELETE")) {
            final String key = intent.getStringExtra("com.ixlavan.s.offline.extra.FROM_URI");
            this.deleteCached(key);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks Android to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles the downloader's DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR broadcasts.
     * A result is applied to the current map when its cache file tag matches currentFilename or
     * when the url is already marked downloaded there; a result releases the counter when it
     * belongs to the current file or its url is pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            final String audio_cache_filename = intent.getStringExtra(
                "com.ixlavan.s.offline.extra.AUDIO_CACHE_FILENAME");

            // A download started for a file that has since been closed carries the old name and so
            // does not count as current; a missing tag counts as not current.
            final boolean is_current_file = (audio_cache_filename != null
                && audio_cache_filename.equals(AudioCacheService.this.currentFilename)
            );

            if ("com.ixlavan.s.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from_uri = intent.getStringExtra("com.ixlavan.s.offline.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (is_current_file || AudioCacheService.this.cacheMap.isDownloaded(from_uri)) {
                        final String to_path = intent.getStringExtra(
                            "com.ixlavan.s.offline.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setState(from_uri,
                            CacheItem.CacheState.DOWNLOADING);
                        // Marks the url pending so that later results for it release the counter
                        // even when the download was not started by startDownload.
                        AudioCacheService.this.addPendingUrl(from_uri);
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.ixlavan.s.offline.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.ixlavan.s.offline.extra.FROM_URI", from_uri);
                        broadcast.putExtra("com.ixlavan.s.offline.extra.TO_PATH", to_path);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }

            if ("com.ixlavan.s.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String from_uri = intent.getStringExtra("com.ixlavan.s.offline.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    // Starts as is_current_file and is widened below to pending urls; the check
                    // must run before the url is removed from pendingUrls, since afterwards
                    // isQueued would be false.
                    boolean decrement_active = is_current_file;
                    if (is_current_file || AudioCacheService.this.cacheMap.isDownloaded(from_uri)) {
                        final String to_path = intent.getStringExtra(
                            "com.ixlavan.s.offline.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setDownloaded(from_uri, true);
                        AudioCacheService.this.cacheMap.setState(from_uri,
                            CacheItem.CacheState.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra(
                            "com.ixlavan.s.offline.extra.AUTOPLAY", false);
                        // The PendingIntent supplied with the request is sent once the file is on
                        // disk; a cancelled one is ignored.
                        if (autoplay) {
                            final PendingIntent pending_intent = intent.getParcelableExtra(
                                "com.ixlavan.s.offline.extra.AUTOPLAY_INTENT");
                            if (pending_intent != null) {
                                try {
                                    pending_intent.send();
                                } catch (PendingIntent.CanceledException exception) {

                                }
                            }
                        }
                        decrement_active = (
                            (decrement_active) || AudioCacheService.this.isQueued(from_uri)
                        );
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(from_uri);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(from_uri, to_path);
                        // Example: two downloads running, the counter goes from 2 to 1 and nothing
                        // else happens; when the second finishes it reaches 0, the table is saved
                        // if it changed and the foreground notification is removed.
                        if (decrement_active) {
                            AudioCacheService.this.activeDownloads -= 1;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfModified();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the block above also handled the url. The updater gets all
                    // extras of the downloader's broadcast plus KEY and PATH, and its SAVED reply
                    // arrives at AudioCacheUpdaterReceiver.
                    if (!is_current_file) {
                        // the download belongs to another cache file, let the updater record it there
                        final String to_path = intent.getStringExtra(
                            "com.ixlavan.s.offline.extra.TO_PATH");
                        if (audio_cache_filename != null && !audio_cache_filename.isEmpty()) {
                            if (from_uri != null && !from_uri.isEmpty()) {
                                if (to_path != null && !to_path.isEmpty()) {
                                    final Intent service_intent = new Intent(
                                        "com.ixlavan.s.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                        AudioCacheService.this.getApplicationContext(),
                                        AudioCacheUpdater.class);
                                    if (intent != null) {
                                        service_intent.putExtras(intent.getExtras());
                                    }
                                    service_intent.putExtra(
                                        "com.ixlavan.s.offline.extra.AUDIO_CACHE_FILENAME",
                                        audio_cache_filename);
                                    service_intent.putExtra(
                                        "com.ixlavan.s.offline.extra.KEY", from_uri);
                                    service_intent.putExtra(
                                        "com.ixlavan.s.offline.extra.PATH", to_path);
                                    // Started as a foreground service, like the saver, with all
                                    // three values required to be non-empty.
                                    ContextCompat.startForegroundService(
                                        AudioCacheService.this, service_intent);
                                }
                            }
                        }
                    }
                }
                return;
            }

            // Only the notification changes here; the map is not touched.
            if ("com.ixlavan.s.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String from_uri = intent.getStringExtra("com.ixlavan.s.offline.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (is_current_file || AudioCacheService.this.cacheMap.isDownloaded(from_uri)) {
                        final long progress = intent.getLongExtra(
                            "com.ixlavan.s.offline.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra(
                            "com.ixlavan.s.offline.extra.TOTAL_BYTES", 0);
                        String filename = intent.getStringExtra(
                            "com.ixlavan.s.offline.extra.TO_PATH");
                        // The notification shows just the file's last path part. Example:
                        // "/data/music/song.mp3" becomes "song.mp3"; a backslash is looked for
                        // only when there is no slash; a path with neither is shown whole; a null
                        // path shows "".
                        if (filename != null) {
                            int p = filename.lastIndexOf('/');
                            if (p < 0) {
                                p = filename.lastIndexOf('\\');
                            }
                            if (p >= 0) {
                                filename = filename.substring(p + 1);
                            }
                        } else {
                            filename = "";
                        }
                        final Notification n = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                        // Reuses the id given to startForeground, so the foreground notification
                        // itself shows the progress.
                        AudioCacheService.this.notificationManager.notify(
                            R.id.audio_download_notification, n);
                    }
                }
                return;
            }

            // Marks the url CANCELLED, then releases it from the pending set and the counter under
            // the same rule as a finished download.
            if ("com.ixlavan.s.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from_uri = intent.getStringExtra("com.ixlavan.s.offline.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (is_current_file || AudioCacheService.this.cacheMap.isDownloaded(from_uri)) {
                        AudioCacheService.this.cacheMap.setState(from_uri,
                            CacheItem.CacheState.CANCELLED);
                        if (is_current_file || AudioCacheService.this.isQueued(from_uri)) {
                            if (AudioCacheService.this.pendingUrls != null) {
                                AudioCacheService.this.pendingUrls.remove(from_uri);
                                if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                    AudioCacheService.this.pendingUrls = null;
                                }
                            }
                            AudioCacheService.this.activeDownloads -= 1;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfModified();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            // Marks the url ERROR and tells the app, then releases it from the pending set and the
            // counter like a cancelled download.
            if ("com.ixlavan.s.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from_uri = intent.getStringExtra("com.ixlavan.s.offline.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (is_current_file || AudioCacheService.this.cacheMap.isDownloaded(from_uri)) {
                        AudioCacheService.this.cacheMap.setState(from_uri, CacheItem.CacheState.ERROR);
                        final String error = intent.getStringExtra(
                            "com.ixlavan.s.offline.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.ixlavan.s.offline.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // A non-empty message travels in the ERROR_MESSAGE extra, beside the
                            // url in FILE. Without one, broadcastError sends an empty FILE.
                            broadcast.putExtra("com.ixlavan.s.offline.extra.ERROR_MESSAGE", error);
                            broadcast.putExtra("com.ixlavan.s.offline.extra.FILE", from_uri);
                            AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcast);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        if (is_current_file || AudioCacheService.this.isQueued(from_uri)) {
                            if (AudioCacheService.this.pendingUrls != null) {
                                AudioCacheService.this.pendingUrls.remove(from_uri);
                                if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                    AudioCacheService.this.pendingUrls = null;
                                }
                            }
                            AudioCacheService.this.activeDownloads -= 1;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfModified();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
        }

    }

    /**
     * Handles replies of AudioCacheUpdater, which records downloads that belong to a non-current
     * cache file. All three replies release a pending url and the counter; only SAVED also sends
     * autoplay and a DOWNLOADED broadcast, whether or not the url was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlavan.s.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.ixlavan.s.offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.ixlavan.s.offline.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra(
                        "com.ixlavan.s.offline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent pending_intent = intent.getParcelableExtra(
                            "com.ixlavan.s.offline.extra.AUTOPLAY_INTENT");
                        if (pending_intent != null) {
                            try {
                                pending_intent.send();
                            } catch (PendingIntent.CanceledException exception) {

                            }
                        }
                    }
                    // isQueued is true only when pendingUrls exists, so the set is non-null for
                    // the remove that follows.
                    boolean decrement_active = AudioCacheService.this.isQueued(key);
                    if (decrement_active) {
                        AudioCacheService.this.pendingUrls.remove(key);
                        if (AudioCacheService.this.pendingUrls != null
                                && AudioCacheService.this.pendingUrls.isEmpty()
                        ) {
                            AudioCacheService.this.pendingUrls = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloads -= 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfModified();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            // A cancelled update only releases a pending url; no broadcast is sent to the app.
            if ("com.ixlavan.s.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.ixlavan.s.offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isQueued(key)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(key);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads -= 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfModified();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                return;
            }
            // A failed update likewise only releases a pending url, without telling the app.
            if ("com.ixlavan.s.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.ixlavan.s.offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isQueued(key)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(key);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads -= 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfModified();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies. Only a reply naming the file in savingFilename counts, so
     * replies for a save that was superseded are ignored. Each accepted reply clears
     * savingFilename, letting the next save start, and then starts any load waiting in
     * nextFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlavan.s.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlavan.s.offline.extra.FILENAME");
                if (filename != null && filename.equals(
                    AudioCacheService.this.savingFilename)) {
                    // Only a confirmed save moves lastSaveTime, so a cancelled or failed save
                    // leaves the changes pending, as does a change made while the save ran.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.ixlavan.s.offline.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.ixlavan.s.offline.extra.FILENAME", filename);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcast);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.nextFilename != null
                        && AudioCacheService.this.nextFilename.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextFilename);
                        AudioCacheService.this.nextFilename = "";
                    }
                }
            } else if ("com.ixlavan.s.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlavan.s.offline.extra.FILENAME");
                if (filename != null && filename.equals(
                    AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.nextFilename != null
                        && AudioCacheService.this.nextFilename.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextFilename);
                        AudioCacheService.this.nextFilename = "";
                    }
                }
            } else if ("com.ixlavan.s.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlavan.s.offline.extra.FILENAME");
                if (filename != null && filename.equals(
                    AudioCacheService.this.savingFilename)) {
                    // A failed save is reported without the file name, and lastSaveTime stays put,
                    // so the changes remain pending.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.nextFilename != null
                        && AudioCacheService.this.nextFilename.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextFilename);
                        AudioCacheService.this.nextFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheLoader replies. A LOADED reply either merges another file into the current
     * table when MERGE_AND_DELETE is set, or completes a normal load of the current file; other
     * replies are matched against loadingFilename, and stale ones are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.ixlavan.s.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlavan.s.offline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.ixlavan.s.offline.extra.MERGE_AND_DELETE", false)) {
                        boolean did_merge = false;

                        // The loop body runs exactly once; break is used to leave it early, and
                        // did_merge tells afterwards whether anything was merged.
                        do {

                            if (filename == null) {
                                break;
                            } else if (filename.length() <= 0) {
                                break;
                            } else if (filename.equals(
                                AudioCacheService.this.currentFilename)
                            ) {
                                // the current file is never merged into itself
                                break;
                            }

                            // The loader is expected to have registered the loaded map under
                            // filename; if none is there nothing is merged and nothing is
                            // broadcast.
                            final AudioCacheMap m = AudioCacheService.getCacheMap(filename);
                            if (m != null) {
                                did_merge = true;

                                m.resultListener = AudioCacheService.this.deleteListener;
                                m.statusListener = AudioCacheService.this.statusListener;

                                // The current map's entries are merged into the loaded map, which
                                // then becomes current and is registered under currentFilename, so
                                // the merged table is what gets saved for the current file.
                                if (m != AudioCacheService.this.cacheMap
                                    && AudioCacheService.this.cacheMap != null) {
                                    m.merge(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = m;

                                AudioCacheService.putCacheMap(AudioCacheService.this
                                        .currentFilename,
                                    AudioCacheService.this.cacheMap);

                                // The merged file lives in the app's private files directory; its
                                // delete runs through FileDeleteTask and the result is ignored.
                                final File file = AudioCacheService.this.getFileStreamPath(
                                    filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    final FileDeleteTask task = new FileDeleteTask(
                                        new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onResult(final boolean deleted) {

                                            }
                                        });
                                    task.execute(path);
                                }

                                // Marking the file not found and dropping its registry entry keeps
                                // mergeAndDelete from loading it again.
                                AudioCacheService.markNotFound(AudioCacheService.this,
                                    filename);

                                AudioCacheService.putCacheMap(filename, null);
                            }

                            break;

                        } while (true);

                        // Stamping the change time makes the merged table count as modified, so
                        // the next save writes it.
                        if (did_merge) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // With merge set, the registry's map for this file becomes current and
                        // receives the entries the current map gained while the load ran; if the
                        // registry still holds the current map itself, it just stays current.
                        AudioCacheService.this.switchCacheFile(filename, true);

                        if (filename.equals(AudioCacheService.this.nextFilename)) {
                            AudioCacheService.this.nextFilename = "";
                        }

                        // The loaded table has not been saved by this service yet, so it is marked
                        // changed and saved at the next opportunity.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.ixlavan.s.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlavan.s.offline.extra.FILENAME");
                // In merge mode a missing file is only recorded as not found; for a normal load
                // that is still in flight the app gets a generic ERROR and the current, possibly
                // empty, map stays in use.
                if (intent.getBooleanExtra("com.ixlavan.s.offline.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(
                    AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.ixlavan.s.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlavan.s.offline.extra.FILENAME");
                if (filename != null && filename.equals(
                    AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.ixlavan.s.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlavan.s.offline.extra.FILENAME");
                // Errors of merge-mode loads are dropped without marking the file, so a later
                // mergeAndDelete asks for it again.
                if (!intent.getBooleanExtra("com.ixlavan.s.offline.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
        }
    }

}
