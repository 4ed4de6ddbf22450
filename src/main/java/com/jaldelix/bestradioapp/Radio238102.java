/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * sending it play, pause, stop, previous and next intents. The playlist is either built directly
 * from resource arrays or loaded, expanded and saved by Radio238102_PlaylistManager, which answers
 * with local broadcasts that PlaylistManagerReceiver uses to swap in the new playlist and
 * reconcile it with what the service holds. AudioServiceReceiver and a one-second progressUpdater
 * keep the title, time and buttons current, and CacheSyncTask reconciles cache records once the
 * cache service binds. Services and receivers are bound and registered in onStart and released in
 * onStop.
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
 * Serves as its own click listener for the control buttons and as the item-click and context-menu
 * listener of the AudioListAdapter it creates. Most state lives in fields shared by the lifecycle
 * callbacks, the broadcast receivers, the service connections and the background tasks, so a
 * change to one of them usually touches several of these paths.
 */
public class Radio238102 extends AndromoActivity implements View.OnClickListener,
   AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
   /**
    * Static, so one reachability helper is shared by every instance of this screen;
    * isParentReachable asks it with the "material" key.
    */
   private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
   private static boolean autoStartEnabled = true;

   private LocalBroadcastManager broadcastManager;
   private TextView trackTitleView;
   private TextView timeCurrentView;
   private SeekBar seekBar;
   private Playlist playlist;
   /**
    * Set to true when the framework asks for a non-configuration instance, which happens during a
    * configuration change, and reset to false in every onPause.
    */
   private boolean retainingInstance;
   /**
    * The fields from here to trackInfoScrollY hold the contents of the track-info dialog.
    * showTrackInfo fills them, onPrepareDialog reads them, and onSaveInstanceState stores them, so
    * a dialog that was open before recreation can be rebuilt from the Bundle.
    */
   boolean showingTrackInfo;
   String trackInfoTitle;
   String trackInfoArtist;
   String trackInfoAlbum;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   int trackInfoScrollY;
   /**
    * URI of the last live stream whose metadata lookup returned TrackMetadata.empty();
    * isNewTrackInfoHtml compares against it so the same stream is not queried again. It is
    * volatile so a write made from the metadata listener is visible to whichever thread reads it
    * next.
    */
   volatile String lastBadTrackInfoHtml;
   /**
    * Track whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO_ID is shown,
    * read in onPrepareDialog to start the fetch, and cleared by showTrackInfo, by cancelling the
    * progress dialog, by an asset open failure or in onDestroy. It is parcelled into the saved
    * state so the fetch can start again after recreation.
    */
   AudioItem pendingTrack;
   /**
    * Last text passed to setTrackTitle, kept even when the title view is missing. It is compared
    * with the no_track string to decide whether a stopped player should blank the title, and it is
    * saved and restored across recreation.
    */
   private String statusText;
   /**
    * Whether the options menu keeps its refresh item; onCreate sets it from playlistExpandable,
    * and onCreateOptionsMenu removes the item when it is false.
    */
   private boolean needRefreshAction;
   /**
    * Result of Playlist.isExpandable on the track types and files arrays. It decides whether the
    * playlist comes from the manager service or is built in place, and it gates the status check
    * in onRestart and the save in onStop.
    */
   private boolean playlistExpandable;
   /**
    * Remembers that the refresh spinner was requested while refreshMenuItem was still null;
    * onCreateOptionsMenu shows the spinner once the item exists, and hideRefreshAction clears the
    * request.
    */
   private boolean startProgressWhenReady;
   private MenuItem refreshMenuItem;
   /**
    * True only for a fresh launch that did not come from a notification. It is cleared once an
    * auto-play decision has been made, either in refreshPlaylistView or when the player service
    * connects.
    */
   private boolean autoPlayPending;
   /**
    * Track index from the "AutoPlayTrack" intent extra, or -1 for none. It takes priority over
    * autoPlayPending and is reset to -1 after being played once.
    */
   private int autoPlayTrack = -1;
   /**
    * -1 is replaced with the app name's resource id in onCreate.
    */
   int appNameResId = -1;
   /**
    * Root of the track-info dialog layout, inflated in onCreateDialog; onPrepareDialog fills it
    * and onSaveInstanceState reads its scroll offset from it.
    */
   private View trackInfoView;
   /**
    * The info fetch in flight, kept so onDestroy and the progress dialog's cancel listener can
    * cancel it; showTrackInfo sets it back to null when a result arrives.
    */
   TrackInfoTask trackInfoTask;
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
    * soon as bindService is called. Checking both keeps onStart and playTrackAt from binding a
    * second time while a connection is still pending, and onStop clears both when it unbinds.
    */
   private boolean cacheServiceBound;
   private boolean serviceBound = false;
   private boolean serviceBindRequested = false;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Background colour for the music controls, taken from the toolbar swatch in
    * onToolbarSwatchReady.
    */
   private int toolbarColor;
   /**
    * Starting value only; applyToolbarColors, which onCreate calls, replaces both textColor and
    * accentColor from the theme or the toolbar swatch.
    */
   private int textColor = -536870913;
   private int accentColor = -536870913;
   /**
    * Switches for the ringtone, notification-sound, alarm-sound and share context-menu entries and
    * for placing share on the app bar; onCreateContextMenu, onContextItemSelected and
    * onCreateOptionsMenu all check them.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationSoundEnabled = false;
   private boolean alarmSoundEnabled = false;
   private boolean shareEnabled = false;
   private boolean shareActionOnBar = false;
   /**
    * Toggled by the blink runnable on every tick, so the time text alternates between shown and
    * hidden.
    */
   private boolean timeBlinkOn = false;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   /**
    * Non-null exactly while registered with the LocalBroadcastManager; onStart registers each only
    * when its field is null and onStop unregisters it and sets the field back to null, so one
    * start and stop cycle never registers a receiver twice.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * Cache reconciliation started each time the cache service connects and cancelled in onStop
    * before the cache service is unbound, because the task reads audioCacheService from this
    * activity.
    */
   private CacheSyncTask cacheSyncTask;
   private AsyncInfoTask pendingConnectionTask;
   /**
    * Created while the activity is constructed, so it posts to the main thread's looper; the
    * info-fetch callbacks use it to move dialog and toast work onto the UI thread.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation recorded at the end of onCreate.
    */
   private int lastRotation = -1;

   /**
    * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog;
    * REQUEST_WRITE_SETTINGS is the request code for the system write-settings screen, checked in
    * onActivityResult.
    */
   private static final int DIALOG_TRACK_INFO_ID = 2;
   private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
   private static final int REQUEST_WRITE_SETTINGS = 50;

   /**
    * These three values serve both as permission request codes and as the selector that
    * checkPermissionThenSetSound and onRequestPermissionsResult map to
    * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
    */
   private static final int STORAGE_PERMISSION_WRITE_RINGTONE = 1;
   private static final int STORAGE_PERMISSION_WRITE_NOTIFICATION = 2;
   private static final int STORAGE_PERMISSION_WRITE_ALARM = 3;

   /**
    * Keys for the saved-instance Bundle; each is written in onSaveInstanceState and read under the
    * same key in onCreate.
    */
   private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
   private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
   private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
   private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
   private static final String STATE_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
   private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
   private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

   private static final String STATE_STATUS_TEXT = "StatusText";

   /**
    * Sound type and list position waiting for a permission or settings answer; -1 in both means
    * nothing is pending, and every path that ends a request, granted or not, resets both.
    */
   private int permissionRequestCode = -1;
   private int permissionRequestPosition = -1;

   /**
    * One Toast reused by showToast, which only changes its text and shows it again instead of
    * creating a new toast for each message.
    */
   private Toast toast = null;

   /**
    * Each tick of the BlinkTimer shows or hides the time text and then flips timeBlinkOn, so
    * successive ticks alternate; the receivers start it while preparing, playing or stopped and
    * stop it on pause.
    */
   private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         // timeCurrentView is looked up lazily by setTimeText, so before the first lookup a tick
         // has nothing to blink and does nothing.
         if (timeCurrentView != null) {
            timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
            timeBlinkOn = !timeBlinkOn;
         }
      }
   });

   @Override
   protected void setContentView() {
      // Supplies the audio_main layout, which holds the music_controls stub, the recycler and the
      // contentAdLayout container that onCreate looks up.
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected void onToolbarSwatchReady(int rgb, int titleColor) {
      // A swatch value of -1 keeps the current background of the controls; the text colours are
      // applied in either case.
      if (rgb != -1) {
         toolbarColor = rgb;
         LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(toolbarColor);
         }
      }
      applyToolbarColors(titleColor);
   }

   // -----------------------------------------------------------------------------------------------------------------

   // -1 means: take the text color from the toolbar theme
   private void applyToolbarColors(int titleColor) {
      if (titleColor == -1) {
         int styleResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         // A resolved style id of 0 means the theme has no toolbar_theme attribute, and textColor
         // then keeps its previous value.
         if (styleResId != 0) {
            textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleResId));
         }
      } else {
         textColor = titleColor;
      }

      // The accent colour falls back to the text colour and is only replaced when a toolbar theme
      // is found, where getAccentColor also receives textColor.
      accentColor = textColor;
      int styleResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (styleResId != 0) {
         accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleResId), textColor);
      }

      // SRC_IN keeps each icon's shape and replaces its pixels with the text colour, so the play,
      // pause and stop icons match the title and time text.
      ImageView v = (ImageView)findViewById(R.id.play);
      if (v != null) {
         v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      }

      v = (ImageView)findViewById(R.id.pause);
      if (v != null) {
         v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      }

      TextView tv = (TextView)findViewById(R.id.track_title);
      if (tv != null) {
         tv.setTextColor(textColor);
      }

      tv = (TextView)findViewById(R.id.time_current);
      if (tv != null) {
         tv.setTextColor(textColor);
      }

      v = (ImageView)findViewById(R.id.stop);
      if (v != null) {
         v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      }
   }
   
   // -----------------------------------------------------------------------------------------------------------------

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   //----------------------------------------------------------------------------------------------

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Stored once here because onStart and onStop register and unregister all three receivers
      // through this manager.
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio238102_activity_title);

      // Replaces the music_controls stub with the radio_controls layout; with NO_ID as the
      // inflated id, the inflated root keeps the id it has in that layout.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.radio_controls);
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         // If inflation returns nothing the stub is hidden so it takes no space.
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // Buttons are looked up once and cached; updatePlayPauseButtons repeats the lookup for play
      // and pause if they are still null when it runs.
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      if (stopButton == null) {
         stopButton = (ImageButton)findViewById(R.id.stop);
      }
      if (stopButton != null) {
         stopButton.setOnClickListener(this);
      }

      // The recycler is used without a null check here and in later methods, so audio_main must
      // contain R.id.recycler; fixed size lets it skip relayout when only row contents change.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      
      // The field starts at -1 and is replaced with AppUtils' default index, which the share text
      // later passes to AppUtils.getAppName.
      if (appNameResId == -1) {
         appNameResId = AppUtils.getDefaultIndex(this);
      }

      boolean showingFromState;

      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
         lastBadTrackInfoHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
         pendingTrack = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
         // True when a track-info dialog was open or a fetch was pending before recreation; it
         // makes the playlist load below ask for a maximum age of 0.
         showingFromState = (pendingTrack != null || showingTrackInfo);
         trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
         statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
         // Puts the saved status text back into the title view before any broadcast arrives.
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         startProgressWhenReady = savedInstanceState.getBoolean(STATE_PROGRESS_WHEN_READY);
         needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
         playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
      } else {
         showingFromState = false;
      }

      boolean fromNotification = false;
      Intent intent = getIntent();
      if (intent != null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      }
      // For example, a launch from the home screen gives true, while a relaunch from the playback
      // notification or a recreation after rotation gives false, so only the first auto-plays.
      autoPlayPending = (savedInstanceState == null && !fromNotification);

      // Three paths: with the manager idle and the playlist expandable, loading is delegated to
      // the manager; with the manager idle and a fixed playlist, the playlist is built here from
      // resource arrays; with the manager busy, the screen waits for its broadcast.
      if (!Radio238102_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio238102_track_types, R.array.Radio238102_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            // Maximum age sent to the manager: 0 when track info was on screen, otherwise
            // DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
            long maxAgeMilliseconds = showingTrackInfo || showingFromState ? 0L : DateUtils.DAY_IN_MILLIS;
            loadPlaylist(maxAgeMilliseconds);
         } else {
            // Builds the playlist in place from the files, titles, descriptions and types arrays;
            // the id is this class's name, the same id expandPlaylist gives, so both ways of
            // building produce a playlist under one id.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.folder = "Radio238102/radio_playlist_813003_740234_238102";
            Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio238102_track_files, R.array.Radio238102_track_titles, R.array.Radio238102_track_descriptions, R.array.Radio238102_track_types);
            resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceExpander.shuffleMode = getPlaylistDefaultMode();
            resourceExpander.repeatMode = getPlaylistRepeatMode();
            resourceExpander.id = getClass().getName();
            playlist = resourceExpander.build();
            // Creates or updates the adapter and may start auto-play if the player service is
            // already connected.
            refreshPlaylistView();
         }
      } else {
         // Only a fresh start derives these flags here; after recreation the values restored from
         // the Bundle are kept.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio238102_track_types, R.array.Radio238102_track_files);
            needRefreshAction = playlistExpandable;
         }

         // An expansion already running keeps the refresh spinner up until PLAYLIST_EXPANDED or an
         // expansion error hides it.
         if (Radio238102_PlaylistManager.isExpanding(this)) {
            showRefreshAction();
         }
      }

      // Hardware volume keys adjust the music stream while this screen is in front, even when
      // nothing is playing.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      LinearLayout adParent = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, adParent);

      WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null) {
         lastRotation = display.getRotation();
      }

      // -1 makes applyToolbarColors read the text colour from the toolbar theme instead of a
      // swatch.
      applyToolbarColors(-1);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      LinearLayout adParent = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, adParent);
   }

   /**
    * Asks the manager service to load Radio238102_playlist.json with the given maximum age; the
    * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
    * PlaylistManagerReceiver, and the latter leads to expandPlaylist.
    */
   private void loadPlaylist(long maxAgeMilliseconds) {
      Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238102.PlaylistManager.action.LOAD", null, this, Radio238102_PlaylistManager.class);
      intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238102_playlist.json");
      intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
      startService(intent);
   }

   //----------------------------------------------------------------------------------------------

   @Override
   protected void onDestroy() {
      // Cancels the info fetch and drops the pending track so nothing is left to resume, then
      // stops the blink timer before the base class tears down.
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrack = null;

      audioService = null;
      if (blinkController != null) {
         blinkController.stop();
      }
      super.onDestroy();
   }

   @Override
   protected void onRestart() {
      // Runs only when coming back from the stopped state, and only for expandable playlists: an
      // EXPANDED status starts a new expansion, a SAVED status reloads with a one-day maximum age,
      // and any other status leaves the playlist alone.
      super.onRestart();
      
      if (playlistExpandable) {
         AdManager.refresh();
   
         // check to see if we need to update the playlist
         PlaylistStatus status = Radio238102_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED) {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   //----------------------------------------------------------------------------------------------

   @Override
   protected void onStart() {
      super.onStart();

      // Read on every start so a player type changed elsewhere takes effect the next time the
      // screen becomes visible.
      playerType = PodcastPreferences.getPlayerType(this);

      // The bind intent carries the START action and player type 3, the same player type this
      // class assigns to audioService.playerType before every hand-over.
      if (!serviceBound && !serviceBindRequested) {
         serviceBindRequested = true;
         Intent intent = new Intent("com.jaldelix.bestradioapp.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      // The cache service is bound on every start and unbound on every stop; each connection
      // starts a fresh CacheSyncTask.
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

      if (audioServiceReceiver == null) {
         // Playback broadcasts for state, now-playing text, position, track change and errors all
         // go to AudioServiceReceiver, which drops them unless the service holds this screen's
         // playlist.
         IntentFilter filter = new IntentFilter("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED");
         filter.addAction("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED");
         filter.addAction("com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED");
         filter.addAction("com.jaldelix.bestradioapp.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.jaldelix.bestradioapp.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }

      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.jaldelix.bestradioapp.Radio238102.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.jaldelix.bestradioapp.Radio238102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.jaldelix.bestradioapp.Radio238102.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.jaldelix.bestradioapp.Radio238102.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.jaldelix.bestradioapp.Radio238102.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }

      // Does nothing until audioService is set; on a restart it uses the service reference kept
      // from the earlier connection, since onStop leaves audioService in place.
      syncPlaybackUi();
   }

   //----------------------------------------------------------------------------------------------

   @Override
   protected void onStop() {
      super.onStop();

      // Saves an expandable playlist unless the manager is already saving or expanding it, so two
      // writes to the same file are not started.
      if (playlistExpandable && !Radio238102_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      // The task reads activity.audioCacheService, so it is cancelled before the cache service is
      // unbound below.
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      // unbindService throws IllegalArgumentException for a connection that was never bound, so
      // the player connection is only unbound when a bind was issued.
      if (serviceBound || serviceBindRequested) {
         unbindService(playerConnection);
         serviceBound = false;
         serviceBindRequested = false;
      }
      unbindService(cacheConnection);
      cacheServiceBound = false;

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

      // Stops the one-second position loop so it does not keep running while the screen is not
      // visible.
      if (timeCurrentView != null) {
         timeCurrentView.removeCallbacks(progressUpdater);
      }
      // syncPlaybackUi only sets the title when trackTitleView is null, so clearing it makes the
      // next sync after a restart refresh the title; the seek bar is looked up again when a
      // Stopped broadcast arrives.
      trackTitleView = null;
      seekBar = null;
      // Also clears startProgressWhenReady, so a spinner request from before the stop does not
      // come back when the menu is rebuilt.
      hideRefreshAction();
   }

   //----------------------------------------------------------------------------------------------

   @Override
   protected void onRestoreInstanceState(Bundle inState) {
      super.onRestoreInstanceState(inState);
   }

   //----------------------------------------------------------------------------------------------

   @Override
   protected void onPause() {
      super.onPause();

      // Stores the first fully visible row and, when there is a playlist, its playback state and
      // current index in the activity's preferences; refreshPlaylistView scrolls back to that row.
      savePlaybackState();

      retainingInstance = false;
   }

   //----------------------------------------------------------------------------------------------

   @Override
   protected void onResume() {
      super.onResume();
   }

   //----------------------------------------------------------------------------------------------

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // pendingTrack is only written when set, and getParcelable returns null for a missing key,
      // so a screen with no fetch in flight restores null.
      if (pendingTrack != null) {
         outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrack);
      }
      outState.putString(STATE_LAST_BAD_7_HTML, lastBadTrackInfoHtml);

      outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
      // The scroll offset is read only while the info dialog is showing; otherwise the key is not
      // written and onCreate restores 0.
      if (showingTrackInfo && trackInfoView != null) {
         View scollView = trackInfoView.findViewById(R.id.scrollview);
         if (scollView != null) {
            trackInfoScrollY = scollView.getScrollY();
            outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
         }
      }
      outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
      outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
      outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
      outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
      outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

      outState.putBoolean(STATE_PROGRESS_WHEN_READY, startProgressWhenReady);
      outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
      outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

      outState.putString(STATE_STATUS_TEXT, statusText);
   }

   //----------------------------------------------------------------------------------------------

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that this stop is part of a configuration change; onPause clears the mark again.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   //----------------------------------------------------------------------------------------------

   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
         // Managed dialog: created once by showDialog and then cached, with onPrepareDialog
         // filling it before each show. Both the OK button and a cancel clear showingTrackInfo, so
         // a closed dialog is not rebuilt after recreation.
         case DIALOG_TRACK_INFO_ID: {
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
         }
         // Indeterminate progress shown while the info is fetched; the fetch itself starts in
         // onPrepareDialog, not here.
         case DIALOG_GETTING_TRACK_INFO_ID: {
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // Cancelling stops the fetch, forgets the pending track and removes the dialog,
                  // so the next showDialog builds it again and onPrepareDialog starts a fresh
                  // fetch; with no task running, nothing is done.
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrack = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                  }
               }
            });
            return pd;
         }
      }
      return super.onCreateDialog(id);
   }
   
   //----------------------------------------------------------------------------------------------

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      if (id == DIALOG_TRACK_INFO_ID) {
         // Fills the dialog only while showingTrackInfo is set; otherwise the cached view is shown
         // with whatever text it held before.
         if (showingTrackInfo && trackInfoView != null) {
            TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
               // A null or empty title is shown as the track_has_no_title string.
               titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each of the five sections follows the same rule: heading, divider line and text are
            // shown when the value is non-empty and all three are set to GONE otherwise, so an
            // absent field leaves no empty row.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistTextView != null) {
                  artistTextView.setText(trackInfoArtist);
                  artistTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if (artistTextView != null) {
                  artistTextView.setVisibility(View.GONE);
               }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumTextView != null) {
                  albumTextView.setText(trackInfoAlbum);
                  albumTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if (albumTextView != null) {
                  albumTextView.setVisibility(View.GONE);
               }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearTextView != null) {
                  yearTextView.setText(trackInfoYear);
                  yearTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if (yearTextView != null) {
                  yearTextView.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastTextView != null) {
                  shoutcastTextView.setText(trackInfoShoutcast);
                  shoutcastTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcastTextView != null) {
                  shoutcastTextView.setVisibility(View.GONE);
               }
            }

            View descHeading = trackInfoView.findViewById(R.id.description_heading);
            View descLine = trackInfoView.findViewById(R.id.description_line);
            TextView descTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descHeading != null) {
                  descHeading.setVisibility(View.VISIBLE);
               }
               if (descLine != null) {
                  descLine.setVisibility(View.VISIBLE);
               }
               if (descTextView != null) {
                  descTextView.setText(trackInfoDescription);
                  descTextView.setVisibility(View.VISIBLE);
                  // The saved scroll offset is applied in a posted runnable so it runs after the
                  // dialog has laid out its content; before layout the ScrollView has no content
                  // height to scroll into.
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
               if (descHeading != null) {
                  descHeading.setVisibility(View.GONE);
               }
               if (descLine != null) {
                  descLine.setVisibility(View.GONE);
               }
               if (descTextView != null) {
                  descTextView.setVisibility(View.GONE);
               }
            }
         }
         return;
      }

      if (id == DIALOG_GETTING_TRACK_INFO_ID) {
         // A local copy is captured by the callbacks because the pendingTrack field is cleared by
         // showTrackInfo, by the cancel listener and in onDestroy while the fetch runs.
         final AudioItem localPendingTrack = pendingTrack;
         if (localPendingTrack != null) {
            // Three routes: a live stream gets stream metadata unless its URI is the last one that
            // came back empty; an asset is read through a file descriptor; any other track is
            // fetched by URI.
            if (localPendingTrack.type.isLiveStream()) {
               // For example, if a stream's URI equals lastBadTrackInfoHtml, no lookup runs and
               // the dialog opens at once with empty metadata.
               if (isNewTrackInfoHtml(localPendingTrack.uri)) {
                  pendingTrack = localPendingTrack;
                  StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.MetadataListener() {
                     @Override
                     public void onMetadata(TrackMetadata metadata) {
                        // Compared by reference with TrackMetadata.empty(); a match records the
                        // URI so the next request for the same stream skips the lookup.
                        if (metadata == TrackMetadata.empty()) {
                           lastBadTrackInfoHtml = localPendingTrack.uri;
                        }
                        showTrackInfo(localPendingTrack, metadata, null);
                     }
                  });
                  trackInfoTask = task;
                  task.execute(localPendingTrack.uri);
               } else {
                  showTrackInfo(localPendingTrack, TrackMetadata.empty(), null);
               }
            } else {
               pendingTrack = localPendingTrack;
               MetadataCallback localTrackInfo = new MetadataCallback() {
                  @Override
                  public void onTrackInfo(TrackInfo trackInfo) {
                     showTrackInfo(localPendingTrack, TrackMetadata.empty(), trackInfo);
                  }
               };
               // Asset path example: folder "Radio238102/radio_playlist_813003_740234_238102" and
               // uri "song.mp3" give "Radio238102/radio_playlist_813003_740234_238102/song.mp3"; a
               // null or empty folder uses the uri alone.
               if (localPendingTrack.isAsset()) {
                  AssetInfoTask task = new AssetInfoTask(localTrackInfo);
                  trackInfoTask = task;
                  try {
                     String basePath = localPendingTrack.uri;
                     String folder = playlist != null ? playlist.folder : "Radio238102/radio_playlist_813003_740234_238102";
                     String path = folder == null || "".equals(folder) ? basePath : folder + "/" + basePath;
                     // AssetManager.openFd throws IOException when the asset is missing or stored
                     // compressed, which leads to the catch block below.
                     AssetFileDescriptor fd = this.getAssets().openFd(path);
                     task.execute(fd);
                  } catch (IOException e) {
                     e.printStackTrace();
                     trackInfoTask = null;
                     pendingTrack = null;
                     // The dialog removal and the toast are posted so they run after
                     // onPrepareDialog has returned instead of inside it.
                     if (handler != null) {
                        handler.post(new Runnable() {
                           @Override
                           public void run() {
                              removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                              showToast(getString(R.string.unable_to_get_track_info_again, localPendingTrack.title != null ? localPendingTrack.title : ""));
                              Analytics.trackEvent("Radio", "Show Track Info", "Error (Asset)");
                           }
                        });
                     }
                  }
               } else {
                  RemoteTrackInfoTask task = new RemoteTrackInfoTask(localTrackInfo);
                  trackInfoTask = task;
                  task.execute(localPendingTrack.uri);
               }
            }
         } else {
            // Without a pending track there is nothing to fetch, so the progress dialog is removed
            // on the next main-thread pass and an error toast is shown.
            if (handler != null) {
               handler.post(new Runnable() {
                  @Override
                  public void run() {
                     removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                     showToast(getString(R.string.unable_to_get_track_info));
                  }
               });
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
         }
         return;
      }
   }

   //----------------------------------------------------------------------------------------------

   private void refreshPlaylistView() {
      // Creates the adapter on the first call and only swaps its playlist afterwards, scrolls back
      // to the row stored under "listIndex", then decides whether to auto-play.
      if (recyclerView == null) {
         return;
      }

      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio238102));
      } else {
         AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
      if (settings != null) {
         int listIndex = settings.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }

      if (playlist != null && audioService != null) {

         if (autoPlayTrack >= 0) {
            Playlist svcPlaylist = audioService.getPlaylist();
            boolean playlistsMatch = playlist.isSameAs(svcPlaylist);
            // Because && binds tighter than ||, this plays when the service is stopped, or when it
            // is paused on a playlist that isSameAs does not match; a paused service on this
            // playlist is left paused.
            if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
               playTrackAt(autoPlayTrack);
            }
            // The requested track is consumed after one check whether or not it was played, so a
            // later refresh does not play it again.
            autoPlayTrack = -1;
         } else if (autoPlayPending) {
            Playlist svcPlaylist = audioService.getPlaylist();
            boolean playlistsMatch = playlist.isSameAs(svcPlaylist);
            if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
               playTrackAt(0);
            }
         } else {
            // With nothing pending the method ends here; when playlist or audioService is null,
            // autoPlayPending is left set so the service connection can still make the decision.
            return;
         }

         autoPlayPending = false;
      }
   }

   //----------------------------------------------------------------------------------------------

   private void savePlaylist() {
      // The intent carries only the filename, so the playlist itself is handed over through
      // setCurrentPlaylist before the SAVE action is started.
      Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238102.PlaylistManager.action.SAVE", null, this, Radio238102_PlaylistManager.class);
      intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238102_playlist.json");

      Radio238102_PlaylistManager.setCurrentPlaylist(playlist);

      startService(intent);
   }

   //----------------------------------------------------------------------------------------------

   private void expandPlaylist() {
      // Hands the manager an empty playlist with the same folder, modes and id, then sends the
      // four resource array ids with SAVE_AFTER_EXPANDING set; the result arrives as
      // PLAYLIST_EXPANDED, and the refresh spinner stays up until then or until an expansion
      // error.
      Intent intent = new Intent("com.jaldelix.bestradioapp.Radio238102.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio238102_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.folder = "Radio238102/radio_playlist_813003_740234_238102";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getPlaylistDefaultMode();
      expander.repeatMode = getPlaylistRepeatMode();
      expander.id = getClass().getName();
      Radio238102_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID", R.array.Radio238102_track_files);
      intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio238102_track_titles);
      intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio238102_track_descriptions);
      intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio238102_track_types);
      intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", "Radio238102_playlist.json");
      intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshAction();
   }

   //----------------------------------------------------------------------------------------------

   private String getSoundTypeName(int type) {
      // Callers pass only the three RingtoneManager types; any other value throws
      // IllegalArgumentException.
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
         case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
         case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
   }

   //----------------------------------------------------------------------------------------------

   // brings a freshly loaded playlist in line with what the service is currently playing
   private void syncPlaylistState(Playlist newPlaylist) {
      // When the service's playlist is not isEqualTo the current one, it must at least be isSameAs
      // the new one, otherwise the method returns and the service keeps its playlist. The
      // service's index is kept when its item agrees with the service's current item; otherwise
      // the current item is looked up in the new playlist, first by item and then by URI. Example:
      // service index -1 with its current item at position 6 of the new playlist gives index 6. A
      // service with no playlist simply receives the new one.
      if (audioService != null && newPlaylist != null) {
         Playlist svcPlaylist = audioService.getPlaylist();
         if (svcPlaylist != null) {
            Playlist.ensureInitialized();
            if (!svcPlaylist.isEqualTo(playlist)) {
               if (!svcPlaylist.isSameAs(newPlaylist)) {
                  return;
               }
               int index = svcPlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOf(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }
               // An index of -1 or past the end leaves the new playlist's own current index
               // unchanged.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            newPlaylist.playbackState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   //----------------------------------------------------------------------------------------------

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.jaldelix.bestradioapp.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   //----------------------------------------------------------------------------------------------

   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.jaldelix.bestradioapp.Radio238102.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed against the old playlist before the swap below: true when the service has
            // no playlist or holds one isSameAs the old one, whatever its playback state.
            final boolean isPlaying = audioService != null
               && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            // Read before the swap because getPlaylistDefaultMode falls back to this.playlist's
            // shuffle mode when no preference is stored; reading it afterwards would pick up the
            // mode from the loaded file.
            Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
            Playlist.ShuffleMode shuffleMode = getPlaylistDefaultMode();
            // This local shadows the field, which is why the field is written through
            // Radio238102.this below.
            Playlist playlist = Radio238102_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
               Radio238102.this.playlist = playlist;
               // Every load takes the repeat and shuffle modes last set, whatever the saved file
               // held.
               Radio238102.this.playlist.repeatMode = repeatMode;
               Radio238102.this.playlist.shuffleMode = shuffleMode;
               syncPlaylistState(Radio238102.this.playlist);

               refreshPlaylistView();
               // Writes the loaded playlist, with its new modes and current index, straight back
               // through the manager.
               savePlaylist();

               if (isPlaying) {
                  audioService.setPlaylist(Radio238102.this.playlist);
                  audioService.playerType = 3;
               }

               syncPlaybackUi();

               // syncPlaybackUi does not touch the blink timer, so a paused service needs this
               // explicit stop to keep the time text steady.
               if (audioService != null && isPlayingThisPlaylist()
                  && audioService.getState() == AudioService.PlaybackState.Paused) {
                  blinkController.stop();
               }
            }
         } else if ("com.jaldelix.bestradioapp.Radio238102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();  // this will also trigger the save
         } else if ("com.jaldelix.bestradioapp.Radio238102.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same hand-over as for a loaded playlist but without the save, since expandPlaylist
            // already asked for one with SAVE_AFTER_EXPANDING; the spinner is hidden even when no
            // playlist came back.
            final boolean isPlaying = audioService != null
               && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
            Playlist.ShuffleMode shuffleMode = getPlaylistDefaultMode();
            Playlist playlist = Radio238102_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
               Radio238102.this.playlist = playlist;
               Radio238102.this.playlist.repeatMode = repeatMode;
               Radio238102.this.playlist.shuffleMode = shuffleMode;
               syncPlaylistState(Radio238102.this.playlist);

               refreshPlaylistView();
               if (isPlaying) {
                  audioService.setPlaylist(Radio238102.this.playlist);
                  audioService.playerType = 3;
               }
            }

            hideRefreshAction();
         } else if ("com.jaldelix.bestradioapp.Radio238102.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("com.jaldelix.bestradioapp.Radio238102.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The STATUS extra must be the name of a PlaylistStatus constant, because valueOf
            // throws IllegalArgumentException for any other text.
            String statusText = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS");
            if (statusText != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusText);
               switch (status) {
                  case ERROR_LOADING:
                  case ERROR_SAVING:
                     break;
                  case ERROR_EXPANDING:
                     // if we can't expand the playlist, there's nothing we can do -- hide the refresh action and go on
                     hideRefreshAction();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   //----------------------------------------------------------------------------------------------

   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // These local broadcasts are app-wide, so everything is ignored while the service holds
         // another playlist.
         if (!isPlayingThisPlaylist()) {
            return;
         }

         if ("com.jaldelix.bestradioapp.broadcast.STATE_CHANGED".equals(action)) {
            // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws for
            // null or unknown text.
            String stateName = intent.getStringExtra("com.jaldelix.bestradioapp.extra.STATE");
            intent.getIntExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 0);
            switch (AudioService.PlaybackState.valueOf(stateName)) {
               // Preparing: shows the now-playing text, switches to the pause button, starts
               // blinking the time and resets the seek bar and clock to 0:00.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }

                  updatePlayPauseButtons(true);

                  if (blinkController != null && timeCurrentView != null) {
                     blinkController.start();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }

                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  break;
               case Playing:
                  // Starts the one-second position loop through syncPlaybackUi and keeps the time
                  // text blinking.
                  syncPlaybackUi();

                  updatePlayPauseButtons(true);

                  if (blinkController != null && timeCurrentView != null) {
                     blinkController.start();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  break;
               case Paused:
                  updatePlayPauseButtons(false);

                  if (blinkController != null) {
                     blinkController.stop();
                  }
                  break;
               case Stopped:
                  // onStop sets seekBar to null, so it is looked up again before being reset.
                  if (seekBar == null) {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");

                  updatePlayPauseButtons(false);

                  if (blinkController != null && timeCurrentView != null) {
                     blinkController.start();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }

                  // A stopped player blanks the title unless it is already showing the no_track
                  // string.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               default:
                  break;
            }

            // Every row is redrawn after each state change, whichever state arrived.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.jaldelix.bestradioapp.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // The same position drives the seek bar and the clock; without a seek bar only the
               // clock is updated.
               int position = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setTimeText(TimeFormatter.format(position));
            } else {
               int position = intent.getIntExtra("com.jaldelix.bestradioapp.extra.SEEK_POSITION", 0);
               setTimeText(TimeFormatter.format(position));
            }
         } else if ("com.jaldelix.bestradioapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.jaldelix.bestradioapp.extra.NOW_PLAYING_TEXT");
            // Empty text becomes no_track; while the service is stopped, other text is blanked
            // unless the title currently shows no_track. Example: stopped with title "Song A" and
            // new text "Song B" gives an empty title.
            if (text == null || text.length() == 0) {
               text = getString(R.string.no_track);
            } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
               if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  text = "";
               }
            }
            setTrackTitle(text);
         } else if ("com.jaldelix.bestradioapp.broadcast.TRACK_CHANGED".equals(action)) {
         } else if ("com.jaldelix.bestradioapp.broadcast.ERROR".equals(action)) {
            // A service error message replaces the track title; a null message leaves the title as
            // it is.
            String msg = intent.getStringExtra("com.jaldelix.bestradioapp.extra.ERROR_MESSAGE");
            if (msg != null) {
               setTrackTitle(msg);
            }
         }
      }
   }

   //----------------------------------------------------------------------------------------------

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   //----------------------------------------------------------------------------------------------

   final class CacheSyncTask extends AsyncTask {

      Radio238102 activity;

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist playlist = activity.playlist;
         AudioService player = activity.audioService;
         // Without a playlist or a cache service there is nothing to reconcile, so the result is
         // false.
         if (playlist == null || activity.audioCacheService == null) {
            if (playlist != null) {
               AudioCacheService service = activity.audioCacheService;
            }
            return false;
         }

         // Connectivity is read once, so the whole pass uses one answer for starting queued
         // downloads.
         boolean connected = NetworkState.isConnected();
         boolean updateList = false;

         if (player != null) {
            boolean isPlayingThisPlaylist = playlist.isSameAs(player.getPlaylist());
            // When the player holds another playlist, AudioItem.empty() stands in for the current
            // item that isCurrent is compared against.
            AudioItem currentItem = isPlayingThisPlaylist ? player.getCurrentItem() : AudioItem.empty();

            int n = playlist.size();
            for (int i = 0; i < n; i++) {

               // Checked before each item so a cancel from onStop ends the walk early;
               // onPostExecute is not run for a cancelled task, so the partial result is dropped.
               if (isCancelled()) {
                  break;
               }

               AudioItem item = playlist.getItem(i);
               if (item != null) {
                  String fromUri = item.uri;
                  boolean isCurrent = item.isSameAs(currentItem);

                  if (activity.audioCacheService.isTracked(fromUri)) {
                     CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                     // A pinned entry whose file has gone loses its flag; a DOWNLOADED entry gets
                     // its flag set when the file exists and falls back to NONE when it does not.
                     if (cacheItem.pinned) {
                        boolean canAutoPlay = activity.isInCache(cacheItem.fileName);
                        if (!canAutoPlay) {
                           activity.audioCacheService.setFlag(fromUri, false);
                           updateList = true;
                        }
                     }
                     else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean canPlay = activity.isInCache(cacheItem.fileName);
                        if (canPlay) {
                           activity.audioCacheService.setFlag(fromUri, true);
                        } else {
                           activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                        }
                        updateList = true;
                     }

                     // The state comes from the record fetched above, so a reset made earlier in
                     // this same iteration is not seen here.
                     CacheItem.CacheState status = cacheItem.state;
                     // Queued entries start downloading only while connected and only for
                     // downloadable tracks that are not live streams.
                     if (connected && status == CacheItem.CacheState.QUEUED) {
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                           activity.audioCacheService.downloadFile(item.uri);
                        }
                     }
                     else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                        // A PLAYING or STREAMING record for a track the player does not hold is
                        // set to STOPPED.
                        if (!isPlayingThisPlaylist || !isCurrent) {
                           activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                           updateList = true;
                        }
                     }
                  }
                  
                  if (isPlayingThisPlaylist && isCurrent) {
                     AudioCacheService cacheService = activity.audioCacheService;
                     CacheItem.CacheState newStatus;
                     // The current track's record follows the player: STREAMING or PLAYING while
                     // playing, PAUSED while paused, and left unchanged in any other state.
                     if (player.isPlaying()) {
                        newStatus = player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                     } else if (player.isPaused()) {
                        newStatus = CacheItem.CacheState.PAUSED;
                     } else {
                        continue;
                     }

                     cacheService.setStatus(fromUri, newStatus);
                     updateList = true;
                  }
               }
            }
         }
         else {
            // Without a player only the file checks run; the continue statements skip the flag for
            // records that need no change, so updateList turns true only when something was
            // written.
            int n = playlist.size();
            for (int i = 0; i < n; i++) {

               if (isCancelled()) {
                  break;
               }

               AudioItem item = playlist.getItem(i);
               if (item != null) {
                  String fromUri = item.uri;
                  if (activity.audioCacheService.isTracked(fromUri)) {
                     CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                     if (cacheItem.pinned) {
                        boolean canAutoPlay = activity.isInCache(cacheItem.fileName);
                        if (!canAutoPlay) {
                           activity.audioCacheService.setFlag(fromUri, false);
                        } else {
                           continue;
                        }
                     } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean canPlay = activity.isInCache(cacheItem.fileName);
                        if (canPlay) {
                           activity.audioCacheService.setFlag(fromUri, true);
                        } else {
                           activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                        }
                     } else {
                        continue;
                     }
                     updateList = true;
                  }
               }
            }
         }

         return updateList;
      }

      @Override
      protected final void onPostExecute(Object result) {
         // doInBackground always returns a Boolean, either from false or from the boxed
         // updateList.
         Boolean updateList = (Boolean)result;
         if (isCancelled()) {
            return;
         }

         if (updateList && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   //----------------------------------------------------------------------------------------------

   @Override
   public final void onItemClick(int position) {
      // Negative positions, such as a row no longer bound to the adapter, are ignored.
      if (position < 0) {
         return;
      }

      playTrackAt(position);

      getEventPrefixForAnalytics();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Radio", "Play", "Radio238102");
   }

   //----------------------------------------------------------------------------------------------

   @Override
   public final void onCreateContextMenu(ContextMenu menu, int position) {
      // Encodes the action as the group id and the list position as the item id;
      // onContextItemSelected reads both back, and invalid positions get no menu entries.
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry also needs a phone radio, checked by hasTelephony.
         if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   //----------------------------------------------------------------------------------------------

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      Intent intent;
      int listIndex = item.getItemId();
      // The item id is the list position; -1 skips the switch and goes to the base class.
      if (listIndex != -1) {
         switch (item.getGroupId()) {
            case 1: {
               // ringtone
               if (ringtoneEnabled) {
                  // On Android M and later the system write-settings grant is needed first;
                  // without it the user is sent to the settings screen and onActivityResult
                  // resumes the request.
                  if (canWriteSettings()) {
                     checkPermissionThenSetSound(STORAGE_PERMISSION_WRITE_RINGTONE, listIndex);
                     return true;
                  } else {
                     checkWriteSettingsThenSetSound(STORAGE_PERMISSION_WRITE_RINGTONE, listIndex);
                     return true;
                  }
               }
            }
            break;
            case 2:
               // notification sound
               if (notificationSoundEnabled) {
                  if (canWriteSettings()) {
                     checkPermissionThenSetSound(STORAGE_PERMISSION_WRITE_NOTIFICATION, listIndex);
                     return true;
                  } else {
                     checkWriteSettingsThenSetSound(STORAGE_PERMISSION_WRITE_NOTIFICATION, listIndex);
                     return true;
                  }
               }
               break;
            case 3:
               // alarm sound
               if (alarmSoundEnabled) {
                  if (canWriteSettings()) {
                     checkPermissionThenSetSound(STORAGE_PERMISSION_WRITE_ALARM, listIndex);
                     return true;
                  } else {
                     checkWriteSettingsThenSetSound(STORAGE_PERMISSION_WRITE_ALARM, listIndex);
                     return true;
                  }
               }
               break;
            case 4:
               // share
               if (shareEnabled) {
                  intent = null;
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(listIndex);
                     if (audioItem != null) {
                        String text = nowPlayingText(audioItem);
                        if (text.length() == 0) {
                           text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                     } else {
                        Toast.makeText(Radio238102.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(Radio238102.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (intent != null) {
                     startActivity(intent);
                     return true;
                  }
               }
               break;
            case 6: {
               // track info
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(listIndex);
                  if (audioItem != null) {
                     audioItem.type.isLiveStream();
                     // Setting pendingTrack before showDialog matters: onPrepareDialog reads it to
                     // choose and start the fetch.
                     pendingTrack = audioItem;
                     showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                  }
               }
               break;
            }
            case 11: {
               // download, then play when the download is done
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(listIndex);
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                     // Fresh request codes keep the play and load PendingIntents distinct, since
                     // with flags 0 getService returns any existing matching PendingIntent along
                     // with its old extras.
                     int requestCode = RequestCodes.next();
                     String audioTitle = audioItem.title;
                     Intent playIntent = new Intent("com.jaldelix.bestradioapp.audio.action.PLAY", null, this, AudioService.class);
                     playIntent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", listIndex);
                     playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
                     if (playlist != null) {
                        playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_ID", playlist.id);
                     }
                     playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_MANAGER_PREFIX", Radio238102_PlaylistManager.getPrefix());
                     if (audioTitle != null && !audioTitle.isEmpty()) {
                        playIntent.putExtra("com.jaldelix.bestradioapp.extra.TITLE", audioTitle);
                     }
                     intent = Radio238102_PlaylistManager.createLoadIntent(this, "Radio238102_playlist.json");
                     int loadRequestCode = RequestCodes.next();
                     // The load intent for Radio238102_playlist.json travels inside the play
                     // intent as a PendingIntent.
                     playIntent.putExtra("com.jaldelix.bestradioapp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, loadRequestCode, intent, 0));
                     PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                     if (playPendingIntent != null) {
                        // A bound cache service is called directly; otherwise the cache service is
                        // started with the DOWNLOAD action and the same play PendingIntent as its
                        // AUTOPLAY_INTENT.
                        if (audioCacheService != null) {
                           audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                        } else {
                           intent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", audioItem.uri);
                           intent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", true);
                           intent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY_INTENT", playPendingIntent);
                           startService(intent);
                        }
                     } else {
                        Toast.makeText(Radio238102.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                     }
                     getEventPrefixForAnalytics();
                     getActivityTitleForAnalytics();
                     Analytics.trackEvent("Radio", "Play", "Radio238102");
                  }
               }
               break;
            }
            case 12:
               // download
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(listIndex);
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                     if (audioCacheService != null) {
                        audioCacheService.downloadFile(audioItem.uri);
                     } else {
                        intent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.jaldelix.bestradioapp.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                     return true;
                  }
               }
               break;
            case 13:
               // cancel download
               if (playlist != null && audioCacheService != null) {
                  AudioItem audioItem = Radio238102.this.playlist.getItem(listIndex);
                  if (audioItem != null) {
                     audioCacheService.cancelDownload(audioItem.uri);
                     return true;
                  }
               }
               break;
            case 14:
            case 15:
               // play
               playTrackAt(listIndex);
               getEventPrefixForAnalytics();
               getActivityTitleForAnalytics();
               Analytics.trackEvent("Radio", "Play", "Radio238102");
               return true;
            case 16:
               // pause
               if (audioService != null && playlist != null
                  && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
                  return true;
               }
               break;
            case 17:
               // stop
               if (audioService != null && playlist != null
                  && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
                  return true;
               }
               break;
            case 18:
               // reset the cached progress
               if (audioService != null && playlist != null) {
                  boolean changed = false;
                  // For the current track, playback is stopped before its stored progress is reset
                  // to 0; for any other track only the progress is reset, and only when the cache
                  // service is bound.
                  if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     audioService.stopPlayback();
                     if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(listIndex), 0);
                     }
                     changed = true;
                  } else if (audioCacheService != null) {
                     audioCacheService.setProgress2(playlist.getUri(listIndex), 0);
                     changed = true;
                  }
                  if (changed) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            case 19:
               // delete
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(listIndex);
                  if (audioItem != null) {
                     if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                     } else {
                        intent = new Intent("com.jaldelix.bestradioapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.jaldelix.bestradioapp.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                     }
                     return true;
                  }
               }
               break;
            default:
               return super.onContextItemSelected(item);
         }
         // Every handled group that breaks out of the switch still reports the item as consumed,
         // even when its conditions were not met.
         return true;
      }

      return super.onContextItemSelected(item);
   }

   //----------------------------------------------------------------------------------------------

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      // share is pinned to the app bar with its own icon when shareActionOnBar is set, and removed
      // from the menu otherwise.
      if (shareActionOnBar) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // The refresh item is kept only for expandable playlists; a spinner request made before the
      // menu existed is shown now.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            showRefreshAction();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   //----------------------------------------------------------------------------------------------

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   //----------------------------------------------------------------------------------------------

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      Playlist.ShuffleMode mode;
      Playlist.RepeatMode repeatMode;
      boolean handled = false;
      switch (item.getItemId()) {
         case R.id.share: {
            String text = "";
            // While the service is active the text is listening_to around the now-playing text,
            // plus the current item's URI when shareable, for example "Song" and a stream URI
            // joined by a space; otherwise the playlist's current item is described by
            // nowPlayingText.
            if (audioService != null && audioService.isActive()) {
               String currentTitle = audioService.getNowPlayingText();
               if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                  text =  getString(R.string.listening_to, currentTitle);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.hasShareableUri()) {
                  String s = currentItem.uri;
                  if (text.length() > 0) {
                     text += " ";
                  }
                  text += s;
               }
            } else if (playlist != null) {
               int trackIndex = playlist.getCurrentIndex();
               if (trackIndex != -1) {
                  text = nowPlayingText(playlist.getCurrentItem());
               }
            }

            // Falls back to listening_to with the app name when nothing else produced text.
            if (text.length() == 0) {
               text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            break;
         }

         // The shuffle items leave handled false, so the item is also passed to the base class
         // after the mode changes.
         case R.id.shuffle_mode_on:
            mode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(mode, null);
            break;
         case R.id.shuffle_mode_off:
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(mode, null);
            break;
         case R.id.repeat_mode_off:
            if (playlist != null) {
               repeatMode = Playlist.RepeatMode.OFF;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               repeatMode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;

         case R.id.stop:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;

         case R.id.refresh:
            // The scroll position and playback state are stored before the expansion replaces the
            // playlist.
            savePlaybackState();
            expandPlaylist();
            getEventPrefixForAnalytics();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio238102");
            Analytics.trackEvent("Radio", "Refresh", null);
            handled = true;
            break;

         case R.id.goto_current_track:
            // Always answers with the no_current_track message, whatever is playing.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
      }

      if (!handled) {
         return (super.onOptionsItemSelected(item));
      } else {
         return true;
      }
   }

   //----------------------------------------------------------------------------------------------

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   //----------------------------------------------------------------------------------------------

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         // The request codes are the STORAGE_PERMISSION_* constants passed to requestPermissions.
         // permissionRequestPosition carries the list index.
         case STORAGE_PERMISSION_WRITE_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setTrackAsSound(permissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case STORAGE_PERMISSION_WRITE_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setTrackAsSound(permissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case STORAGE_PERMISSION_WRITE_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setTrackAsSound(permissionRequestPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // Cleared after any result, including a denial or an unrelated request code.
      permissionRequestCode = -1;
      permissionRequestPosition = -1;
   }

   //----------------------------------------------------------------------------------------------

   private boolean canWriteSettings() {
      // Settings.System.canWrite exists from Android M on; earlier versions always count as
      // allowed.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }

   //----------------------------------------------------------------------------------------------

   private boolean hasTelephony() {
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having telephony; only a reported phone type of NONE
      // counts as without.
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   //----------------------------------------------------------------------------------------------

   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      // One listener serves both buttons and tells them apart by the which argument it receives.
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   //----------------------------------------------------------------------------------------------

   private void checkPermissionThenSetSound(int which, int listIndex) {
      // The request is recorded before any asynchronous path, since the dialog, the permission
      // callback and onActivityResult all read it back from these fields.
      permissionRequestCode = which;
      permissionRequestPosition = listIndex;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
         != PackageManager.PERMISSION_GRANTED) {
         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Show an explanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.

            showConfirmDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     // This which is the button id and shadows the sound-type parameter; the sound
                     // type is read from permissionRequestCode instead.
                     switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                           ActivityCompat.requestPermissions(Radio238102.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                           break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                           permissionRequestCode = -1;
                           permissionRequestPosition = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     permissionRequestCode = -1;
                     permissionRequestPosition = -1;
                  }
               });
         } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, which);
            // The callback method gets the result of the request.
         }
      } else {
         // Permission has already been granted
         switch (which) {
            // With the permission already granted the sound is set at once and the pending request
            // is cleared.
            case STORAGE_PERMISSION_WRITE_RINGTONE:
               setTrackAsSound(permissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
               break;
            case STORAGE_PERMISSION_WRITE_NOTIFICATION:
               setTrackAsSound(permissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case STORAGE_PERMISSION_WRITE_ALARM:
               setTrackAsSound(permissionRequestPosition, RingtoneManager.TYPE_ALARM);
               break;
         }
         permissionRequestCode = -1;
         permissionRequestPosition = -1;
      }
   }

   //----------------------------------------------------------------------------------------------

   private void checkWriteSettingsThenSetSound(int which, int listIndex) {
      // Flow example: choosing the ringtone without the write-settings grant records code 1 and
      // the position, opens the system screen for this package, and onActivityResult calls
      // checkPermissionThenSetSound with the recorded values once the grant is present.
      permissionRequestCode = which;
      permissionRequestPosition = listIndex;

      showConfirmDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:com.jaldelix.bestradioapp"));
                     startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                     break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     permissionRequestCode = -1;
                     permissionRequestPosition = -1;
                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               permissionRequestCode = -1;
               permissionRequestPosition = -1;
            }
         });
   }

   //----------------------------------------------------------------------------------------------

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         case REQUEST_WRITE_SETTINGS:
            // The grant is checked again instead of trusting resultCode; a missing grant drops the
            // pending request.
            if (canWriteSettings()) {
               if (permissionRequestCode != -1 && permissionRequestPosition != -1) {
                  checkPermissionThenSetSound(permissionRequestCode, permissionRequestPosition);
               }
            } else {
               permissionRequestCode = -1;
               permissionRequestPosition = -1;
            }
            break;
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   //----------------------------------------------------------------------------------------------

   private void setTrackAsSound(int listIndex, int type) {
      // Checks run in order: mounted external storage, a valid list item, not a live stream, and
      // telephony when the type is a ringtone; each failure shows its own toast and stops.
      String storageState = Environment.getExternalStorageState();
      if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
         Toast.makeText(Radio238102.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
         return;
      }

      if (playlist != null) {
         AudioItem audioItem = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;
         if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
               Toast.makeText(Radio238102.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
               return;
            }
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
               Toast.makeText(Radio238102.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               return;
            }

            // SetRingtoneService receives the item, the playlist folder and the RingtoneManager
            // type; its outcome comes back as a broadcast to SetRingtoneReceiver.
            Intent intent = new Intent(Radio238102.this, SetRingtoneService.class);
            intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.jaldelix.bestradioapp.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
         } else {
            Toast.makeText(Radio238102.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(Radio238102.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
   }

   //----------------------------------------------------------------------------------------------

   private boolean isInCache(String path) {
      // True only with a bound cache service, a non-empty file name, and an existing file at the
      // path the service gives for that name.
      return audioCacheService != null && path != null && path.length() > 0
         && new File(audioCacheService.getFilePath(path)).exists();
   }

   //----------------------------------------------------------------------------------------------

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio238102_activity_title);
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
   protected boolean isParentReachable() {
      return parentReachability.isReachable(this, "material");
   }

   private static String getEventPrefixForAnalytics() {
      // Always yields "radio_event".
      return "Radio".toLowerCase() + "_event";
   }

   //----------------------------------------------------------------------------------------------

   @Override
   protected void onUserLeaveHint() {
   }

   private void savePlaybackState() {
      if (layoutManager != null) {
         // -1 from the layout manager, for example with an empty list or no row fully visible, is
         // stored as row 0.
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == -1) {
            listIndex = 0;
         }

         SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
         if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
               editor.putInt("listIndex", listIndex);
               if (playlist != null) {
                  // The playback state and current index are stored only when a playlist exists;
                  // commit writes synchronously before onPause returns.
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   //----------------------------------------------------------------------------------------------

   private void showRefreshAction() {
      // Without a menu item yet, the request is remembered and onCreateOptionsMenu applies it
      // later.
      if (refreshMenuItem != null) {
         MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
         startProgressWhenReady = false;
      } else {
         startProgressWhenReady = true;
      }
   }

   private void hideRefreshAction() {
      if (refreshMenuItem != null) {
         MenuItemCompat.setActionView(refreshMenuItem, null);
      }
      startProgressWhenReady = false;
   }

   //----------------------------------------------------------------------------------------------

   private Playlist.ShuffleMode getPlaylistDefaultMode() {
      // Precedence: the stored preference, then the current playlist's mode, then the service's
      // mode, then SEQUENTIAL. A stored value must be a ShuffleMode constant name, or valueOf
      // throws.
      String saved = getPlayerPreferences().getString("PLAYLIST_MODE", null);
      Playlist.ShuffleMode mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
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

   private Playlist.RepeatMode getPlaylistRepeatMode() {
      // Defaults to OFF when nothing is stored; a stored value must be a RepeatMode constant name.
      return Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
   }

   private SharedPreferences getPlayerPreferences() {
      // A named preferences file rather than getPreferences, so any code opening the same name
      // reads the same shuffle and repeat modes.
      return getSharedPreferences("com.jaldelix.bestradioapp.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Applies the mode to this playlist and to the service's playlist, then stores it so later
    * loads and getPlaylistDefaultMode pick it up; the toast is shown only for a non-empty message.
    */
   private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
      }

      Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
      if (svcPlaylist != null) {
         svcPlaylist.shuffleMode = mode;
      }

      SharedPreferences prefs = getPlayerPreferences();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   /**
    * The service gets the repeat mode through its own setter, while the local playlist's field is
    * set directly; the choice is then stored for later loads.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }

      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      SharedPreferences prefs = getPlayerPreferences();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   private void showToast(String text) {
      if (text != null && text.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(Radio238102.this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(text);
            toast.show();
         }
      }
   }

   //----------------------------------------------------------------------------------------------

   private void syncPlaybackUi() {
      // Only acts while the service holds this playlist, so another screen's playback never
      // changes this UI.
      if (audioService != null && isPlayingThisPlaylist()) {
         if (audioService.isActive()) {
            // The title is set only when the view has not been looked up since the last stop or
            // playTrackAt, both of which clear it.
            if (trackTitleView == null) {
               setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();

            // A position of -1 shows 0:00.
            if (position != -1) {
               setTimeText(TimeFormatter.format(position));
            } else {
               setTimeText("0:00");
            }

            if (audioService.isPlaying()) {
               // reset the clock in case the handler has gone quiet
               if (timeCurrentView != null) {
                  timeCurrentView.removeCallbacks(progressUpdater);
                  timeCurrentView.postDelayed(progressUpdater, 1000);
               }
            }
         } else {
            setTimeText("0:00");
         }

         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   private void updatePlayPauseButtons(boolean playing) {
      // Forced to false when the service holds another playlist; play and pause are shown one at a
      // time, never together.
      playing = (playing && isPlayingThisPlaylist());
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         if (playing) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (playing) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * True whenever the service holds a playlist isSameAs this one, whether it is playing, paused
    * or stopped.
    */
   private boolean isPlayingThisPlaylist() {
      return audioService != null && playlist != null
         && playlist.isSameAs(audioService.getPlaylist());
   }

   //----------------------------------------------------------------------------------------------

   @Override
   public void onClick(View v) {
      if (v == null) {
         return;
      }

      int id = v.getId();
      if (id == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // With no playlist the service is asked for track 0.
            intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.jaldelix.bestradioapp.extra.PLAYER_TYPE", 3);
            startService(intent);

            getEventPrefixForAnalytics();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio238102");
         }
      } else if (id == R.id.pause) {
         if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
         }
      } else if (id == R.id.stop) {
         if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
      } else if (id == R.id.prev) {
         // When the service holds this playlist it moves to the previous track; otherwise only the
         // local selection moves and the list is redrawn.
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
      } else if (id == R.id.next) {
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
      } else if (id == R.id.indicator_shuffle) {
         // Toggles between SEQUENTIAL and SHUFFLE starting from the mode getPlaylistDefaultMode
         // reports, and toasts the new state.
         Playlist.ShuffleMode mode = getPlaylistDefaultMode();
         if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
            mode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
         }
      } else if (id == R.id.indicator_repeat) {
         // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
         switch (getPlaylistRepeatMode()) {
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

   private boolean isNewTrackInfoHtml(String html) {
      // A null URI counts as not new, and so does the URI whose last lookup returned empty
      // metadata.
      return html != null && !html.equals(lastBadTrackInfoHtml);
   }

   private void showTrackInfo(final AudioItem localPendingTrack, final TrackMetadata metadata, final TrackInfo trackInfo) {
      // Cleared at once on the calling thread, while the dialog work is posted to the main thread.
      trackInfoTask = null;
      pendingTrack = null;

      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

               if (metadata != null && metadata != TrackMetadata.empty()) {
                  String sep = System.getProperty("line.separator");

                  String title = metadata.getSongTitle();
                  // With a song title, the track title and song title are joined by two line
                  // separators, so "Station" and "Song" show as "Station", a blank line, then
                  // "Song".
                  if (title.length() > 0) {
                     trackInfoTitle = localPendingTrack.title + sep + sep +
                        metadata.getSongTitle();
                  } else {
                     trackInfoTitle = localPendingTrack.title;
                  }

                  // Five lines: online or offline from the status, current and unique listeners,
                  // peak, maximum and bitrate; a status of 0 shows offline.
                  trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)  + sep +
                     getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + sep +
                     getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep +
                     getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep +
                     getString(R.string.metadata_bitrate, metadata.bitrate);
               } else {
                  trackInfoTitle = localPendingTrack.title;
                  trackInfoShoutcast = "";
               }

               // Artist, album and year are the file's tags. Without tags they are set to empty so
               // that onPrepareDialog hides those rows along with their headings.
               trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
               trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
               trackInfoYear = trackInfo != null ? trackInfo.year : "";
               trackInfoDescription = localPendingTrack.description;
               trackInfoScrollY = 0;

               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO_ID);

               // Evaluated after any lastBadTrackInfoHtml update, so a stream that just came back
               // empty is logged under the second label.
               Analytics.trackEvent("Radio", "Show Track Info", isNewTrackInfoHtml(localPendingTrack.uri) ? "Valid 7.html" : "Invalid 7.html");
            }
         });
      }
   }

   /**
    * Reschedules itself every 1000 ms while the service is playing and stops once it is not;
    * onStop removes it, and syncPlaybackUi restarts it.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int pos = audioService.getPosition();
               if (pos != -1) {
                  seekBar.setProgress(pos);
                  setTimeText(TimeFormatter.format(pos));
               } else {
                  seekBar.setProgress(pos);
                  setTimeText("0:00");
               }

               if (!audioService.isPlaying()) {
                  return;
               }

               seekBar.postDelayed(progressUpdater, 1000);
            } else {
               int pos = audioService.getPosition();
               if (pos != -1) {
                  setTimeText(TimeFormatter.format(pos));
               } else {
                  setTimeText("0:00");
               }

               if (!audioService.isPlaying()) {
                  return;
               }

               timeCurrentView.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };

   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // The binder exposes the service through serviceRef, so audioService can be null if get()
         // returns nothing, and each use below is guarded.
         audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
         serviceBound = true;

         // we may have bound to the service after we started playing
         syncPlaybackUi();

         if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            blinkController.stop();
         }

         if (playlist != null && audioService != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            // A service without tracks receives this playlist; one holding a playlist isSameAs
            // this one is adopted instead, so the activity, the adapter and the service share one
            // object.
            if (svcPlaylist == null || svcPlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            } else if (playlist.isSameAs(svcPlaylist)) {
               playlist = svcPlaylist;
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(svcPlaylist);
               }
            }

            // A requested track plays unconditionally; otherwise a pending auto-play starts track
            // 0 only when the service is stopped or paused on another playlist, and both requests
            // are cleared.
            if (autoPlayTrack >= 0) {
               playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            } else if (autoPlayPending) {
               if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                  playTrackAt(0);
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

   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
         cacheServiceBound = true;
         // The cache file is switched and then this playlist's cache file is loaded before the
         // sync task starts reading records.
         audioCacheService.switchFile("audio_cache.dat");
         audioCacheService.loadFile("Radio238102_cache.dat");
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = Radio238102.this;
         cacheSyncTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         cacheServiceBound = false;
         pendingConnectionTask = null;
      }
   };

   private void playTrackAt(int index) {
      if (playlist != null) {
         // The index is set on the local playlist first, so the service receives a playlist
         // already pointing at the chosen track.
         playlist.setCurrentIndex(index);
      }

      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      // The item comes from the adapter, and nothing is sent unless both the item and the service
      // exist.
      AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
      if (audioItem != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoPlay(false);

         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.jaldelix.bestradioapp.extra.TRACK_INDEX", index);
         startService(intent);

         // Clearing the title view makes the next syncPlaybackUi refresh the title; without a
         // bound service the play intent is also used to bind, and that connection syncs the UI.
         trackTitleView = null;
         if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
         } else {
            syncPlaybackUi();
         }
      }
   }

   //----------------------------------------------------------------------------------------------

   private String nowPlayingText(AudioItem item) {
      String text = "";
      if (item != null) {
         boolean hasTitle = (item.title != null && item.title.length() > 0);
         if (hasTitle) {
            boolean hasArtist = (item.artist != null && item.artist.length() > 0);
            boolean hasAlbum = (item.album != null && item.album.length() > 0);
            boolean hasYear = (item.year != null && item.year.length() > 0);
            // Example: title "Song" with artist "A" and year "1999" gives "Song (A, 1999)"; a
            // title alone stays "Song"; with no title the URI is used.
            if (hasArtist || hasAlbum || hasYear) {
               text = item.title + " (";
               if (hasArtist) {
                  text += item.artist;
                  if (hasAlbum) {
                     text += ", " + item.album;
                  }
                  if (hasYear) {
                     text += ", " + item.year;
                  }
               } else if (hasAlbum) {
                  text += item.album;
                  if (hasYear) {
                     text += ", " + item.year;
                  }
               } else if (hasYear) {
                  text += item.year;
               }
               text += ")";
            } else {
               text = item.title;
            }

            if (item.hasShareableUri()) {
               if (text.length() > 0) {
                  text += " ";
               }
               text += item.uri;
            }
         } else if (item.uri != null && item.uri.length() > 0) {
            text = item.uri;
         }
      }

      // The result is wrapped in listening_to, unless the text is empty.
      return text.length() == 0 ? text : getString(R.string.listening_to, text);
   }

   //----------------------------------------------------------------------------------------------

   private void setTimeText(String timeText) {
      // The time view is looked up lazily and cached; a layout without it makes every time update
      // do nothing.
      if (timeCurrentView == null) {
         timeCurrentView = (TextView)findViewById(R.id.time_current);
      }
      if (timeCurrentView != null) {
         timeCurrentView.setText(timeText);
      }
   }

   //----------------------------------------------------------------------------------------------

   private void setTrackTitle(String trackTitle) {
      // statusText is recorded even when the title view is missing, so the saved state and the
      // no_track checks still see the latest text.
      statusText = trackTitle;
      if (trackTitleView == null) {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(trackTitle);
      }
   }
}
