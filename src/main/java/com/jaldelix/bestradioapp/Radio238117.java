package com.jaldelix.bestradioapp;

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
 * The activity handles its own control buttons as the click listener, and refreshTrackList passes
 * it to AudioListAdapter as both the row-click and the context-menu listener, so row taps arrive
 * in onItemClick and row menus in onCreateContextMenu.
 */
public class Radio238117 extends AndromoActivity implements View.OnClickListener,
AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
  //
  // Private fields
  //

  private static boolean firstRun = true;
  /**
   * Static, so one checker is shared by every instance of this activity; isParentReachable asks it
   * about "material" on each call.
   */
  private static AndromoActivity.ParentReachability materialChecker = new AndromoActivity.ParentReachability();
  /**
   * Set only by onToolbarSwatchReady when it receives a colour other than -1, and then applied as
   * the background of the controls layout.
   */
  private int controlsBackgroundColor;
  /**
   * Last text passed to setTrackTitle. It is saved and restored under "StatusText", and the
   * Stopped and now-playing handlers compare it with the no_track string to decide whether to
   * blank the title.
   */
  private String statusText;
  /**
   * Filled from the binder in onServiceConnected and cleared in onDestroy. Most methods test it
   * for null, because clicks, menu items and broadcasts can arrive before the bind completes.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Holds the return value of bindService in onStart. It is set again on connect, and cleared on
   * disconnect and in onStop, so onStart binds the cache service at most once while it is set.
   */
  private boolean cacheServiceBound;
  /**
   * Null until the cache service connects and after onStop. Download, delete and reset actions
   * call it directly when it is set and otherwise send intents to AudioCacheService.
   */
  private AudioCacheService audioCacheService;
  /**
   * Each receiver reference is non-null only while it is registered with broadcastManager, which
   * keeps onStart from registering it a second time.
   */
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * A new task starts each time the cache service connects, and onStop cancels it so that it stops
   * walking the playlist.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills it and onSaveInstanceState
   * reads its scroll position from it.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog. It is saved while the dialog shows, applied after the
   * description is set, and reset to 0 whenever new info is shown.
   */
  int trackInfoScrollY;
  /**
   * The track info strings are filled by setTrackInfo and shown by onPrepareDialog; a null or
   * empty value hides that section, except the title, which falls back to track_has_no_title.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched. It is non-null from the context-menu pick until
   * showTrackInfo runs, and it is saved so that a recreated activity restarts the fetch.
   */
  AudioItem trackInfoItem;
  /**
   * The fetch now running; cancelling the progress dialog and onDestroy both cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Uri of the last live stream whose StreamInfoTask answered with TrackMetadata.empty(). A later
   * info request for that same uri skips the stream query and shows empty metadata at once.
   */
  volatile String lastBadHtml;
  /**
   * True when Playlist.isExpandable holds for the track type and file arrays; the list is then
   * loaded, expanded and saved by Radio238117_PlaylistManager rather than built in place.
   */
  private boolean playlistExpandable;
  /**
   * Set in onCreate for a fresh launch not opened from the notification, and consumed once by
   * onServiceConnected or refreshTrackList, whichever runs with both a playlist and a service.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Menu item whose action view shows the refresh progress. It is null before the menu is created
   * and when the refresh entry is removed.
   */
  private MenuItem refreshItem;
  /**
   * Records a request to show refresh progress that came before refreshItem existed;
   * onCreateOptionsMenu honours it once the item is found.
   */
  private boolean progressPending;
  /**
   * Keeps the refresh entry in the options menu. It is set for expandable playlists and survives
   * recreation through the saved state.
   */
  private boolean needRefresh;
  /**
   * True while track info dialog 2 is on screen; both of its dismiss paths clear it, and it is
   * saved so the dialog data is kept across recreation.
   */
  boolean showingTrackInfo;
  /**
   * The list shown in the RecyclerView. It can be swapped for the service's instance when isSameAs
   * holds, or for the list that the playlist manager loads or expands.
   */
  private Playlist playlist;
  private AsyncInfoTask cacheSession;
  /**
   * The control views are looked up lazily; onStop clears seekBar and trackTitleView so that the
   * next use looks them up again.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Stays -1 until onCreate fills it from AppUtils.getDefaultIndex; the share paths pass it to
   * AppUtils.getAppName for the fallback text.
   */
  int appNameResId = -1;
  /**
   * Context-menu group (1 ringtone, 2 notification, 3 alarm) and row position waiting on a
   * permission answer; both are -1 when nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestArg = -1;
  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayerType playerMode = PlayerType.STREAM;
  /**
   * A single reused Toast, so rapid toggles replace its text instead of queueing new toasts.
   */
  private Toast toast = null;
  /**
   * Starting value only; applyToolbarColors replaces it when a colour is passed in or the toolbar
   * theme attribute resolves to a non-zero id.
   */
  private int controlsColor = -536870913;
  private int controlsAltColor = -536870913;
  /**
   * playerBinding is set when bindService is called and playerBound when the connection arrives;
   * onStart binds only when neither is set, and onStop clears both.
   */
  private boolean playerBound = false;
  private boolean playerBinding = false;
  /**
   * These flags gate the ringtone, notification, alarm and share entries, both when the context
   * menu is built and when an entry is chosen.
   */
  private boolean canRingtone = false;
  private boolean canNotification = false;
  private boolean canAlarm = false;
  private boolean canShare = false;
  private boolean shareActionEnabled = false;
  /**
   * Flipped on each blink tick to alternate the time view between visible and invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so posted work runs on the thread that built it; the track info
   * callbacks use it to reach the dialogs.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Row index from the "AutoPlayTrack" extra, or -1 when none is given. It is played once a
   * playlist and the service are both present and is then reset to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Receives the player service binding and decides whose playlist the service keeps.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The service instance is taken from the binder's serviceRef and can be null, which the
      // checks below allow for.
      Radio238117.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      Radio238117.this.playerBound = true;
      // The UI is refreshed before any playlist is adopted, so it shows whatever the service
      // already plays if that list isSameAs ours.
      Radio238117.this.updatePlaybackUi();

      // Resumes the blinking time display when the service is paused on this activity's list.
      if (Radio238117.this.audioService != null && Radio238117.this.isPlaylistActive() &&
          Radio238117.this.audioService.getState() == AudioService.PlaybackState.Paused) {
        Radio238117.this.startBlinking();
      }

      if (Radio238117.this.playlist != null && Radio238117.this.audioService != null) {
        Playlist servicePlaylist = Radio238117.this.audioService.getPlaylist();

        // A null or empty service playlist is replaced with ours (else branch). A non-empty one is
        // adopted only when isSameAs holds. A different non-empty list is left playing and our list
        // stays local.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // Adopt the service's playlist if it is the same one
          if (Radio238117.this.playlist.isSameAs(servicePlaylist)) {
            Radio238117.this.playlist = servicePlaylist;
            // Sets the same player type 3 that the bind intent in onStart carries.
            Radio238117.this.audioService.playerType = 3;
            Radio238117.this.audioService.setAutoPlay(false);
            // The adapter is pointed at the adopted instance so that the rows show the service's
            // current index and state.
            AudioListAdapter adapter = (AudioListAdapter) Radio238117.this.recyclerView.getAdapter();

            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // Hands our list to the idle service, but playback does not start here; the auto-play
          // checks below decide that.
          Radio238117.this.audioService.setPlaylist(Radio238117.this.playlist);
          Radio238117.this.audioService.playerType = 3;
          Radio238117.this.audioService.setAutoPlay(false);
        }

        // An explicit AutoPlayTrack index takes priority over the generic auto-play, and both
        // requests are cleared so that they fire once.
        if (Radio238117.this.autoPlayTrack >= 0) {
          Radio238117.this.playTrack(Radio238117.this.autoPlayTrack);
          Radio238117.this.autoPlayTrack = -1;
          Radio238117.this.autoPlayPending = false;
          return;
        }

        if (Radio238117.this.autoPlayPending) {
          // By Java precedence this reads isStopped() || (isPaused() && different list), so track
          // 0 starts when the service is stopped, or when it is paused on another playlist. Paused
          // on our own list, it is left alone.
          if (Radio238117.this.audioService.isStopped() || Radio238117.this.audioService.isPaused()
              && !Radio238117.this.playlist.isSameAs(Radio238117.this.audioService.getPlaylist())) {
            Radio238117.this.playTrack(0);
          }
          // Cleared even when no track was started, so a later reconnect does not try again.
          Radio238117.this.autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
      Radio238117.this.playerBound = false;
    }
  };

  /**
   * Receives the cache service binding and starts a cache sync pass against the current playlist.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      Radio238117.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      Radio238117.this.cacheServiceBound = true;
      // The cache file is switched before the activity's own cache file is loaded, so
      // CacheSyncTask reads state that is already loaded.
      Radio238117.this.audioCacheService.switchFile("audio_cache.dat");
      Radio238117.this.audioCacheService.loadFile("Radio238117_cache.dat");
      // A new task runs for each connection; its background work reads audioCacheService,
      // audioService and playlist through this activity reference.
      Radio238117.this.cacheSyncTask = new CacheSyncTask();
      Radio238117.this.cacheSyncTask.activity = Radio238117.this;
      Radio238117.this.cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      Radio238117.this.cacheServiceBound = false;
      // Both the bound flag and the session are dropped when the service goes away unexpectedly.
      Radio238117.this.cacheSession = null;
    }
  };

  // Toggles the current time display while playback is paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // currentTimeView is found lazily by setCurrentTime, so ticks before that lookup do nothing.
      if (Radio238117.this.currentTimeView != null) {
        if (Radio238117.this.blinkVisible) {
          Radio238117.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Radio238117.this.currentTimeView.setVisibility(View.INVISIBLE);
        }

        // Starting from false, the first tick hides the time and sets the flag to true, and the
        // next tick shows it again, giving a steady blink while paused.
        Radio238117.this.blinkVisible = !Radio238117.this.blinkVisible;
      }
    }
  });

  // Updates the seek bar and current time once a second while playing
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      // Seek bar and time are read from the service position; -1 means the service has no
      // position, and the display then shows "0:00".
      if (Radio238117.this.audioService != null) {
        if (Radio238117.this.seekBar != null) {
          int position = Radio238117.this.audioService.getPosition();

          if (position != -1) {
            Radio238117.this.seekBar.setProgress(position);
            Radio238117.this.setCurrentTime(TimeFormatter.format(position));
          } else {
            Radio238117.this.seekBar.setProgress(position);
            Radio238117.this.setCurrentTime("0:00");
          }

          if (Radio238117.this.audioService.isPlaying()) {
            // Reschedules itself one second later only while playing, so a pause or stop ends the
            // loop; onStop removes any pending run.
            Radio238117.this.seekBar.postDelayed(Radio238117.this.progressUpdater, 1000L);
          }

          return;
        }

        // Without a seek bar only the time text is updated, on the same one-second schedule posted
        // to the time view.
        int position = Radio238117.this.audioService.getPosition();

        if (position != -1) {
          Radio238117.this.setCurrentTime(TimeFormatter.format(position));
        } else {
          Radio238117.this.setCurrentTime("0:00");
        }

        if (Radio238117.this.audioService.isPlaying()) {
          Radio238117.this.currentTimeView.postDelayed(Radio238117.this.progressUpdater, 1000L);
        }
      }
    }
  };

  //
  // Constants
  //

  private static final String LIST_INDEX_KEY = "listIndex";
  /**
   * Keys in the activity's getPreferences file written by savePlaybackState; refreshTrackList
   * reads listIndex back to restore the scroll position.
   */
  private static final String CURRENT_TRACK_KEY = "currentTrack";

  //
  // Overridden methods
  //

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Get our broadcast manager
    this.broadcastManager = LocalBroadcastManager.getInstance(this);

    // Configure the Toolbar
    setToolbarTitle(R.string.Radio238117_activity_title);

    // Inflate the music controls into the view stub
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

    // The stub is swapped for radio_controls, and the stub is hidden if inflating produced no
    // view.
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.radio_controls);
      // With View.NO_ID the inflated controls keep the id from their own layout.
      viewStub.setInflatedId(View.NO_ID);

      if (viewStub.inflate() == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    // Grab the basic controls if present
    if (this.playButton == null) {
      // Each button is looked up once and wired to onClick, which dispatches by view id.
      this.playButton = (ImageButton) findViewById(R.id.play);
    }

    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    if (this.stopButton == null) {
      this.stopButton = (ImageButton) findViewById(R.id.stop);
    }

    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }

    // Get the RecyclerView
    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

    // Use this setting to improve performance if you know that changes
    // in content do not change the layout size of the RecyclerView
    this.recyclerView.setHasFixedSize(true);

    // Use a linear layout manager
    this.layoutManager = new LinearLayoutManager(this);
    // The list is linear; savePlaybackState and refreshTrackList use this same layout manager to
    // save and restore the first visible row.
    this.recyclerView.setLayoutManager(this.layoutManager);

    // Filled only while still -1, so a value already set is kept.
    if (this.appNameResId == -1) {
      // Get the fallback ID used for the share text
      this.appNameResId = AppUtils.getDefaultIndex(this);
    }

    // True when the activity is recreated with the info dialog showing or with a fetch pending; it
    // then makes the playlist load ignore cached state (max age 0).
    boolean getTrackInfo;

    if (savedInstanceState != null) {
      getTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = getTrackInfo;
      // The last failing stream uri is restored so that info requests for it keep skipping the
      // stream query.
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

      // A fetch that was running when the state was saved also counts as wanting track info.
      if (this.trackInfoItem != null) {
        getTrackInfo = true;
      }

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");

      // Puts the saved now-playing text back on the title view before the service reconnects.
      if (this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }

      // Set the flag to start the refresh indicator when the action binds.
      this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

      // Set the flag if a refresh item will need to be created
      this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

      // Get the "playlist is expandable" flag
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      // A fresh launch has no dialog to restore, so the playlist load may use a day-old cached
      // copy.
      getTrackInfo = false;
    }

    boolean fromNotification = false;

    Intent intent = this.getIntent();

    if (intent != null) {
      // A track index passed by the launching intent; -1 means no specific track.
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

      // Find out if we're coming from the notification
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Auto-play is armed only on a fresh launch not opened from the notification, so rotation or a
    // return through the notification does not restart playback.
    this.autoPlayPending = (savedInstanceState == null && !fromNotification);

    // Create a playlist
    if (!Radio238117_PlaylistManager.isLoading(this)) {
      // Check if an external resource list can be used
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio238117_track_types, R.array.Radio238117_track_files);

      // The manager is not loading yet, so the list source is chosen here.
      if (this.playlistExpandable) {
        this.needRefresh = true;

        // Load from the playlist manager
        // If cached info can be displayed, load normally
        // Otherwise, force out-of-date status to restart the cache cycle.
        final long maxAgeMilliseconds = ((this.showingTrackInfo || getTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
        // PlaylistManagerReceiver start an expansion.
        loadPlaylist(maxAgeMilliseconds);
      } else {
        // Use built-in lists
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Asset file names are resolved under this folder, both when reading asset track info and
        // when sending an item to SetRingtoneService.
        expander.folder = "Radio238117/radio_playlist_813003_740234_238117";

        // Tracks are built from four parallel resource arrays: files, titles, descriptions and
        // types.
        Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Radio238117_track_files,
            R.array.Radio238117_track_titles, R.array.Radio238117_track_descriptions,
            R.array.Radio238117_track_types);
        trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        trackExpander.shuffleMode = this.getShuffleMode();
        trackExpander.repeatMode = this.getRepeatMode();
        // The class name is used as the playlist id, the same id that expandPlaylist gives its
        // list.
        trackExpander.id = this.getClass().getName();

        this.playlist = trackExpander.build();

        // Creates the adapter and runs any pending auto-play if the service is already bound.
        this.refreshTrackList();
      }
    } else {
      // Should we use the external resource list?
      if (savedInstanceState == null) {
        // While the manager is already loading, the flags are recomputed only on a fresh launch;
        // otherwise the saved state has already supplied them.
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio238117_track_types, R.array.Radio238117_track_files);
        this.needRefresh = this.playlistExpandable;
      }

      // Check if expanding will take place
      if (Radio238117_PlaylistManager.isExpanding(this)) {
        // Turn on the progress bar immediately if the options menu exists
        this.showRefreshAction();
      }
    }

    // Hardware volume keys control the music stream
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // The content ad is placed into contentAdLayout; onDelayedAdLoad repeats this call.
    AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

    final WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
    final Display display = windowManager.getDefaultDisplay();

    if (display != null) {
      // Rotation of the default display, recorded when the activity is created.
      this.displayRotation = display.getRotation();
    }

    // Set the control colors from the toolbar theme
    this.applyToolbarColors(-1);
  }

  /**
   * Builds the two managed dialogs: 2 is the track info view and 3 is the progress spinner shown
   * while the info is fetched.
   */
  @Override
  protected Dialog onCreateDialog(final int dialogId) {
    switch (dialogId) {
      case 2: {
        // Track info dialog
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        // Both OK and cancel clear showingTrackInfo, so a dismissed dialog is not restored after
        // recreation.
        return new AlertDialog.Builder(this)
        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            Radio238117.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Radio238117.this.showingTrackInfo = false;
          }
        }).create();
      }

      // The spinner is indeterminate; onPrepareDialog for id 3 starts the actual fetch each time
      // the dialog is shown.
      case 3: {
        // Progress dialog while getting track info
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Cancelling stops the fetch and forgets the item, and removeDialog discards the
            // dialog instance so that the next request builds a new one.
            if (Radio238117.this.trackInfoTask != null) {
              Radio238117.this.trackInfoTask.cancel(true);
              Radio238117.this.trackInfoTask = null;
              Radio238117.this.trackInfoItem = null;
              Radio238117.this.removeDialog(3);
            }
          }
        });
        return progressDialog;
      }

      default:
        // Any other id goes to the superclass.
        return super.onCreateDialog(dialogId);
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // Repeats the content ad placement from onCreate once the delayed ad load fires.
    AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the list scroll position and the current track whenever the activity leaves the
    // foreground.
    this.savePlaybackState();
    this.retainingInstance = false;
  }

  @Override
  protected void onDestroy() {
    // Stops any pending info fetch so that its callback finds no work, and stops the blinking
    // timer.
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }

    this.trackInfoItem = null;
    this.audioService = null;
    if (this.blinker != null) {
      this.blinker.stop();
    }

    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks the instance as retained for a configuration change; onPause clears the mark again.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Always call the superclass so it can restore the view hierarchy
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Always call the superclass so it can save the view hierarchy state
    super.onSaveInstanceState(savedInstanceState);

    // Save the track info item if there is one
    if (this.trackInfoItem != null) {
      // Saved only when a fetch is pending; onCreate treats a restored item as a request to show
      // track info.
      savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }

    savedInstanceState.putString("LastBad7Html", this.lastBadHtml);

    // Save the pending track info flag
    savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

    // The scroll position is read from the live dialog only while it is shown; otherwise the last
    // stored trackInfoScrollY is not written.
    if (this.showingTrackInfo && this.trackInfoView != null) {
      final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    // Always save the track info strings as well since they could have been grabbed
    // without a show yet.
    savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

    // Save the indeterminate progress flag
    savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressPending);

    // Save the "need refresh option" flag
    savedInstanceState.putBoolean("NeedRefreshAction", this.needRefresh);

    // Save the "playlist is expandable" flag
    savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

    // Save the now playing text
    savedInstanceState.putString("StatusText", this.statusText);
  }

  /**
   * On return from the background an expandable list is refreshed according to the manager's
   * stored status.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    // Expand the playlist if expired
    if (this.playlistExpandable) {
      // Refreshes the ads as part of this return path.
      AdManager.refresh();
      final PlaylistStatus status = Radio238117_PlaylistManager.getStoredStatus(this);

      // An already expanded list is expanded again; a saved list is reloaded, allowing a copy up
      // to a day old; other statuses leave the list as it is.
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }

      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The player type preference is read again on every start.
    this.playerMode = PodcastPreferences.getPlayerType(this);

    // Bind to the player service
    if (!this.playerBound && !this.playerBinding) {
      // Set before bindService so that a second onStart before the connection arrives does not
      // bind twice.
      this.playerBinding = true;

      // Starts the service with action START and player type 3, binding with BIND_AUTO_CREATE so
      // the service is created if needed.
      final Intent intent = new Intent("com.jaldelix.bestradioapp.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);

      this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Bind to the cache service beside the player; onStop unbinds it.
    if (!this.cacheServiceBound) {
      // The cache service is bound in parallel with the player, and its return value becomes the
      // bound flag.
      this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection,
          Context.BIND_AUTO_CREATE);
    }

    // Bind to the player state/track broadcast receiver
    if (this.audioServiceReceiver == null) {
      // The player reports state, now-playing text, position, track changes and errors through
      // these five local broadcasts.
      IntentFilter filter = new IntentFilter("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED");
      filter.addAction("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED");
      filter.addAction("com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED");
      filter.addAction("com.jaldelix.bestradioapp.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      // Registered with the local broadcast manager, so only broadcasts sent inside this app reach
      // it.
      this.audioServiceReceiver = new AudioServiceReceiver();

      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }

    // Bind to the ringtone broadcast receiver
    if (this.setRingtoneReceiver == null) {
      // Results from SetRingtoneService arrive as RINGTONE_SET or ERROR.
      IntentFilter filter = new IntentFilter("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.jaldelix.bestradioapp.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      this.setRingtoneReceiver = new SetRingtoneReceiver();

      if (this.setRingtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }

    // Bind to the playlist manager broadcast receiver
    if (this.playlistManagerReceiver == null) {
      // Receives the playlist manager's load, save, expand and error results.
      IntentFilter filter = new IntentFilter("com.jaldelix.bestradioapp.Radio238117.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.jaldelix.bestradioapp.Radio238117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.jaldelix.bestradioapp.Radio238117.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.jaldelix.bestradioapp.Radio238117.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.jaldelix.bestradioapp.Radio238117.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      this.playlistManagerReceiver = new PlaylistManagerReceiver();

      if (this.playlistManagerReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }

    // Brings the controls up to date when the player was already bound.
    this.updatePlaybackUi();
  }

  @Override
  protected void onStop() {
    // Tears down what onStart set up, in the order: save, cancel, unbind services, unregister
    // receivers, clear views.
    super.onStop();

    // Save the playlist in case anything has changed
    if (this.playlistExpandable &&
        !Radio238117_PlaylistManager.isSaving(this)) {
      // The current list is handed to the manager for saving unless a save is already running.
      this.savePlaylist();
    }

    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      // Cancelling stops the background loop between items and suppresses the adapter refresh in
      // onPostExecute.
      this.cacheSyncTask = null;
    }

    // Unbind from the player service
    if (this.playerBound || this.playerBinding) {
      // Unbinds if bound or binding, and clears playerBinding so the next onStart binds again.
      this.unbindService(this.playerConnection);
      // Clears playerBinding as well, so the next onStart binds again even if no connection ever
      // arrived.
      this.playerBound = false;
      this.playerBinding = false;
    }

    // Unbind from the cache service
    if (this.cacheServiceBound) {
      this.unbindService(this.cacheConnection);
      this.cacheServiceBound = false;
      // Dropping the cache reference makes menu actions fall back to intents sent to
      // AudioCacheService.
      this.audioCacheService = null;
    }

    // Unbind from player tracking events
    if (this.audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    // Unbind from ringtone events
    if (this.setRingtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }

    // Unbind from playlist manager events
    if (this.playlistManagerReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }

    if (this.currentTimeView != null) {
      // Removes the pending one-second progress update.
      this.currentTimeView.removeCallbacks(this.progressUpdater);
    }
    // Clear references
    this.trackTitleView = null;
    // The views are looked up again on next use, after the activity restarts.
    this.seekBar = null;

    // Clears the refresh spinner and any deferred request for it.
    this.hideRefreshAction();
  }

  /**
   * Receives the toolbar's background and text colours; -1 for the background means there is no
   * colour to apply.
   */
  @Override
  protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
    if (backgroundColor != -1) {
      this.controlsBackgroundColor = backgroundColor;
      // The controls layout is looked up by the music_controls id; if no view carries it, only the
      // text and icon colours are applied.
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

      if (controls != null) {
        controls.setBackgroundColor(this.controlsBackgroundColor);
      }
    }

    // The text colour is passed on, and applyToolbarColors resolves one from the theme if it is
    // -1.
    this.applyToolbarColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    // All variants of this activity use the shared audio_main layout.
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    // The analytics title and type are the activity title string and "Radio".
    return getString(R.string.Radio238117_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The names of parent activity classes come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // The parent counts as reachable when the shared checker reports "material" reachable for this
    // activity.
    return materialChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    // Starts from the full radio list menu and removes the share and refresh entries when their
    // flags are off.
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // When sharing is enabled the entry is pinned to the toolbar with the share icon.
    if (this.shareActionEnabled) {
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

    // refreshItem is captured here, which is the point where a deferred showRefreshAction can
    // finally attach its spinner.
    if (this.needRefresh) {
      this.refreshItem = menu.findItem(R.id.refresh);

      if (this.progressPending) {
        this.showRefreshAction();
      }
    } else {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Passes the inflater to the superclass overload, which adds its own entries.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Process based on which menu item was selected.
    boolean itemHandled;

    switch (item.getItemId()) {
      // This screen has no current-track view, so the entry only shows a toast.
      case R.id.goto_current_track: {
        // Indicate that there is no current track
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        itemHandled = true;
        break;
      }

      // Saves the scroll position and current track before expanding, since expanding replaces the
      // list.
      case R.id.refresh: {
        // Refresh the current list
        this.savePlaybackState();
        this.expandPlaylist();
        getEventName();
        this.getActivityTitleForAnalytics();
        // The refresh is logged twice: once labelled with this activity and once without a label.
        Analytics.trackEvent("Radio", "Refresh", "Radio238117");
        Analytics.trackEvent("Radio", "Refresh", null);
        itemHandled = true;
        break;
      }

      // Each repeat entry needs a playlist; without one itemHandled is false and the item goes to
      // the superclass.
      case R.id.repeat_mode_all: {
        // Set repeat mode to all tracks
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          itemHandled = true;
        } else {
          itemHandled = false;
        }

        break;
      }

      case R.id.repeat_mode_off: {
        // Turn off repeat mode
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
          itemHandled = true;
        } else {
          itemHandled = false;
        }

        break;
      }

      case R.id.repeat_mode_single: {
        // Set repeat mode to single track
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          itemHandled = true;
        } else {
          itemHandled = false;
        }

        break;
      }

      // Builds share text from the service when it is active, else from the list's current item,
      // else from the app name.
      case R.id.share: {
        // Share what's playing
        String text = "";

        // The text is built from the service's title when it is not the no_track text, followed by
        // a space and the track uri when hasShareableUri is true. Without a service track, the list's
        // current item is formatted instead.
        if (this.audioService != null && this.audioService.isActive()) {
          String title = this.audioService.getNowPlayingText();

          if (title != null && title.length() > 0 &&
              !title.equals(this.getString(R.string.no_track))) {
            // For a service title "Song" and a shareable uri u, the text becomes
            // listening_to("Song") followed by a space and u.
            text = this.getString(R.string.listening_to, title);
          }

          final AudioItem currentItem = this.audioService.getCurrentItem();

          if (currentItem != null && currentItem.hasShareableUri()) {
            if (text.length() > 0) {
              text = text + " ";
            }

            text = text + currentItem.uri;
          }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          // formatNowPlaying already wraps its result in listening_to, or returns "" when there is
          // nothing to show.
          text = formatNowPlaying(this.playlist.getCurrentItem());
        }

        if (text.length() == 0) {
          // The final fallback names the app itself.
          text = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId));
        }

        Intent shareIntent = new Intent();

        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        // The plain text is sent with ACTION_SEND and no chooser wrapper.
        this.startActivity(shareIntent);

        itemHandled = true;
        break;
      }

      // After the mode is changed, itemHandled stays false, so the item is also passed to the
      // superclass.
      case R.id.shuffle_mode_off: {
        // Turn off shuffle mode
        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        itemHandled = false;
        break;
      }

      case R.id.shuffle_mode_on: {
        // Turn on shuffle mode
        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        itemHandled = false;
        break;
      }

      case R.id.stop: {
        // Stop the audio player
        if (this.audioService != null) {
          // Stopping goes through a service start command built from the service's own stop
          // action.
          final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
        itemHandled = true;
        break;
      }

      default: {
        itemHandled = false;
        break;
      }
    }

    if (!itemHandled) {
      return super.onOptionsItemSelected(item);
    }

    return true;
  }

  @Override
  public void onClick(final View view) {
    if (view != null) {
      final int clickId = view.getId();

      // Play hands our list to the service even if it is playing a different list, then starts the
      // current index.
      if (clickId == R.id.play) {
        // Play action
        if (this.audioService != null) {
          // Set the audio service to the correct playlist
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 3;

          // Start the player service
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

          // The list's current index is sent, or 0 when there is no list.
          intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
          this.startService(intent);

          getEventName();
          this.getActivityTitleForAnalytics();

          Analytics.trackEvent("Radio", "Play", "Radio238117");
        }
      } else if (clickId == R.id.pause) {
        // Pause action
        if (this.audioService != null) {
          // Pause goes through a service start command built from the service's pause action.
          final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
      } else if (clickId == R.id.stop) {
        // Stop the audio player
        if (this.audioService != null) {
          final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
      } else if (clickId == R.id.prev) {
        // Previous action
        if (this.isPlaylistActive()) {
          // When the service plays our list, previous goes through the service; otherwise only the
          // local index moves and the rows are redrawn.
          final Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
          startService(intent);
        } else if (this.playlist != null) {
          this.playlist.previous();
          final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (clickId == R.id.next) {
        // Next action
        if (this.isPlaylistActive()) {
          final Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
          startService(intent);
        } else if (this.playlist != null) {
          // Without an active service the list advances locally in MANUAL mode.
          this.playlist.advance(Playlist.AdvanceMode.MANUAL);
          final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (clickId == R.id.indicator_shuffle) {
        // Toggle shuffle
        final Playlist.ShuffleMode shuffleMode = this.getShuffleMode();

        // Anything other than SEQUENTIAL turns shuffle off, so the toggle always lands on one of
        // the two modes.
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
          this.getString(R.string.audio_shuffle_is_on));
        } else {
          this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
          this.getString(R.string.audio_shuffle_is_off));
        }
      } else if (clickId == R.id.indicator_repeat) {
        // Toggle repeat
        Playlist.RepeatMode repeatMode = this.getRepeatMode();

        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS and back to OFF, with a toast naming
        // the new mode.
        switch (repeatMode) {
          case OFF: {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
            this.getString(R.string.repeating_current_song));
            break;
          }

          case ONE_TRACK: {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
            this.getString(R.string.repeating_all_songs));
            break;
          }

          case ALL_TRACKS: {
            this.setRepeatMode(Playlist.RepeatMode.OFF,
            this.getString(R.string.repeat_is_off));
            break;
          }

          default:
            break;
        }
      }
    }
  }

  /**
   * Each entry uses its group id for the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
   * share) and the row position as its item id, which onContextItemSelected decodes.
   */
  @Override
  public void onCreateContextMenu(final ContextMenu menu, final int position) {
    // Set up the context menu for the item clicked.
    if (this.playlist != null && this.playlist.isValidIndex(position)) {
      final AudioItem item = this.playlist.getItem(position);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Track info is offered only when the row has an item, which also supplies the header
        // title.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also requires telephony, so devices without a phone radio do not see
      // it.
      if (this.canRingtone && this.hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (this.canNotification) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (this.canAlarm) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (this.canShare) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Negative positions, such as a row with no adapter position, are ignored.
   */
  @Override
  public void onItemClick(final int position) {
    if (position < 0) {
      return;
    }

    // Play a new track
    playTrack(position);
    getEventName();
    this.getActivityTitleForAnalytics();

    Analytics.trackEvent("Radio", "Play", "Radio238117");
  }

  /**
   * Fills dialog 2 from the stored strings, or starts the info fetch when dialog 3 is shown.
   */
  @Override
  protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);

    // Dialog 2 is filled only while showingTrackInfo is set and the view exists.
    if (dialogId == 2 && this.showingTrackInfo &&
        this.trackInfoView != null) {
      TextView dialogView = (TextView) this.trackInfoView.findViewById(R.id.title_text);

      if (dialogView != null) {
        // An empty or null title shows the track_has_no_title string instead.
        dialogView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle :
        this.getString(R.string.track_has_no_title));
      }

      // Each section has a heading, a divider line and a text view that are shown or hidden
      // together, depending on whether the stored string has text.
      View labelView = this.trackInfoView.findViewById(R.id.artist_heading);
      View lineView = this.trackInfoView.findViewById(R.id.artist_line);
      dialogView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

      if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
        if (labelView != null) {
          labelView.setVisibility(View.VISIBLE);
        }

        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }

        if (dialogView != null) {
          dialogView.setText(this.trackInfoArtist);
          dialogView.setVisibility(View.VISIBLE);
        }
      } else {
        if (labelView != null) {
          labelView.setVisibility(View.GONE);
        }

        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }

        if (dialogView != null) {
          dialogView.setVisibility(View.GONE);
        }
      }

      // The album section follows the same show-or-hide rule.
      labelView = this.trackInfoView.findViewById(R.id.album_heading);
      lineView = this.trackInfoView.findViewById(R.id.album_line);
      dialogView = (TextView) this.trackInfoView.findViewById(R.id.album_text);

      if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
        if (labelView != null) {
          labelView.setVisibility(View.VISIBLE);
        }

        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }

        if (dialogView != null) {
          dialogView.setText(this.trackInfoAlbum);
          dialogView.setVisibility(View.VISIBLE);
        }
      } else {
        if (labelView != null) {
          labelView.setVisibility(View.GONE);
        }

        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }

        if (dialogView != null) {
          dialogView.setVisibility(View.GONE);
        }
      }

      // The year section follows the same rule.
      labelView = this.trackInfoView.findViewById(R.id.year_heading);
      lineView = this.trackInfoView.findViewById(R.id.year_line);
      dialogView = (TextView) this.trackInfoView.findViewById(R.id.year_text);

      if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
        if (labelView != null) {
          labelView.setVisibility(View.VISIBLE);
        }

        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }

        if (dialogView != null) {
          dialogView.setText(this.trackInfoYear);
          dialogView.setVisibility(View.VISIBLE);
        }
      } else {
        if (labelView != null) {
          labelView.setVisibility(View.GONE);
        }

        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }

        if (dialogView != null) {
          dialogView.setVisibility(View.GONE);
        }
      }

      // The stream metadata section, built by setTrackInfo, follows the same rule.
      labelView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
      dialogView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

      if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
        if (labelView != null) {
          labelView.setVisibility(View.VISIBLE);
        }

        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }

        if (dialogView != null) {
          dialogView.setText(this.trackInfoShoutcast);
          dialogView.setVisibility(View.VISIBLE);
        }
      } else {
        if (labelView != null) {
          labelView.setVisibility(View.GONE);
        }

        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }

        if (dialogView != null) {
          dialogView.setVisibility(View.GONE);
        }
      }

      // The description section follows the same rule and also restores the scroll position.
      labelView = this.trackInfoView.findViewById(R.id.description_heading);
      lineView = this.trackInfoView.findViewById(R.id.description_line);
      dialogView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

      if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
        if (labelView != null) {
          labelView.setVisibility(View.VISIBLE);
        }

        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }

        if (dialogView != null) {
          dialogView.setText(this.trackInfoDescription);
          dialogView.setVisibility(View.VISIBLE);

          final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

          if (scrollView != null) {
            // The scroll is posted so that it runs after the new text is laid out; restoring it at
            // once would scroll content that is not measured yet.
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, Radio238117.this.trackInfoScrollY);
              }
            });
          }
        }
      } else {
        if (labelView != null) {
          labelView.setVisibility(View.GONE);
        }

        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }

        if (dialogView != null) {
          dialogView.setVisibility(View.GONE);
        }
      }
    } else if (dialogId == 3) {
      // Dialog 3 starts the fetch for the stored item; each path ends in showTrackInfo or a posted
      // dismissal.
      final AudioItem item = this.trackInfoItem;

      if (item != null) {
        if (item.type.isLiveStream()) {
          // A stream is queried only if its uri differs from the last one that returned empty
          // metadata; otherwise empty metadata is shown at once.
          if (this.isNewBadHtml(item.uri)) {
            this.trackInfoItem = item;
            StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.MetadataListener() {
              @Override
              public void onMetadata(final TrackMetadata metadata) {
                // An empty result is recognised by identity with TrackMetadata.empty() and records
                // this uri, so the next request for it skips the query.
                if (metadata == TrackMetadata.empty()) {
                  Radio238117.this.lastBadHtml = item.uri;
                }
                showTrackInfo(item, metadata, null);
              }
            });
            // The task is stored so that cancelling the progress dialog or onDestroy can stop it.
            this.trackInfoTask = streamTask;
            streamTask.execute(item.uri);
          } else {
            this.showTrackInfo(item, TrackMetadata.empty(), null);
          }
        } else {
          // Try to get the song info in the background and display it when ready
          this.trackInfoItem = item;
          // For files the info comes as TrackInfo tags, and empty stream metadata is passed
          // alongside.
          final MetadataCallback listener = new MetadataCallback() {
            @Override
            public void onTrackInfo(final TrackInfo trackInfo) {
              showTrackInfo(item, TrackMetadata.empty(), trackInfo);
            }
          };

          // Asset names are joined with the playlist folder; folder "f" and uri "a.mp3" give
          // "f/a.mp3".
          if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            this.trackInfoTask = assetTask;

            try {
              String filename = item.uri;
              final String path = this.playlist.folder;

              if (path != null && !"".equals(path)) {
                filename = path + "/" + filename;
              }

              // Start a new info task using the asset name
              assetTask.execute(this.getAssets().openFd(filename));
            } catch (final IOException ex) {
              // If the asset cannot be opened, the fetch is abandoned and the dialog shows only
              // the item's title and description.
              ex.printStackTrace();
              this.trackInfoTask = null;
              this.trackInfoItem = null;

              // Show the basic info without metadata
              if (this.handler != null) {
                // Posted through the handler so that the dialog swap happens in the same way as
                // the other paths, which also post.
                this.handler.post(new Runnable() {
                  @Override
                  public void run() {
                    dismissDialog(3);
                    showingTrackInfo = true;
                    trackInfoTitle = item.title;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showDialog(2);
                  }
                });
              }
            }
          } else {
            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
            this.trackInfoTask = remoteTask;
            remoteTask.execute(item.uri);
          }
        }
      } else {
        // Without an item there is nothing to fetch, so the spinner is dismissed and the event is
        // logged.
        if (this.handler != null) {
          this.handler.post(new Runnable() {
            @Override
            public void run() {
              dismissDialog(3);
            }
          });
        }

        Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Request 50 is the return from the system write-settings screen opened by requestWriteSettings.
   */
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    if (requestCode == 50) {
      if (this.canWriteSettings()) {
        // With permission now granted, the stored sound request continues through applySoundType,
        // which may still ask for storage permission.
        if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
          this.applySoundType(this.pendingRequestCode, this.pendingRequestArg);
        }
      } else {
        // Without the permission the stored request is dropped.
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Codes 1 to 3 are the context-menu groups passed as request codes by applySoundType; a grant
   * starts setting the matching sound for the stored row.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.startSetSound(this.pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.startSetSound(this.pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.startSetSound(this.pendingRequestArg, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // The pending request is cleared after any result, whether granted or not.
    this.pendingRequestCode = -1;
    this.pendingRequestArg = -1;
  }

  /**
   * The item id carries the row position, and the group id selects the action chosen in
   * onCreateContextMenu.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int itemId = item.getItemId();

    if (itemId != -1) {
      final int groupId = item.getGroupId();

      // Group 6 (track info) is handled in the else branch below; all other groups go through this
      // switch.
      if (groupId != 6) {
        Intent intent = null;
        boolean trackStarted = false;

        switch (groupId) {
          // Sound entries first need write-settings permission; without it the system settings
          // screen is requested and the sound is applied in onActivityResult.
          case 1:
            // Set ringtone selected
            if (this.canRingtone) {
              if (this.canWriteSettings()) {
                this.applySoundType(1, itemId);
              } else {
                this.requestWriteSettings(1, itemId);
              }

              return true;
            }

            break;

          case 2:
            // Set notification sound selected
            if (this.canNotification) {
              if (this.canWriteSettings()) {
                this.applySoundType(2, itemId);
              } else {
                this.requestWriteSettings(2, itemId);
              }

              return true;
            }

            break;

          case 3:
            // Set alarm sound selected
            if (this.canAlarm) {
              if (this.canWriteSettings()) {
                this.applySoundType(3, itemId);
              } else {
                this.requestWriteSettings(3, itemId);
              }

              return true;
            }

            break;

          // Sharing a row formats that row's item rather than the one now playing.
          case 4:
            // Share selected
            if (this.canShare) {
              if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);

                if (audioItem != null) {
                  String text = this.formatNowPlaying(audioItem);

                  if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId));
                  }

                  intent = new Intent();
                  intent.setAction(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, text);
                } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }

              if (intent != null) {
                this.startActivity(intent);
                return true;
              }
            }

            break;

          // Group 11 starts a download and gives the cache service a pending PLAY intent as its
          // autoplay intent, carrying the row index, playlist id and manager prefix.
          case 11:
            // Download and play selected
            if (this.playlist != null) {
              AudioItem audioItem = this.playlist.getItem(itemId);

              if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                // Separate RequestCodes.next() values keep the play and load PendingIntents from
                // replacing each other.
                final int uniqueId = RequestCodes.next();
                final String audioTitle = audioItem.title;
                final Intent playIntent = new Intent("com.jaldelix.bestradioapp.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);

                if (this.playlist != null) {
                  playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_ID",
                  this.playlist.id);
                }

                playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_MANAGER_PREFIX",
                Radio238117_PlaylistManager.getPrefix());

                // Pass in the title if one exists
                if (audioTitle != null && !audioTitle.isEmpty()) {
                  playIntent.putExtra("com.jaldelix.bestradioapp.extra.TITLE", audioTitle);
                }

                // The load intent lets the player reload this list from its JSON file, passed
                // along as a PendingIntent.
                final Intent loadIntent = Radio238117_PlaylistManager.createLoadIntent(this, "Radio238117_playlist.json");
                playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                final PendingIntent playPendingIntent = PendingIntent.getService(this,
                uniqueId, playIntent, 0);

                // A missing PendingIntent ends the action with an error toast.
                if (playPendingIntent == null) {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
                  return true;
                }

                // The bound cache service is called directly; otherwise a DOWNLOAD intent with the
                // autoplay extras does the same work through the service.
                if (this.audioCacheService != null) {
                  this.audioCacheService.startDownload(audioItem.uri, false, true,
                  playPendingIntent);
                } else {
                  intent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", true);
                  intent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY_INTENT", playPendingIntent);
                  this.startService(intent);
                }

                trackStarted = true;
              }
            }

            break;

          // Group 12 downloads without playing, and only for downloadable items that are not live
          // streams.
          case 12:
            // Download selected
            if (this.playlist != null) {
              AudioItem audioItem = this.playlist.getItem(itemId);

              if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                if (this.audioCacheService != null) {
                  this.audioCacheService.downloadFile(audioItem.uri);
                  return true;
                }

                intent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", false);
                this.startService(intent);
                return true;
              }
            }

            break;

          // Cancelling needs the bound cache service; without it the item falls through.
          case 13:
            // Cancel download selected
            if (this.playlist != null && this.audioCacheService != null) {
              AudioItem audioItem = this.playlist.getItem(itemId);

              if (audioItem != null) {
                this.audioCacheService.cancelDownload(audioItem.uri);
                return true;
              }
            }

            break;

          // Both play groups start the chosen row and count as a started track for analytics.
          case 14:
          case 15:
            // Play selected
            this.playTrack(itemId);
            trackStarted = true;
            break;

          // Pause and stop act only when the row is the service's current track on our list.
          case 16:
            // Pause selected
            if (this.audioService != null && this.playlist != null &&
                this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
              this.audioService.playerType = 3;
              this.audioService.setAutoPlay(false);

              Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
              this.startService(pauseIntent);
              return true;
            }

            break;

          case 17:
            // Stop selected
            if (this.audioService != null && this.playlist != null &&
                this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
              this.audioService.playerType = 3;
              this.audioService.setAutoPlay(false);

              Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
              this.startService(stopIntent);
              return true;
            }

            break;

          // Reset stops playback if the row is playing, and clears the row's cached progress to 0
          // when the cache service is bound.
          case 18:
            // Reset selected
            if (this.audioService != null && this.playlist != null) {
              boolean changed = false;

              // For the service's current row playback stops too; any other row only has its
              // cached progress cleared.
              if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);
                this.audioService.stopPlayback();

                if (this.audioCacheService != null) {
                  this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                }

                changed = true;
              } else if (this.audioCacheService != null) {
                this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                changed = true;
              }

              if (changed) {
                // The rows are redrawn so that the cleared progress shows.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                  return true;
                }
              }
            }

            break;

          // Delete removes the cached file, directly or through a DELETE intent to
          // AudioCacheService.
          case 19:
            // Delete selected
            if (this.playlist != null) {
              AudioItem audioItem = this.playlist.getItem(itemId);

              if (audioItem != null) {
                if (this.audioCacheService != null) {
                  this.audioCacheService.deleteCachedFile(audioItem.uri);
                  return true;
                }

                intent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", audioItem.uri);
                this.startService(intent);
                return true;
              }
            }

            break;

          // Unknown groups go to the superclass.
          default:
            return super.onContextItemSelected(item);
        }

        // Play-type actions log one Play event.
        if (trackStarted) {
          getEventName();
          this.getActivityTitleForAnalytics();

          Analytics.trackEvent("Radio", "Play", "Radio238117");
        }
      } else if (this.playlist != null) {
        // Track info selected
        AudioItem audioItem = this.playlist.getItem(itemId);

        if (audioItem != null) {
          audioItem.type.isLiveStream();
          // Stores the item and shows the progress dialog, whose onPrepareDialog starts the fetch.
          this.trackInfoItem = audioItem;
          this.showDialog(3);
        }
      }

      // Groups that fell through without acting still report the item as handled.
      return true;
    }

    return super.onContextItemSelected(item);
  }

  //
  // Private methods
  //

  private String formatNowPlaying(final AudioItem item) {
    // Builds "title (details)" from the item's tags, adds the shareable uri, and wraps the result
    // in listening_to.
    String text = "";

    if (item != null) {
      String title = item.title;

      if (title != null && title.length() > 0) {
        final String artist = item.artist;
        final String album = item.album;
        final String year = item.year;
        final boolean hasArtist = artist != null && artist.length() > 0;
        final boolean hasAlbum = album != null && album.length() > 0;
        final boolean hasYear = year != null && year.length() > 0;

        // Details are comma-joined; title "T", artist "A" and year "Y" give "T (A, Y)", album "B"
        // alone gives "T (B)", year alone gives "T (Y)".
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";

          if (hasArtist) {
            details = details + artist;

            // The album follows the artist after a comma, and the year follows after another
            // comma.
            if (hasAlbum) {
              details = details + ", " + album;
            }

            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasAlbum) {
            // With neither artist nor album, only the year fills the parentheses.
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;

            if (hasYear) {
              details = details + ", " + year;
            }
          }

          title = details + ")";
        }

        // When hasShareableUri is true, the uri follows the title after a space. Without a title, the
        // uri alone is used.
        text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        final String uri = item.uri;

        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }

    // The result is wrapped in listening_to, unless the text is empty.
    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }

  /**
   * Records the request, then checks storage permission; a refusal is resolved later in
   * onRequestPermissionsResult, a grant maps the group to a RingtoneManager type at once.
   */
  private void applySoundType(final int requestCode, final int position) {
    this.pendingRequestCode = requestCode;
    this.pendingRequestArg = position;

    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // When a rationale is due, a dialog explains it first; its OK requests the permission with
      // the pending group as the request code.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio238117.this,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio238117.this.pendingRequestCode);
                return;

              default:
                // Declining or cancelling the rationale drops the pending request.
                Radio238117.this.pendingRequestCode = -1;
                Radio238117.this.pendingRequestArg = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Radio238117.this.pendingRequestCode = -1;
            Radio238117.this.pendingRequestArg = -1;
          }
        });
        return;
      }

      // Without a rationale the permission is requested straight away, with the group number as
      // the request code.
      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      return;
    }

    // Map the request code to the ringtone type
    switch (requestCode) {
      // Groups 1, 2 and 3 map to ringtone, notification and alarm; other codes do nothing.
      case 1:
        startSetSound(position, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2:
        startSetSound(position, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:
        startSetSound(position, RingtoneManager.TYPE_ALARM);
        break;

      default:
        break;
    }

    // The request is complete here, so the pending fields are cleared.
    this.pendingRequestCode = -1;
    this.pendingRequestArg = -1;
  }

  /**
   * Asks the manager to load the list from its JSON file, accepting a stored copy no older than
   * maxAgeMilliseconds; the answer arrives as a broadcast.
   */
  private void loadPlaylist(final long maxAgeMilliseconds) {
    Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238117.PlaylistManager.action.LOAD", null, this,
    Radio238117_PlaylistManager.class);
    intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238117_playlist.json");
    intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(intent);
  }

  /**
   * Called from the info tasks' callbacks. It clears the fetch state at once and posts the dialog
   * swap through the handler.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata metadata, final TrackInfo trackInfo) {
    this.trackInfoTask = null;
    this.trackInfoItem = null;

    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          // The fields are filled before showDialog(2), because onPrepareDialog reads them when
          // the dialog appears.
          Radio238117.this.removeDialog(3);
          Radio238117.this.setTrackInfo(item, metadata, trackInfo);
          Radio238117.this.trackInfoScrollY = 0;
          Radio238117.this.showingTrackInfo = true;
          Radio238117.this.showDialog(2);
          // The label depends on whether item.uri still differs from lastBadHtml, which onMetadata
          // sets before calling here on an empty result.
          Analytics.trackEvent("Radio", "Show Track Info", Radio238117.this.isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  /**
   * Copies metadata and tags into the fields that dialog 2 displays.
   */
  private void setTrackInfo(final AudioItem item, final TrackMetadata metadata, final TrackInfo trackInfo) {
    String shoutcastText;

    // empty() is compared by identity, so only that exact instance counts as "no metadata".
    if (metadata != null && metadata != TrackMetadata.empty()) {
      final String separator = System.getProperty("line.separator");
      // A song title is placed after a blank line; title "Station" and song "Tune" give "Station",
      // two line separators, then "Tune".
      this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
      // Five lines: online or offline (status not 0 counts as online), current and unique
      // listeners, peak, maximum and bitrate.
      shoutcastText = new StringBuilder()
      .append(getString(metadata.status != 0 ? R.string.metadata_status_online
      : R.string.metadata_status_offline)).append(separator)
      .append(getString(R.string.metadata_current_listeners,
      metadata.currentListeners, metadata.uniqueListeners)).append(separator)
      .append(getString(R.string.metadata_peak_listeners,
      metadata.peakListeners)).append(separator)
      .append(getString(R.string.metadata_max_listeners,
      metadata.maxListeners)).append(separator)
      .append(getString(R.string.metadata_bitrate,
      metadata.bitrate)).toString();
    } else {
      this.trackInfoTitle = item.title;
      shoutcastText = "";
    }

    this.trackInfoShoutcast = shoutcastText;
    // Artist, album and year are the file's tags, and are cleared here when there are none, so
    // those dialog sections stay hidden.
    this.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
    this.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
    this.trackInfoYear = trackInfo != null ? trackInfo.year : "";
    // The description always comes from the item.
    this.trackInfoDescription = item.description;
  }

  /**
   * Applies the mode to our list and to the service's list, then stores it under PLAYLIST_MODE,
   * where getShuffleMode reads it first.
   */
  private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
    }

    Playlist servicePlaylist;

    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }

    SharedPreferences preferences = getAudioPreferences();

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so a read right after sees the new mode.
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The repeat mode goes to the service, to our list and to REPEAT_MODE in the audio preferences,
   * which getRepeatMode reads.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }

    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }

    SharedPreferences preferences = getAudioPreferences();

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument; a back
   * press or outside touch goes to cancelListener.
   */
  private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener,
  final DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Pause shows only while playing our list; exactly one of the two buttons is visible when both
   * exist.
   */
  private void updatePlayPauseButtons(final boolean playing) {
    final boolean showPause = playing && isPlaylistActive();

    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }

    if (this.playButton != null) {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (this.pauseButton != null) {
      if (showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }

      this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * A null uri returns false, so it is treated like the last failing stream and gets empty
   * metadata.
   */
  private boolean isNewBadHtml(final String uri) {
    return uri != null && !uri.equals(this.lastBadHtml);
  }

  /**
   * Records the request, then explains the need; OK opens the system write-settings screen for
   * this package with request code 50.
   */
  private void requestWriteSettings(final int requestCode, final int position) {
    this.pendingRequestCode = requestCode;
    this.pendingRequestArg = position;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
    new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.jaldelix.bestradioapp"));
            Radio238117.this.startActivityForResult(intent, 50);
            return;
          }

          default:
            // Declining drops the pending request.
            Radio238117.this.pendingRequestCode = -1;
            Radio238117.this.pendingRequestArg = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Radio238117.this.pendingRequestCode = -1;
        Radio238117.this.pendingRequestArg = -1;
      }
    });
  }

  // Hands the audio service a newly loaded playlist, keeping its current track
  private void syncServicePlaylist(final Playlist newPlaylist) {
    // Needs both a service and a new list; otherwise nothing is handed over.
    if (this.audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = this.audioService.getPlaylist();

      if (servicePlaylist != null) {
        Playlist.ensureInitialized();

        // If the service still holds the list we showed before, no index is restored; if it holds
        // an unrelated list, it is left playing and untouched.
        if (!servicePlaylist.isEqualTo(this.playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }

          // The service list's index is kept when it still names the service's current item;
          // otherwise that item is searched in the new list, first as an item, then by uri.
          int restoreTrack = servicePlaylist.getCurrentIndex();

          if (restoreTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(restoreTrack), this.audioService.getCurrentItem())) {
            final AudioItem currentAudioItem = this.audioService.getCurrentItem();

            if (currentAudioItem != null) {
              restoreTrack = newPlaylist.indexOf(currentAudioItem);

              if (restoreTrack == -1) {
                restoreTrack = newPlaylist.indexOf(currentAudioItem.uri);
              }
            } else {
              restoreTrack = -1;
            }
          }

          // Only a valid index is applied, so a track missing from the new list leaves its index
          // unchanged.
          if (newPlaylist.isValidIndex(restoreTrack)) {
            newPlaylist.setCurrentIndex(restoreTrack);
          }
        }

        // The new list takes the service's playback state before the service receives it.
        newPlaylist.playbackState = this.audioService.getState();
      }

      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  /**
   * Empty or null messages are skipped; otherwise the shared toast is reused.
   */
  private void showToast(final String message) {
    if (message != null && message.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * -1 means no colour was given, so the toolbar theme's text colour is resolved; the result tints
   * the play, pause and stop icons and colours the title and time texts.
   */
  private void applyToolbarColors(int color) {
    if (color == -1) {
      final int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

      if (themeId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        this.controlsColor = color;
      }
    } else {
      this.controlsColor = color;
    }

    // The alternate colour starts equal to the controls colour and becomes the theme's accent
    // colour when the theme resolves.
    this.controlsAltColor = this.controlsColor;
    final int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

    if (themeId != 0) {
      this.controlsAltColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.controlsColor);
    }

    ImageView playView = (ImageView) findViewById(R.id.play);

    if (playView != null) {
      // SRC_IN recolours the icon's opaque pixels with the controls colour.
      playView.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseView = (ImageView) findViewById(R.id.pause);

    if (pauseView != null) {
      pauseView.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleView = (TextView) findViewById(R.id.track_title);

    if (titleView != null) {
      titleView.setTextColor(this.controlsColor);
    }

    TextView timeView = (TextView) findViewById(R.id.time_current);

    if (timeView != null) {
      timeView.setTextColor(this.controlsColor);
    }

    ImageView stopView = (ImageView) findViewById(R.id.stop);

    if (stopView != null) {
      stopView.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Requires mounted external storage, a playlist and a valid row; live streams are refused, and
   * ringtones also need telephony.
   */
  private void startSetSound(final int position, final int ringtoneType) {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (this.playlist != null) {
        AudioItem item;

        if (this.playlist.isValidIndex(position)) {
          item = this.playlist.getItem(position);
        } else {
          item = null;
        }

        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
            getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
            .show();
            return;
          }

          if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
            .show();
            return;
          }

          // SetRingtoneService receives the item, the asset folder and the RingtoneManager type,
          // and replies through SetRingtoneReceiver.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }

        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }

      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
    Toast.LENGTH_LONG).show();
  }

  /**
   * The time view is looked up lazily and its text is set only if it exists.
   */
  private void setCurrentTime(final String time) {
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (this.currentTimeView != null) {
      this.currentTimeView.setText(time);
    }
  }

  /**
   * The index is set even if nothing plays; playback starts only when the adapter has an item at
   * that index and the service is known.
   */
  private void playTrack(final int index) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }

    AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();

    if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);

      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the title view makes updatePlaybackUi set the title again, since it writes the
      // title only when that reference is null.
      this.trackTitleView = null;

      // If the connection was lost, the same play intent is used to bind again, and
      // onServiceConnected refreshes the UI.
      if (!this.playerBound) {
        this.playerBinding = true;
        bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }

      updatePlaybackUi();
    }
  }

  /**
   * Stores the text as statusText for saving and comparison, then shows it if the title view
   * exists.
   */
  private void setTrackTitle(final String title) {
    this.statusText = title;

    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (this.trackTitleView != null) {
      this.trackTitleView.setText(title);
    }
  }

  /**
   * Maps alarm, ringtone and notification types to display names; any other type throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(final int ringtoneType) {
    int resource;

    if (ringtoneType != RingtoneManager.TYPE_ALARM) {
      switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
          resource = R.string.ringtone;
          break;

        case RingtoneManager.TYPE_NOTIFICATION:
          resource = R.string.notification_sound;
          break;

        default:
          throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    } else {
      resource = R.string.alarm_sound;
    }

    return getString(resource);
  }

  private static String getEventName() {
    // Lower-cases "Radio" and appends "_event", giving "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Publishes a playlist built with the same folder, modes and id as the built-in list, then asks
   * the manager to expand it from the four arrays and save the result to the JSON file.
   */
  private void expandPlaylist() {
    final Intent expandIntent = new Intent("com.jaldelix.bestradioapp.Radio238117.PlaylistManager.action.EXPAND", null,
    this.getApplicationContext(), Radio238117_PlaylistManager.class);
    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.folder = "Radio238117/radio_playlist_813003_740234_238117";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = this.getShuffleMode();
    expander.repeatMode = this.getRepeatMode();
    expander.id = this.getClass().getName();
    Radio238117_PlaylistManager.setCurrentPlaylist(expander.build());

    expandIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID",
    R.array.Radio238117_track_files);
    expandIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID",
    R.array.Radio238117_track_titles);
    expandIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
    R.array.Radio238117_track_descriptions);
    expandIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
    R.array.Radio238117_track_types);
    expandIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238117_playlist.json");
    expandIntent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    this.startService(expandIntent);
    // Shows the refresh spinner, or defers it until the menu exists; PLAYLIST_EXPANDED or an
    // expansion error hides it.
    this.showRefreshAction();
  }

  private void refreshTrackList() {
    if (this.recyclerView == null) {
      return;
    }

    if (this.recyclerView.getAdapter() == null) {
      // The adapter is created once and later only given the new list.
      this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio238117));
    } else {
      AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }

    // Restore the saved list position
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);

    if (preferences != null) {
      // The saved first visible row is restored, or row 0 when none was saved.
      int listIndex = preferences.getInt(LIST_INDEX_KEY, 0);

      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }

    // Pending auto-play runs here when the list arrives after the service has bound.
    if (this.playlist != null && this.audioService != null) {
      if (this.autoPlayTrack >= 0) {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());

        // Same rule as in onServiceConnected: start when the service is stopped, or when it is
        // paused on a different list.
        if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
          playTrack(this.autoPlayTrack);
        }

        this.autoPlayTrack = -1;
      } else {
        // Without a pending auto-play the method ends here and the flag is left as it is.
        if (!this.autoPlayPending) {
          return;
        }

        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());

        if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }

      // Consumed once a service and a playlist are both present, even if nothing started.
      this.autoPlayPending = false;
    }
  }

  /**
   * The shuffle and repeat settings live in this named file. The list position uses
   * getPreferences(MODE_PRIVATE) instead.
   */
  private SharedPreferences getAudioPreferences() {
    // Other audio screens can reach the same settings through this fixed file name.
    return getSharedPreferences("com.jaldelix.bestradioapp.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * A stored name wins; otherwise the mode of our list, then the service's, then SEQUENTIAL; a
   * stored name that matches no constant makes valueOf throw.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    String modeName = getAudioPreferences().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode shuffleMode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;

    if (shuffleMode == null) {
      if (this.playlist != null) {
        return this.playlist.shuffleMode;
      }

      if (this.audioService != null) {
        return this.audioService.getShuffleMode();
      }

      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return shuffleMode;
  }

  private Playlist.RepeatMode getRepeatMode() {
    // Defaults to OFF when nothing is stored; the stored name must match a RepeatMode constant.
    return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
  }

  /**
   * Stores the first fully visible row (-1 becomes 0), plus the list's playback state and current
   * index when a list exists.
   */
  private void savePlaybackState() {
    if (this.layoutManager != null) {
      int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();

      if (firstVisible == -1) {
        firstVisible = 0;
      }

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);

      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();

        if (editor != null) {
          editor.putInt(LIST_INDEX_KEY, firstVisible);

          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt(CURRENT_TRACK_KEY, this.playlist.getCurrentIndex());
          }

          // Written synchronously so that the next launch or refresh sees it.
          editor.commit();
        }
      }
    }
  }

  /**
   * Most controls depend on this. It is true only while the service holds a playlist that isSameAs
   * ours.
   */
  private boolean isPlaylistActive() {
    // Compares our list with the service's with isSameAs, so a different instance of the same list
    // still counts as active.
    return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
  }

  /**
   * Stops the timer and leaves the time visible, whatever phase the blink was in.
   */
  private void stopBlinking() {
    if (this.blinker != null && this.currentTimeView != null) {
      this.blinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Before Android M no runtime grant is needed, so writing is assumed allowed.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }

    return true;
  }

  /**
   * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
   * telephony.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Puts the spinner into the refresh item if it exists, or records the request for
   * onCreateOptionsMenu.
   */
  private void showRefreshAction() {
    boolean pending;

    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
      pending = false;
    } else {
      // Start the progress once the action item exists
      pending = true;
    }

    this.progressPending = pending;
  }

  /**
   * Looks up the seek bar if needed, then sets both it and the time to zero.
   */
  private void resetProgress() {
    if (this.seekBar == null) {
      this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    }

    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }

    setCurrentTime("0:00");
  }

  /**
   * Removes the spinner and cancels any deferred request to show it.
   */
  private void hideRefreshAction() {
    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
    }

    this.progressPending = false;
  }

  /**
   * Acts only while the service plays our list; the title is set only when its view reference was
   * cleared.
   */
  private void updatePlaybackUi() {
    if (this.audioService != null && isPlaylistActive()) {
      if (this.audioService.isActive()) {
        if (this.trackTitleView == null) {
          setTrackTitle(this.audioService.getNowPlayingText());
        }

        int position = this.audioService.getPosition();
        // -1 from the service shows as "0:00".
        setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");

        if (this.audioService.isPlaying() && this.currentTimeView != null) {
          // Any pending update is removed first so that only one one-second loop runs.
          this.currentTimeView.removeCallbacks(this.progressUpdater);
          this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
        }
      } else {
        setCurrentTime("0:00");
      }

      // Buttons follow the service's playing state.
      updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }

  /**
   * The list is published to the manager before the SAVE intent, since the manager saves its
   * current playlist.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238117.PlaylistManager.action.SAVE", null, this,
    Radio238117_PlaylistManager.class);
    intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238117_playlist.json");
    Radio238117_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  private void startBlinking() {
    if (this.blinker != null) {
      this.blinker.start();
    }
  }

  //
  // Internal class implementations
  //

  public class SetRingtoneReceiver extends BroadcastReceiver {
    /**
     * Both ringtone results are received and no action is taken.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Do nothing
      } else if ("com.jaldelix.bestradioapp.SetRingtoneService.ERROR".equals(action)) {
        // Do nothing
      }
    }
  }

  /**
   * Applies the manager's results to this activity: a loaded or expanded list replaces ours, a
   * missing list triggers expansion, and errors stop the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.jaldelix.bestradioapp.Radio238117.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before our list is replaced: true when the service has no list or holds ours.
        boolean playlistMatches = (audioService != null &&
        (audioService.getPlaylist() == null ||
        audioService.getPlaylist().isSameAs(playlist)));

        // Determine the repeat mode and shuffle mode
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        // A loaded list gets the modes from getRepeatMode and getShuffleMode, whatever it was
        // saved with.
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // Load the playlist
        final Playlist loaded = Radio238117_PlaylistManager.getCurrentPlaylist();

        // A null result leaves the current list in place.
        if (loaded != null) {
          playlist = loaded;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // The service is synced first so that its index carries over, then the rows are rebuilt
          // and the list is saved back.
          syncServicePlaylist(playlist);
          refreshTrackList();

          // Save the playlist
          savePlaylist();

          // A service that was on our list, or had none, is given the new instance.
          if (playlistMatches) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updatePlaybackUi();

          // Restarts blinking when the service is paused on the new list.
          if (audioService != null && isPlaylistActive() &&
            audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }

        return;
      }

      if ("com.jaldelix.bestradioapp.Radio238117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Start expansion now
        expandPlaylist();
        return;
      }

      // Same as a load, but without a save (the expansion was asked to save) and without blinking.
      if ("com.jaldelix.bestradioapp.Radio238117.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playlistMatches = (audioService != null &&
        (audioService.getPlaylist() == null ||
        audioService.getPlaylist().isSameAs(playlist)));

        // Determine the repeat mode and shuffle mode
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // Load the playlist
        final Playlist loaded = Radio238117_PlaylistManager.getCurrentPlaylist();

        if (loaded != null) {
          playlist = loaded;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);
          refreshTrackList();

          if (playlistMatches) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // Turn off the refresh action item
        hideRefreshAction();
        return;
      }

      // Only ERROR reaches the status check; ERROR_EXPANDING hides the spinner and the other
      // statuses do nothing.
      if (!"com.jaldelix.bestradioapp.Radio238117.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.jaldelix.bestradioapp.Radio238117.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String playlistStatus = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS");

        if (playlistStatus != null) {
          final PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;

            case ERROR_EXPANDING:
              // Turn off the refresh action item
              hideRefreshAction();
              return;

            default:
              return;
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

  /**
   * Applies player broadcasts to the controls, only while the service is playing our list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlaylistActive()) {
        return;
      }

      if ("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED".equals(action)) {
        final String playbackState = intent.getStringExtra("com.jaldelix.bestradioapp.extra.STATE");
        intent.getIntExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 0);

        // The state extra must name a PlaybackState constant for valueOf.
        switch (AudioService.PlaybackState.valueOf(playbackState)) {
          // Preparing shows the new title and the pause button and zeroes the progress.
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            stopBlinking();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTime("0:00");
            break;
          }

          // Stopped zeroes the progress and shows play; a real title is blanked, while the
          // no_track text is kept.
          case Stopped: {
            // Show that the track has stopped
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();

            if (statusText != null &&
                !statusText.equals(Radio238117.this.getString(R.string.no_track))) {
              setTrackTitle("");
            }

            break;
          }

          // Playing restarts the progress loop and shows pause.
          case Playing: {
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          }

          // Paused shows play and blinks the time.
          case Paused: {
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          }

          default:
            break;
        }

        // Rows are redrawn after every state change so that each row's play state is current.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

        return;
      }

      // The seek position sets the seek bar when present, and always the time text.
      if ("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          final int seekPosition = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
          return;
        }

        final int seekPosition = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
        setCurrentTime(TimeFormatter.format(seekPosition));
        return;
      }

      if ("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.jaldelix.bestradioapp.extra.NOW_PLAYING_TEXT");

        // Empty text shows no_track; a real title arriving while stopped, with a real title
        // already showing, is shown as blank.
        if (text == null || text.length() == 0) {
          text = Radio238117.this.getString(R.string.no_track);
        } else if (audioService != null &&
          audioService.getState() ==
          AudioService.PlaybackState.Stopped &&
          statusText != null &&
          !statusText.equals(Radio238117.this.getString(R.string.no_track))) {
          // Clear the status text if the player is stopped and
          // the status text is not "No track"
          text = "";
        }

        setTrackTitle(text);
        return;
      }

      // Only ERROR broadcasts reach this check, and any message they carry is shown as the title.
      if (!"com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED".equals(action)
          && "com.jaldelix.bestradioapp.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.jaldelix.bestradioapp.extra.ERROR_MESSAGE");

        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Runs off the main thread to reconcile each tracked cache entry with the files on disk and the
   * service's state; it returns whether any row changed.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio238117 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean shouldNotifyDataChange = false;
      final AudioCacheService cache = activity.audioCacheService;
      final AudioService audioService = activity.audioService;
      final Playlist playlist = activity.playlist;

      if (playlist != null &&
          cache != null) {
        // Queued downloads start only when NetworkState allows downloading.
        final boolean anyDownload = NetworkState.isDownloadAllowed();

        // Sync the file cache to the playlist
        if (audioService != null) {
          // Get the state of the underlying audio service and its track
          boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

          // Only the service's current item on our list can match a row; for another list
          // AudioItem.empty() is used.
          final AudioItem currentAudioItem = samePlaylist ?
          audioService.getCurrentItem() :
          AudioItem.empty();

          final int numItems = playlist.size();

          // The loop checks isCancelled before each item, so onStop ends it between items.
          for (int i = 0; i < numItems && !isCancelled(); i++) {
            final AudioItem item = playlist.getItem(i);

            if (item != null) {
              final String fromUri = item.uri;
              boolean isSameTrack = item.isSameAs(currentAudioItem);

              // Clear download/streaming status on tracked items based on the
              // audio service's state and start queued items
              if (cache.isTracked(fromUri)) {
                CacheItem cacheItem = cache.getCacheItem(fromUri);

                // A pinned entry whose file is missing has its flag cleared.
                if (cacheItem.pinned) {
                  boolean hasFile = cache != null &&
                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                    new File(cache.getFilePath(cacheItem.fileName)).exists();

                  if (!hasFile) {
                    // Clear the saved status if no file exists for a track that's saved
                    cache.setFlag(fromUri, false);
                    shouldNotifyDataChange = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // Check files for downloaded but not yet saved tracks
                  boolean hasFile = cache != null &&
                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                    new File(cache.getFilePath(cacheItem.fileName)).exists();

                  // A downloaded entry is flagged if its file exists, or reset to NONE if it does
                  // not.
                  if (hasFile) {
                    cache.setFlag(fromUri, true);
                  } else {
                    cache.setStatus(fromUri, CacheItem.CacheState.NONE);
                  }

                  shouldNotifyDataChange = true;
                }

                // Initiate downloading for queued tracks
                final CacheItem.CacheState cacheState = cacheItem.state;

                // Queued entries start downloading when allowed, but only for downloadable items
                // that are not live streams.
                if (anyDownload && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    cache.downloadFile(item.uri);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                    cacheState == CacheItem.CacheState.STREAMING) &&
                    (!samePlaylist || !isSameTrack)) {
                  // PLAYING or STREAMING entries that are not the service's current track are set
                  // to STOPPED.
                  cache.setStatus(fromUri,
                      CacheItem.CacheState.STOPPED);
                  shouldNotifyDataChange = true;
                }
              }

              // Mirror the current streaming/playing/paused status of the service's track
              if (samePlaylist && isSameTrack) {
                // The service's current track mirrors STREAMING, PLAYING or PAUSED.
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    cache.setStatus(fromUri,
                    CacheItem.CacheState.STREAMING);
                  } else {
                    cache.setStatus(fromUri,
                    CacheItem.CacheState.PLAYING);
                  }

                  shouldNotifyDataChange = true;
                } else if (audioService.isPaused()) {
                  cache.setStatus(fromUri,
                  CacheItem.CacheState.PAUSED);

                  shouldNotifyDataChange = true;
                }
              }
            }
          }
        } else {
          // Check the cached files without the audio service present
          final int numItems = playlist.size();

          // Without the service only the file checks run.
          for (int i = 0; i < numItems && !isCancelled(); i++) {
            final AudioItem item = playlist.getItem(i);

            if (item != null) {
              final String fromUri = item.uri;

              if (cache.isTracked(fromUri)) {
                CacheItem cacheItem = cache.getCacheItem(fromUri);

                if (cacheItem.pinned) {
                  boolean hasFile = cache != null &&
                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                    new File(cache.getFilePath(cacheItem.fileName)).exists();

                  if (!hasFile) {
                    // Clear the saved status if no file exists for a track that's saved
                    cache.setFlag(fromUri, false);
                    shouldNotifyDataChange = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // Check files for downloaded but not yet saved tracks
                  boolean hasFile = cache != null &&
                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                    new File(cache.getFilePath(cacheItem.fileName)).exists();

                  if (hasFile) {
                    cache.setFlag(fromUri, true);
                  } else {
                    cache.setStatus(fromUri, CacheItem.CacheState.NONE);
                  }

                  shouldNotifyDataChange = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }

      // The flag is boxed as the task result for onPostExecute.
      return shouldNotifyDataChange;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      final Boolean notify = (Boolean) result;

      // Rows are redrawn only when something changed and the task was not cancelled.
      if (!isCancelled() && notify && activity.recyclerView != null) {
        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
