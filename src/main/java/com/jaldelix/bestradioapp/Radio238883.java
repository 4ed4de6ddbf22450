/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback through a bound AudioService, using both direct method calls and started-service
 * intents that carry action strings and extras. onStart binds the audio and cache services and
 * registers three local broadcast receivers; onStop saves, unbinds and unregisters them, so code
 * that uses audioService or audioCacheService checks for null first. The playlist is either built
 * directly from resource arrays or loaded and expanded by Radio238883_PlaylistManager, whose
 * broadcasts swap in a new Playlist and pass it to the service. Managed dialogs show track info
 * fetched in the background. Permission prompts lead to setting a track as a ringtone, and
 * CacheSyncTask reconciles per-item cache state with files on disk and with the player.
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener; updateList passes "this" for all three roles when it creates the
 * AudioListAdapter.
 */
public class Radio238883 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    // Service
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Null until audioConnection reports a connection; onDestroy sets it back to null. Every use
     * outside the connection callback checks it for null or goes through isPlayingThisPlaylist.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart only while null, and unregistered and nulled in onStop, so
     * it is registered once per start/stop cycle. The same pattern holds for ringtoneReceiver and
     * playlistReceiver.
     */
    private AudioServiceReceiver audioReceiver;
    // Service connection
    private boolean serviceBound = false;
    /**
     * Set when bindService is called, so a second onStart before onServiceConnected does not bind
     * again. onStop unbinds when either this flag or serviceBound is set, then clears both.
     */
    private boolean serviceBindRequested = false;
    /**
     * Set from cacheConnection. When it is non-null, context-menu download, queue and delete
     * actions call it directly; otherwise they send AudioCacheService intents through
     * startService.
     */
    private AudioCacheService audioCacheService;
    // Catches intents sent from service
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives PLAYLIST_LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR broadcasts from the playlist
     * manager service.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, before onStart registers receivers with it. Local broadcasts stay
     * inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is started each time the cache service connects. onStop cancels it with
     * interruption and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set true on cache connection, and false on disconnection or in onStop.
     */
    private boolean cacheBound;
    /**
     * Inflated once in onCreateDialog for the track info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is saved across recreation, reapplied
     * after layout in onPrepareDialog, and reset to 0 each time showTrackInfo opens new info.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the info dialog's content. showTrackInfo fills them and the instance
     * Bundle carries them, so a recreated dialog shows the same text. A null or empty value hides
     * that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null from the menu choice until the lookup
     * finishes, fails or is cancelled. A restored non-null value makes onCreate load the playlist
     * with a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup, which is a stream, asset or remote info task. The progress dialog's
     * cancel listener and onDestroy cancel it; completion paths set it to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live-stream lookup that failed other than by cancellation. While an item's
     * URL equals it, isNewTrackInfo returns false and the dialog shows basic info without a new
     * lookup. Declared volatile because lookup callbacks write it and other code reads it.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * True when the track resource arrays need expansion by the playlist manager. It decides
     * whether onCreate loads or builds the playlist, whether onStop saves it, and whether
     * onRestart refreshes it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is consumed once, in
     * onServiceConnected or updateList, and may start track 0.
     */
    private boolean autoPlayPending;
    /**
     * Set true when a non-configuration instance is retained and false again in onPause.
     */
    private boolean retainingInstance;

    /**
     * updateList and playTrack reach the adapter through this view; getAdapter can be null before
     * updateList first runs.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item from the last options menu inflation, or null when the refresh action is
     * removed. startRefreshAnimation and stopRefreshAnimation act on it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a refresh spinner request made before the menu existed, so onCreateOptionsMenu can
     * start the spinner once refreshMenuItem is found. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog should be visible. onPrepareDialog fills the dialog only when it
     * is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * Last text given to setTitleText. It is saved across recreation and compared with the
     * no_track string to decide when the title is blanked on stop.
     */
    private String statusText;
    private Playlist playlist;
    private AsyncInfoTask playlistTask;

    /**
     * -1 until onCreate reads the default index from AppUtils. It is passed to AppUtils.getAppName
     * for the share text fallback.
     */
    int appNameResId = -1;

    /**
     * Sound type (1, 2 or 3) waiting on a permission. Both this field and the position are -1 when
     * no request is pending, and every dialog cancel or result path resets both.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position of the track that will be set as a sound once the permission arrives.
     */
    private int permissionRequestPosition = -1;

    /**
     * One Toast is reused by showToast, so a new message replaces the text of the current one
     * instead of queueing another.
     */
    private Toast toast = null;

    // Progress bar
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTimeText. progressUpdater, timeBlinker and the state receiver all
     * write to it.
     */
    private TextView timeCurrentView;
    /**
     * Looked up lazily by setTitleText. onStop and playTrack set it to null, which lets
     * updatePlaybackUi rewrite the title from the service on its next run.
     */
    private TextView trackTitleView;
    /**
     * Play and pause are never visible together; updatePlayPauseButtons shows exactly one of them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Tint for the control icons and text; the default is white with alpha 0xdf. applyThemeColor
     * replaces it with the toolbar theme's text color or a given color.
     */
    private int controlColor = 0xdfffffff;
    /**
     * Accent variant derived from controlColor in applyThemeColor; it falls back to controlColor
     * when the theme attribute is missing.
     */
    private int controlColorDark = 0xdfffffff;

    /**
     * These flags gate the sound-setting and share entries. onCreateContextMenu adds an entry only
     * when its flag is set, and onContextItemSelected acts only when the same flag is set.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * When set, the share menu item is shown as an action; otherwise onCreateOptionsMenu removes
     * it.
     */
    private boolean showShareAction = false;

    /**
     * Background color from the toolbar swatch, applied to the music controls layout.
     */
    private int toolbarColor;

    /**
     * Next visibility the blink runnable applies to the time text; each tick flips it.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread. Lookup callbacks post
     * dialog removal and display through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read once in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;

    // See if we want to auto-play a track when we get bound to the service
    private int autoPlayTrack = -1;

    private static boolean enabledByDefault = true;

    /**
     * Static, so every instance shares one reachability helper. isParentReachable queries it with
     * the "material" key.
     */
    private static AndromoActivity.ParentReachability sharedState = new AndromoActivity.ParentReachability();

    /**
     * Connection to AudioService. It takes over or hands over the playlist, then runs any startup
     * auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands the service back through serviceRef. Later steps here still
            // check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // updatePlaybackUi needs audioService set first; it does nothing unless the service is
            // on this playlist.
            serviceBound = true;
            updatePlaybackUi();

            // Start time blinking?
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null)
                    timeBlinker.start();
            }

            // If the service already holds a non-empty playlist that isSameAs this one, the
            // activity adopts the service's object so both share index and state, and the adapter
            // switches to it. A service on a different non-empty playlist is left alone. A service
            // with no playlist, or an empty one, gets ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's playlist if it matches this one
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every hand-off of a playlist to the service in this class also sets
                        // playerType to 3 and turns the service's auto-play off.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // Set the new playlist on the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // See if we already have an item to play on startup
                if (autoPlayTrack >= 0) {
                    // An explicit track index from the intent is played whatever the service is
                    // doing. Both auto-play flags are then cleared, and the return skips the
                    // generic auto-play check below.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    // Example: service stopped, so track 0 starts. Service paused on another
                    // playlist, so track 0 starts. Service paused on this playlist, or playing, so
                    // nothing starts. In every case the flag is consumed.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Each connection starts a fresh CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Both file names are passed before the sync task starts, so the task's reads of the
            // cache service come after these calls.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadFile("Radio238883_cache.dat");
            cacheTask = new CacheSyncTask();
            // doInBackground reads everything through this field, so it must be set before
            // execute.
            cacheTask.activity = Radio238883.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Besides clearing cacheBound, a disconnect drops playlistTask.
            playlistTask = null;
        }
    };

    // Blinks the time text while paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies timeVisible and then flips it. Starting from false, the first tick
            // hides the text and the next shows it. Ticks do nothing while the view has not been
            // looked up.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * One-second polling loop for the playback position. It reschedules itself only while the
     * service reports playing, so pause or stop ends it. updatePlaybackUi starts it and onStop
     * removes it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;

            // The seek bar branch and the text-only branch differ only in whether a seek bar is
            // updated.
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none; the time then reads "0:00", and the
                // seek bar is still given -1.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                // Loop if necessary
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
            else {
                // Without a seek bar only the time text changes, and the loop is scheduled on the
                // time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }

                // Loop if necessary
                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart runs, because onStart registers all receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio238883_activity_title);

        // The music controls stub is replaced by the radio_controls layout. With the inflated id
        // set to View.NO_ID, the inflated root keeps the id from its own layout instead of taking
        // the stub's.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
                stub.setVisibility(View.GONE);
        }

        // Each control button found in the inflated layout gets this activity as its click
        // listener; onClick dispatches on the view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Later code calls recyclerView.getAdapter() without checking recyclerView, so it must be
        // set here.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // setHasFixedSize above lets RecyclerView skip re-measuring itself when the adapter's
        // contents change.
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app name has not been read yet.
        if (appNameResId == -1)
            appNameResId = AppUtils.getDefaultIndex(this);

        // Restore saved state
        boolean haveTrackInfo = false;
        // Restores the dialog, status and refresh state written by onSaveInstanceState. The keys
        // must match that method's keys exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup survives recreation. haveTrackInfo makes the playlist load below
            // use a max age of 0.
            if (pendingTrackItem != null)
                haveTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored status text goes back into the title view straight away.
            if (statusText != null)
                setTitleText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if we're supposed to auto play a track
        boolean auto;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when no track was requested. The fromNotification extra tells whether the launch
            // came from the playback notification.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            auto = intent.getBooleanExtra("fromNotification", false);
        }
        else
            auto = false;
        // Auto-play is wanted only on a fresh start not launched from the notification. Example: a
        // rotation (saved state present) gives false, a notification launch gives false, and a
        // launcher start gives true.
        autoPlayPending = savedInstanceState == null && !auto;

        // Try to load previous playlist file
        if (!Radio238883_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio238883_track_types, R.array.Radio238883_track_files);
            if (playlistExpandable) {
                // Update the playlist if it's been at least a day
                needRefreshAction = true;
                // The max age is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day. It drops to 0 when
                // a track info dialog is showing or pending, so that recreation loads without the
                // age check.
                long ttl = 1000 * 60 * 60 * 24;
                if (showingTrackInfo || haveTrackInfo)
                    ttl = 0;
                loadPlaylist(ttl);
            }
            else {
                // Wrap resource files in a Playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Non-expandable resources are wrapped straight into a Playlist: the folder, the
                // four parallel resource arrays, AUTOMATIC expand mode, the saved shuffle and
                // repeat modes, and this class's name as id.
                expander.folder = "Radio238883/radio_playlist_813003_740234_238883";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio238883_track_files,
                        R.array.Radio238883_track_titles, R.array.Radio238883_track_descriptions,
                        R.array.Radio238883_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                // updateList creates the adapter on this first build.
                updateList();
            }
        }
        else {
            // During a load already in progress, a fresh start recomputes the expandable and
            // refresh flags, while a recreation keeps the values restored from the Bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio238883_track_types, R.array.Radio238883_track_files);
            }
            // An expansion already running restarts the refresh spinner, deferred until the menu
            // exists if needed.
            if (Radio238883_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Set up UI colors
        applyThemeColor(-1);
    }

    @Override
    public void onClick(View v) {
        // A null view is ignored; otherwise the view id chooses the action.
        if (v == null)
            return;

        int viewId = v.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play first hands the current playlist to the service, then sends the play action
                // with the playlist's current index, or 0 with no playlist, and player type 3.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio238883");
            }
        }
        else if (viewId == R.id.pause) {
            // Pause and stop only send the service's action intents; the UI changes when the
            // service's state broadcast arrives.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            // While the service plays this playlist, previous and next go to the service.
            // Otherwise only the local playlist cursor moves and the rows are redrawn; no playback
            // starts.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL switches to
            // SEQUENTIAL. The choice is stored and a toast confirms it.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Each step is saved to preferences and
            // pushed to the service.
            Playlist.RepeatMode mode = getRepeatMode();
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
            }
        }
    }

    /**
     * Handle notification from adapter about item click
     *
     * @param position   index from adapter
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio238883");
    }

    /**
     * Create context menu items based on the enabled features
     *
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int adapterPosition) {
        // Menu group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share),
        // and each item id carries the adapter position; onContextItemSelected decodes both.
        // Invalid positions produce no menu.
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(adapterPosition))
            return;

        AudioItem item = playlist.getItem(adapterPosition);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
        }
        else
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        // The ringtone entry also needs a device with telephony, as decided by hasTelephony.
        if (ringtoneEnabled && hasTelephony()) {
            contextMenu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
            contextMenu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            contextMenu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            contextMenu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the playlist position set in onCreateContextMenu; NO_POSITION means the
        // item came from elsewhere and goes to the superclass.
        int position = menuItem.getItemId();
        if (position == RecyclerView.NO_POSITION)
            return super.onContextItemSelected(menuItem);

        switch (menuItem.getGroupId()) {
            // Stores the item and shows the progress dialog. onPrepareDialog then starts the
            // actual lookup for pendingTrackItem.
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingTrackItem = item;
                        showDialog(DIALOG_GET_TRACK_INFO_ID);
                    }
                }
                break;
            }
            // Groups 1 to 3 share one flow. On API 23 and above, write-settings access comes
            // first, through the system screen if needed; then storage permission; then
            // setAsRingtone with the matching type.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        askPermissionAndSetRingtone(RINGTONE_PERMISSION_REQUEST_CODE, position);
                    } else {
                        askWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        askPermissionAndSetRingtone(NOTIFICATION_PERMISSION_REQUEST_CODE, position);
                    } else {
                        askWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        askPermissionAndSetRingtone(ALARM_PERMISSION_REQUEST_CODE, position);
                    } else {
                        askWriteSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, position);
                    }
                    return true;
                }
                break;
            case 4: {
                // Share the selected track
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // describeTrack returns "" when the item has neither title nor URI;
                            // the share text then falls back to "listening to" plus the app name.
                            String trackText = describeTrack(item);
                            if (trackText.length() == 0)
                                trackText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    // Only a built intent is started; the failure paths above already showed a
                    // toast and fall to the break.
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            case 11: {
                // Download the track and play it when it's ready
                if (playlist != null) {
                    // Download-then-play applies only to downloadable items that are not live
                    // streams.
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the play and load PendingIntents are not merged with other
                        // PendingIntents that share a request code.
                        int requestCode = RequestCodes.next();
                        String trackTitle = item.title;
                        Intent intent = new Intent("com.jaldelix.bestradioapp.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", position);
                        intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                            intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_ID", playlist.id);
                        intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_MANAGER_PREFIX", Radio238883_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            intent.putExtra("com.jaldelix.bestradioapp.extra.TITLE", trackTitle);

                        // Make sure service will have a playlist by creating an intent to load previous state
                        Intent loadIntent = Radio238883_PlaylistManager.createLoadIntent(this, "Radio238883_playlist.json");
                        int loadRequestCode = RequestCodes.next();
                        // The service receives a way to reload the saved playlist file, so it can
                        // find the track by PLAYLIST_ID and index when it starts playback after
                        // the download.
                        PendingIntent loadPlaylistIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                        intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode,
                                intent,
                                0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent carries the same URI and the autoplay PendingIntent, so
                            // playback starts when the file is ready.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri,
                                        false,
                                        true,
                                        pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio238883");
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            case 12: {
                // Queue the track for download
                if (playlist != null) {
                    // Queues a download without autoplay, under the same downloadable,
                    // non-live-stream condition as the download-and-play entry.
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        cacheIntent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", item.uri);
                        cacheIntent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            }
            case 13: {
                // Cancel the queued item
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            }
            case 14:
            case 15:
                // Groups 14 and 15 both play the track at the chosen position.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio238883");
                return true;
            case 16:
                // Pause if we're playing the same item
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17:
                // Stop if we're playing the same item
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            case 18: {
                // Reset the player if it's on this item, and reset the cached progress of the item
                if (audioService != null && playlist != null) {
                    // On the playing row, reset stops playback and clears the saved progress to 0.
                    // On any other row it only clears the progress, which needs the cache service.
                    // The list redraws only when one of these happened.
                    boolean taskSucceeded = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        taskSucceeded = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        taskSucceeded = true;
                    }
                    if (taskSucceeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete the downloaded file of the selected item
                if (playlist != null) {
                    // Deletes the cached file through the bound service, or through a DELETE
                    // intent to AudioCacheService when it is not bound.
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        cacheIntent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", item.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            }
            // Unknown groups are left to the superclass; every known group that reaches the break
            // returns true below.
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // With the share action enabled, the share item is pinned to the toolbar with the share
        // icon; otherwise it is removed.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // See if we need a refresh action
        if (needRefreshAction) {
            // The refresh item is kept so the spinner can be attached; a spinner request made
            // before the menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.share: {
                // Share text comes from the active service when possible: "listening to" plus the
                // now-playing text, then a space and the current item's URI if it can be shared.
                // Otherwise it describes the playlist's current item.
                String trackTitle = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        trackTitle = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (trackTitle.length() > 0)
                            trackTitle += " ";
                        trackTitle += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = describeTrack(playlist.getCurrentItem());
                }

                // Fall back to the station name
                if (trackTitle.length() == 0)
                    trackTitle = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);

                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_on: {
                // Shuffle choices from the menu are applied here and also passed on to the
                // superclass through handled = false.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat choices are applied only with a playlist; without one the superclass gets
                // the item.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            }
            case R.id.goto_current_track: {
                // Going to the current track only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.refresh: {
                // Save current state
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                Analytics.trackEvent("Radio", "Refresh", "Radio238883");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;
            }
            default:
                handled = false;
                break;
        }

        // Unhandled items return the superclass's result.
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Connect to the AudioService
        playerMode = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 3 once per start; the flags stop a second
        // bind while a connection is pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.jaldelix.bestradioapp.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and onStop always unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            // Audio broadcasts
            IntentFilter filter = new IntentFilter("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED");
            filter.addAction("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.jaldelix.bestradioapp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            // Ringtone broadcasts
            IntentFilter filter = new IntentFilter("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jaldelix.bestradioapp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            // Playlist loaders
            IntentFilter filter = new IntentFilter("com.jaldelix.bestradioapp.Radio238883.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jaldelix.bestradioapp.Radio238883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jaldelix.bestradioapp.Radio238883.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jaldelix.bestradioapp.Radio238883.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jaldelix.bestradioapp.Radio238883.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Refreshes controls from any existing service reference before the new connection
        // callback arrives.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the current playlist if it belongs to the playlist manager
        if (playlistExpandable && !Radio238883_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service
        if (serviceBound || serviceBindRequested) {
            // Unbinds only when a bind was made or requested; both flags are then cleared so the
            // next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        // Release receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stops the position loop. The two view references below are dropped, and setTitleText and
        // the state receiver look them up again later.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // Get rid of references to avoid memory leak
        trackTitleView = null;
        seekBar = null;

        // Any refresh spinner is removed; an expansion still running will not restart it until the
        // activity is recreated.
        stopRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause stores the list scroll position and the playlist's state and index in the
        // activity preferences.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After a restart, an expanded playlist is expanded again, and a saved playlist is
        // reloaded with a one-day max age (86,400,000 ms). Other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio238883_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Update the playlist if it's been at least a day
                long ttl = 1000 * 60 * 60 * 24;
                loadPlaylist(ttl);
            }
        }
    }

    /**
     * Managed dialog ids: 2 is the info display and 3 is the progress dialog shown while info is
     * fetched.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GET_TRACK_INFO_ID = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The dialog view is kept in trackInfoView, so onPrepareDialog can fill it each
                // time the dialog is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both closing the dialog with OK and cancelling it clear
                                // showingTrackInfo, so a later recreation does not reopen it.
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
            case DIALOG_GET_TRACK_INFO_ID: {
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so the next request builds a fresh one. Without a running task,
                // cancelling leaves the state alone.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Set listener
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO_ID: {
                // The info views are filled only while the dialog is meant to be showing.
                if (!showingTrackInfo)
                    break;

                if (trackInfoView == null)
                    return;

                TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    // An empty title shows the track_has_no_title string.
                    view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist, album, year, stream info and description each have a heading, a divider
                // line and a text view. All three are shown together when the value is non-empty
                // and set to GONE together otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                view = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                view = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                view = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        // Restore scroll Y position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the ScrollView has laid out the
                            // new text; an immediate scrollTo on an unmeasured view would have no
                            // room to move.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                break;
            }
            case DIALOG_GET_TRACK_INFO_ID: {
                // One of three lookups starts here: stream metadata for live streams, file tags
                // for bundled assets, or a remote info task for other URIs. Each ends in
                // showTrackInfo or in a posted removal of the progress dialog.
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Example: the last failed stream URL is A. Asking again for A skips the
                        // network and shows basic info, while stream B starts a new lookup.
                        if (isNewTrackInfo(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            StreamInfoTask.MetadataListener request = new StreamInfoTask.MetadataListener() {
                                @Override
                                public void onError(final String url, final int code) {
                                    // Clearing these first means a recreated activity will not
                                    // restart a lookup that has already ended.
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    // Only a page that was not read, not a cancel, records the URL.
                                    // isNewTrackInfo compares item URLs against this value.
                                    if (code != -2) {
                                        lastBadTrackInfoHtml = url;
                                    }
                                    if (handler != null)
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(DIALOG_GET_TRACK_INFO_ID);
                                            }
                                        });
                                }

                                @Override
                                public void onMetadata(final TrackMetadata metadata) {
                                    // A failed lookup, given as the empty metadata, was ended in onError.
                                    if (metadata == TrackMetadata.empty())
                                        return;
                                    lastBadTrackInfoHtml = null;
                                    // A successful lookup clears the remembered failure before the
                                    // dialog is shown.
                                    showTrackInfo(audioItem, metadata, null);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(request);
                            trackInfoTask = streamTask;
                            streamTask.execute(audioItem.uri);
                            return;
                        }
                        // Streams that failed last time get the dialog with the empty metadata,
                        // meaning basic info only.
                        showTrackInfo(audioItem, TrackMetadata.empty(), null);
                        return;
                    }

                    pendingTrackItem = audioItem;
                    MetadataCallback request = new MetadataCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            if (trackInfo != null) {
                                // Null info means the lookup failed, so the progress dialog is
                                // closed without showing info.
                                showTrackInfo(audioItem, TrackMetadata.empty(), trackInfo);
                                return;
                            }
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO_ID);
                                    }
                                });
                            }
                        }
                    };
                    if (audioItem.isAsset()) {
                        // Read the track info from the bundled asset
                        AssetInfoTask assetTask = new AssetInfoTask(request);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = audioItem.uri;
                            // The asset path joins folder and file. Example: folder "f" and URI
                            // "a.mp3" give "f/a.mp3"; a null or empty folder leaves "a.mp3".
                            String folder = playlist.folder;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(getAssets().openFd(path));
                            return;
                        } catch (IOException e) {
                            // An asset that openFd cannot open clears the lookup state and closes
                            // the progress dialog.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO_ID);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any other item is looked up from its URI by a remote task.
                    RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(request);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(audioItem.uri);
                    return;
                }

                // No item to show info for
                if (handler != null) {
                    // With no pending item, for example after the lookup state was cleared, the
                    // progress dialog is removed and the error is logged to analytics.
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO_ID);
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is stored only when present, so a restore sees null otherwise.
        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadTrackInfoHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored value is written out.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // These three flags and the status text let onCreate rebuild the refresh and title state
        // without waiting for the playlist manager.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause sets it back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no swatch color. A real color becomes the controls' background, and the text
        // color is passed on (-1 again meaning the theme color).
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColor(textColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio238883_activity_title);
    }

    /**
     * Broadcast receiver to handle service broadcasts
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles the audio service broadcasts registered in onStart.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Bail if our audio service isn't running this playlist
            if (!isPlayingThisPlaylist())
                return;

            if ("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.jaldelix.bestradioapp.extra.STATE");
                intent.getIntExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
                // throws for any other string, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // While preparing, the title shows the service's now-playing text, the pause
                    // button stands in for play, blinking stops with the time visible, and
                    // progress restarts at 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        // Hide play button while buffering
                        updatePlayPauseButtons(true);

                        // Stop time blink
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        // Stop time blink
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;
                    case Playing:
                        // updatePlaybackUi restarts the one-second position loop and refreshes
                        // title and time.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        // Stop time blink
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Show play button
                        updatePlayPauseButtons(false);

                        // Start blink timer
                        if (timeBlinker != null) {
                            // Paused: the play button returns and the time text starts blinking.
                            timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change, so per-row state can follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Both branches set the time text from SEEK_POSITION, defaulting to 0; the
                    // seek bar moves only when it exists.
                    int position = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    final int position = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.jaldelix.bestradioapp.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes no_track. Otherwise, while the service is
                // stopped and the title is not already no_track, the text is replaced with "".
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Keep status text blank while stopped
                    text = "";
                }
                setTitleText(text);
            }
            else if (!"com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED".equals(action)
                    && "com.jaldelix.bestradioapp.broadcast.ERROR".equals(action)) {
                // Show audio errors
                String message = intent.getStringExtra("com.jaldelix.bestradioapp.extra.ERROR_MESSAGE");
                // TRACK_CHANGED takes no action here; only ERROR shows its message, and only when
                // one is present.
                if (message != null)
                    setTitleText(message);
            }
        }
    }

    /**
     * Broadcast receiver to handle audio cache service broadcasts
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * No cache broadcasts are handled here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver to handle setting track as ringtone/notification sound
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Both ringtone result actions are matched, but neither branch takes any action.
            if ("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.jaldelix.bestradioapp.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Broadcast receiver to handle playlist manager broadcasts
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jaldelix.bestradioapp.Radio238883.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, because it compares the service's
                // playlist with the old one. A service with no playlist also counts as a match.
                boolean useServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Apply the loaded playlist according to our settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio238883_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Stored shuffle and repeat preferences override whatever modes the loaded
                    // playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters: the service is synced, then the adapter gets the new
                    // list, then the playlist is saved, then the service is given it directly if
                    // it was following ours.
                    syncPlaylistWithService(playlist);

                    // Update recycler with its own playlist
                    updateList();

                    // Save the new playlist
                    savePlaylist();

                    if (useServicePlaylist) {
                        // Give the service the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Start time blinking?
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Blinking resumes if the service is paused on the new playlist.
                        if (timeBlinker != null)
                            timeBlinker.start();
                    }
                }
            }
            else if ("com.jaldelix.bestradioapp.Radio238883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start background playlist expansion
                expandPlaylist();
            }
            else if ("com.jaldelix.bestradioapp.Radio238883.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled the same way as a load, except that nothing is saved here (the expand
                // request asked the manager to save) and the spinner always stops, even with no
                // playlist.
                boolean useServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Apply the loaded playlist according to our settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio238883_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    // Update recycler with its own playlist
                    updateList();

                    if (useServicePlaylist) {
                        // Give the service the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.jaldelix.bestradioapp.Radio238883.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing necessary here
            }
            else if ("com.jaldelix.bestradioapp.Radio238883.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // STATUS must name a PlaylistStatus constant. Only an expansion error takes
                    // action: it stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background task that brings the cache states of the playlist items in line with the player
     * and the files on disk.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The owning activity; it must be set before execute, because doInBackground reads every
         * field through it.
         */
        Radio238883 activity;

        @Override
        protected void onPostExecute(Object objResult) {
            // True means doInBackground changed at least one cache entry, so the list is redrawn.
            // A cancelled task redraws nothing.
            Boolean result = (Boolean)objResult;
            if (!isCancelled() && result.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Despite its name, this becomes true whenever any cache entry is changed below.
            boolean newDownloaded = false;
            // The playlist and service are read once, since the UI thread may replace or clear them.
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            // No playlist or no cache service means there is nothing to reconcile, so the result
            // is false.
            if (playlist == null || activity.audioCacheService == null)
                return newDownloaded;

            // Network policy is read once per run.
            final boolean downloadAllowed = NetworkState.isDownloadAllowed();

            // The count is read once; the loop also stops as soon as the task is cancelled.
            int count = playlist.size();
            if (audioService != null) {
                // True when the service plays this playlist. Only then can a row be marked as the
                // current track.
                boolean ourService = playlist.isSameAs(audioService.getPlaylist());
                // When the service is on another playlist, items are matched against
                // AudioItem.empty(), so no row counts as the current track.
                AudioItem actuallyPlaying = ourService ? audioService.getCurrentItem() : AudioItem.empty();

                // Check everything in our local playlist
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item == null)
                        continue;
                    String url = item.uri;
                    boolean currentTrackFound = item.isSameAs(actuallyPlaying);
                    if (activity.audioCacheService.isTracked(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                        // A pinned item whose file has vanished loses its flag. An unpinned
                        // DOWNLOADED item keeps its flag only while the file exists and otherwise
                        // drops to NONE. Either outcome counts as a change.
                        if (cacheItem.pinned) {
                            if (!activity.cachedFileExists(cacheItem.fileName)) {
                                // File is missing
                                activity.audioCacheService.setFlag(url, false);
                                newDownloaded = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // Make sure a downloaded file is still found on disk
                            if (activity.cachedFileExists(cacheItem.fileName))
                                activity.audioCacheService.setFlag(url, true);
                            else
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                            newDownloaded = true;
                        }

                        // Find stuck QUEUED items
                        CacheItem.CacheState serviceState = cacheItem.state;
                        // A QUEUED item is requested again when the network policy allows
                        // downloads and the item is downloadable and not a live stream.
                        if (downloadAllowed && serviceState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream())
                                activity.audioCacheService.downloadFile(item.uri);
                        }
                        // Clean up items tagged as playing or streaming when they are no longer playing
                        else if ((serviceState == CacheItem.CacheState.PLAYING || serviceState == CacheItem.CacheState.STREAMING)
                                && (!ourService || !currentTrackFound)) {
                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                            newDownloaded = true;
                        }
                    }

                    // The current track's entry follows the player. Playing gives STREAMING or
                    // PLAYING, and paused gives PAUSED. Any other state skips the item without
                    // marking a change.
                    if (ourService && currentTrackFound) {
                        // Set status from service playing state
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming())
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                            else
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                        }
                        else {
                            if (!audioService.isPaused())
                                continue;
                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                        }
                        newDownloaded = true;
                    }
                }
            }
            else {
                // Without a service only the file checks run. Pinned items with files present and
                // unpinned items not marked DOWNLOADED are skipped; the rest get the same flag or
                // NONE update as above.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item == null)
                        continue;
                    String url = item.uri;
                    if (activity.audioCacheService.isTracked(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                        if (cacheItem.pinned) {
                            if (activity.cachedFileExists(cacheItem.fileName))
                                continue;
                            activity.audioCacheService.setFlag(url, false);
                        }
                        else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                continue;
                            if (activity.cachedFileExists(cacheItem.fileName))
                                activity.audioCacheService.setFlag(url, true);
                            else
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                        }
                        newDownloaded = true;
                    }
                }
            }
            return newDownloaded;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any running lookup so its callback will not post dialogs to a destroyed
        // activity, then drops the service reference and stops blinking.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sharedState.isReachable(this, "material");
    }

    private void startRefreshAnimation() {
        // The refresh item's action view becomes a progress layout. If the menu is not built yet,
        // the request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            // Set running flag to display progress animation later
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Removes the progress view when the item exists and always clears the deferred request.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenReady = false;
    }

    private void showToast(String message) {
        // Null or empty messages are skipped; otherwise the shared Toast's text is replaced and
        // shown.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColor(int textColor) {
        // -1 asks for the toolbar theme's text color. If the theme attribute does not resolve,
        // controlColor keeps its previous value.
        int color = textColor;

        // Try to set theme color
        if (color == -1) {
            int attrId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                Context themeResId = ThemeUtils.getThemedContext(this, attrId);
                color = ThemeUtils.getTextColor(themeResId);
                controlColor = color;
            }
        }
        else
            controlColor = color;

        // Get contrast color
        controlColorDark = controlColor;
        int attrId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            Context themeResId = ThemeUtils.getThemedContext(this, attrId);
            controlColorDark = ThemeUtils.getAccentColor(themeResId, controlColor);
        }

        // Play
        ImageView view = (ImageView) findViewById(R.id.play);
        // The play, pause and stop icons are tinted with SRC_IN, so the image's alpha is kept and
        // its color replaced; the title and time text take the same color.
        if (view != null) {
            view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        // Title text
        TextView tView = (TextView) findViewById(R.id.track_title);
        if (tView != null) {
            tView.setTextColor(controlColor);
        }

        // Time text
        tView = (TextView) findViewById(R.id.time_current);
        if (tView != null) {
            tView.setTextColor(controlColor);
        }

        // Stop button
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

    }

    private SharedPreferences getAudioPreferences() {
        // The shuffle and repeat modes live in this named, private preferences file, separate from
        // the activity preferences that hold scroll state.
        return getSharedPreferences("com.jaldelix.bestradioapp.AudioActivity", MODE_PRIVATE);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is set on both the local and the service playlists, then stored under
        // PLAYLIST_MODE, which getShuffleMode reads first. commit writes synchronously.
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Repeat mode goes to the service through its setter and to the local playlist, and is
        // stored under REPEAT_MODE for getRepeatMode.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Hand the new playlist to the service, keeping the service's current track selected when it
     * belongs to the same playlist
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // A service playlist that is not equal to the new one but isSameAs it decides the new
        // playlist's current index. A service on an unrelated playlist makes the method return
        // without handing anything over. A service with no playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // Example: the service is at index 4 but plays item X, which sits at 6 in the
                    // new list. Index 4's item is not X, so indexOf(X) gives 6. If X were missing,
                    // a URL match would be tried, and an invalid index is not applied.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            // Attempt to find existing track in the new playlist
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                // Soft match on url
                                trackIndex = newPlaylist.indexOf(currentTrack.uri);
                            }
                        }
                        else
                            trackIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The new playlist takes the service's playback state, so saving it records the
                // real state.
                newPlaylist.playbackState = audioService.getState();
            }

            // Give the service the new playlist
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean cachedFileExists(String filename) {
        // False without a cache service or with a null or empty name; otherwise the service maps
        // the name to a path, which is checked on disk.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    private void updatePlaybackUi() {
        // Only runs while the service plays this playlist. The title is rewritten only after
        // trackTitleView was cleared, and time shows the position or "0:00".
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null)
                    setTitleText(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing before posting keeps just one pending position update, however
                    // often this is called.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The playlist is handed over through a static setter before the SAVE intent, so the
        // manager finds it when the intent arrives.
        Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238883.PlaylistManager.action.SAVE", null, this, Radio238883_PlaylistManager.class);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238883_playlist.json");
        Radio238883_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long ttl) {
        // Asks the manager to load the saved playlist file. The max age (milliseconds) lets it
        // reject an older file, which then arrives as PLAYLIST_NOT_LOADED and leads to expansion.
        Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238883.PlaylistManager.action.LOAD", null, this, Radio238883_PlaylistManager.class);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238883_playlist.json");
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", ttl);
        startService(intent);
    }

    private void expandPlaylist() {
        // Start background playlist expansion
        Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238883.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio238883_PlaylistManager.class);
        // A seed playlist with the folder, modes and id is placed in the manager's static slot.
        // The intent then carries the four resource array ids, the file to save to, and a request
        // to save after expanding.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio238883/radio_playlist_813003_740234_238883";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Radio238883_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID", R.array.Radio238883_track_files);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio238883_track_titles);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio238883_track_descriptions);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio238883_track_types);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238883_playlist.json");
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The spinner starts after the request; the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast
        // stops it.
        startService(intent);

        // Start top refresh
        startRefreshAnimation();
    }

    private void updateList() {
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this activity as its three listeners; later
        // calls only swap the playlist.
        if (recyclerView.getAdapter() == null)  {
            AudioListAdapter mAdapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio238883);
            recyclerView.setAdapter(mAdapter);
        }
        else {
            AudioListAdapter mAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (mAdapter != null)
                mAdapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restore scroll position
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // If we're supposed to jump to an item on startup, do that after restoring
        if (playlist != null && audioService != null) {
            // Startup auto-play fires only when the service is stopped, or paused on another
            // playlist. Either way the flag is consumed so it fires once. Without a service, both
            // flags stay for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            else
                return;
            // Reached after either auto-play branch, so a pending auto-play is consumed once a
            // service is present.
            autoPlayPending = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // A stored PLAYLIST_MODE name wins. Without one, the local playlist's mode is used, then
        // the service's, then SEQUENTIAL. A stored name must match a ShuffleMode constant for
        // valueOf.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        if (shuffleMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored REPEAT_MODE name, defaulting to OFF when none is saved; the stored name must
        // match a RepeatMode constant.
        return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private void savePlaybackState() {
        // Store scroll pos.
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is, plus the playlist's state
            // name and current index when a playlist exists.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False whenever either side is missing; otherwise it compares the two playlists with
        // isSameAs.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean showPause) {
        // Pause is shown only when requested and the service is on this playlist; in every other
        // case play is shown.
        showPause = showPause && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void playTrack(final int position) {
        if (playlist != null) {
            // The local index moves first, so the playlist handed to the service points at the
            // chosen track.
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(position) : null;

        // Needs both an adapter row and a service. The service gets this playlist, auto-play off,
        // and a play intent with the index.
        if (item != null && audioService != null) {
            // Set the playlist on the service
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", position);

            startService(intent);
            // Clearing the title view makes updatePlaybackUi write the new now-playing text.
            trackTitleView = null;
            // When not yet bound, the play intent is also used to bind, and onServiceConnected
            // then refreshes the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                // Refresh time and title
                updatePlaybackUi();
            }
        }
    }

    private static String getEventName() {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        // Maps the three RingtoneManager types to display strings; any other type throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    private boolean hasTelephony() {
        // Assumes telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE.
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                result = false;
        }
        return result;
    }

    /**
     * @return true if the app may write system settings
     */
    private boolean canWriteSettings() {
        // Below API 23 no separate write-settings grant exists, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(Radio238883.this);
        return true;
    }

    private void askWriteSettingsPermission(int requestCode, int position) {
        // Remembers the request so onActivityResult can resume the ringtone flow after the system
        // settings screen returns.
        permissionRequestCode = requestCode;
        // Both fields are -1 when no request is pending.
        permissionRequestPosition = position;

        String text;
        text = getString(R.string.write_settings_permission_request);

        showPermissionDialog(text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system write-settings screen for this app's package; the
                        // result returns with code 50. Cancel or dismissal clears the pending
                        // request.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.jaldelix.bestradioapp"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionRequestPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestPosition = -1;
            }
        });

    }

    private void askPermissionAndSetRingtone(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionRequestPosition = position;

        // With storage access already granted, the sound is set at once. Otherwise a rationale
        // dialog or a direct permission request follows, and onRequestPermissionsResult finishes
        // the flow.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String text;
                text = getString(R.string.file_save_permission_request);
                showPermissionDialog(text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code is reused, so the permission result maps
                                // back to the same sound type.
                                ActivityCompat.requestPermissions(Radio238883.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestPosition = -1;
                    }
                });
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
        else {
            // Request codes 1, 2 and 3 map to ringtone, notification and alarm sounds.
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST_CODE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST_CODE:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST_CODE:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionRequestPosition = -1;
        }

    }

    private void showPermissionDialog(String text,
                                      DialogInterface.OnClickListener okayClickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener receives both the OK and Cancel buttons; callers switch on the button id it
        // is given.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, okayClickListener)
                .setNegativeButton(android.R.string.cancel, okayClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Set the track in question as the ringtone or notification sound
     *
     * @param position item from adapter
     * @param type     sound to change (ringtone, notification, alarm)
     */
    private void setAsRingtone(int position, int type) {

        // Make sure external storage is mounted
        String state = Environment.getExternalStorageState();
        // Setting a sound needs mounted external storage, a valid non-live item, and telephony
        // when the type is a ringtone. Each failure shows a toast and returns.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            // SetRingtoneService receives the item, the playlist folder and the RingtoneManager
            // type.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTitleText(String text) {
        // The text is stored even when no title view exists, so it is still saved in the instance
        // state.
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setTimeText(String text) {
        // The time view is looked up lazily, because onStop and the inflation order can leave it
        // unset.
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void showTrackInfo(final AudioItem audioItem,
                               final TrackMetadata trackMetaData,
                               final TrackInfo trackInfo) {
        // The lookup state is cleared at once, while the dialog work is posted to the main thread
        // through handler.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 removeDialog(DIALOG_GET_TRACK_INFO_ID);

                                 String shoutcastInfo;

                                 if (trackMetaData != null && trackMetaData != TrackMetadata.empty()) {
                                     // Show information about the stream
                                     String separator = System.getProperty("line.separator");

                                     // Example: item "Station" with song title "Song" gives
                                     // "Station", two line separators, then "Song"; an empty song
                                     // title leaves "Station".
                                     if (trackMetaData.getSongTitle().length() > 0)
                                         trackInfoTitle = audioItem.title + separator + separator + trackMetaData.getSongTitle();
                                     else
                                         trackInfoTitle = audioItem.title;
                                     // Stream info lists online or offline status, current and
                                     // unique listeners, peak, maximum and bitrate, one per line.
                                     shoutcastInfo = getString(trackMetaData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                             separator + getString(R.string.metadata_current_listeners, trackMetaData.currentListeners, trackMetaData.uniqueListeners) +
                                             separator + getString(R.string.metadata_peak_listeners, trackMetaData.peakListeners) +
                                             separator + getString(R.string.metadata_max_listeners, trackMetaData.maxListeners) +
                                             separator + getString(R.string.metadata_bitrate, trackMetaData.bitrate);
                                 } else {
                                     // Show basic info
                                     trackInfoTitle = audioItem.title;
                                     shoutcastInfo = "";
                                 }

                                 trackInfoShoutcast = shoutcastInfo;

                                 // Show custom track info dialog
                                 trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                 trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                 trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                 trackInfoDescription = audioItem.description;
                                 trackInfoScrollY = 0;

                                 showingTrackInfo = true;
                                 showDialog(DIALOG_TRACK_INFO_ID);
                                 // The analytics label depends on whether the item's URL is still
                                 // the remembered failed one.
                                 Analytics.trackEvent("Radio", "Show Track Info", isNewTrackInfo(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                             }
                         }
            );
        }
    }

    private boolean isNewTrackInfo(String url) {
        // False for a null URL or for the last failed stream URL; true otherwise.
        return (url != null && !url.equals(lastBadTrackInfoHtml));
    }

    private String describeTrack(AudioItem item) {
        // A null item, or one with neither title nor URI, yields "". Any other result is wrapped
        // in the listening_to string at the end.
        String trackText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Present details are joined inside parentheses with ", ". For example, title
                // "Song", artist "B" and year "1999" with no album give "Song (B, 1999)". A link
                // adds a space and the URL. Without a title, only the URL is used. A non-empty
                // result is wrapped in the listening_to string.
                if (haveAlbum || haveArtist || haveYear) {
                    String trackInfo = title + " (";

                    if (haveAlbum) {
                        trackInfo += album;
                        if (haveArtist) {
                            trackInfo += ", " + artist;
                        }
                        if (haveYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (haveArtist) {
                        trackInfo += artist;
                        if (haveYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (haveYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                    title = trackInfo;
                }

                trackText = title;
                // The URI is appended, after a space, only for items that report a shareable URI.
                if (item.hasShareableUri()) {
                    if (trackText.length() > 0)
                        trackText += " ";
                    trackText += item.uri;
                }
            } else {
                // Without a title the URI stands alone, when it is non-empty.
                title = item.uri;
                if (title != null && title.length() > 0) {
                    trackText = item.uri;
                }
            }
        }
        trackText = trackText.length() > 0 ? getString(R.string.listening_to, trackText) : trackText;
        return trackText;

    }

    /**
     * Codes 1 to 3 route storage permission results back to a sound type. Code 50 marks the return
     * from the write-settings screen.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_PERMISSION_REQUEST_CODE = 3;
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Each granted result sets the stored track as the matching sound; other codes go to the
        // superclass.
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE: {
                // grantResults is empty when the request was interrupted, hence the length check.
                // The stored position in permissionRequestPosition selects the track.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(permissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(permissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case ALARM_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(permissionRequestPosition, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared after every result, granted or not.
        permissionRequestCode = -1;
        permissionRequestPosition = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            // If write access was granted, the ringtone flow resumes with the stored type and
            // position; if it was refused, the pending request is dropped.
            if (canWriteSettings()) {
                // Pull ringtone choice from class vars
                if (permissionRequestCode != -1 && permissionRequestPosition != -1)
                    askPermissionAndSetRingtone(permissionRequestCode, permissionRequestPosition);
            }
            else {
                // Reset choice
                permissionRequestCode = -1;
                permissionRequestPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onDelayedAdLoad() {
        // When ads load late, the content ad is loaded into the same layout used in onCreate.
        super.onDelayedAdLoad();

        // Load and add ads
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

}
