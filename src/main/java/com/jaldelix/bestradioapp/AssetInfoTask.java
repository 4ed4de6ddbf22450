package com.jaldelix.bestradioapp;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the app's assets, given as the AssetFileDescriptor that
 * getAssets().openFd() returns, and hands them to its MetadataCallback. The descriptor is closed
 * once read.
 */
final class AssetInfoTask extends TrackInfoTask<TrackInfo> {
    private final MetadataCallback callback;

    AssetInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(Object... files) {
        AssetFileDescriptor file = (AssetFileDescriptor) files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset lies inside the APK, so the retriever is given its offset and length.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The retriever throws for data that it cannot read.
            return null;
        } finally {
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
