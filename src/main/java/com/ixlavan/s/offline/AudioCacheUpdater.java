/*
 * Records a finished download in a named cache file from a background IntentService. It prefers
 * the map registered under that name, loads the file when none is registered, and starts an empty
 * map when the file does not exist yet. It then sets the path, the downloaded flag and the
 * DOWNLOADED state before saving.
 */
package com.ixlavan.s.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the one the cache service has open, and saves that file. It broadcasts SAVED or ERROR with
 * the extras it was given.
 */
public class AudioCacheUpdater extends IntentService
{
    static final String ACTION_SET_DOWNLOADED = "com.ixlavan.s.offline.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.showForegroundNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Other actions are dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.ixlavan.s.offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixlavan.s.offline.extra.KEY");
        String path = intent.getStringExtra("com.ixlavan.s.offline.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setLocalPath(key, path);
            map.setDownloaded(key, true);
            // The state is set last; on a registered map this may notify its statusListener, which
            // by then sees the path and the downloaded flag.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.ixlavan.s.offline.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All incoming extras are echoed back, so receivers get KEY, PATH and the file name to
        // match the result to their request.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
