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
 * Audio List activity class
 */
public class Radio239383 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    private static boolean defaultFlag = true;

    // Parent activity reachability
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    // Background color of the music controls
    private int controlsBackgroundColor;

    // Current track title
    private String statusText;

    // Audio service
    private AudioService audioService;

    // Audio service receiver
    private AudioServiceReceiver audioServiceReceiver;

    // Whether the cache service is bound
    private boolean cacheBound;

    // Audio cache service
    private AudioCacheService audioCacheService;

    // Set ringtone receiver
    private SetRingtoneReceiver setRingtoneReceiver;

    // Playlist manager receiver
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // Cache synchronization task
    private CacheSyncTask cacheSyncTask;

    // View to show track information
    private View trackInfoView;

    // Vertical scroll amount to apply on track information when shown
    int trackInfoScrollY;

    // Track title
    String trackTitle;

    // Track album
    String trackAlbum;

    // Track artist
    String trackArtist;

    // Track year
    String trackYear;

    // Track shoutcast description (live streams only)
    String trackShoutcast;

    // Track description
    String trackDescription;

    // Item to get track info for
    AudioItem gettingTrackItem;

    // Task to retrieve track info
    TrackInfoTask trackInfoTask;

    // Last 7.html source that was bad
    volatile String lastBadHtml;

    // Flag set when the playlist has to be expanded
    private boolean playlistExpandable;

    // Flag set if playback should automatically be started from the first track
    private boolean autoPlayFromStart;

    // Flag set if the activity instance is being retained
    private boolean retainingInstance;

    // Audio list view
    protected RecyclerView recyclerView;

    // Linear layout manager
    protected LinearLayoutManager layoutManager;

    // Refresh menu item
    private MenuItem refreshMenuItem;

    // Flag set if the refresh progress should be started once the action is ready
    private boolean startProgressWhenReady;

    // Flag set if the refresh action is needed
    private boolean needRefresh;

    // Flag set when dialog to show track info should be shown
    boolean showingTrackInfo;

    // Our playlist
    private Playlist playlist;

    // Metadata task
    private AsyncInfoTask metadataTask;

    // Seek bar
    private SeekBar seekBar;

    // Current time display
    private TextView currentTimeView;

    // Current track title view
    private TextView trackTitleView;

    // Play button
    private ImageButton playButton;

    // Pause button
    private ImageButton pauseButton;

    // Stop button
    private ImageButton stopButton;

    // Index used to get the app title
    int appNameResId = -1;

    // Ringtone permission request code
    private int permissionRequestCode = -1;

    // Selected item for ringtone permissions
    private int permissionItemId = -1;

    // Current player type
    private PlayerType playerType = PlayerType.STREAM;

    // Toast displayed while performing some tasks
    private Toast toast = null;

    // Colors
    private int primaryColor = -536870913;
    /**
     * Starts equal to primaryColor. applyToolbarTheme first copies primaryColor into it, then
     * replaces it with the toolbar theme's accent color when that theme attribute resolves.
     */
    private int accentColor = -536870913;

    // Whether the service is bound
    private boolean serviceBound = false;

    // Whether the service should be bound
    private boolean serviceBindRequested = false;

    // Flag set when ringtone menu options should be allowed
    private boolean ringtoneAllowed = false;

    // Flag set when notification menu options should be allowed
    private boolean notificationAllowed = false;

    // Flag set when alarm menu options should be allowed
    private boolean alarmAllowed = false;

    // Flag set when share menu options should be allowed
    private boolean shareAllowed = true;

    // Flag set when the share menu option should be visible
    private boolean shareMenuVisible = true;

    // Blink state
    private boolean blinkState = false;

    // Handler
    private final Handler handler = new Handler();

    // Saved device rotation
    private int rotation = -1;

    // Index of track to autoplay when ready
    private int autoPlayTrack = -1;

    // Service connection to bind the audio service
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs once the bind from onStart or playTrack completes. It takes the service, redraws
        // the controls, resumes a paused blink, reconciles this screen's playlist with the
        // service's, and handles any pending autoplay last, because autoplay needs the playlist
        // already handed to the service.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder's serviceRef holds the service. If it yields null, every later step
            // guarded by audioService != null is skipped, but serviceBound is still set to true.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Update UI
            refreshPlaybackUi();
            // A service already paused on this playlist, for example across a rotation, gets the
            // blinking clock back, since no pause broadcast arrives for a pause that happened
            // before this bind.
            if (audioService != null && isPlaybackActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // A non-empty service playlist is adopted only when it comes from the same source.
                // A service playing another screen's playlist is left alone here and keeps playing
                // it.
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    // The service playlist and the current playlist may not be the same
                    // object (e.g. after screen rotation), so use the service one
                    if (playlist.isSameAs(oldPlaylist)) {
                        // Switching the field to the service's own object means index and
                        // playback-state changes made by the service appear in this list without
                        // copying.
                        playlist = oldPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter still holds the previous object, so it is pointed at the
                        // adopted one. The null check covers a list whose adapter has not been
                        // created yet.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                } else {
                    // If there isn't a current playlist, just set it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // If we have any track that we should autoplay, try it now
                if (autoPlayTrack >= 0) {
                    // A track index from the AutoPlayTrack intent extra is played unconditionally.
                    // Both autoplay requests are then cleared, so a later reconnect or
                    // updateAdapter does not start it again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFromStart = false;
                    return;
                }
                if (autoPlayFromStart) {
                    // && binds tighter than ||, so this reads: stopped, or paused while holding a
                    // different playlist. Example: a service paused on this playlist gives false
                    // and its paused track is kept; a stopped service gives playTrack(0).
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    // Cleared whether or not a track was started, so playing from the first track
                    // happens at most once per fresh launch.
                    autoPlayFromStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes. audioService keeps its last reference, so the UI and
            // receivers still see the old object until onDestroy clears it.
            serviceBound = false;
        }
    };

    // Service connection to bind the audio cache service
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Uses the same binder pattern as the audio connection. switchFile and loadFile run
            // before the sync task starts, so the task only queries the cache after both calls
            // have returned.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Set files directory and filename
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadFile("Radio239383_cache.dat");
            // A new task is created for each connection. radio must be set before execute, because
            // doInBackground reaches the activity only through it; onStop cancels the task and
            // drops it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = Radio239383.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Only the flags and metadataTask are reset. audioCacheService keeps its reference, so
            // isCacheFilePresent and the context menu actions still call the old object.
            metadataTask = null;
        }
    };

    // Blinks the play time text view
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        // Each run of this body flips the clock between visible and invisible; because blinkState
        // starts false, the first run hides the text. stopBlinking makes the view visible again
        // after stopping the timer, whatever state this left.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    // Progress update runnable
    private Runnable progressRunnable = new Runnable() {
        // Ticks the clock once a second while the service plays. Each run writes the position and
        // reposts itself 1000 ms later only if isPlaying is still true, so the loop ends by itself
        // on pause or stop. refreshPlaybackUi starts it.
        @Override
        public final void run() {
            // Without a service the run ends and is not reposted.
            if (audioService == null) {
                return;
            }
            // The seek bar is found only in resetSeekUi, which runs on a Stopped broadcast, and is
            // dropped in onStop. This branch therefore runs only after such a broadcast in the
            // current start cycle.
            if (seekBar != null) {
                int seekPos = audioService.getPosition();
                // A position of -1 means there is no position yet. Both branches pass the raw
                // value to the bar, and only the text differs: a real position is formatted, -1
                // shows 0:00.
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    seekBar.setProgress(seekPos);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                // With no seek bar, setTimeText has just looked up currentTimeView, so the repost
                // below runs on that view.
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Set ringtone receiver
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart and unregistered in onStop for these two actions. Neither action
         * changes anything on the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the ringtone has been set
            } else if ("com.jaldelix.bestradioapp.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here
            }
        }
    }

    /**
     * Playlist manager broadcast receiver
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Turns playlist manager results into activity state. Loaded and expanded both swap in the
         * manager's current playlist, apply the saved default modes, sync the service and rebind
         * the adapter; loaded also saves it back, and expanded also stops the spinner. Not loaded
         * starts an expand.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jaldelix.bestradioapp.Radio239383.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced. The service takes the
                // new list only if it has no playlist or was playing this screen's. Example: a
                // service playing another screen's list gives false, so that playback is not
                // interrupted.
                boolean replacePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Read before playlist changes, because getDefaultPlaylistMode falls back to
                // playlist.shuffleMode when no mode is saved; the fallback here is the old
                // playlist's mode.
                Playlist.RepeatMode repeat = getDefaultRepeatMode();
                Playlist.ShuffleMode mode = getDefaultPlaylistMode();
                // The manager hands playlists over through a static current-playlist slot, not
                // through the intent. Null means there is nothing to apply, and the broadcast is
                // then ignored.
                Playlist loadedPlaylist = Radio239383_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat and shuffle are set to the default modes on every load, overwriting
                    // whatever modes the loaded playlist carried.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;
                    // Sync service
                    syncServicePlaylist(playlist);
                    // Rebinding the adapter also restores the saved scroll position. It may start
                    // a pending autoplay, now that a playlist exists.
                    updateAdapter();
                    // Writes the loaded playlist, carrying its newly applied modes, back through
                    // the manager under the same file name.
                    savePlaylist();
                    // Applied only when replacePlaylist held before the swap. Sets the same player
                    // type 3 that every play path in this class uses.
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The controls are redrawn for the new object, and a service already paused on
                    // it gets the blinking clock.
                    refreshPlaybackUi();
                    // Resume playback state
                    if (audioService != null && isPlaybackActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.jaldelix.bestradioapp.Radio239383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Need refresh - start expanding
                refreshPlaylist();
            } else if ("com.jaldelix.bestradioapp.Radio239383.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Uses the same guard as the loaded case, taken before the swap. No savePlaylist
                // call follows here, since the EXPAND intent sent by refreshPlaylist carries
                // SAVE_AFTER_EXPANDING.
                boolean replacePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getDefaultRepeatMode();
                Playlist.ShuffleMode mode = getDefaultPlaylistMode();
                Playlist expandedPlaylist = Radio239383_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;
                    // Sync service
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Reached whether or not an expanded playlist was available, so the spinner is
                // cleared on every expand result.
                clearRefreshProgress();
            } else if ("com.jaldelix.bestradioapp.Radio239383.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.jaldelix.bestradioapp.Radio239383.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra uses the PlaylistManager key without the Radio239383 part that
                // the action names carry. A missing extra skips the switch, and valueOf throws
                // IllegalArgumentException for a name PlaylistStatus lacks.
                String statusString = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only a failed expand clears the refresh spinner. Failed saves and
                            // loads leave the screen unchanged.
                            clearRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Audio cache service broadcast receiver
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Audio service broadcast receiver
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Mirrors service state onto the controls. Every action is ignored unless the service
         * plays this screen's playlist, so playback started from another list never changes this
         * screen's title, clock or buttons.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts if the player should be inactive
            if (!isPlaybackActive()) {
                return;
            }

            // Handle broadcasts based on action
            if ("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as an enum name and is parsed with PlaybackState.valueOf.
                String state = intent.getStringExtra("com.jaldelix.bestradioapp.extra.STATE");
                intent.getIntExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        // Update track title and progress
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // While a track prepares, the pause button already shows, and the clock is
                        // reset to 0:00 without blinking, so a new track starts from a clean
                        // display.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                    }
                    break;

                    case Stopped: {
                        // A stop resets the bar and the clock, shows the play button and ends any
                        // blink.
                        resetSeekUi();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already shows the no_track text. Example:
                        // a title "Listening to X" becomes empty, while a title equal to no_track
                        // stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    case Playing:
                        // Update progress and play controls
                        refreshPlaybackUi();
                        // refreshPlaybackUi restarts the once-a-second clock loop and the buttons.
                        // The explicit button update shows pause, just as refreshPlaybackUi does
                        // for a playing service.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Update play controls and blink the time
                        updatePlayPauseButtons(false);
                        // A pause shows the play button and starts the blink, which stopBlinking
                        // ends on the next Preparing, Stopped or Playing broadcast.
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Update current item in list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Every state change redraws all rows, so rows that show the current track or
                    // its state follow the service.
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Defaults to 0 when the extra is missing, and TimeFormatter shows that like
                    // any other position.
                    int seekPosition = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.jaldelix.bestradioapp.extra.NOW_PLAYING_TEXT");
                // Empty or missing text falls back to no_track. Non-empty text becomes "" when the
                // service is stopped and the title is not already no_track, matching the Stopped
                // handling. Example: stopped service, title "Listening to A", incoming "Listening
                // to B" gives an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.jaldelix.bestradioapp.broadcast.ERROR".equals(action)) {
                // Error text replaces the track title. A missing message leaves the title
                // unchanged.
                String errorString = intent.getStringExtra("com.jaldelix.bestradioapp.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    /**
     * Cache synchronization async task
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Radio239383 activity instance
         */
        Radio239383 radio;

        /**
         * Runs off the main thread and reconciles each playlist entry's cache record with the
         * files on disk and with what the player is doing. Returns true when any record changed,
         * so onPostExecute redraws the list. Playlist and audioService are read once at the start,
         * while audioCacheService is read through radio on each use.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = radio.playlist;
            AudioService audioService = radio.audioService;
            boolean anyChange = false;
            // Without a playlist or a bound cache service nothing is checked, and the task returns
            // false.
            if (currentPlaylist != null && radio.audioCacheService != null) {
                // streamOk holds isDownloadAllowed(). A cached flag survives only when its
                // file exists.
                boolean streamOk = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    // Player state is applied only when the service plays a playlist from this
                    // same source. Otherwise every entry is compared with AudioItem.empty().
                    boolean useState = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // AudioItem.empty() is the comparison item when useState is false. Each later
                    // use of trackSame is combined with useState, so only with useState true does
                    // trackSame decide anything.
                    AudioItem item = useState ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = currentPlaylist.size();
                    // Bounded by the size read once before the loop, and checked for cancellation
                    // before each entry, so onStop's cancel takes effect between entries. A null
                    // item at an index is skipped.
                    for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
                        AudioItem playlistItem = currentPlaylist.getItem(i);
                        if (playlistItem != null) {
                            // The item's uri is the cache key for every lookup and update below.
                            String fileName = playlistItem.uri;
                            boolean trackSame = playlistItem.isSameAs(item);

                            // Untracked uris skip the cache checks, but can still get a player
                            // state in the block below when they are the current track.
                            if (radio.audioCacheService.isTracked(fileName)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(fileName);
                                // A pinned entry is checked only for a missing file. Unlike the
                                // downloaded branch, a file that is still there is not reported as
                                // a change.
                                if (cacheItem.pinned) {
                                    // A cached entry whose file is missing loses its cached flag.
                                    if (!radio.isCacheFilePresent(cacheItem.fileName)) {
                                        radio.audioCacheService.setFlag(fileName, false);
                                        anyChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check that the downloaded file is still there
                                    if (radio.isCacheFilePresent(cacheItem.fileName)) {
                                        radio.audioCacheService.setFlag(fileName, true);
                                    } else {
                                        radio.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    // Set for both outcomes above, so a playlist with any
                                    // downloaded entry always makes onPostExecute redraw the list.
                                    anyChange = true;
                                }

                                // The state tested here comes from the cacheItem fetched before
                                // the flag and status calls above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only while downloads are
                                // allowed, and only for downloadable items that are not live
                                // streams. Otherwise they stay queued until a later sync.
                                if (streamOk && state == CacheItem.CacheState.QUEUED) {
                                    // Start downloading the file now
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        radio.audioCacheService.downloadFile(playlistItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!useState || !trackSame)) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // player's current item of this playlist is set to STOPPED.
                                    // Example: track 2 was playing and the player moved to track
                                    // 3; track 2's leftover PLAYING becomes STOPPED, and track 3
                                    // is updated in the block below.
                                    radio.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                    anyChange = true;
                                }
                            }

                            // Set the state from what the audio player is doing
                            if (useState && trackSame) {
                                // The current item of this same playlist takes its state from the
                                // player: STREAMING or PLAYING while it plays, PAUSED while
                                // paused. A stopped player writes nothing here.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    anyChange = true;
                                } else if (audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                    anyChange = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service, only file presence is reconciled; no downloads are
                    // started and no player states are written.
                    int playlistCount = currentPlaylist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (radio.audioCacheService.isTracked(fileName)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(fileName);
                                // A pinned entry whose file is present is skipped without counting
                                // as a change.
                                if (cacheItem.pinned) {
                                    if (radio.isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setFlag(fileName, false);
                                } else {
                                    // Entries that are neither pinned nor downloaded need no file
                                    // check and are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // Check that the downloaded file is still there
                                    if (radio.isCacheFilePresent(cacheItem.fileName)) {
                                        radio.audioCacheService.setFlag(fileName, true);
                                    } else {
                                        radio.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Each tracked entry that reaches here was updated; pinned entries
                                // reach it only when their file was missing.
                                anyChange = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean for onPostExecute's cast.
            return anyChange;
        }

        /**
         * A cancel undoes nothing. Records already updated in the cache service stay updated, and
         * the list is not redrawn.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean anyChange = (Boolean) result;
            // Skips the redraw after a cancel, when nothing changed, or when the activity has no
            // list view.
            if (!isCancelled() && anyChange && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Build now playing text for item
    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (album, artist, year)" from the non-empty parts. For example, title
        // "Song", album "Live", artist "Band" and no year give "Song (Live, Band)". With
        // hasShareableUri, the uri follows after a space. An item without a title shows its uri
        // instead. A non-empty result goes through listening_to; a null item gives an empty text.
        String trackTitleText = "";
        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                // Add extra metadata when available
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);
                // The parenthesis is added only when at least one of album, artist and year is
                // present, and those present are joined with ", " in that fixed order.
                if (hasAlbum || hasArtist || hasYear) {
                    trackName += " (";
                    if (hasAlbum) {
                        trackName += trackAlbum;
                        if (hasArtist) {
                            trackName += ", " + trackArtist;
                        }
                        if (hasYear) {
                            trackName += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        // Without an album the list starts at the artist. Example: title "Song",
                        // artist "Band" and year "1999" give "Song (Band, 1999)".
                        trackName += trackArtist;
                        if (hasYear) {
                            trackName += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        // Year alone gives "Song (1999)".
                        trackName += trackYear;
                    }
                    trackName += ")";
                }

                // Add the source when the item asks for it
                if (item.hasShareableUri()) {
                    // trackName holds at least the title here, so the space is always added before
                    // the uri.
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
                trackTitleText = trackName;
            } else {
                // A null or empty uri leaves the text empty, so such an item yields "" just as a
                // null item does.
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    trackTitleText = item.uri;
                }
            }
        }
        return trackTitleText.length() > 0 ? getString(R.string.listening_to, trackTitleText) : "";
    }

    // Starts set ringtone when we have the required external storage permission
    private void startSetRingtoneWithPermission(int type, int id) {
        // Stored before any prompt, so the rationale dialog's request and
        // onRequestPermissionsResult can find the ringtone type and the playlist index. Both go
        // back to -1 here, in a dialog callback, or in the permission result.
        permissionRequestCode = type;
        permissionItemId = id;

        // This is the second gate. onContextItemSelected has already required system
        // write-settings access; this one checks external storage write access.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The explanation dialog appears only when the platform reports that a rationale
                // should be shown. Confirming it then asks for the permission, using the stored
                // type as request code.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The negative button, or any other button, clears the pending
                                // request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The user agreed, request the permission
                                        ActivityCompat.requestPermissions(
                                                Radio239383.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionItemId = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with back or an outside touch also clears
                                // the pending request, since no permission request follows.
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);

                // The result is delivered to the method onRequestPermissionsResult.
            }
        } else {
            // With the permission already held, types 1, 2 and 3 map to ringtone, notification and
            // alarm, the same numbers onContextItemSelected uses as menu groups. Any other type
            // does nothing.
            switch (type) {
                case 1:
                    setAsRingtone(id, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(id, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionItemId = -1;
        }
    }

    // Starts the playlist manager to load the saved playlist if it isn't older than the given age
    private void loadPlaylistWithMaxAge(long maxAgeMs) {
        // Sends the load action with the playlist file name and maximum age to the manager
        // service. PlaylistManagerReceiver handles the matching PLAYLIST_LOADED and
        // PLAYLIST_NOT_LOADED broadcasts, and not loaded starts an expand.
        Intent intent = new Intent(
                "com.jaldelix.bestradioapp.Radio239383.PlaylistManager.action.LOAD",
                null,
                this,
                Radio239383_PlaylistManager.class);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio239383_playlist.json");
        // onCreate passes one day, or 0 when restoring a screen that was showing or fetching track
        // info. onRestart passes one day.
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    // Shows the track info dialog with the given metadata
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata,
                               final TrackInfo trackInfo) {
        // Cleared at once, before the posted work, so a cancel from the progress dialog or a state
        // save in between no longer sees the finished task or item.
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            // Posted to the activity's handler so the dialog calls run on the main thread,
            // whatever thread the completion callback arrives on.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the progress dialog entirely, so onCreateDialog rebuilds
                    // it next time. The fields are filled before showDialog(2) because its
                    // onPrepareDialog reads them.
                    removeDialog(3);
                    fillTrackInfo(item, metadata, trackInfo);
                    // A new info dialog opens at the top. Only a state restored in onCreate brings
                    // back a saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The label reads Invalid when this item's uri was recorded as the last bad
                    // stream page by the metadata listener, and also when the uri is null.
                    Analytics.trackEvent("Radio", "Show Track Info",
                            isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Sets the new playlist mode. Also shows a toast if message not null or empty
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode,
                                 String toastMessage) {
        // Update playlist
        if (playlist != null) {
            // The mode goes to both the local playlist and the service's playlist object, which
            // may be the same object once onServiceConnected has adopted it.
            playlist.shuffleMode = newMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }

        // Update preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name. getDefaultPlaylistMode parses it back with valueOf, and
                // the shuffle button reads it there to decide the toggle.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        // Show toast
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Called when we need to request a new repeat mode. Also shows a toast if message not null or
     * empty.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        // Apply new mode immediately
        if (audioService != null) {
            // The repeat mode goes through the service's setter, while setPlaylistMode writes
            // shuffle straight into the service playlist's field.
            audioService.setRepeatMode(newMode);
        }

        // Update playlist
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        // Update preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name and parsed back in getDefaultRepeatMode, which the
                // repeat button uses to pick the next mode in its cycle.
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        // Show toast
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    // Fills the track info fields from the item and the stream metadata
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata, TrackInfo trackInfo) {
        String shoutcastText;
        // Compares by identity with the shared empty instance: a page that could not be read
        // arrives as that instance and is treated like no metadata. Example: song title "Artist -
        // Song" on item "Station" gives "Station", a blank line, then "Artist - Song".
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            // Builds five lines joined by the platform line separator: online or offline by
            // non-zero status, then current with unique listeners, then peak, max and bitrate,
            // each formatted by its string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            // Without metadata, the title is the item's title alone and the Shoutcast text is
            // emptied, which makes onPrepareDialog hide that section.
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        // Artist, album and year are the file's tags, cleared when there are none, so
        // onPrepareDialog hides those sections for a track without tags.
        trackArtist = trackInfo != null ? trackInfo.artist : "";
        trackAlbum = trackInfo != null ? trackInfo.album : "";
        trackYear = trackInfo != null ? trackInfo.year : "";
        // The description always comes from the playlist item, never from fetched data.
        trackDescription = item.description;
    }

    /**
     * Shows a confirmation dialog
     *
     * @param message        Message to show
     * @param listener       Listener for the dialog buttons
     * @param cancelListener Listener called when the dialog is cancelled
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument. The
        // cancel listener covers dismissal by back or an outside touch, where no button is
        // reported.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Updates play and pause button visibility
     *
     * @param playing Flag set if the player is playing
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button replaces play only when playing is true and the service holds this
        // screen's playlist. Example: with another screen's stream playing, this screen shows
        // play.
        boolean buttonPause;
        if (playing && isPlaybackActive()) {
            buttonPause = true;
        } else {
            buttonPause = false;
        }

        // Update play button visibility
        if (playButton == null) {
            // Looked up lazily; a layout without the button leaves the field null and that button
            // is skipped.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (buttonPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Update pause button visibility
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (buttonPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Returns whether the cached file exists
    private boolean isCacheFilePresent(String fileName) {
        // Returns false without a bound cache service or with a null or empty name. Otherwise the
        // service maps the cached name to a path, and that path is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Returns whether the given 7.html source is not the last bad one
    private boolean isNewHtml(String source) {
        // Returns false when the uri matches the last stream whose page could not be read, and for
        // a null uri. onPrepareDialog then skips the stream fetch and opens the info at once
        // without stream data.
        return source != null && !source.equals(lastBadHtml);
    }

    // Requests write settings permission
    private void requestWriteSettingsPermission(int type, int id) {
        // Stored before the dialog, so onActivityResult can continue with the same type and item
        // after the settings screen returns.
        permissionRequestCode = type;
        permissionItemId = id;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Confirming opens the system screen for modifying system
                                // settings, aimed at this package. Its result arrives in
                                // onActivityResult with request code 50, where the permission is
                                // checked again.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.jaldelix.bestradioapp"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Clear permission variables
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Clear permission variables
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                    }
                });
    }

    // Passes the new playlist to the service, keeping its current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded or expanded playlist to the service while keeping the service's
        // current track. A service playlist from another source is left untouched. When the
        // service holds a same-source list that is not equal, the service's current item is found
        // in the new list, by item then by uri, and made current there.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // Called before the isEqualTo and isSameAs comparisons on the old playlist.
                Playlist.ensureInitialized();
                // Callers have already set playlist to newPlaylist, so this asks whether the
                // service holds an equal list. If it does, only the playback state is carried
                // over.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int oldCurTrack = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only if it still points at the service's current
                    // item. Example: old index 4, but the service's item now sits at index 2 of
                    // the new list, so indexOf finds 2.
                    if (oldCurTrack == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(oldCurTrack), audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            oldCurTrack = newPlaylist.indexOf(oldItem);
                            if (oldCurTrack == -1) {
                                oldCurTrack = newPlaylist.indexOf(oldItem.uri);
                            }
                        } else {
                            oldCurTrack = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the current index the
                    // new list was built with.
                    if (newPlaylist.isValidIndex(oldCurTrack)) {
                        newPlaylist.setCurrentIndex(oldCurTrack);
                    }
                }
                // Preserve playback state
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no playlist or the sources match. The service then
            // holds the new object, with the player type 3 used throughout this class.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Shows a toast on the screen (guaranteeing only one will be shown at a time)
    private void showToast(String message) {
        // One Toast is created lazily and reused, so each new message replaces that toast's text
        // instead of queuing another toast. Null or empty messages are ignored.
        if (message != null &&
                (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Applies the toolbar theme colors to the music controls
    private void applyToolbarTheme(int color) {
        // -1 means take the text color of the toolbar theme. When that theme attribute is missing,
        // primaryColor keeps its previous value. Any other color is used directly.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // The accent starts as the primary color and is replaced by the toolbar theme's accent
        // when that theme resolves, with the primary color passed as its fallback.
        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Apply theme
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // The play, pause and stop icons are tinted, and the title and clock text colored,
            // with the primary color only.
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets item as the chosen ringtone of the given type.
     *
     * @param id   ID of item to set ringtone for.
     * @param type Ringtone type (TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM).
     */
    private void setAsRingtone(int id, int type) {
        // Ringtones can't be set without external storage
        String storageState = Environment.getExternalStorageState();
        // Any storage state other than mounted ends here, with a toast naming the ringtone type.
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(
                    this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Ensure we have a valid playlist
        if (playlist == null) {
            Toast.makeText(
                    this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Get item to set ringtone for
        AudioItem item = null;
        // The index is checked before getItem, so an invalid index and a null item both end in the
        // same error toast.
        if (playlist.isValidIndex(id)) {
            item = playlist.getItem(id);
        }
        if (item == null) {
            Toast.makeText(
                    this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Don't allow setting ringtone from live streams
        if (item.type.isLiveStream()) {
            Toast.makeText(
                    this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Don't allow setting ringtone when phone is not available
        if (!isPhoneAvailable()) {
            // Only the call ringtone needs telephony. Notification and alarm sounds can still be
            // set on devices without a phone.
            if (type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(
                        this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Set as ringtone
        Intent intent = new Intent(this, SetRingtoneService.class);
        // The service receives the item, the playlist folder and the RingtoneManager type, and
        // does the work itself. SetRingtoneReceiver is registered for its result actions.
        intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Sets current track time text
     */
    private void setTimeText(String timeText) {
        // Cached after the first lookup. onStop clears the title view and seek bar but not this
        // one.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Plays a track from the beginning
     *
     * @param trackIndex Index of track to play
     */
    private void playTrack(int trackIndex) {
        // Update playlist before starting playback
        if (playlist != null) {
            // The index is set before the adapter check, so the playlist handed to the service
            // already points at the chosen track.
            playlist.setCurrentIndex(trackIndex);
        }

        // Get item so we know the index is valid
        AudioItem item = null;
        // The adapter's item is fetched only to confirm the index names a real row. With no
        // adapter or no item, nothing is sent to the service.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        // Start audio service
        if (item != null && audioService != null) {
            // The whole playlist goes to the service, and the play intent names the track by its
            // index in that playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Lastly, update row display
            trackTitleView = null;
            // trackTitleView was cleared just above, so refreshPlaybackUi, which sets the title
            // only while that view is unset, rewrites the title from the service. Before the first
            // bind, the same play intent is used to bind, and onServiceConnected redraws the
            // controls when it connects.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Sets track title text
     */
    private void setTrackTitle(String title) {
        // statusText is the value onSaveInstanceState keeps and the value the Stopped checks
        // compare with no_track.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(
                    R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Returns the formatted name of the given ringtone type
     */
    private String getRingtoneTypeName(int type) {
        int stringId;
        // Used in toast text. Any value other than the three RingtoneManager types throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * Gets analytics event name
     *
     * @return Analytics event name
     */
    private static String getAnalyticsEventName() {
        // Lower-cases the type name, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Refresh the playlist
     */
    private void refreshPlaylist() {
        // Asks the manager to expand the playlist from the track resource arrays and save the
        // result to the playlist file afterwards. The expanded list returns through the
        // PLAYLIST_EXPANDED broadcast, and the spinner starts now.
        Intent intent = new Intent(
                "com.jaldelix.bestradioapp.Radio239383.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio239383_PlaylistManager.class);
        // Uses the same folder, modes and id as the playlist onCreate builds, but no tracks are
        // added. It is placed in the manager's static slot before the expand intent is sent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio239383/radio_playlist_813003_740234_239383";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getDefaultPlaylistMode();
        expander.repeatMode = getDefaultRepeatMode();
        expander.id = getClass().getName();
        Radio239383_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio239383_track_files);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio239383_track_titles);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio239383_track_descriptions);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio239383_track_types);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio239383_playlist.json");
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the spinner now, or, if the refresh item does not exist yet, marks it to start
        // when the options menu is created.
        updateRefreshAction();
    }

    /**
     * Updates the adapter
     */
    private void updateAdapter() {
        // Nothing can be bound before onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as its context, click listener and
        // context-menu listener. Later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio239383));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore view state
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the first fully visible row that savePlaybackState stored, or to 0 if
            // none was saved.
            int topPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topPosition);
            }
        }

        // Play track after playlist load if needed
        if (playlist == null || audioService == null) {
            // Autoplay waits until both the playlist and the service exist. When the service
            // connects second, onServiceConnected handles the same requests.
            return;
        }
        // Unlike onServiceConnected, an explicit track here plays only when the service is
        // stopped, or paused on another playlist. The request is cleared either way.
        if (autoPlayTrack >= 0) {
            boolean replacePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // && binds tighter than ||, giving: stopped, or paused while holding a different
            // playlist. Example: a service paused on this playlist stays paused.
            if (audioService.isStopped() || audioService.isPaused() && !replacePlaylist) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayFromStart) {
            boolean replacePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !replacePlaylist) {
                playTrack(0);
            }
        } else {
            return;
        }
        // Reached only from the two autoplay branches; with no request pending, the method has
        // already returned.
        autoPlayFromStart = false;
    }

    /**
     * Returns shared preferences
     */
    private SharedPreferences getPrefs() {
        // This file is separate from getPreferences, which holds the list position.
        return getSharedPreferences("com.jaldelix.bestradioapp.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns shuffle mode to play by default
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        // A saved enum name wins, and valueOf throws IllegalArgumentException for a name
        // ShuffleMode does not have.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        // With nothing saved, the current playlist's mode is used, then the service's, then
        // SEQUENTIAL. Example: no preference and no playlist, but a bound service in SHUFFLE,
        // gives SHUFFLE.
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Returns repeat mode to play by default
     */
    private Playlist.RepeatMode getDefaultRepeatMode() {
        // Returns OFF when nothing is saved; unlike the shuffle default, the playlist and service
        // are not consulted.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Saves list position and playback state
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1, meaning no row is fully visible, is stored as 0, so updateAdapter's scroll gets
            // a valid start.
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPosition == -1) {
                topPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);
                    if (playlist != null) {
                        // Stores the playlist's playback state name and current index next to the
                        // list position, in the same preferences.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // Runs only when the layout manager exists; commit writes synchronously before
                    // onPause returns.
                    editor.commit();
                }
            }
        }
    }

    // Returns whether the service is playing our playlist
    private boolean isPlaybackActive() {
        // The test for whether this screen owns playback: both objects exist, and the service
        // playlist comes from the same source.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Stops blinking the play time and shows it
    private void stopBlinking() {
        // Stopping also makes the clock visible, since the blink may have left it hidden. Without
        // a clock view the timer is not stopped here.
        if (blinkRunnable != null && currentTimeView != null) {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Returns whether system settings may be written
    private boolean canWriteSettings() {
        // Write-settings access is a runtime grant only from Android M on; earlier versions always
        // report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Returns whether the device has a phone
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone; only an explicit PHONE_TYPE_NONE
        // reports none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Visually updates the refresh action, or remembers to do so once it is ready
     */
    private void updateRefreshAction() {
        boolean shouldStart;
        // With the menu item present, the spinner layout replaces its icon now. Otherwise the
        // request is remembered, and onCreateOptionsMenu applies it once the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            shouldStart = false;
        } else {
            shouldStart = true;
        }
        startProgressWhenReady = shouldStart;
    }

    // Resets the seek bar and the time text
    private void resetSeekUi() {
        if (seekBar == null) {
            // The seek bar is looked up here and in no other place in this class.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Clears refresh progress action. This is called when the refresh is complete or failed
     */
    private void clearRefreshProgress() {
        // Restores the plain refresh icon and drops any pending spinner request.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refresh playback UI
     */
    private void refreshPlaybackUi() {
        // Does nothing unless this screen owns playback. An active service gets its title (only if
        // the title view is not cached), the current time and, while playing, a restarted clock
        // loop; an inactive one shows 0:00.
        if (audioService != null && isPlaybackActive()) {
            // Update current time label
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                setTimeText((seekPos != -1) ? TimeFormatter.format(seekPos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps a single clock loop on this view when
                    // refreshPlaybackUi runs repeatedly.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            // Update buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the current playlist
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.jaldelix.bestradioapp.Radio239383.PlaylistManager.action.SAVE",
                null,
                this,
                Radio239383_PlaylistManager.class);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio239383_playlist.json");
        // The playlist goes into the manager's static slot before the save intent is sent, since
        // the intent carries only the file name.
        Radio239383_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Starts blinking the play time
    private void startBlinking() {
        if (blinkRunnable != null) {
            blinkRunnable.start();
        }
    }

    /**
     * Called when audio item list row is clicked
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        // Tracking:event
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio239383");
    }

    /**
     * Builds the context menu of an audio list row
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Menu group ids 6, 1, 2, 3 and 4 select the action in onContextItemSelected, and the item
        // id carries the row position. Nothing is added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is also hidden on devices without a phone, matching the check in
            // setAsRingtone.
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
     * Returns a title string for an activity, to be used by analytics
     *
     * @return Activity title for analytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio239383_activity_title);
    }

    /**
     * Returns activity type for analytics
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Override of getHandleCustomWindowColor method
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns parent class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns whether this is a detail activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns whether the parent activity can be reached or not
     */
    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the "material" key to the static checker shared by every
        // instance.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Override of isToolbarEnabled method
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Override of onActivityResult method
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen's code 50 is handled here. The result code is not read;
        // the permission is queried again instead.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The write settings permission has been granted
                if (permissionRequestCode != -1 && permissionItemId != -1) {
                    // A pending ringtone request continues to the storage permission step, with
                    // the type and item saved before the settings screen opened.
                    startSetRingtoneWithPermission(permissionRequestCode, permissionItemId);
                }
            } else {
                // The write settings permission was denied
                permissionRequestCode = -1;
                permissionItemId = -1;
            }
        }
        // The superclass receives every result, code 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Click handler
     *
     * @param v Clicked view
     */
    @Override
    public void onClick(View v) {
        // Null views are ignored; the buttons are told apart by view id.
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.play) {
            // Play button
            if (audioService != null) {
                // Play hands this playlist to the service, even if it was playing another one, and
                // starts at this playlist's current index, or at 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
                startService(intent);

                // Tracking:event
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio239383");
            }
        } else if (viewId == R.id.pause) {
            // Pause button
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            // Stop button
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Previous button
            if (isPlaybackActive()) {
                // Previous and next go through the service only while it plays this playlist.
                // Otherwise only the local current index moves and the rows are redrawn, without
                // starting playback.
                Intent intent = new Intent(
                        audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                        this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            // Next button
            if (isPlaybackActive()) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                        this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle mode button
            if (getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // The toggle reads the saved or default mode, not the playlist's field: SEQUENTIAL
                // turns shuffle on, and any other mode turns it off.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat mode button
            Playlist.RepeatMode mode = getDefaultRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast at each step.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Override of onContextItemSelected method
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Parse item id
        int id = item.getItemId();
        // Items without an id go to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 4 and 6 come from onCreateContextMenu; groups 11 to 19 are handled here as
        // well. Any other group goes to the superclass.
        switch (item.getGroupId()) {
            case 1:
                // Ringtone
                if (ringtoneAllowed) {
                    // Each ringtone kind is gated by its allowed flag and then needs system
                    // write-settings access. With that access, startSetRingtoneWithPermission
                    // checks storage next; without it, the settings prompt runs and
                    // onActivityResult resumes the chain.
                    if (canWriteSettings()) {
                        startSetRingtoneWithPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;

            case 2:
                // Notification
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        startSetRingtoneWithPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;

            case 3:
                // Alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        startSetRingtoneWithPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;

            case 4:
                // Share action menu
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Uses the same text format as the share action, but for the chosen
                            // row rather than the current track. An empty text falls back to
                            // "listening to" the app name.
                            String trackTitleText = buildNowPlayingText(audioItem);
                            if (trackTitleText.length() == 0) {
                                trackTitleText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackTitleText);
                        } else {
                            Toast.makeText(
                                    this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                // Track info menu action
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Stored for onPrepareDialog(3), which starts the lookup when the progress
                        // dialog is shown.
                        gettingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11: {
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The play and load pending intents get separate request codes from
                        // RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = audioItem.title;

                        // Create intent to play the downloaded track once it's ready
                        Intent playIntent = new Intent(
                                "com.jaldelix.bestradioapp.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        // The play intent carries the track index, player type 3, the playlist id,
                        // the manager's action prefix and, when non-empty, the title.
                        playIntent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra(
                                "com.jaldelix.bestradioapp.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio239383_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.jaldelix.bestradioapp.extra.TITLE", trackTitle);
                        }
                        // A pending load intent for the saved playlist file travels inside the
                        // play intent.
                        Intent loadIntent = Radio239383_PlaylistManager.getLoadIntent(
                                this, "Radio239383_playlist.json");
                        playIntent.putExtra(
                                "com.jaldelix.bestradioapp.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));
                        // Both pending intents are created with flags 0.
                        PendingIntent playPendingIntent =
                                PendingIntent.getService(
                                        this,
                                        requestCode,
                                        playIntent,
                                        0);

                        // A null pending intent ends with a toast, and the menu item is still
                        // reported as handled.
                        if (playPendingIntent == null) {
                            Toast.makeText(
                                    this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service starts the download directly with the autoplay
                        // pending intent. Otherwise a DOWNLOAD intent to AudioCacheService carries
                        // the uri, the autoplay flag and that pending intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent intent = new Intent(
                                    "com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", true);
                            intent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }

                        // Tracking:event
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio239383");
                    }
                }
            }
            break;

            case 12: {
                // Download file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Downloads only, with no autoplay; the bound-service call and the
                            // fallback intent carry the same uri.
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            case 13: {
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // Cancelling needs the bound cache service; unlike download and delete,
                        // there is no intent fallback.
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

            // Play and replay both start the row from the beginning through playTrack.
            case 14:
            case 15: {
                // Play or replay
                playTrack(id);

                // Tracking:event
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio239383");
            }
            break;

            case 16:
                // Pause menu action
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service holds. For any other row they do nothing.
                    boolean isNowPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (isNowPlaying && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                // Stop menu action
                if (audioService != null && playlist != null) {
                    boolean isNowPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (isNowPlaying && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18: {
                // Clear playback position
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    boolean isNowPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (isNowPlaying && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // For the current track, playback stops first and then the cached position
                        // for the row's uri is reset to 0. For other rows, only the position is
                        // reset.
                        audioService.stopPlayback();

                        // Update cache
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(id), 0);
                        }
                        needUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(id), 0);
                        needUpdate = true;
                    }
                    // The list is redrawn only when a position was actually reset.
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case 19: {
                // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Follows the same pattern as download: a bound service deletes
                            // directly, otherwise a DELETE intent carries the uri.
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.jaldelix.bestradioapp.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when its guard did nothing.
        return true;
    }

    /**
     * Override of onCreate method
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and the list, restores dialog and refresh state from a saved
        // bundle, and reads the autoplay extras. It then builds the playlist from resources, asks
        // the manager to load it, or leaves the playlist to an operation the manager already has
        // running.
        super.onCreate(savedInstanceState);

        // Set local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set activity title
        setToolbarTitle(R.string.Radio239383_activity_title);

        // Inflate radio controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // setInflatedId(View.NO_ID) keeps whatever id the radio_controls layout declares. If inflation
            // returns null, the stub is hidden.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Get pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Get stop button
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Songs list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes in content
        // do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // Uses a fixed size and a vertical linear layout manager. updateAdapter and
        // savePlaybackState use this layout manager for the saved scroll position.
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            // Resolved once; used for the app name in the share fallback text.
            appNameResId = AppUtils.getDefaultIndex(this);
        }

        // Handle intent and state
        boolean stateLoaded;
        if (savedInstanceState != null) {
            // Restore activity state
            stateLoaded = savedInstanceState.getBoolean("ShowingTrackInfo");
            // stateLoaded becomes true when the info dialog was showing or a lookup was in
            // progress; either one makes the playlist load below use a max age of 0.
            showingTrackInfo = stateLoaded;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                stateLoaded = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is shown at once and kept in statusText.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            stateLoaded = false;
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // A track index passed as AutoPlayTrack is played once the playlist and the service
            // are both ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh launch that did not come from the notification plays the first track.
        autoPlayFromStart = savedInstanceState == null && !fromNotification;
        // While the manager reports loading, no load or build starts here, and the playlist
        // arrives only through PlaylistManagerReceiver.
        if (!Radio239383_PlaylistManager.isLoading(this)) {
            // Expandable track lists go through the manager, and the refresh action is shown for
            // them.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio239383_track_types,
                    R.array.Radio239383_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // Force a refresh when track info was being shown
                long playlistMaxAgeMs = DateUtils.DAY_IN_MILLIS;
                // Example: a rotation while the info dialog was open gives a max age of 0 instead
                // of one day.
                if (showingTrackInfo || stateLoaded) {
                    playlistMaxAgeMs = 0L;
                }

                // Load playlist and refresh UI when done
                loadPlaylistWithMaxAge(playlistMaxAgeMs);
            } else {
                // A non-expandable list is built directly from the four resource arrays, with the
                // saved modes and the class name as id, and is bound at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio239383/radio_playlist_813003_740234_239383";
                expander = expander.addTracks(
                        this,
                        R.array.Radio239383_track_files,
                        R.array.Radio239383_track_titles,
                        R.array.Radio239383_track_descriptions,
                        R.array.Radio239383_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getDefaultPlaylistMode();
                expander.repeatMode = getDefaultRepeatMode();
                expander.id = this.getClass().getName();
                playlist = expander.build();

                // Update view
                updateAdapter();
            }
        } else {
            // While the manager is busy, flags restored from the bundle are kept; only a fresh
            // launch recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio239383_track_types,
                        R.array.Radio239383_track_files);
                needRefresh = playlistExpandable;
            }

            // An expand already running shows the spinner, now or when the menu appears.
            if (Radio239383_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Set volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads
        AdManager.loadContentAd(
                this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get initial screen rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation is read once, at creation.
            rotation = display.getRotation();
        }

        // Apply default toolbar theme
        applyToolbarTheme(-1);
    }

    /**
     * Override of onCreateDialog method
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info; dialog 3 is the indeterminate progress dialog shown while
        // that info is fetched. onPrepareDialog fills in the content of both.
        Dialog dialog;
        ProgressDialog pd;
        AlertDialog.Builder builder;
        switch (id) {
            case 2:
                // Track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, which stops onPrepareDialog
                        // from filling the view and onSaveInstanceState from saving the scroll.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case 3:
                // Getting track info
                pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running lookup and removes
                        // the dialog, so a later request rebuilds it. With no task running, cancel
                        // only dismisses it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Override of onCreateOptionsMenu method
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(
                R.menu.radio_list_options_menu, menu);

        // Initialize share action option
        if (shareMenuVisible) {
            // The share item is shown as an action with the share icon; when shareMenuVisible is
            // false it is removed instead.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Hide share action
            menu.removeItem(R.id.share);
        }

        // Initialize refresh action option
        if (needRefresh) {
            // Stored for updateRefreshAction and clearRefreshProgress, and a spinner requested
            // before the menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            // Hide refresh action
            refreshMenuItem = null;
            // Without needRefresh, the refresh item is removed and the field cleared, so later
            // spinner calls only record the request.
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater, the menu and true to the superclass's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Callback to initialize ads
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Set up ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Override of onDestroy method
     */
    @Override
    protected void onDestroy() {
        // Cancels a running info lookup, so its callback does not post a dialog for a destroyed
        // activity. Also drops the service reference and stops the blink timer.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        if (blinkRunnable != null) {
            blinkRunnable.stop();
        }

        super.onDestroy();
    }

    /**
     * Override of onOptionsItemSelected method
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Items handled here return true; the rest go to the superclass.
        int id = item.getItemId();

        // Handle item selection
        boolean handled = false;
        Playlist.ShuffleMode newMode;
        Playlist.RepeatMode newRepeatMode;
        switch (id) {
            case R.id.goto_current_track:
                // Show current track
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                // Go-to-current-track only shows the no-current-track toast.
                handled = true;
                break;

            // Saving the list position first lets updateAdapter scroll back to it when the
            // expanded playlist arrives.
            case R.id.refresh:
                // Save current list position
                savePlaybackState();

                // Refresh playlist
                refreshPlaylist();

                // Analytics
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio239383");
                // Two events are sent: one labelled with this activity's name and one with a null
                // label.
                Analytics.trackEvent("Radio", "Refresh", null);

                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat options count as handled only when a playlist exists; otherwise the item
                // falls through to the superclass.
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                String shareText = "";
                // With an active service, the share text is its now-playing text (no_track is
                // skipped) plus the current item's uri when shareable, whichever playlist it
                // plays. Otherwise the text is built from this playlist's current item, and an
                // empty result falls back to the app name.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameResId));
                }

                // Share it
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                // Shuffle selections leave handled false, so the superclass also receives the item
                // after the mode is set.
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(newMode, null);
                break;

            case R.id.shuffle_mode_on:
                newMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(newMode, null);
                break;

            case R.id.stop:
                // Stop
                if (audioService != null) {
                    // Stop is sent whenever a service is bound, whoever's playlist it plays.
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Radio239383.this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        // Call parent's method, if we didn't handle it ourselves
        if (!handled) {
            // Unhandled items return the superclass's answer.
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Override of onPause method
     */
    @Override
    protected void onPause() {
        super.onPause();

        // The list position and the playlist state are saved each time the activity leaves the
        // foreground.
        savePlaybackState();
        // onRetainCustomNonConfigurationInstance sets retainingInstance, and this resets it.
        retainingInstance = false;
    }

    /**
     * Called when dialog is about to be shown
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2, fills the kept view from the track fields each time it is shown. For
        // dialog 3, starts the lookup that matches the item type, and each lookup's completion
        // ends in showTrackInfo.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Track info dialog
            if (showingTrackInfo && trackInfoView != null) {
                // Title text
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    // A null or empty title shows track_has_no_title instead.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        text = trackTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistTitleLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, Shoutcast and description each show heading, line and text
                // together when their field is non-empty, and hide all three when it is null or
                // empty.
                if (trackArtist != null && trackArtist.length() > 0) {
                    // Show fields
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistTitleLine != null) {
                        artistTitleLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide fields
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistTitleLine != null) {
                        artistTitleLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumTitleLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    // Show fields
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumTitleLine != null) {
                        albumTitleLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide fields
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumTitleLine != null) {
                        albumTitleLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearTitleLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    // Show fields
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearTitleLine != null) {
                        yearTitleLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide fields
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearTitleLine != null) {
                        yearTitleLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastTitleLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    // Show fields
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTitleLine != null) {
                        shoutcastTitleLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide fields
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastTitleLine != null) {
                        shoutcastTitleLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionTitleLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // A non-empty description ends the method after posting to the scroll view, so the
                // saved offset is applied once layout has run.
                if (trackDescription != null && trackDescription.length() > 0) {
                    // Show fields
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTitleLine != null) {
                        descriptionTitleLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);

                        // Show description
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    // Hide fields
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionTitleLine != null) {
                        descriptionTitleLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing to get track information
            final AudioItem audioItem = gettingTrackItem;
            // A null item makes the handler remove the progress dialog, and an error event is
            // logged.
            if (audioItem != null) {
                // Live streams fetch the stream's status page, unless this uri was recorded as
                // bad; a bad uri shows the info at once, without stream data.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        gettingTrackItem = audioItem;

                        // Create task to read the stream metadata
                        StreamInfoTask streamInfoTask =
                                new StreamInfoTask(new StreamInfoTask.MetadataListener() {
                                    @Override
                                    public void onMetadata(TrackMetadata value) {
                                        TrackMetadata metadata = null;
                                        // instanceof also turns a null value into null metadata.
                                        if (value instanceof TrackMetadata) {
                                            metadata = value;
                                        }
                                        // A page that could not be read arrives as
                                        // TrackMetadata.empty(), which fillTrackInfo treats as no metadata.
                                        if (metadata == null || metadata == TrackMetadata.empty()) {
                                            // Recorded as bad, so the next lookup for this stream
                                            // skips the fetch. The dialog still opens, with the
                                            // item's own title and description.
                                            lastBadHtml = audioItem.uri;
                                        }
                                        showTrackInfo(audioItem, metadata, null);
                                    }
                                });
                        // Stored as trackInfoTask, so cancelling the progress dialog or destroying
                        // the activity cancels it.
                        trackInfoTask = streamInfoTask;

                        // Run the task
                        streamInfoTask.execute(
                                audioItem.uri
                        );
                        return;
                    }
                    // Show track info without stream metadata
                    showTrackInfo(audioItem, TrackMetadata.empty(), null);
                    return;
                }

                // Store the track item
                gettingTrackItem = audioItem;

                // Track info listener implementation
                MetadataCallback completionListener = new MetadataCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        // Items that are not live streams get file tags and never stream data.
                        showTrackInfo(audioItem, TrackMetadata.empty(), trackInfo);
                    }
                };

                // Get metadata
                if (audioItem.isAsset()) {
                    // Bundled assets are opened as file descriptors; other items are fetched by
                    // uri in a remote task.
                    AssetInfoTask assetInfoTask =
                            new AssetInfoTask(completionListener);
                    trackInfoTask = assetInfoTask;

                    // Run the task
                    try {
                        String fileName = audioItem.uri;
                        String folder = playlist.folder;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetInfoTask.execute(
                                getAssets().openFd(path)
                        );
                    } catch (IOException ex) {
                        // When the asset cannot be opened, the lookup is abandoned and the
                        // progress dialog is removed without showing any info.
                        ex.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                    return;
                }

                // Start task to get track info
                RemoteTrackInfoTask remoteTrackInfoTask =
                        new RemoteTrackInfoTask(completionListener);
                // Any item that is neither a live stream nor an asset is looked up by its uri.
                trackInfoTask = remoteTrackInfoTask;
                remoteTrackInfoTask.execute(
                        audioItem.uri
                );
                return;
            }

            // No item to get track info for
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }

            // Analytics
            Analytics.trackEvent("Radio",
                    "Show Track Info",
                    "Error (AudioItem null)");
        }
    }

    /**
     * Override of onPrepareOptionsMenu method
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called after the user acts on one of the requested permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Codes 1, 2 and 3 are the ringtone types that were passed as request codes. A grant sets
        // the sound for the stored item; a denial or an empty result does nothing.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear permission variables
        permissionRequestCode = -1;
        // Cleared for every request code, including codes passed to the superclass.
        permissionItemId = -1;
    }

    /**
     * Override of onRestart method
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed when the user comes back to the screen, and ads
        // are refreshed with them.
        if (playlistExpandable) {
            AdManager.refresh();

            // Figure out if the playlist should refresh
            PlaylistStatus status = Radio239383_PlaylistManager.getStatus(this);
            // An EXPANDED status expands again, a SAVED one reloads a copy no older than a day,
            // and other statuses do nothing.
            if (status == PlaylistStatus.EXPANDED) {
                // Refresh the playlist
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload saved playlist if it's not older than 24 hours
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saved instance state restored
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Override of onResume method
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Override of onRetainCustomNonConfigurationInstance method
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set to true while the instance is retained across a configuration change; onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Override of onSaveInstanceState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A lookup in progress is saved so onCreate can restore the item.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it shows. Otherwise no offset is
        // saved, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The filled track fields are saved even when no dialog shows, so a restored dialog 2 has
        // its content.
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Override of onStart method
     */
    @Override
    protected void onStart() {
        // Binds the audio service once, binds the cache service, registers three local receivers,
        // and redraws the controls from the service state.
        super.onStart();

        // Get preferred player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBindRequested) {
            // serviceBindRequested blocks a second bind while the first is pending; onStop clears
            // both flags after unbinding.
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.jaldelix.bestradioapp.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // The START intent carries player type 3.
            intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop, and each connection
        // starts a new sync task.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Create audio service receiver
        if (audioServiceReceiver == null) {
            // Receivers are created and registered only when null. onStop unregisters them and
            // sets them to null, so each start registers them once.
            IntentFilter filter = new IntentFilter("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED");
            filter.addAction("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.jaldelix.bestradioapp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create set ringtone receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jaldelix.bestradioapp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Create playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jaldelix.bestradioapp.Radio239383.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jaldelix.bestradioapp.Radio239383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jaldelix.bestradioapp.Radio239383.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jaldelix.bestradioapp.Radio239383.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jaldelix.bestradioapp.Radio239383.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update buttons based on current service status
        refreshPlaybackUi();
    }

    /**
     * Override of onStop() method
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable) {
            // Expandable playlists are saved on stop, unless a save is already running.
            if (!Radio239383_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Stop cache sync task
        if (cacheSyncTask != null) {
            // Cancels with interruption; the task also checks isCancelled between entries.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from audio service
        if (serviceBound || serviceBindRequested) {
            // Unbinding even when the bind was only requested covers a bind that is still pending.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The cache connection is unbound unconditionally, matching the unconditional bind in
        // onStart.
        unbindService(cacheServiceConnection);
        cacheBound = false;

        // Destroy audio service receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Destroy set ringtone receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Destroy playlist manager receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (currentTimeView != null) {
            // Stops the clock loop; refreshPlaybackUi restarts it on the next start.
            currentTimeView.removeCallbacks(progressRunnable);
        }
        // Release references
        trackTitleView = null;
        // The cached seek bar and title view are dropped, so they are looked up again after the
        // next start.
        seekBar = null;

        // Clear refresh progress
        clearRefreshProgress();
    }

    /**
     * Override of onToolbarSwatchReady callback.
     *
     * @param swatchColor   Swatch color ready
     * @param controlsColor Color for the music controls
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int controlsColor) {
        // -1 means no swatch: the background of the controls is left unchanged, while the controls
        // color is still applied.
        if (swatchColor != -1) {
            controlsBackgroundColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(
                    R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        // controlsColor may also be -1, which applyToolbarTheme resolves from the toolbar theme.
        applyToolbarTheme(controlsColor);
    }

    /**
     * Override of onUserLeaveHint callback
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets content view
     */
    @Override
    protected void setContentView() {
        // This layout holds the music_controls stub, the recycler and the ad layout that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }
}
