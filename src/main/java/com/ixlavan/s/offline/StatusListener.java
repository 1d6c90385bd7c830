/*
 * Callback with a cache url and the state it has just entered.
 */
package com.ixlavan.s.offline;

/**
 * Told of each change of a cache entry's state.
 */
public interface StatusListener
{
    void onStatusChanged(String url, CacheItem.CacheState status);
}
