/*
 * Declares the cache operations a screen can call, each keyed by the track's remote url: progress
 * and state updates, starting, cancelling and deleting downloads, and queries on the entry and its
 * local copy.
 */
package com.ixlavan.s.offline;

import android.app.PendingIntent;

/**
 * What the screens may ask of the audio cache: downloads of remote tracks, their states and local
 * copies.
 */
public interface AudioCacheManager
{
    void updateProgress(String url, int progress);

    void setStatus(String url, CacheItem.CacheState status);

    void markDownloaded(String url, boolean downloaded);

    boolean startDownload(String fromUri, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCached(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean isDownloaded(String fromUri);

    boolean isInCache(String fromUri);

    String getLocalPath(String fromUri);
}
