/*
 * Shows one radio playlist in a RecyclerView and controls playback by sending intents to a bound
 * AudioService, while a bound AudioCacheService tracks downloads and cached files. onCreate either
 * builds the playlist directly from resource arrays or asks the playlist manager service to load
 * or expand it, and PlaylistManagerReceiver swaps in the result when the manager broadcasts back.
 * onStart binds both services and registers three local broadcast receivers; onStop saves, unbinds
 * and unregisters them, so service references and receivers are live only between those two calls.
 * Row context-menu actions, the sound-setting permission flow and the track-info dialogs keep
 * their pending state in fields, because each answer arrives later in a callback, a task result or
 * a dialog listener.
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
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * The activity is its own click listener for the transport buttons, and the item-click and
 * context-menu listener that AudioListAdapter calls, so row taps arrive in onItemClick and long
 * presses in onCreateContextMenu(ContextMenu, int) with the row position already resolved.
 */
public class Radio238104 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Called with the toolbar palette colours. A swatch colour of -1 keeps the current controls
     * background, but the text colour is still passed on, and applyThemeColors treats -1 there as
     * "resolve from the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor){
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            // The controls strip is looked up by id after onCreate has inflated its stub; when no
            // such view exists only the toolbarColor field changes and the button tints are still
            // reapplied below.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio238104_activity_title);
    }

    /**
     * Stays -1 until onCreate fills it from AppUtils.getDefaultIndex; the share paths pass it to
     * AppUtils.getAppName when they have no track text and fall back to naming the app.
     */
    int appNameResId = -1;
    private static boolean enabled = true;
    /**
     * Together with permissionRequestPosition this is -1 when no sound-setting request is pending;
     * onActivityResult resumes a request only when neither field is -1.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Created lazily by showToast and then reused, so quick repeated mode toggles replace the text
     * of one toast instead of stacking new ones.
     */
    private Toast toast = null;
    /**
     * Initial value only; onCreate calls applyThemeColors(-1), which replaces both colour fields
     * from the toolbar theme when that attribute resolves.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarColor;
    private int toolbarTextColor = -536870913;
    /**
     * Static, so every instance of this activity shares one reachability helper; isParentReachable
     * queries it with the "material" key.
     */
    private static AndromoActivity.ParentReachability sharedActivityHelper = new AndromoActivity.ParentReachability();

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sharedActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Runs when bindService in onStart or playTrack completes. It hands the activity's playlist to
     * the service when appropriate and performs any pending auto-play, which can only happen once
     * a service reference exists.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef holds an AudioService; the
            // result is still null-checked below before any playlist work.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The title, time and buttons are refreshed before the playlist hand-off so the screen
            // reflects whatever the service was already doing.
            updateTrackDisplay();
            // When the service is paused on this same playlist the time text starts blinking at
            // once, matching what the Paused state broadcast would do.
            if (audioService != null && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null){
                    blinkTimer.start();
                }
            }
            if (playlist != null) {
                if (audioService != null){
                    Playlist aPlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, receives this activity's
                    // playlist with auto-play turned off, so nothing starts until a track is
                    // chosen.
                    if ((aPlaylist == null) || (aPlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        // When the service already holds an equivalent playlist the activity
                        // adopts the service's instance, and the adapter is switched to it, so the
                        // list and the service share one current index and playback state.
                        if (playlist.isSameAs(aPlaylist)) {
                            playlist = aPlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            AudioListAdapter audioAdapter = (AudioListAdapter)recyclerView.getAdapter();
                            if (audioAdapter != null){
                                audioAdapter.setPlaylist(aPlaylist);
                            }
                        }
                    }

                    // autoPlayTrack comes from the "AutoPlayTrack" launch extra and wins over
                    // autoPlayOnStart; both flags are cleared afterwards so the launch request is
                    // honoured once. refreshPlaylistView runs the same check, and whichever runs
                    // first with a service and a playlist consumes it.
                    if (autoPlayTrack >= 0){
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart){
                        // Track 0 starts only when the service is stopped, or paused on another
                        // playlist. Example: paused on this playlist means nothing is started and
                        // the user resumes manually; paused on another playlist means track 0 of
                        // this one starts.
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))){
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Binds once per onStart. After connecting it selects and loads the cache bookkeeping files,
     * then starts a CacheSyncTask to reconcile cache entries with the files on disk and the
     * service's current track.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Both file calls return before the sync task is created, so the task works on the
            // entries loaded for this screen's cache file.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadFile("Radio238104_cache.dat");
            // A fresh task is started on each connection; onStop cancels it and clears the field.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            infoTask = null;
        }
    };

    /**
     * Each tick flips timeView between visible and invisible, so the elapsed time blinks. It is
     * started on the Paused state and stopped on Preparing, Playing and Stopped, where timeView is
     * also forced visible again, and in onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (timeView != null) {
                    timeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                    timeVisible = !timeVisible;
                }
            }
        }
    );

    /**
     * Created on the thread that constructs the activity, so runnables posted by the track-info
     * task callbacks run on the UI thread where dialogs may be removed and shown.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int screenRotation = -1;

    /**
     * True when the playlist has to be produced by the playlist manager, as decided by
     * Playlist.isExpandable over the track type and file arrays; it is kept in saved state and
     * decides whether onStop saves and onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    /**
     * Last text passed to setTitleText; saved in instance state and restored into the title in
     * onCreate.
     */
    private String statusText;
    /**
     * True only on a fresh creation not launched from a notification; cleared once auto-play has
     * been considered.
     */
    private boolean autoPlayOnStart;
    /**
     * Set while the activity hands over a non-configuration instance, cleared again in onPause.
     */
    private boolean retainedInstance;
    /**
     * Track index to play once both service and playlist exist; -1 means no request.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Replaced whenever the playlist manager broadcasts a loaded or expanded playlist, and
     * possibly by the service's equal instance on connect; it can be null before that, which is
     * why most handlers check it.
     */
    private Playlist playlist;

    private AudioService audioService;
    /**
     * serviceBinding is raised before bindService so onStart does not bind twice while a
     * connection is pending; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AsyncInfoTask infoTask;
    /**
     * Views are looked up lazily; onStop nulls titleView and seekBar so they are found again
     * later.
     */
    private SeekBar seekBar;
    private TextView timeView, titleView;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Each flag gates both adding its row context-menu entry and acting on the matching menu
     * group, so an entry shown earlier does nothing once its flag is false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Controls whether the toolbar share action is kept and pinned in onCreateOptionsMenu;
     * otherwise that item is removed.
     */
    private boolean shareMenuShown = false;

    /**
     * Non-null only while the options menu contains the refresh action; the animation helpers use
     * it to swap in the progress view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    private CacheSyncTask cacheSyncTask;

    /**
     * Current phase of the blink; toggled on each blinkTimer tick.
     */
    private boolean timeVisible = false;

    /**
     * True while the track-info alert (dialog 2) is meant to be visible; onPrepareDialog fills
     * that dialog only when it is set, and it is saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Builds a "listening to" line for sharing. With a title, the artist, album and year that are
     * non-empty follow in parentheses, comma-separated. Example: title "Song", artist empty, album
     * "LP", year "1999" gives "Song (LP, 1999)"; with no extra fields it is just "Song". An
     * untitled item falls back to its uri alone.
     */
    private String describeTrack(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            String name = audioItem.title;
            if ((name != null) && (name.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying = name + " (";
                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlaying += album;
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = name;
                }

                // Remote tracks also share their address
                if (audioItem.hasShareableUri()) {
                    // For items with a shareable uri the address is appended after a space, e.g.
                    // "Song (LP) " followed by the uri; this happens only in the titled branch.
                    nowPlaying = (nowPlaying.length() > 0 ? nowPlaying + " " : nowPlaying) + audioItem.uri;
                }
            } else {
                String audioUri = audioItem.uri;
                if ((audioUri != null) && (audioUri.length() > 0)){
                    nowPlaying = audioItem.uri;
                }
            }
        }

        // An empty description yields "" instead of a formatted string around nothing, so callers
        // can test the length and use their own fallback text.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * The menu group id selects the action and the item id carries the row position, as
     * onCreateContextMenu adds them. An item id of -1 and any group not listed go to the
     * superclass; every listed group returns true even when its guard skips the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            int trackIndex = -1;
            switch (groupId) {
                case 1:
                    // Ringtone
                    trackIndex = id;
                    // Sound changes need the system-settings write grant first; without it the
                    // user is sent to the settings screen and onActivityResult resumes this
                    // request with the stored group code and row.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    // Notification sound
                    trackIndex = id;
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    // Alarm sound
                    trackIndex = id;
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    // Share info
                    trackIndex = id;
                    // Sharing builds a plain-text ACTION_SEND intent from describeTrack, or from
                    // the app name when the track gives no text; a missing playlist or item shows
                    // a toast and nothing is started.
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String nowPlaying = describeTrack(audioItem);
                                // Falls back to naming the app, selected by appNameResId, when the
                                // description comes out empty.
                                if (nowPlaying.length() == 0) {
                                    // describeTrack returns "" for an item with neither title nor
                                    // uri.
                                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                }

                                // Share it
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    // Track Info
                    if (playlist != null) {
                        // Track info uses the two managed dialogs: showDialog(3) shows a spinner,
                        // onPrepareDialog(3) starts the lookup for trackInfoItem, and the result
                        // later opens dialog 2.
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Must be set before the dialog is shown, because onPrepareDialog
                            // reads it and the lookup callbacks compare their item against it to
                            // drop stale results.
                            trackInfoItem = audioItem;
                            // The info is fetched when the progress dialog is prepared
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Play cached file
                    if (playlist != null) {
                        // Playing a cached file only applies to downloadable items that are not
                        // live streams; other items fall through with no effect.
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Tell the service to start this, streaming cached file when it becomes available
                                int requestCode = RequestCodes.next();
                                // The play intent and the nested playlist-load intent each get
                                // their own request code from RequestCodes.next(); PendingIntents
                                // that differ only in extras are matched when their codes are
                                // equal, so separate codes keep them apart.
                                String itemTitle = audioItem.title;
                                String fileUri = audioItem.uri;
                                Intent intent = new Intent("com.jaldelix.bestradioapp.audio.action.PLAY", null, this, AudioService.class);
                                trackIndex = id;
                                intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_ID", playlist.id);
                                }
                                // The play intent names the playlist, its manager prefix and a
                                // PendingIntent that loads this screen's playlist file, so it
                                // carries everything needed to start this track when it later
                                // fires.
                                intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_MANAGER_PREFIX", Radio238104_PlaylistManager.getPrefix());
                                if ((itemTitle != null) && !itemTitle.isEmpty()) {
                                    intent.putExtra("com.jaldelix.bestradioapp.extra.TITLE", itemTitle);
                                }
                                Intent loadIntent = Radio238104_PlaylistManager.newLoadIntent(this, "Radio238104_playlist.json");
                                intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                // With the cache service bound, the download starts directly and
                                // fires playIntent when the cache service chooses to; otherwise
                                // the cache service is started with a DOWNLOAD intent that carries
                                // AUTOPLAY true and the same PendingIntent.
                                if (null != playIntent) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(fileUri, false, true, playIntent);
                                    } else {
                                        // Start the service with AUTOPLAY = true;
                                        intent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", fileUri);
                                        intent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", true);
                                        intent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(intent);
                                    }
                                } else {
                                    // Returning true here consumes the menu event even though
                                    // nothing was started.
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio238104");
                            }
                        }
                    }
                    break;
                case 12:
                    // Download file
                    if (playlist != null) {
                        // A plain download without auto-play, again only for downloadable
                        // non-stream items, through the bound cache service or by starting it with
                        // AUTOPLAY false.
                        AudioItem audioItem = playlist.getItem(id);
                        if (null != audioItem) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                } else {
                                    // Start the service
                                    Intent intent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if ((playlist != null) && (audioCacheService != null)) {
                        // Cancelling needs the bound cache service; unlike download and delete
                        // there is no start-service path here.
                        AudioItem audioItem = playlist.getItem(id);
                        if (null != audioItem) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Play
                case 15:
                    // Play podcast
                    trackIndex = id;
                    // Groups 14 and 15 share this path: the row is played and a Play event is
                    // logged.
                    playTrack(trackIndex);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio238104");
                    break;
                case 16:
                    // Pause
                    trackIndex = id;
                    // Pause is sent only when the service is on this playlist and the row is its
                    // current index; for any other row the command is ignored.
                    if ((audioService != null) && (playlist != null)) {
                        boolean inPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (inPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            // Send pause command to service
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop
                    trackIndex = id;
                    // Same guard as pause: the stop command goes out only for the row that is
                    // currently selected in the playlist the service is on.
                    if ((audioService != null) && (playlist != null)) {
                        boolean inPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (inPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            // Send stop command to service
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Reset
                    trackIndex = id;
                    // Reset rewinds a track's cached progress to 0. For the current row of the
                    // playing playlist playback is stopped first; for any other row only the
                    // cached progress is reset, and only if the cache service is bound.
                    boolean bFlush = false;
                    if ((audioService != null) && (playlist != null)) {
                        boolean inPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                        if (inPlaylist) {
                            // Reset file
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            }

                            bFlush = true;
                        } else if (audioCacheService != null) {
                            // Reset file
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);

                            bFlush = true;
                        }

                        // Rows are redrawn only when a reset happened, so a reset that found no
                        // bound cache service for a non-current row leaves the list untouched.
                        if (bFlush) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete file
                    if (playlist != null) {
                        // Deletion goes through the bound cache service, or starts it with a
                        // DELETE intent carrying the item's uri.
                        AudioItem audioItem = playlist.getItem(id);
                        if (null != audioItem) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                // Start the service
                                Intent intent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * The item whose info is being fetched, or null when no lookup is pending. Lookup callbacks
     * compare their captured item with it by reference, and onSaveInstanceState stores it so a
     * recreated activity knows a lookup was in progress.
     */
    AudioItem trackInfoItem;

    /**
     * Produces "radio_event" from the fixed activity type string.
     */
    private static String getAnalyticsEvent(){
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Negative positions are dropped before anything is played or logged.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio238104");
    }

    /**
     * Builds the long-press menu for a row. Each entry uses the row position as its item id and a
     * group id matching a case in onContextItemSelected. A null item still gets the sound and
     * share entries under a generic header, but no track-info entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Set ringtone
                if (ringtoneAllowed && isPhoneDevice()) {
                    // The ringtone entry also requires a telephony-capable device, as reported by
                    // isPhoneDevice.
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                // Set notification sound
                if (notificationSoundAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                // Set alarm sound
                if (alarmSoundAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                // Share info
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service, to this playlist and to the audio preferences under
     * REPEAT_MODE, where getRepeatMode reads it back. commit writes synchronously, so a read right
     * after sees the new value. The toast is shown only for a non-empty message.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the shuffle mode on both this playlist and the service's playlist, which may be a
     * different object when the service is on another playlist, then stores the mode name under
     * PLAYLIST_MODE for getShuffleMode.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist service_playlist = null;
        if (audioService != null) {
            service_playlist = audioService.getPlaylist();
        }
        if (service_playlist != null) {
            service_playlist.shuffleMode = mode;
        }

        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Ignores null or empty messages.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Two managed dialogs: 3 is an indeterminate spinner shown during a track-info lookup, and 2
     * is the alert that displays the result. Their contents are filled in onPrepareDialog, which
     * runs on every showDialog call.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case 3:
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling acts only while a lookup task is pending; once a result has
                        // been handled TrackInfoTask is null and the listener does nothing.
                        if (TrackInfoTask != null) {
                            TrackInfoTask.cancel(true);
                            TrackInfoTask = null;
                            trackInfoItem = null;
                            // removeDialog discards the managed dialog, so it is neither reused
                            // nor restored with the activity's saved state.
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill its sections and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag, so a recreated activity does
                                // not reopen the dialog.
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
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2 every section except the title is shown only when its text is non-empty;
        // empty sections hide heading, separator and text together.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // The title is always visible, with a placeholder string when no title is
                    // known.
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The stream status section holds listener counts and bitrate built in
                // showTrackInfo; it is empty for non-stream tracks and so stays hidden.
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling immediately could be limited by the old content height.
                        // trackInfoScrollY is 0 for a fresh dialog and the saved offset after
                        // recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // For dialog 3 the lookup is chosen by item kind: live streams read stream metadata,
            // asset tracks read tags from the bundled file, and any other item reads tags from its
            // remote uri. Each path stores its task in TrackInfoTask so the spinner's cancel
            // listener can stop it.
            AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Show track info from a stream
                    if (isNewTrackHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        StreamInfoTask.MetadataListener listener = new StreamInfoTask.MetadataListener() {
                            @Override
                            public void onMetadata(TrackMetadata metadata) {
                                // The callback is dropped when a different item has been requested
                                // since, or when the pending task was cancelled through the
                                // spinner, so a late answer cannot open a dialog for the wrong
                                // track.
                                if ((audioItem != trackInfoItem) || ((TrackInfoTask != null) && TrackInfoTask.isCancelled())) {
                                    return;
                                }
                                TrackInfoTask = null;

                                // TrackMetadata.empty() is compared by reference as the "no data"
                                // marker. Empty metadata closes the spinner and logs an error
                                // instead of opening an empty dialog.
                                if (metadata != TrackMetadata.empty()) {
                                    // showTrackInfo clears the pending fields at once and posts
                                    // the dialog work to the UI thread.
                                    showTrackInfo(audioItem, metadata, null);
                                } else {
                                    trackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                    Analytics.trackEvent("Radio", "Show Track Info", "Error");
                                }
                            }

                            @Override
                            public void onError(String url, int code) {
                                if ((audioItem != trackInfoItem) || ((TrackInfoTask != null) && TrackInfoTask.isCancelled())) {
                                    return;
                                }
                                TrackInfoTask = null;
                                // Every failure code except -2 records the url in lastBadHtml, so
                                // only those failures make the next lookup for that stream skip
                                // the fetch.
                                if (code != -2) {
                                    lastBadHtml = url;
                                }

                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                                Analytics.trackEvent("Radio", "Show Track Info", "Error");
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        TrackInfoTask = streamTask;
                        streamTask.execute(audioItem.uri);
                        return;
                    }
                    // With the stream skipped, the dialog shows only the item's title and
                    // description.
                    showTrackInfo(audioItem, TrackMetadata.empty(), null);
                    return;
                }

                trackInfoItem = audioItem;

                // Shared by the asset and remote paths; a null TrackInfo closes the spinner and
                // logs an error event.
                MetadataCallback listener = new MetadataCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        if ((audioItem != trackInfoItem) || ((TrackInfoTask != null) && TrackInfoTask.isCancelled())) {
                            return;
                        }
                        TrackInfoTask = null;

                        if (trackInfo != null) {
                            showTrackInfo(audioItem, TrackMetadata.empty(), trackInfo);
                        } else {
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                            Analytics.trackEvent("Radio", "Show Track Info", "Error");
                        }
                    }
                };

                // Asset paths are relative to the playlist folder when one is set. Example: folder
                // "f" and uri "a.mp3" give "f/a.mp3"; an empty folder leaves "a.mp3".
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    TrackInfoTask = assetTask;
                    try {
                        String assetPath = audioItem.uri;
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }

                        AssetFileDescriptor fd = getAssets().openFd(assetPath);
                        assetTask.execute(fd);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        TrackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(3);
                                    Analytics.trackEvent("Radio", "Show Track Info", "Error (IOException)");
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                TrackInfoTask = remoteTask;
                remoteTask.execute(audioItem.uri);
                return;
            }
            // Reached when no item is pending, for instance after the lookup state was cleared;
            // the spinner is closed and an error event logged.
            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * permissionRequestCode 1, 2 or 3 selects ringtone, notification or alarm, and doubles as the
     * runtime permission request code. permissionRequestPosition holds the track index. Both are kept
     * in fields because the answer arrives later, in onRequestPermissionsResult or a dialog
     * callback, and both go back to -1 when the request ends.
     */
    private void setSoundWithPermission(int permissionRequestCode, int trackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionRequestPosition = trackIndex;

        // The storage permission is checked even after the settings grant, so a sound request can
        // pass through two separate user prompts.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the explanation dialog asks first: OK issues the runtime
            // request with the stored code, while Cancel or back clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display a reason dialog
                showMessageDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio238104.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Radio238104.this.permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Radio238104.this.permissionRequestCode = -1;
                                        Radio238104.this.permissionRequestPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Radio238104.this.permissionRequestCode = -1;
                                Radio238104.this.permissionRequestPosition = -1;
                            }
                        });
            } else {
                // The answer arrives in onRequestPermissionsResult under this same code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            // Do it now
            switch (this.permissionRequestCode) {
                // Code 1 sets a ringtone, 2 a notification sound and 3 an alarm sound; the pending
                // fields are cleared straight after, since no later callback is expected.
                case 1:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.permissionRequestCode = -1;
            this.permissionRequestPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load this screen's playlist file with the given maximum age in
     * milliseconds. onCreate passes 0 while track info is shown or being fetched and one day
     * otherwise; onRestart always passes one day.
     */
    private void requestPlaylistLoad(long maxAge){
        Intent serviceIntent = new Intent("com.jaldelix.bestradioapp.Radio238104.PlaylistManager.action.LOAD",
                null,
                this,
                Radio238104_PlaylistManager.class);
        String filename = "Radio238104_playlist.json";
        serviceIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", filename);
        serviceIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(serviceIntent);
    }

    /**
     * Clears the pending task and item synchronously, so any later callback for this request fails
     * its identity check. The dialog text is then built on the UI thread. Artist, album and year
     * are the file's tags, and are emptied when there are none, so those sections stay hidden.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata,
                               final TrackInfo trackInfo){
        // Clearing here, before posting, makes late callbacks for the same request fail their
        // identity check even though the dialog work runs later.
        TrackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The spinner is removed before the info dialog opens, so the two managed
                    // dialogs never show together.
                    removeDialog(3);

                    String newLine = System.getProperty("line.separator");

                    // With stream metadata the song title goes below the item title after a blank
                    // line. Example: item "Station" and song "Tune" give "Station", an empty line,
                    // then "Tune"; an empty song title leaves just "Station".
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        if (metadata.getSongTitle().length() > 0){
                            trackInfoTitle = audioItem.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // metadata.status of 0 reads as offline and any other value as online; the
                        // listener counts and bitrate follow on separate lines.
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newLine +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                    trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                    trackInfoYear = trackInfo != null ? trackInfo.year : "";
                    trackInfoDescription = audioItem.description;
                    // A fresh dialog starts scrolled to the top; only restoration after recreation
                    // brings back a saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label records whether the url still differs from lastBadHtml
                    // when the dialog opens.
                    String badHtml = "Invalid 7.html";
                    if (isNewTrackHtml(audioItem.uri)) {
                        badHtml = "Valid 7.html";
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", badHtml);
                }
            });
        }
    }

    /**
     * The pending lookup, or null; it is cleared when a result or error is handled, so cancel and
     * the identity checks act only while a lookup runs.
     */
    TrackInfoTask TrackInfoTask;
    /**
     * The track-info dialog's text, kept in fields so onPrepareDialog can refill dialog 2 and so
     * it survives recreation through saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Url of the last stream whose metadata fetch failed, saved across recreation; volatile so a
     * write made on another thread is seen by later reads.
     */
    volatile String lastBadHtml;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is pinned to the toolbar with a share icon when shareMenuShown is set;
        // otherwise it is removed from the inflated menu.
        if (shareMenuShown) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is remembered only when needed; a refresh that started before the menu
        // existed gets its progress view now.
        if (needRefreshAction){
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady){
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share prefers the service: when it is active its now-playing text is used unless it equals
     * the "no track" placeholder, and a shareable uri of its current item is appended. Otherwise
     * the playlist's current item is described, and with no text at all the app name is shared.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlaying = "";
                if ((audioService != null) && audioService.isActive()) {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) && (!trackName.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, trackName);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && (item2.hasShareableUri())) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = describeTrack(audioItem);
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                // Share it
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);

                handled = true;
                break;
            // The shuffle items leave handled false, so the superclass still sees them and the
            // return value follows its result.
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices are applied only when a playlist exists, and only then count as
                // handled.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Save index for refresh
                savePlaylistIndex();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio238104");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            // Stop sends the service's stop action whenever a service reference is held, whatever
            // playlist it is playing.
            case R.id.stop:
                // Stop playing
                if (audioService != null) {
                    // Send stop command to service
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Resolution order: stored PLAYLIST_MODE preference, then this playlist's mode, then the
     * service's mode, then SEQUENTIAL. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", null);
            if (modeName != null) {
                mode = Playlist.ShuffleMode.valueOf(modeName);
            }
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the stored name with OFF as default; an unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio238104_activity_title);

        // The controls strip is inflated from a stub; if inflation yields no view the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Button fields are filled only if still null and are wired to this activity's onClick.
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

        // The layout must contain this RecyclerView; it is dereferenced without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getDefaultIndex(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the track-info dialog state, the title text and the refresh flags; a non-null
        // trackInfoItem means a lookup was in progress when the activity was recreated.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (trackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean autoStartProgress = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            autoStartProgress = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is wanted only on a fresh creation not launched from a
        // notification; a notification launch or a recreation leaves playback alone.
        autoPlayOnStart = ((savedInstanceState == null) && (!autoStartProgress));

        // While the manager is already loading, no new request is sent; its broadcast will deliver
        // the playlist.
        boolean managerIsLoading = Radio238104_PlaylistManager.isLoading(this);
        if (!managerIsLoading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio238104_track_types, R.array.Radio238104_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms. While the track-info dialog is
                // shown or being fetched, 0 is passed instead.
                long maxAge = 0;
                if ((!showingTrackInfo) && (!gettingTrackInfo)) {
                    maxAge = 24 * 60 * 60 * 1000;
                }
                requestPlaylistLoad(maxAge);
            } else {
                // A non-expandable playlist is built directly from the resource arrays with the
                // stored shuffle and repeat modes and the class name as its id, so no manager
                // round trip is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio238104/radio_playlist_813003_740234_238104";
                expander = expander.addTracks(this, R.array.Radio238104_track_files,
                        R.array.Radio238104_track_titles,
                        R.array.Radio238104_track_descriptions,
                        R.array.Radio238104_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On a recreation these flags come from saved state; on a fresh start during a load
            // they are computed here.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio238104_track_types, R.array.Radio238104_track_files);
            }

            if (Radio238104_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Checks run in order and each failure shows a toast and stops: external storage mounted,
     * playlist present, valid index, not a live stream, and for ringtones a telephony device. Only
     * then is SetRingtoneService started with the item, the playlist folder and the sound type.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType){
        String status = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            // getSoundTypeName accepts only the ringtone, notification and alarm types; every
            // caller here passes one of those three.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (null == item) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if ((!isPhoneDevice()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);

        // The item is sent as a Parcelable, which requires AudioItem to implement it.
        intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_ITEM", (Parcelable) item);
        intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
    }

    /**
     * Bindings and receivers set up here are torn down in onStop. The cache service is bound on
     * every start, matching the unconditional unbind in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // The audio service is bound only when neither bound nor mid-bind, with the START action
        // and player type 3; BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBinding){
            serviceBinding = true;

            Intent intent = new Intent("com.jaldelix.bestradioapp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // set up the broadcast receiver for messages from the audio service
        if (audioServiceReceiver == null) {
            // Receivers are created only when their field is null; onStop unregisters them and
            // nulls the fields so the next start registers fresh ones.
            IntentFilter intentFilter = new IntentFilter("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.jaldelix.bestradioapp.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // playlist manager receiver
        if (playlistReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.jaldelix.bestradioapp.Radio238104.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.jaldelix.bestradioapp.Radio238104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jaldelix.bestradioapp.Radio238104.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jaldelix.bestradioapp.Radio238104.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jaldelix.bestradioapp.Radio238104.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes with whatever service reference is still held; onServiceConnected refreshes
        // again once the new connection arrives.
        updateTrackDisplay();
    }

    /**
     * A named preference file for the audio settings, separate from getPreferences, which
     * savePlaylistIndex and refreshPlaylistView use for the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.jaldelix.bestradioapp.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) saved as 0, and also the
     * playlist's playback state name and current index.
     */
    private void savePlaylistIndex() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == -1) {
                listPosition = 0;
            }

            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);

                    if (playlist != null){
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * False whenever the service or the playlist is missing.
     */
    private boolean isPlayingThisPlaylist(){
        boolean playingThisPlaylist = false;

        if ((audioService != null) && (playlist != null)) {
            Playlist playlist2 = audioService.getPlaylist();
            playingThisPlaylist = playlist.isSameAs(playlist2);
        }

        return playingThisPlaylist;
    }

    /**
     * The selection moves even when playback cannot start: the current index is set first, and the
     * play command is sent only when the adapter has an item at that index and the service is
     * connected.
     */
    private void playTrack(int trackIndex){

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter audioAdapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (audioAdapter != null) {
            item = audioAdapter.getItem(trackIndex);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // titleView is nulled because updateTrackDisplay sets the title only while it is
                // null, so this forces the now-playing text to be fetched again.
                titleView = null;
                // When not bound the play intent itself is used to bind; onServiceConnected then
                // refreshes the display.
                if (!serviceBound){
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateTrackDisplay();
                }
            }
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then scrolls to the stored list
     * position. Auto-play runs here only if the service is already connected; otherwise
     * onServiceConnected handles it.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter audioAdapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio238104);
            recyclerView.setAdapter(audioAdapter);
        } else {
            AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        int listIndex = 0;
        if (preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null){
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)){
            boolean playingThisPlaylist = false;
            if (autoPlayTrack >= 0){
                playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                boolean playing = audioService.isPaused();

                // A track starts only when the service is stopped, or paused on another playlist,
                // mirroring the check in onServiceConnected.
                if (audioService.isStopped() || (playing && (!playingThisPlaylist))){
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart){
                playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                boolean playing = audioService.isPaused();

                if (audioService.isStopped() || (playing && (!playingThisPlaylist))){
                    playTrack(0);
                }

                autoPlayOnStart = false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Before API 23 there is no separate grant and the answer is always true.
     */
    private boolean canWriteSettings() {
        boolean canAccess = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canAccess = Settings.System.canWrite(this);
        }
        return canAccess;
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50; the result
     * is handled in onActivityResult.
     */
    private void requestWriteSettingsPermission(int permissionRequestCode, int trackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionRequestPosition = trackIndex;
        showMessageDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.jaldelix.bestradioapp"));
                                startActivityForResult(writeSettingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio238104.this.permissionRequestCode = -1;
                                Radio238104.this.permissionRequestPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Radio238104.this.permissionRequestCode = -1;
                        Radio238104.this.permissionRequestPosition = -1;
                    }
                });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onClick(View v){
        if (v != null) {
            switch (v.getId()) {
                // Play resends the playlist and plays its current index, or index 0 when there is
                // no playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio238104");
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        // Send stop command to service
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // When the service is on this playlist, previous and next are sent to it;
                // otherwise only the local selection moves and the rows are redrawn, without
                // starting playback.
                case R.id.prev:
                    // Previous
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    // Next
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggle shuffle mode
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        // Shuffle toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode,
                        // so a stored preference wins over the playlist's own mode.
                        applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Toggle repeat mode
                    Playlist.RepeatMode mode = getRepeatMode();
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the
                    // new mode each time.
                    switch (mode) {
                        case OFF:
                            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * A text colour of -1 means "take it from the toolbar theme attribute"; when that attribute
     * does not resolve, the previous colour is kept. toolbarTextColor is derived from the theme's
     * accent and stored, while the control tints and texts below use toolbarThemeColor.
     */
    private void applyThemeColors(int textColor2){
        if (textColor2 == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context themeId = ThemeUtils.getThemedContext(this, theme);
                toolbarThemeColor = ThemeUtils.getTextColor(themeId);
            }
        } else {
            toolbarThemeColor = textColor2;
        }
        toolbarTextColor = toolbarThemeColor;

        int defaultTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (defaultTheme != 0) {
            Context defaultThemeId = ThemeUtils.getThemedContext(this, defaultTheme);
            toolbarTextColor = ThemeUtils.getAccentColor(defaultThemeId, toolbarThemeColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(toolbarThemeColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(toolbarThemeColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Polls the service position once a second while it is playing and reposts itself only in that
     * case, so the loop ends on pause or stop. A position of -1 shows "0:00" and is passed to the
     * seek bar unchanged.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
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
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * statusText is recorded even when the title view cannot be found, so saved state keeps the
     * latest text.
     */
    private void setTitleText(String text){
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTimeText(String text){
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Devices without a TelephonyManager count as phones; a phone type of PHONE_TYPE_NONE means no
     * telephony.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean isPhone = true;
        if (manager != null) {
            isPhone = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return isPhone;
    }

    /**
     * Without a menu item yet, the request is remembered in startProgressWhenReady and
     * onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean startProgressWhenReady = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        } else {
            startProgressWhenReady = true;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service is playing this playlist. Any previously posted ticker is removed
     * before posting a new one, so repeated calls do not start parallel polling loops.
     */
    private void updateTrackDisplay() {
        if ((audioService != null) && (isPlayingThisPlaylist())) {
            if (audioService.isActive()) {
                if (titleView == null){
                    setTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.removeCallbacks(progressTicker);
                        timeView.postDelayed(progressTicker, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            // Set the play/pause icon
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * A null uri never counts as new.
     */
    private boolean isNewTrackHtml(String trackUri) {
        return (trackUri != null) && (!trackUri.equals(lastBadHtml));
    }

    /**
     * The pause button shows only when the argument is true and the service is on this playlist;
     * in every other case the play button shows.
     */
    private void updatePlayButtons(boolean animateBlink) {
        boolean playing = (animateBlink && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The dialog scroll offset is read live from the open track-info view so recreation can
     * restore it.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position on every pause, so it is current before onStop or a refresh rebuilds
     * the list.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistIndex();
        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A pending lookup is cancelled and its item cleared, so no late callback reaches a destroyed
     * activity's dialogs.
     */
    @Override
    protected void onDestroy() {
        if (TrackInfoTask != null) {
            TrackInfoTask.cancel(true);
            TrackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * An expandable playlist is saved unless the manager is already saving it. The cache sync task
     * is cancelled, both services are unbound and all three receivers unregistered; clearing the
     * cached views lets the next start look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio238104_PlaylistManager.isSaving(this)) {
            savePlaylistToDisk();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            // if we are connected to the service, tell it we don't need it any more, then unbind
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbinding the cache service is unconditional because onStart binds it every time.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;

        if (audioServiceReceiver != null) {
            // unregister for messages from the audio service
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            // unregister for messages from the ringtone service
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            // unregister for messages from the playlist manager
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeView != null) {
            timeView.removeCallbacks(progressTicker);
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Codes 1 to 3 start the matching sound setting when the first result is granted; an empty
     * result array, as for an interrupted request, does nothing. The pending fields are reset for
     * every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){

        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(permissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(permissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(permissionRequestPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        permissionRequestPosition = -1;
    }

    /**
     * Request 50 returns from the write-settings screen. If the grant is now present the stored
     * request is re-run, which still checks the storage permission; if not, the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1) && (permissionRequestPosition != -1)) {
                        setSoundWithPermission(permissionRequestCode, permissionRequestPosition);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRequestPosition = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Names one of the three sound types for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String soundName = null;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundName;
    }

    /**
     * Aligns a newly loaded playlist with what the service is playing, then gives it to the
     * service. If the service's playlist is a different playlist altogether the method returns
     * early and the service keeps its own. A service with no playlist skips the comparison and
     * simply receives this one.
     */
    private void syncWithServicePlaylist(Playlist aPlaylist) {
        // Compare currently playing playlist to this
        if ((audioService != null) && (aPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist) {
                Playlist.ensureInitialized();
                // When servicePlaylist.isEqualTo(playlist) holds, the index is not recomputed
                // and only the playback state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(aPlaylist)) {
                        return;
                    }
                    // Set the active index in this playlist based on the currently playing item
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item matches the service's
                    // current item. Otherwise the current item is searched in the new playlist,
                    // first as an item and then by uri. Example: a reloaded list with a track
                    // inserted at the top finds the playing track one position lower.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            index = aPlaylist.indexOf(nowPlayingItem);
                            if (index == -1) {
                                index = aPlaylist.indexOf(nowPlayingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is not valid in the new playlist, including -1 when the track
                    // is gone, leaves its current index unchanged.
                    if (aPlaylist.isValidIndex(index)) {
                        aPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied in whether or not the index was
                // recomputed.
                aPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(aPlaylist);
            audioService.playerType = 3;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentString = intent.getAction();
            if (!"com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET".equals(intentString)) {
                "com.jaldelix.bestradioapp.SetRingtoneService.ERROR".equals(intentString);
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist, so state from
     * another screen's playlist never changes this one's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // Respond to the state change
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED".equals(intentAction)) {
                String state = intent.getStringExtra("com.jaldelix.bestradioapp.extra.STATE");
                intent.getIntExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for a null or
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null){
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null) {
                            if (timeView != null) {
                                blinkTimer.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // On Stopped the seek bar is looked up if needed and reset, and the title is
                    // cleared unless it already shows the "no track" placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            if (timeView != null) {
                                blinkTimer.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))){
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updateTrackDisplay();
                        // Set the play/pause icon
                        updatePlayButtons(true);
                        if (blinkTimer != null) {
                            if (timeView != null) {
                                blinkTimer.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused starts the blinking time, which every other state stops.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list's per-row indicators
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as position 0.
                    int position = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlaying = intent.getStringExtra("com.jaldelix.bestradioapp.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the "no track" placeholder. A non-empty text
                // while the service is stopped clears a title that is not already the placeholder.
                // Example: stopped with a song title showing gives an empty title.
                if ((nowPlaying == null) || (0 == nowPlaying.length())) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)){
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTitleText(nowPlaying);
            } else if ("com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.jaldelix.bestradioapp.broadcast.ERROR".equals(intentAction)) {
                // A broadcast error message replaces the title; a null message leaves the title as
                // it was.
                String errorMessage = intent.getStringExtra("com.jaldelix.bestradioapp.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    setTitleText(errorMessage);
                }
            }
        }

    }

    /**
     * Reconciles cache bookkeeping with the files on disk and with the service's current track in
     * the background, and reports whether anything changed so onPostExecute can redraw the rows.
     * Cancelling it ends the loops at the next track.
     */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // The playlist and service are read into locals once, so a reassignment on the UI
            // thread during the loop does not switch objects halfway through.
            Playlist playlist = Radio238104.this.playlist;
            AudioService audioService = Radio238104.this.audioService;
            boolean changed = false;

            if ((playlist != null) && (audioCacheService != null)) {
                boolean onRoaming = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem nowPlayingItem = null;
                    if (playingThisPlaylist) {
                        nowPlayingItem = audioService.getCurrentItem();
                    } else {
                        // AudioItem.empty() makes sameTrack false for every item when another
                        // playlist is playing.
                        nowPlayingItem = AudioItem.empty();
                    }

                    int trackCount = playlist.size();
                    for (int track = 0; (track < trackCount) && (!isCancelled()); track++) {
                        AudioItem item = playlist.getItem(track);
                        if (null != item) {
                            String fromUri = item.uri;
                            boolean sameTrack = item.isSameAs(nowPlayingItem);
                            if (audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);

                                // A pinned entry whose file is missing loses its pin. An unpinned
                                // entry in the DOWNLOADED state is pinned when its file exists and
                                // reset to NONE when it does not.
                                if (cacheItem.pinned) {
                                    // Check for remove flag
                                    boolean fileFound = false;
                                    if ((audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            fileFound = true;
                                        }
                                    }

                                    if (!fileFound) {
                                        audioCacheService.setFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // If file was deleted on a different page, detect it here
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Check file
                                        boolean fileFound = false;
                                        if ((audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                            if (file.exists()) {
                                                fileFound = true;
                                            }
                                        }

                                        if (fileFound) {
                                            audioCacheService.setFlag(fromUri, true);
                                        } else {
                                            audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading only when
                                // NetworkState.isDownloadAllowed() returned true. Entries marked
                                // PLAYING or STREAMING that are not the service's current track go
                                // back to STOPPED.
                                if (onRoaming && (status == CacheItem.CacheState.QUEUED)) {
                                    // Trigger download
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) {
                                    if ((!playingThisPlaylist) || (!sameTrack)) {
                                        // Return playing file to stopped
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The playing track's entry follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. In any other service state the
                            // entry is left as it was and not counted as a change.
                            if (playingThisPlaylist && sameTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run. A pinned entry whose file
                    // exists, and entries neither pinned nor DOWNLOADED, are skipped without
                    // marking a change.
                    int trackCount = playlist.size();
                    for (int track = 0; (track < trackCount) && (!isCancelled()); track++) {
                        AudioItem item = playlist.getItem(track);
                        if (null != item) {
                            String fromUri = item.uri;
                            if (audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                                // If file was deleted on a different page, detect it here
                                if (cacheItem.pinned) {
                                    // See if this file was deleted
                                    boolean fileFound = false;
                                    if ((audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            fileFound = true;
                                        }
                                    }

                                    if (!fileFound) {
                                        audioCacheService.setFlag(fromUri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check file
                                    boolean fileFound = false;
                                    if ((audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            fileFound = true;
                                        }
                                    }

                                    if (fileFound) {
                                        audioCacheService.setFlag(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            Boolean result = changed;
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Rows are redrawn only for an uncancelled task that changed something.
            if ((!isCancelled()) && (result) && (recyclerView != null)) {
                // Let list/grid views know that something changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager's results. Loaded and expanded playlists replace the field,
     * get the stored repeat and shuffle modes, are synced with the service and shown; only a
     * loaded one is saved back. A NOT_LOADED broadcast triggers an expand, and an expand error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentString = intent.getAction();
            boolean playlistLoaded = "com.jaldelix.bestradioapp.Radio238104.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentString);
            boolean playlistSaved = "com.jaldelix.bestradioapp.Radio238104.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentString);
            boolean playlistExpanded = "com.jaldelix.bestradioapp.Radio238104.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentString);
            boolean playlistNotLoaded = "com.jaldelix.bestradioapp.Radio238104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentString);
            boolean playlistError = "com.jaldelix.bestradioapp.Radio238104.PlaylistManager.broadcast.ERROR".equals(intentString);

            if (playlistLoaded) {
                boolean replacePlaylist = false;
                // The decision to hand the new playlist to the service is made before the field is
                // replaced: only a service with no playlist, or one playing the old one, gets it.
                if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)))) {
                    replacePlaylist = true;
                }

                // The modes are read before the swap because getShuffleMode falls back to the
                // current playlist's mode when no preference is stored.
                Playlist.RepeatMode repeatMode = Radio238104.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio238104.this.getShuffleMode();

                Playlist aPlaylist = Radio238104_PlaylistManager.getLoadedPlaylist();
                if (aPlaylist != null) {

                    playlist = aPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Saving a loaded playlist goes through the manager's static loaded-playlist
                    // slot; see savePlaylistToDisk.
                    savePlaylistToDisk();

                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update the now playing text
                    updateTrackDisplay();
                    // A paused service on this playlist restarts the blinking time for the new
                    // list.
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null){
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if (playlistNotLoaded) {
                // Ask the playlist manager to expand this
                expandPlaylist();
            } else if (playlistExpanded) {
                boolean replacePlaylist = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)))) {
                    replacePlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Radio238104.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio238104.this.getShuffleMode();

                Playlist aPlaylist = Radio238104_PlaylistManager.getLoadedPlaylist();
                // An expanded playlist is not saved here; the expand request already asked the
                // manager to save after expanding.
                if (aPlaylist != null) {

                    playlist = aPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stop the refresh animation (which was started when we asked for a refresh)
                stopRefreshAnimation();
            } else if (playlistSaved) {
            } else if (playlistError) {
                String playlistStatusValue = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS");
                if (playlistStatusValue != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusValue);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. It first
     * stores a playlist carrying folder, modes and id, built without addTracks, in the manager's
     * static slot, then passes the resource ids and asks for a save once expansion is done. The
     * refresh animation runs until the EXPANDED or error broadcast.
     */
    private void expandPlaylist(){
        // Redo the play list
        Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238104.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio238104_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio238104/radio_playlist_813003_740234_238104";
        Playlist.ExpandMode expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.expandMode = expandMode;
        Playlist.ShuffleMode shuffleMode = Radio238104.this.getShuffleMode();
        expander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = Radio238104.this.getRepeatMode();
        expander.repeatMode = repeatMode;
        expander.id = getClass().getName();

        Playlist apl = expander.build();
        Radio238104_PlaylistManager.setLoadedPlaylist(apl);

        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID", R.array.Radio238104_track_files);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio238104_track_titles);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio238104_track_descriptions);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio238104_track_types);

        String filename = "Radio238104_playlist.json";
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", filename);

        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The manager reads the playlist to save from its static slot, so it is set right before the
     * SAVE intent; a load or expand writing the same slot later replaces it.
     */
    private void savePlaylistToDisk() {
        Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238104.PlaylistManager.action.SAVE",
                null,
                this,
                Radio238104_PlaylistManager.class);
        String filename = "Radio238104_playlist.json";
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", filename);

        Radio238104_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Only expandable playlists are refreshed on return. The manager's last status picks the path:
     * EXPANDED re-expands, SAVED reloads with a one-day maximum age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart(){
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio238104_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                requestPlaylistLoad(maxAge);
            }
        }
    }

}
