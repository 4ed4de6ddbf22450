package com.jaldelix.bestradioapp;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was started under, when that file is no
 * longer AudioCacheService's current one. The map registered under the file's name is updated,
 * or else the file is read (a missing file starts empty); the url gets its path, its pin and the
 * DOWNLOADED state, and the map is written back. SAVED or ERROR is broadcast with the url and
 * path; SAVED also echoes the autoplay extras. It runs in the foreground, as it is started so.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String P = "com.jaldelix.bestradioapp";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Its own id, apart from the saver's and AudioCacheService's notifications.
        startForeground(2, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        final String uri = intent.getStringExtra(P + ".extra.KEY");
        final String path = intent.getStringExtra(P + ".extra.PATH");
        Intent broadcast = new Intent(P + ".AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(uri, path);
            map.setFlag(uri, true);
            map.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
            map.write(this, filename);
            broadcast.setAction(P + ".AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                    intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                    (Parcelable) intent.getParcelableExtra(
                            AudioCacheService.EXTRA_AUTOPLAY_INTENT));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(P + ".extra.KEY", uri);
        broadcast.putExtra(P + ".extra.PATH", path);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
