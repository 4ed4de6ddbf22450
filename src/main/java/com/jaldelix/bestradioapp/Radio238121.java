/*
 * Runs a radio-style playlist screen: it builds or loads a Playlist, shows it in a RecyclerView,
 * and drives playback by sending action intents to AudioService while showing that service's state
 * in a title line, a time display and play/pause buttons. Playlists that need expanding go through
 * the Radio238121_PlaylistManager service, whose results come back as local broadcasts and are
 * read from its shared playlist, then synced with the service's own copy. The audio and cache
 * services are bound, and the three receivers registered, in onStart and released in onStop; the
 * audioService reference is filled when its connection arrives and cleared only in onDestroy.
 * Track info is fetched behind progress dialog 3 and shown in dialog 2. Setting a track as a
 * ringtone, notification or alarm sound passes through write-settings and storage permission steps
 * before SetRingtoneService is started.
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu callback, so taps on list rows and on the controls both end in playTrack or in
 * action intents sent to the AudioService.
 */
public class Radio238121 extends AndromoActivity implements View.OnClickListener,
                                                            AudioListAdapter.ItemClickListener,
                                                            AudioListAdapter.ContextMenuListener
{
  private static boolean showControls = true;
  /**
   * Static, so one helper is shared by every instance; isParentReachable asks it about the
   * "material" parent.
   */
  private static AndromoActivity.ParentReachability sharedHelper = new AndromoActivity.ParentReachability();
  /**
   * Set from the title swatch in onToolbarSwatchReady and used as the background of the music
   * controls; it stays unset when the swatch result is -1.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
   * the instance state, and the receiver compares it with the no_track string to decide whether
   * the title should be blanked after a stop.
   */
  private String statusText;
  /**
   * Filled from the binder in onServiceConnected and cleared only in onDestroy, so after onStop it
   * can still point at the unbound service; the code checks it for null before use.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Started each time the cache service connects and cancelled in onStop, so at most one status
   * pass belongs to the current start.
   */
  private CacheStatusTask cacheTask;
  /**
   * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads its
   * scroll position.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog, saved only while the dialog is showing and restored
   * after the description is filled in.
   */
  int trackInfoScrollY;
  /**
   * The six track info strings are filled by setTrackInfo and round-trip through the instance
   * state, so dialog 2 can be refilled after the activity is recreated without fetching again.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched. It is set before showDialog(3) and cleared when a result
   * arrives or the fetch is cancelled; it is parcelled into the saved state so a recreated
   * activity restarts the fetch in onPrepareDialog.
   */
  AudioItem pendingAudioItem;
  TrackInfoTask trackInfoTask;
  /**
   * URL of the last stream page that gave no metadata, so isNewTrackInfoHtml skips asking it
   * again. It is written from the metadata listener and read on the UI thread, and volatile makes
   * the write visible across threads.
   */
  volatile String lastBadTrackInfoHtml;
  /**
   * True when Playlist.isExpandable reports that the resource track list must be expanded by the
   * PlaylistManager service; it decides whether the playlist is loaded, saved and refreshed
   * through that service.
   */
  private boolean playlistExpandable;
  /**
   * Requests one automatic start of track 0, consumed by refreshList or by the service connection,
   * whichever first sees both a playlist and a service.
   */
  private boolean autoStartPending;
  /**
   * Set when the framework asks for a non-configuration instance and cleared again in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The menu's refresh item, or null when the menu has not been built yet or the item was removed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers that refresh progress was asked for before the refresh menu item existed, so
   * onCreateOptionsMenu can show it once the menu is built.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh item in the options menu; it follows playlistExpandable and is saved across
   * recreation.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is up; the dialog's OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;
  /**
   * The list's data; it can be replaced by the service's matching copy on connection or by the
   * manager's shared playlist after a load or expand.
   */
  private Playlist playlist;
  private AsyncInfoTask cacheObserver;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 means not resolved yet; onCreate fills it from AppUtils.getDefaultIndex and the share text
   * uses it for the app name.
   */
  int appNameResId = -1;
  /**
   * Together with pendingTrackPosition, carries a sound request (1 ringtone, 2 notification, 3
   * alarm) and its track index across permission dialogs and the system settings screen; -1 in
   * either means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackPosition = -1;
  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerType playbackSource = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, so a new message replaces the text of the one on screen.
   */
  private Toast toast = null;
  /**
   * Colour applied to the control icons and texts; applyToolbarColor overwrites it from the
   * argument or the toolbar theme.
   */
  private int toolbarColorOverride = -536870913;
  private int toolbarTextColor = -536870913;
  /**
   * serviceBinding is true from bindService until the connection arrives; together with
   * serviceBound it stops onStart from binding twice and tells onStop whether to unbind.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These flags decide which context menu entries are offered and whether their choices are
   * carried out.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationSoundAllowed = false;
  private boolean alarmSoundAllowed = false;
  private boolean shareAllowed = false;
  private boolean showShareAction = false;
  /**
   * Flipped on every blink tick to alternate the time display between visible and invisible.
   */
  private boolean blinkOn = false;
  /**
   * Created when the activity is constructed, so posted dialog work runs on that thread.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is reset
   * to -1 once used.
   */
  private int autoPlayTrackIndex = -1;

  /**
   * Links this screen to the bound AudioService: adopts or hands over the playlist, refreshes the
   * now-playing area and carries out any pending automatic start.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the service object itself, which is read and cast
      // directly.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      isTimeDisplayEnabled();
      updateNowPlayingUi();
      // A paused track of this playlist resumes the blinking time display that shows the paused
      // state.
      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
      {
        startBlinking();
      }
      if (playlist != null && audioService != null)
      {
        // An empty or missing service playlist counts the same as none, so the else branch hands
        // this screen's playlist to the service.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          // Use the service's copy of this playlist, so the current track and state match
          if (playlist.isSameAs(servicePlaylist))
          {
            // Adopting the service's copy keeps the current index and playback state the service
            // is using, and the adapter is pointed at the same object.
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(isAudioCachingEnabled());
            isAudioCachingEnabled();
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(isAudioCachingEnabled());
        }
        isAudioCachingEnabled();
        // An explicit track from the intent wins over the general auto-start and clears both
        // requests, so only one start happens.
        if (autoPlayTrackIndex >= 0)
        {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoStartPending = false;
          return;
        }
        if (autoStartPending)
        {
          boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
          // The && binds tighter than ||, so playback starts when the service is stopped or is
          // paused on some other playlist. Example: paused on this same playlist gives false ||
          // (true && false) = false, so the paused track is left as it is.
          if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
          {
            playTrack(0);
          }
          autoStartPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };

  /**
   * On connection, points the cache service at its data files and starts a CacheStatusTask pass to
   * bring the list's cache marks up to date.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.loadFile("Radio238121_cache.dat");
      // The task's activity field must be set before execute, because doInBackground reads the
      // playlist and services through it.
      cacheTask = new CacheStatusTask();
      cacheTask.activity = Radio238121.this;
      cacheTask.execute();
      isAudioCachingEnabled();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheServiceBound = false;
      cacheObserver = null;
      isAudioCachingEnabled();
    }
  };

  // Toggles the time display on and off while paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        if (blinkOn)
        {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else
        {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        // The flag flips after it is applied, so the first tick after start, with blinkOn false,
        // hides the time and the next shows it.
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Polls the service position once a second while playing. It only posts itself again when
   * isPlaying is true, so a pause or stop ends the loop; it posts on the seek bar when there is
   * one and on the time view otherwise.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      int position;

      if (audioService != null)
      {
        if (seekBar != null)
        {
          position = audioService.getPosition();
          // getPosition returns -1 when there is no position, and the time text then reads "0:00".
          if (position != -1)
          {
            seekBar.setProgress(position);
            setTimeText(formatPosition(position));
          }
          else
          {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying())
          {
            // If it is still playing, update the progress again
            seekBar.postDelayed(progressRunnable, 1000L);
          }
          return;
        }

        isTimeDisplayEnabled();
        position = audioService.getPosition();
        if (position != -1)
        {
          setTimeText(formatPosition(position));
        }
        else
        {
          setTimeText("0:00");
        }
        if (audioService.isPlaying())
        {
          // If it is still playing, update the time again
          currentTimeView.postDelayed(progressRunnable, 1000L);
        }
      }
    }
  };

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    String title;

    title = getString(R.string.Radio238121_activity_title);
    return title;
  }

  @Override
  protected void onToolbarSwatchReady(int titleSwatchResult, int bodySwatchResult)
  {
    // -1 means no title swatch was found, so the colour and the controls' background are left as
    // they are; the body swatch still goes to applyToolbarColor, where -1 means use the theme.
    if (titleSwatchResult != -1)
    {
      this.toolbarColor = titleSwatchResult;

      // Recolor the background of the music controls with the toolbar swatch color
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null)
      {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColor(bodySwatchResult);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onClick(View v)
  {
    Intent intent;

    if (v != null)
    {
      switch (v.getId())
      {
        // Play hands the playlist to the service and sends the play action for the playlist's
        // current index, or index 0 when there is no playlist.
        case R.id.play:
        {
          if (this.audioService != null)
          {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            int trackIndex;
            if (this.playlist != null)
            {
              trackIndex = this.playlist.getCurrentIndex();
            }
            else
            {
              trackIndex = 0;
            }
            intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio238121");
          }
          break;
        }
        case R.id.pause:
        {
          if (this.audioService != null)
          {
            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            startService(intent);
          }
          break;
        }
        case R.id.stop:
        {
          if (this.audioService != null)
          {
            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            startService(intent);
          }
          break;
        }
        case R.id.prev:
        {
          // Only ask the service to skip if this playlist is the one playing
          if (isPlayingThisPlaylist())
          {
            intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
            startService(intent);
          }
          else if (this.playlist != null)
          {
            this.playlist.previous();
            // Refresh the list in case the currently highlighted track changed
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;
        }
        case R.id.next:
        {
          // Only ask the service to skip if this playlist is the one playing
          if (isPlayingThisPlaylist())
          {
            intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
            startService(intent);
          }
          else if (this.playlist != null)
          {
            this.playlist.advance(Playlist.AdvanceMode.MANUAL);
            // Refresh the list in case the currently highlighted track changed
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;
        }
        case R.id.indicator_shuffle:
        {
          // Toggle shuffle mode
          Playlist.ShuffleMode newPlaylistMode = getPlaylistMode();
          if (newPlaylistMode == Playlist.ShuffleMode.SEQUENTIAL)
          {
            newPlaylistMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(newPlaylistMode, getString(R.string.audio_shuffle_is_on));
          }
          else
          {
            newPlaylistMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(newPlaylistMode, getString(R.string.audio_shuffle_is_off));
          }
          break;
        }
        case R.id.indicator_repeat:
        {
          // Cycles from the saved preference rather than the playlist field: OFF to ONE_TRACK to
          // ALL_TRACKS and back to OFF, each step with its own toast.
          Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
          switch (repeatMode)
          {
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
          break;
        }
      }
    }
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable()
  {
    // Reachability of the parent screen is decided by the shared static helper with the "material"
    // key.
    return sharedHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Builds the controls and list, restores the saved screen state, reads the launch intent and
    // then builds the playlist or asks the manager service for it; the service itself is only
    // bound later in onStart.
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio238121_activity_title);

    // Music controls - the play, pause, stop buttons, etc.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      // NO_ID lets the inflated root keep the id from its own layout instead of taking the stub's
      // id; when inflation returns null the stub is hidden.
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(ViewStub.NO_ID);

      if (stub.inflate() == null)
      {
        stub.setVisibility(View.GONE);
      }
    }

    // The buttons live in the layout just inflated from the stub, so they can only be found after
    // the inflate step above.
    if (this.playButton == null)
    {
      this.playButton = (ImageButton)findViewById(R.id.play);
    }
    if (this.playButton != null)
    {
      this.playButton.setOnClickListener(this);
    }

    if (this.pauseButton == null)
    {
      this.pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (this.pauseButton != null)
    {
      this.pauseButton.setOnClickListener(this);
    }

    if (this.stopButton == null)
    {
      this.stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (this.stopButton != null)
    {
      this.stopButton.setOnClickListener(this);
    }

    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    // Create a LayoutManager so the RecyclerView knows how to lay out items
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    if (this.appNameResId == -1)
    {
      this.appNameResId = AppUtils.getDefaultIndex(this);
    }

    // This local shadows the field. It also becomes true when a fetch was pending, which below
    // makes the playlist load ignore the saved file's age, as when the dialog itself was showing.
    boolean showingTrackInfo = false;
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;

      // The keys read here must match those written in onSaveInstanceState.
      this.lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.pendingAudioItem != null)
      {
        showingTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null)
      {
        setTrackTitle(this.statusText);
      }

      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Initialize activity from intent that called us
    boolean autoStartRequested = false;
    Intent intent = getIntent();
    if (intent != null)
    {
      // Read on every create, including recreations, while the auto-start flag below only holds on
      // fresh starts.
      this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

      autoStartRequested = intent.getBooleanExtra("fromNotification", false);
    }

    // Start the playlist automatically only on a fresh start that didn't come from the notification
    this.autoStartPending = savedInstanceState == null && !autoStartRequested;

    // When the manager service is already loading, no second load is started; expandability is
    // only worked out on a fresh start, and an expansion already under way shows the refresh
    // progress, deferred until the menu exists.
    if (Radio238121_PlaylistManager.isLoading(this))
    {
      if (savedInstanceState == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio238121_track_types, R.array.Radio238121_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      if (Radio238121_PlaylistManager.isExpanding(this))
      {
        updateRefreshAction();
      }
    }
    else
    {
      long cacheTimeout;

      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio238121_track_types, R.array.Radio238121_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;

        // A saved playlist file older than one day is passed over by the load, by way of the
        // max-age extra.
        cacheTimeout = DateUtils.DAY_IN_MILLIS;
        // When being recreated while showing track info, load whatever is saved regardless of its age
        if (this.showingTrackInfo || showingTrackInfo)
        {
          cacheTimeout = 0L;
        }
        loadPlaylist(cacheTimeout);
      }
      else
      {
        // A playlist that needs no expansion is built here and now from the resource arrays, under
        // the asset folder name that expandPlaylist also uses.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        String cacheFilename = "Radio238121/radio_playlist_813003_740234_238121";
        expander.folder = cacheFilename;

        Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio238121_track_files, R.array.Radio238121_track_titles,
            R.array.Radio238121_track_descriptions, R.array.Radio238121_track_types);
        tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
        tracks.shuffleMode = getPlaylistMode();
        tracks.repeatMode = getDefaultRepeatMode();
        // The class name becomes the playlist id, the same id expandPlaylist gives, so both ways
        // of building yield the same id.
        tracks.id = getClass().getName();
        this.playlist = tracks.build();
        refreshList();
      }
    }

    // Hardware audio buttons
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Records the screen rotation at creation time.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      this.displayRotation = display.getRotation();
    }

    // -1 makes applyToolbarColor take the colour from the toolbar theme until a swatch arrives.
    applyToolbarColor(-1);
  }

  /**
   * Creates the adapter on first use or points it at the current playlist, scrolls to the saved
   * list position, then carries out a pending automatic start if the service is connected.
   */
  private void refreshList()
  {
    int listIndex;
    boolean samePlaylist;

    if (this.recyclerView == null)
    {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      // Create an adapter to feed it items for the list
      AudioListAdapter adapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio238121);
      this.recyclerView.setAdapter(adapter);
    }
    else
    {
      // Just refresh the list with the new data set
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences state = getPreferences(MODE_PRIVATE);
    if (state != null)
    {
      // Restore the last list position, if applicable
      listIndex = state.getInt("listIndex", 0);
      if (this.layoutManager != null)
      {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }

    if (this.playlist != null && this.audioService != null)
    {
      // An explicit track index is consumed here even when the service is busy with this playlist
      // and nothing is played.
      if (this.autoPlayTrackIndex >= 0)
      {
        // Start the requested track unless this playlist is already paused in the service
        samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
        {
          playTrack(this.autoPlayTrackIndex);
        }
        this.autoPlayTrackIndex = -1;
      }
      else
      {
        if (!this.autoStartPending)
        {
          // Returning here leaves autoStartPending unchanged, so nothing is cleared when no start
          // was requested.
          return;
        }
        samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
        {
          playTrack(0);
        }
      }
      this.autoStartPending = false;
    }
  }

  /**
   * Asks the manager service to load the playlist from its JSON file if it is no older than
   * maxAgeMillis; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent;

    intent = new Intent("com.jaldelix.bestradioapp.Radio238121.PlaylistManager.action.LOAD", null, this,
        Radio238121_PlaylistManager.class);
    intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238121_playlist.json");
    intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  @Override
  protected void onStart()
  {
    IntentFilter filter;

    super.onStart();

    // The player type preference is read again on every start, as it may have changed while the
    // screen was hidden.
    this.playbackSource = PodcastPreferences.getPlayerType(this);

    // Binding is skipped while already bound or while an earlier bind is still waiting for its
    // connection.
    if (!this.serviceBound && !this.serviceBinding)
    {
      this.serviceBinding = true;
      Intent intent = new Intent("com.jaldelix.bestradioapp.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
      bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
    }
    // The cache service is bound on every start without a guard, and onStop unbinds it on every
    // stop, so the two calls stay paired.
    bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);

    // Each receiver is registered only while its field is null, and onStop unregisters it and sets
    // the field back to null, so a receiver is never registered twice.
    if (this.audioServiceReceiver == null)
    {
      filter = new IntentFilter("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED");
      filter.addAction("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED");
      filter.addAction("com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED");
      filter.addAction("com.jaldelix.bestradioapp.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
      {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }

    if (this.ringtoneReceiver == null)
    {
      filter = new IntentFilter("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.jaldelix.bestradioapp.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
      {
        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }

    if (this.playlistReceiver == null)
    {
      filter = new IntentFilter("com.jaldelix.bestradioapp.Radio238121.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.jaldelix.bestradioapp.Radio238121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.jaldelix.bestradioapp.Radio238121.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.jaldelix.bestradioapp.Radio238121.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.jaldelix.bestradioapp.Radio238121.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
      {
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }

    // Fills the now-playing area from a service bound earlier; a new binding reaches this code
    // again through onServiceConnected.
    updateNowPlayingUi();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    // Saves the list position and the playlist's state each time the screen goes to the
    // background.
    savePlaybackState();

    this.retainingInstance = false;
  }

  @Override
  protected void onStop()
  {
    // Saves the playlist, cancels the cache pass, unbinds both services, unregisters the receivers
    // and stops the time loop, undoing what onStart set up.
    super.onStop();

    if (this.playlistExpandable)
    {
      // A save already under way in the manager service is not started a second time.
      if (!Radio238121_PlaylistManager.isSaving(this))
      {
        savePlaylist();
      }
    }

    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }

    // serviceBinding counts too, because a bind that has not yet connected must still be unbound.
    if (this.serviceBound || this.serviceBinding)
    {
      unbindService(this.audioServiceConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    unbindService(this.cacheServiceConnection);
    this.cacheServiceBound = false;
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    if (this.currentTimeView != null)
    {
      // Stops the once-a-second time updates.
      this.currentTimeView.removeCallbacks(this.progressRunnable);
    }
    // Dropping the cached views makes them be looked up again, and a null title view makes
    // updateNowPlayingUi write the title again after the next start.
    this.trackTitleView = null;
    this.seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onDestroy()
  {
    // A fetch still running is cancelled so its result can't open a dialog after the activity is
    // gone.
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingAudioItem = null;

    this.audioService = null;
    if (this.blinker != null)
    {
      this.blinker.stop();
    }

    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Remember that we chose to retain this Activity for later use
    this.retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // When the screen comes back, an expanded list is expanded again and a saved one is reloaded
    // if it is at most a day old; other statuses leave the playlist as it is.
    if (this.playlistExpandable)
    {
      AdManager.refresh();

      PlaylistStatus status = Radio238121_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle inState)
  {
    super.onRestoreInstanceState(inState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // The pending item is only written while a fetch is running, and onCreate restarts the fetch
    // when it finds it.
    if (this.pendingAudioItem != null)
    {
      outState.putParcelable("GettingTrackInfo", this.pendingAudioItem);
    }

    outState.putString("LastBad7Html", this.lastBadTrackInfoHtml);

    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll position is only captured while the info dialog shows; when it is not written,
    // onCreate reads the default of 0.
    if (this.showingTrackInfo && this.trackInfoView != null)
    {
      View scrollView;

      scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();

        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

    outState.putString("StatusText", this.statusText);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuItem menuItem;
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // The share item is shown as an action with its icon only when showShareAction is set;
    // otherwise it is removed from the menu.
    if (this.showShareAction)
    {
      menuItem = menu.findItem(R.id.share);
      if (menuItem != null)
      {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null)
        {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // The refresh item stays only when the playlist can be refreshed; the item is kept in
    // refreshMenuItem so updateRefreshAction can put the progress view on it later.
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);

      // The refresh was started before the menu existed, so show its progress now
      if (this.startProgressWhenReady)
      {
        updateRefreshAction();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
      {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        return true;
      }

      case R.id.refresh:
      {
        // The list position and playlist state are saved before the playlist is rebuilt.
        savePlaybackState();
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Refresh", "Radio238121");
        Analytics.trackEvent("Radio", "Refresh", null);

        return true;
      }

      case R.id.repeat_mode_all:
      {
        // With no playlist the repeat choices fall through to the base class's handling.
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          return true;
        }
        break;
      }
      case R.id.repeat_mode_off:
      {
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          return true;
        }
        break;
      }
      case R.id.repeat_mode_single:
      {
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          return true;
        }
        break;
      }

      case R.id.share:
      {
        // Builds share text from what the service plays, or else from the playlist's current item,
        // or else from the app name. Example: the service is active, its text is "Song A" and its
        // item has a shareable URI U, so the text becomes the listening_to string for "Song A", a
        // space, then U.
        String nowPlayingText;
        Intent intent;

        nowPlayingText = "";
        if (this.audioService != null && this.audioService.isActive())
        {
          // Now Playing text is the track title, which may only be a URL if there is no metadata
          String trackText = this.audioService.getNowPlayingText();
          // Text equal to the no_track string is treated as no title.
          if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track)))
          {
            nowPlayingText = getString(R.string.listening_to, trackText);
          }

          AudioItem audioItem = this.audioService.getCurrentItem();
          if (audioItem != null && audioItem.hasShareableUri())
          {
            // Add the track URL as a separate detail
            if (nowPlayingText.length() > 0)
            {
              nowPlayingText += " ";
            }
            nowPlayingText += audioItem.uri;
          }
        }
        else
        {
          if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
          {
            nowPlayingText = buildNowPlayingText(this.playlist.getCurrentItem());
          }
        }
        if (nowPlayingText.length() == 0)
        {
          // No track to describe, so share the app name instead
          nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
        }

        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(intent);

        return true;
      }

      case R.id.shuffle_mode_off:
      {
        // The shuffle choices break instead of returning, so the result comes from the base
        // class's onOptionsItemSelected.
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on:
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }

      case R.id.stop:
      {
        if (this.audioService != null)
        {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        return true;
      }

      default:
      {
        break;
      }
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Puts the mode on this playlist and on the service's playlist, which may be different objects,
   * then stores its name under PLAYLIST_MODE; commit writes it synchronously before the toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = shuffleMode;
    }

    Playlist servicePlaylist;
    if (this.audioService != null)
    {
      servicePlaylist = this.audioService.getPlaylist();
    }
    else
    {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
    }

    SharedPreferences mSettings = getAudioPreferences();
    if (mSettings != null)
    {
      SharedPreferences.Editor editor = mSettings.edit();

      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Order of sources: the saved preference, then this playlist, then the service, and SEQUENTIAL
   * when none of them is there. A stored name that isn't a ShuffleMode constant makes valueOf
   * throw.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

    if (playlistMode == null)
    {
      if (this.playlist != null)
      {
        playlistMode = this.playlist.shuffleMode;
      }
      else if (this.audioService != null)
      {
        playlistMode = this.audioService.getShuffleMode();
      }
      else
      {
        playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return playlistMode;
  }

  private Playlist.RepeatMode getDefaultRepeatMode()
  {
    // OFF is used when nothing is saved; the stored name must be a RepeatMode constant or valueOf
    // throws.
    return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
  }

  // Returns true if the device can make phone calls (or its type can't be determined)
  private boolean isPhoneCapable()
  {
    TelephonyManager manager;

    manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Before a sound can be set, the ringtone flow checks whether the app may change system
   * settings.
   */
  private boolean canWriteSettings()
  {
    boolean canWriteSettings;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      canWriteSettings = Settings.System.canWrite(this);
    }
    else
    {
      // Before API 23 the permission is granted at install time
      canWriteSettings = true;
    }

    return canWriteSettings;
  }

  /**
   * Same pattern as setShuffleMode, except that the service gets the mode through its
   * setRepeatMode method; the mode's name is stored under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null)
    {
      this.audioService.setRepeatMode(repeatMode);
    }

    if (this.playlist != null)
    {
      this.playlist.repeatMode = repeatMode;
    }

    SharedPreferences mSettings = getAudioPreferences();
    if (mSettings != null)
    {
      SharedPreferences.Editor editor = mSettings.edit();

      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Builds "title (artist, album, year)" from whichever of the three are non-empty, adds the URI
   * when it is shareable, and wraps the result in listening_to. Example: title "T", artist "A", no
   * album, year "Y" gives "T (A, Y)". With no title only the URI is used, and with neither the
   * result is "", so the caller falls back to the app name.
   */
  private String buildNowPlayingText(AudioItem audioItem)
  {
    String nowPlayingText;
    String title;
    String artist;
    String album;
    String year;
    boolean hasArtist;
    boolean hasAlbum;
    boolean hasYear;

    nowPlayingText = "";
    if (audioItem != null)
    {
      title = audioItem.title;
      if (title != null && title.length() > 0)
      {
        artist = audioItem.artist;
        album = audioItem.album;
        year = audioItem.year;
        hasArtist = artist != null && artist.length() > 0;
        hasAlbum = album != null && album.length() > 0;
        hasYear = year != null && year.length() > 0;

        if (hasArtist || hasAlbum || hasYear)
        {
          title += " (";

          if (hasArtist)
          {
            title += artist;
            if (hasAlbum)
            {
              title += ", ";
              title += album;
            }
            if (hasYear)
            {
              title += ", ";
              title += year;
            }
          }
          else if (hasAlbum)
          {
            title += album;
            if (hasYear)
            {
              title += ", ";
              title += year;
            }
          }
          else if (hasYear)
          {
            title += year;
          }

          title += ")";
        }
        if (audioItem.hasShareableUri())
        {
          if (title.length() > 0)
          {
            title += " ";
          }
          title += audioItem.uri;
        }
        nowPlayingText = title;
      }
      else
      {
        if (audioItem.uri != null && audioItem.uri.length() > 0)
        {
          nowPlayingText = audioItem.uri;
        }
      }
    }

    // The listening_to template is applied, unless the description is empty.
    nowPlayingText = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;

    return nowPlayingText;
  }

  @Override
  public final void onItemClick(int itemId)
  {
    // Negative ids are ignored, so no playback starts.
    if (itemId < 0)
    {
      return;
    }

    playTrack(itemId);

    getEventName();
    getActivityTitleForAnalytics();
    Analytics.trackEvent("Radio", "Play", "Radio238121");
  }

  @Override
  public final void onCreateContextMenu(ContextMenu menu, int itemPosition)
  {
    // Adds the menu entries in groups 6 (track info), 1 to 3 (ringtone, notification and alarm
    // sound) and 4 (share), each with the row's position as its item id, which lets
    // onContextItemSelected find the track again.
    AudioItem audioItem;

    // A position that is not a valid index gets no menu entries at all.
    if (this.playlist == null || !this.playlist.isValidIndex(itemPosition))
    {
      // No list item in this position
      return;
    }

    audioItem = this.playlist.getItem(itemPosition);
    if (audioItem == null)
    {
      // A missing item still gets a generic header but no track info entry.
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    else
    {
      menu.setHeaderTitle(audioItem.title);
      menu.add(6, itemPosition, Menu.NONE, R.string.audio_context_menu_track_info);
    }

    // Don't offer the ringtone item if the device is not a phone
    if (this.ringtoneAllowed && isPhoneCapable())
    {
      menu.add(1, itemPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
    }
    if (this.notificationSoundAllowed)
    {
      menu.add(2, itemPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
    }
    if (this.alarmSoundAllowed)
    {
      menu.add(3, itemPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
    }
    if (this.shareAllowed)
    {
      menu.add(4, itemPosition, Menu.NONE, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    Intent intent;
    int groupId;
    int itemId;
    AudioItem audioItem;

    itemId = item.getItemId();
    // An item id of -1 goes straight to the base class's handling.
    if (itemId == -1)
    {
      return super.onContextItemSelected(item);
    }

    groupId = item.getGroupId();
    switch (groupId)
    {
      case 6:
      {
        // Track info: the work is done in onPrepareDialog(), so it survives activity restarts
        if (this.playlist != null)
        {
          audioItem = this.playlist.getItem(itemId);
          if (audioItem != null)
          {
            audioItem.type.isLiveStream();
            this.pendingAudioItem = audioItem;
            showDialog(3);
          }
        }
        break;
      }

      case 1:
      {
        // Without write-settings access the user is sent to the settings page first; with it the
        // flow goes on to the storage permission and then sets the sound.
        if (this.ringtoneAllowed)
        {
          if (canWriteSettings())
          {
            requestStoragePermissionThenSet(1, itemId);
          }
          else
          {
            requestWriteSettingsPermission(1, itemId);
          }
          return true;
        }
        break;
      }
      case 2:
      {
        if (this.notificationSoundAllowed)
        {
          if (canWriteSettings())
          {
            requestStoragePermissionThenSet(2, itemId);
          }
          else
          {
            requestWriteSettingsPermission(2, itemId);
          }
          return true;
        }
        break;
      }
      case 3:
      {
        if (this.alarmSoundAllowed)
        {
          if (canWriteSettings())
          {
            requestStoragePermissionThenSet(3, itemId);
          }
          else
          {
            requestWriteSettingsPermission(3, itemId);
          }
          return true;
        }
        break;
      }

      case 4:
      {
        if (this.shareAllowed)
        {
          int resId;
          String nowPlayingText;

          // The share intent stays null when the item or playlist is missing, which is reported by
          // a toast; the case then breaks.
          intent = null;
          if (this.playlist != null)
          {
            audioItem = this.playlist.getItem(itemId);
            if (audioItem != null)
            {
              nowPlayingText = buildNowPlayingText(audioItem);
              if (nowPlayingText.length() == 0)
              {
                nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId));
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            }
            else
            {
              resId = R.string.error_could_not_get_selected_item;
              Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            resId = R.string.error_no_playlist;
            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
          }
          if (intent != null)
          {
            startActivity(intent);
            return true;
          }
        }
        break;
      }

      // Downloads a track and plays it when done: the play intent, which carries a PendingIntent
      // that loads the saved playlist, is itself wrapped in a PendingIntent and handed to the
      // cache service, directly when bound or by a DOWNLOAD action intent otherwise.
      case 11:
      {
        // Download the track, then play it when the download completes
        if (this.playlist != null)
        {
          audioItem = this.playlist.getItem(itemId);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            // Each PendingIntent gets its own request code from RequestCodes.next, so the two are
            // not matched to one another or to earlier ones.
            int requestCodeCompleted = RequestCodes.next();
            String title = audioItem.title;

            Intent playIntent = new Intent("com.jaldelix.bestradioapp.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
            if (this.playlist != null)
            {
              playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_ID", this.playlist.id);
            }
            playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_MANAGER_PREFIX", Radio238121_PlaylistManager.getPrefix());
            if (title != null && !title.isEmpty())
            {
              playIntent.putExtra("com.jaldelix.bestradioapp.extra.TITLE", title);
            }

            Intent loadIntent = Radio238121_PlaylistManager.createLoadIntent(this, "Radio238121_playlist.json");
            playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

            PendingIntent completionNotification = PendingIntent.getService(this, requestCodeCompleted, playIntent, 0);
            if (completionNotification != null)
            {
              if (this.audioCacheService != null)
              {
                this.audioCacheService.startDownload(audioItem.uri, false, true, completionNotification);
              }
              else
              {
                intent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", true);
                intent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY_INTENT", completionNotification);
                startService(intent);
              }

              getEventName();
              getActivityTitleForAnalytics();
              Analytics.trackEvent("Radio", "Play", "Radio238121");
              return true;
            }

            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        break;
      }

      case 12:
      {
        if (this.playlist != null)
        {
          audioItem = this.playlist.getItem(itemId);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            // A bound cache service is called directly; otherwise the download is asked for by
            // intent, with autoplay off.
            if (this.audioCacheService != null)
            {
              this.audioCacheService.downloadFile(audioItem.uri);
              return true;
            }

            intent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", audioItem.uri);
            intent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", false);
            startService(intent);
            return true;
          }
        }
        break;
      }

      case 13:
      {
        if (this.playlist != null && this.audioCacheService != null)
        {
          audioItem = this.playlist.getItem(itemId);
          if (audioItem != null)
          {
            this.audioCacheService.cancelDownload(audioItem.uri);
            return true;
          }
        }
        break;
      }

      case 14:
      case 15:
      {
        playTrack(itemId);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio238121");
        return true;
      }

      case 16:
      {
        // Pause and stop only act when the chosen row is the current track of the playlist the
        // service is playing; otherwise the case breaks.
        if (this.audioService != null && this.playlist != null
            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);

          intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(intent);
          return true;
        }
        break;
      }
      case 17:
      {
        if (this.audioService != null && this.playlist != null
            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);

          intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(intent);
          return true;
        }
        break;
      }
      case 18:
      {
        // Resets the saved progress of a track to 0, first stopping playback when it is the track
        // being played. The list is redrawn only when something changed and the adapter exists.
        if (this.audioService != null && this.playlist != null)
        {
          boolean changed = false;

          if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
          {
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            this.audioService.stopPlayback();
            if (this.audioCacheService != null)
            {
              this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
            }
            changed = true;
          }
          else if (this.audioCacheService != null)
          {
            this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
            changed = true;
          }

          if (changed)
          {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      }
      case 19:
      {
        if (this.playlist != null)
        {
          audioItem = this.playlist.getItem(itemId);
          if (audioItem != null)
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.deleteCachedFile(audioItem.uri);
              return true;
            }

            intent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", audioItem.uri);
            startService(intent);
            return true;
          }
        }
        break;
      }

      default:
      {
        return super.onContextItemSelected(item);
      }
    }

    return true;
  }

  /**
   * Makes the track current in the playlist, then asks the service to play it by index. The item
   * comes from the adapter, so nothing is started while the list has no adapter or the index has
   * no item.
   */
  private void playTrack(int trackIndex)
  {
    Intent intent;
    AudioItem audioItem;

    if (this.playlist != null)
    {
      this.playlist.setCurrentIndex(trackIndex);
    }

    AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
    audioItem = null;
    if (adapter != null)
    {
      audioItem = adapter.getItem(trackIndex);
    }

    if (audioItem != null && this.audioService != null)
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);

      intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", trackIndex);
      startService(intent);

      // Clearing the title view makes updateNowPlayingUi write the new title.
      this.trackTitleView = null;
      // When not yet bound, the same play intent is used to bind, and the connection callback then
      // refreshes the now-playing area.
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
      }
      else
      {
        updateNowPlayingUi();
      }
    }
  }

  /**
   * Called by the fetch tasks' listeners. It clears the task and pending item first, so a late
   * cancel of the progress dialog does nothing and a recreation does not fetch again, then posts
   * the dialog switch to the handler.
   */
  private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata, final TrackInfo trackInfo)
  {
    this.trackInfoTask = null;
    this.pendingAudioItem = null;

    if (this.handler != null)
    {
      this.handler.post(new Runnable() {

        @Override
        public void run()
        {
          // Close the progress dialog and show the collected info
          removeDialog(3);
          setTrackInfo(audioItem, metadata, trackInfo);
          Radio238121.this.trackInfoScrollY = 0;
          Radio238121.this.showingTrackInfo = true;
          showDialog(2);
          // The analytics label records whether the URL is one that earlier gave no data.
          Analytics.trackEvent("Radio", "Show Track Info", isNewTrackInfoHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
        }

      });
    }
  }

  /**
   * Fills the track info fields from stream metadata and/or file tags; a null or empty metadata
   * object leaves only the title and an empty stream section.
   */
  private void setTrackInfo(AudioItem audioItem, TrackMetadata metadata, TrackInfo trackInfo)
  {
    String shoutcastText;
    String newline;

    // The empty metadata is a shared instance, so it is recognised by reference.
    if (metadata != null && metadata != TrackMetadata.empty())
    {
      newline = System.getProperty("line.separator");
      if (metadata.getSongTitle().length() > 0)
      {
        // The song title goes under the item title after a blank line. Example: item "Station" and
        // song "Tune" give "Station", two line breaks, then "Tune".
        this.trackInfoTitle = audioItem.title + newline + newline + metadata.getSongTitle();
      }
      else
      {
        this.trackInfoTitle = audioItem.title;
      }
      // A status of 0 means offline; any other value means online.
      shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
      shoutcastText += newline;
      shoutcastText += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
      shoutcastText += newline;
      shoutcastText += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
      shoutcastText += newline;
      shoutcastText += getString(R.string.metadata_max_listeners, metadata.maxListeners);
      shoutcastText += newline;
      shoutcastText += getString(R.string.metadata_bitrate, metadata.bitrate);
    }
    else
    {
      this.trackInfoTitle = audioItem.title;
      shoutcastText = "";
    }
    this.trackInfoShoutcast = shoutcastText;
    // Artist, album and year are the file's tags, and are blanked when there are none, so their
    // rows stay hidden in the track info dialog.
    this.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
    this.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
    this.trackInfoYear = trackInfo != null ? trackInfo.year : "";
    this.trackInfoDescription = audioItem.description;
  }

  /**
   * Returns false for a null URL and for the URL that last gave no metadata, so that page is not
   * fetched again.
   */
  private boolean isNewTrackInfoHtml(String url)
  {
    return url != null && !url.equals(this.lastBadTrackInfoHtml);
  }

  /**
   * Most updates from the service are applied only when this is true, so a different playlist
   * playing in the service leaves this screen alone.
   */
  private boolean isPlayingThisPlaylist()
  {
    return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
  }

  /**
   * Maps a cache file name to a path through the cache service and checks that the file exists;
   * false without the service or with an empty name.
   */
  private boolean isCachedFileAvailable(String path)
  {
    return this.audioCacheService != null && path != null && path.length() > 0
        && new File(this.audioCacheService.getFilePath(path)).exists();
  }

  // Points the service at the newly loaded playlist, keeping its current track where possible
  private void syncServicePlaylist(Playlist playlist)
  {
    // With no service playlist, the new playlist is handed over as it is.
    if (this.audioService != null && playlist != null)
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.ensureInitialized();
        // Equal playlists need no index fix-up; a playlist that is not the same list as the
        // service's returns here without giving the service anything.
        if (!servicePlaylist.isEqualTo(this.playlist))
        {
          if (!servicePlaylist.isSameAs(playlist))
          {
            return;
          }
          // The service's index is kept when it still points at the item being played; otherwise
          // that item is looked up in the new playlist, first as an item and then by URI. Example:
          // the service index is 3 but its playing item is now at 5 in the new list, so index 5
          // becomes current. When nothing is found, -1 leaves the current index unchanged.
          int targetIndex = servicePlaylist.getCurrentIndex();
          if (targetIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(targetIndex), this.audioService.getCurrentItem()))
          {
            AudioItem current = this.audioService.getCurrentItem();
            if (current != null)
            {
              targetIndex = playlist.indexOf(current);
              if (targetIndex == -1)
              {
                targetIndex = playlist.indexOf(current.uri);
              }
            }
            else
            {
              targetIndex = -1;
            }
          }
          if (playlist.isValidIndex(targetIndex))
          {
            playlist.setCurrentIndex(targetIndex);
          }
        }
        // The new playlist takes the service's playback state, so the list shows the right state.
        playlist.playbackState = this.audioService.getState();
      }
      this.audioService.setPlaylist(playlist);
      this.audioService.playerType = 3;
    }
  }

  /**
   * Fixed switches for this screen: seeking off, time display on, now-playing text on, audio
   * caching off.
   */
  private static boolean isSeekingEnabled()
  {
    return false;
  }

  private static boolean isTimeDisplayEnabled()
  {
    return true;
  }

  private static boolean isNowPlayingTextEnabled()
  {
    return true;
  }

  private static boolean isAudioCachingEnabled()
  {
    return false;
  }

  private static String formatPosition(int position)
  {
    return TimeFormatter.format(position);
  }

  private void startBlinking()
  {
    if (this.blinker != null)
    {
      this.blinker.start();
    }
  }

  /**
   * Does nothing without the time view; otherwise the view is made visible again, so a blink that
   * left it hidden doesn't stay hidden.
   */
  private void stopBlinking()
  {
    if (this.blinker != null && this.currentTimeView != null)
    {
      this.blinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Puts the seek bar and the time text back to zero after a stop.
   */
  private void resetProgress()
  {
    if (this.seekBar == null)
    {
      this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (this.seekBar != null)
    {
      this.seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  /**
   * Turns AudioService broadcasts into updates of the title, time, buttons and list, but only
   * while the service plays this screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action;
      int position;
      String message;

      action = intent.getAction();
      if (!isPlayingThisPlaylist())
      {
        return;
      }

      if ("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.jaldelix.bestradioapp.extra.STATE");
        intent.getIntExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 0);

        // The STATE extra must be the name of a PlaybackState constant, or valueOf throws.
        switch (AudioService.PlaybackState.valueOf(stateName))
        {
          case Preparing:
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            // Preparing already shows the pause button and zeroes the progress, before any sound
            // starts.
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();

            // After a stop the title is blanked, unless it already shows the no_track text.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
          case Playing:
            isSeekingEnabled();
            isTimeDisplayEnabled();
            updateNowPlayingUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }

        // Every state change redraws the list so the current row's state is shown.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // A missing position extra reads as 0.
          position = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(formatPosition(position));
        }
        else
        {
          isTimeDisplayEnabled();
          position = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
          setTimeText(formatPosition(position));
        }
      }
      else if ("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        isNowPlayingTextEnabled();
        message = intent.getStringExtra("com.jaldelix.bestradioapp.extra.NOW_PLAYING_TEXT");
        if (message == null || message.length() == 0)
        {
          message = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
            && statusText != null && !statusText.equals(getString(R.string.no_track)))
        {
          // Once stopped, don't let late metadata replace the status text
          message = "";
        }
        setTrackTitle(message);
      }
      else if ("com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.jaldelix.bestradioapp.broadcast.ERROR".equals(action))
      {
        message = intent.getStringExtra("com.jaldelix.bestradioapp.extra.ERROR_MESSAGE");
        if (message != null)
        {
          setTrackTitle(message);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action;

      action = intent.getAction();
      if ("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.jaldelix.bestradioapp.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * Handles the manager service's results: a loaded or expanded playlist replaces this screen's
   * list, a failed load falls back to expanding from resources, and an expand error removes the
   * refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;
      String action;
      boolean playlistChanged;
      String status;
      Playlist playlist;
      PlaylistStatus playlistStatus;

      action = intent.getAction();
      if ("com.jaldelix.bestradioapp.Radio238121.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Worked out before the field is replaced, because it compares the service's playlist with
        // the old one: the service gets the new list when it had none or was playing the old one.
        playlistChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist()
            .isSameAs(Radio238121.this.playlist));
        repeatMode = getDefaultRepeatMode();

        shuffleMode = getPlaylistMode();

        playlist = Radio238121_PlaylistManager.getSharedPlaylist();
        if (playlist != null)
        {
          Radio238121.this.playlist = playlist;

          // Apply the shuffle and repeat modes, which the shared playlist from the PlaylistManager doesn't carry
          Radio238121.this.playlist.repeatMode = repeatMode;
          Radio238121.this.playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(Radio238121.this.playlist);

          refreshList();
          // The loaded list is saved back through the manager at once, carrying the modes just
          // applied.
          savePlaylist();

          if (playlistChanged)
          {
            audioService.setPlaylist(Radio238121.this.playlist);
            audioService.playerType = 3;
          }

          isSeekingEnabled();
          isTimeDisplayEnabled();
          updateNowPlayingUi();

          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
          {
            startBlinking();
          }
          isAudioCachingEnabled();
        }
      }
      else if ("com.jaldelix.bestradioapp.Radio238121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
      }
      else if ("com.jaldelix.bestradioapp.Radio238121.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        playlistChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist()
            .isSameAs(Radio238121.this.playlist));
        repeatMode = getDefaultRepeatMode();

        shuffleMode = getPlaylistMode();

        // Same as the load case, but without a save, as expandPlaylist already asked for a save
        // after expanding; the refresh progress is hidden even when no shared playlist came back.
        playlist = Radio238121_PlaylistManager.getSharedPlaylist();
        if (playlist != null)
        {
          Radio238121.this.playlist = playlist;

          // Apply the shuffle and repeat modes, which the shared playlist from the PlaylistManager doesn't carry
          Radio238121.this.playlist.repeatMode = repeatMode;
          Radio238121.this.playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(Radio238121.this.playlist);

          refreshList();

          if (playlistChanged)
          {
            audioService.setPlaylist(Radio238121.this.playlist);
            audioService.playerType = 3;
          }

          isAudioCachingEnabled();
        }

        hideRefreshAction();
      }
      else if ("com.jaldelix.bestradioapp.Radio238121.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.jaldelix.bestradioapp.Radio238121.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // On an expanding error, stop showing the refresh progress; it can be tried again later
        status = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
          playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      isAudioCachingEnabled();
    }
  }

  /**
   * Refreshes the title, time and buttons from the service; nothing happens without a service or
   * when it plays another playlist.
   */
  private void updateNowPlayingUi()
  {
    int position;

    if (this.audioService == null)
    {
      return;
    }
    if (!isPlayingThisPlaylist())
    {
      return;
    }
    if (this.audioService.isActive())
    {
      // The title is only rewritten when the title view was dropped, so a title set by a broadcast
      // is not overwritten on every refresh.
      if (trackTitleView == null)
      {
        setTrackTitle(this.audioService.getNowPlayingText());
      }

      position = audioService.getPosition();
      if (position != -1)
      {
        setTimeText(TimeFormatter.format(position));
      }
      else
      {
        setTimeText("0:00");
      }
      if (this.audioService.isPlaying() && currentTimeView != null)
      {
        // Keep the time display updated while playing
        currentTimeView.removeCallbacks(this.progressRunnable);
        currentTimeView.postDelayed(this.progressRunnable, 1000L);
      }
    }
    else
    {
      setTimeText("0:00");
    }

    updatePlayPauseButtons(this.audioService.isPlaying());
  }

  // Shows the pause button while this playlist is playing, and the play button otherwise
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean changed;

    // The pause button shows only while playing this playlist; in every other case the play button
    // shows.
    changed = playing && isPlayingThisPlaylist();
    if (this.playButton == null)
    {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }

    if (this.playButton != null)
    {
      if (changed)
      {
        this.playButton.setVisibility(View.GONE);
      }
      else
      {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if (this.pauseButton == null)
    {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null)
    {
      if (changed)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Dialog 2 shows the collected track info and dialog 3 is the fetch progress; any other id goes
   * to the base class.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    ProgressDialog progressDialog;
    DialogInterface.OnCancelListener onCancelListener;
    DialogInterface.OnClickListener onOkListener;

    switch (id)
    {
      case 2:
      {
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        onOkListener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // Closing the dialog either way clears the flag, so it is not shown again after a
            // recreation.
            Radio238121.this.showingTrackInfo = false;
          }
        };

        onCancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            Radio238121.this.showingTrackInfo = false;
          }
        };

        return new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(this.trackInfoView)
            .setPositiveButton(android.R.string.ok, onOkListener)
            .setOnCancelListener(onCancelListener)
            .create();
      }
      case 3:
      {
        progressDialog = new ProgressDialog(this);

        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);

        onCancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Cancelling only stops a running fetch; when the task was already cleared by
            // showTrackInfo nothing is done.
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingAudioItem = null;
              removeDialog(3);
            }
          }
        };
        progressDialog.setOnCancelListener(onCancelListener);

        return progressDialog;
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if (id == 2)
    {
      // Each section below is shown only when its string is non-empty, so a track without tags
      // shows just its title.
      if (this.showingTrackInfo && trackInfoView != null)
      {
        TextView trackInfoStatusTextView;
        View artistHeading;
        View artistLine;
        TextView artistTextView;
        View albumHeading;
        View albumLine;
        TextView albumTextView;
        View yearHeading;
        View yearLine;
        TextView yearTextView;
        View shoutcastHeading;
        View shoutcastLine;
        TextView shoutcastTextView;
        View descriptionHeading;
        View descriptionLine;
        TextView descriptionTextView;

        trackInfoStatusTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (trackInfoStatusTextView != null)
        {
          trackInfoStatusTextView
              .setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }

        // Show and hide the artist heading and artist fields based on whether there is a string
        artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        artistLine = trackInfoView.findViewById(R.id.artist_line);
        artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistTextView != null)
          {
            artistTextView.setText(trackInfoArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.GONE);
          }
          if (artistTextView != null)
          {
            artistTextView.setVisibility(View.GONE);
          }
        }

        // Show and hide the album heading and album fields based on whether there is a string
        albumHeading = trackInfoView.findViewById(R.id.album_heading);
        albumLine = trackInfoView.findViewById(R.id.album_line);
        albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumTextView != null)
          {
            albumTextView.setText(trackInfoAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.GONE);
          }
          if (albumTextView != null)
          {
            albumTextView.setVisibility(View.GONE);
          }
        }

        // Show and hide the year heading and year fields based on whether there is a string
        yearHeading = trackInfoView.findViewById(R.id.year_heading);
        yearLine = trackInfoView.findViewById(R.id.year_line);
        yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearTextView != null)
          {
            yearTextView.setText(trackInfoYear);
            yearTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.GONE);
          }
          if (yearTextView != null)
          {
            yearTextView.setVisibility(View.GONE);
          }
        }

        // Show and hide the shoutcast heading, shoutcast line, and shoutcast text view based on whether there is a string
        shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastTextView != null)
          {
            shoutcastTextView.setText(trackInfoShoutcast);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastTextView != null)
          {
            shoutcastTextView.setVisibility(View.GONE);
          }
        }

        // Show and hide the description heading, description line, and description text view based on whether there is a string
        descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        descriptionLine = trackInfoView.findViewById(R.id.description_line);
        descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionTextView != null)
          {
            descriptionTextView.setText(trackInfoDescription);
            descriptionTextView.setVisibility(View.VISIBLE);

            // Restore the saved scroll position
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // Posted so the scroll happens after the new text is laid out; scrolling at once
              // would be limited by the old content height.
              scrollView.post(new Runnable() {
                @Override
                public void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionTextView != null)
          {
            descriptionTextView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      // Opening dialog 3 starts the fetch here, so a dialog the framework shows again after a
      // recreation restarts it from pendingAudioItem.
      final AudioItem audioItem = this.pendingAudioItem;

      if (audioItem != null)
      {
        // Live streams get stream metadata from the stream's page; a page that earlier gave
        // nothing is skipped and the dialog opens at once with empty metadata.
        if (audioItem.type.isLiveStream())
        {
          if (isNewTrackInfoHtml(audioItem.uri))
          {
            // For a stream, read the Shoutcast 7.html page
            this.pendingAudioItem = audioItem;

            StreamInfoTask.MetadataListener shoutcastListener = new StreamInfoTask.MetadataListener()
            {
              @Override
              public void onMetadata(TrackMetadata metadata)
              {
                if (metadata == null || metadata == TrackMetadata.empty())
                {
                  // Remember the page that gave no data, so it isn't asked for again
                  Radio238121.this.lastBadTrackInfoHtml = audioItem.uri;
                }
                showTrackInfo(audioItem, metadata, null);
              }
            };

            StreamInfoTask streamInfoTask = new StreamInfoTask(shoutcastListener);
            this.trackInfoTask = streamInfoTask;

            streamInfoTask.execute(audioItem.uri);
            return;
          }

          showTrackInfo(audioItem, TrackMetadata.empty(), null);
          return;
        }

        this.pendingAudioItem = audioItem;

        MetadataCallback listener = new MetadataCallback()
        {
          @Override
          public void onTrackInfo(TrackInfo info)
          {
            showTrackInfo(audioItem, null, info);
          }
        };

        // Asset tracks are read from the app's assets and all other tracks remotely; both report
        // through the same listener with file tags and no stream metadata.
        if (audioItem.isAsset())
        {
          // Read the info from the asset file
          AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
          this.trackInfoTask = assetInfoTask;

          try
          {
            String path;
            String folder;

            path = audioItem.uri;
            // A null or empty folder means the URL is already the asset path. Otherwise the
            // path is "folder/url".
            folder = this.playlist.folder;
            // Example: folder "F" and URI "a.mp3" give the asset path "F/a.mp3". This reads the
            // playlist's folder, so a playlist must exist here.
            if (folder != null && !"".equals(folder))
            {
              // Prepend the folder containing the assets to the filename
              path = folder + "/" + path;
            }

            assetInfoTask.execute(getAssets().openFd(path));
            return;
          }
          catch (IOException exception)
          {
            exception.printStackTrace();

            // On a failed open the task and item are cleared, and dialog 2 still opens with what
            // the playlist knows, without tags.
            this.trackInfoTask = null;
            this.pendingAudioItem = null;

            if (this.handler != null)
            {
              this.handler.post(new Runnable() {

                @Override
                public void run()
                {
                  // Show what is known about the track without the file's info
                  removeDialog(3);
                  setTrackInfo(audioItem, null, null);
                  Radio238121.this.trackInfoScrollY = 0;
                  Radio238121.this.showingTrackInfo = true;
                  showDialog(2);
                }

              });
            }
            return;
          }
        }

        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
        this.trackInfoTask = remoteTrackInfoTask;

        remoteTrackInfoTask.execute(audioItem.uri);
        return;
      }

      // With no pending item the progress dialog is simply closed.
      if (this.handler != null)
      {
        this.handler.post(new Runnable() {

          @Override
          public void run()
          {
            // Close the progress dialog; there's no audio item to get info from
            removeDialog(3);
          }

        });
      }
      Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes 1 to 3 stand for ringtone, notification and alarm sound; the track comes from
    // pendingTrackPosition, stored before the request was made.
    switch (requestCode)
    {
      case 1:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsRingtone(this.pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsRingtone(this.pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsRingtone(this.pendingTrackPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // The pending request is cleared after every result, granted or not, including codes handled
    // by the base class.
    this.pendingRequestCode = -1;
    this.pendingTrackPosition = -1;
  }

  /**
   * Stores the request before asking, because the permission result arrives in
   * onRequestPermissionsResult, which reads these fields; with the permission already granted the
   * sound is set here and the request cleared.
   */
  private void requestStoragePermissionThenSet(int requestCode, final int trackPosition)
  {
    String message;

    this.pendingRequestCode = requestCode;
    this.pendingTrackPosition = trackPosition;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // When a rationale is due, a confirm dialog explains first; OK asks for the permission with
      // the stored code, and cancel, dismiss or any other button drops the request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // Explain why the permission is needed before asking for it
        message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio238121.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                break;
              default:
                Radio238121.this.pendingRequestCode = -1;
                Radio238121.this.pendingTrackPosition = -1;
                break;
            }
          }
        },
            new DialogInterface.OnCancelListener() {

              @Override
              public void onCancel(DialogInterface dialog)
              {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
              }

            }
            );
      }
      else
      {
        // No explanation needed; request the permission
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
      return;
    }

    // Already have permission
    switch (requestCode)
    {
      case 1:
        setAsRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }

    this.pendingRequestCode = -1;
    this.pendingTrackPosition = -1;
  }

  /**
   * Shows a confirm dialog; OK opens the system page for changing system settings for this package
   * with request code 50, and the stored request waits for onActivityResult.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int trackPosition)
  {
    String message;

    this.pendingRequestCode = requestCode;
    this.pendingTrackPosition = trackPosition;

    // Ask the user to allow it on the system settings page
    message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        Uri uri;
        Intent intent;

        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
            intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            uri = Uri.parse("package:com.jaldelix.bestradioapp");
            intent.setData(uri);
            startActivityForResult(intent, 50);
            break;
          default:
            Radio238121.this.pendingRequestCode = -1;
            Radio238121.this.pendingTrackPosition = -1;
            break;
        }
      }
    },
        new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
          }

        }
        );
  }

  /**
   * The same listener handles OK and Cancel and tells them apart by the button value it receives.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // On return from the settings page the decision rests on canWriteSettings, not on resultCode:
    // with access the stored request goes on to the storage permission step, and without it the
    // request is dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (this.pendingRequestCode != -1 && this.pendingTrackPosition != -1)
        {
          requestStoragePermissionThenSet(this.pendingRequestCode, this.pendingTrackPosition);
        }
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingTrackPosition = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Needs mounted external storage and a valid track. Live streams are refused for every type, and
   * the ringtone type is refused on a device without phone capability. The item, the playlist
   * folder and the type are then handed to SetRingtoneService.
   */
  private void setAsRingtone(int trackIndex, int ringtoneType)
  {
    Intent intent;
    AudioItem audioItem;

    audioItem = null;

    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state))
    {
      if (this.playlist != null)
      {
        if (this.playlist.isValidIndex(trackIndex))
        {
          audioItem = this.playlist.getItem(trackIndex);
        }
        if (audioItem != null)
        {
          if (audioItem.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
          else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
          {
            // Notification and alarm sounds are fine without a phone, but a ringtone is not
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  private static String getEventName()
  {
    String eventName;

    // Gives "radio_event".
    eventName = "Radio".toLowerCase();
    eventName += "_event";
    return eventName;
  }

  /**
   * A named preferences file holding the shuffle and repeat modes, unlike getPreferences, which
   * holds this screen's list position and track state.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.jaldelix.bestradioapp.AudioActivity", MODE_PRIVATE);
  }

  // Saves the list position and the playlist's state
  private void savePlaybackState()
  {
    int index;
    SharedPreferences state;

    if (this.layoutManager != null)
    {
      // The first fully visible row is saved, with 0 when no row is fully visible.
      index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION)
      {
        index = 0;
      }

      state = getPreferences(MODE_PRIVATE);
      if (state != null)
      {
        SharedPreferences.Editor prefEditor = state.edit();

        if (prefEditor != null)
        {
          prefEditor.putInt("listIndex", index);

          if (this.playlist != null)
          {
            // Written only when a playlist exists; refreshList reads the list index back, not
            // these two entries.
            prefEditor.putString("playerState", this.playlist.playbackState.name());
            prefEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }

          prefEditor.commit();
        }
      }
    }
  }

  private void savePlaylist()
  {
    Intent intent;

    intent = new Intent("com.jaldelix.bestradioapp.Radio238121.PlaylistManager.action.SAVE", null, this,
        Radio238121_PlaylistManager.class);
    intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238121_playlist.json");
    // The shared playlist must be set before the service starts, because the SAVE action saves
    // whatever is shared.
    Radio238121_PlaylistManager.setSharedPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * Expand the playlist again from the raw resources
   */
  private void expandPlaylist()
  {
    Intent intent;

    intent = new Intent("com.jaldelix.bestradioapp.Radio238121.PlaylistManager.action.EXPAND", null, getApplicationContext(),
        Radio238121_PlaylistManager.class);

    // The expander adds no tracks here: it only carries the folder, modes and id into the shared
    // playlist, while the track arrays go to the service as resource ids in the extras.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.folder = "Radio238121/radio_playlist_813003_740234_238121";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = getDefaultRepeatMode();
    expander.id = getClass().getName();
    Radio238121_PlaylistManager.setSharedPlaylist(expander.build());

    intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID", R.array.Radio238121_track_files);
    intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio238121_track_titles);
    intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio238121_track_descriptions);
    intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio238121_track_types);
    intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238121_playlist.json");
    intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    // Shows the refresh progress, or defers it until the menu exists; the expanded broadcast or an
    // expand error hides it again.
    updateRefreshAction();
  }

  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (this.toast == null)
      {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Gives the display name used in the error toasts; any other type throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    String typeName;

    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return typeName;
  }

  /**
   * Picks the colour for the control icons and texts: an explicit colour is used as it is, and -1
   * takes the toolbar theme's text colour. When the theme attribute does not resolve, the previous
   * colour is kept.
   */
  private void applyToolbarColor(int defaultColor)
  {
    ImageView imageView;
    TextView textView;
    int theme;

    if (defaultColor == -1)
    {
      // No color given, so take it from the toolbar theme
      theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (theme != 0)
      {
        defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
        this.toolbarColorOverride = defaultColor;
      }
    }
    else
    {
      this.toolbarColorOverride = defaultColor;
    }

    this.toolbarTextColor = this.toolbarColorOverride;
    theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (theme != 0)
    {
      // The accent colour is worked out from the theme, with the chosen colour as fallback.
      this.toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.toolbarColorOverride);
    }

    imageView = (ImageView)findViewById(R.id.play);
    if(imageView != null)
    {
      imageView.setColorFilter(this.toolbarColorOverride, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if(imageView != null)
    {
      imageView.setColorFilter(this.toolbarColorOverride, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView)findViewById(R.id.track_title);
    if (textView != null)
    {
      textView.setTextColor(this.toolbarColorOverride);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null)
    {
      textView.setTextColor(this.toolbarColorOverride);
    }

    imageView = (ImageView)findViewById(R.id.stop);
    if(imageView != null)
    {
      imageView.setColorFilter(this.toolbarColorOverride, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * statusText is stored even when the view can't be found, so it is still saved and compared
   * later.
   */
  private void setTrackTitle(String text)
  {
    this.statusText = text;
    if (this.trackTitleView == null)
    {
      this.trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null)
    {
      this.trackTitleView.setText(text);
    }
  }

  /**
   * The time view is found once and cached; onStop does not drop it, unlike the title view.
   */
  private void setTimeText(String timeText)
  {
    if (this.currentTimeView == null)
    {
      this.currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null)
    {
      this.currentTimeView.setText(timeText);
    }
  }

  // Shows the refresh progress now, or remembers to do it once the menu item exists
  private void updateRefreshAction()
  {
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);

      this.startProgressWhenReady = false;
    }
    else
    {
      this.startProgressWhenReady = true;
    }
  }

  /**
   * The deferred flag is cleared too, so a menu built later doesn't show progress that has ended.
   */
  private void hideRefreshAction()
  {
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
    }

    this.startProgressWhenReady = false;
  }

  // Brings the cache states of the playlist's tracks up to date
  final class CacheStatusTask extends AsyncTask
  {
    /**
     * Set before execute; the pass reads the playlist and both services through it on the
     * background thread.
     */
    Radio238121 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist playlist = activity.playlist;
      AudioService audioService = activity.audioService;
      boolean changed = false;
      if (playlist != null && activity.audioCacheService != null)
      {
        // Download availability is read once per pass, not once per track.
        boolean downloadAllowed = NetworkState.isDownloadAllowed();
        if (audioService != null)
        {
          boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
          // When another playlist is playing, the empty item is compared instead, and isCurrent
          // only counts together with playingThisPlaylist.
          AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null)
            {
              String url = audioItem.uri;
              boolean isCurrent = audioItem.isSameAs(currentItem);
              if (activity.audioCacheService.isTracked(url))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                // A track marked cached loses that mark when its file is gone.
                if (cacheItem.pinned)
                {
                  if (!activity.isCachedFileAvailable(cacheItem.fileName))
                  {
                    activity.audioCacheService.setFlag(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (activity.isCachedFileAvailable(cacheItem.fileName))
                  {
                    activity.audioCacheService.setFlag(url, true);
                  }
                  else
                  {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                if (downloadAllowed && status == CacheItem.CacheState.QUEUED)
                {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                  {
                    activity.audioCacheService.downloadFile(audioItem.uri);
                  }
                }
                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent))
                {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if (playingThisPlaylist && isCurrent)
              {
                CacheItem.CacheState newStatus;
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming())
                  {
                    newStatus = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    newStatus = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  // A current track that is neither playing nor paused keeps its status and is
                  // skipped.
                  if (!audioService.isPaused())
                  {
                    continue;
                  }
                  newStatus = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setStatus(url, newStatus);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without an audio service only the file checks run; no downloads start and no play
          // states change.
          int count = playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null)
            {
              String url = audioItem.uri;
              if (activity.audioCacheService.isTracked(url))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                if (cacheItem.pinned)
                {
                  if (activity.isCachedFileAvailable(cacheItem.fileName))
                  {
                    continue;
                  }
                  activity.audioCacheService.setFlag(url, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  {
                    continue;
                  }
                  if (activity.isCachedFileAvailable(cacheItem.fileName))
                  {
                    activity.audioCacheService.setFlag(url, true);
                  }
                  else
                  {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                // Each tracked item that reaches here counts as a change, so the list is redrawn
                // after the pass.
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.audioCacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // A cancelled pass does not touch the list; otherwise the adapter is redrawn when anything
      // changed.
      if (!isCancelled() && changed && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
