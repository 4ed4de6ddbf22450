package com.jaldelix.bestradioapp;

/**
 * One entry of an audio cache map: the state of a track's url, the name of its cached file in
 * the cache directory, and whether that file is kept (pinned). AudioCacheService hands these out
 * through getCacheItem; the stations only read them and change them through the service.
 */
public class CacheItem {

    /**
     * Download states set by AudioCacheService and playback states set by the stations.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** Name of the cached file. AudioCacheService.getFilePath turns it into its full path. */
    public String fileName = "";
    /** True while the downloaded file is recorded as present in the cache. */
    public boolean pinned;
    /** Play or download progress stored for the track; the stations reset it to 0. */
    int progress;

    /**
     * A new entry with no state, no file and no pin, for a uri without a cache map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
