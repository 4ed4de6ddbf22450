package com.jaldelix.bestradioapp;

/**
 * Receives, on the main thread, the tags that an AssetInfoTask or a RemoteTrackInfoTask read.
 * Nothing is received when the task is cancelled.
 */
interface MetadataCallback {

    /**
     * @param trackInfo the file's tags, or null when the file could not be read
     */
    void onTrackInfo(TrackInfo trackInfo);
}
