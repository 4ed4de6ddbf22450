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

public class Radio238884 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean supported = true;
    /**
     * One shared checker for all instances; isParentReachable asks it with the "material" key on
     * each call.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * Last text passed to setTrackTitle. It is saved under KEY_STATUS_TEXT and shown again in
     * onCreate, and broadcasts compare it with the no_track string to decide whether to clear the
     * title.
     */
    private String statusText;
    /**
     * Set from onToolbarSwatchReady only when the swatch is not -1, and then painted on the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Holds one of the request codes 1 to 3 while a save-as flow waits on a dialog, the settings
     * screen or a permission result; -1 otherwise. Every end of the flow (grant, denial, cancel,
     * negative button) sets it back to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the list position of the item the pending request applies to; -1 when
     * nothing is pending.
     */
    private int pendingRequestPosition = -1;
    /**
     * True when the playlist goes through the playlist manager. It decides whether onStop saves,
     * onRestart reloads or expands, and the refresh item is kept, and it is carried across
     * recreation in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * The list shown by the adapter. It can be replaced by the service's instance on connect, or
     * by the manager's loaded or expanded list, so holders of an older reference may see a stale
     * list.
     */
    private Playlist playlist;
    /**
     * True only for a launch with no saved state that did not come from a notification. It is
     * consumed once, by whichever of the connection callback or refreshPlaylistAdapter first finds
     * both a playlist and a service.
     */
    private boolean autoPlayPending;
    /**
     * Created lazily by showToast and reused, so a new message replaces the text of the one on
     * screen instead of queueing another toast.
     */
    private Toast toast = null;

    /**
     * Taken from the binder on connect and dropped in onDestroy; it stays set between onStop and
     * onDestroy even though the connection is unbound there.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Uri of the last live stream whose metadata came back empty. Written from a metadata
     * callback, hence volatile, and kept in the bundle; isNewBadHtml returns false for this uri,
     * which skips a new stream fetch.
     */
    volatile String lastBadHtml;
    /**
     * The item whose track info is being fetched. It is parcelled into the bundle, and its
     * presence after recreation makes onCreate load the playlist with a zero maximum age.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the progress dialog's cancel and onDestroy can cancel it;
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    private AsyncInfoTask mediaLoadTask;
    /**
     * Read again from the podcast preferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Default tint for controls and texts until applyToolbarColors resolves a colour from the
     * toolbar theme or a swatch.
     */
    private int textColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Set before bindService so a second onStart does not bind twice while the first bind is
     * pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Gates both the ringtone entry in the context menu and its handler; the entry also needs
     * telephony.
     */
    private boolean ringtoneEnabled = false;
    /**
     * Gates the notification-sound entry in the context menu and its handler.
     */
    private boolean notificationEnabled = false;
    /**
     * Gates the alarm-sound entry in the context menu and its handler.
     */
    private boolean alarmEnabled = false;
    /**
     * Gates the share entry in the context menu and its handler.
     */
    private boolean shareEnabled = false;
    /**
     * Keeps the share item in the options menu, shown always as an action, instead of removing it.
     */
    private boolean shareMenuVisible = false;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it whenever the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause sets it back to
     * false.
     */
    private boolean retainingInstance;
    /**
     * True while the track info dialog is meant to be up; OK and cancel clear it. It is saved so
     * onSaveInstanceState knows to record the scroll offset and onCreate picks a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Next visibility the blink runnable applies to the time view; it flips on each tick.
     */
    private boolean timeBlinkVisible = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set when the options menu is built and refresh is wanted, null otherwise; the refresh
     * spinner is attached to it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu applies it
     * once refreshMenuItem is set. It is kept in the bundle.
     */
    private boolean startProgressWhenReady;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run
     * where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * -1 until AppUtils resolves the default index in onCreate; used to look up the app name for
     * share text.
     */
    int appNameResId = -1;
    /**
     * Display rotation read in onCreate; -1 if no display was returned.
     */
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, -1 when absent. Played once a playlist and the
     * service are both available, then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState; null
     * before the track info dialog is first created.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info text, restored after layout in onPrepareDialog and
     * reset to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. They are all saved in the bundle so a recreated dialog
     * shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * These codes serve as both the ActivityCompat permission request code and the value in
     * pendingRequestCode; requestSaveAs and onRequestPermissionsResult each map them to a
     * RingtoneManager type.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;
    private static final int SET_ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * save-as when it returns.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog calls.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * Context menu group ids. The item id of each entry is the list position, so
     * onContextItemSelected reads the position from getItemId and the action from getGroupId.
     */
    private static final int MENUGROUP_RINGTONE = 1;
    private static final int MENUGROUP_NOTIFICATION_SOUND = 2;
    private static final int MENUGROUP_ALARM_SOUND = 3;
    private static final int MENUGROUP_SHARE = 4;
    private static final int MENUGROUP_TRACK_INFO = 6;
    private static final int MENUGROUP_PLAY_CACHED_FILE = 11;
    private static final int MENUGROUP_DOWNLOAD_FILE_ONLY = 12;
    private static final int MENUGROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENUGROUP_PLAY = 14;
    private static final int MENUGROUP_RESUME = 15;
    private static final int MENUGROUP_PAUSE = 16;
    private static final int MENUGROUP_STOP = 17;
    private static final int MENUGROUP_RESET_POSITION = 18;
    private static final int MENUGROUP_DELETE_CACHED_FILE = 19;

    /**
     * Keys in the shared "AudioActivity" preferences file, where shuffle and repeat modes are
     * stored as enum names.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Bundle keys for the state that onSaveInstanceState writes and onCreate reads back.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Connection to the playback service. Besides recording the binding, connecting reconciles
     * which Playlist instance both sides use and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the binder's serviceRef and may be null, so each following
            // step checks it before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist is reconciled; it does nothing unless the service already
            // holds this playlist.
            refreshPlaybackUi();

            // A service found already paused on this playlist restarts the blinking time display
            // the activity had lost.
            if (audioService != null) {
                if (playlistIsCurrent()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // If the service has no playlist yet, push ours there. If it already holds our playlist,
            // adopt the service's instance
            if (playlist != null && audioService != null) {
                Playlist temp = audioService.getPlaylist();
                if (temp == null || temp.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Each request this activity makes puts the service on player type 3 with
                    // autoplay off, so connecting keeps it on the same settings.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSameAs(temp)) {
                        playlist = temp;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the service's instance as well, so the rows
                        // show the state of the list that actually plays.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(temp);
                        }
                    }
                }

                // An explicit AutoPlayTrack index wins and plays at once; both autoplay markers
                // are cleared so refreshPlaylistAdapter does not start it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // && binds tighter than ||, so this reads: stopped, or paused on another
                    // playlist. A service paused on this same playlist is left paused.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };


    /**
     * Connection to the cache service; a connect triggers a fresh sync of cache records against
     * the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The cache file is switched first and this activity's file loaded second, so the sync
            // task that follows reads records for this playlist.
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadFile("Radio238884_cache.dat");
            // The task reads the activity's fields from its background thread, so the back
            // reference is set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio238884.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the cache flag and the media load task when the cache service goes away.
            cacheBound = false;
            mediaLoadTask = null;
        }
    };


    // Toggles the current time view on every tick while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                // The view takes the stored visibility first and the flag flips after, so
                // successive ticks alternate between shown and hidden.
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });


    /**
     * Refreshes the seek bar and time text from the service, then re-posts itself one second later
     * only while the service reports playing, so the loop ends on its own after pause or stop.
     */
    private Runnable positionUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 counts as none and shows "0:00"; any other value is
                    // formatted by TimeFormatter.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // With a seek bar the next tick is posted on it, without one on the time
                        // view; onStop removes callbacks only from the time view.
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio238884_activity_title);

        // The control layout is put into the stub at run time; NO_ID keeps the stub's own id on
        // the inflated view so later lookups of music_controls find it, and a failed inflate hides
        // the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only when not already set and wired to this activity's onClick.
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

        // Fixed size tells RecyclerView that adapter changes do not change its own size, which
        // lets it skip a relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app name has not been resolved yet.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getDefaultIndex(this);
        }

        // Becomes true when a track info fetch was in progress before recreation, which forces a
        // fresh playlist load.
        boolean showInfo = false;

        // Restores dialog, status and menu state. Track info strings come back even when no dialog
        // is showing, because the managed dialog is recreated from them.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                showInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The restored status is put back on the title view immediately rather than waiting
            // for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // The extras decide autoplay: an explicit track index, and whether the launch came from a
        // notification, in which case autoplay is suppressed.
        final Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a cold launch from the launcher gives true; rotation (saved state present) or a
        // notification tap gives false.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // When the manager is not busy the playlist is set up here; otherwise its current load or
        // expand finishes and arrives through PlaylistManagerReceiver.
        if (!Radio238884_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio238884_track_types, R.array.Radio238884_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A zero maximum age is passed when track info was on screen or being fetched, any
                // other case accepts a saved playlist up to one day old, e.g. a file saved 25
                // hours ago is rejected under the one-day limit.
                long maxAge = (showingTrackInfo || showInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable playlist is built at once from the four resource arrays, with
                // modes from preferences, and handed to the adapter.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio238884/radio_playlist_813003_740234_238884";
                final Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio238884_track_files,
                    R.array.Radio238884_track_titles, R.array.Radio238884_track_descriptions,
                    R.array.Radio238884_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = getRepeatMode();
                // The class name is the playlist id; expandPlaylist gives its builder the same id.
                loaded.id = getClass().getName();
                playlist = loaded.build();
                // If the service is already bound, this also consumes pending autoplay.
                refreshPlaylistAdapter();
            }
        }
        else {
            // While the manager is busy, expandability is only recomputed on a fresh launch; after
            // recreation the value restored from the bundle stays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio238884_track_types, R.array.Radio238884_track_files);
                needRefresh = playlistExpandable;
            }
            // The spinner is requested so a refresh in progress stays visible; before the menu
            // exists the request is remembered in startProgressWhenReady.
            if (Radio238884_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Volume buttons should control music volume, not general system volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into the layout; onDelayedAdLoad repeats this later.
        LinearLayout bannerAdView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, bannerAdView);

        // The window manager's default display gives the current rotation.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start, so a change made elsewhere applies when
        // the activity returns.
        playerMode = PodcastPreferences.getPlayerType(this);
        final Intent intent;

        // Binding uses an intent carrying the START action and player type 3; the guard prevents a
        // second bind while one is pending or held.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            intent = new Intent("com.jaldelix.bestradioapp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and onStop unbinds it every time, keeping the
        // pair balanced.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers go through LocalBroadcastManager and are created only when null; onStop
        // unregisters and nulls them, so each start registers exactly one of each.
        if (audioServiceReceiver == null) {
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

        // Listens for the ringtone service's done and error broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jaldelix.bestradioapp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listens for every outcome of the playlist manager: loaded, not loaded, saved, expanded
        // and error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jaldelix.bestradioapp.Radio238884.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jaldelix.bestradioapp.Radio238884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jaldelix.bestradioapp.Radio238884.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jaldelix.bestradioapp.Radio238884.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jaldelix.bestradioapp.Radio238884.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Updates controls at once when the service is still bound from before; otherwise the
        // connection callback does it later.
        refreshPlaybackUi();
    }


    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding, to avoid
        // two writes of the same file.
        if (playlistExpandable && !Radio238884_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling stops the sync loop between items; onPostExecute then skips the redraw
        // because the task is cancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds if bound or still binding; both flags are cleared so the next onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stops the position loop posted on the time view, since the service is about to be
        // unbound.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(positionUpdater);
        }
        // The cached views are dropped so later code looks them up again; in particular a null
        // titleView lets refreshPlaybackUi set the title once more.
        titleView = null;
        seekBar = null;
        // Clears the spinner and any remembered spinner request.
        hideRefreshItem();
    }


    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled so its callback does not show a dialog on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        // Stops the blink timer so it no longer touches the time view after destruction.
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Records the scroll position, playback state and current track each time the activity
        // leaves the foreground.
        savePlaylistPosition();
        retainingInstance = false;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, an expandable playlist follows the manager's last status: EXPANDED runs a new
        // expansion, SAVED reloads the file if no older than a day; other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Radio238884_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept through a configuration change; onPause resets the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The fetch item is parcelled only when a fetch is in progress, so its absence on restore
        // means no fetch to resume.
        if (pendingItem != null) {
            bundle.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }

        bundle.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        bundle.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is left out and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        bundle.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        bundle.putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);
        bundle.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(KEY_STATUS_TEXT, statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen the permission is checked again; if granted,
        // the stored save-as request resumes, otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestPosition != -1) {
                    requestSaveAs(pendingRequestCode, pendingRequestPosition);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Request codes 1 to 3 select the sound type. pendingRequestPosition holds the list position that
     * requestSaveAs stored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST_CODE:
                // A single permission is requested, so only the first result is checked; a denial
                // or an empty result simply ends the flow.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_ALARM_SOUND_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, including codes
        // passed to the superclass.
        pendingRequestCode = -1;
        pendingRequestPosition = -1;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Retries the content ad load into the same layout used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio238884_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }


    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the menu from radio_list_options_menu, then removes or adjusts share and refresh
        // according to the activity's flags.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Without shareMenuVisible the share item is removed, so it never appears in the menu.
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            // The refresh item is kept for the spinner; if a spinner was requested before the menu
            // existed, it is applied now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        }
        else {
            // Without needRefresh the item is removed and the reference cleared, so spinner
            // requests only set startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base activity's three-argument overload with this inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Playlist.ShuffleMode shuffleMode;
        final Playlist.RepeatMode repeatMode;
        boolean handled = true;
        int id = item.getItemId();

        switch (id) {
            case R.id.share:
                // Share text is built in order: the service's now-playing text if it is active and
                // not empty or the no_track string, then a shareable uri appended after a space;
                // else the playlist's current item through buildListeningText; else the app name.
                String listeningText = "";
                if (audioService != null && audioService.isActive()) {
                    final String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, name);
                    }

                    final AudioItem currItem = audioService.getCurrentItem();
                    if (currItem != null && currItem.hasShareableUri()) {
                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " ";
                        }
                        listeningText = listeningText + currItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service is inactive and the playlist has a current index
                    // other than -1.
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }

                // Example: service idle and no current track gives listening_to with the app name,
                // so the share never sends empty text.
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                break;

            // Repeat entries act only with a playlist; without one the item falls through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;

            // Shuffle is stored, and handled stays false, so the item is still offered to the
            // superclass afterwards.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;

            // Only shows the no_current_track message; no scrolling happens.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is saved before expansion replaces the list, so
                // refreshPlaylistAdapter can scroll back to it.
                savePlaylistPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio238884");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;

            case R.id.stop:
                // Stop goes through the service's own stop action and class, started as a service
                // intent.
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items go to the superclass, whose result is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the track info dialog from the stored strings; artist, album, year, stream stats
        // and description each show heading, line and text only when the string is non-empty, and
        // are hidden as GONE otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title falls back to the track_has_no_title string.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                // The same three views are looked up for each section, so a layout lacking one of
                // them still shows the rest.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the new text is laid out; scrolling
                        // at once could be clamped to the old content height.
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
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch stream metadata only if this uri is not the last one that
                // came back empty; otherwise the info dialog opens straight away with empty
                // metadata.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        final StreamInfoTask.MetadataListener metadataListener = new StreamInfoTask.MetadataListener() {

                            @Override
                            public void onMetadata(TrackMetadata metadata) {
                                // Empty metadata is detected by reference to
                                // TrackMetadata.empty(); matching records the uri so the next
                                // request skips the fetch.
                                if (metadata == TrackMetadata.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, metadata, null);
                            }
                        };
                        final StreamInfoTask streamTask = new StreamInfoTask(metadataListener);
                        // The task is stored before execute so a cancel on the progress dialog can
                        // reach it.
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty(), null);
                    }
                }
                else {
                    pendingItem = item;
                    final MetadataCallback metadataListener = new MetadataCallback() {

                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            showTrackInfo(item, TrackMetadata.empty(), trackInfo);
                        }
                    };
                    // Bundled assets are opened by file descriptor under the playlist folder, e.g.
                    // folder "Radio238884/x" and uri "a.mp3" give "Radio238884/x/a.mp3", while a
                    // null or empty folder gives just "a.mp3".
                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                        trackInfoTask = assetTask;
                        try {
                            final String folder = playlist.folder;
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                            assetTask.execute(getAssets().openFd(path));
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_INFO);
                                        final String s = item.description;
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = null;
                                        trackInfoArtist = null;
                                        trackInfoYear = null;
                                        trackInfoShoutcast = null;
                                        trackInfoDescription = s;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                        Analytics.trackEvent("Radio", "Show Track Info", "Error");
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Other items are read from their uri by the remote info task; its result
                        // goes to the same callback as the asset path.
                        final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(metadataListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            }
            else {
                // With no item to fetch the progress dialog removes itself; removal is posted
                // because this runs while the dialog is being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState read views from it later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Either closing path clears the flag so a recreated activity does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case DIALOG_GETTING_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling ends a running fetch, clears the pending item and removes the
                        // dialog so it is rebuilt fresh next time; with no task running the cancel
                        // changes nothing here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                return dialog;
        }

        return super.onCreateDialog(id);
    }


    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Stop is sent as an intent with the service's stop action, so the service handles it
            // the same as stop from other sources.
            if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.play) {
                // Play hands the whole playlist to the service, then asks it to play the
                // playlist's current index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int pos = 0;
                    if (playlist != null) {
                        pos = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", pos);
                    intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio238884");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.next) {
                // If the service holds this playlist it moves to the next track; otherwise only
                // the local list advances and the rows are redrawn, and nothing starts playing.
                if (playlistIsCurrent()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.prev) {
                // Previous follows the same split as next: service action when current, local step
                // and redraw otherwise.
                if (playlistIsCurrent()) {
                    final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles shuffle between SEQUENTIAL and SHUFFLE and confirms with a toast.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // state.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }


    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio238884");
    }


// Contextual Menus


    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid index; each uses the position as item id so the
        // selection handler can find the track again.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // The track info entry appears only when the item exists; without an item the
                // header falls back to a generic title.
                menu.add(MENUGROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, so devices whose phone type is NONE
            // never see it.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENUGROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENUGROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENUGROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENUGROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        // Item id -1 is not a list position, so such items go to the superclass unchanged.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        switch (item.getGroupId()) {
            // Stores the item and shows the progress dialog, whose preparation starts the actual
            // fetch.
            case MENUGROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        boolean isStream = audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;

            case MENUGROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // Setting a sound needs write-settings access first; without it the user is
                    // asked to open the system screen, and onActivityResult resumes the request
                    // with the same code and position.
                    if (canWriteSettings()) {
                        requestSaveAs(SET_RINGTONE_PERMISSION_REQUEST_CODE, position);
                    }
                    else {
                        requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST_CODE, position);
                    }
                }
                break;

            case MENUGROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSaveAs(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, position);
                    }
                    else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, position);
                    }
                }
                break;

            case MENUGROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSaveAs(SET_ALARM_SOUND_PERMISSION_REQUEST_CODE, position);
                    }
                    else {
                        requestWriteSettingsPermission(SET_ALARM_SOUND_PERMISSION_REQUEST_CODE, position);
                    }
                }
                break;

            case MENUGROUP_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Share text falls back to the app name when the item yields nothing,
                            // e.g. an item with no title and an empty uri.
                            String listeningText = buildListeningText(audioItem);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case MENUGROUP_PLAY:
            case MENUGROUP_RESUME:
                // Play and resume both restart the track through playTrack.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio238884");
                break;

            case MENUGROUP_DELETE_CACHED_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletion goes straight to the bound cache service, or otherwise as a
                        // DELETE intent that starts the service.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case MENUGROUP_PLAY_CACHED_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams are fetched for cached
                    // playback.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate RequestCodes values are taken for the play PendingIntent and
                        // the playlist-load PendingIntent, so neither replaces the other.
                        int requestCode = RequestCodes.next();
                        String desc = audioItem.title;
                        intent = new Intent("com.jaldelix.bestradioapp.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", position);
                        intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_MANAGER_PREFIX", Radio238884_PlaylistManager.getPrefix());
                        if (desc != null && !desc.isEmpty()) {
                            intent.putExtra("com.jaldelix.bestradioapp.extra.TITLE", desc);
                        }
                        // The play intent carries a PendingIntent for a LOAD request of this
                        // playlist's file plus the manager prefix and playlist id.
                        Intent loadIntent = Radio238884_PlaylistManager.createLoadIntent(this, "Radio238884_playlist.json");
                        intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // The whole play intent is wrapped in a PendingIntent and passed along
                        // with the download request, either directly to the bound cache service or
                        // inside a DOWNLOAD intent with AUTOPLAY true.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            }
                            else {
                                intent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", true);
                                intent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio238884");
                        }
                        else {
                            // A null PendingIntent means the request cannot be handed on, and the
                            // user is told the service could not start.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case MENUGROUP_DOWNLOAD_FILE_ONLY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download-only uses the same eligibility test but passes no play intent;
                        // the intent route sets AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case MENUGROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no intent route for it here.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case MENUGROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause acts only on the row the service is currently playing from this
                    // playlist; other rows are ignored.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case MENUGROUP_STOP:
                if (audioService != null && playlist != null) {
                    // Stop follows the same rule as pause: only the current row of the service's
                    // playlist.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case MENUGROUP_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    // On the current track playback is stopped before the saved progress goes to
                    // 0; on any other track only the progress is reset, which needs the cache
                    // service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        reset = true;
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        reset = true;
                    }
                    // Rows are redrawn only when something was reset, so progress indicators drop
                    // to zero.
                    if (reset) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }


    /**
     * Builds a playlist configuration with folder, modes and id but no tracks, parks it in the
     * manager's static slot, and sends EXPAND with the resource array ids; the finished list comes
     * back through a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        final Intent updateIntent = new Intent("com.jaldelix.bestradioapp.Radio238884.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio238884_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio238884/radio_playlist_813003_740234_238884";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Radio238884_PlaylistManager.setCurrentPlaylist(expander.build());
        updateIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID", R.array.Radio238884_track_files);
        updateIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio238884_track_titles);
        updateIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio238884_track_descriptions);
        updateIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio238884_track_types);
        updateIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238884_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED handler does not
        // save itself.
        updateIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(updateIntent);

        // Shows the spinner at once, or remembers to once the menu exists.
        updateRefreshItem();
    }


    private static String getEventName() {
        // Lower-cases "Radio" and adds "_event", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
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
    protected void onToolbarSwatchReady(int toolbarSwatchRgb, int textSwatchRgb) {
        // A swatch of -1 means none, leaving the control bar colour as it was; the text swatch
        // always goes to applyToolbarColors, where -1 means resolve from the theme.
        if (toolbarSwatchRgb != -1) {
            toolbarColor = toolbarSwatchRgb;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textSwatchRgb);
    }


    private void setTrackTitle(String newTitle) {
        // The text is stored even when no title view exists, so it can be saved and shown later.
        statusText = newTitle;
        // The title view is looked up lazily because onStop and playTrack clear the field.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newTitle);
        }
    }


    private void setCurrentTimeText(String newText) {
        // The time view is looked up lazily and kept, which also gives the blinker and position
        // loop a view to use.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newText);
        }
    }


    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            // The adapter is created once with this activity as context and as both listeners;
            // later calls only swap its playlist.
            if (recyclerView.getAdapter() == null) {
                final AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio238884);
                recyclerView.setAdapter(adapter);
            }
            else {
                final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls to the saved first visible row, 0 when nothing was saved.
                final int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (playlist != null && audioService != null) {
                // Unlike the connection callback, an explicit track here also plays only when the
                // service is stopped, or paused on another list; either way both autoplay markers
                // are cleared.
                if (autoPlayTrack >= 0) {
                    final boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    final boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }


    // Saves the playlist position preference

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; -1, meaning no row fully visible, is stored as
            // 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Playback state name and current index are stored alongside, when a
                        // playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes further into the background.
                    editor.commit();
                }
            }
        }
    }


    private SharedPreferences getAudioPreferences() {
        // All playback-mode preferences live in one private file shared by name, not in this
        // activity's own preferences.
        return getSharedPreferences("com.jaldelix.bestradioapp.AudioActivity", Context.MODE_PRIVATE);
    }


    private Playlist.ShuffleMode getPlaylistMode() {
        // A stored name wins; Enum.valueOf throws IllegalArgumentException if the stored text is
        // not a ShuffleMode name.
        final String savedMode = getAudioPreferences().getString(PREF_PLAYLIST_MODE, null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        // Without a stored choice the mode comes from the playlist, then the service, then
        // SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }


    private Playlist.RepeatMode getRepeatMode() {
        // OFF is the default when nothing is stored.
        return Playlist.RepeatMode.valueOf(getAudioPreferences().getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }


    private void refreshPlaybackUi() {
        if (audioService == null) {
            return;
        }

        // Nothing is touched unless the service plays this activity's playlist, so another list's
        // state never shows here.
        if (playlistIsCurrent()) {
            if (audioService.isActive()) {
                // The title is filled from the service only when titleView is null, i.e. after
                // playTrack or onStop cleared it, so a restored status is not overwritten.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int duration = audioService.getPosition();
                setCurrentTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Earlier posts are removed first so only one position loop runs, then the
                        // next update is scheduled one second ahead.
                        currentTimeView.removeCallbacks(positionUpdater);
                        currentTimeView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            // Buttons follow the playing flag only in this branch; a service on another playlist
            // leaves them as they are.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }


    private boolean playlistIsCurrent() {
        // True only with both service and playlist present and the service's list the same as ours
        // by isSameAs.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }


    private void showToast(String text) {
        if (text != null) {
            // Null or empty text shows nothing.
            if (text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }


    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set on the playlist before the item is read from the adapter, so the
            // service receives a list already pointing at the chosen track.
            playlist.setCurrentIndex(index);
        }
        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;
        // Nothing starts if the adapter has no item at that index or the service is not yet bound.
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view lets refreshPlaybackUi write the new now-playing
                // text.
                titleView = null;

                // If the service is not bound the same play intent is used to bind, and the
                // connection callback updates the UI; otherwise the UI updates at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }


    private void updatePlayPauseButtons(boolean playing) {
        boolean changed = false;
        // Pause shows only when playing and the service holds this playlist; in every other case
        // play shows.
        if (playing && playlistIsCurrent()) {
            changed = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (changed) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (changed) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        // The mode goes to the local list, the service's list and preferences, so all three agree
        // even when they are different instances.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist svcList = null;
        if (audioService != null) {
            svcList = audioService.getPlaylist();
        }
        if (svcList != null) {
            svcList.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Menu calls pass a null message and so show no toast; button toggles pass one.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }


    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The service gets the mode through its setter, the local list directly, and preferences
        // under PREF_REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }


    private void showConfirmDialog(String message, final DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so callers switch on the button id; dismissing by back
        // or outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    private void savePlaylist() {
        final Intent updateIntent = new Intent("com.jaldelix.bestradioapp.Radio238884.PlaylistManager.action.SAVE", null, this,
            Radio238884_PlaylistManager.class);
        updateIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238884_playlist.json");
        // The playlist is handed over through the manager's static slot before SAVE starts,
        // because the intent carries only the file name.
        Radio238884_PlaylistManager.setCurrentPlaylist(playlist);
        startService(updateIntent);
    }


    /**
     * Sends LOAD for the playlist file with the given maximum age in milliseconds; the result
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        final Intent updateIntent = new Intent("com.jaldelix.bestradioapp.Radio238884.PlaylistManager.action.LOAD", null, this,
                Radio238884_PlaylistManager.class);
        updateIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238884_playlist.json");
        updateIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(updateIntent);
    }


    // Adopts the service's current track and state into a freshly loaded playlist, then hands it to the service
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currPlaylist = audioService.getPlaylist();
            if (currPlaylist != null) {
                // Called before comparing, presumably so Playlist's static state is ready for
                // isEqualTo and isSameAs.
                Playlist.ensureInitialized();
                // Only a service list that differs from ours but is the same as the new one has
                // its position carried over; a list for another playlist returns without handing
                // the new one to the service.
                if (!currPlaylist.isEqualTo(playlist)) {
                    if (!currPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept if its item matches the service's current
                    // item; otherwise the new list is searched by item, then by uri, e.g. an item
                    // moved from index 2 to 5 is found at 5.
                    int index = currPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currItem = audioService.getCurrentItem();
                        if (currItem != null) {
                            index = newPlaylist.indexOf(currItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index still -1 or out of range leaves the new list's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Playback state is copied whenever the service has a list, so rows show the real
                // state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    private boolean canWriteSettings() {
        // Before Marshmallow, writing system settings needs no runtime grant, so true is returned.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }


    private boolean hasTelephony() {
        // True unless a telephony manager exists and reports PHONE_TYPE_NONE; a missing manager
        // counts as telephony.
        boolean hasTelephony = true;
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            final int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }


    private void updateRefreshItem() {
        if (refreshMenuItem != null) {
            // With a menu item the progress layout replaces its icon at once; without one the
            // request is remembered for onCreateOptionsMenu.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }


    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            // Clears the spinner and any remembered request, whether or not the menu exists.
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }


    private void applyToolbarColors(int textColor) {
        // -1 asks for the theme's text colour; if the theme attribute is not resolved, the
        // previous textColor stays.
        if (textColor == -1) {
            int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                this.textColor = textColor;
            }
        }
        else {
            this.textColor = textColor;
        }

        // Accent starts equal to the text colour and is replaced by the theme's accent when the
        // theme resolves.
        accentColor = this.textColor;
        int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), this.textColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN so only their shapes take the text
        // colour.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }


    private void startSetRingtone(int position, int ringtoneType) {
        // External storage must be mounted; the toast names the sound type, which getSoundTypeName
        // derives from ringtoneType.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // Invalid positions give a null item and the could-not-get-item message.
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // The item, its folder and the type go to SetRingtoneService, which
                        // reports back through the ringtone broadcasts.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }


    private void requestSaveAs(int requestId, int position) {
        // Code and position are stored first so a permission result or the rationale dialog can
        // complete the request later.
        pendingRequestCode = requestId;
        pendingRequestPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the explanation comes first, and
            // only OK goes on to request the permission with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestPosition = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio238884.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestPosition = -1;
                    }
                });
            }
            else {
                // The request code equals requestId, so onRequestPermissionsResult maps it back to
                // the sound type.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestId);
            }
        }
        else {
            // With the permission already held the sound is set at once and the pending request
            // cleared.
            switch (requestId) {
                case SET_RINGTONE_PERMISSION_REQUEST_CODE:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_SOUND_PERMISSION_REQUEST_CODE:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestPosition = -1;
        }
    }


    private void requestWriteSettingsPermission(int requestId, int position) {
        // Stores the request, then asks the user before opening the system write-settings screen
        // for this package.
        pendingRequestCode = requestId;
        pendingRequestPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestPosition = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.jaldelix.bestradioapp"));
                        // The screen returns through onActivityResult with REQUEST_WRITE_SETTINGS,
                        // where access is checked again.
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRequestPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestPosition = -1;
            }
        });
    }


    private String getSoundTypeName(int ringtoneType) {
        int id = 0;
        // Maps a RingtoneManager type to a display string; any other type throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }


    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata,
                               final TrackInfo trackInfo) {
        // The fetch state is cleared before posting, so a late cancel finds no task.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog swap runs on the handler's thread, so callbacks from background tasks
            // never touch dialogs directly.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    String s = item.description;
                    String t = "";
                    // With real metadata, a non-empty song title is appended to the item title
                    // after two line separators, e.g. "Station", blank line, "Song"; otherwise the
                    // item title alone is used.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        final String nl = System.getProperty("line.separator");
                        final StringBuilder sb = new StringBuilder();
                        if (metadata.getSongTitle().length() > 0) {
                            sb.append(item.title).append(nl).append(nl).append(metadata.getSongTitle());
                            trackInfoTitle = sb.toString();
                            sb.setLength(0);
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // The stream stats text lists online status (status 0 counts as offline),
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        sb.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(nl)
                                .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                                .append(nl)
                                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                                .append(nl)
                                .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                                .append(nl)
                                .append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        t = sb.toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = t;

                    // Without track info, artist, album and year become empty strings, which
                    // onPrepareDialog hides.
                    trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                    trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                    trackInfoYear = trackInfo != null ? trackInfo.year : "";
                    trackInfoDescription = s;
                    // Scroll goes back to the top for each newly shown track.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    String action = "Show Track Info";
                    // The analytics label is picked by isNewBadHtml for the item's uri.
                    if (isNewBadHtml(item.uri)) {
                        Analytics.trackEvent("Radio", action, "Valid 7.html");
                    }
                    else {
                        Analytics.trackEvent("Radio", action, "Invalid 7.html");
                    }
                }
            });
        }
    }


    /**
     * Gives the title plus the non-empty album, artist and year in parentheses, e.g. "Song (Album,
     * Artist, 1999)", or "Song (1999)" with only a year. A web link's uri is appended after a
     * space. Without a title, the uri alone is used. A non-empty result is wrapped in
     * R.string.listening_to.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";

        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                // Example: no album, artist "Ann", year "1999" gives "Song (Ann, 1999)"; with no
                // album, artist or year the title stands alone.
                if (hasAlbum || hasArtist || hasYear) {
                    listeningText = title;
                    listeningText = listeningText + " (";
                    if (hasAlbum) {
                        listeningText = listeningText + album;
                        if (hasArtist) {
                            listeningText = listeningText + ", " + artist;
                        }
                        if (hasYear) {
                            listeningText = listeningText + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        listeningText = listeningText + artist;
                        if (hasYear) {
                            listeningText = listeningText + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        listeningText = listeningText + year;
                    }
                    listeningText = listeningText + ")";
                }
                else {
                    listeningText = title;
                }

                // A shareable uri is appended after a space whenever there is a title.
                if (item.hasShareableUri()) {
                    if (listeningText.length() > 0) {
                        listeningText = listeningText + " ";
                    }
                    listeningText = listeningText + item.uri;
                }
            }
            else {
                // Without a title a non-empty uri is used alone; it is not checked for
                // shareability here.
                final String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }

        // An empty result stays empty, so callers can fall back to the app name.
        return listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : "";
    }


    private boolean isNewBadHtml(String filename) {
        // A null name is never new; otherwise anything but the remembered uri counts as new,
        // including every uri while none is remembered.
        return filename != null && !filename.equals(lastBadHtml);
    }


    private boolean fileExists(String fileName) {
        // True only with a bound cache service and a non-empty name whose resolved path exists on
        // disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }


    /**
     * Runs through every playlist item on a background thread, makes cache records agree with
     * files on disk and with what the service plays, and reports whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set before execute; the task reads the activity's playlist and services from its
         * background thread through it.
         */
        Radio238884 activity;


        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            if (playlist != null && activity.cacheService != null) {
                // Queued downloads start only when NetworkState allows it at the time of the sync.
                final boolean autoDownload = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    final boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currItem = null;
                    // When the service holds another list, the current item is AudioItem.empty(),
                    // and later checks also require playlistIsCurrent.
                    if (playlistIsCurrent) {
                        currItem = audioService.getCurrentItem();
                    }
                    else {
                        currItem = AudioItem.empty();
                    }
                    final AudioItem currentItem = currItem;

                    final int numItems = playlist.size();
                    String audioFilePath = null;
                    // The loop checks isCancelled on each pass so onStop can end it between items.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            audioFilePath = item.uri;

                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(audioFilePath)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioFilePath);

                                // A cached flag survives only with the file present. A DOWNLOADED
                                // entry gains the flag under the same condition, and otherwise
                                // falls back to NONE.
                                if (cacheItem.pinned) {
                                    if (!activity.fileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(audioFilePath, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.fileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(audioFilePath, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(audioFilePath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED record starts its download when allowed, but only for
                                // downloadable items that are not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistIsCurrent || !isCurrentItem) {
                                        activity.cacheService.setStatus(audioFilePath, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // PAUSED while paused; other states leave its record alone.
                            if (playlistIsCurrent && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    activity.cacheService.setStatus(audioFilePath, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    activity.cacheService.setStatus(audioFilePath, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the service only the file checks run; playback records are left as
                    // they are.
                    final int numItems = playlist.size();
                    String audioFilePath = null;
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            audioFilePath = item.uri;

                            if (activity.cacheService.isTracked(audioFilePath)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioFilePath);
                                if (cacheItem.pinned) {
                                    if (!activity.fileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(audioFilePath, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.fileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(audioFilePath, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(audioFilePath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService svc = activity.cacheService;
            }

            return changed;
        }


        @Override
        protected void onPostExecute(Object result) {
            // Redraws the list only when records changed and the task was not cancelled.
            final boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }


        @Override
        protected void onCancelled() {
        }
    }


    /**
     * Applies service broadcasts to the controls, but only while the service holds this activity's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!playlistIsCurrent()) {
                return;
            }

            if ("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.jaldelix.bestradioapp.extra.STATE");
                int playerType = intent.getIntExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name; Enum.valueOf rejects anything
                // else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Stopped:
                        // The seek bar is looked up only here, so other code sees it only after a
                        // Stopped broadcast.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // Stopped, Preparing and Playing all stop the blinker and leave the time
                        // visible, so it never stays hidden mid-blink.
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Clear the status text unless it already shows the no-track message
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        // Preparing shows the new now-playing text and the pause button before
                        // audio starts.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Playing refreshes title and time and restarts the position loop through
                        // refreshPlaybackUi.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Paused shows play and starts the blinking time display.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // Rows are redrawn after every state change so per-row state indicators match the
                // service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED".equals(action)) {
                // A position broadcast updates the seek bar if one was found, and the time text in
                // any case.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.jaldelix.bestradioapp.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text becomes the no_track string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Clear the status text unless it already shows the no-track message
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.jaldelix.bestradioapp.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message changes nothing.
                String error = intent.getStringExtra("com.jaldelix.bestradioapp.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }


    /**
     * Handles playlist manager outcomes: adopts loaded or expanded lists, falls back to expansion
     * when loading fails, and clears the spinner when expansion ends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jaldelix.bestradioapp.Radio238884.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares the service's
                // list with the old one: true when the service has none or holds the list being
                // replaced.
                final boolean playListChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist loaded = Radio238884_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the current list in place.
                if (loaded != null) {
                    // Repeat is taken from getRepeatMode() and shuffle from getPlaylistMode() on
                    // every adoption.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing first carries the service's current track and state into the new
                    // list before the adapter shows it.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // A loaded list is saved back right away through the manager.
                    savePlaylist();
                    // A service that had no list or had the old one now gets the new instance, so
                    // both sides share one list.
                    if (playListChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // A service already paused on this list restarts the blinking time display.
                    if (audioService != null) {
                        if (playlistIsCurrent()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.jaldelix.bestradioapp.Radio238884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that yields nothing, e.g. a missing or too old file, falls back to a
                // fresh expansion.
                expandPlaylist();
            }
            else if ("com.jaldelix.bestradioapp.Radio238884.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as a load, except no save, since expandPlaylist asked the manager
                // to save after expanding.
                final boolean playListChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist expanded = Radio238884_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (playListChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is cleared even when no expanded list is available.
                hideRefreshItem();
            }
            else if ("com.jaldelix.bestradioapp.Radio238884.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.jaldelix.bestradioapp.Radio238884.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING has an
                    // effect, clearing the spinner.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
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
            }
            else if ("com.jaldelix.bestradioapp.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
