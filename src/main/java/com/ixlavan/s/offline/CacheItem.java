/*
 * Holds one url's cache and playback status in volatile fields, so a value written on a download
 * or player thread is seen by readers on other threads; empty() hands out one shared instance.
 */
package com.ixlavan.s.offline;

/**
 * One entry of the audio cache: the state of a url's download and playback, whether a local copy
 * was downloaded (cached), where it lies and the position to resume playing at.
 */
public class CacheItem
{
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem("");

    public final String url;
    public volatile CacheState state = CacheState.NONE;
    public volatile boolean cached;
    public volatile String localPath = "";
    public volatile int progress;

    public CacheItem(String url)
    {
        this.url = url;
    }

    public static CacheItem empty()
    {
        return EMPTY;
    }
}
