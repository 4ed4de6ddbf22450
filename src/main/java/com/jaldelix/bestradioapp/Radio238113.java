/*
 * Runs a radio screen that lists stations in a RecyclerView and controls playback through a bound
 * AudioService. A bound AudioCacheService tracks downloaded files, and a playlist manager service
 * loads, expands and saves the playlist. onCreate either builds the playlist from resource arrays
 * or asks the manager to load it. onStart binds both services and registers three local broadcast
 * receivers, and onStop saves, cancels the cache sync task, unbinds and unregisters them. Once
 * connected, the service gets the playlist and any pending auto-play starts; its broadcasts then
 * drive the title, time text, seek bar and play/pause buttons.
 */
package com.jaldelix.bestradioapp;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The adapter callbacks send row taps to playTrack and long-presses to onCreateContextMenu. View
 * clicks cover the transport buttons and the shuffle and repeat indicators, all handled in
 * onClick.
 */
public class Radio238113 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * -1 until onCreate reads the app name's resource id.
     */
    int appNameResId = -1;
    /**
     * Both are -1 when no ringtone request is waiting.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the list position, which is the context menu item id, of the track whose sound is set
     * once permissions are granted. onActivityResult and onRequestPermissionsResult read it, and
     * every path that ends or abandons a request puts it back to -1.
     */
    private int pendingPermissionPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * showToast creates this toast once and then only changes its text, so each shuffle or repeat
     * message reuses the same Toast object.
     */
    private Toast toast = null;
    /**
     * Starts at a fixed color and is replaced by applyToolbarTheme with the toolbar theme's text
     * color, or with the color passed in by onToolbarSwatchReady. It is then used as the color
     * filter for the player controls.
     */
    private int toolbarThemeColor = -536870913;
    /**
     * Recomputed by applyToolbarTheme from the themed accent color, with toolbarThemeColor as the
     * fallback argument.
     */
    private int toolbarTintColor = -536870913;
    private static boolean ready = true;

    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop. playTrack
     * uses it to decide whether it must bind again.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind request is made, before the connection arrives, so onStart does not bind a
     * second time while a request is pending. onStop unbinds when either this or serviceBound is
     * set.
     */
    private boolean serviceStarted = false;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * hold the last service after onStop. Nearly every caller checks it for null because it stays
     * empty until the first connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Available only while the cache connection is up. Context menu actions fall back to sending
     * intents to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The track-info dialog's text fields are filled by showTrackInfo, written out in
     * onSaveInstanceState and read back in onCreate, so an open dialog keeps its content across
     * recreation.
     */
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoTitle;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's description ScrollView. It is saved only while the dialog is
     * showing and reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * Set by showTrackInfo and cleared by the dialog's OK button or cancel. onCreate passes 0 as
     * the playlist max age while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. The Stopped
     * handling compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * The metadata fetch in progress. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared once showTrackInfo receives a result.
     */
    TrackInfoTask pendingTask;
    /**
     * Item whose track info is being fetched. It is saved as a parcelable so a recreated activity
     * can prepare the progress dialog again for the same item.
     */
    AudioItem pendingItem;
    /**
     * Uri of the last live stream whose metadata came back empty. isNewBad7Html compares against
     * it, so that stream is shown with empty metadata instead of being queried again. It is
     * written from the metadata listener callback and read on the UI thread.
     */
    volatile String lastBad7Html;
    private View trackInfoView;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It enables
     * refresh, saving in onStop and reloading in onRestart.
     */
    private boolean playlistIsExpandable;
    private int toolbarColor;
    /**
     * True on a fresh launch that did not come from a notification. It is consumed, starting track
     * 0 under conditions, by the service connection or by refreshList, whichever runs with both a
     * playlist and a service.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * These flags gate both the context menu entries and their handlers: an entry is added only
     * when its flag is true, and its handler breaks out without acting when the flag is false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuShown = false;
    /**
     * Remembers that the refresh spinner should appear once the options menu exists.
     * updateRefreshMenu sets it when refreshMenuItem is not yet known, and onCreateOptionsMenu
     * acts on it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu. It is saved and restored so the menu looks the
     * same after recreation.
     */
    private boolean needRefreshAction;
    /**
     * Looked up in onCreateOptionsMenu and set to null when the refresh action is removed, so the
     * spinner helpers skip it safely.
     */
    private MenuItem refreshMenuItem;

    /**
     * Flipped on each blink tick so the time text alternates between visible and invisible while
     * paused.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread, where dialogs and toasts may be touched.
     */
    private final Handler handler = new Handler();

    private Playlist playlist;
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra on a fresh start; -1 means no
     * explicit track. The service connection and refreshList reset it to -1 after use.
     */
    private int autoPlayTrack = -1;

    /**
     * Looked up lazily, because layouts can inflate after the first lookup. updatePlayPauseButtons
     * retries the lookup while a button is still null.
     */
    private ImageButton playButton, pauseButton, stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private CacheSyncTask cacheSyncTask;
    /**
     * Each BlinkTimer tick toggles the time text's visibility. The timer is started while paused
     * on this playlist, and stopped with the view forced visible when playback prepares, plays or
     * stops.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Static, so every instance of this screen shares one reachability helper for the
     * parent-navigation check.
     */
    private static AndromoActivity.ParentReachability sharedHelper = new AndromoActivity.ParentReachability();
    private AsyncInfoTask serviceTask;
    /**
     * Handles the audio service binding: it syncs playlists with the service and consumes any
     * pending auto-play once the service is reachable.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs after audioService is set, because refreshPlayerUi does nothing without a
            // service that holds this playlist.
            refreshPlayerUi();

            // Restarts the blinking time if the service was already paused on this playlist before
            // the screen bound to it.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }

            // An empty service playlist takes this one. An equivalent one replaces the local
            // playlist, so both share one instance, its current index and its state, and the
            // adapter is pointed at it. A different non-empty playlist is left alone, so playback
            // started elsewhere is not replaced.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Each place in this class that gives the service this screen's playlist also
                    // sets playerType to 3.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter)
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track wins over the generic auto-play and plays unconditionally. For
                // example, a launch with AutoPlayTrack 2 plays index 2 even if the service is
                // busy. Both flags are cleared so a later reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // && binds tighter than ||, so track 0 starts when the service is stopped, or
                    // when it is paused on some other playlist. A service paused on this playlist,
                    // or one still playing, is left as it is.
                    if (audioService.isStopped() || audioService.isPaused() && ! playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Handles the cache service binding: it switches the service to its shared data file, loads
     * this screen's cache file, then starts a CacheSyncTask to reconcile cache records with the
     * list.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            String PLAYLIST_FILENAME = "Radio238113_cache.dat";
            audioCacheService.loadFile(PLAYLIST_FILENAME);
            // A new task is created on each connection; onStop cancels the previous one before the
            // next bind.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = Radio238113.this;
            cacheSyncTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            serviceTask = null;
        }
    };

    /**
     * Reads the service position once per run and schedules itself again after 1000 ms only while
     * the service is playing, so the loop ends by itself on pause or stop. A position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null)
            {
                // The seek bar exists only in some layouts. Without it, only the time text is
                // updated, and the loop is posted on timeCurrentView.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting on timeCurrentView matches refreshPlayerUi and onStop, which
                        // remove progressUpdater from that same view.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives the audio service's local broadcasts and turns them into title, time, seek bar and
     * button updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // events from other playlists do not change this screen.
            if (! isPlayingThisPlaylist()) {
                return;
            }

            if ("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.jaldelix.bestradioapp.extra.STATE");
                intent.getIntExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name, so the service must send one
                // of the PlaybackState names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    // Preparing shows the new now-playing text and the pause button at once, and
                    // resets the time to 0:00 before the first position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // On stop, a title other than the no_track text is blanked, while the
                        // no_track text stays on screen.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws all rows so their per-item playback indicators follow
                // the service. recyclerView must already exist, as it does after onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates carry milliseconds in SEEK_POSITION, defaulting to 0, and drive
                // the same views as progressUpdater.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. Non-empty text is blanked while the
                // service is stopped and the title shows something other than no_track, as the
                // Stopped branch does.
                String nowPlayingText = intent.getStringExtra("com.jaldelix.bestradioapp.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.jaldelix.bestradioapp.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; an error without a message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.jaldelix.bestradioapp.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.jaldelix.bestradioapp.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives the playlist manager's results. A load or expansion adopts the manager's current
     * playlist, a missing saved file triggers an expansion, and an expansion error hides the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jaldelix.bestradioapp.Radio238113.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or holds one equivalent to the current screen playlist, and only
                // then is the service given the new playlist directly.
                boolean startingNewPlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the loaded playlist is adopted and then written onto it. A
                // saved preference therefore overrides what was stored with the playlist; without
                // one, the previous playlist's shuffle mode carries over.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist =
                        Radio238113_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is saved straight back. The expansion branch below does
                    // not save, because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();
                    if (startingNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After a load, the player controls are refreshed and a paused service
                    // restarts the blinking time, as on service connection.
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.jaldelix.bestradioapp.Radio238113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // playlist not loaded; expand and set automatically
                expandPlaylist();
            } else if ("com.jaldelix.bestradioapp.Radio238113.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption as PLAYLIST_LOADED, without the save and without the player
                // refresh.
                boolean startingNewPlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist =
                        Radio238113_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (startingNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist, so a failed
                // expansion does not leave it running.
                hideRefreshProgress();
            } else if ("com.jaldelix.bestradioapp.Radio238113.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing
            } else if ("com.jaldelix.bestradioapp.Radio238113.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for an unknown status name. Only ERROR_EXPANDING hides the
                // spinner; load and save errors change nothing on screen.
                String statusString = intent.getStringExtra(
                        "com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track
     * selected in it when the service is already playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // When the service has no playlist, all index matching is skipped and the new playlist
            // is handed over as it is.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Compares with the current playlist field, not newPlaylist. When the service
                // already holds an equal playlist, the index search is skipped and only the
                // playback state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playlist for a different list causes an early return, so the
                    // service keeps whatever it is playing and is not given newPlaylist.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is trusted only when its item is the
                    // one the service is playing. Otherwise the new playlist is searched for that
                    // item, by item and then by uri. For example, if the index says 3 but the
                    // playing item is found at 4 in newPlaylist, index 4 becomes current.
                    int loadedIndex = servicePlaylist.getCurrentIndex();
                    if (loadedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(loadedIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            loadedIndex = newPlaylist.indexOf(item);
                            if (loadedIndex == -1) {
                                loadedIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            loadedIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(loadedIndex)) {
                        newPlaylist.setCurrentIndex(loadedIndex);
                    }
                }
                // The service's live state is copied so the rows draw as playing, paused or
                // stopped.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Runs in the background, comparing each item's cache record with the files on disk and with
     * what the service is playing. It returns whether any record changed so onPostExecute can
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute. The task reads its playlist and service
         * fields from the background thread.
         */
        Radio238113 radio;

        @Override
        protected final Object doInBackground(Object[] o) {

            Playlist playlist = radio.playlist;
            AudioService audioService = radio.audioService;
            boolean changed = false;
            if (playlist != null && radio.audioCacheService != null) {
                // The flag is read once per run. A change in network policy during the loop
                // takes effect on the next run.
                boolean networkAllowedAlways = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    // When the service is playing another playlist, items are compared with
                    // AudioItem.empty() instead of the service's item, and the service-item branch
                    // below is skipped.
                    boolean servicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem serviceItem = servicePlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    // The loop checks isCancelled on each pass so that onStop's cancel ends it
                    // early.
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        // Null entries are skipped, so a sparse playlist does not stop the sync.
                        if (item == null) { continue; }

                        String uri = item.uri;
                        boolean isServiceItem = item.isSameAs(serviceItem);
                        // check if cache file has been deleted
                        if (radio.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = radio.audioCacheService
                                    .getCacheItem(uri);
                            if (cacheItem.pinned) {
                                // fileExists checks only that the cache file is still on disk. A
                                // missing file loses its cached flag.
                                boolean fileExists =
                                        (radio.audioCacheService != null) &&
                                        (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                        new File(radio.audioCacheService.getFilePath(
                                                cacheItem.fileName)).exists();
                                if (!fileExists) {
                                    radio.audioCacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists =
                                        (radio.audioCacheService != null) &&
                                        (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                        new File(radio.audioCacheService.getFilePath(
                                                cacheItem.fileName)).exists();
                                if (fileExists) {
                                    radio.audioCacheService.setFlag(uri, true);
                                } else {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // check if queued or playing items have been cancelled or deleted
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued records start downloading only when downloads are allowed,
                            // and only for downloadable items that are not live streams. PLAYING
                            // or STREAMING records become STOPPED unless they belong to the item
                            // the service is playing from this playlist.
                            if (networkAllowedAlways &&
                                    (status == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    radio.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!servicePlaylist || !isServiceItem)) {
                                radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The service's current item gets STREAMING, PLAYING or PAUSED from the
                        // live service state. A stopped service leaves its record as it is.
                        if (servicePlaylist && isServiceItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    radio.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    radio.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (audioService.isPaused()) {
                                radio.audioCacheService.setStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file-existence checks run; queued and playing
                    // states are left untouched.
                    int count = playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) { continue; }

                        String uri = item.uri;
                        // check if cache file has been deleted
                        if (radio.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem =
                                    radio.audioCacheService.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                boolean fileExists =
                                        (radio.audioCacheService != null) &&
                                        (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                        new File(radio.audioCacheService.getFilePath(
                                                cacheItem.fileName)).exists();
                                if (! fileExists) {
                                    radio.audioCacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists =
                                        (radio.audioCacheService != null) &&
                                        (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                        new File(radio.audioCacheService.getFilePath(
                                                cacheItem.fileName)).exists();
                                if (fileExists) {
                                    radio.audioCacheService.setFlag(uri, true);
                                } else {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            // The boolean is boxed, and onPostExecute unboxes it.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object o) {
            // doInBackground always returns a Boolean, so the cast and unboxing hold. A cancelled
            // run skips the redraw.
            Boolean changed = (Boolean) o;
            if (! isCancelled()) {
                if (changed && radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored before anything
        // is played.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio238113");
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState still saves the
     * latest title. The view is looked up again here because onStop and playTrack set it to null.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sets the playlist index first, so the service receives a playlist already pointing at the
     * chosen track, and then sends the play action with TRACK_INDEX. The adapter item only
     * confirms that the position exists; nothing happens without a service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter)
                recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes refreshPlayerUi, which sets the title only
            // while this view is null, show the new now-playing text.
            trackTitleView = null;
            // When not bound, the same play intent is used to bind. The connection callback then
            // refreshes the controls, so no refresh is needed here.
            if (! serviceBound) {
                serviceStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen: if access was granted, the stored
        // request continues with the storage permission step; otherwise the stored request is
        // dropped.
        if (requestCode == REQUEST_CHANGE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionPosition != -1) {
                    requestStoragePermission(pendingRequestCode, pendingPermissionPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shuffle and repeat modes live in a named preferences file, not the activity's own
     * preferences, so any code opening this name sees the same choice.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.jaldelix.bestradioapp.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved mode wins. Without one, the fallback order is the playlist's mode, then the
     * service's, then SEQUENTIAL. An unknown saved name makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Writes the mode to the local playlist, to the service's playlist object and to preferences,
     * so each place reads the same value. commit writes synchronously. A null or empty message
     * shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Defaults to OFF when nothing is saved; an unknown saved name makes valueOf throw.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * The service gets the mode through its setter, while the local playlist field is set
     * directly. Then the choice is saved and an optional toast is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Gives the label used in error toasts. Any type other than ringtone, notification or alarm
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Checks run in order: external storage must be mounted, the position must hold an item, the
     * item must not be a live stream, and a ringtone needs telephony. Only then are the item,
     * folder and type handed to SetRingtoneService; each failed check shows a long toast and
     * stops.
     */
    private void setAsRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    ringtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds are allowed without telephony; only the ringtone
                // type is refused.
                if (! isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The pause button shows only while this screen's playlist is the one playing, so another
     * playlist's playback leaves the play button visible. Exactly one of the two buttons is
     * visible when both exist.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        showPause = showPause && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio238113_activity_title);

        // The controls layout is inflated into the stub. With the inflated id set to NO_ID, the
        // inflated root keeps its own id. A failed inflate hides the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain the RecyclerView; later code uses recyclerView without null
        // checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getDefaultIndex(this);
        }

        boolean restoringTrackInfo;
        // Restores the track-info dialog state, the title and the menu flags. A pending item marks
        // track info as being restored even when no dialog was showing.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start, so recreation after rotation does not
            // replay the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // A notification launch returns to whatever the service is doing, so generic auto-play is
        // only armed for fresh starts from elsewhere.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is already loading or expanding, no new request is sent. The flags are
        // recomputed on a fresh start, and the spinner shows if an expansion is running; the
        // result then arrives through the receiver.
        if (!Radio238113_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is loaded asynchronously from its saved JSON. Any other
            // playlist is built synchronously from the resource arrays and shown at once.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio238113_track_types,
                    R.array.Radio238113_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Passes a one-day max age on a normal start, and 0 when a track-info dialog is
                // showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Radio238113/radio_playlist_813003_740234_238113";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.addTracks(this,
                        R.array.Radio238113_track_files,
                        R.array.Radio238113_track_titles,
                        R.array.Radio238113_track_descriptions,
                        R.array.Radio238113_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaylistMode();
                loadedExpander.repeatMode = getRepeatMode();
                // The class name becomes the playlist id, as it does in expandPlaylist.
                loadedExpander.id = getClass().getName();
                playlist = loadedExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio238113_track_types, R.array.Radio238113_track_files);
            }
            if (Radio238113_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyToolbarTheme to take colors from the theme; onToolbarSwatchReady later
        // passes real colors.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
            // can reach its fields and scroll position. OK and cancel both clear showingTrackInfo.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch, drops the
                        // pending item and removes the dialog so it is rebuilt next time.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action stays as an always-visible icon only when shareMenuShown; otherwise it
        // is removed from the menu.
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction. A spinner requested before the
        // menu existed is applied now through updateRefreshMenu.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items this switch leaves unhandled fall through to the superclass; only a false result
        // from it returns false.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll position is saved before expanding, so refreshList can scroll back to it
            // when the expanded playlist arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio238113");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            // The shuffle cases leave handled false, so the superclass also sees these items after
            // the mode changes.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat cases act only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // With an active service, the text is "listening to" plus the now-playing title,
            // unless it is the no_track text, followed by the current item's uri if it is
            // shareable. Otherwise the playlist's current item is described by listeningToText.
            // Empty text falls back to "listening to" plus the app name.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            ! title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item1.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = listeningToText(currentItem);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        if (! handled) {
            if (! super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
        public final void onCreateContextMenu(ContextMenu menu, int position) {

            // Group ids choose the action and item ids carry the list position;
            // onContextItemSelected switches on the group. Invalid positions get no menu entries
            // at all.
            if (playlist != null && playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed && isPhoneAvailable()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }

    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports no phone.
     */
    private boolean isPhoneAvailable() {

        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

        @Override
        public boolean onContextItemSelected (MenuItem item) {
            int id = item.getItemId();
            // Items with id -1 have no list position, so they go to the superclass unchanged.
            if (id == -1) {
                return super.onContextItemSelected(item);
            }
            int groupId = item.getGroupId();
            AudioItem currentItem;
            switch (groupId) {
                case 1:
                    if (! ringtoneAllowed) {
                        break;
                    }
                    if (canWriteSettings()) {
                        // For the ringtone, notification and alarm groups, the menu item id is the
                        // list position. It travels as position and ends up in
                        // pendingPermissionPosition. Write-settings access is checked first, then
                        // storage permission.
                        requestStoragePermission(REQUEST_SET_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, id);
                    }
                    return true;
                case 2:
                    if (! notificationAllowed) {
                        break;
                    }
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_SET_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, id);
                    }
                    return true;
                case 3:
                    if (! alarmAllowed) {
                        break;
                    }
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_SET_ALARM, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, id);
                    }
                    return true;
                case 4:
                    if (! shareAllowed) {
                        break;
                    }
                    // Shares the item's listeningToText, or "listening to" plus the app name when
                    // that is empty; a missing playlist or item shows an error toast.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        currentItem = playlist.getItem(id);
                        if (currentItem != null) {
                            String text = listeningToText(currentItem);
                            String shareText = text.length() == 0 ?
                                    getString(R.string.listening_to,
                                            AppUtils.getAppName(this, appNameResId)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                    break;
                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // fetch for pendingItem.
                case 6:
                    if (playlist != null) {
                        currentItem = playlist.getItem(id);
                        if (currentItem != null) {
                            currentItem.type.isLiveStream();
                            pendingItem = currentItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                // Download-and-play for downloadable items that are not live streams. A play
                // intent for AudioService carries the track index, player type, playlist id,
                // manager prefix, title and a PendingIntent that reloads the playlist. It is
                // wrapped in a PendingIntent that the cache service fires after the download.
                case 11:
                    if (playlist != null) {
                        currentItem = playlist.getItem(id);
                        if (currentItem != null && currentItem.isDownloadable() &&
                                !currentItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // so the load and play PendingIntents are not treated as the same one
                            // and overwritten.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = Radio238113.this.playlist;
                            String title = currentItem.title;
                            Intent playIntent = new Intent("com.jaldelix.bestradioapp.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            playIntent.putExtra(
                                    "com.jaldelix.bestradioapp.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio238113_PlaylistManager.getActionPrefix());
                            if (title != null && ! title.isEmpty()) {
                                playIntent.putExtra("com.jaldelix.bestradioapp.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio238113_PlaylistManager.createLoadIntent(this,
                                    "Radio238113_playlist.json");

                            final int PENDING_INTENT_FLAGS = 0;
                            playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodes.next(),
                                            loadIntent,
                                            PENDING_INTENT_FLAGS));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                    requestCode,
                                    playIntent,
                                    PENDING_INTENT_FLAGS);
                            // A null PendingIntent means the play request cannot be handed on, so
                            // the user sees an error and no download starts.
                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent with the autoplay PendingIntent starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(
                                            currentItem.uri,
                                            false,
                                            true,
                                            autoPlayIntent);
                                } else {
                                    Intent intent = new Intent(
                                            "com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI",
                                            currentItem.uri);
                                    intent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string
                                                .error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio238113");
                            return true;
                        }
                    }
                    break;
                // Download only, for the same downloadable non-live items, either through the
                // bound service or by a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        currentItem = playlist.getItem(id);
                        if (currentItem != null && currentItem.isDownloadable() &&
                                !currentItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(currentItem.uri);
                            } else {
                                Intent intent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI",
                                        currentItem.uri);
                                intent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the item is not handled
                // here.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        currentItem = playlist.getItem(id);
                        if (currentItem != null) {
                            audioCacheService.cancelDownload(currentItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio238113");
                    return true;
                // Pause and stop act only when this position is the current item of the service's
                // own playlist, so they cannot interrupt another track.
                case 16:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 17:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                // Resets the item's saved progress to 0, stopping playback first when this item is
                // the one playing. The list is redrawn only when a change was made and an adapter
                // exists.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id);
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(id), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(id), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or else with a DELETE intent
                // to AudioCacheService.
                case 19:
                    if (playlist != null) {
                        currentItem = playlist.getItem(id);
                        if (currentItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(currentItem.uri);
                            } else {
                                Intent intent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI",
                                        currentItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Groups that break out, whether they acted or not, still report the item as consumed.
            return true;
        }



    /**
     * True only when a service is known and holds a playlist equivalent to this screen's by
     * isSameAs. Most UI updates depend on this to ignore other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Example: title "Song", album "A", artist "B", year "1999" gives "Song (A, B, 1999)". Missing
     * parts are skipped, and a shareable uri is added after a space. An item without a title uses
     * just its uri. A null item gives an empty text.
     */
    private String listeningToText(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear =
                        year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackName = title;
            } else {
                // Without a title, the text is the uri alone, and it is used whether or not the
                // uri is shareable.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackName = item.uri;
                }
            }
        }

        // An empty track name gives an empty string, which callers replace with an app-name text.
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
    }

    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int viewId = view.getId();

        // Play hands the service the current playlist and resumes at its current index, or at 0
        // without a playlist, with player type 3 in the intent.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", index);
                intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio238113");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Previous and next go through the service when it plays this playlist. Otherwise they
            // only move the local current index and redraw the rows, and nothing plays.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE from the saved or derived mode, and shows a
            // toast for the new state.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast each
            // time.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio238113_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static String getEventName() {
        // Always gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the max age in
     * milliseconds. The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238113.PlaylistManager.action.LOAD",
                null, this, Radio238113_PlaylistManager.class);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME",
                "Radio238113_playlist.json");
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[],
                                           final int[] grantResults) {
        // A grant for one of the three sound requests sets that sound for the stored position; a
        // denial does nothing further. Other codes go to the superclass.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // requestStoragePermission stored the chosen track in pendingPermissionPosition before
                // asking.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The stored request is cleared after every result, including ones passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingPermissionPosition = -1;
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no separate write-settings grant, so access counts as given.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument;
        // dismissing the dialog goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request and position, then asks the user to allow system settings changes. OK
     * opens the system screen for this package, and its result returns to onActivityResult with
     * REQUEST_CHANGE_SETTINGS. Cancel, back or dismissal drops the stored request.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                final int position) {
        pendingRequestCode = requestCode;
        pendingPermissionPosition = position;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.jaldelix.bestradioapp"));
                                startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingPermissionPosition = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionPosition = -1;
                    }
                });
    }

    /**
     * Stores the request and position, then checks storage permission. If it is already granted,
     * the sound is set at once and the request cleared. Otherwise a rationale or the system prompt
     * is shown, and onRequestPermissionsResult finishes the work with the same request code.
     */
    private void requestStoragePermission(final int requestCode,
                                          final int position) {
        pendingRequestCode = requestCode;
        pendingPermissionPosition = position;

        // Check if we have permission
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested once the user accepts.
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored request code read when OK is pressed,
                                        // which is the code set at the top of this method.
                                        ActivityCompat.requestPermissions(Radio238113.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingPermissionPosition = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionPosition = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * Null or empty messages are ignored, so callers can pass an optional message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarTheme(int customToolbarColor) {
        // -1 means "take colors from the theme". If the toolbar theme attribute does not resolve,
        // toolbarThemeColor keeps its earlier value.
        if (customToolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                customToolbarColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarThemeColor = customToolbarColor;
            }
        } else {
            toolbarThemeColor = customToolbarColor;
        }

        toolbarTintColor = toolbarThemeColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTintColor =
                    ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarThemeColor);
        }

        // The play, pause and stop icons and the title and time text all use the toolbar text
        // color so they stay readable on the controls background.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarThemeColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarThemeColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any metadata fetch and stops the blinker so no callback reaches a destroyed
        // activity; audioService is dropped here, not in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Saves the list scroll, playback state and current track every time the screen goes to
        // the background.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Starts the metadata fetch for pendingItem. Live streams use StreamInfoTask unless
            // their uri equals lastBad7Html; asset tracks use AssetInfoTask on an opened file
            // descriptor; other tracks use RemoteTrackInfoTask. Each result ends in showTrackInfo.
            case DIALOG_GETTING_TRACK_INFO:
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        boolean newSite = isNewBad7Html(item.uri);
                        if (newSite) {
                            // update metadata
                            pendingItem = item;
                            StreamInfoTask.MetadataListener listener = new StreamInfoTask.MetadataListener() {
                                @Override
                                public void onMetadata(TrackMetadata metadata) {
                                    // Empty metadata records the stream's uri, so the next request
                                    // for the same stream skips the network call.
                                    if (metadata == TrackMetadata.empty()) {
                                        lastBad7Html = item.uri;
                                    }
                                    showTrackInfo(item, metadata, null);
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackMetadata.empty(), null);
                        }
                    } else {
                        pendingItem = item;
                        MetadataCallback listener = new MetadataCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                showTrackInfo(item, TrackMetadata.empty(), trackInfo);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String filePath = item.uri;
                                String assetFolder = playlist.folder;
                                // A non-empty playlist folder is prefixed to the asset path; for
                                // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    filePath = assetFolder + "/" + filePath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                task.execute(afd);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Radio238113.this,
                                                    String.format(
                                                            getString(R.string.file_not_found_error),
                                                            item.uri),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Without a pending item, the dialog is removed in a posted runnable and the
                    // error is recorded in analytics.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            case DIALOG_TRACK_INFO:
                // Fills the info dialog only while showingTrackInfo is set. The title falls back
                // to track_has_no_title; each optional section shows its heading, line and text
                // when its value is non-empty and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the description text is laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared helper with the "material" key to decide whether parent navigation is
        // offered.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private boolean isNewBad7Html(String url) {
        // A null uri counts as not new, so no stream fetch starts for it.
        return url != null && ! url.equals(lastBad7Html);
    }

    /**
     * Clears the pending fetch at once, then on the UI thread removes the progress dialog, builds
     * the dialog fields and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata,
            final TrackInfo trackInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio238113.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo;
                    // Without metadata, the title is just the item title and the stream text is
                    // empty. With a song title, the title becomes the item title, two line
                    // separators and the song, for example "Morning" and "News" give "Morning", a
                    // blank line, then "News".
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online. The stream text then lists current
                        // and unique listeners, peak and maximum listeners and bitrate, one per
                        // line.
                        shoutcastInfo = Radio238113.this.getString(
                                metadata.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline);
                        shoutcastInfo += lineSep;
                        shoutcastInfo += Radio238113.this.getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        shoutcastInfo += lineSep;
                        shoutcastInfo += Radio238113.this.getString(
                                R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcastInfo += lineSep;
                        shoutcastInfo += Radio238113.this.getString(
                                R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcastInfo += lineSep;
                        shoutcastInfo += Radio238113.this.getString(
                                R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are the file's tags, and are cleared when there are
                    // none.
                    trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                    trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                    trackInfoYear = trackInfo != null ? trackInfo.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    Analytics.trackEvent("Radio", "Show Track Info",
                            isNewBad7Html(item.uri) ?
                                    "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    @Override
        protected void onRestart() {
            super.onRestart();

            // Only expandable playlists are refreshed on restart: after an expansion it runs
            // again, and a saved playlist is reloaded with a one-day max age.
            if (playlistIsExpandable) {
                AdManager.refresh();
                PlaylistStatus status = Radio238113_PlaylistManager.getStatus(this);
                if (status == PlaylistStatus.EXPANDED) {
                    expandPlaylist();
                } else if (status == PlaylistStatus.SAVED) {
                    long LOAD_PLAYLIST_MAX_AGE = 86400000;  // 24 hours
                    loadPlaylist(LOAD_PLAYLIST_MAX_AGE);
                }
            }
        }

    @Override
        protected void onRestoreInstanceState(Bundle inState) {
            super.onRestoreInstanceState(inState);
        }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping the instance; onPause clears the mark
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // The pending item and track-info fields are saved so onCreate can rebuild the same
            // dialog; the scroll offset is read from the live view only while the dialog is
            // showing.
            if (pendingItem != null) {
                outState.putParcelable("GettingTrackInfo", pendingItem);
            }
            outState.putString("LastBad7Html", lastBad7Html);
            outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
            if (showingTrackInfo && trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
            outState.putString("TrackInfoTitle", trackInfoTitle);
            outState.putString("TrackInfoAlbum", trackInfoAlbum);
            outState.putString("TrackInfoArtist", trackInfoArtist);
            outState.putString("TrackInfoYear", trackInfoYear);
            outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
            outState.putString("TrackInfoDescription", trackInfoDescription);
            outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
            outState.putBoolean("NeedRefreshAction", needRefreshAction);
            outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
            outState.putString("StatusText", statusText);
        }

    @Override
    protected void onStart() {

        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);

        // The audio service is bound once per start, with a START intent that carries player type
        // 3. serviceStarted blocks a second bind while the first is still pending.
        if (! serviceBound && ! serviceStarted) {
            serviceStarted = true;
            Intent audioIntent = new Intent("com.jaldelix.bestradioapp.audio.action.START", null,
                    this, AudioService.class);
            audioIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // them, so every start registers them again exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.jaldelix.bestradioapp.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jaldelix.bestradioapp.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.jaldelix.bestradioapp.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.jaldelix.bestradioapp.Radio238113.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.jaldelix.bestradioapp.Radio238113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.jaldelix.bestradioapp.Radio238113.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.jaldelix.bestradioapp.Radio238113.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.jaldelix.bestradioapp.Radio238113.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // audioService can still hold the previous session's service, so the controls are
        // refreshed at once, before the new connection arrives.
        refreshPlayerUi();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onStop() {

        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistIsExpandable &&
                !Radio238113_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache sync is cancelled so its loop stops and onPostExecute is skipped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarted) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        unbindService(audioCacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stops the progress loop. The cached title view and seek bar are dropped so the next
        // start looks them up again in the current layout.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        // A background of -1 leaves the controls' color unchanged; the title text color still goes
        // to applyToolbarTheme, where -1 means take it from the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(titleTextColor);
    }

    @Override
        protected void onUserLeaveHint() {
        }

    @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * The three sound codes serve both as stored pending requests and as permission request codes;
     * REQUEST_CHANGE_SETTINGS is the code for the write-settings activity result.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    private static final int REQUEST_CHANGE_SETTINGS = 50;

    private void setTimeText(String text) {
        // Looked up lazily because onStop never sets timeCurrentView to null but the view may not
        // exist at first use.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Gives the playlist manager a starting playlist built without tracks, with its folder, modes
     * and id, and passes the resource array ids it needs to expand it. The manager is asked to
     * save after expanding, and the spinner starts. The result arrives as PLAYLIST_EXPANDED or an
     * ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238113.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(),
                Radio238113_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander =
                new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio238113/radio_playlist_813003_740234_238113";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = this.getClass().getName();
        Playlist initialPlaylist = playlistExpander.build();
        Radio238113_PlaylistManager.setCurrentPlaylist(initialPlaylist);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio238113_track_files);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio238113_track_titles);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio238113_track_descriptions);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio238113_track_types);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME",
                "Radio238113_playlist.json");
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

        private void refreshList() {
            if (recyclerView == null) {
                return;
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // The adapter is created once with this activity as its click and context-menu
            // listener; later calls only swap in the new playlist.
            if (adapter == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_radio238113));
            } else {
                adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    ((AudioListAdapter) adapter).setPlaylist(playlist);
                }
            }

            // Restores the list scroll saved by savePosition, starting at row 0 when nothing was
            // saved.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (playlist == null || audioService == null) {
                return;
            }

            // Auto-play waits for both a playlist and a service. Unlike the service connection, an
            // explicit track here also plays only when the service is stopped, or paused on
            // another playlist; either way autoPlayTrack is cleared.
            final int autoPlayIndex = autoPlayTrack;
            if (autoPlayIndex >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && ! isSamePlaylist) {
                    playTrack(autoPlayIndex);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && ! isSamePlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }

    private void savePlaylist() {
        Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238113.PlaylistManager.action.SAVE",
                null, this, Radio238113_PlaylistManager.class);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME",
                "Radio238113_playlist.json");
        // The SAVE intent carries only the file name, so the playlist is published to the manager
        // first for the save to pick up.
        Radio238113_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, which an empty or unlaid list
            // gives, is saved as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playback state name and current track index are saved too whenever a
                        // playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updateRefreshMenu() {
        // If the menu item exists, the spinner shows now. Otherwise startProgressWhenReady is set
        // so onCreateOptionsMenu shows it later.
        boolean startProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgress = false;
        }
        startProgressWhenReady = startProgress;
    }

    private void hideRefreshProgress() {
        // Clears both the shown spinner and any deferred request for one.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private void refreshPlayerUi() {
        // Acts only when the service holds this screen's playlist. For an active service, the
        // title is set only when the cached title view is null, and the time shows the position or
        // 0:00. While playing, the progress loop is removed and posted again, so at most one loop
        // runs. The play/pause buttons follow the service.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeText = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(timeText);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

}
