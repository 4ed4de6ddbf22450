/*
 * Runs one radio screen: it shows a playlist in a RecyclerView, drives playback through a bound
 * AudioService and keeps per-track cache states in step through a bound AudioCacheService.
 * onCreate either builds the playlist straight from resource arrays or asks
 * Radio238115_PlaylistManager to load or expand it. The manager's broadcasts hand the finished
 * list back through a static slot, after which refreshList and syncServicePlaylist show it and
 * share it with the player. onStart binds both services and registers the local broadcast
 * receivers, and onStop saves, unbinds and unregisters them again, so callbacks must cope with
 * audioService, audioCacheService or playlist being null. Clicks, menus and context menu entries
 * become service intents, while the service's state broadcasts drive the play, pause, time and
 * title views; ringtone requests travel through pendingRequestCode and pendingRequestArg across
 * the permission steps.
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

public class Radio238115 extends 
AndromoActivity 
implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Background color of the music controls bar, taken from onToolbarSwatchReady when it reports
     * a color other than -1.
     */
    private int toolbarColor;
    /**
     * Index handed to AppUtils.getAppName for the share fallback text; -1 means not yet chosen,
     * and onCreate replaces it with AppUtils.getDefaultIndex.
     */
    int appNameResId = -1;

    /**
     * Request code (1 ringtone, 2 notification sound, 3 alarm sound) and track index of a ringtone
     * request that is waiting on a permission; both are -1 when nothing waits. They survive the
     * trip through the settings screen and the permission prompt, and each outcome resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Refreshed in every onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a quick series of shuffle or repeat changes replaces the
     * shown text instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and the title and time text, and the base for themeAccent;
     * applyToolbarTheme overwrites both starting values.
     */
    private int themeColor = -536870913;
    private int themeAccent = -536870913;

    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called; onStop unbinds when either is set, so a bind still waiting for its
     * connection is released too, and onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These four switches gate both the context menu entries that onCreateContextMenu adds and the
     * matching handling in onContextItemSelected, so an entry is only acted on while its switch is
     * on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * When true the share action is kept in the options menu and pinned to the toolbar; otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareMenu = false;

    /**
     * Last title written by setTrackTitle, kept even when no title view exists; it is saved in the
     * instance state and compared with the no_track string to decide whether a stopped player
     * blanks the title.
     */
    private String statusText;

    /**
     * Looked up lazily with findViewById because the controls come from the ViewStub inflated in
     * onCreate; a null field means look again on next use.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Looked up only by the Stopped branch of AudioServiceReceiver and cleared in onStop; while it
     * is null, progressUpdater and the position broadcast update just the time text.
     */
    private SeekBar seekBar;

    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Reconciles cache states with the playlist in the background; a new one starts on every cache
     * service connection and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private AsyncInfoTask cacheObserver;
    private Playlist playlist;
    /**
     * Created with the no-argument constructor while the activity is built, so it posts to the
     * main thread; showTrackInfo and the asset error path use it to touch dialogs from task
     * callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * True while the track info dialog (id 2) is meant to be on screen; it is saved across
     * recreation, cleared by the dialog's OK button or cancel, and makes onCreate load the
     * playlist with a zero age limit.
     */
    boolean showingTrackInfo;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action found in the options menu, or null while the menu is not built or has no
     * refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Set when startRefreshAnimation runs before the menu exists, so onCreateOptionsMenu can start
     * the spinner once it finds the refresh item; saved in the instance state.
     */
    private boolean progressWhenReady;
    /**
     * True when the playlist is expandable and the menu should offer the refresh action; saved and
     * restored with the instance state.
     */
    private boolean needRefresh;


    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Texts and scroll offset shown by dialog 2, filled by showTrackInfo and restored from the
     * saved state; a null or empty text hides that section's heading, rule and text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching; it is parcelled into the saved state so that, after
     * recreation, onPrepareDialog(3) can start the fetch again, and it is cleared when the fetch
     * ends, fails or is cancelled.
     */
    AudioItem trackYearGettingInfo;
    /**
     * Background task started by onPrepareDialog(3); cancelling the progress dialog or destroying
     * the activity cancels it.
     */
    TrackInfoTask dialogTask;

    /**
     * Uri of the last live stream whose metadata query returned TrackMetadata.empty(); it is
     * written from the metadata callback and saved across recreation, and isNewHtml uses it so the
     * next request for the same uri skips the query and shows the dialog with empty metadata.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays describe a playlist that Radio238115_PlaylistManager
     * must expand; it decides whether onStop saves, onRestart reloads and onCreate loads instead
     * of building the list itself.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification; the first of refreshList or
     * onServiceConnected that has both a playlist and the service consumes it and may start track
     * 0.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it takes
     * precedence over autoPlayPending and is cleared once acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * On connection, caches the service, points it at audio_cache.dat, loads this screen's
     * Radio238115_cache.dat, then starts a CacheSyncTask; the task reads
     * activity.audioCacheService from the background, so it has to be created after the field is
     * assigned here.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadFile("Radio238115_cache.dat");
            // The task keeps a reference to the activity through its activity field, which it
            // reads in doInBackground and onPostExecute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio238115.this;
            cacheSyncTask.execute();
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Drops the binding flag so onStart binds again; audioCacheService is left as it was
            // here and only onStop clears it.
            cacheServiceBound = false;
            cacheObserver = null;
            isCacheEnabled();
        }
    };

    /**
     * Repaints the play position once a second while the service plays: it reads the position,
     * shows it (or 0:00 for the -1 unknown position) and posts itself again only while isPlaying
     * is true, so pausing or stopping ends the loop and updateNowPlaying restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar here and on the time view in the other branch;
                        // onStop removes callbacks only from the time view.
                        seekBar.postDelayed(progressUpdater, 1000); // 1 second
                    }
                }
                else {
                    hasTimeDisplay();
                    int position = audioService.getPosition();
                    if (position != -1) {
                        // setTimeText looks up timeCurrentView when it is still null, so the
                        // postDelayed below uses the view found here.
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000); // 1 second
                    }
                }
            }
        }
    };

    /**
     * Tints the play, pause and stop icons and the title and time text. A color of -1 means take
     * the text color of the theme's toolbar_theme; any other value is used as given, and when -1
     * is passed but the theme has no toolbar_theme, themeColor keeps its earlier value. The accent
     * starts as the same color and is replaced by the themed accent when a toolbar theme exists.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(
                this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = color;
            }
        }
        else {
            themeColor = color;
        }

        themeAccent = themeColor;

        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        // Controls icons
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }

        // Time display
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }

        iv = (ImageView)findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shared preference file holding REPEAT_MODE and PLAYLIST_MODE; the list position uses
     * getPreferences instead, a separate per-activity file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.jaldelix.bestradioapp.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to OFF; Enum.valueOf throws IllegalArgumentException if the stored text is not a
     * RepeatMode name.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Looks in order at the stored preference, the activity's playlist, the service's shuffle
     * mode, then SEQUENTIAL; once setPlaylistMode has stored a value, the other sources are no
     * longer consulted.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Shows the current playlist and performs any pending auto-play. The adapter is created once
     * and later only given the new playlist, then the list scrolls to the listIndex saved by
     * savePosition. Auto-play needs both a playlist and the service; without them the flags stay
     * set for onServiceConnected.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new AudioListAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_radio238115));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Playlist auto-play
        if (playlist != null && audioService != null) {
            // An explicit track only starts when the service is stopped, or paused on a different
            // playlist, so reopening the screen does not restart a session already on this list;
            // for example autoPlayTrack 2 with the service paused on this playlist is dropped
            // without playing.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not it played, so an intent's track starts at most once.
                autoPlayTrack = -1;
            }
            else {
                // With nothing pending, the return also skips the reset below, which leaves
                // autoPlayPending false either way.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Hands the playlist to the manager through its static slot, then starts the SAVE action with
     * this screen's file name; the manager reports back with a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist() {
        // Save the playlist using a service
        Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238115.PlaylistManager.action.SAVE", null, this, Radio238115_PlaylistManager.class);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238115_playlist.json");
        Radio238115_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis; the
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the playlist instead. onCreate normally passes 86,400,000 ms (24 × 60 × 60 × 1000,
     * one day).
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238115.PlaylistManager.action.LOAD", null, this, Radio238115_PlaylistManager.class);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238115_playlist.json");
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds the expansion template with this screen's asset folder, the stored shuffle and repeat
     * modes and the class name as id, hands it over through the static slot, and passes the four
     * track arrays by resource id. The manager saves the result itself and broadcasts
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status, either of which stops the refresh spinner
     * started here.
     */
    private void expandPlaylist() {
        // Expand the playlist using a service
        Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238115.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio238115_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio238115/radio_playlist_813003_740234_238115";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getStoredRepeatMode();
        // Same id that onCreate gives a playlist it builds directly, so lists from either path
        // carry the same id.
        expander.id = this.getClass().getName();
        Radio238115_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID", R.array.Radio238115_track_files);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio238115_track_titles);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio238115_track_descriptions);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio238115_track_types);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238115_playlist.json");
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Caches the bound service and refreshes the now-playing views, then reconciles playlists: a
     * same playlist held by the service replaces the activity's copy, keeping the service's
     * current index and state, while an empty or missing service playlist is replaced by the
     * activity's. Any pending auto-play is handled last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Update the user interface
            hasTimeDisplay();
            updateNowPlaying();

            // Start the animation if necessary
            if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist other = audioService.getPlaylist();
                if (other != null && other.size() != 0) {
                    // When the service holds a different non-empty playlist nothing is handed
                    // over, so the service keeps playing its own list and isPlayingCurrent stays
                    // false.
                    if (playlist.isSameAs(other)) {
                        // Copy other service playlist state to current playlist
                        playlist = other;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();

                        // The adapter is given the service's list object, so the rows and the
                        // service share one current index.
                        AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(other);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();

                // Unlike refreshList, an explicit autoplay track here does not check whether the
                // service is stopped or paused.
                if (autoPlayTrack >= 0)
                {
                    // playTrack runs before the flags are cleared, and the return skips the
                    // autoPlayPending branch, so only the intent's track starts, not track 0 as
                    // well.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending)
                {
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Gate for everything that reflects the service's state: true only when both exist and the
     * service's playlist isSameAs the activity's.
     */
    private boolean isPlayingCurrent() {
        if (audioService == null || playlist == null) {
            return false;
        }
        return playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Turns the service's local broadcasts into view updates, but only while the service plays
     * this screen's playlist. STATE_CHANGED carries the state name, POSITION_CHANGED the position,
     * NOW_PLAYING_TEXT_CHANGED the title and ERROR a message for the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrent()) {
                return;
            }

            String s;
            if ("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED".equals(action)) {
                s = intent.getStringExtra("com.jaldelix.bestradioapp.extra.STATE");

                intent.getIntExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing.
                switch (AudioService.PlaybackState.valueOf(s)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        // While paused the blinker toggles the time view's visibility; stopping it
                        // and forcing VISIBLE keeps the time from being left hidden mid-blink.
                        // This only runs once timeCurrentView has been looked up.
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is first looked up here; before that the other handlers
                        // skip it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayControls(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isSeekEnabled();
                        hasTimeDisplay();
                        updateNowPlaying();
                        updatePlayControls(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn so their per-track indicators follow the new playback state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                // A missing SEEK_POSITION extra reads as 0 and shows as the start position.
                if (seekBar != null) {

                    position = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    hasTimeDisplay();
                    position = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingText();
                s = intent.getStringExtra("com.jaldelix.bestradioapp.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no_track placeholder; a non-empty one is blanked
                // while the service is stopped and the title line shows something other than the
                // placeholder.
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            s = "";
                        }
                    }
                }
                setTrackTitle(s);
            } else if ("com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.jaldelix.bestradioapp.broadcast.ERROR".equals(action)) {
                // Only a non-null error message replaces the title.
                s = intent.getStringExtra("com.jaldelix.bestradioapp.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitle(s);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }

    }

    /**
     * Refreshes time, title and play controls from the service when it plays this playlist. The
     * title is only fetched when trackTitleView is null, which is the case after playTrack or
     * onStop clears it; an inactive service shows 0:00.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingCurrent()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing first keeps a single one-second loop running; without it each
                        // call would add another copy of progressUpdater.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000); // 1 second
                    }
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * The play button shows unless the service is playing this playlist, and the pause button
     * shows exactly in that case; the stop button is left as it is.
     */
    private void updatePlayControls(boolean isPlaying) {
        // Be sure that we should display the play controls
        boolean isPlayingStation = isPlaying && isPlayingCurrent();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingStation) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingStation) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Replaces the refresh action with the progress layout, or, when the menu has not been built
     * yet, sets progressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Restores the normal refresh icon and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Cached lookup of the title view; setting trackTitleView to null forces a new lookup.
     */
    private TextView getStatusTextView() {
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        return trackTitleView;
    }

    /**
     * statusText is updated even when the view is missing, so the title survives into the saved
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        TextView titleView = getStatusTextView();
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private TextView getTimeTextView() {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        return timeCurrentView;
    }

    private void setTimeText(String text) {
        TextView timeText = getTimeTextView();
        if (timeText != null) {
            timeText.setText(text);
        }
    }

    /**
     * Null or empty messages are ignored; the single Toast is created on first use with empty text
     * and then reused.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }


    /**
     * Makes position current in the playlist, then asks the service to play it. The item is taken
     * from the adapter, so a position the adapter cannot resolve returns early after the index was
     * already set. The service gets the playlist and the TRACK_INDEX through its play action;
     * without a service nothing is sent. recycler must already exist, which onCreate ensures.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item == null) {
            return;
        }
        if (audioService != null) {
            // Inform the service of the new playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes the next updateNowPlaying fetch the title from
            // the service.
            this.trackTitleView = null;

            // When not yet bound, the same play intent is used to bind, and onServiceConnected
            // refreshes the views instead.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Applies the shuffle mode to both the activity's and the service's playlist objects, persists
     * it with a synchronous commit so getPlaylistMode reads it back, and shows the toast when text
     * is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode value, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = value;
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = value;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", value.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service is told through setRepeatMode, the activity's playlist through its field; the
     * stored value is what the repeat button cycles from next.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }
        if (playlist != null) {
            playlist.repeatMode = value;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", value.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Runs a ringtone, notification or alarm request once storage writing is allowed. The request
     * is stored first; if the permission is missing, either an explanation dialog or the system
     * prompt follows, using requestCode as the permission request code so
     * onRequestPermissionsResult can dispatch on 1, 2 or 3. With the permission granted, the
     * action runs at once and the pending values are cleared.
     */
    private void handleStoragePermission(int requestCode, int requestArg) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = requestArg;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need the permission
                String prompt = getString(R.string.file_save_permission_request);
                showPermissionDialog(prompt,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request the storage permission
                                    ActivityCompat.requestPermissions(
                                        Radio238115.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestArg = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                        }
                    }
                );
            }
            else {
                // Request the storage permission
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
            // Returns with the pending values still set, because onRequestPermissionsResult reads
            // pendingRequestArg to know which track to use.
            return;
        }

        // Request codes other than 1, 2 and 3 fall through without action.
        switch (requestCode) {
            case 1:
                setRingtoneOrSound(requestArg, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOrSound(requestArg, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOrSound(requestArg, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * OK and Cancel share one listener that switches on the button; dismissing with back goes to
     * the cancel listener instead.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Only the three RingtoneManager types used here have names; anything else throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * names an item, that the item is not a live stream and, for the ringtone type, that the
     * device has telephony; each failed check shows a long toast and stops. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtoneOrSound(int itemIndex, int ringtoneType) {
        // Make sure we have external storage!
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {

            AudioItem item = null;
            // A null playlist and an invalid index give different messages: the first reports no
            // playlist, the second leaves item null for the check below.
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            else if (item.type.isLiveStream()) {
                String message = getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType));
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            }
            else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio238115");
    }

    /**
     * Final step of every track info fetch. It clears the task and pending item, then on the main
     * thread removes the progress dialog (3), builds the texts for dialog 2 and shows it. For
     * non-empty metadata the song title goes under the item title after a blank line, e.g.
     * "Station", newline, newline, "Song", and the listener lines are joined with the line
     * separator.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata,
            final TrackInfo trackInfo) {
        dialogTask = null;
        trackYearGettingInfo = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    // TrackMetadata.empty() is compared by reference, so only that exact object
                    // counts as no metadata.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty())
                    {
                        String newline = System.getProperty("line.separator");
                        if (trackMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + trackMetadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast =
                            getString(trackMetadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newline +
                                getString(R.string.metadata_current_listeners,
                                    trackMetadata.currentListeners, trackMetadata.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are the file's tags, and are cleared when there are
                    // none, so dialog 2 hides those rows.
                    trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                    trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                    trackInfoYear = trackInfo != null ? trackInfo.year : "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The event label tells whether the item's uri is the one recorded as
                    // lastBadHtml.
                    Analytics.trackEvent("Radio", "Show Track Info", isNewHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * False for a null uri or for the uri whose metadata query last came back empty.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Resolves the file name through the cache service before checking the file system; a null
     * service or an empty name counts as missing.
     */
    private boolean cachedFileExists(AudioCacheService cache, String file) {
        return cache != null && file != null && file.length() > 0
            && new File(cache.getFilePath(file)).exists();
    }

    // Hands the loaded playlist to the service, keeping the service's current track when it plays the same list
    private void syncServicePlaylist(Playlist p) {
        // When the service holds a list that is neither equal to the activity's playlist nor the
        // same as p, the service is left alone. Otherwise p's current index is set to the playing
        // track: the service list's own index is kept when it still names the playing item, else
        // the item is searched in p, first as an item and then by uri. For example, a service list
        // at index 4 naming the playing item gives p.setCurrentIndex(4) if 4 is valid in p.
        if (audioService != null && p != null) {
            Playlist other = audioService.getPlaylist();
            if (other != null) {
                Playlist.ensureInitialized();
                // If the service playlist and activity playlist are identical, update it!
                if (!other.isEqualTo(playlist)) {
                    if (!other.isSameAs(p)) {
                        return;
                    }
                    // Does other have a playing track?
                    int otherIndex = other.getCurrentIndex();
                    if (otherIndex == -1 ||
                        !AudioItem.areSame(other.getItem(otherIndex), audioService.getCurrentItem())) {
                        AudioItem playingTrack = audioService.getCurrentItem();
                        if (playingTrack != null) {
                            otherIndex = p.indexOf(playingTrack);
                            if (otherIndex == -1) {
                                // Compare url instead
                                otherIndex = p.indexOf(playingTrack.uri);
                            }
                        }
                        else {
                            otherIndex = -1;
                        }
                    }
                    if (p.isValidIndex(otherIndex)) {
                        p.setCurrentIndex(otherIndex);
                    }
                }
                // p takes over the player's state, and the service is then given p.
                p.playbackState = audioService.getState();
            }
            audioService.setPlaylist(p);
            audioService.playerType = 3;
        }
    }

    /**
     * Explains why, then opens the system screen that lets the user allow this package to change
     * system settings, with request code 50; onActivityResult continues the stored request from
     * there.
     */
    private void requestSettingsPermission(int requestCode, int requestArg) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = requestArg;

        String prompt = getString(R.string.write_settings_permission_request);
        showPermissionDialog(prompt,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Ask the user to allow changing system settings
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.jaldelix.bestradioapp"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
            }
        );
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Before Android M there is no runtime check for this, so writing is taken as allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }


    /**
     * Counts as having telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * Each entry uses its group as the action and the row position as its item ID, which is how
     * onContextItemSelected recovers the track. The track info entry needs a non-null item, and
     * the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Show Ringtone item
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds share text: the title followed by "(album, artist, year)" with missing parts skipped,
     * then the uri when it is shareable. Without a title the uri alone is used. For example title
     * "Morning", no album, artist "Band", year "1999" gives "Morning (Band, 1999)", which is then
     * placed into the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist)
                            text += ", " + artist;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
                result = text;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }

        // Add some description text
        result = result.length() > 0 ? getString(R.string.listening_to, result) : result;

        // An item with neither title nor uri gives an empty string, and callers then fall back to
        // the app name.
        return result;
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The item ID is the track index, because onCreateContextMenu passes position as the ID.
     * The group ID selects the action. An ID of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem = null;
        Intent intent = null;
        int id = item.getItemId();
        if (id != -1)
        {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm share one path: the settings write check
                    // comes first, then the storage permission, each carrying the group as request
                    // code and the row position as argument.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, id);
                        } else {
                            requestSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, id);
                        } else {
                            requestSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, id);
                        } else {
                            requestSettingsPermission(3, id);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String s = describeItem(audioItem);
                                // An item that yields no description still shares a message with
                                // the app name.
                                if (s.length() == 0) {
                                    // Try to direct the user to the station site
                                    s = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, s);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackYearGettingInfo = audioItem;
                            // trackYearGettingInfo must be set before showDialog(3), because
                            // onPrepareDialog(3) reads it to choose and start the fetch.
                            showDialog(3);
                        }
                    }
                }
                break;
                case 11:
                    {
                        // Group 11 downloads a track and plays it when done: it builds a
                        // PendingIntent for the service's play action with the track index, player
                        // type, playlist id, manager action prefix, the title and a nested
                        // PendingIntent that reloads the playlist file, and hands it to the cache
                        // service, or to a DOWNLOAD intent when the cache service is not bound.
                        if (playlist != null) {
                            audioItem = playlist.getItem(id);
                            if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own code from RequestCodes.next(),
                                // the play one here and the nested load one below.
                                int requestCode = RequestCodes.next();

                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.jaldelix.bestradioapp.audio.action.PLAY", null, this,
                                    AudioService.class);
                                playIntent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", id);
                                playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio238115_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.jaldelix.bestradioapp.extra.TITLE", title);
                                }

                                Intent loadIntent = Radio238115_PlaylistManager.createLoadIntent(this, "Radio238115_playlist.json");
                                playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                // A null PendingIntent shows an error toast instead of starting
                                // the download.
                                PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pi != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, pi);
                                    }
                                    else {
                                        Intent downloadIntent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY_INTENT", pi);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Radio", "Play", "Radio238115");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    {
                        // Group 12 only downloads; like group 11 it skips live streams and items
                        // that are not downloadable.
                        if (playlist != null) {
                            audioItem = playlist.getItem(id);
                            if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                                // The bound cache service is used directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY false starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    {
                        // Group 13 cancels a download, which needs the bound cache service; there
                        // is no intent fallback.
                        if (playlist != null && audioCacheService != null) {
                            audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row's track.
                case 14:
                case 15:
                    {
                        playTrack(id);

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio238115");
                    }
                    break;
                // Groups 16 and 17 only act on the track the service is currently on in this
                // playlist.
                case 16:
                    if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Group 18 sets the stored playback progress of the track back to 0, stopping
                // playback first when it is the service's current track; rows are redrawn when
                // anything changed.
                case 18:
                    {
                        boolean result = false;
                        if (audioService != null && playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUri(id), 0);
                                }
                                result = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(id), 0);
                                result = true;
                            }
                            if (result) {
                                RecyclerView.Adapter adapter = recycler.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case 19:
                    {
                        // Group 19 removes the cached file, through the bound service or a DELETE
                        // intent.
                        if (playlist != null) {
                            audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", audioItem.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen. If the user allowed it, the
        // stored request continues with the storage permission; otherwise it is dropped.
        if (requestCode == 50) {
            // Try the request again!
            if (canWriteSettings()) {
                // Both pending values must still be set; a request already cleared by the dialog's
                // cancel is not continued.
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    handleStoragePermission(pendingRequestCode, pendingRequestArg);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        // Every result, including 50, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            ///////////////////////////////////////////////////////////////////////
            // File save permissions
            ///////////////////////////////////////////////////////////////////////
            case 1:
                // The track comes from pendingRequestArg, set when the request started. An empty
                // grantResults array, as after an interrupted prompt, counts as a denial.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes passed to the superclass.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * blinkVisible starts false, so the first run of the blink runnable hides the time text and
     * the next one shows it again.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            TextView tv = timeCurrentView;
            if (tv != null) {
                if (blinkVisible) {
                    tv.setVisibility(View.VISIBLE);
                } else {
                    tv.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Handles the control bar. Play, pause and stop go to the service as intents; shuffle toggles
     * between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF;
     * prev and next go to the service when it plays this list and otherwise only move the
     * playlist's current index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            // Play hands the service the playlist before starting, and does nothing while the
            // service is not bound.
            case R.id.play: {
                if (audioService != null) {
                    // Inform the service of the new playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio238115");
                }
            }
            break;
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case R.id.indicator_shuffle: {
                // The current mode comes from getPlaylistMode, so a stored preference outranks the
                // playlist's own field.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // The cycle starts from the stored mode, not the playlist's field, because
                // setRepeatMode persists each step.
                Playlist.RepeatMode mode = getStoredRepeatMode();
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
            break;
            case R.id.prev: {
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Without a playing session, prev and next only change which row is current;
                    // nothing starts playing.
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;
            case R.id.next: {
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /**
     * Builds the options menu: share is pinned when enabled and removed otherwise; refresh is kept
     * only when needRefresh is set, and a spinner deferred by startRefreshAnimation starts now
     * that the item exists. The superclass receives the inflater and the menu through its
     * three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is reset to null when refresh is removed, so startRefreshAnimation falls
        // back to deferring.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Reloads the content ad into contentAdLayout after the superclass's delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles options menu items; anything not handled here, or handled with result still false,
     * is offered to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.share:
                // Share text comes from the service when it is active (now-playing title unless it
                // is the no_track placeholder, then the shareable uri), else from the playlist's
                // current item through describeItem, else from the app name.
                String shareText = "";
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeItem(currentItem);
                }

                if (shareText.length() == 0) {
                    // Try to direct the user to the station site
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
                break;
            // The scroll position is saved first so that refreshList, run when the expanded list
            // arrives, scrolls back to it.
            case R.id.refresh:
                // Save the list position
                savePosition();

                // Expand the playlist!
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio238115");
                Analytics.trackEvent("Radio", "Refresh", null);
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries need a playlist; without one result stays false and the item goes to
            // the superclass.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
        }

        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets up the screen: inflates the controls stub, wires the buttons, prepares the list,
     * restores the track info and menu state, reads the auto-play request, then obtains the
     * playlist. An expandable playlist is loaded through the manager unless it is already loading;
     * any other playlist is built from the resource arrays at once. Ads, rotation and theming come
     * last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for registering and unregistering the receivers in onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio238115_activity_title);

        // Initialize button click handlers
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the ID from their own layout.
            stub.setInflatedId(View.NO_ID);
            // A stub that inflates nothing is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        // Initialize recycler view
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // recycler has to exist in the layout: playTrack and the receivers call getAdapter on it
        // directly.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            // Determine the current station
            appNameResId = AppUtils.getDefaultIndex(this);
        }

        // True when the track info dialog was shown or a fetch for it was running before
        // recreation; it makes loadPlaylist use a zero age limit.
        boolean hasTrackInfo = false;
        if (savedInstanceState != null) {
            hasTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // getParcelable gives null when no fetch was saved, which keeps hasTrackInfo as read
            // above.
            trackYearGettingInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackYearGettingInfo != null) {
                hasTrackInfo = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // A missing extra gives -1, meaning no explicit track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Only a fresh launch that did not come from a notification may auto-play; restored or
        // notification launches leave playback as it is.
        if (savedInstanceState == null && !fromNotification) {
            autoPlayPending = true;
        }
        else {
            autoPlayPending = false;
        }

        // While the manager is still loading, no second load starts; the expandable state is taken
        // from the saved bundle, recomputed only on a fresh launch, and the spinner resumes if an
        // expansion is running.
        if (!Radio238115_PlaylistManager.isLoading(this)) {

            // If the playlist exists, attempt to restore it
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Radio238115_track_types,
                    R.array.Radio238115_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // Load it (within reason)
                long maxAge = !showingTrackInfo && !hasTrackInfo ?
                    24 * 60 * 60 * 1000 : // One Day
                    0;
                // maxAge is 86,400,000 ms (one day) normally and 0 when the track info dialog or
                // its fetch is being restored.
                loadPlaylist(maxAge);
            }
            else {
                // A list that needs no expansion is built synchronously from the four arrays and
                // shown straight away; it gets the same folder, modes and id that expandPlaylist
                // uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio238115/radio_playlist_813003_740234_238115";
                expander =
                    expander.addTracks(this, R.array.Radio238115_track_files,
                        R.array.Radio238115_track_titles,
                        R.array.Radio238115_track_descriptions,
                        R.array.Radio238115_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getStoredRepeatMode();
                expander.id = this.getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio238115_track_types,
                    R.array.Radio238115_track_files);
            }

            if (Radio238115_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Configure the audio stream which usually corresponds to the hardware controls
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // Reads the current display through the window manager service.
        Display display =
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the text color from the theme until onToolbarSwatchReady
        // supplies one.
        applyToolbarTheme(-1);
    }

    /**
     * Binds the player with its START action unless a bind is active or pending, binds the cache
     * service, registers the three receivers once each (onStop clears them, so the next onStart
     * registers again) and refreshes the now-playing views.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playerIntent = new Intent("com.jaldelix.bestradioapp.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
            bindService(
                playerIntent,
                playerConnection,
                Context.BIND_AUTO_CREATE
            );
        }
        // The cache service is bound beside the player and unbound in onStop.
        if (!cacheServiceBound) {
            // The return value of bindService is stored, so a bind that started counts as bound
            // and onStop unbinds it even if onServiceConnected has not run yet.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
        }

        // Hook up our broadcast receivers
        if (audioServiceReceiver == null) {
            // Receivers are registered with LocalBroadcastManager, so they only see broadcasts
            // sent through it inside this process.
            IntentFilter audioServiceFilter = new IntentFilter("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.jaldelix.bestradioapp.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(
                    audioServiceReceiver,
                    audioServiceFilter
                );
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.jaldelix.bestradioapp.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(
                    setRingtoneReceiver,
                    intentFilter
                );
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jaldelix.bestradioapp.Radio238115.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.jaldelix.bestradioapp.Radio238115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jaldelix.bestradioapp.Radio238115.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jaldelix.bestradioapp.Radio238115.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jaldelix.bestradioapp.Radio238115.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(
                    playlistManagerReceiver,
                    intentFilter
                );
            }
        }

        // On the first start audioService is still null here, since binding completes later;
        // onServiceConnected calls updateNowPlaying again once connected.
        updateNowPlaying();
    }

    /**
     * When coming back from the stopped state, an expandable playlist is refreshed from the
     * manager's last status: EXPANDED expands again, SAVED reloads with a one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio238115_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // One Day
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved only while a fetch runs, so a non-null value in onCreate means
        // a fetch was interrupted.
        if (trackYearGettingInfo != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", trackYearGettingInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is shown; otherwise it is not
        // written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services, unregisters the receivers and stops the position loop and the
     * blinking. The cached title view and seek bar are cleared so they are looked up again after
     * restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio238115_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested is also checked, because a bind that has not connected yet still has to be
        // released.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Ends the one-second position loop posted on the time view.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();

        // Blinking stops and the time view is made visible again, so a stop mid-blink does not
        // leave it hidden.
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels any running info fetch and drops references before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (dialogTask != null) {
            dialogTask.cancel(true);
            dialogTask = null;
        }

        trackYearGettingInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
      }

    @Override protected boolean isDetailActivity() {
        return false;
      }

    /**
     * Checked through the shared static themeChecker against the "material" name.
     */
    @Override protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio238115_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Parent screen class names come from the activity_000_classes string array.
     */
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Dialog 2 shows track info in an inflated view that onPrepareDialog fills; OK or cancel marks
     * it closed. Dialog 3 is an indeterminate progress dialog whose cancel stops the running
     * fetch. Other ids go to the superclass.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        DialogInterface.OnClickListener listener = null;
        switch (id) {
            case 2:
                // Set AlertDialog properties and return it
                trackInfoView =
                    LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                builder.setPositiveButton(android.R.string.ok, listener);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog p = new ProgressDialog(this);
                p.setMessage(getString(R.string.getting_track_info));
                p.setIndeterminate(true);
                p.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (dialogTask != null) {
                            dialogTask.cancel(true);
                            dialogTask = null;
                            trackYearGettingInfo = null;
                            // Removing the managed dialog means the next showDialog(3) builds a
                            // new one; this only happens when a task was running.
                            removeDialog(3);
                        }
                    }
                });
                return p;
        }

        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown; each of the five
     * sections is hidden when its text is null or empty. Dialog 3 starts the fetch for
     * trackYearGettingInfo.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title shows the track_has_no_title text.
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // The scroll is posted so it runs after the view has been laid out
                                // with the new text.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            } break;
            // Chooses a fetcher: live streams query the stream for metadata unless their uri is
            // the last one that returned nothing; assets are read through an AssetFileDescriptor;
            // other items go through RemoteTrackInfoTask. Every path ends in showTrackInfo, which
            // removes this progress dialog and opens dialog 2.
            case 3: {
                final AudioItem audioItem = this.trackYearGettingInfo;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Streaming task
                        if (isNewHtml(audioItem.uri)) {
                            this.trackYearGettingInfo = audioItem;
                            StreamInfoTask.MetadataListener callback = new StreamInfoTask.MetadataListener() {
                                @Override
                                public void onMetadata(TrackMetadata metadata) {
                                    // An empty answer records the uri, so the next info request
                                    // for it skips the query.
                                    if (metadata == TrackMetadata.empty()) {
                                        lastBadHtml = audioItem.uri;
                                    }
                                    showTrackInfo(audioItem, metadata, null);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            dialogTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, TrackMetadata.empty(), null);
                        }
                        return;
                    }
                    this.trackYearGettingInfo = audioItem;
                    MetadataCallback callback = new MetadataCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            showTrackInfo(audioItem, TrackMetadata.empty(), trackInfo);
                        }
                    };
                    if (audioItem.isAsset()) {
                        // Local track
                        AssetInfoTask task = new AssetInfoTask(callback);
                        dialogTask = task;
                        try {
                            String fileUri = audioItem.uri;
                            String folder = playlist.folder;
                            // The asset path is the playlist folder plus "/" plus the item's uri,
                            // e.g. folder "f" and uri "a.mp3" give "f/a.mp3"; a null or empty
                            // folder leaves the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileUri : fileUri;
                            AssetFileDescriptor descriptor = getAssets().openFd(path);
                            task.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            dialogTask = null;
                            trackYearGettingInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                    dialogTask = task;
                    task.execute(audioItem.uri);
                    return;
                }
                // Without an item there is nothing to fetch, so the progress dialog is removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            } break;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }



    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position is saved on every pause, so refreshList can scroll back to it.
        savePosition();
        retainingConfig = false;
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the first fully visible row (0 when none is) into the per-activity preferences as
     * listIndex, plus the playlist's playback state name and current index when a playlist exists.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;

            // Store the app instance state
            SharedPreferences customSharedPreference =
                getPreferences(Context.MODE_PRIVATE);
            if (customSharedPreference != null) {
                SharedPreferences.Editor editor = customSharedPreference.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState",
                            playlist.playbackState.name());

                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means no swatch color, so the controls bar keeps its background; the text color goes to
     * applyToolbarTheme, which also treats -1 as "use the theme's color".
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    // Fixed feature switches of this screen
    private static boolean isSeekEnabled() {
        return false;
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean hasNowPlayingText() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Runs in the background to bring cache states in line with the playlist and player. With a
     * bound player it clears pins whose file is gone, turns DOWNLOADED entries into pins or back
     * to NONE, starts QUEUED downloads when the network allows, stops PLAYING or STREAMING marks
     * on tracks no longer playing, and marks the playing track STREAMING, PLAYING or PAUSED.
     * Without a player only the pin and downloaded-file checks run. The result tells onPostExecute
     * whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio238115 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returned as the task result: true when any state changed that rows display.
            boolean visualRefresh = false;
            // The activity fields may be replaced or cleared on the main thread, so they are read once.
            Playlist list = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            AudioService player = activity.audioService;
            if (list != null && cache != null) {
                boolean downloadsAllowed = NetworkState.isDownloadAllowed();

                if (player != null) {
                    // Decides whether the playing-state marks below apply; when false, each item
                    // is compared with AudioItem.empty() rather than the player's current item.
                    boolean isActivePlaylist = list.isSameAs(player.getPlaylist());

                    // If playing, find the playing track
                    AudioItem playingItem = isActivePlaylist ?
                        player.getCurrentItem() : AudioItem.empty();

                    // Sync cache states to playlist
                    int n = list.size();
                    // The loop checks isCancelled on every item, so cancelling in onStop ends it
                    // early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem currentItem = list.getItem(i);
                        if (currentItem == null) {
                            continue;
                        }
                        String url = currentItem.uri;

                        boolean isCurrent = currentItem.isSameAs(playingItem);
                        if (cache.isTracked(url))
                        {
                            // Handle pinning
                            CacheItem cacheItem = cache.getCacheItem(url);
                            // A pinned entry loses its flag when its file is gone.
                            if (cacheItem.pinned) {
                                if (!activity.cachedFileExists(cache, cacheItem.fileName)) {
                                    cache.setFlag(url, false);
                                    visualRefresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.cachedFileExists(cache, cacheItem.fileName)) {
                                    cache.setFlag(url, true);
                                } else {
                                    cache.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                visualRefresh = true;
                            }
                            // Handle tracks that were playing, but no longer are in the playing playlist
                            // or tracks queued for download
                            CacheItem.CacheState state = cacheItem.state;
                            // A queued entry starts downloading only while NetworkState allows
                            // downloads, and only for downloadable items that are not live
                            // streams.
                            if (downloadsAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                                    cache.downloadFile(currentItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) && (!isActivePlaylist || !isCurrent)) {
                                cache.setStatus(url, CacheItem.CacheState.STOPPED);
                                visualRefresh = true;
                            }
                        }
                        // A stopped player leaves the current track's mark alone and skips the
                        // redraw flag.
                        if (isActivePlaylist && isCurrent) {
                            if (player.isPlaying()) {
                                if (player.isStreaming()) {
                                    cache.setStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    cache.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                            } else if (player.isPaused()) {
                                cache.setStatus(url, CacheItem.CacheState.PAUSED);
                            } else {
                                continue; // Stopped
                            }
                            visualRefresh = true;
                        }
                    }
                } else {
                    // Sync cache states to playlist
                    int n = list.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem currentItem = list.getItem(i);
                        if (currentItem == null) {
                            continue;
                        }
                        String url = currentItem.uri;
                        if (cache.isTracked(url))
                        {
                            // Handle pinning
                            CacheItem cacheItem = cache.getCacheItem(url);
                            // Unlike the branch above, entries that need no change are skipped
                            // with continue, so only real changes set visualRefresh.
                            if (cacheItem.pinned) {
                                if (activity.cachedFileExists(cache, cacheItem.fileName)) {
                                    continue;
                                }
                                cache.setFlag(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (activity.cachedFileExists(cache, cacheItem.fileName)) {
                                    cache.setFlag(url, true);
                                } else {
                                    cache.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            visualRefresh = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return visualRefresh;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean visualRefresh = (Boolean)result;
            // onPostExecute runs on the main thread; a cancelled task or an unchanged result
            // leaves the rows as they are.
            if (!isCancelled() && visualRefresh && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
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
     * Receives the playlist manager's results. A loaded or expanded list replaces the activity's
     * playlist with the stored shuffle and repeat modes, is synced to the service and shown;
     * PLAYLIST_NOT_LOADED falls back to expansion; an ERROR_EXPANDING status stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isSamePlaylist is computed before playlist is replaced, so it compares the service's
            // list with the old one; a service with no playlist also counts as same, and an
            // unbound service counts as not.
            if ("com.jaldelix.bestradioapp.Radio238115.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Check to see if the current playlist is the same as the loaded playlist
                boolean isSamePlaylist =
                    audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Preserve the existing shuffle and repeat mode
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                // Stored modes win over those in the loaded file, so a reload does not undo the
                // user's shuffle and repeat choice.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Loaded new playlist
                Playlist loadedPlaylist = Radio238115_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Handle playing playlist
                    syncServicePlaylist(playlist);

                    refreshList();

                    // The loaded list is saved back straight away through the manager.
                    savePlaylist();

                    // Tell service it has a new active playlist
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekEnabled();
                    hasTimeDisplay();
                    updateNowPlaying();

                    // Start the animation if necessary
                    if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    isCacheEnabled();
                }
            }
            else if ("com.jaldelix.bestradioapp.Radio238115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Do the expansion
                expandPlaylist();
            }
            else if ("com.jaldelix.bestradioapp.Radio238115.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check to see if the current playlist is the same as the expanded playlist
                boolean isSamePlaylist =
                    audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Preserve the existing shuffle and repeat mode
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Loaded new playlist
                Playlist p = Radio238115_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Handle playing playlist
                    syncServicePlaylist(playlist);

                    refreshList();

                    // Tell service it has a new active playlist
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }

                // Stops the spinner even when the manager's slot holds no playlist.
                stopRefreshAnimation();
            }

            else if ("com.jaldelix.bestradioapp.Radio238115.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.jaldelix.bestradioapp.Radio238115.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // valueOf throws IllegalArgumentException for a STATUS text that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING: {
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    private static boolean ready = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentReachability themeChecker =
        new AndromoActivity.ParentReachability();

}
