/*
 * Runs on the IntentService worker thread, one intent at a time. Load failures never reach the
 * caller but become the suffix of the broadcast action, so a missing file (FILE_NOT_FOUND) is told
 * apart from an unreadable or malformed one (ERROR). The map is registered before LOADED goes out,
 * so receivers can fetch it at once.
 */
package com.ixlavan.s.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's private files into a map registered under its name, and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE as it was given.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.ixlavan.s.offline.extra.FILENAME");
        String result;
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.ixlavan.s.offline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlavan.s.offline.extra.FILENAME", filename);
        broadcast.putExtra("com.ixlavan.s.offline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.ixlavan.s.offline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
