package com.jaldelix.bestradioapp;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The common type of the track-info tasks: StreamInfoTask for a live stream, AssetInfoTask and
 * RemoteTrackInfoTask for an audio file. An activity holds the running one while its progress
 * dialog waits, and cancels it when the dialog is cancelled or the activity is destroyed. Each
 * task reports to its listener on the main thread.
 * <p>
 * The input is typed Object so that a task can also be started through a field of this type, as
 * in trackInfoTask.execute(url). With a typed input that call would hand the task an Object[]
 * that fails its cast.
 */
abstract class TrackInfoTask<Result> extends AsyncTask<Object, Void, Result> {

    /**
     * Reads the artist, album and year tags of the retriever's data source. A tag that the file
     * does not hold is null.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /**
     * Frees the retriever's native resources.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }
}
