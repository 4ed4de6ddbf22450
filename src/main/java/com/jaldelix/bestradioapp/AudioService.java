package com.jaldelix.bestradioapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    // filled by the player
    public static void onPlaylistLoaded(Playlist playlist) {}

    // filled by the player
    public static void onPlaylistExpanded(Playlist playlist) {}

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
