package com.jaldelix.bestradioapp;

/**
 * Told by an AudioCacheMap whenever the state of one of its urls changes.
 */
public interface StatusListener {
    void onStatusChange(String uri, CacheItem.CacheState state);
}
