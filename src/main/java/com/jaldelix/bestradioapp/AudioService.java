package com.jaldelix.bestradioapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of the playlist that a station hands to it, one at a time, with a
 * MediaPlayer: live streams and remote files by their URL, asset files from the playlist's
 * folder. The stations start it with the play, pause, stop, previous and next actions, bind to
 * it to read its state, and hear of every change through local broadcasts. While it plays, it
 * runs in the foreground with a notification that reopens the station that owns the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String P = "com.jaldelix.bestradioapp";
    static final String ACTION_PLAY = P + ".audio.action.PLAY";
    static final String ACTION_PAUSE = P + ".audio.action.PAUSE";
    static final String ACTION_STOP = P + ".audio.action.STOP";
    static final String ACTION_PREVIOUS = P + ".audio.action.PREVIOUS";
    static final String ACTION_NEXT = P + ".audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = P + ".extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = P + ".extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = P + ".extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = P + ".extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = P + ".extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = P + ".broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = P + ".broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = P + ".broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = P + ".broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, so the playlist managers' static hooks can reach it.
     */
    private static volatile AudioService instance;

    /**
     * The player type the stations send (they always use 3). It goes out with every
     * STATE_CHANGED broadcast.
     */
    public int playerType = 0;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;

    /**
     * Whether a play request that waits for its playlist may still start (see the PLAY action).
     * The stations turn it off whenever they hand over a playlist or control the player.
     */
    private boolean autoPlay = false;
    // The waiting play request: the playlist id it needs, the track index, and the playlist once
    // its manager has loaded it (set on the manager's worker thread).
    private volatile String pendingPlaylistId;
    private volatile Playlist pendingPlaylist;
    private int pendingIndex = -1;
    private BroadcastReceiver playlistLoadedReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        }
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    /**
     * Carries out the action of the intent. PLAY plays the item at TRACK_INDEX of the playlist,
     * or resumes it when it is the paused one; START only keeps the service running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            final String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            final PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (id != null && load != null && (playlist == null || !id.equals(playlist.id))) {
                // The cache fires this after a download, perhaps when the station is gone and
                // the service holds another list or none.
                waitForPlaylist(id, index, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), load);
            } else if (state == PlaybackState.Paused && (index == -1
                    || (playlist != null && AudioItem.areSame(playlist.getItem(index), currentItem)))) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // A station without a current track sends -1, which plays the first one.
                play(Math.max(index, 0));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Called by the playlist managers, on their worker threads, with a playlist that they have
     * read fresh from its file (or null). A play request that waits for the playlist with this
     * id takes it, and starts once the manager broadcasts PLAYLIST_LOADED. Any other playlist is
     * left to its station, which decides whether to hand it over.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null && loaded.id != null
                && loaded.id.equals(service.pendingPlaylistId)) {
            service.pendingPlaylist = loaded;
        }
    }

    /**
     * Called by the playlist managers, on their worker threads, with a playlist as it was
     * before they expanded it. The expanded playlist reaches the service when its station hands
     * it over with setPlaylist, keeping the track that plays, so nothing is done here.
     */
    public static void onPlaylistExpanded(Playlist original) {
    }

    /**
     * Asks the manager, through the load intent, to read the playlist with the given id from
     * its file, and plays the track at the index once it is loaded, unless a station has turned
     * auto play off by then.
     */
    private void waitForPlaylist(String id, int index, String managerPrefix, PendingIntent load) {
        pendingPlaylistId = id;
        pendingPlaylist = null;
        pendingIndex = index;
        autoPlay = true;
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        }
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final Playlist loaded = pendingPlaylist;
                if (loaded != null) {
                    broadcastManager.unregisterReceiver(this);
                    playlistLoadedReceiver = null;
                    pendingPlaylistId = null;
                    pendingPlaylist = null;
                    if (autoPlay) {
                        setPlaylist(loaded);
                        play(Math.max(pendingIndex, 0));
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            pendingPlaylistId = null;
        }
    }

    /**
     * Plays the item at the index of the playlist, which becomes the current index. Nothing
     * happens when there is no such item.
     */
    private void play(int index) {
        final AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(P + ".extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist folder when it has one.
                final String folder = playlist.folder;
                final String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Moves on from an ended track as the playlist's repeat and shuffle modes say, and stops
     * when the playlist has no next track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist == null) {
            stopPlayback();
            return;
        }
        final int index = playlist.getCurrentIndex();
        playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        if (playlist.getCurrentIndex() != index || playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            play(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /**
     * Stops after the player failed, and sends the ERROR broadcast after STATE_CHANGED so the
     * stations show its message in place of the title.
     */
    private void fail() {
        final String text = getNowPlayingText();
        stopPlayback();
        broadcast(new Intent(BROADCAST_ERROR)
                .putExtra(P + ".extra.ERROR_MESSAGE", getString(R.string.unable_to_play, text)));
    }

    /**
     * Stops and releases the player and clears the current item. The playlist keeps its
     * current index.
     */
    public void stopPlayback() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(P + ".extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Sets the state, shows it in the playlist's rows and broadcasts it, with the position
     * when playing or paused. The service is in the foreground only while playing.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(P + ".extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState != PlaybackState.Preparing) {
            stopForeground(true);
        }
        if (newState == PlaybackState.Playing || newState == PlaybackState.Paused) {
            broadcast(new Intent(BROADCAST_POSITION_CHANGED)
                    .putExtra(P + ".extra.SEEK_POSITION", getPosition()));
        }
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The notification shows what plays; tapping it opens the station that owns the playlist,
     * whose class name is the playlist id.
     */
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setContentIntent(contentIntent)
                .build();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist as it is, the same instance the station holds, so both see the same
     * current index and state.
     */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    public void setAutoPlay(boolean on) {
        autoPlay = on;
    }

    /**
     * The item being played, paused or prepared, or null when stopped.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Whether there is a current track: preparing, playing or paused.
     */
    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    /**
     * Whether the current track comes over the network rather than from the assets.
     */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /**
     * The position in the current track in seconds, -1 when none is known.
     */
    public int getPosition() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
                ? player.getCurrentPosition() / 1000 : -1;
    }

    /**
     * The title of the current track, its uri when it has no title, or the no_track text when
     * nothing plays.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
